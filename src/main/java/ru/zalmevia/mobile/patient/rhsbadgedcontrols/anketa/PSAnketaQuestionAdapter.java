/*
 * Feeds a list of survey questions into a RecyclerView, one PSAnketaQuestionItem per row, and
 * picks a yes/no or a text answer view by whether the question's answer is boolean. Each row
 * reports answer clicks and focus through the adapter's listener. For a question that has
 * children, a click also asks the parent-expand listener to open or close that group. The question
 * list is shared with the caller by reference. expandGroup and collapseGroup only swap the number
 * labels and tell the RecyclerView about rows the caller has already added or removed.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PSAnketaQuestionAdapter extends RecyclerView.Adapter<PSAnketaQuestionAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<PSAnketaSurveyModel> mQuestions;
    private ArrayList<String> mIds;
    private OnPSAnketaQuestionAdapterListener mOnPSAnketaQuestionAdapterListener;
    /**
     * Width handed to every row for its number label; rows whose number has no dot use half of it.
     */
    private int mWidthNumber;

    private PSAnketaQuestions.OnParentItemExpandListener onParentItemExpandListener;
    public void setOnParentItemExpandListener(PSAnketaQuestions.OnParentItemExpandListener onParentItemExpandListener) {
        this.onParentItemExpandListener = onParentItemExpandListener;
    }

    /**
     * Holds the row view itself, which must be a PSAnketaQuestionItem because the cast is
     * unchecked.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private PSAnketaQuestionItem mPSAnketaQuestionItem;
        public PSAnketaQuestionItem getPSAnketaQuestionItem(){return mPSAnketaQuestionItem;}
        public ViewHolder(@NonNull View view) {
            super(view);
            mPSAnketaQuestionItem = (PSAnketaQuestionItem) view;


        }
    }

    public interface OnPSAnketaQuestionAdapterListener{
        void OnRBClick(long level, String answerKey, String answerText);
        void OnFocus();
    }
    public void setOnPSAnketaQuestionAdapterListener(
            OnPSAnketaQuestionAdapterListener onPSAnketaQuestionAdapterListener){
        this.mOnPSAnketaQuestionAdapterListener = onPSAnketaQuestionAdapterListener;
    }
    public PSAnketaQuestionAdapter(Context context, ArrayList<PSAnketaSurveyModel> questions,
                                   ArrayList<String> ids, int widthNumber){
        this(context, questions, ids, widthNumber, false);
    }
    public PSAnketaQuestionAdapter(Context context, ArrayList<PSAnketaSurveyModel> questions,
                                   ArrayList<String> ids, int widthNumber, boolean readOnly){
        mContext = context;
        mQuestions = questions;
        mIds = ids;
        mWidthNumber = widthNumber;
        mReadOnly = readOnly;
    }
    /**
     * Copied into each new row before its answer view is made, so the flag holds for the adapter's
     * whole life.
     */
    private boolean mReadOnly = false;

    @Override
    public int getItemViewType(int position) {
        // Type 1 gives a boolean answer view and type 2 a text one;
        // PSAnketaQuestionItem.setAnketaAnswer maps the same numbers.
        if (mQuestions.get(position).Answer.isBoolean){
            return 1;
        }else{
            return 2;
        }
    }

    @NonNull
    @Override
    public PSAnketaQuestionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PSAnketaQuestionItem item = new PSAnketaQuestionItem(mContext);
        // Read-only must be set first, because setAnketaAnswer copies the current flag into the
        // answer view it creates.
        item.setReadOnly(mReadOnly);
        item.setAnketaAnswer(viewType);
        ViewHolder holder = new ViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PSAnketaQuestionAdapter.ViewHolder holder,
                                 int position) {
        PSAnketaSurveyModel anketa = mQuestions.get(position);

        holder.mPSAnketaQuestionItem.setOnPSAnketaQuestionItemListener(new PSAnketaQuestionItem.OnPSAnketaQuestionItemListener() {
            @Override
            public void OnRBClick(long level, String answerKey, String answerText) {
                // Read at click time, so it is the row's current position even if groups above it
                // were expanded or collapsed after binding.
                int parentAdapterPosition = holder.getAdapterPosition();
                if (mOnPSAnketaQuestionAdapterListener != null) {
                    mOnPSAnketaQuestionAdapterListener.OnRBClick(level, answerKey, answerText);
                    // если родитель содержит в себе дочерние
                    if (anketa.hasChilds()) {
                        // Boolean.valueOf gives true only for the text "true" in any letter case;
                        // every other key, null included, takes the collapse branch.
                        if ((Boolean.valueOf(answerKey)) == true){
                            onParentItemExpandListener.onParentItemExpand(level, parentAdapterPosition);
                        }else if ((Boolean.valueOf(answerKey)) == false){
                            // ТОЛЬКО ЕСЛИ НЕТ ЧЕКА
                            onParentItemExpandListener.onParentItemCollapse(level, parentAdapterPosition);
                        }
                    }
                }

            }

            @Override
            public void OnFocus() {
                if (mOnPSAnketaQuestionAdapterListener != null){
                    mOnPSAnketaQuestionAdapterListener.OnFocus();
                }
            }
        });
        // The number label comes from mIds at the same position, so mIds must be at least as long
        // as the question list.
        holder.mPSAnketaQuestionItem.setData(anketa,mIds.get(position),mWidthNumber);
    }

    @Override
    public void onViewRecycled(@NonNull PSAnketaQuestionAdapter.ViewHolder holder) {
        // Saves the current answer before clearFields wipes the inputs; in the other order the
        // entered answer would be lost when the row scrolls away.
        holder.mPSAnketaQuestionItem.post();
        holder.mPSAnketaQuestionItem.clearFields();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mQuestions.size();
    }
    /**
     * The child questions must already be in the shared list at parentPosition; only the labels
     * are replaced here before the insert is announced.
     */
    public void expandGroup(int parentPosition, int childLength, ArrayList<String> mNewIds){
        mIds = mNewIds;
        if (childLength >= 0) {
            notifyItemRangeInserted(parentPosition, childLength);
        }
    }
    public void collapseGroup(int parentPosition, int childLength, ArrayList<String> mNewIds){
        mIds = mNewIds;
        // A count of zero announces nothing, though the labels are still replaced.
        if (childLength > 0) {
            notifyItemRangeRemoved(parentPosition, childLength);
        }
    }

    public ArrayList<PSAnketaSurveyModel> getQuestions(){
        return mQuestions;
    }


}
