/*
 * Shows communication methods as a single-choice list of tappable labels. setData supplies the
 * item models. bind draws each one in the selected or unselected style and installs a click
 * handler. The handler changes the selection flags on the models, tells the listener which method
 * is now chosen and redraws the whole list. The adapter keeps the caller's list object, so
 * selection changes are visible to whoever passed it in.
 */
package ru.zalmevia.mobile.patient.createrequest.model.communicationmethods;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;

public class CommunicationMethodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CommunicationMethodItemModel> mData = new ArrayList<>();
    private OnCommunicationMethodSelectedListener mOnCommunicationMethodSelectedListener;

    public interface OnCommunicationMethodSelectedListener {
        void onCommunicationMethodSelected(CommunicationMethodEnum method);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.communication_method_item, parent, false);

        return new CommunicationMethodAdapterItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommunicationMethodAdapterItemViewHolder) {
            CommunicationMethodAdapterItemViewHolder mCommunicationMethodAdapterItemViewHolder = (CommunicationMethodAdapterItemViewHolder) holder;
            mCommunicationMethodAdapterItemViewHolder.bind(mData.get(holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(List<CommunicationMethodItemModel> data) {
        // Stores the list reference without calling notifyDataSetChanged, so rows already on
        // screen keep their old content until the adapter is refreshed.
        this.mData = data;
    }

    public void setOnCommunicationMethodSelectedListener(OnCommunicationMethodSelectedListener mOnCommunicationMethodSelectedListener) {
        this.mOnCommunicationMethodSelectedListener = mOnCommunicationMethodSelectedListener;
    }

    private class CommunicationMethodAdapterItemViewHolder extends RecyclerView.ViewHolder {
        TextView mMethodTv;

        public CommunicationMethodAdapterItemViewHolder(View view) {
            super(view);
            mMethodTv = view.findViewById(R.id.tvMethod);
        }

        public void bind(CommunicationMethodItemModel item) {
            // The label comes from the enum constant and is resolved through the row's context, so
            // it follows the app's string resources.
            mMethodTv.setText(item.getMethod().strName(mMethodTv.getContext()));
            if (item.isSelected()) {
                mMethodTv.setBackgroundResource(R.drawable.communication_method_selected);
                mMethodTv.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.communication_method_selected_text_color));
            } else {
                mMethodTv.setBackgroundResource(R.drawable.communication_method_unselected);
                mMethodTv.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.communication_method_unselected_text_color));
            }
            // The handler is set again on each bind, replacing the one from the row's previous
            // item, so a recycled row acts on the item it now shows.
            itemView.setOnClickListener(v -> {
                // Tapping the selected item clears it and reports null, meaning no method is
                // chosen; for example, tapping CHAT twice reports CHAT and then null.
                if (item.isSelected()) {
                    item.setSelected(false);
                    if (mOnCommunicationMethodSelectedListener != null) {
                        mOnCommunicationMethodSelectedListener.onCommunicationMethodSelected(null);
                    }
                } else {
                    // Clearing every flag before setting this one leaves it the only selected
                    // item, which keeps the list single-choice.
                    deselectAll();
                    item.setSelected(true);
                    if (mOnCommunicationMethodSelectedListener != null) {
                        mOnCommunicationMethodSelectedListener.onCommunicationMethodSelected(item.getMethod());
                    }
                }
                // A full refresh is needed because the previously selected row, elsewhere in the
                // list, also changes style.
                notifyDataSetChanged();
            });
        }

        private void deselectAll() {
            for (CommunicationMethodItemModel mCommunicationMethodItemModel : mData) {
                mCommunicationMethodItemModel.setSelected(false);
            }
        }
    }
}
