/*
 * Shows research entries wrapped as selectable models, each in a PSFileLoaderResearchItem view
 * created in code rather than inflated. The item type passed at construction decides row
 * behaviour. For Deletable, the cross button removes the entry and reports its index to the
 * listener, and the unselected image opens a preview. A tap on any row passes the wrapped model to
 * the preview listener when one is set. A flag decides whether the last row shows its divider.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileLoaderResearchItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;

public class RecyclerViewAdapterExaminationList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<SelectableModelWrapper<MedicalResearchInfo>> mResearches;

    private PSFileLoaderResearchItem.ResearchItemType mResearchItemType;
    private PSFileLoaderResearchItem.OnPreviewClickListener mClickListener;

    private OnRecyclerViewAdapterExaminationListListener mOnRecyclerViewAdapterExaminationListListener;

    /**
     * The three constructors differ only in which listeners they set; those left out stay null and
     * are checked before use.
     */
    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, PSFileLoaderResearchItem.OnPreviewClickListener click) {
        this.mContext = context;
        this.mResearches = researches;
        this.mClickListener = click;
        this.mResearchItemType = researchItemType;
    }

    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, PSFileLoaderResearchItem.OnPreviewClickListener click, OnRecyclerViewAdapterExaminationListListener mOnRecyclerViewAdapterExaminationListListener) {
        this.mContext = context;
        this.mResearches = researches;
        this.mResearchItemType = researchItemType;
        this.mClickListener = click;
        this.mOnRecyclerViewAdapterExaminationListListener = mOnRecyclerViewAdapterExaminationListListener;
    }

    /**
     * With no preview listener, taps on rows do nothing.
     */
    public RecyclerViewAdapterExaminationList(Context context, List<SelectableModelWrapper<MedicalResearchInfo>> researches, PSFileLoaderResearchItem.ResearchItemType researchItemType, OnRecyclerViewAdapterExaminationListListener mOnRecyclerViewAdapterExaminationListListener) {
        this.mContext = context;
        this.mResearches = researches;
        this.mResearchItemType = researchItemType;
        this.mOnRecyclerViewAdapterExaminationListListener = mOnRecyclerViewAdapterExaminationListListener;
    }

    /**
     * False by default, so the last row has no divider until showLastDivider(true) is called.
     */
    private boolean mShowLastDivider = false;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored; every holder wraps a fresh item view of the adapter's single item
        // type.
        View itemView = new PSFileLoaderResearchItem(mContext, mResearchItemType);
        return new ExaminationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        PSFileLoaderResearchItem itemView = (PSFileLoaderResearchItem) holder.itemView;

        // The wrapper is captured here so the click handlers below can pass its model on.
        final SelectableModelWrapper<MedicalResearchInfo> info = mResearches.get(position);
        itemView.setResearchInfo(info);

        View.OnClickListener previewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onPreviewClick(info.getModel());
                }
            }
        };

        if (mResearchItemType == PSFileLoaderResearchItem.ResearchItemType.Deletable) {
            itemView.setOnCrossClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mResearches is the list given to the constructor, so the caller's list loses
                    // the entry too. The index is the position bound for this row.
                    mResearches.remove(position);

                    if (mOnRecyclerViewAdapterExaminationListListener!= null) {
                        // The listener is told after removal, with the index the item had.
                        mOnRecyclerViewAdapterExaminationListListener.OnDeleteItem(position);
                    }
                    // A full rebind is needed so the remaining rows capture their new positions in
                    // their click handlers and the last-row divider moves.
                    notifyDataSetChanged();
                }
            });

            itemView.setIvUnselectedOnClickListener(previewClickListener);
        }

        // The whole row opens the preview, whatever the item type.
        itemView.setOnClickListener(previewClickListener);

        // Only the last row follows the flag; every other row always shows its divider.
        if (position == getItemCount() - 1) {
            itemView.showDivider(mShowLastDivider);
        } else {
            itemView.showDivider(true);
        }
    }

    /**
     * All rows are rebound so the last row picks up the new divider setting.
     */
    public void showLastDivider(boolean showLastDivider) {
        mShowLastDivider = showLastDivider;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mResearches == null ? 0 : mResearches.size();
    }

    private class ExaminationViewHolder extends RecyclerView.ViewHolder {
        public ExaminationViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * OnDeleteItem is called after the item has left the list, with its former index.
     */
    public interface OnRecyclerViewAdapterExaminationListListener{
        void OnDeleteItem(int index);
    }
}
