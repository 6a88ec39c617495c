/*
 * Lists dictionary entries for single selection, optionally with an icon per row. The selection is
 * kept only as a list index, with -1 meaning none. Tapping the selected row clears it and tapping
 * another row moves it. After each tap the listener gets the chosen item, or null, and every row
 * is rebound so the selection mark follows the index.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class RecyclerViewAdapterDictionary extends RecyclerView.Adapter<RecyclerViewAdapterDictionary.DictionaryViewHolder> {

    private Context mContext;
    private int[] iconsRes;
    private List<PSTableDictionary> mDictionaryItemsList;
    private SelectionListener mSelectionListener;

    /**
     * -1 means no row is selected; a row is marked only when its position equals this index.
     */
    private int mSelectedPosition = -1;

    /**
     * Without icons or a preselected id, rows keep their layout's default icon and start
     * unselected.
     */
    public RecyclerViewAdapterDictionary(Context context, List<PSTableDictionary> items) {
        mContext = context;
        mDictionaryItemsList = items;
    }

    public RecyclerViewAdapterDictionary(Context context, List<PSTableDictionary> items, int[] iconsRes, long selectedFkId) {
        mContext = context;
        mDictionaryItemsList = items;
        this.iconsRes = iconsRes;

        // The loop does not stop early, so if several items share the id the last match is
        // selected; no match leaves -1.
        for (int i = 0; i < mDictionaryItemsList.size(); i++) {
            if (selectedFkId == items.get(i).fk_id) {
                mSelectedPosition = i;
            }
        }
    }

    @NonNull
    @Override
    public DictionaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.dictionary_pick_item, parent, false);

        return new DictionaryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final DictionaryViewHolder holder, int position) {

        PSTableDictionary dictionaryItem = mDictionaryItemsList.get(position);

        // Positions past the end of the icon array reuse its last icon: with 3 icons, position 5
        // gets index 2. A null or empty array leaves the icon untouched.
        if (iconsRes != null && iconsRes.length > 0) {
            int resourceId = iconsRes[position >= iconsRes.length ? iconsRes.length - 1 : position];
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIcon.setImageResource(resourceId);
        }

        holder.mNameTv.setText(PSStringUtils.setInitCap(dictionaryItem.fc_title, false));
        // Both branches are needed because recycled holders keep the visibility set by their
        // previous binding.
        if (position == mSelectedPosition) {
            holder.mSelectedView.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectedView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the bound position captured in this
                // method can be stale after changes.
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition == mSelectedPosition) {
                    mSelectedPosition = -1;
                } else {
                    mSelectedPosition = adapterPosition;
                }

                if (mSelectionListener != null) {
                    PSTableDictionary selectedItem = null;
                    if (mSelectedPosition >= 0) {
                        selectedItem = mDictionaryItemsList.get(mSelectedPosition);
                    }

                    mSelectionListener.onSelected(selectedItem);
                }
                // Every row is rebound so the previously selected row loses its mark.
                notifyDataSetChanged();
            }
        });
    }

    public void setSelectionListener(SelectionListener mSelectionListener) {
        this.mSelectionListener = mSelectionListener;
    }

    @Override
    public int getItemCount() {
        return mDictionaryItemsList.size();
    }

    class DictionaryViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameTv;
        final View mSelectedView;
        final ImageView mIcon;

        DictionaryViewHolder(@NonNull View itemView) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.dictionary_item_tv);
            mSelectedView = itemView.findViewById(R.id.dictionary_selected_view);
            mIcon = itemView.findViewById(R.id.item_icon_iv);
        }
    }

    /**
     * onSelected receives null when a tap clears the selection.
     */
    public interface SelectionListener {
        void onSelected(PSTableDictionary item);
    }
}
