/*
 * Builds a month calendar, or a one-week strip, from a month spinner above a ViewPager of grid
 * fragments, and keeps one selected date in step across them. Taps in a grid, page swipes and
 * spinner arrows all end in setDate, which updates the current page, the spinner, the pager height
 * and the outer listener. mDate, mPages and the minimized flag are shared by every path, and an
 * index in mPages equals a pager position. init must run before the other methods, because it
 * creates the views, the pages and the first date.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ViewPagerFixed;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class PSCalendar extends LinearLayout {

    private Context mContext;
    private PSMonthSpinner mPsMonthSpinner;
    private ViewPagerFixed mVpCalendar;
    private boolean mShowOnlyWeek = false;
    /**
     * Set only by onResize; while true, setDate ignores dates in the same month that fall on
     * another grid row.
     */
    private boolean mCalendarIsMinimized = false;
    private OnPSCalendarListener mOnPSCalendarListener;
    private Date mDate;
    /**
     * One fragment per pager position, so getCurrentItem can index it with the pager's current
     * item.
     */
    private ArrayList<PSCalendarGridFragment> mPages;

    public static interface OnPSCalendarListener {
        /**
         * isChangedState receives true when the new date is in a different month from the previous
         * one.
         */
        void OnDateChanged(Date date, boolean isChangedState);

        void OnMonthChanged(Date date);

        void OnClick();

        /**
         * The returned value becomes the grid fragment's own OnTouch result.
         */
        boolean OnTouch(MotionEvent event);
    }

    public PSCalendar(Context context) {
        super(context);
        init(context);
    }

    /**
     * The mode is set before init so that init builds a single week page; mPsMonthSpinner is still
     * null here, which is why setWeekMode checks it.
     */
    public PSCalendar(Context context, boolean isWeekMode) {
        super(context);
        setWeekMode(isWeekMode);
        init(context);
    }

    public PSCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Pages are built only in init, so calling this after construction only shows or hides the
     * spinner.
     */
    public void setWeekMode(boolean mode) {
        mShowOnlyWeek = mode;
        if (mPsMonthSpinner != null) {
            mPsMonthSpinner.setVisibility(mode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The row of the selected date is passed so the collapsed page keeps that week in view;
     * swiping and spinner arrows stay off while small.
     */
    public void onResize(boolean isSmall) {
        int numCurrentRow = getRowNumDate(mDate);
        getCurrentItem().onResize(isSmall, numCurrentRow);
        mVpCalendar.setSwipeble(!isSmall);
        mPsMonthSpinner.setVisibleArrows(!isSmall);

        mCalendarIsMinimized = isSmall;
    }

    /**
     * Получить текущую строку по дате
     * 
     * @param date
     * @return номер строки в сетке месяца
     */
    private int getRowNumDate(Date date) {
        // Example with Monday as first day: the month starts on Wednesday (4) and the date is the
        // 10th, so 10 + (4 - 2) = 12 and ceil(12 / 7) gives row 2.
        GregorianCalendar mCalendarForNumRow = new GregorianCalendar();
        mCalendarForNumRow.setTime(date);
        int dayMouth = mCalendarForNumRow.get(Calendar.DAY_OF_MONTH);
        mCalendarForNumRow.set(Calendar.DAY_OF_MONTH, 1);
        int day = mCalendarForNumRow.get(Calendar.DAY_OF_WEEK);
        // Sunday is 1 in Calendar, below a Monday start of 2, so it is counted as 8 to give six
        // leading cells instead of a negative offset.
        if (day == Calendar.SUNDAY) {
            if (day != mCalendarForNumRow.getFirstDayOfWeek()) {
                day = 8;
            }
        }
        // Days counted from the first cell of the first row; dividing by 7 and rounding up yields
        // a 1-based row number.
        int numRow = dayMouth + (day - mCalendarForNumRow.getFirstDayOfWeek());
        float h = numRow / (float) 7;

        numRow = (int) Math.ceil(h);
        return numRow;
    }

    public void setOnPSCalendarListener(OnPSCalendarListener onPSCalendarListener) {
        mOnPSCalendarListener = onPSCalendarListener;
    }

    public void setListEvent(ArrayList<PSCalendarEvent> mListEvent) {
        getCurrentItem().setListEvent(mListEvent);
    }

    public void setDate(Date date) {
        Date mOldDate = mDate;

        // Both comparisons use the old mDate, which is overwritten only further down.
        boolean isChangedState = getRowNumDate(mOldDate) != getRowNumDate(date);
        boolean isNotEqualByDay = !PSDateUtils.isTwoDateEqualByDay(date, mOldDate);
        boolean isNotEqualByMonth = !PSDateUtils.isTwoDateEqualByMonth(date, mOldDate);
        if (!isNotEqualByMonth) {
            // Свёрнутый календарь не переходит на другую строку в пределах месяца
            if (mCalendarIsMinimized && isChangedState) {
                return;
            }
        }

        if (isNotEqualByDay) {
            if (mOnPSCalendarListener != null) {
                // The month-change flag is what the listener receives as its second argument.
                mOnPSCalendarListener.OnDateChanged(date, isNotEqualByMonth);
            }
            setViewPagerHeight(date);

            PSCalendarGridFragment mSideItem;
            // mDate still holds the old date here; moving forward leaves the selection on the
            // previous page, moving back on the next one.
            if (date.after(mDate)) {
                mSideItem = getPrevItem();
            } else {
                mSideItem = getNextItem();
            }
            if (mSideItem != null) {
                mSideItem.hideSelection();
            }
        }

        mDate = date;

        // Run again after mDate is updated so the collapsed grid shows the new date's row in the
        // new month.
        if (isNotEqualByMonth && mCalendarIsMinimized) {
            onResize(true);
        }

        // isNotEqualByDay tells the page whether its selection changed.
        getCurrentItem().setDate(mDate, isNotEqualByDay);
        mPsMonthSpinner.setDate(mDate, false);
    }

    private int getCurrentItemIndex() {
        return mVpCalendar.getCurrentItem();
    }

    private PSCalendarGridFragment getCurrentItem() {
        return mPages.get(getCurrentItemIndex());
    }

    // Соседние страницы могут отсутствовать (например, в режиме недели)
    private PSCalendarGridFragment getPrevItem() {
        int index = getCurrentItemIndex() - 1;
        return index >= 0 ? mPages.get(index) : null;
    }

    private PSCalendarGridFragment getNextItem() {
        int index = getCurrentItemIndex() + 1;
        return index < mPages.size() ? mPages.get(index) : null;
    }

    /**
     * Инициализируем 
     * 
     * @param context
     */
    public void init(Context context) {
        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int mPadding = (int) context.getResources().getDimension(R.dimen.calendar_view_padding);
        setPadding(mPadding, mPadding, mPadding, mPadding);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        
        // In a layout editor preview only the basic layout is applied, since the pages need the
        // activity's fragment manager.
        if(isInEditMode()) return;

        inflate(mContext, R.layout.calendar_view, this);

        // Must be set before setDate below, which compares against mDate.
        mDate = new GregorianCalendar().getTime();

        mPsMonthSpinner = (PSMonthSpinner) findViewById(R.id.psMonthSpinner);
        mPsMonthSpinner.setVisibility(mShowOnlyWeek ? GONE : VISIBLE);
        mPsMonthSpinner.setOnPSMonthSpinnerListener(new PSMonthSpinner.OnPSMonthSpinnerListener() {
            @Override
            public void OnMonthChanged(Date date) {
            }

            @Override
            public void OnLeftClick(Date date) {
                if (mVpCalendar != null) {
                    // The pager moves one page; onPageSelected then carries the day of month over
                    // to that page's month.
                    mVpCalendar.setCurrentItem(mVpCalendar.getCurrentItem() - 1, true);
                }
            }

            @Override
            public void OnRightClick(Date date) {
                if (mVpCalendar != null) {
                    mVpCalendar.setCurrentItem(mVpCalendar.getCurrentItem() + 1, true);
                }
            }
        });
        mPsMonthSpinner.setDate(mDate, false);

        // Заполнение списка для адаптера
        mPages = new ArrayList<PSCalendarGridFragment>();
        // In week mode the only page has index 0, so getPrevItem and getNextItem return null.
        if (mShowOnlyWeek) {
            PSCalendarGridFragment mPage = PSCalendarGridFragment.newInstance(mContext, true);
            mPage.setOnPSCalendarListener(onPSCalendarListener);
            mPages.add(mPage);
        } else {
            for (int i = 0; i < PSCalendarViewPagerAdapter.MAX_MONTHS; i++) {
                PSCalendarGridFragment mPage = PSCalendarGridFragment.newInstance(mContext, i);
                mPage.setOnPSCalendarListener(onPSCalendarListener);
                mPages.add(mPage);
            }
        }

        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        PSCalendarViewPagerAdapter mAdapter = new PSCalendarViewPagerAdapter(
                ((AppCompatActivity) mContext).getSupportFragmentManager(), mPages);
        mVpCalendar = (ViewPagerFixed) findViewById(R.id.vpCalendar);
        mVpCalendar.setAdapter(mAdapter);

        // смотрим на центральный месяц
        if (!mShowOnlyWeek) {
            // Done before the page listener is attached, so this jump does not run onPageSelected;
            // it leaves MAX_MONTHS / 2 pages on each side.
            mVpCalendar.setCurrentItem(PSCalendarViewPagerAdapter.MAX_MONTHS / 2, false);
        }
        mVpCalendar.addOnPageChangeListener(vpChangeListener);

        // Old and new dates are equal here, so setDate skips the listener and the height and only
        // pushes the date to the page and spinner; the height is set on the next line.
        setDate(mDate);
        setViewPagerHeight(mDate);
    };

    /**
     * Получить номер страницы для даты
     * 
     * @param date
     * @return номер страницы с месяцем даты или текущая страница
     */
    private int getNumPageByMonth(Date date) {
        // Stays the current page when no page's mDate falls in the month; pages with a null mDate
        // are skipped.
        int numCurrentPage = mVpCalendar.getCurrentItem();

        for (int i = 0; i < mPages.size(); i++) {

            Date model = mPages.get(i).mDate;
            if (model != null) {
                if (PSDateUtils.isTwoDateEqualByMonth(date, model)) {
                    numCurrentPage = mPages.get(i).pageNum;
                    break;
                }
            }
        }

        return numCurrentPage;
    }

    ViewPager.OnPageChangeListener vpChangeListener = new ViewPager.OnPageChangeListener() {

        // Keeps the selected day of month but moves it into the month and year of the page just
        // shown, then routes it through setDate.
        public void onPageSelected(int position) {
            if (mPages != null) {
                if (getCurrentItem() != null) {
                    Date mOldDate = mDate;
                    Date mNewDate = null;
                    if (getCurrentItem() != null) {
                        mNewDate = getCurrentItem().mDate;
                    }

                    if (mNewDate != null) {
                        // Синхронизируем дни по месяцу
                        GregorianCalendar mCalendarOldDate = new GregorianCalendar();
                        mCalendarOldDate.setTime(mOldDate);

                        GregorianCalendar mCalendarNewDate = new GregorianCalendar();
                        mCalendarNewDate.setTime(mNewDate);

                        // ставим месяц и год
                        mCalendarOldDate.add(GregorianCalendar.MONTH, mCalendarNewDate.get(GregorianCalendar.MONTH) -
                                mCalendarOldDate.get(GregorianCalendar.MONTH));
                        // The month add can roll the year when months cross it, so the page's year
                        // is set afterwards.
                        mCalendarOldDate.set(GregorianCalendar.YEAR, mCalendarNewDate.get(GregorianCalendar.YEAR));

                        mNewDate = mCalendarOldDate.getTime();
                        setDate(mNewDate);
                    } else {
                        setDate(mOldDate);
                    }

                    // The outer listener hears about a month change only when the month actually
                    // differs.
                    if (!PSDateUtils.isTwoDateEqualByMonth(mOldDate, mNewDate)) {
                        if (mOnPSCalendarListener != null) {
                            if(mNewDate != null) {
                            mOnPSCalendarListener.OnMonthChanged(mNewDate);
                            }
                        }
                    }
                }
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setViewPagerHeight(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        int numRow = 6; // Стандартно шесть строк
        int mOtherHeight = 0; // Дополнительиая высота
        int mPadding = 0; // внешний опсуп
        int numberHeight = getResources().getDimensionPixelSize(R.dimen.calendar_shape_size);
        if (mShowOnlyWeek) {
            numRow = 1;

            mOtherHeight = getResources().getDimensionPixelSize(R.dimen.calendar_week_margin); // Margin

            mOtherHeight += getResources().getDimensionPixelSize(R.dimen.calendar_week_separator_margin)
                    + getResources().getDimensionPixelSize(R.dimen.calendar_week_height); // Селектор с днями недели

        } else {
            mOtherHeight = getResources().getDimensionPixelSize(R.dimen.calendar_week_margin); // Margin

            mOtherHeight += getResources().getDimensionPixelSize(R.dimen.calendar_week_separator_margin)
                    + getResources().getDimensionPixelSize(R.dimen.calendar_week_height); // Селектор с днями недели

            mOtherHeight += getResources().getDimensionPixelSize(R.dimen.calendar_week_separator_height); // Разделитель
            mPadding = getResources().getDimensionPixelSize(R.dimen.calendar_item_margin) * 2; // Отступ со всех сторон(margin
                                                                                               // * 2)

        }

        numberHeight += mPadding;

        ViewGroup.LayoutParams mParams = mVpCalendar.getLayoutParams();
        // Example in month mode with a cell of 40 px and item margin 4 px: each row is 48 px, so
        // the pager gets mOtherHeight + 288 px; week mode uses one row without margins.
        mParams.height = mOtherHeight + numberHeight * numRow;
        mVpCalendar.setLayoutParams(mParams);
    }

    /**
     * Receives events from every grid page and turns them into PSCalendar state changes or
     * forwards them outward.
     */
    private PSCalendarGridFragment.OnPSCalendarListener onPSCalendarListener = new PSCalendarGridFragment.OnPSCalendarListener() {
        @Override
        public void OnDateChanged(Date date) {

            setDate(date);
        }

        @Override
        public void OnClick() {
            if (mOnPSCalendarListener != null) {
                mOnPSCalendarListener.OnClick();
            }
        }

        @Override
        public boolean OnTouch(MotionEvent event) {
            if (mOnPSCalendarListener != null) {
                return mOnPSCalendarListener.OnTouch(event);
            }
            // With no outer listener the touch is reported as not consumed.
            return false;
        }

        @Override
        public void OnMonthChanged(Date date) {

            boolean isNotEqualByMonth = !PSDateUtils.isTwoDateEqualByMonth(date, mDate);
            if (isNotEqualByMonth) {

                // The pager listener is detached during the jump so onPageSelected does not run
                // setDate with its day-carried date first.
                int offset = PSDateUtils.getMonthsInterval(mDate, date);
                // листаем на разницу в месяцах без срабатывания vpChangeListener
                mVpCalendar.removeOnPageChangeListener(vpChangeListener);
                mVpCalendar.setCurrentItem(mVpCalendar.getCurrentItem() + offset, true);

                mVpCalendar.addOnPageChangeListener(vpChangeListener);

            }

            // The neighbour page on the side being left is returned to full size, with row 0.
            PSCalendarGridFragment onItem = null;
            if (date.after(mDate)) {
                onItem = getPrevItem();
            } else {
                onItem = getNextItem();
            }

            if (onItem != null)
                onItem.onResize(false, 0);

            // Called after the jump so getCurrentItem already refers to the target month's page.
            setDate(date);

            if (mOnPSCalendarListener != null) {
                if(date != null) {
                mOnPSCalendarListener.OnMonthChanged(date);
                }
            }
        }
    };

};
