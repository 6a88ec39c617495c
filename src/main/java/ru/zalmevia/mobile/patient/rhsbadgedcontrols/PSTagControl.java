package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;

/**
 * Таблица значений разбитых по тэгам
 */
public class PSTagControl extends PSCustomView {

    /**
     * Событие выбора значение из таблицы
     */
    public interface OnPSTagControlListener {
        /**
         * событие выбора значение из таблицы
         * @param value Выбранное значение
         * @param index Номер значения по порядку как в поданом коллекции
         */
        void onItemClicked(PSTableDictionary value, int index);
    }

    private PSTableDictionary[] mValues;
    private PSTagControlItem[] mItems;
    private OnPSTagControlListener mListener;
    private LinearLayout mLinearLayoutContainer;
    private int mSelectedIndex;
    private PSTableDictionary mSelectedDictionaryItem;

    public PSTagControl(Context context) {
        super(context);
    }

    public PSTagControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PSTagControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * При инициалазции найдем все нужные нам визуальные элементы
     */
    @Override
    protected void initViewVariables(View root) {
        mLinearLayoutContainer = root.findViewById(R.id.linearLayoutContainer);
    }

    /**
     * Привязка к макету
     */
    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.view_tag_control;
    }

    /**
     * Задание значений для таблицы
     * @param values Коллекция значений
     * @param isWithAll true = добавит в начало елемент "все"
     */
    public void setValues(PSTableDictionary[] values, boolean isWithAll) {
        // With isWithAll, an "all" entry with fk_id -1 takes index 0, and every input value moves
        // up one. Example: values of length 3 give 4 items, and values[0] is at index 1.
        if (isWithAll) {
            mValues = new PSTableDictionary[values.length + 1];
            PSTableDictionary all = new PSTableDictionary(-1L, getContext().getString(R.string.activity_spec_pick_item_all));
            mValues[0] = all;

            for(int i = 0; i < values.length; i++) {
                mValues[i + 1] = values[i];
            }
        } else {
            mValues = values;
        }

        // Rebuilds every item. New items start unselected. mSelectedIndex and the last chosen
        // value are kept as they were.
        mItems = new PSTagControlItem[mValues.length];
        mLinearLayoutContainer.removeAllViews();
        for(int i = 0; i < mValues.length; i++) {
            PSTagControlItem item = new PSTagControlItem(getContext());
            item.setOnPSTagControlItemListener(listener);
            item.setValue(mValues[i]);
            mItems[i] = item;
            mLinearLayoutContainer.addView(item);
        }
    }

    /**
     * Возвращает порядковый номер значение в таблице по его ИД (fk_id)
     * @param valueId ИД значения
     * @return Порядковый номен, 0 если значение не найдено
     */
    private int getIndexByID(long valueId) {
        // Returns the first match, so duplicate fk_id values always resolve to the earliest index.
        // When isWithAll was used, the "not found" result of 0 is the "all" entry.
        int i = 0;
        while (i < mValues.length) {
            if (mValues[i].fk_id == valueId) {
                return i;
            }
            i++;
        }

        return 0;
    }

    /**
     * Сбросит таблицу для отображения последнего выбранного значения
     */
    public void refresh() {
        // Does nothing until an item has been clicked. Otherwise it re-selects the remembered
        // value and notifies the listener again.
        if (mSelectedDictionaryItem != null) {
            int index = getIndexByID(mSelectedDictionaryItem.fk_id);
            setSelectedIndex(index);
            if (mListener != null) {
                mListener.onItemClicked(mSelectedDictionaryItem, index);
            }
        }
    }

    /**
     * Отмечает выбранным элемент с указанным порядковым номером
     * @param index порядковый номер выбранного значения
     */
    public void setSelectedIndex(int index) {
        // Ignored before setValues. An out-of-range index leaves every item unselected but is
        // still stored.
        if (mItems != null) {
            mSelectedIndex = index;
            int i = 0;
            while (i < mItems.length) {
                mItems[i].setSelected(i == index);
                i++;
            }
        }
    }

    /**
     * Вернет порядковый номер последнего выбранного значения
     * @return порядковый номер
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Задает слушатель выбора значения
     */
    public void setOnPSTagControlListener(OnPSTagControlListener listener) {
        mListener = listener;
    }

    /**
     * Событие - был нажат один из компонентов контрола
     */
    private PSTagControlItem.OnPSTagControlItemListener listener = new PSTagControlItem.OnPSTagControlItemListener() {
        // The item has already toggled itself before this runs. setSelectedIndex then forces it
        // back on, so clicking a selected tag keeps it selected.
        @Override
        public void onItemClicked(PSTableDictionary value) {
            mSelectedDictionaryItem  = value;
            int index = getIndexByID(value.fk_id);
            setSelectedIndex(index);
            if (mListener != null) {
                mListener.onItemClicked(value, index);
            }
        }
    };
}
