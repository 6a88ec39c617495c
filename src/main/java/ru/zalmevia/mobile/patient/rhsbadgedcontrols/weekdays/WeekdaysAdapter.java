/*
 * Shows a row of day cells, each with the day-of-month number and the short weekday name for the
 * default locale. setData supplies the models, and the flag setters control how each cell is drawn
 * and clicked the next time it is bound. Each bind attaches a click handler that changes the
 * models, calls the listener and redraws the whole list. Selection is stored in the
 * WeekDayItemModel objects themselves, so taps, the programmatic select methods and
 * getSelectedDate all work on the same state.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.weekdays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class WeekdaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private OnDateSelectedListener mOnDateSelectedListener;
    private List<WeekDayItemModel> mData = new ArrayList<>();
    /**
     * When false, tapping the selected day leaves it selected and the listener is not called.
     */
    private boolean mCanUnselect = true;
    /**
     * Controls both the current-day highlight and which drawable a selected day gets; see bind.
     */
    private boolean mUseCurrentDayIndicator = true;
    /**
     * When true, disabled days can be selected by tap, but their text keeps the disabled color.
     */
    private boolean mCanSelectDisabled = false;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.week_day_item, parent, false);
        return new WeekdaysAdapterItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WeekdaysAdapterItemViewHolder) {
            // The model is looked up by the holder's adapter position. The instanceof check skips
            // any other holder type.
            WeekDayItemModel model = mData.get(holder.getAdapterPosition());
            ((WeekdaysAdapterItemViewHolder) holder).bind(model);
        }
    }


    /**
     * Keeps the caller's list, not a copy, so later edits to that list need a notify call before
     * they are redrawn.
     */
    public void setData(List<WeekDayItemModel> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
        this.mOnDateSelectedListener = onDateSelectedListener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setCanUnselect(boolean canUnselect) {
        this.mCanUnselect = canUnselect;
    }

    public void setCanSelectDisabled(boolean canSelectDisabled) {
        mCanSelectDisabled = canSelectDisabled;
    }

    /**
     * Only marks this index and redraws that one row, and other selected items stay selected.
     * Positions at or past the size are ignored.
     */
    public void setSelected(int position) {
        if (position < mData.size()) {
            mData.get(position).setSelected(true);
            notifyItemChanged(position);
        }
    }

    /**
     * Returns the date of the first selected model in list order, or null when none is selected,
     * for example after an unselect tap.
     */
    public Date getSelectedDate() {
        for (WeekDayItemModel model : mData) {
            if (model.isSelected()) {
                return model.getDate();
            }
        }
        return null;
    }

    public void setUseCurrentDayIndicator(boolean useCurrentDayIndicator) {
        mUseCurrentDayIndicator = useCurrentDayIndicator;
    }

    /**
     * Uses Date.equals, so the millisecond values must match exactly. It stops at the first match,
     * and a date with no match changes nothing.
     */
    public void setSelectedDate(Date date) {
        for (WeekDayItemModel model : mData) {
            if (model.getDate().equals(date)) {
                model.setSelected(true);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Works like setSelectedDate but compares with PSDateUtils.areDatesEqual instead of
     * Date.equals.
     */
    public void setSelectedDateIgnoringTime(Date date) {
        for (WeekDayItemModel model : mData) {
            if (PSDateUtils.areDatesEqual(model.getDate(), date)) {
                model.setSelected(true);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Called with the newly selected date after a tap, or with null when a tap clears the
     * selection.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }


    private class WeekdaysAdapterItemViewHolder extends RecyclerView.ViewHolder {

        TextView mDayTv;
        TextView mDayWeekTv;

        private WeekdaysAdapterItemViewHolder(@NonNull View itemView) {
            super(itemView);
            mDayTv = itemView.findViewById(R.id.tvDay);
            mDayWeekTv = itemView.findViewById(R.id.tvDayWeek);

        }


        private void bind(WeekDayItemModel model) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(model.getDate());
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            mDayTv.setText(String.valueOf(dayOfMonth));
            mDayWeekTv.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            // With the indicator on, a selected day uses week_day_selected; with it off, selected
            // days get week_day_current instead.
            int bg = mUseCurrentDayIndicator ? R.drawable.week_day_selected : R.drawable.week_day_current;
            if (mUseCurrentDayIndicator && model.isCurrentDay()) {
                if (!model.isSelected()) {
                    mDayTv.setBackgroundResource(R.drawable.week_day_current);
                } else {
                    mDayTv.setBackgroundResource(R.drawable.week_day_selected);
                }
            } else if (model.isSelected()) {
                mDayTv.setBackgroundResource(bg);
            } else {
                // The background must be cleared explicitly because recycled views would otherwise
                // keep the previous item's highlight.
                mDayTv.setBackground(null);
            }
            // Disabled days get the disabled color on both texts whatever their selection. Enabled
            // days show the number in white when highlighted.
            if (model.isEnabled()) {
                mDayWeekTv.setTextColor(ContextCompat.getColor(mDayTv.getContext(), R.color.week_day_txt_color));
                if ((mUseCurrentDayIndicator && model.isCurrentDay()) || model.isSelected()) {
                    mDayTv.setTextColor(ContextCompat.getColor(mDayTv.getContext(), R.color.colorWhite));
                } else {
                    mDayTv.setTextColor(ContextCompat.getColor(mDayTv.getContext(), R.color.week_day_txt_color));
                }
            } else {
                mDayTv.setTextColor(ContextCompat.getColor(mDayTv.getContext(), R.color.week_day_disabled_txt_color));
                mDayWeekTv.setTextColor(ContextCompat.getColor(mDayTv.getContext(), R.color.week_day_disabled_txt_color));
            }

            // The listener is set again on every bind and captures this model, so a recycled view
            // acts on its current item. Example: tapping enabled day B while A is selected clears
            // A, selects B, reports B's date, then redraws every row.
            itemView.setOnClickListener(v -> {
                if (model.isSelected()) {
                    if (mCanUnselect) {
                        model.setSelected(false);
                        if (mOnDateSelectedListener != null) mOnDateSelectedListener.onDateSelected(null);
                    }
                } else {
                    if (model.isEnabled() || mCanSelectDisabled) {
                        deselectAll();
                        model.setSelected(true);
                        if (mOnDateSelectedListener != null) mOnDateSelectedListener.onDateSelected(model.getDate());
                    }
                }
                // The whole list is redrawn because deselectAll may have changed rows other than
                // this one.
                notifyDataSetChanged();
            });


        }

        /**
         * Clears the flag on every model without notifying; the click handler's
         * notifyDataSetChanged redraws them.
         */
        private void deselectAll() {
            for (WeekDayItemModel model : mData) {
                model.setSelected(false);
            }
        }

    }
}
