/*
 * A list row for a medical research entry that shows its name, duration as MM:SS, formatted size
 * and a preview image, with selected/unselected toggles and a cross icon. Each constructor stores
 * its model, type and listeners and then calls init, which inflates the layout, binds the views,
 * fills them from the plain model and wires the selection clicks unless the type is Disabled.
 * Selection goes through selectItem, which reports the change to the wrapper's SelectionListener
 * and then swaps the toggle icons, except for Deletable rows. setResearchInfo with a wrapper
 * rebinds an existing row to a new model and applies its selection state.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

public class PSFileLoaderResearchItem extends FrameLayout {
    private static final String TAG = PSFileLoaderResearchItem.class.getSimpleName();
    private TextView mNameTv;
    private TextView mSizeTv;
    private TextView mDurationTv;
    private ImageView mPreviewIv;
    /**
     * The two selection toggles: in selectable mode exactly one is visible; otherwise both are
     * hidden.
     */
    private View mIvSelected, mIvUnselected;
    /**
     * Cross icon, visible for every type except Selectable and Disabled.
     */
    private ImageView mIvUnselectedIcon;
    private View.OnClickListener mOnCrossClickListener;
    private MedicalResearchInfo mResearchInfo;
    private View mDivider;
    /**
     * The wrapper is kept next to its listener so selectItem reports the wrapper, not the bare
     * model.
     */
    private SelectableModelWrapper<MedicalResearchInfo> mSelectableResearchModel;
    private SelectableModelWrapper.SelectionListener<MedicalResearchInfo> mSelectionListener;
    /**
     * Consulted only when selecting: without it, tapping the unselected icon does nothing, while
     * deselecting always works.
     */
    private SelectionEnabledInterface mSelectionEnabledInterfaceInterface;

    /**
     * Read only inside init, so the type takes effect only when passed to a constructor.
     */
    private ResearchItemType mResearchItemType = ResearchItemType.Default;

    private OnPreviewClickListener onPreviewClickListener;

    public PSFileLoaderResearchItem(Context context) {
        super(context);
        init();
    }

    public PSFileLoaderResearchItem(Context context, ResearchItemType type) {
        super(context);
        mResearchItemType = type;
        init();
    }

    /**
     * With only a plain model there is no selection listener, so selectItem just toggles icons.
     */
    public PSFileLoaderResearchItem(Context context, MedicalResearchInfo model, OnPreviewClickListener onPreviewClickListener) {
        super(context);
        this.onPreviewClickListener = onPreviewClickListener;
        mResearchInfo = model;
        init();
    }

    /**
     * init calls the plain-model overload of setResearchInfo, so the wrapper's selection state is
     * not shown until setResearchInfo is called with the wrapper; with no
     * SelectionEnabledInterface, tapping the unselected icon never selects.
     */
    public PSFileLoaderResearchItem(Context context, SelectableModelWrapper<MedicalResearchInfo> model, OnPreviewClickListener onPreviewClickListener) {
        super(context);
        this.onPreviewClickListener = onPreviewClickListener;
        mResearchInfo = model.getModel();
        mSelectionListener = model.getSelectionListener();
        mSelectableResearchModel = model;
        init();
    }

    public PSFileLoaderResearchItem(Context context, ResearchItemType type,
            SelectionEnabledInterface selectionEnabledInterfaceInterface,
            OnPreviewClickListener onPreviewClickListener
            ) {
        super(context);
        mResearchItemType = type;
        mSelectionEnabledInterfaceInterface = selectionEnabledInterfaceInterface;
        this.onPreviewClickListener = onPreviewClickListener;
        init();
    }

    public void setOnCrossClickListener(View.OnClickListener onCrossClickListener) {
        mOnCrossClickListener = onCrossClickListener;
        mIvUnselectedIcon.setOnClickListener(onCrossClickListener);
    }

    /**
     * A null listener leaves any earlier one in place; the click passes mResearchInfo as it is at
     * click time, not at registration.
     */
    public void setOnPreviewClickListener(final OnPreviewClickListener onPreviewClickListener) {
        if(onPreviewClickListener!=null){
            mPreviewIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPreviewClickListener.onPreviewClick(mResearchInfo);
                }
            });
        }
    }

    public void setIvUnselectedOnClickListener(OnClickListener listener){
        if(mIvUnselected != null){
            mIvUnselected.setOnClickListener(listener);
        }
    }

    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the inflated layout the FrameLayout's children, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.view_file_loader_research_item, this, true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        mNameTv = (TextView) findViewById(R.id.tvName);
        mDurationTv = (TextView) findViewById(R.id.tvDuration);
        mSizeTv = (TextView) findViewById(R.id.tvSize);
        mPreviewIv = (ImageView) findViewById(R.id.research_item_preview_iv);
        mIvSelected = findViewById(R.id.ivSelected);
        mIvUnselected = findViewById(R.id.ivUnselected);
        // Both toggles start INVISIBLE, keeping their space, until a wrapper sets the selection
        // state.
        mIvSelected.setVisibility(View.INVISIBLE);
        mIvUnselected.setVisibility(View.INVISIBLE);

        mIvUnselectedIcon = (ImageView) findViewById(R.id.ivUnselectedIcon);
        mIvUnselectedIcon.setVisibility(mResearchItemType != ResearchItemType.Selectable ? VISIBLE : GONE);

        setResearchInfo(mResearchInfo);
        setOnPreviewClickListener(onPreviewClickListener);
        // Disabled rows get no selection handlers and have both toggles and the cross icon removed
        // with GONE.
        if (mResearchItemType != ResearchItemType.Disabled) {
            mIvSelected.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(false);
                }
            });
            mIvUnselected.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectionEnabledInterfaceInterface != null
                            && mSelectionEnabledInterfaceInterface.isSelectionEnabled()) {
                        selectItem(true);
                    }
                }
            });
        } else {
            mIvUnselected.setVisibility(GONE);
            mIvSelected.setVisibility(GONE);
            mIvUnselectedIcon.setVisibility(GONE);
        }
        mDivider = findViewById(R.id.viewDivider);
    }

    /**
     * A null model is ignored and the row keeps its previous data.
     */
    public void setResearchInfo(MedicalResearchInfo model) {
        if (model != null) {
            mResearchInfo = model;
            fillData(
                    mResearchInfo.Name,
                    mResearchInfo.Duration,
                    mResearchInfo.Size
            );
        }
    }

    public void setResearchInfo(SelectableModelWrapper<MedicalResearchInfo> model) {
        setResearchInfo(model, false);
    }

    /**
     * Rebinds to a wrapper: model, listener and toggle icons follow its selectable mode and
     * selected flag; null is ignored.
     */
    public void setResearchInfo(SelectableModelWrapper<MedicalResearchInfo> model, boolean isFirst) {
        if (model != null) {
            mSelectableResearchModel = model;
            mResearchInfo = model.getModel();
            mSelectionListener = model.getSelectionListener();
            fillData(
                    mResearchInfo.Name,
                    mResearchInfo.Duration,
                    mResearchInfo.Size
            );
            if (model.isSelectableMode()) {
                if (model.isSelected()) {
                    mIvSelected.setVisibility(VISIBLE);
                    mIvUnselected.setVisibility(INVISIBLE);
                } else {
                    mIvSelected.setVisibility(INVISIBLE);
                    mIvUnselected.setVisibility(VISIBLE);
                }
            } else {
                mIvSelected.setVisibility(INVISIBLE);
                mIvUnselected.setVisibility(INVISIBLE);
            }
        }

    }

    /**
     * Replaces the preview's layout params with LinearLayout ones, using the small margin on the
     * left and the preview margin above and below, so the preview's parent must be a LinearLayout.
     */
    public void setPreviewMargin() {
        int middleMargin = (int) getContext().getResources().getDimension(R.dimen.layout_margin_small);
        int topMargin = (int) getContext().getResources().getDimension(R.dimen.file_manager_item_preview_margin);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(middleMargin, topMargin, 0, topMargin);

        mPreviewIv.setLayoutParams(lp);
    }

    /**
     * Duration is in seconds with hours dropped, e.g. 3725 shows as "02:05".
     */
    private void fillData(String name, int duration, long size) {
        mNameTv.setText(name);
        mDurationTv.setText(
                String.format(
                        "%02d:%02d",
                        (duration % 3600) / 60,
                        (duration % 60)));
        mSizeTv.setText(PSFileUtils.getFormattedFileSize(size));
    }

    /**
     * The listener is told first, for every type; Deletable rows then keep their icons. Selecting
     * hides the unselected icon with GONE, while setResearchInfo uses INVISIBLE.
     */
    public void selectItem(boolean selected) {
        if (mSelectionListener != null) {
            mSelectionListener.OnSelectionChanged(mSelectableResearchModel, selected);
        }

        if (mResearchItemType != ResearchItemType.Deletable) {
            mIvSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            mIvUnselected.setVisibility(selected ? View.GONE : View.VISIBLE);
        }
    }

    public void showDivider(boolean enable) {
        // The divider may be absent from the layout; the call is then ignored.
        if (mDivider != null) {
            mDivider.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnPreviewClickListener {
        void onPreviewClick(MedicalResearchInfo model);
    }

    public interface SelectionEnabledInterface {
        boolean isSelectionEnabled();
    }

    /**
     * Selectable hides the cross icon, Deletable keeps the toggles unchanged on selection, and
     * Disabled removes toggles, cross icon and selection handlers.
     */
    public enum ResearchItemType {
        Default,
        Selectable,
        Deletable,
        Disabled
    }

}
