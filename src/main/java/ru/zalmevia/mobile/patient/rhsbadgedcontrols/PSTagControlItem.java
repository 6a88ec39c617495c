package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;

/**
 * Один элемент класс PSTagControl
 */
public class PSTagControlItem extends PSCustomView implements View.OnClickListener {

    /**
     * Package-private. Only PSTagControl subscribes.
     */
    interface OnPSTagControlItemListener {
        void onItemClicked(PSTableDictionary value);
    }

    private TextView mTextViewTitle;
    private boolean mIsSelected;
    private PSTableDictionary mValue;
    private OnPSTagControlItemListener mListener;
    private LinearLayout mLinearLayoutRoot;

    public PSTagControlItem(Context context) {
        super(context);
    }

    public PSTagControlItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PSTagControlItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Привязываем переменные к интерфейсу (визулаьным компонентам) и подписываемся на их события
     */
    @Override
    protected void initViewVariables(View root) {
        mLinearLayoutRoot = root.findViewById(R.id.linearLayoutRoot);
        mLinearLayoutRoot.setOnClickListener(this);
        mTextViewTitle = root.findViewById(R.id.textViewTitle);
    }

    /**
     * Привязываем к макету интерфейса (визулаьным компонент)
     * @return  ИД макета интерфейса
     */
    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.view_tag_control_item;
    }

    /**
     * Устанавливаем значение для элемента
     * @param value значение
     * @param isSelected выбрана ли эта кнопка
     */
    public void setValue(PSTableDictionary value, boolean isSelected) {
        // The title is always shown in lower case, using the default locale. fc_title must be
        // non-null.
        mTextViewTitle.setText(value.fc_title.toLowerCase());
        setSelected(isSelected);
        mValue = value;
    }

    /**
     * Устанавливаем значение для элемента
     * @param value значение
     */
    public void setValue(PSTableDictionary value) {
        // Keeps this item's current selection state.
        setValue(value, isSelected());
    }

    /**
     * Проверяем выбран ли этот элемент. Влияет на его цвет
     * @return true - выбран, false - не выбран
     */
    @Override
    public boolean isSelected() {
        // The state lives in mIsSelected, not in View's own selected flag. Colors are applied
        // directly by setSelected.
        return mIsSelected;
    }

    /**
     * Задаем состояние - выбран или другой элемент. Влияет на его цвет
     * @param isSelected true - выбран, false - не выбран
     */
    @Override
    public void setSelected(boolean isSelected) {
        // super is not called, so drawable state selectors do not see this state. Only the text
        // color and background resource change.
        mIsSelected = isSelected;

        int color;
        int background;
        if (isSelected) {
            color = R.color.colorTagItemSelectedTextColor;
            background = R.drawable.shape_tag_item_selected;
        } else {
            color = R.color.colorTagItemSingleTextColor;
            background = R.drawable.shape_tag_item_unselected;
        }

        mTextViewTitle.setTextColor(ContextCompat.getColor(getContext(), color));
        mLinearLayoutRoot.setBackgroundResource(background);
    }

    /**
     * Задает слушатель нажатия на элемент
     */
    public void setOnPSTagControlItemListener(OnPSTagControlItemListener listener) {
        mListener = listener;
    }

    /**
     * Нажатие: переключает выбор и сообщает слушателю
     */
    @Override
    public void onClick(View view) {
        // Toggles locally first. A parent such as PSTagControl may then override the state through
        // setSelected.
        setSelected(!isSelected());
        if (mListener != null) {
            mListener.onItemClicked(mValue);
        }
    }
}
