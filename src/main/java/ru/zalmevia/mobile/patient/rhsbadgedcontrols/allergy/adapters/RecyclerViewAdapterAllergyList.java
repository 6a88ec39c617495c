/*
 * Shows an array of ModelAllergy items as list rows, each with a title and a description that a
 * tap swaps for an editable field. The adapter-wide mMode decides whether rows answer taps (every
 * mode but MODE_ONLY_READ) and whether the delete-selection box is shown (MODE_DELETE only).
 * mItemSelected remembers the last row whose editor was opened, so opening another row first
 * rebinds the old one to close it. Typing, opening an editor and saving are reported to one
 * optional listener. The done key writes the typed text back into the shared ModelAllergy objects,
 * and getSelectedAllergies collects the ones flagged for deletion.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.ModelAllergy;

public class RecyclerViewAdapterAllergyList extends RecyclerView.Adapter<RecyclerViewAdapterAllergyList.ViewHolder> {
    private Context mContext;
    /**
     * Position of the row whose editor was last opened, or -1 before any. Only activateEditor
     * assigns it and nothing here resets it, so after the first edit deactivateEditor always
     * paints captions black.
     */
    private int mItemSelected = -1;
    /**
     * The caller's array itself is stored, so flag toggles and saved edits change the caller's
     * objects.
     */
    private ModelAllergy[] mAllergyList;
    private int mMode;
    public static final int MODE_VIEW = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_DELETE = 2;
    public static final int MODE_ADD = 3;
    public static final int MODE_ONLY_READ = 4;
    /**
     * Read from a dimension resource; half of it becomes the top padding of row 0.
     */
    public int mMarginInPixel;

    /**
     * OnAdapterAllergyEditing gets whether the open editor holds a real title and description.
     * OnAdapterAllergyEditClicked fires when a field's editor opens. OnAdapterAllergySaveClicked
     * fires after the done key has stored the edit in the model.
     */
    public interface OnAdapterAllergyListClickedListener {
        void OnAdapterAllergyListClicked(ModelAllergy mAllergy, int itemSelected);
        void OnAdapterAllergyLongClicked(ModelAllergy allergy, int position);
        void OnAdapterAllergySaveClicked(RecyclerViewAdapterAllergyList.ViewHolder mViewHolder, ModelAllergy allergy, int position);
        void OnAdapterAllergyEditing(boolean isValuesFilled);
        void OnAdapterAllergyEditClicked(RecyclerViewAdapterAllergyList.ViewHolder mViewHolder, ModelAllergy allergy, int position);
        void OnAdapterAllergyEditDoneClicked();
    }
    /**
     * Null until set; every call site checks for null, so events are simply dropped without a
     * listener.
     */
    OnAdapterAllergyListClickedListener mAdapterAllergyListClickedListener;

    public RecyclerViewAdapterAllergyList(Context context, ModelAllergy[] list, int mode) {
        this.mContext = context;
        this.mMode = mode;
        this.mAllergyList = list;
        mMarginInPixel = context.getResources().getDimensionPixelSize(R.dimen.allergy_list_margin);
    }

    /**
     * Walks the array in order and copies the flagged items into a new array. For example, flags
     * on positions 0 and 2 of three items give a two-element array, and no flags give an empty
     * array. Every element must be non-null.
     */
    public ModelAllergy[] getSelectedAllergies() {
        List<ModelAllergy> list = new ArrayList<>();

        for (int i= 0; i< mAllergyList.length; i++) {
            if (mAllergyList[i].allergySelected) list.add(mAllergyList[i]);
        }

        ModelAllergy[] selected = list.toArray(new ModelAllergy[list.size()]);
        return selected;
    }

    public int getEditMode() {return mMode;}

    /**
     * Rebinding every row is what applies the new mode, since click listeners and the delete box
     * are set only in onBindViewHolder.
     */
    public void setEditMode(int editMode) {
        mMode = editMode;
        notifyDataSetChanged();
    }

    public void setOnAdapterAllergyListClickedListener (OnAdapterAllergyListClickedListener listener) {
        mAdapterAllergyListClickedListener = listener;
    }

    /**
     * Each field has a read-only TextView and an EditText, and the open/close methods keep one of
     * each pair visible. As an inner class it reads the adapter's context, mItemSelected and
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewTitle;
        TextView mTextViewDescription;
        TextView mTextViewAllergyCaption;
        TextView mTextViewAllergyDescriptionCaption;
        FrameLayout mFrameLayoutDeleteMode;
        FrameLayout mFrameLayoutDelete;
        TextView mTextViewDevider;
        EditText mEditTextDescription;
        EditText mEditTextAllergy;
        CardView mCardView;
        LinearLayout mLinearLayoutRoot;
        ImageView mImageViewDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageViewDelete = (ImageView) itemView.findViewById(R.id.imageViewDelete);
            mTextViewAllergyCaption = (TextView) itemView.findViewById(R.id.textViewAllergyCaption);
            mTextViewAllergyDescriptionCaption = (TextView) itemView.findViewById(R.id.textViewAllergyDescriptionCaption);
            mFrameLayoutDelete = (FrameLayout) itemView.findViewById(R.id.frameLayoutDelete);
            mTextViewDevider = (TextView) itemView.findViewById(R.id.textViewDevider);
            mEditTextDescription = (EditText) itemView.findViewById(R.id.editTextDescription);
            mEditTextAllergy = (EditText) itemView.findViewById(R.id.editTextAllergy);
            mCardView = (CardView) itemView.findViewById(R.id.cardViewContainer);
            mLinearLayoutRoot = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewAllergyTitle);
            mTextViewDescription = (TextView) itemView.findViewById(R.id.textViewAllergyDescription);
            mFrameLayoutDeleteMode = (FrameLayout) itemView.findViewById(R.id.frameLayoutDeleteMode);

            // Turning off horizontal scrolling while allowing unlimited lines makes long text wrap
            // onto more lines instead of scrolling sideways on one.
            mEditTextAllergy.setHorizontallyScrolling(false);
            mEditTextAllergy.setMaxLines(Integer.MAX_VALUE);

            mEditTextDescription.setHorizontallyScrolling(false);
            mEditTextDescription.setMaxLines(Integer.MAX_VALUE);

            // Losing focus closes that field's editor and copies the typed text into its TextView.
            // This is how moving to another field or row ends an edit.
            mEditTextAllergy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) ViewHolder.this.deactivateEditor(true);
                }
            });

            mEditTextDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) ViewHolder.this.deactivateEditor(false);
                }
            });
            // Every text change reruns the validity check. The setText calls in onBindViewHolder
            // trigger it too.
            mEditTextAllergy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    eventEditing();
                }
            });

            mEditTextDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    eventEditing();
                }
            });
        }

        /**
         * Reports true only when an editor is visible, both fields are non-empty, and neither
         * equals its hint string ignoring case. Example: title "Pollen" with an empty description
         * gives false, and a title equal to the allergy_hint text also gives false.
         */
        public void eventEditing(){
            if (mAdapterAllergyListClickedListener != null) {
                boolean isEditing = (mEditTextAllergy.getVisibility() == View.VISIBLE || mEditTextDescription.getVisibility() == View.VISIBLE);
                boolean isNotEmpty = !getAllergyTitle().isEmpty() && !getAllergyDescription().isEmpty();
                boolean isNotHint = !mContext.getResources().getString(R.string.allergy_hint).equalsIgnoreCase(getAllergyTitle()) && !mContext.getResources().getString(R.string.allergy_reaction_hint).equalsIgnoreCase(getAllergyDescription());
                mAdapterAllergyListClickedListener.OnAdapterAllergyEditing(isEditing && isNotEmpty && isNotHint);
            }
        }

        /**
         * A flagged item shows the delete image over the selected background colour. An unflagged
         * one hides it over the delete-mode drawable.
         */
        private void initHolderChecked(ModelAllergy mItem){
            if(mItem.allergySelected) {
                mImageViewDelete.setVisibility(View.VISIBLE);
                mFrameLayoutDelete.setBackgroundResource(R.color.allergy_list_selected_background);
            } else {
                mImageViewDelete.setVisibility(View.GONE);
                mFrameLayoutDelete.setBackgroundResource(R.drawable.emk_allergy_item_delete_mode);
            }
        }

        public String getAllergyTitle() {
            String title = mEditTextAllergy.getText().toString();
            return title;
        }

        public String getAllergyDescription() {
            String title = mEditTextDescription.getText().toString();
            return title;
        }

        /**
         * Only calls deactivateEditor for both fields; no InputMethodManager call is made here.
         */
        public void doHideKeyboard(

        ) {
            deactivateEditor(true);
            deactivateEditor(false);
        }

        /**
         * Opens one field for editing: it closes any other row's editor, swaps this field's
         * TextView for its EditText, focuses it and asks for the soft keyboard. It then records
         * the row, notifies the listener, reruns the validity check and moves the cursor to the
         * end.
         */
        public void activateEditor(int position, ModelAllergy allergy, boolean isTitle) {
            // Rebinding the previous row resets its EditTexts to hidden and to the model's text,
            // so unsaved typing in that row is discarded.
            if (mItemSelected > -1 && (mItemSelected != position)) {
                notifyItemChanged(mItemSelected);
            }
            if (isTitle) {
                mTextViewAllergyCaption.setTextColor(ContextCompat.getColor(mContext, R.color.colorFamilyMemberHasEvent));
                mTextViewTitle.setVisibility(View.GONE);
                mTextViewDevider.setVisibility(View.GONE);
                mEditTextAllergy.setVisibility(View.VISIBLE);
                mEditTextAllergy.requestFocus();
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditTextAllergy, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mTextViewAllergyDescriptionCaption.setTextColor(ContextCompat.getColor(mContext, R.color.colorFamilyMemberHasEvent));
                mTextViewDescription.setVisibility(View.GONE);
                mEditTextDescription.setVisibility(View.VISIBLE);
                mEditTextDescription.requestFocus();
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditTextDescription, InputMethodManager.SHOW_IMPLICIT);
            }
            // Assigned after the check above, so that check compares against the previously open
            // row.
            mItemSelected = position;
            if(mAdapterAllergyListClickedListener != null) {
                mAdapterAllergyListClickedListener.OnAdapterAllergyEditClicked(this, allergy, position);
            }
            // Runs after the EditText became visible, so isEditing can be true.
            eventEditing();
            if (isTitle) {
                // Posting delays the cursor move until after pending focus work, so it lands after
                // the last character. For example, for "Dust" the cursor goes to index 4.
                mEditTextAllergy.post(new Runnable() {
                    public void run() {
                        mEditTextAllergy.setSelection(mEditTextAllergy.getText().length());
                    }
                });
            } else {
                mEditTextDescription.post(new Runnable() {
                    public void run() {
                        mEditTextDescription.setSelection(mEditTextDescription.getText().length());
                    }
                });
            }
        }

        /**
         * Closes one field's editor without touching the model; only the done action stores text
         * there. Empty typed text shows the hint string in the TextView instead.
         */
        public void deactivateEditor(boolean isTitle) {
            if (isTitle) {
                if (mItemSelected > -1) {
                    mTextViewAllergyCaption.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                } else {
                    mTextViewAllergyCaption.setTextColor(ContextCompat.getColor(mContext, R.color.tabBarButtonTextColor));
                }
                mTextViewTitle.setVisibility(View.VISIBLE);
                mTextViewDevider.setVisibility(View.VISIBLE);
                mEditTextAllergy.setVisibility(View.GONE);
                // All three conditions test for non-empty text; null or empty text falls through
                // to the hint.
                if (mEditTextAllergy.getText() != null && mEditTextAllergy.getText().length() > 0 && !mEditTextAllergy.getText().toString().isEmpty()) {
                    mTextViewTitle.setText(mEditTextAllergy.getText());
                } else {
                    mTextViewTitle.setText(mContext.getResources().getString(R.string.allergy_hint));
                }
            } else {
                if (mItemSelected > -1) {
                    mTextViewAllergyDescriptionCaption.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                } else {
                    mTextViewAllergyDescriptionCaption.setTextColor(ContextCompat.getColor(mContext, R.color.tabBarButtonTextColor));
                }
                mTextViewDescription.setVisibility(View.VISIBLE);
                mEditTextDescription.setVisibility(View.GONE);
                if (mEditTextDescription.getText() != null && mEditTextDescription.getText().length() > 0 && !mEditTextDescription.getText().toString().isEmpty()) {
                    mTextViewDescription.setText(mEditTextDescription.getText());
                } else {
                    mTextViewDescription.setText(mContext.getResources().getString(R.string.allergy_reaction_hint));
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_allergy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listeners below capture this exact model object, so their toggles and saves change
        // the element in mAllergyList.
        final ModelAllergy modelAllergy = mAllergyList[position];
        int allergyTitleColor = ContextCompat.getColor(mContext, R.color.colorAllergyText);
        int allergyDescriptionColor = ContextCompat.getColor(mContext, R.color.allergy_description_color);
        int hintColor = ContextCompat.getColor(mContext, R.color.tabBarButtonTextColor);
        ContextCompat.getColor(mContext, R.color.colorFamilyMemberHasEvent);

        // An id of -1, as the no-argument ModelAllergy constructor sets, marks a placeholder row.
        // Its texts take the hint colour and its captions the normal colours, while real items get
        // the reverse.
        if (modelAllergy.allergyId == -1) {
            holder.mTextViewTitle.setTextColor(hintColor);
            holder.mTextViewDescription.setTextColor(hintColor);
            holder.mTextViewAllergyCaption.setTextColor(allergyTitleColor);
            holder.mTextViewAllergyDescriptionCaption.setTextColor(allergyDescriptionColor);
        } else {
            holder.mTextViewTitle.setTextColor(allergyTitleColor);
            holder.mTextViewDescription.setTextColor(allergyDescriptionColor);
            holder.mTextViewAllergyCaption.setTextColor(hintColor);
            holder.mTextViewAllergyDescriptionCaption.setTextColor(hintColor);
        }

        holder.mTextViewTitle.setVisibility(View.VISIBLE);
        holder.mTextViewTitle.setText(modelAllergy.allergyTitle);
        holder.mTextViewDescription.setVisibility(View.VISIBLE);
        holder.mTextViewDescription.setText(modelAllergy.allergyDescription);

        // A title equal to the hint text, ignoring case, leaves the editor empty so the user does
        // not start editing the hint; the description below follows the same rule.
        if (mContext.getResources().getString(R.string.allergy_hint).equalsIgnoreCase(modelAllergy.allergyTitle)) {
            holder.mEditTextAllergy.setText("");
        } else {
            holder.mEditTextAllergy.setText(modelAllergy.allergyTitle);
        }
        // Each bind hides both editors, so any rebind closes an open editor.
        holder.mEditTextAllergy.setVisibility(View.GONE);

        if (mContext.getResources().getString(R.string.allergy_reaction_hint).equalsIgnoreCase(modelAllergy.allergyDescription)) {
            holder.mEditTextDescription.setText("");
        } else {
            holder.mEditTextDescription.setText(modelAllergy.allergyDescription);
        }
        holder.mEditTextDescription.setVisibility(View.GONE);
        holder.mTextViewDevider.setVisibility(View.VISIBLE);

        // Only the first row gets top padding, half of mMarginInPixel. Other rows are set
        // explicitly to zero.
        if (position == 0) {
            holder.mLinearLayoutRoot.setPadding(0, mMarginInPixel / 2, 0, 0);
        } else {
            holder.mLinearLayoutRoot.setPadding(0, 0, 0, 0);
        }

        // Read-only mode clears every listener, because the same views may have been bound with
        // listeners in an earlier mode.
        if ((mMode != MODE_ONLY_READ)) {
            holder.mTextViewDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening one field and then closing the other keeps at most one of the row's
                    // two editors visible.
                    holder.activateEditor(position, modelAllergy, false);
                    holder.deactivateEditor(true);
                }
            });

            holder.mTextViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.activateEditor(position, modelAllergy, true);
                    holder.deactivateEditor(false);
                }
            });
            // A tap elsewhere on the card hides the keyboard and closes both editors, leaving the
            // model unchanged.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    holder.deactivateEditor(true);
                    holder.deactivateEditor(false);
                }
            });

            holder.mEditTextAllergy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The next key with a non-empty title moves on by simulating a tap on the
                    // description, which opens that editor. With an empty title it returns false
                    // and the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_NEXT && !holder.getAllergyTitle().isEmpty()) {
                        holder.mTextViewDescription.callOnClick();
                        return true;
                    }
                    return false;
                }
            });

            holder.mEditTextDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The done key with both fields non-empty hides the keyboard, stores the typed
                    // text in the model and notifies the listener. Without a listener the model is
                    // not updated, but the key is still consumed by returning true.
                    if (actionId == EditorInfo.IME_ACTION_DONE && !holder.getAllergyTitle().isEmpty() && !holder.getAllergyDescription().isEmpty()) {
                        if (mAdapterAllergyListClickedListener != null) {
                            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                            modelAllergy.allergyTitle = holder.getAllergyTitle();
                            modelAllergy.allergyDescription = holder.getAllergyDescription();
                            mAdapterAllergyListClickedListener.OnAdapterAllergySaveClicked(holder, modelAllergy, position);
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Toggles the flag directly on the model and repaints the box; getSelectedAllergies
            // later reads these flags.
            holder.mFrameLayoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modelAllergy.allergySelected = !modelAllergy.allergySelected;
                    holder.initHolderChecked(modelAllergy);
                }
            });
        } else {
            holder.mTextViewDescription.setOnClickListener(null);
            holder.mTextViewTitle.setOnClickListener(null);
            holder.mCardView.setOnClickListener(null);
            holder.mEditTextAllergy.setOnEditorActionListener(null);
            holder.mEditTextDescription.setOnEditorActionListener(null);
            holder.mFrameLayoutDelete.setOnClickListener(null);
        }
        // The box appears only in delete mode, and initHolderChecked then paints it from the
        // item's current flag.
        if (mMode == MODE_DELETE) {
            holder.mFrameLayoutDelete.setVisibility(View.VISIBLE);
            holder.initHolderChecked(modelAllergy);
        } else {
            holder.mFrameLayoutDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mAllergyList.length;
    }

    /**
     * Giving each position its own view type means RecyclerView only reuses a holder for the same
     * position, so every row keeps a holder of its own.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
