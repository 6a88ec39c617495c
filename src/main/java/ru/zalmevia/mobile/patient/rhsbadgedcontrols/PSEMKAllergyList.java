/*
 * Shows a list of allergies in a RecyclerView inside an inflated layout, with three modes: a plain
 * list, an edit mode with one row open, and a delete mode where rows can be selected. Callers load
 * data with doReloadAllergyList and then move between modes with doAdd, doCancel, doDelete and
 * doSave. The adapter reports row actions back through the OnAdapterAllergy callbacks, and results
 * go out through OnPSEMKAllergyListListener. The current mode, the model array and the row being
 * edited are shared state. Each reload builds a new adapter with the current mode.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.ModelAllergy;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.adapters.RecyclerViewAdapterAllergyList;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.adapters.RecyclerViewAllergyDecorator;

public class PSEMKAllergyList extends LinearLayout
        implements  RecyclerViewAdapterAllergyList.OnAdapterAllergyListClickedListener {

    /**
     * Default shows the plain list, edit keeps one row open for editing, and delete lets rows be
     * selected. The mode is given to each new adapter, and the delete mode is also pushed to the
     * current adapter.
     */
    private static final int                             LIST_MODE_DEFAULT = 0,
                                                         LIST_MODE_EDIT = 1,
                                                         LIST_MODE_DELETE = 2;
    /**
     * Context from construction, used for inflating the layout, building the adapter and reading
     * the decorator's padding resource.
     */
    private Context                                      mLocalContext;
    /**
     * Stored by doReloadAllergyList. doRefreshAllergyList does nothing while this field or the
     * model array is null.
     */
    private Activity                                     mActivity;
    /**
     * The array currently shown. doAdd and doCancel replace it with a new array instead of
     * changing it in place. doRefreshAllergyList clears the selection flag on each element.
     */
    private ModelAllergy[]                               mModelAllergies;
    private RecyclerView                                 mRecyclerViewAllergy;
    private LinearLayoutManager                          mLinearLayoutManager;
    private RecyclerViewAllergyDecorator                 mRecyclerViewAllergyDecorator;
    private RecyclerViewAdapterAllergyList               mRecyclerViewAdapterAllergyList;
    /**
     * The row being edited and its model. OnAdapterAllergyEditClicked sets them, and doClear and
     * doCloseButtonActionByView clear them. doSave reads the typed text from this holder.
     */
    private RecyclerViewAdapterAllergyList.ViewHolder    mActiveViewHolder;
    private ModelAllergy                                 mActiveModelAllergy;
    private OnPSEMKAllergyListListener                   mOnPSEMKAllergyListListener;
    private LinearLayout                                 llNoContent;
    private RelativeLayout                               rlContent;
    private int                                          mListMode = LIST_MODE_DEFAULT;

    public PSEMKAllergyList(Context context) {
        super(context);
        doInit(context);
    }

    public PSEMKAllergyList(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit(context);
    }

    public PSEMKAllergyList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInit(context);
    }

    /**
     * Plain row clicks are ignored here.
     */
    @Override
    public void OnAdapterAllergyListClicked(ModelAllergy modelAllergy, int position) {

    }

    /**
     * Stores the row before switching to edit mode so that doSave can read it later. An id of -1
     * marks the placeholder that doAdd inserts, so the listener learns whether a new entry is
     * being edited.
     */
    @Override
    public void OnAdapterAllergyEditClicked(RecyclerViewAdapterAllergyList.ViewHolder viewHolder, ModelAllergy modelAllergy, int position) {
        mActiveViewHolder = viewHolder;
        mActiveModelAllergy = modelAllergy;
        setListMode(LIST_MODE_EDIT);
        if (mOnPSEMKAllergyListListener!=null)
            mOnPSEMKAllergyListListener.OnPSEMKAllergyListBeginEditClicked(mActiveModelAllergy.allergyId==-1);
    }

    /**
     * Passes the adapter's model on as it is. doSave instead builds a fresh model from the row's
     * typed text.
     */
    @Override
    public void OnAdapterAllergySaveClicked(RecyclerViewAdapterAllergyList.ViewHolder viewHolder, ModelAllergy selectedModelAllergy, int position) {
       if (mOnPSEMKAllergyListListener!=null)
           mOnPSEMKAllergyListListener.OnPSEMKAllergyListEditClicked(selectedModelAllergy);
    }

    @Override
    public void OnAdapterAllergyEditing(boolean editing) {
        if (mOnPSEMKAllergyListListener!=null)
            mOnPSEMKAllergyListListener.OnPSEMKAllergyListEditing(editing);
    }

    /**
     * Only the field changes. setListMode pushes nothing to the adapter for default mode, so the
     * adapter keeps its mode until the next reload.
     */
    @Override
    public void OnAdapterAllergyEditDoneClicked() {
        setListMode(LIST_MODE_DEFAULT);
    }

    @Override
    public void OnAdapterAllergyLongClicked(ModelAllergy modelAllergy, int position) {

    }

    public void setOnOnPSEMKAllergyListListener(OnPSEMKAllergyListListener onPSEMKAllergyListListener) {
        mOnPSEMKAllergyListListener = onPSEMKAllergyListListener;
    }

    /**
     * Clears every selection flag and rebuilds the adapter from the same array. It then reapplies
     * the mode, so delete mode also reaches the new adapter.
     */
    public void doRefreshAllergyList() {
        if (mModelAllergies==null || mActivity==null) return;
        for (int i = 0; i < mModelAllergies.length; i++) {
            mModelAllergies[i].allergySelected = false;
        }
        doReloadAllergyList(mActivity, mModelAllergies);
        setListMode(mListMode);
    }

    /**
     * Returns to default mode without rebuilding the list or notifying the listener.
     */
    public void doClear() {
        setListMode(LIST_MODE_DEFAULT);
        mActiveViewHolder = null;
        mActiveModelAllergy = null;
    }

    /**
     * Must run before the other actions, because doAdd and doRefreshAllergyList return early until
     * an array and an activity are stored. The layout manager's state is saved before the adapter
     * swap and restored after it, so the scroll position is kept. An empty array shows the
     * no-content layout instead of the list.
     */
    public void doReloadAllergyList(Activity activity, ModelAllergy[] modelAllergies) {
        mActivity = activity;
        mModelAllergies = modelAllergies;
        mRecyclerViewAdapterAllergyList = new RecyclerViewAdapterAllergyList(mLocalContext, mModelAllergies, mListMode);
        Parcelable recyclerViewState = mRecyclerViewAllergy.getLayoutManager().onSaveInstanceState();
        addDecorator(mModelAllergies.length);
        mRecyclerViewAllergy.setAdapter(mRecyclerViewAdapterAllergyList);
        mRecyclerViewAllergy.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        mRecyclerViewAdapterAllergyList.setOnAdapterAllergyListClickedListener(this);
        setHasContent(mModelAllergies.length>0);
    }

    public void doAdd() {
        if (mModelAllergies==null) return;
        // Copies the array into a list so a placeholder with id -1 can be put first, using the
        // hint strings as its title and reaction.
        ArrayList<ModelAllergy> modelAllergyArrayList = new ArrayList<>(Arrays.asList(mModelAllergies));
        modelAllergyArrayList.add(0, new ModelAllergy(-1, getResources().getString(R.string.allergy_hint), getResources().getString(R.string.allergy_reaction_hint)));
        mModelAllergies = modelAllergyArrayList.toArray(new ModelAllergy[modelAllergyArrayList.size()]);
        // Enters edit mode and rebuilds the list. This also clears the active row, so
        // activateEditor looks up the holder again.
        doCloseButtonActionByView(LIST_MODE_EDIT);
        // The first post waits for the rebuilt adapter before scrolling to the top. The nested
        // post waits once more so that a holder exists at position 0 when the editor opens.
        mRecyclerViewAllergy.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerViewAllergy.scrollToPosition(0);
                mRecyclerViewAllergy.post(new Runnable() {
                    @Override
                    public void run() {
                        activateEditor();
                    }
                });
            }
        });
    }

    /**
     * Uses the stored holder if there is one, otherwise the holder laid out at position 0. If
     * neither exists, nothing opens. The editor always opens on the first model, which after doAdd
     * is the placeholder.
     */
    private void activateEditor() {
        if (mActiveViewHolder==null)
            mActiveViewHolder = (RecyclerViewAdapterAllergyList.ViewHolder) mRecyclerViewAllergy.findViewHolderForLayoutPosition(0);
        if (mActiveViewHolder!=null)
            mActiveViewHolder.activateEditor(0, mModelAllergies[0], true);
    }

    public void doCancel() {
        // Drops only a leading placeholder with id -1. For example, after doAdd on [A, B] the
        // array is [placeholder, A, B], and here it becomes [A, B] again.
        if (mModelAllergies!=null && mModelAllergies.length>0 && mModelAllergies[0].allergyId==-1) {
            ArrayList<ModelAllergy> modelAllergyArrayList = new ArrayList<>(Arrays.asList(mModelAllergies));
            modelAllergyArrayList.remove(0);
            mModelAllergies = modelAllergyArrayList.toArray(new ModelAllergy[modelAllergyArrayList.size()]);
        }
        if (mOnPSEMKAllergyListListener!=null)
            mOnPSEMKAllergyListListener.OnPSEMKAllergyListCancelClicked();
        // Returns to default mode and rebuilds the list from the trimmed array.
        doCloseButtonActionByView(LIST_MODE_DEFAULT);
    }

    /**
     * The first call enters delete mode. A call in any other mode saves instead: delete mode
     * reports the selected rows, and edit mode reports the open row.
     */
    public void doDelete() {
        if (mListMode==LIST_MODE_DEFAULT) {
            doCloseButtonActionByView(LIST_MODE_DELETE);
        } else {
            doSave();
        }
    }

    public void doSave() {
        switch (mListMode) {
            case LIST_MODE_EDIT:
                if (mOnPSEMKAllergyListListener!=null && mActiveModelAllergy!=null) {
                    // The row is reported only when both title and description are non-empty.
                    // Otherwise nothing happens and the mode stays the same.
                    if (!mActiveViewHolder.getAllergyTitle().isEmpty() && !mActiveViewHolder.getAllergyDescription().isEmpty()) {
                        // Keeps the original id, so -1 still marks a new entry for the listener.
                        ModelAllergy modelAllergy = new ModelAllergy(mActiveModelAllergy.allergyId,
                                mActiveViewHolder.getAllergyTitle(),
                                mActiveViewHolder.getAllergyDescription());
                        mOnPSEMKAllergyListListener.OnPSEMKAllergyListEditClicked(modelAllergy);
                    }
                }
                break;
            // Reports the models the adapter has selected and leaves the mode as delete.
            case LIST_MODE_DELETE:
                if (mOnPSEMKAllergyListListener!=null) {
                    if (mRecyclerViewAdapterAllergyList!=null)
                        mOnPSEMKAllergyListListener.OnPSEMKAllergyListDeleteClicked(mRecyclerViewAdapterAllergyList.getSelectedAllergies());
                }
                break;
        }
    }

    /**
     * Stops counting once more than one row is selected, so with countTwo the result is 0, 1 or 2.
     * For example, three selected rows give 2.
     */
    private int getSelectedCount() {
        return getSelectedCount(true);
    }
    private int getSelectedCount(boolean countTwo) {
        int selectedCount = 0;
        for (ModelAllergy modelAllergy : mModelAllergies) {
            if (modelAllergy.allergySelected)
                selectedCount++;
            if (countTwo && selectedCount>1)
                return selectedCount;
        }
        return selectedCount;
    }

    private void setListMode(int listMode) {
        mListMode = listMode;
        // only the delete mode is pushed to the adapter here
        if (mRecyclerViewAdapterAllergyList!=null && listMode==LIST_MODE_DELETE)
            mRecyclerViewAdapterAllergyList.setEditMode(listMode);
    }

    /**
     * Switches between the list and the no-content layout, then tells the listener whether there
     * is content and whether the list is in default mode.
     */
    private void setHasContent(boolean hasContent) {
        if (hasContent) {
            llNoContent.setVisibility(GONE);
            rlContent.setVisibility(VISIBLE);
        } else {
            llNoContent.setVisibility(VISIBLE);
            rlContent.setVisibility(GONE);
        }
        if (mOnPSEMKAllergyListListener!=null)
            mOnPSEMKAllergyListListener.OnPSEMKAllergyListHasContent(hasContent, mListMode==LIST_MODE_DEFAULT);
    }

    /**
     * The order matters. The mode is set before the refresh so the rebuilt adapter gets it. The
     * keyboard is hidden while the old holder is still referenced. The active row is cleared last.
     */
    private void doCloseButtonActionByView(int mode) {
        setListMode(mode);
        if (mActiveViewHolder!=null)
            mActiveViewHolder.doHideKeyboard();
        doRefreshAllergyList();
        mActiveViewHolder = null;
        mActiveModelAllergy = null;
    }

    /**
     * In the layout editor preview nothing is inflated, so the views stay null.
     */
    private void doInit(Context context) {
        mLocalContext = context;
        if (isInEditMode()) return;
        View view = inflate(context, R.layout.view_list_allergy, null);
        if (view!=null) {
            // The layout was inflated without a parent, so its root layout params are not applied.
            // The code sets it to fill this view here instead.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
            addView(view);
            rlContent = (RelativeLayout) view.findViewById(R.id.rlContent);
            llNoContent = (LinearLayout) view.findViewById(R.id.llNoContent);
            // No adapter exists yet, so this call only resets the field.
            setListMode(LIST_MODE_DEFAULT);
            mRecyclerViewAllergy = (RecyclerView) view.findViewById(R.id.recyclerViewAllergy);
            mRecyclerViewAllergy.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            mLinearLayoutManager = new LinearLayoutManager(mLocalContext);
            mRecyclerViewAllergy.setLayoutManager(mLinearLayoutManager);
        }
    }

    /**
     * Removes the previous decorator first so decorations do not pile up across reloads. The new
     * decorator receives the padding dimension and the item count.
     */
    private void addDecorator(int count) {
        int paddingPixel = mLocalContext.getResources().getDimensionPixelSize(R.dimen.allergy_list_margin);
        if (mRecyclerViewAllergyDecorator!=null)
            mRecyclerViewAllergy.removeItemDecoration(mRecyclerViewAllergyDecorator);
        mRecyclerViewAllergyDecorator = new RecyclerViewAllergyDecorator(paddingPixel, count);
        mRecyclerViewAllergy.addItemDecoration(mRecyclerViewAllergyDecorator);
    }

    /**
     * Callbacks to the host of this list. This view only reports edited, selected or cancelled
     * entries and does not apply them itself.
     */
    public interface OnPSEMKAllergyListListener {
        void OnPSEMKAllergyListEditClicked(ModelAllergy selectedModelAllergy);
        void OnPSEMKAllergyListBeginEditClicked(boolean isNew);
        void OnPSEMKAllergyListDeleteClicked(ModelAllergy[] modelAllergies);
        void OnPSEMKAllergyListEditing(boolean isEditing);
        void OnPSEMKAllergyListCancelClicked();
        void OnPSEMKAllergyListHasContent(boolean hasContent, boolean isDefaultListMode);
    }

}
