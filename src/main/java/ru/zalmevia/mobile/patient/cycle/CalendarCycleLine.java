/*
 * Draws a horizontal cycle bar whose full width stands for one cycle, with a menstruation segment,
 * an optional follicular segment and a marker showing today's day number. init inflates the layout
 * into this view and caches the child views. setCalendar stores the data and defers all
 * positioning to a posted runnable, because widths are only known after layout. Each position is a
 * day count times mKoef, the pixels per day, and the marker's look is chosen from the calendar
 * state.
 */
package ru.zalmevia.mobile.patient.cycle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.Calendar;

/**
 * Positions are computed once per setCalendar call through setX and layout params, so a change in
 * width is only reflected after setCalendar is called again.
 */
public class CalendarCycleLine extends LinearLayout {

  private static final String TAG = "CalendarCycleLine";

  private Context mContext;
  private int mWidth;
  /**
   * Pixels per cycle day: the root's width divided by CycleLength, recomputed on each setCalendar
   * call.
   */
  private float mKoef;
  private Calendar mCalendar;

  private RelativeLayout mCycleLineRoot;
  private ImageView mFollicularLine, mMenstruationLine;
  private TextView mCurrentDay;
  private LinearLayout mCurrentDayContainer;

  public CalendarCycleLine(Context context) {
    super(context);
    init(context);
  }

  public CalendarCycleLine(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CalendarCycleLine(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }


  private void init(Context context) {
    mContext = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    // Passing true attaches the inflated children to this LinearLayout, so the findViewById calls
    // below find them.
    inflater.inflate(R.layout.view_calendar_cycle_line, this, true);

    mCycleLineRoot = findViewById(R.id.cycle_line_root);
    mFollicularLine = findViewById(R.id.follicular_line);
    mMenstruationLine = findViewById(R.id.menstruation_line);
    mCurrentDay = findViewById(R.id.current_day);
    mCurrentDayContainer = findViewById(R.id.current_day_container);
  }

  public void setCalendar(Calendar c) {
    mCalendar = c;

    // Posting to the view's queue lets the layout pass run first, so getWidth returns measured
    // sizes rather than zero for a view not yet laid out.
    post(() -> {
      if (mCalendar.CycleLength != null) {
        mWidth = mCycleLineRoot.getWidth();
        // Example: a 300 px root and a 28 day cycle give about 10.71 px per day.
        mKoef = (float) mWidth / mCalendar.CycleLength.intValue();
        // Centres the marker on today's offset: at 10.71 px per day, day 14 with a 40 px wide
        // container gives x = 150 - 20 = 130.
        float todayStartPosition = mKoef * mCalendar.Today.intValue() - mCurrentDayContainer.getWidth() / 2F;
        // When today is past the end of the cycle, the marker is pinned to the bar's right edge so
        // it does not run off the bar.
        if (mCalendar.Today.intValue() > mCalendar.CycleLength.intValue()) {
          todayStartPosition = mKoef * mCalendar.CycleLength.intValue() - (mCurrentDayContainer.getWidth() / 2);
        }
        mCurrentDayContainer.setX(todayStartPosition);

        mCurrentDay.setText(String.valueOf(mCalendar.Today));

        // Without follicular bounds, only menstruation is drawn, anchored at the right end: a 28
        // day cycle with 5 days of menstruation starts the segment at 23 times mKoef.
        if (mCalendar.FollicularPhaseStart == null && mCalendar.FollicularPhaseEnd == null) {
          mFollicularLine.setVisibility(View.GONE);
          ViewGroup.LayoutParams params = mMenstruationLine.getLayoutParams();
          // Rounding up keeps a short segment at least one whole pixel wide instead of truncating
          // it to zero.
          params.width = (int) Math.ceil(mKoef * mCalendar.MenstruationLength.intValue());
          mMenstruationLine.setLayoutParams(params);

          mMenstruationLine.setX(mKoef * (mCalendar.CycleLength.intValue() - mCalendar.MenstruationLength.intValue()));
        } else {
          mFollicularLine.setVisibility(View.VISIBLE);
          mFollicularLine.setX(mCalendar.FollicularPhaseStart.intValue() * mKoef);
          ViewGroup.LayoutParams params = mFollicularLine.getLayoutParams();
          params.width = (int) Math.ceil(mKoef * (mCalendar.FollicularPhaseEnd.intValue() - mCalendar.FollicularPhaseStart.intValue()));
          mFollicularLine.setLayoutParams(params);

          mMenstruationLine.setX(0);
          params = mMenstruationLine.getLayoutParams();
          params.width = (int) Math.ceil(mKoef * mCalendar.MenstruationLength.intValue());
          mMenstruationLine.setLayoutParams(params);
        }
        // The state selects the marker background and text colour. Both menstruation states share
        // one look, and any other value leaves the previous styling in place.
        if (mCalendar.State == Calendar.STATE.None.value()) {
          mCurrentDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_cycle_line_current_day));
          mCurrentDay.setTextColor(ContextCompat.getColor(getContext(), R.color.main_blue_color));
        } else if (mCalendar.State == Calendar.STATE.Follicular.value()) {
          mCurrentDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_cycle_line_current_day_follicular));
          mCurrentDay.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        } else if (mCalendar.State == Calendar.STATE.Menstruation.value() || mCalendar.State == Calendar.STATE.ContraceptivesMenstruation.value()) {
          mCurrentDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_cycle_line_current_day_menstruation));
          mCurrentDay.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        } else if (mCalendar.State == Calendar.STATE.Delay.value()) {
          mCurrentDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_cycle_line_current_day_delay));
          mCurrentDay.setTextColor(ContextCompat.getColor(getContext(), R.color.blood_color));
        }
      }
      // Runs whether or not CycleLength was set, so the view is shown even when nothing was
      // positioned.
      setVisibility(VISIBLE);
    });
  }
}
