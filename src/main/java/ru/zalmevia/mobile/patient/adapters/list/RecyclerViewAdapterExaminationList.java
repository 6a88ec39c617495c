/*
 * Shows a list of research results, each as a PSFileLoaderResearchItem view built in code rather
 * than inflated. The adapter holds the caller's list by reference, so removals made here also
 * change that list. Each row gets a preview click handler that forwards the wrapped model; in
 * Deletable mode the cross button removes the row and reports its position to the delete listener.
 * The adapter also serves as the rows' SelectionEnabledInterface, answering from its own flag, and
 * decides which rows show a bottom divider.
 */
package ru.zalmevia.mobile.patient.adapters.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileLoaderResearchItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;

public class RecyclerViewAdapterExaminationList extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PSFileLoaderResearchItem.SelectionEnabledInterface {

    /**
     * The last row's divider is hidden unless showLastDivider(true) is called; all other rows
     * always show one.
     */
    private boolean mShowLastDivider = false;
    private List<SelectableModelWrapper<MedicalResearchInfo>> mResearches;
    private Context mContext;
    private PSFileLoaderResearchItem.ResearchItemType mResearchItemType;
    private OnRecyclerViewAdapterExaminationListListener mOnRecyclerViewAdapterExaminationListListener;
    private PSFileLoaderResearchItem.OnPreviewClickListener mClickListener;
    private boolean mSelectionEnabled = true;


    /**
     * No preview listener here, so taps on rows do nothing; delete events still reach the
     * listener.
     */
    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, OnRecyclerViewAdapterExaminationListListener listener) {
        mContext = context;
        mResearches = researches;
        mResearchItemType = researchItemType;
        mOnRecyclerViewAdapterExaminationListListener = listener;
    }

    /**
     * No delete listener here, so deletions in Deletable mode change the list but notify no one
     * outside.
     */
    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, PSFileLoaderResearchItem.OnPreviewClickListener clickListener) {
        mContext = context;
        mResearches = researches;
        mClickListener = clickListener;
        mResearchItemType = researchItemType;
    }

    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, PSFileLoaderResearchItem.OnPreviewClickListener clickListener,
                                              OnRecyclerViewAdapterExaminationListListener listener) {
        mContext = context;
        mResearches = researches;
        mResearchItemType = researchItemType;
        mClickListener = clickListener;
        mOnRecyclerViewAdapterExaminationListListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing this lets each row read isSelectionEnabled from the adapter.
        PSFileLoaderResearchItem rl = new PSFileLoaderResearchItem(mContext, mResearchItemType, this, mClickListener);
        ExaminationViewHolder vh = new ExaminationViewHolder(rl);

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PSFileLoaderResearchItem rl = (PSFileLoaderResearchItem) holder.itemView;
        final SelectableModelWrapper<MedicalResearchInfo> info = mResearches.get(position);
        rl.setResearchInfo(info);

        // One handler per bind, shared by the row and, in Deletable mode, its unselected image;
        // with no preview listener it does nothing.
        View.OnClickListener onPreviewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onPreviewClick(info.getModel());
                }
            }
        };

        if (mResearchItemType == PSFileLoaderResearchItem.ResearchItemType.Deletable) {
            rl.setOnCrossClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured at bind time and reports that same index;
                    // notifyDataSetChanged then rebinds all rows so every captured position is
                    // refreshed.
                    mResearches.remove(position);

                    if(mOnRecyclerViewAdapterExaminationListListener != null)
                        mOnRecyclerViewAdapterExaminationListListener.OnDeleteItem(position);

                    notifyDataSetChanged();
                }
            });

            rl.setIvUnselectedOnClickListener(onPreviewClickListener);
        }

        rl.setOnClickListener(onPreviewClickListener);

        // Example: with 5 items, only position 4 uses mShowLastDivider.
        if (position == getItemCount() - 1) {
            rl.showDivider(mShowLastDivider);
        } else {
            rl.showDivider(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mResearches == null ? 0: mResearches.size();
    }

    public interface OnRecyclerViewAdapterExaminationListListener {
        void OnDeleteItem(int position);
    }

    private class ExaminationViewHolder extends RecyclerView.ViewHolder {
        public ExaminationViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Rebinds everything so the current last row picks up the new setting.
     */
    public void showLastDivider(boolean showLastDivider) {
        mShowLastDivider = showLastDivider;
        notifyDataSetChanged();
    }

    public boolean isSelectionEnabled() {
        return mSelectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        // Only the flag changes; nothing is rebound here.
        this.mSelectionEnabled = selectionEnabled;
    }
}
