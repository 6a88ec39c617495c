/*
 * Shows a list of time slots as tappable cells and keeps their state in the TimeItemModel objects
 * themselves rather than in the adapter. bind picks each cell's background and text color from the
 * busy, selected and enabled flags. Its click handler either moves the single selection and
 * reports it through OnTimeSelectedListener, or, in create-schedule mode, toggles the slot's
 * enabled flag instead.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.times;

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

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class TimesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the newly selected slot, or null when a tap clears the selection.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(TimeItemModel item);
    }

    private List<TimeItemModel> mData = new ArrayList<>();
    private OnTimeSelectedListener mOnTimeSelectedListener;
    private boolean mCanUnselect = true;
    /**
     * When true, taps toggle enabled instead of selecting; see the click handler in bind.
     */
    private boolean mCreateScheduleMode = false;
    private boolean mUseOneColorSelectMode = false;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View timeItem = inflater.inflate(R.layout.time_item, parent, false);

        return new TimesAdapterItemViewHolder(timeItem);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TimesAdapterItemViewHolder) {
            ((TimesAdapterItemViewHolder) holder).bind(mData.get(holder.getAdapterPosition()));
        }
    }

    /**
     * Keeps the caller's list object itself, so later edits to that list show up here after the
     * next notify.
     */
    public void setData(List<TimeItemModel> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener onTimeSelectedListener) {
        this.mOnTimeSelectedListener = onTimeSelectedListener;
    }

    public void setCanUnselect(boolean canUnselect) {
        this.mCanUnselect = canUnselect;
    }

    /**
     * Marks one slot selected without clearing others, so callers that want a single selection
     * must make sure nothing else is selected.
     */
    public void setSelected(int position) {
        mData.get(position).setSelected(true);
        notifyItemChanged(position);
    }

    public void setCreateScheduleMode(boolean mode) {
        this.mCreateScheduleMode = mode;
    }

    public void disableAll() {
        for (TimeItemModel model : mData) {
            model.setEnabled(false);
        }
        notifyDataSetChanged();
    }

    public void enableAll() {
        for (TimeItemModel model : mData) {
            model.setEnabled(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Selects only the first slot whose date is the same millisecond by Date.equals; other
     * selected slots stay selected, and nothing is refreshed when no slot matches.
     */
    public void setSelectedTime(Date selectedTime) {
        for (TimeItemModel model : mData) {
            if (model.getDate().equals(selectedTime)) {
                model.setSelected(true);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns the date of the first selected slot in list order, or null when none is selected.
     */
    public Date getSelectedTime() {
        for (TimeItemModel model : mData) {
            if (model.isSelected()) {
                return model.getDate();
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private class TimesAdapterItemViewHolder extends RecyclerView.ViewHolder {
        TextView mTimeTv;

        public TimesAdapterItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimeTv = itemView.findViewById(R.id.tvTime);
        }

        public void bind(TimeItemModel model) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(model.getDate());

            mTimeTv.setText(PSDateUtils.calendarToTimeString(calendar));

            // One-color mode draws a selected slot with the busy background, so selected and busy
            // look alike.
            int selectedDrawable = mUseOneColorSelectMode ? R.drawable.time_busy : R.drawable.time_selected;

            // Background rules: busy and unselected gives time_busy; any selected slot gives
            // selectedDrawable; a free unselected slot gets time_unselected when enabled and no
            // background when disabled.
            if (model.isBusy()) {
                if (!model.isSelected()) {
                    mTimeTv.setBackgroundResource(R.drawable.time_busy);
                } else {
                    mTimeTv.setBackgroundResource(selectedDrawable);
                }
            } else {
                if (model.isSelected()) {
                    mTimeTv.setBackgroundResource(selectedDrawable);
                } else {
                    if (model.isEnabled()) {
                        mTimeTv.setBackgroundResource(R.drawable.time_unselected);
                    } else {
                        mTimeTv.setBackground(null);
                    }
                }
            }

            // Disabled wins over every other state for the text color; otherwise only a free,
            // unselected slot keeps the normal color, and busy or selected slots turn white.
            if (model.isEnabled()) {
                if (!model.isBusy() && !model.isSelected()) {
                    mTimeTv.setTextColor(ContextCompat.getColor(mTimeTv.getContext(), R.color.time_txt_color));
                } else {
                    mTimeTv.setTextColor(ContextCompat.getColor(mTimeTv.getContext(), R.color.colorWhite));
                }
            } else {
                mTimeTv.setTextColor(ContextCompat.getColor(mTimeTv.getContext(), R.color.time_disabled_txt_color));
            }

            itemView.setOnClickListener(v -> {
                // Example in normal mode: tapping an enabled unselected slot clears all
                // selections, selects it and reports it; tapping the selected slot with
                // unselecting allowed clears it and reports null; tapping a disabled unselected
                // slot changes nothing.
                if (!mCreateScheduleMode) {
                    if (model.isSelected()) {
                        if (mCanUnselect) {
                            model.setSelected(false);

                            if (mOnTimeSelectedListener != null) {
                                mOnTimeSelectedListener.onTimeSelected(null);
                            }
                        }
                    } else {
                        if (model.isEnabled()) {
                            deselectAll();
                            model.setSelected(true);

                            if (mOnTimeSelectedListener != null) {
                                mOnTimeSelectedListener.onTimeSelected(model);
                            }
                        }
                    }

                    // Refreshes every row because deselectAll may have changed rows other than the
                    // tapped one.
                    TimesAdapter.this.notifyDataSetChanged();
                } else {
                    // Create-schedule mode flips the slot's availability, fires no listener and
                    // redraws just this row.
                    model.setEnabled(!model.isEnabled());
                    notifyItemChanged(getAdapterPosition());
                }

            });
        }

        /**
         * Clears selection in the model list only; the caller does the refresh.
         */
        private void deselectAll() {
            for (TimeItemModel model : mData) {
                model.setSelected(false);
            }
        }
    }

    public void setUseOneColorSelectMode(boolean mUseOneColorSelectMode) {
        this.mUseOneColorSelectMode = mUseOneColorSelectMode;
    }
}
