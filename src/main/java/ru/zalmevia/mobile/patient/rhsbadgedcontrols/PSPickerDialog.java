/*
 * Builds a modal dialog in code from settings gathered by the nested Builder, whose build passes
 * itself to the private constructor. The constructor lays views out top to bottom in a fixed
 * order: header, text, added views (the dictionary radio list among them), a row of picker wheels,
 * then the button row, all inside a ScrollView. Each picker reports changes straight to the
 * caller's listener, so the dialog keeps no picked value of its own. The alert duration is used in
 * two places: the constructor hides the buttons, and show schedules the closing.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;

/**
 * Dialog with an optional icon and title, a text, custom views, a dictionary list and wheel
 * pickers, built by Builder. OK and Cancel are shown unless switched off; a tap on either runs its
 * listener and closes the dialog. In alert mode the dialog has no buttons and closes by itself.
 */
public class PSPickerDialog extends Dialog {

    /**
     * Kept so that removeButtons can hide the row later, and so that show can post the alert
     * timeout through this view.
     */
    private final View mButtonsContainer;
    /**
     * Milliseconds; zero or less means a normal dialog with buttons and no timeout.
     */
    private final long mAlertDuration;

    private PSPickerDialog(Builder builder) {
        super(builder.mContext);
        // Must run before setContentView; it drops the platform title bar because the header is
        // built here by hand.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.mContext;
        int padding = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_medium);
        int textColor = ContextCompat.getColor(context, R.color.pickerDialogTextColor);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        // An icon of 0 means none, since 0 is never a valid resource id; with neither a title nor
        // an icon no header row is added.
        if (builder.mTitle != null || builder.mIcon != 0) {
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, 0, 0, padding);
            if (builder.mIcon != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(builder.mIcon);
                icon.setPadding(0, 0, padding, 0);
                header.addView(icon);
            }
            if (builder.mTitle != null) {
                TextView title = new TextView(context);
                title.setText(builder.mTitle);
                title.setTextColor(textColor);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.input_control_text_large));
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                header.addView(title);
            }
            root.addView(header);
        }

        // Either the medium margin or 0. It insets the text and the added views, but not the
        // header, pickers or buttons.
        int contentPadding = builder.mAdditionalPaddings ? padding : 0;

        if (builder.mText != null) {
            TextView text = new TextView(context);
            text.setText(builder.mText);
            text.setTextColor(textColor);
            // mTextSize stays null unless withTextSize was called; both it and the fallback
            // dimension are pixels, matching COMPLEX_UNIT_PX.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.mTextSize != null
                    ? builder.mTextSize
                    : context.getResources().getDimension(R.dimen.input_control_text_large));
            if (builder.mIsTextCentered) {
                text.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            text.setPadding(contentPadding, 0, contentPadding, padding);
            root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The inset is added to each view's own left and right padding rather than replacing it.
        // For example, a view with 8 px padding and a 16 px margin ends up with 24 px.
        for (View view : builder.mViews) {
            view.setPadding(view.getPaddingLeft() + contentPadding, view.getPaddingTop(),
                    view.getPaddingRight() + contentPadding, view.getPaddingBottom());
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // All pickers share one centred horizontal row, so a time picker shows as hour wheel, ':'
        // label, minute wheel, side by side.
        if (!builder.mPickers.isEmpty()) {
            LinearLayout pickersRow = new LinearLayout(context);
            pickersRow.setOrientation(LinearLayout.HORIZONTAL);
            pickersRow.setGravity(Gravity.CENTER);
            for (View picker : builder.mPickers) {
                pickersRow.addView(picker);
            }
            root.addView(pickersRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(builder.mButtonsGravity);
        // Cancel is added before OK, so with the default END gravity both sit at the end of the
        // row with Cancel to the left of OK.
        if (builder.mHasCancelButton) {
            buttons.addView(createButton(context, builder.mCancelText, R.color.pickerDialogButtonCancelColor, builder.mCancelListener));
        }
        buttons.addView(createButton(context, builder.mOkText, R.color.pickerDialogButtonOkColor, builder.mOkListener));
        // The buttons are still created in alert mode, only hidden, so removeButtons and the show
        // timeout can use the same container.
        buttons.setVisibility(builder.mAlertDuration > 0 ? View.GONE : View.VISIBLE);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mButtonsContainer = buttons;
        mAlertDuration = builder.mAlertDuration;

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(root);
        setContentView(scrollView);
        setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
    }

    /**
     * Borderless style. A null listener is allowed, and the dialog is dismissed after the listener
     * runs in either case, so each button always closes it.
     */
    private Button createButton(Context context, String text, int colorRes, final View.OnClickListener listener) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(context, colorRes));
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dismiss();
        });
        return button;
    }

    /**
     * In alert mode the dialog closes itself once the alert duration has passed.
     */
    @Override
    public void show() {
        super.show();
        // The timeout is posted on every call to show. The isShowing check keeps a dialog the user
        // already closed from being dismissed a second time.
        if (mAlertDuration > 0) {
            mButtonsContainer.postDelayed(() -> {
                if (isShowing()) {
                    dismiss();
                }
            }, mAlertDuration);
        }
    }

    /**
     * Hides OK and Cancel, for example once the dialog only shows a result.
     */
    public void removeButtons() {
        mButtonsContainer.setVisibility(View.GONE);
    }

    /**
     * Receives the PSTableDictionary row the user has just checked in a withDictionary list.
     */
    public interface OnDictionaryItemSelectListener {
        void onItemSelect(PSTableDictionary dictionary);
    }

    /**
     * Defaults: OK and Cancel texts come from string resources, Cancel is shown, the buttons sit
     * at END, a touch outside cancels, and there is no alert timeout.
     */
    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private int mIcon;
        private String mText;
        private Float mTextSize;
        private boolean mIsTextCentered;
        private String mOkText;
        private View.OnClickListener mOkListener;
        private String mCancelText;
        private View.OnClickListener mCancelListener;
        /**
         * Cancel is shown even if withCancelButton is never called; it then has a null listener
         * and only closes the dialog.
         */
        private boolean mHasCancelButton = true;
        private boolean mAdditionalPaddings;
        private long mAlertDuration;
        private int mButtonsGravity = Gravity.END;
        private boolean mCanceledOnTouchOutside = true;
        private final List<View> mViews = new ArrayList<>();
        private final List<View> mPickers = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
            mOkText = context.getString(R.string.ok);
            mCancelText = context.getString(R.string.cancel);
        }

        public Builder withTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder withIcon(int drawableRes) {
            mIcon = drawableRes;
            return this;
        }

        public Builder withText(String text) {
            mText = text;
            return this;
        }

        public Builder withText(int textRes) {
            return withText(mContext.getString(textRes));
        }

        /**
         * The flag is set before the text, and it stays set for any later withText call on the
         * same builder.
         */
        public Builder withText(String text, boolean isCentered) {
            mIsTextCentered = isCentered;
            return withText(text);
        }

        /**
         * textSize is in pixels, as Resources.getDimension returns it.
         */
        public Builder withTextSize(String text, float textSize) {
            mTextSize = textSize;
            return withText(text);
        }

        public Builder withOkButton(View.OnClickListener listener) {
            mOkListener = listener;
            return this;
        }

        public Builder withOkButton(String text, View.OnClickListener listener) {
            mOkText = text;
            return withOkButton(listener);
        }

        /**
         * Also turns the Cancel button back on after an earlier withoutCancelButton.
         */
        public Builder withCancelButton(View.OnClickListener listener) {
            mHasCancelButton = true;
            mCancelListener = listener;
            return this;
        }

        public Builder withoutCancelButton() {
            mHasCancelButton = false;
            return this;
        }

        /**
         * Insets the text, the added views and the dictionary list from the dialog's edges.
         */
        public Builder withAdditionalPaddings() {
            mAdditionalPaddings = true;
            return this;
        }

        public Builder addView(View view) {
            mViews.add(view);
            return this;
        }

        /**
         * Lists the dictionary as radio buttons with selected checked; each new choice goes to the
         * listener.
         */
        public Builder withDictionary(PSTableDictionary[] dictionary, PSTableDictionary selected, final OnDictionaryItemSelectListener listener) {
            RadioGroup group = new RadioGroup(mContext);
            for (final PSTableDictionary item : dictionary) {
                RadioButton button = new RadioButton(mContext);
                // RadioGroup.check works by view id, so each button needs a unique generated id.
                button.setId(View.generateViewId());
                button.setText(item.fc_title);
                button.setTextColor(ContextCompat.getColor(mContext, R.color.pickerDialogTextColor));
                group.addView(button);
                // Rows are matched by fk_id, not by object identity, so an equal row from another
                // query is still preselected.
                if (selected != null && selected.fk_id == item.fk_id) {
                    group.check(button.getId());
                }
                // The listener is attached after the preselecting check, so the initial selection
                // is not reported. It reports only isChecked true, so unchecking the previous
                // button is not reported either.
                button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked && listener != null) {
                        listener.onItemSelect(item);
                    }
                });
            }
            // Passing through addView puts the group among the added views, so
            // withAdditionalPaddings insets it too.
            return addView(group);
        }

        /**
         * A wheel over values, starting at index selected. blockInput stops the value from being
         * typed, so it can only be scrolled.
         */
        public Builder addPicker(String[] values, boolean blockInput, int selected, NumberPicker.OnValueChangeListener listener) {
            NumberPicker picker = new NumberPicker(mContext);
            picker.setMinValue(0);
            // The wheel runs over indexes: for values {"A","B","C"} it goes from 0 to 2, and the
            // listener gets indexes, not strings. selected must lie in that range.
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
            picker.setValue(selected);
            picker.setOnValueChangedListener(listener);
            if (blockInput) {
                picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            mPickers.add(picker);
            return this;
        }

        /**
         * Date wheels starting at date. minDate and maxDate are in milliseconds; null leaves that
         * side open.
         */
        public Builder addPicker(Calendar date, boolean blockInput, Long minDate, Long maxDate, DatePicker.OnDateChangedListener listener) {
            // The plain DatePicker widget style with the calendar view switched off gives
            // scrolling wheels instead of a month grid.
            DatePicker picker = new DatePicker(mContext, null, 0, android.R.style.Widget_DatePicker);
            picker.setCalendarViewShown(false);
            if (minDate != null) {
                picker.setMinDate(minDate);
            }
            if (maxDate != null) {
                picker.setMaxDate(maxDate);
            }
            // Calendar.MONTH is zero-based, as DatePicker's month is, so it is passed on
            // unchanged.
            picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), listener);
            if (blockInput) {
                picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            mPickers.add(picker);
            return this;
        }

        /**
         * An hour wheel from 0 to maxHours and a minute wheel from 0 to maxMinutes, starting at the
         * time in calendar. Both report to the same listener, which can tell them apart by
         * getMaxValue().
         */
        public Builder addTimePicker(int maxHours, int maxMinutes, Calendar calendar, NumberPicker.OnValueChangeListener listener) {
            // HOUR_OF_DAY gives 0 to 23; the ':' label between the wheels is added to mPickers as
            // well, which is why that list holds plain Views.
            mPickers.add(createTimeWheel(maxHours, calendar.get(Calendar.HOUR_OF_DAY), listener));
            TextView separator = new TextView(mContext);
            separator.setText(":");
            separator.setTextColor(ContextCompat.getColor(mContext, R.color.pickerDialogTextColor));
            mPickers.add(separator);
            mPickers.add(createTimeWheel(maxMinutes, calendar.get(Calendar.MINUTE), listener));
            return this;
        }

        private NumberPicker createTimeWheel(int maxValue, int value, NumberPicker.OnValueChangeListener listener) {
            NumberPicker picker = new NumberPicker(mContext);
            picker.setMinValue(0);
            picker.setMaxValue(maxValue);
            // Pads to two digits, so 5 shows as "05".
            picker.setFormatter(v -> String.format(Locale.getDefault(), "%02d", v));
            picker.setValue(value);
            picker.setOnValueChangedListener(listener);
            // Time wheels can never be typed into; unlike addPicker, there is no option here.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            return picker;
        }

        /**
         * The dialog shows no buttons and closes itself after durationMillis.
         */
        public Builder setAlertMode(long durationMillis) {
            // A duration of zero or less leaves the dialog in normal mode.
            mAlertDuration = durationMillis;
            return this;
        }

        public Builder setButtonsGravity(int gravity) {
            mButtonsGravity = gravity;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        /**
         * The builder's views and pickers are added to this dialog's layout, and a view can have
         * only one parent, so each Builder should build only once.
         */
        public PSPickerDialog build() {
            return new PSPickerDialog(this);
        }
    }
}
