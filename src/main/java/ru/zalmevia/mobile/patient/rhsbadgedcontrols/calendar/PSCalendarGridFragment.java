/*
 * Shows one calendar page as a grid of day cells: six weeks starting from the week that holds the
 * 1st of a month, or only the current week in start screen mode. The page index travels through
 * the fragment arguments into onCreate, and onCreateView turns it into a date with setDate(int).
 * Each setDate call cancels any queued build and posts an InitCalendarGrid task. That task's
 * onPostExecute fills mPsCalendarItems, wraps them in a fresh adapter and merges the event counts
 * from mListEvents. Cell taps move the selected-day flags, animate badges and report the new day
 * or month to the listener, while vertical drags past a small threshold are handed to the
 * listener's OnTouch.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

/**
 * One page of the calendar pager: a grid of day cells for a month, or for a single week in start
 * screen mode. The grid is built on the UI thread when its task posts; tap and vertical drag results are passed to
 * OnPSCalendarListener.
 */
public class PSCalendarGridFragment
        extends Fragment
{
    /**
     * Date the page is built around: any day of the shown month, or today in week mode. Each
     * setDate call replaces it, and tapped cells are compared with it to tell whether the day or
     * the month changed.
     */
    public Date mDate;

    private Context mContext;
    /**
     * Bundle keys written by the newInstance methods and read back in onCreate.
     */
    private static final String CONST_PAGENUM = "num";
    private static final String CONST_START_SCREEN_MODE = "StartScreenMode";

    /**
     * Cells built by initArray, and replaced by a new list on each grid build. The adapter and the
     * tap handlers index into this same list, so a position in the GridView is a position here.
     */
    private ArrayList<PSCalendarItem> mPsCalendarItems;
    /**
     * Last list passed to setListEvent. It is kept so a later grid build can count events per day
     * even when the list arrived before the cells existed.
     */
    private ArrayList<PSCalendarEvent> mListEvents;

    private GridView mGv;
    private TextView mTvDay1, mTvDay2, mTvDay3, mTvDay4, mTvDay5, mTvDay6, mTvDay7;
    private LinearLayout mLlWeekDays;

    private PSCalendarGridAdapter mPsCalendarAdapter;

    /**
     * Pager position of this page. Position MAX_MONTHS / 2 is the current month, and each step
     * away shifts by one month. Start screen pages get -1, which setDate(int) ignores because week
     * mode always uses today.
     */
    public int pageNum;

    /**
     * When true, initArray builds one week from mDate instead of six weeks from the 1st of the
     * month. onCreate sets it equal to mStartScreenMode.
     */
    private boolean mShowOnlyWeek = false;
    private boolean mStartScreenMode = false;

    private ImageView mIvHeaderSeparator;
    private OnPSCalendarListener mOnPSCalendarListener;

    /**
     * Callbacks from the page: a new day was picked, touch events passed on after a vertical drag,
     * a tap in start screen mode, and a tap on a cell from another month.
     */
    public interface OnPSCalendarListener
    {
        void OnDateChanged(Date date);
        boolean OnTouch(MotionEvent event);
        void OnClick();
        void OnMonthChanged(Date date);
    }

    public void setOnPSCalendarListener(OnPSCalendarListener onPSCalendarListener)
    {
        mOnPSCalendarListener = onPSCalendarListener;
    }

    /**
     * Creates a month page. num is the pager position that setDate(int) later turns into a month
     * offset from today.
     */
    public static PSCalendarGridFragment newInstance(Context context, int num)
    {
        PSCalendarGridFragment pSCalendarGridFragment = new PSCalendarGridFragment();
// Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(CONST_PAGENUM, num);
        pSCalendarGridFragment.setArguments(args);

        return pSCalendarGridFragment;
    }

    /**
     * Creates a page with index -1. With isStartScreenMode true it shows only the current week,
     * and taps become OnClick instead of selecting days.
     */
    public static PSCalendarGridFragment newInstance(Context context, boolean isStartScreenMode)
    {
        PSCalendarGridFragment pSCalendarGridFragment = new PSCalendarGridFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(CONST_PAGENUM, -1);
        args.putBoolean(CONST_START_SCREEN_MODE, isStartScreenMode);
        pSCalendarGridFragment.setArguments(args);

        return pSCalendarGridFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // Without arguments the page falls back to the middle position, which setDate(int) maps to
        // an offset of zero months, that is, the current month.
        pageNum = getArguments() != null ? getArguments().getInt(CONST_PAGENUM) : PSCalendarViewPagerAdapter.MAX_MONTHS / 2;
        mStartScreenMode = getArguments() != null ? getArguments().getBoolean(CONST_START_SCREEN_MODE) : false;
        // Start screen mode implies the single-week layout.
        mShowOnlyWeek = mStartScreenMode;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After this, the grid build falls back to getContext(), and its onPostExecute checks
        // isAdded before it uses either context.
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.calendar_grid, container, false);

        // A tap on the whole page is reported only in start screen mode. In month mode this
        // listener does nothing.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mOnPSCalendarListener != null && mStartScreenMode)
                {
                    mOnPSCalendarListener.OnClick();
                }
            }
        });

        mIvHeaderSeparator = (ImageView) view.findViewById(R.id.ivHeaderSeparator);
        mLlWeekDays = (LinearLayout) view.findViewById(R.id.llWeekDays);
        mGv = (GridView) view.findViewById(R.id.gvDates);
        // The same listener is set on both the page and the grid, so a vertical drag that starts
        // on a cell is also tracked.
        view.setOnTouchListener(myTouch);
        mGv.setOnTouchListener(myTouch);

        // Start screen mode hides the separator, clears the weekday row margins and turns every
        // cell tap into OnClick, so days cannot be selected there.
        if(mStartScreenMode)
        {
            mIvHeaderSeparator.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLlWeekDays.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mLlWeekDays.setLayoutParams(layoutParams);

            mGv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    if (mOnPSCalendarListener != null && mStartScreenMode)
                    {
                        mOnPSCalendarListener.OnClick();
                    }
                }
            });
        }
        else
        {
            mGv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Positions past the end of the cell list are ignored.
                    if (mPsCalendarItems.size() <= position)
                        return;

                    final PSCalendarItem psCalendarItem = mPsCalendarItems.get(position);
                    // Disabled cells belong to a neighbouring month. They skip selection but still
                    // reach the month check at the end.
                    if (psCalendarItem.enabled)
                    {
                        // Tapping the day that already equals mDate changes no selection.
                        if (!PSDateUtils.isTwoDateEqualByDay(psCalendarItem.date, mDate))
                        {
                            // анимация на GridView
                            if (mPsCalendarItems.get(position).countEvent > 0)
                            {
                                // Day with events: the old selection's badge animates off with no
                                // callback and the new badge animates on. mDate is changed and
                                // reported only once that second animation ends.
                                int selected = mPsCalendarAdapter.getSelected();
                                if (selected > -1)
                                {
                                    View child = mGv.getChildAt(selected);
                                    mPsCalendarItems.get(selected).selectedDay = false;
                                    PSCalendarGridAdapter.animateBadge(getContext(), child, false, mPsCalendarItems.get(selected), null);
                                }

                                mPsCalendarItems.get(position).selectedDay = true;
                                PSCalendarGridAdapter.animateBadge(getContext(), view, true, mPsCalendarItems.get(position), new PSCalendarGridAdapter.PSCalendarGridAdapterAnimation()
                                {
                                    @Override
                                    public void onAnimationDone()
                                    {
                                        PSCalendarGridFragment.this.setDate(psCalendarItem.date, false);
                                        if (mOnPSCalendarListener != null)
                                        {
                                            mOnPSCalendarListener.OnDateChanged(mDate);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Day without events: the tapped cell gets the selected background
                                // at once, with today, weekend or normal text colour.
                                TextView textView = (TextView) mGv.getChildAt(position).findViewById(R.id.tv);
                                final PSCalendarItem item = mPsCalendarItems.get(position);
                                if (item.currentDay)
                                {
                                    textView.setBackgroundResource(R.drawable.shape_calendar_day_selected);
                                    textView.setTextColor(ContextCompat.getColor(getContext(), item.enabled ? R.color.calendar_color_today : R.color.calendar_color_today_disable));
                                }
                                else
                                {
                                    textView.setBackgroundResource(R.drawable.shape_calendar_day_selected);
                                    if (item.isWeekend)
                                    {
                                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_weekend_days));
                                    }
                                    else
                                    {
                                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatMessageText));
                                    }
                                }

                                // If the adapter reports a selected event cell, its badge animates
                                // off and the new date is applied in that animation's callback.
                                // Otherwise the old cell is restyled directly and the new date is
                                // applied at once.
                                int selectedEvent = mPsCalendarAdapter.getSelectedEvent();
                                if (selectedEvent > -1)
                                {
                                    View child = mGv.getChildAt(selectedEvent);
                                    mPsCalendarItems.get(selectedEvent).selectedDay = false;
                                    PSCalendarGridAdapter.animateBadge(getContext(), child, false, mPsCalendarItems.get(selectedEvent),
                                            new PSCalendarGridAdapter.PSCalendarGridAdapterAnimation()
                                            {
                                                @Override
                                                public void onAnimationDone()
                                                {
                                                    PSCalendarGridFragment.this.setDate(psCalendarItem.date, false);
                                                    if (mOnPSCalendarListener != null)
                                                    {
                                                        mOnPSCalendarListener.OnDateChanged(mDate);
                                                    }
                                                }
                                            });
                                }
                                else
                                {
                                    // Puts the old selected cell back to a transparent background
                                    // with its today, weekend or normal text colour. A selection
                                    // of -1 yields a null child, so this part is skipped.
                                    View child = mGv.getChildAt(mPsCalendarAdapter.getSelected());
                                    if (child != null)
                                    {
                                        TextView selectedTextView = (TextView) child.findViewById(R.id.tv);

                                        selectedTextView.setBackgroundResource(android.R.color.transparent);
                                        PSCalendarItem selectedItem = mPsCalendarAdapter.getSelectedItem();
                                        if (selectedItem.currentDay)
                                        {
                                            selectedTextView.setTextColor(ContextCompat.getColor(getContext(), item.enabled ? R.color.calendar_color_today : R.color.calendar_color_today_disable));
                                        }
                                        else if (mPsCalendarAdapter.getSelectedItem() != null && selectedItem.isWeekend)
                                        {
                                            selectedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_weekend_days));
                                        }
                                        else
                                        {
                                            selectedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatMessageText));
                                        }
                                    }

                                    // The flags are moved before setDate(…, false), which keeps
                                    // the current adapter and list, so these flags are what the
                                    // adapter draws.
                                    int selected = mPsCalendarAdapter.getSelected();
                                    if (selected > -1 && selected < mPsCalendarItems.size())
                                    {
                                        mPsCalendarItems.get(selected).selectedDay = false;
                                    }
                                    mPsCalendarItems.get(position).selectedDay = true;
                                    PSCalendarGridFragment.this.setDate(psCalendarItem.date, false);
                                    if (mOnPSCalendarListener != null)
                                    {
                                        mOnPSCalendarListener.OnDateChanged(mDate);
                                    }
                                }
                            }
                        }
                    }
                    // Runs for enabled and disabled cells alike. A tap on a day from another month
                    // than mDate, such as a trailing day of the next month, asks the listener to
                    // change month.
                    if (!PSDateUtils.isTwoDateEqualByMonth(psCalendarItem.date, mDate))
                    {
                        if (mOnPSCalendarListener != null)
                        {
                            mOnPSCalendarListener.OnMonthChanged(psCalendarItem.date);
                        }
                    }
                }
            });
        }

        // Sets mDate from pageNum and queues the grid build, before initWeekDays below reads
        // mDate.
        setDate(pageNum);

        mTvDay1 = (TextView)view.findViewById(R.id.tvDay1);
        mTvDay2 = (TextView)view.findViewById(R.id.tvDay2);
        mTvDay3 = (TextView)view.findViewById(R.id.tvDay3);
        mTvDay4 = (TextView)view.findViewById(R.id.tvDay4);
        mTvDay5 = (TextView)view.findViewById(R.id.tvDay5);
        mTvDay6 = (TextView)view.findViewById(R.id.tvDay6);
        mTvDay7 = (TextView)view.findViewById(R.id.tvDay7);
        initWeekDays();

        // Non-null only when a build already finished earlier; otherwise the pending task attaches
        // its adapter when it runs.
        if (mPsCalendarAdapter != null)
            mGv.setAdapter(mPsCalendarAdapter);

        return view;
    }

    /**
     * Collapses the grid to week row countWeeks (counted from 1), or expands it again. In week
     * mode every cell outside that row is hidden, and a negative top padding of (countWeeks - 1)
     * rows pulls the row to the top; each row is the shape size plus two margins. For example,
     * countWeeks 3 keeps positions 14..20 and shifts the grid up by two row heights.
     */
    public void onResize(boolean isWeekMode, int countWeeks)
    {
        int height = (int) -((getResources().getDimension(R.dimen.calendar_shape_size) + getResources().getDimension(R.dimen.calendar_item_margin) * 2) * (countWeeks - 1));
        for(int i = 0; i < mGv.getChildCount(); i++)
        {
            if((countWeeks - 1) != Math.ceil(i / 7))
                mGv.getChildAt(i).setVisibility(isWeekMode ? View.GONE : View.VISIBLE);
        }
        int paddingTop = isWeekMode ? height : 0;
        mGv.setPadding(0, paddingTop, 0, 0);
    }

    /**
     * Cell count divided by seven: 6 for a month page, 1 in week mode.
     */
    public int getWeekCount()
    {
        return (int) Math.ceil((mPsCalendarItems.size() / 7));
    }

    /**
     * Changes the date, always rebuilds the grid, and keeps the selection on the new date.
     */
    public void setDate(Date date)
    {
        setDate(date, true);
    }

    /**
     * Clears the selected flag of the current selection and animates its badge off, leaving mDate
     * unchanged.
     */
    public void hideSelection()
    {
        if(mPsCalendarAdapter != null)
        {
            int selected = mPsCalendarAdapter.getSelected();
            if (selected > -1)
            {
                View child = mGv.getChildAt(selected);
                if (child != null && mPsCalendarItems != null && mPsCalendarItems.get(selected) != null)
                {
                    mPsCalendarItems.get(selected).selectedDay = false;
                    PSCalendarGridAdapter.animateBadge(getContext(), child, false, mPsCalendarItems.get(selected), null);
                }
            }
        }
    }

    public void setDate(Date date, boolean refresh)
    {
        setDate(date, refresh, true);
    }

    /**
     * A queued build is cancelled first, so an older date cannot overwrite a newer one. With
     * refresh false and an adapter present, only mDate changes; the cells and flags stay as they
     * are. With hasSelected false, the cell matching mDate is marked selected only if it is also
     * today.
     */
    public void setDate(Date date, boolean refresh, boolean hasSelected)
    {
        mDate = date;

        if(mInitCalendarGrid != null)
        {
            mInitCalendarGrid.cancel(true);
            mInitCalendarGrid = null;
        }
        if(refresh || mPsCalendarAdapter == null)
        {
            mInitCalendarGrid = new InitCalendarGrid(hasSelected);
            mInitCalendarGrid.execute();
        }
    }

    /**
     * First cell flagged selected, or null if there is none. The list must already be built.
     */
    public PSCalendarItem getCurrentItem()
    {
        for(int i = 0; i < mPsCalendarItems.size(); i++)
        {
            if(mPsCalendarItems.get(i).selectedDay)
                return mPsCalendarItems.get(i);
        }
        return null;
    }

    /**
     * Index of the first selected cell, or -1 if there is none.
     */
    public int getCurrentItemIndex()
    {
        for(int i = 0; i < mPsCalendarItems.size(); i++)
        {
            if(mPsCalendarItems.get(i).selectedDay)
                return i;
        }
        return -1;
    }

    /**
     * The list is always stored, but it is counted into cells only once a grid exists; otherwise
     * the next build applies it.
     */
    public void setListEvent(final ArrayList<PSCalendarEvent> listEvents)
    {
        mListEvents = listEvents;
        if (mPsCalendarItems != null && mPsCalendarItems.size() > 0)
        {
            if (mPsCalendarAdapter != null)
            {
                applyListEvents(listEvents);
            }
        }
    }

    /**
     * Each cell takes the count of the first event on the same day, and cells with no match are
     * reset to zero. For example, two entries for the 3rd with counts 2 and 5 give that cell 2.
     * The adapter is then redrawn on the UI thread, which is skipped while there is no activity.
     */
    private void applyListEvents(final ArrayList<PSCalendarEvent> listEvents)
    {
        PSCalendarItem item;

        for (int i = 0; i < mPsCalendarItems.size(); i++)
        {
            item = mPsCalendarItems.get(i);
            if (item != null)
            {
                item.countEvent = 0;
                for(int j = 0; j < listEvents.size(); j++)
                {
                    try
                    {
                        if (item.date != null && PSDateUtils.isTwoDateEqualByDay(listEvents.get(j).date, item.date))
                        {
                            item.countEvent = listEvents.get(j).count;
                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failing comparison leaves this cell at zero and moves on to the next
                        // event.
                        item.countEvent = 0;
                    }
                }
            }
        }

        if (mPsCalendarAdapter != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mPsCalendarAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Labels the seven header columns with short localized weekday names, starting at the locale's
     * first day of the week. The sixth and seventh columns get the weekend colour; with Monday
     * first, these are Saturday and Sunday.
     */
    private void initWeekDays()
    {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(mDate);
        c.set(c.DAY_OF_MONTH, 1);
        c.set(c.DAY_OF_WEEK, c.getFirstDayOfWeek());

        mTvDay1.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay2.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay3.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay4.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay5.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay6.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        mTvDay6.setTextColor(mContext.getResources().getColor(R.color.calendar_weekend_days));
        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mTvDay7.setText(PSStringUtils.setInitCap(c.getDisplayName(c.DAY_OF_WEEK, c.SHORT, Locale.getDefault())));
        mTvDay7.setTextColor(mContext.getResources().getColor(R.color.calendar_weekend_days));
    }

    /**
     * Builds 7 cells from the start of the week that holds mDate (week mode), or 42 cells from the
     * start of the week that holds the 1st (month mode). Cells outside mDate's month are disabled.
     * A month starting on a Thursday, with Monday as the first day, gets three disabled leading
     * cells.
     */
    private void initArray(boolean hasSelected)
    {
        Date today = new Date();
        mPsCalendarItems = new ArrayList<PSCalendarItem>();

        GregorianCalendar c = new GregorianCalendar();
        c.setTime(mDate);
        int currentMonth = c.get(c.MONTH);
        if(!mShowOnlyWeek)
            c.set(c.DAY_OF_MONTH, 1);

        // forces the calendar fields to be recomputed before the day of week is set
        c.get(c.DAY_OF_WEEK);

        c.set(c.DAY_OF_WEEK, c.getFirstDayOfWeek());

        int weeks = mShowOnlyWeek ? 1 : 6;

        for (int i = 0; i < 7 * weeks; i++)
        {
            PSCalendarItem item = new PSCalendarItem();
            item.date = c.getTime();
            item.currentDay = PSDateUtils.isTwoDateEqualByDay(item.date, today);
            // Counts come from whatever list setListEvent last stored, and applyListEvents
            // recounts them after the build.
            item.countEvent = hasEvent(item.date);
            item.enabled = c.get(c.MONTH) == currentMonth;
            item.isWeekend = PSDateUtils.getDayIndex(c) == 6 || PSDateUtils.getDayIndex(c) == 7;
            item.selectedDay = (hasSelected || item.currentDay ) && PSDateUtils.isTwoDateEqualByDay(item.date, mDate);
            c.add(c.DAY_OF_YEAR, 1);
            mPsCalendarItems.add(item);
        }
    }

    /**
     * Count of the first event on the same day as the given date, or 0 when there is no such event
     * or no list.
     */
    private int hasEvent(Date mDate)
    {
        if (mListEvents != null && mListEvents.size() != 0)
        {
            for (int i = 0; i < mListEvents.size(); i++)
            {
                if (PSDateUtils.isTwoDateEqualByDay(mListEvents.get(i).date, mDate))
                    return mListEvents.get(i).count;
            }
        }
        return 0;
    }

    /**
     * Creates the adapter the same way the build task does, falling back to getContext() once
     * mContext has been cleared.
     */
    private void doSetGridAdapter()
    {
        mPsCalendarAdapter = new PSCalendarGridAdapter(mContext == null ? getContext() : mContext, mPsCalendarItems);
        if(mGv != null)
        mGv.setAdapter(mPsCalendarAdapter);
    }

    /**
     * Maps a pager position to a month: today plus (pageNum - MAX_MONTHS / 2) months, so position
     * MAX_MONTHS / 2 + 1 is next month. Week mode always uses today. The rebuild passes
     * hasSelected false, so only a cell that is today can start out selected.
     */
    public void setDate(int pageNum)
    {
        this.pageNum = pageNum;
        if(mShowOnlyWeek)
        {
            mDate = new Date();
        }
        else
        {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(new Date());
            c.add(GregorianCalendar.MONTH, pageNum - PSCalendarViewPagerAdapter.MAX_MONTHS / 2);
            mDate = c.getTime();
        }
        setDate(mDate, true, false);
    }

    /**
     * Defers the grid build. doInBackground does nothing, so the work runs in onPostExecute once
     * the task posts back to the UI thread. Cancelling the task through setDate drops a stale
     * build.
     */
    private class InitCalendarGrid extends AsyncTask<Void, Void, Void>
    {
        boolean hasSelected = true;

        public InitCalendarGrid(boolean hasSelected)
        {
            this.hasSelected = hasSelected;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPostExecute(final Void res)
        {
            super.onPostExecute(res);
            // Built here on the UI thread, where the cells and events are also read.
            initArray(hasSelected);

            // The cells are built even when the fragment is detached, but the adapter and events
            // are applied only while it is added and has a context.
            if (PSCalendarGridFragment.this.isAdded()
                    && (PSCalendarGridFragment.this.mContext != null || PSCalendarGridFragment.this.getContext() != null))
            {
                mPsCalendarAdapter = new PSCalendarGridAdapter(mContext == null ? getContext() : mContext, mPsCalendarItems);
                if (mGv != null)
                {
                    mGv.setAdapter(mPsCalendarAdapter);
                }

                mInitCalendarGrid = null;
                // Recounts events into the new cells and schedules an adapter redraw.
                if (mListEvents != null && mListEvents.size() > 0)
                {
                    applyListEvents(mListEvents);
                }
            }
        }
    }

    /**
     * Queued build, or null once a build has finished or been cancelled.
     */
    private InitCalendarGrid mInitCalendarGrid;
    /**
     * Drag state shared by both views that use myTouch: the raw Y at the last down, whether a down
     * still has to be sent to the listener, and whether the drag has passed the threshold.
     */
    float startTapY = -1;
    boolean needDown = false;
    boolean canOverride = false;
    MotionEvent eventDown;

    /**
     * Passes a gesture on only after the finger has moved more than 10 px vertically from where it
     * went down. Until then it returns false, so taps and item clicks still work. After that, the
     * listener's return value decides whether the event is consumed.
     */
    private View.OnTouchListener myTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                startTapY = event.getRawY();
                needDown = true;
                canOverride = false;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (Math.abs(event.getRawY() - startTapY) > 10)
                {
                    canOverride = true;
                }
            }

            if (canOverride && mOnPSCalendarListener != null)
            {
                if (needDown)
                {
                    // The listener first receives the event marked ACTION_DOWN, so the gesture
                    // appears to start where the drag was recognised.
                    eventDown = event;
                    eventDown.setAction(MotionEvent.ACTION_DOWN);
                    mOnPSCalendarListener.OnTouch(eventDown);
                    needDown = false;
                }
                return mOnPSCalendarListener.OnTouch(event);
            }
            return false;
        }
    };

}
