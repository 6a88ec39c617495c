/*
 * Shows a month and year between two arrow images and steps the shown month back or forward on
 * arrow taps. A GregorianCalendar does all month arithmetic, and each change is copied into the
 * public Date before setOnDateChanged renders the calendar into the month and year labels. An
 * arrow tap notifies the listener twice: first the left or right callback, while the date still
 * holds the old month, then OnMonthChanged with the new one. In the layout editor nothing is
 * inflated, so the view stays empty there.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zalmevia.mobile.patient.R;

public class PSMonthSpinner extends LinearLayout {

    private ImageView mIvLeft;
    private ImageView mIvRight;
    private TextView mTvMonth;
    private TextView mTvYear;

    /**
     * Does all date arithmetic; setOnDateChanged keeps mDate equal to it.
     */
    private GregorianCalendar mCalendar;
    /**
     * Holds the very Date passed to setDate, so later arrow taps change the caller's object in
     * place.
     */
    public Date mDate;

    /**
     * For one arrow tap the side callback runs before OnMonthChanged, and both receive the same
     * Date instance.
     */
    public interface OnPSMonthSpinnerListener{
        void OnLeftClick(Date date);
        void OnRightClick(Date date);
        void OnMonthChanged(Date date);
    }

    public OnPSMonthSpinnerListener mOnPSMonthSpinnerListener;
    public void setOnPSMonthSpinnerListener(OnPSMonthSpinnerListener listener){
        mOnPSMonthSpinnerListener = listener;
    }

    public PSMonthSpinner(Context context) {
        super(context);
        init(context);
    }

    public PSMonthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSMonthSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Picks the month name with the most characters from R.array.months. On a tie the first name
     * wins because the test is strictly greater, and an empty array gives "".
     */
    private String getMonthMaxWidth(){
        String result = "";
        String[] resMonths = getResources().getStringArray(R.array.months);
        for (int i = 0; i < resMonths.length; i++) {
            if (resMonths[i].length() > result.length())
                result = resMonths[i];
        }
        return result;
    }

    /**
     * Returns the pixel width of that longest name drawn at the calendar font size, which is the
     * widest the month label needs to be.
     */
    private float getTextViewMonthWidth(){
        String maxMonth = getMonthMaxWidth();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(getResources().getDimension(R.dimen.calendar_font_size));
        p.setStyle(Paint.Style.STROKE);
        return p.measureText(maxMonth);

    }

    /**
     * Fixes the month label to that measured width, so its size stays the same for every month.
     */
    private void setTextViewMonthWidth(){
        float width = getTextViewMonthWidth();
        ViewGroup.LayoutParams params = mTvMonth.getLayoutParams();
        // The cast drops the fraction, so 83.7 becomes 83.
        params.width = (int)width;
        mTvMonth.setLayoutParams(params);
    }

    private void init(Context context){
        // Starts on the current date and time. Constructors run this before any listener can be
        // set, so the initial setDate notifies nobody.
        init(context, new Date());
    }

    private void init(Context context, Date date) {

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);

        // Layout editor previews skip inflation and view lookups, so the arrow and label fields
        // stay null there.
        if (!isInEditMode()) {

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.month_spinner, this, true);

            this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mIvLeft = findViewById(R.id.ivLeft);
            // All four children share one click handler, which tells them apart by view id.
            mIvLeft.setOnClickListener(onArrowClick);

            mIvRight = findViewById(R.id.ivRight);
            mIvRight.setOnClickListener(onArrowClick);

            mTvMonth = findViewById(R.id.tvMonth);
            mTvMonth.setOnClickListener(onArrowClick);

            mTvYear = findViewById(R.id.tvYear);
            mTvYear.setOnClickListener(onArrowClick);

            setDate(date);

        }

    }

    public void setVisibleArrows(boolean visible) {
        mIvLeft.setVisibility(visible ? VISIBLE : INVISIBLE);
        mIvRight.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public Date getDate(){
        return mDate;
    }

    /**
     * Copies the calendar's time into the existing mDate object instead of replacing it, then
     * refreshes both labels. OnMonthChanged fires only when a listener is set and the flag is
     * true.
     */
    private void setOnDateChanged(boolean isExecuteListener){

        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        mDate.setTime(mCalendar.getTimeInMillis());
        setMonth();
        setYear();

        if (mOnPSMonthSpinnerListener != null
                && isExecuteListener) {
            mOnPSMonthSpinnerListener.OnMonthChanged(mDate);
        }

    }

    public void setDate(Date date){
        setDate(date, true);
    }

    /**
     * setDate(date) passes true; pass false to move the spinner without a callback.
     */
    public void setDate(Date date, boolean exListener){
        mDate = date;
        mCalendar = new GregorianCalendar();
        mCalendar.setTime(date);
        setOnDateChanged(exListener);

    }

    private void setMonth(){

        String[] resMonths = getResources().getStringArray(R.array.months);
        // Calendar.MONTH is zero based, with January as 0, so R.array.months must list twelve
        // names starting with January.
        mTvMonth.setText(resMonths[mCalendar.get(Calendar.MONTH)]);
    }

    private void setYear(){
        mTvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
    }

    private void incMonth(){
        // GregorianCalendar clamps the day to the new month's length, so 31 January plus one month
        // gives 28 or 29 February, and December rolls into January of the next year.
        mCalendar.add(Calendar.MONTH, 1);

        // mDate has not been synced yet, so this callback still sees the old month.
        if (mOnPSMonthSpinnerListener != null) {
            mOnPSMonthSpinnerListener.OnRightClick(mDate);
        }
        setOnDateChanged(true);
    }

    private void decMonth(){
        // Going back from January lands on December of the previous year.
        mCalendar.add(Calendar.MONTH, -1);
        if (mOnPSMonthSpinnerListener != null) {
            mOnPSMonthSpinnerListener.OnLeftClick(mDate);
        }
        setOnDateChanged(true);
    }

    View.OnClickListener onArrowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.ivLeft) {
                decMonth();

            } else if (id == R.id.ivRight) {
                incMonth();
            } else if (id == R.id.tvMonth) {

            } else if (id == R.id.tvYear) {
            }
        }
    };
}
