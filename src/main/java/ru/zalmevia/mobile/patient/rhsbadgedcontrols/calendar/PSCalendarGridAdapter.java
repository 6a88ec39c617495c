/*
 * Binds a list of calendar days to grid cells and restyles single cells when a day is selected or
 * deselected. getView inflates or reuses a calendar_item layout and sets, from each
 * PSCalendarItem, the day number, its text colour and background, and an event dot with a count
 * badge. The setSelected and getSelected family only read or write the selectedDay flags in the
 * shared list and never redraw anything. A cell on screen changes when getView runs again for it,
 * or when a caller passes its view to one of the static badge methods. Those methods scale the dot
 * between two dimension sizes, either by animation or at once, and then call the listener.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.zalmevia.mobile.patient.R;

public class PSCalendarGridAdapter extends BaseAdapter {

    /**
     * Held by reference from the constructor, so the selectedDay flags written by setSelected land
     * in the caller's items.
     */
    private ArrayList<PSCalendarItem> mPsCalendarItems; //массив данных дней
    private Context mContext;
    private LayoutInflater mLayoutInflater;


    /**
     * These three fields are overwritten on every getView call with the views of the row being
     * bound, so between calls they only point at the last bound cell.
     */
    private TextView mTvEventCount;
    private ImageView mIvDot;
    private FrameLayout mFrameLayoutNumContainer;

    /**
     * Counts above this are shown as the cap, e.g. countEvent 150 is displayed as "99", keeping
     * the badge to at most two digits.
     */
    private static int LIMIT_EVENT_IN_BADGE = 99; //Ограничение количества событий в дате
    
    public PSCalendarGridAdapter(Context context, ArrayList<PSCalendarItem> psCalendarItems) {
        mContext = context;
        mPsCalendarItems = psCalendarItems;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPsCalendarItems.size();
    }

    @Override
    public PSCalendarItem getItem(int i) {
        return mPsCalendarItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so ids change if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A reused view still carries the previous day's styling, which is why the steps below set
        // text colour, dot visibility and background in every branch.
        if (view == null) { //проверка на использование ранее созданных View
            view = mLayoutInflater.inflate(R.layout.calendar_item, viewGroup, false);
        }
        PSCalendarItem item = getItem(i);

        TextView tvDate = (TextView) view.findViewById(R.id.tv); //число дня в месяце
        mIvDot = (ImageView) view.findViewById(R.id.ivDot);
        mTvEventCount = (TextView) view.findViewById(R.id.tvEventCount);
        mFrameLayoutNumContainer = (FrameLayout) view.findViewById(R.id.frameLayoutNumContainer);

        // DAY_OF_MONTH is read in the default time zone, giving 1 to 31 for the label.
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(item.date);

        tvDate.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));

        //цвет текста для доступных и недоступных дней
        if (item.enabled) {
            tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        } else {
            tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.calendar_color_disable));
        }

        // The weekend colour only overrides enabled days, and the selected or current-day block at
        // the end can still override it.
        if ((item.isWeekend) && (item.enabled)) {
            tvDate.setTextColor(mContext.getResources().getColor(R.color.calendar_weekend_days));
        }

        if (item.countEvent > 0) // проверяем количество событий в дате
        {
            mIvDot.setVisibility(View.VISIBLE);

            if (item.enabled) {
                mIvDot.setImageResource(R.drawable.shape_calendar_day_current_disable);
                // The ratio of the enlarged size to this base size is the dot's scale. If the base
                // were 8 and the enlarged size 16, the dot is drawn at scale 2.
                float dpWidthOriginal = mContext.getResources().getDimension(R.dimen.calendar_dot_event_size);
                float dpWidth = 0.0F;
                if (item.countEvent >= 10) {
                    //с двумя цифрами метка больше
                    dpWidth = mContext.getResources().getDimension(R.dimen.calendar_dot_event_size_current_ten);
                } else {
                    dpWidth = mContext.getResources().getDimension(R.dimen.calendar_dot_event_size_current);
                }

                // Two-digit counts need a wider badge, so the number container is set to a square
                // of the larger container size.
                if (item.countEvent >= 10)
                {
                    ViewGroup.LayoutParams frameLayoutNumContainerLayoutParams = mFrameLayoutNumContainer.getLayoutParams();
                    frameLayoutNumContainerLayoutParams.width = (int) mContext.getResources().
                            getDimension(R.dimen.calendar_dot_event_size_current_ten_container);
                    frameLayoutNumContainerLayoutParams.height = frameLayoutNumContainerLayoutParams.width;
                    mFrameLayoutNumContainer.setLayoutParams(frameLayoutNumContainerLayoutParams);
                }

                // Only an enabled day with events shows the count: the selected day gets an
                // enlarged dot, the current day a white dot at normal scale, and every other day a
                // plain dot without a number.
                if (item.selectedDay) //выбранный день
                {
                    mIvDot.setImageResource(R.drawable.shape_calendar_day_current_disable);

                    float scale = (float) (dpWidth / dpWidthOriginal);
                    mIvDot.setScaleX(scale); //делаем размер метки больше
                    mIvDot.setScaleY(scale);
                    // чтобы не было запредельного размера (более двух символов) отображения
                    mTvEventCount.setText(String.valueOf((item.countEvent <= LIMIT_EVENT_IN_BADGE) ? item.countEvent : LIMIT_EVENT_IN_BADGE));
                    mTvEventCount.setVisibility(View.VISIBLE);

                } else if (item.currentDay) //текущий день
                {
                    mIvDot.setImageResource(R.drawable.shape_calendar_day_current_disable_white);
                    mIvDot.setScaleX(1);
                    mIvDot.setScaleY(1);
                    mTvEventCount.setText(String.valueOf((item.countEvent <= LIMIT_EVENT_IN_BADGE) ? item.countEvent : LIMIT_EVENT_IN_BADGE));
                    mTvEventCount.setVisibility(View.VISIBLE);

                } else { //все прочие дни по умолчанию
                    mIvDot.setScaleX(1);
                    mIvDot.setScaleY(1);
                    mTvEventCount.setVisibility(View.INVISIBLE);
                }

            } else { // недоступный день
                mIvDot.setImageResource(R.drawable.shape_calendar_day_current_disable);
                mIvDot.setScaleX(1);
                mIvDot.setScaleY(1);
                mTvEventCount.setVisibility(View.INVISIBLE);
            }

        } else //нет событий в дате
        {
            // GONE removes the dot from layout entirely, while INVISIBLE keeps the count's space
            // reserved.
            mIvDot.setVisibility(View.GONE);
            mTvEventCount.setVisibility(View.INVISIBLE);
        }

        // This runs after the dot logic and takes precedence over the colours chosen above; a
        // selected day wins over the current day.
        if (item.selectedDay) { //подсвечиваем выбранный день
            tvDate.setBackgroundResource(R.drawable.shape_calendar_day_selected);
            tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.main_blue_color));
        } else if (item.currentDay) {
            tvDate.setBackgroundResource(R.drawable.shape_calendar_day_current);
            tvDate.setTextColor(ContextCompat.getColor(mContext,
                    (item.enabled) ? R.color.colorWhite : R.color.calendar_color_today_disable));
        } else {
            tvDate.setBackground(null);
        }

        return view;
    }

    /**
     * Other items keep their flags, so several days can be selected at once and the lookups below
     * then report the lowest position.
     */
    public void setSelected(int position) {
        setSelected(position, true);
    }

    public void setSelected(int position, boolean select) {
        // Out-of-range positions, including the -1 that getSelected returns when nothing is
        // selected, are ignored without error.
        if (position < mPsCalendarItems.size() && position > -1) {
            mPsCalendarItems.get(position).selectedDay = select;
        }
    }

    /**
     * Linear scan that returns the first selected position, or -1 for an empty list or no
     * selection.
     */
    public int getSelected() {
        for (int i = 0; i < mPsCalendarItems.size(); i++) {
            if (mPsCalendarItems.get(i).selectedDay) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as getSelected, but returns the item itself, or null when none is selected.
     */
    public PSCalendarItem getSelectedItem() {
        for (int i = 0; i < mPsCalendarItems.size(); i++) {
            if (mPsCalendarItems.get(i).selectedDay) {
                return mPsCalendarItems.get(i);
            }
        }
        return null;
    }

    /**
     * Returns -1 when the selected day has no events, even though a day is selected.
     */
    public int getSelectedEvent() {
        for (int i = 0; i < mPsCalendarItems.size(); i++) {
            if (mPsCalendarItems.get(i).selectedDay && (mPsCalendarItems.get(i).countEvent > 0)) {
                return i;
            }
        }
        return -1;
    }

    /***
     * Установка метки на дату без анимации (через unAnimateBadge)
     */
    public static void animateBadge(Context context, View view,
                                    boolean increase, PSCalendarItem psCalendarItem,
                                    PSCalendarGridAdapterAnimation listener) {
        // unAnimateBadge applies the end state at once, so the listener is called before this
        // method returns.
        unAnimateBadge(context, view, increase, psCalendarItem, 30, listener);
    }

    /**
     * Called once the badge change is complete: at animation end for the timed overload, or
     * synchronously from unAnimateBadge.
     */
    public interface PSCalendarGridAdapterAnimation {
        public void onAnimationDone();
    }

    /**
     * Animates the dot of an existing cell over time milliseconds. Pass increase true to grow the
     * dot when a day becomes selected and false to shrink it back.
     */
    public static void animateBadge(final Context context,
                                    final View view,
                                    final boolean increase,
                                    final PSCalendarItem psCalendarItem,
                                    int time,
                                    final PSCalendarGridAdapterAnimation listener) {

        // Uses the same ten-event threshold as getView so the animated size matches the bound
        // size.
        final boolean increaseTwoDigit = psCalendarItem.countEvent >= 10; //true если два числа
        final TextView tvDate = (TextView) view.findViewById(R.id.tv);
        final TextView tvEventCount = (TextView) view.findViewById(R.id.tvEventCount);
        final View ivDot = view.findViewById(R.id.ivDot);
        final View frameLayoutNumContainerLayout = view.findViewById(R.id.frameLayoutNumContainer);

        if (ivDot.getAnimation() != null && !ivDot.getAnimation().hasEnded()) {
            ivDot.getAnimation().cancel(); //предотвращаем многократное вызовы анимации
        }

        if (increaseTwoDigit) //если две цифры метки, делаем контейнер метки больше
        {
            ViewGroup.LayoutParams frameLayoutNumContainerLayoutParams = frameLayoutNumContainerLayout.getLayoutParams();
            frameLayoutNumContainerLayoutParams.width = (int) context.getResources().
                    getDimension(R.dimen.calendar_dot_event_size_current_ten_container);
            frameLayoutNumContainerLayoutParams.height = frameLayoutNumContainerLayoutParams.width;
            frameLayoutNumContainerLayout.setLayoutParams(frameLayoutNumContainerLayoutParams);
        }

        float dpWidthOriginal = context.getResources().getDimension(R.dimen.calendar_dot_event_size);
        float dpWidth = context.getResources().getDimension(increaseTwoDigit ? R.dimen.calendar_dot_event_size_current_ten : R.dimen.calendar_dot_event_size_current);

        // With a base of 8 and an enlarged size of 16, growing gives scale 2 and shrinking gives
        // 0.5.
        float scale = 0;
        if (increase) //увеличение метки
        {
            scale = dpWidth / dpWidthOriginal;
        } else {
            scale = dpWidthOriginal / dpWidth;
        }

        //при быстрой анимации мешает конечное состояние от предыдущей команды
        if (increase) {
            // getScaleY reads the view's scale property, set by getView or unAnimateBadge, and not
            // the animation's transform. If that property is already 2, animating 1 to 2 on top
            // would draw the dot at 4. So the animation becomes a 1 ms no-op that still fires the
            // start and end callbacks.
            if (ivDot.getScaleY() == scale) {
                time = 1;
                scale = 1;
            }
        } else {
            // A dot whose property scale is 1 is already normal, and shrinking it to 0.5 would
            // make it smaller than normal. When the property is 2, shrinking to 0.5 instead yields
            // 2 × 0.5 = 1.
            if (ivDot.getScaleY() == 1 && scale < 1) {
                time = 1;
                scale = 1;
            }
        }

        // Pivots at half the view's own width and height, so the dot grows and shrinks around its
        // centre.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale,
                1, scale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(time);
        // The kept transform lives only on the animation; the view's scale properties stay
        // unchanged, which is what the checks above compare against.
        scaleAnimation.setFillAfter(true); //запрещаем вернуться к первоначальному состоянию
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Restyling happens at the start, so the date colours change immediately while
                // only the dot size animates.
                if (!increase) {

                    tvEventCount.setVisibility(View.GONE);

                    // On deselect, the current day keeps its current-day background, and any other
                    // day loses its background and returns to weekend or normal text colour.
                    if (psCalendarItem.currentDay) //текущий день
                    {
                        tvDate.setBackgroundResource(R.drawable.shape_calendar_day_current);
                        tvDate.setTextColor(ContextCompat.getColor(context,
                                (psCalendarItem.enabled) ? R.color.calendar_color_today : R.color.calendar_color_today_disable));
                    } else {
                        tvDate.setBackgroundResource(android.R.color.transparent);
                        if (psCalendarItem.isWeekend) {
                            tvDate.setTextColor(ContextCompat.getColor(context, R.color.calendar_weekend_days));
                        } else {
                            tvDate.setTextColor(ContextCompat.getColor(context, R.color.colorChatMessageText));
                        }
                    }
                } else {

                    // On select, the current day keeps its current-day background, while any other
                    // day gets the selected background.
                    if (psCalendarItem.currentDay) //текущий день при анимации
                    {
                        tvDate.setBackgroundResource(R.drawable.shape_calendar_day_current);

                        tvDate.setTextColor(ContextCompat.getColor(context, (psCalendarItem.enabled) ?
                                R.color.calendar_color_today : R.color.calendar_color_today_disable));

                    } else {
                        tvDate.setBackgroundResource(R.drawable.shape_calendar_day_selected);
                        if (psCalendarItem.isWeekend) {
                            tvDate.setTextColor(ContextCompat.getColor(context, R.color.calendar_weekend_days));
                        } else {
                            tvDate.setTextColor(ContextCompat.getColor(context, R.color.colorChatMessageText));
                        }
                    }
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The number appears only once the dot has reached full size, capped at
                // LIMIT_EVENT_IN_BADGE.
                if (increase) {
                    tvEventCount.setVisibility(View.VISIBLE);
                    tvEventCount.setText(String.valueOf((psCalendarItem.countEvent > LIMIT_EVENT_IN_BADGE) ? LIMIT_EVENT_IN_BADGE : psCalendarItem.countEvent));
                }

                if (listener != null) {
                    listener.onAnimationDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting a new animation replaces any animation on ivDot, and the cancel above stops one
        // still running.
        ivDot.startAnimation(scaleAnimation);
    }

    /***
     * Установка или снятие метки на дату без анимации
     */
    public static void unAnimateBadge(final Context context, final View view,
                                      final boolean increase,
                                      final PSCalendarItem psCalendarItem,
                                      int time,
                                      final PSCalendarGridAdapterAnimation listener) {

        final boolean increaseTwoDigit = psCalendarItem.countEvent >= 10;


        final TextView tvDate = (TextView) view.findViewById(R.id.tv);
        final TextView tvEventCount = (TextView) view.findViewById(R.id.tvEventCount);
        final View ivDot = view.findViewById(R.id.ivDot);
        final View frameLayoutNumContainerLayout = view.findViewById(R.id.frameLayoutNumContainer);

        if (increaseTwoDigit) {
            ViewGroup.LayoutParams frameLayoutNumContainerLayoutParams = frameLayoutNumContainerLayout.getLayoutParams();
            frameLayoutNumContainerLayoutParams.width = (int) context.getResources().
                    getDimension(R.dimen.calendar_dot_event_size_current_ten_container);
            frameLayoutNumContainerLayoutParams.height = frameLayoutNumContainerLayoutParams.width;
            frameLayoutNumContainerLayout.setLayoutParams(frameLayoutNumContainerLayoutParams);
        }

        final float dpWidthOriginal = context.getResources().getDimension(R.dimen.calendar_dot_event_size);
        final float dpWidth = context.getResources().getDimension(increaseTwoDigit ? R.dimen.calendar_dot_event_size_current_ten : R.dimen.calendar_dot_event_size_current);

        float scale = 0;
        if (increase) {
            scale = dpWidth / dpWidthOriginal;
        } else {
            scale = dpWidthOriginal / dpWidth;
        }

        if (increase) {

            // If the dot is already at the enlarged scale, scale becomes 1 and the lines below set
            // the dot back to normal size.
            if (ivDot.getScaleY() == scale) {
                scale = 1;
            }
        } else {
            if (ivDot.getScaleY() == 1 && scale < 1) {
                scale = 1;
            }
        }


        // When shrinking, the dot is always set to 1 whatever scale was computed, so only growing
        // uses the ratio.
        ivDot.setScaleX(increase ? scale : 1);
        ivDot.setScaleY(increase ? scale : 1);
        //окраска зоны
        if (!increase) {
            tvEventCount.setVisibility(View.GONE);

            // When shrinking, the current day gets its current-day background with white text when
            // enabled; any other day goes transparent.
            if (psCalendarItem.currentDay) //текущий день
            {
                tvDate.setBackgroundResource(R.drawable.shape_calendar_day_current);
                tvDate.setTextColor(ContextCompat.getColor(context,
                        (psCalendarItem.enabled) ? R.color.colorWhite : R.color.calendar_color_today_disable));
            } else {
                tvDate.setBackgroundResource(android.R.color.transparent);
                if (psCalendarItem.isWeekend) {
                    tvDate.setTextColor(ContextCompat.getColor(context, R.color.calendar_weekend_days));
                } else {
                    tvDate.setTextColor(ContextCompat.getColor(context, R.color.colorChatMessageText));
                }
            }
        } else {

            // Unlike animateBadge, growing gives the current day the selected background here,
            // keeping white text when enabled.
            if (psCalendarItem.currentDay) //текущий день
            {
                tvDate.setBackgroundResource(R.drawable.shape_calendar_day_selected);

                tvDate.setTextColor(ContextCompat.getColor(context, (psCalendarItem.enabled) ?
                        R.color.colorWhite : R.color.calendar_color_today_disable));

            } else {
                tvDate.setBackgroundResource(R.drawable.shape_calendar_day_selected);
                if (psCalendarItem.isWeekend) {
                    tvDate.setTextColor(ContextCompat.getColor(context, R.color.calendar_weekend_days));
                } else {
                    tvDate.setTextColor(ContextCompat.getColor(context, R.color.colorChatMessageText));
                }
            }

        }

        // The count is shown capped, the same as after the animated growth.
        if (increase) {
            tvEventCount.setVisibility(View.VISIBLE);
            tvEventCount.setText(String.valueOf((psCalendarItem.countEvent > LIMIT_EVENT_IN_BADGE) ? LIMIT_EVENT_IN_BADGE : psCalendarItem.countEvent));
        }

        // Runs synchronously, before the caller regains control.
        if (listener != null) {
            listener.onAnimationDone();
        }

    }
}
