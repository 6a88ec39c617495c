/*
 * Shows calendar events as cards with a time, title, description and an icon chosen from the event
 * type. For typed events other than birthdays the stored time string is parsed and rewritten as
 * device-local "HH:mm"; birthdays and untyped events show the string as stored. Card taps go to an
 * optional listener set after construction, with the event and its position, except birthdays,
 * which ignore taps. Each time column is fixed to the width of "00:00" so times line up across
 * rows.
 */
package ru.zalmevia.mobile.patient.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class RecyclerViewCalendarEventListRedesign extends RecyclerView.Adapter<RecyclerViewCalendarEventListRedesign.ViewHolder> {
    private static final String TAG = RecyclerViewCalendarEventListRedesign.class.getSimpleName();
    /**
     * Held by reference, so the caller's list and this adapter see the same items.
     */
    private ArrayList<CalendarEventModel> mCalendarEvent;
    private OnCalendarEventListListener mOnCalendarEventListListener;
    private Context mContext;
    /**
     * Set to the holder on every bind.
     */
    private ViewHolder mHolder;

    public RecyclerViewCalendarEventListRedesign(ArrayList<CalendarEventModel> dataSet, Context context) {
        mCalendarEvent = dataSet;
        mContext = context;
    }

    public void setOnCalendarEventListListener(OnCalendarEventListListener listener) {
        mOnCalendarEventListListener = listener;
    }

    @Override
    public RecyclerViewCalendarEventListRedesign.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_calendar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewCalendarEventListRedesign.ViewHolder holder, int position) {
        // A position beyond the list leaves the holder as it was.
        if (mCalendarEvent.size() > position) {
            final int finalPosition = position;
            final CalendarEventModel calendarEventModel = mCalendarEvent.get(finalPosition);
            mHolder = holder;

            String eventTime = calendarEventModel.eventTime;

            // Case-insensitive, so "birthday" also matches; a null type is not a birthday.
            final boolean isBirthday = "Birthday".equalsIgnoreCase(calendarEventModel.eventType);
            // Conversion runs only for a non-empty type other than Birthday, so for those
            // eventTime must be a date-time string with an offset that PSDateUtils can parse.
            if (!isBirthday && !(calendarEventModel.eventType == null || calendarEventModel.eventType.isEmpty())) {
                GregorianCalendar eventCalendar = (GregorianCalendar) PSDateUtils.dateStringToCalendarWithTime(eventTime);
                long timeInMillis = eventCalendar.getTimeInMillis();
                long timeZoneRaw = PSDateUtils.parseTimeZoneOffset(eventTime);
                // Shifts the parsed time by (device offset - offset written in the string).
                // For example, 10:00 with +03:00 shown on a +01:00 device becomes 08:00. The device
                // offset includes daylight saving time at that moment.
                long timeInMillisCurrentUTC = timeInMillis - timeZoneRaw + TimeZone.getDefault().getOffset(timeInMillis);
                eventCalendar.setTimeInMillis(timeInMillisCurrentUTC);
                // Only hour and minute remain; the date part is dropped from display.
                eventTime = PSDateUtils.calendarToDateString(eventCalendar, "HH:mm");
            }
            holder.textViewEventTime.setText(eventTime);
            // Header and description are logged at debug level on every bind.
            Log.d(TAG, "calendarEventModel.header = " + calendarEventModel.header);
            Log.d(TAG, "calendarEventModel.description = " + calendarEventModel.description);
            holder.textViewEventName.setText(calendarEventModel.header);
            holder.textViewEventDescription.setText(calendarEventModel.description);

            // Cleared first so a recycled card keeps no icon from its previous event; types other
            // than the three handled stay without an icon.
            holder.imageViewEvent.setImageDrawable(null);
            if (isBirthday) {
                holder.imageViewEvent.setImageResource(R.drawable.ic_feed_bday);
            } else if ("Appointment".equalsIgnoreCase(calendarEventModel.eventType)) {
                holder.imageViewEvent.setImageResource(R.drawable.ic_feed_clock);
            } else if ("Medicine".equalsIgnoreCase(calendarEventModel.eventType)) {
                // Plan id picks the icon: 1 uses ic_eat_before, 3 ic_eat_in, 2 ic_eat_after, and
                // -1 or 0 ic_eat; any other id leaves the icon empty.
                if (calendarEventModel.data != null) {
                    if (calendarEventModel.data.receptionPlanId == 1) {
                        holder.imageViewEvent.setImageResource(R.drawable.ic_eat_before);
                    } else if (calendarEventModel.data.receptionPlanId == 3) {
                        holder.imageViewEvent.setImageResource(R.drawable.ic_eat_in);
                    } else if (calendarEventModel.data.receptionPlanId == 2) {
                        holder.imageViewEvent.setImageResource(R.drawable.ic_eat_after);
                    } else if (calendarEventModel.data.receptionPlanId == -1 || calendarEventModel.data.receptionPlanId == 0) {
                        holder.imageViewEvent.setImageResource(R.drawable.ic_eat);
                    }
                } else {
                    // Medicine with no data falls back to the plain ic_eat icon.
                    holder.imageViewEvent.setImageResource(R.drawable.ic_eat);
                }
            }

            // The listener field is read at tap time, so a listener set after binding still
            // receives taps.
            holder.cardViewHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isBirthday) {
                        if (mOnCalendarEventListListener != null) {
                            // finalPosition is the adapter position at bind time.
                            mOnCalendarEventListListener.OnCalendarEventClick(calendarEventModel, finalPosition);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mCalendarEvent != null ? mCalendarEvent.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewEventTime;
        public TextView textViewEventName;
        public TextView textViewEventDescription;
        ImageView imageViewEvent;
        public CardView cardViewHolder;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewEventTime = (TextView) itemView.findViewById(R.id.tvEventTime);
            // Measured once per holder in this view's own text size and typeface, giving every
            // row's time column the same width.
            int textWidth = (int) PSStringUtils.getTextWidth("00:00", (int) textViewEventTime.getTextSize(), textViewEventTime.getTypeface());
            setTextViewWidth(textViewEventTime, textWidth);
            textViewEventName = (TextView) itemView.findViewById(R.id.tvEventName);
            textViewEventDescription = (TextView) itemView.findViewById(R.id.tvEventDescription);
            imageViewEvent = (ImageView) itemView.findViewById(R.id.ivEvent);
            cardViewHolder = (CardView) itemView.findViewById(R.id.cardViewCalendar);
        }

        private void setTextViewWidth(TextView textView, int textWidth) {
            // The cast requires the time view's parent to be a LinearLayout; any other parent type
            // throws ClassCastException.
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            textLayoutParams.width = textWidth;
            textView.setLayoutParams(textLayoutParams);
        }
    }

    public interface OnCalendarEventListListener {
        void OnCalendarEventClick(CalendarEventModel calendarEventModel, int viewPosition);
    }
}
