/*
 * Counts down a time shown as hours and minutes, losing 60 seconds per real minute. start
 * schedules a Runnable on the main looper that subtracts a minute, redraws the text and fires
 * onTick. It then calls start again while at least a minute is left, and otherwise fires onStop.
 * mIsRunning keeps onStart from repeating on these restarts, and lets onAttachedToWindow resume a
 * countdown that was paused by detaching.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

public class PSTimer extends LinearLayout {

    public interface TimerEvent {
        void onStart(PSTimer timer);
        void onTick(PSTimer timer);
        void onStop(PSTimer timer);
    }

    private int mTimeInSeconds;
    /**
     * Holds a string resource id, not text. Its format must take two integers, hours and then
     * minutes.
     */
    private int mText;
    private boolean mIsRunning = false;

    private TimerEvent mTimerEvent;
    private Handler mHandler;
    private Runnable mRunable;
    private TextView mTvTime;

    public PSTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PSTimer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public int getHours() {
        return getTime() / 3600;
    }

    public int getMinutes() {
        // Example: 3725 seconds gives 3725 / 60 = 62 and 62 % 60 = 2 minutes, with 1 hour from
        // getHours. Leftover seconds are not shown.
        return getTime() / 60 % 60;
    }

    public int getTime() {
        return mTimeInSeconds;
    }

    public void setTime(int seconds) {
        // The field is set before formatting because getTimeWithFormat reads hours and minutes
        // from it, not from its argument.
        mTimeInSeconds = seconds;
        String time = getTimeWithFormat(seconds);
        mTvTime.setText(time);
    }

    public void setTimerListener(TimerEvent timerEvent) {
        this.mTimerEvent = timerEvent;
    }

    public void start(int seconds) {
        setTime(seconds);
        start();
    }

    public void start() {
        if (mTimerEvent != null && !mIsRunning) {
            mTimerEvent.onStart(this);
        }

        // Under a minute, nothing is scheduled and onStop fires at once. Example: start(150) ticks
        // to 90, then to 30, and stops after the second tick.
        if(getTime() >= 60) {
            mIsRunning = true;
            // Any pending tick is cancelled first, so restarting doesn't queue a second Runnable.
            if (mHandler != null && mRunable != null) {
                mHandler.removeCallbacks(mRunable);
            }
            mHandler = new Handler(Looper.getMainLooper());
            mRunable = new Runnable() {
                @Override
                public void run() {
                    mTimeInSeconds = mTimeInSeconds - 60;
                    setTime(mTimeInSeconds);
                    if (mTimerEvent != null) {
                        mTimerEvent.onTick(PSTimer.this);
                    }

                    if (getTime() >= 60) {
                        start();
                    } else {
                        callStopEvent();
                    }
                }
            };
            mHandler.postDelayed(mRunable, 1000 * 60);
        } else {
            callStopEvent();
        }
    }

    /**
     * Only "patientApp" changes the text colour and pixel text size; other values leave the
     * defaults. A null theme throws, as a switch on a null String does.
     */
    public void setTheme(String theme) {
        switch (theme) {
            case "patientApp": {
                mTvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.color_request_timer));
                mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.input_control_text_small));
                break;
            }
            case "doctorApp": {
                break;
            }
        }
    }

    /**
     * Takes effect on the next setTime.
     */
    public void setTextResource(@StringRes int resourceId) {
        mText = resourceId;
    }

    public void stop() {
        // Zeroes the count and cancels the pending tick. The text keeps its last value until
        // setTime, and onStop fires even if the timer was not running.
        mTimeInSeconds = 0;
        if (mHandler != null && mRunable != null) {
            mHandler.removeCallbacks(mRunable);
        }
        callStopEvent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After reattaching, the next tick waits a full minute again.
        if (mIsRunning && mHandler != null && mRunable != null) {
            mHandler.removeCallbacks(mRunable);
            mHandler.postDelayed(mRunable, 1000 * 60);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ticks are cancelled while detached, but mIsRunning stays true so that onAttachedToWindow
        // can resume.
        if (mHandler != null && mRunable != null) {
            mHandler.removeCallbacks(mRunable);
        }
        super.onDetachedFromWindow();
    }

    private void callStopEvent() {
        if (mTimerEvent != null) {
            mTimerEvent.onStop(this);
        }

        mIsRunning = false;
    }

    private void init(AttributeSet attrs, int defStyle) {
        View view = LinearLayout.inflate(getContext(), R.layout.view_timer, null);
        if (view != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            view.setLayoutParams(params);
            addView(view);

            mTvTime = (TextView) findViewById(R.id.tvTime);
            mText = R.string.psTimer_message;
        }
    }

    private String getTimeWithFormat(int time) {
        int hours = getHours();
        int minutes = getMinutes();

        String resultString = getResources().getString(mText);
        String result = String.format(resultString, hours, minutes);
        return result;
    }
}
