/*
 * Shows one consultation protocol as a card that expands and collapses on tap. In text mode,
 * initProtocol adds a content item for each non-blank section; while collapsed, only the
 * recommendation shows, cut to four lines. In audio mode, initAudioProtocol adds a file manager
 * that lists the given files, limited to two while collapsed. toggleView flips mIsExpanded,
 * applies the current mode's rule, swaps the arrow icon and notifies the optional listener, but
 * only after an init method has set mExpandEnabled.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.request;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationProtocolResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSProtocolItem extends CardView {

    /**
     * Number of recommendation lines shown while collapsed; if the text is cut at this limit,
     * expanding is offered.
     */
    private static final int CONTENT_MAX_LINES_COLLAPSED = 4;
    /**
     * Number of audio files listed while collapsed; a longer list enables expanding.
     */
    private static final int AUDIO_FILES_COLLAPSED_COUNT = 2;

    private PSProtocolContentItem mRecommendationItem;
    private LinearLayout mProtocolItemsContainer;
    private ImageView mArrowIv;
    /**
     * Starts false, so the first effective tap expands.
     */
    private boolean mIsExpanded;
    /**
     * Set by the init methods; while it is false, taps on the card change nothing.
     */
    private boolean mExpandEnabled;
    /**
     * Chooses which collapse rule toggleView applies; it is set only when a non-empty file list is
     * given.
     */
    private boolean isAudioProtocol;

    private OnPSProtocolItemListener mOnPSProtocolItemListener;
    private PSFileManager mFileManagerAudio;

    public void setOnPSProtocolItemListener(OnPSProtocolItemListener listener) {
        mOnPSProtocolItemListener = listener;
    }

    public PSProtocolItem(Context context) {
        super(context);
        initComponent();
    }

    public PSProtocolItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public PSProtocolItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    /**
     * Builds a text protocol right away; initProtocol appends items to the container without
     * clearing it.
     */
    public PSProtocolItem(Context context, ConsultationProtocolResponse protocol) {
        super(context);
        initComponent();
        initProtocol(protocol);
    }

    public void setProtocol(ConsultationProtocolResponse protocol) {
        initProtocol(protocol);
    }

    public void setAudioProtocol(List<FileInfo> files, RHSJavaApi api, PSFileManager.FileEventListener eventListener) {
        initAudioProtocol(files, api, eventListener);
    }

    public PSFileManager getFileManager() {
        return mFileManagerAudio;
    }

    private void initComponent() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.protocol_item_view, this, true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        int margin = (int) getResources().getDimension(R.dimen.protocol_item_margin);

        // Negative side margins compensate the card shadow padding before API 21
        int magicDpMargin = Build.VERSION.SDK_INT < 21 ? PSCommonUtils.convertDpToPixels(-4) : 0;


        params.setMargins(magicDpMargin, margin, magicDpMargin, 0);

        setLayoutParams(params);
        setPadding(0,0,0,0);

        mProtocolItemsContainer =  findViewById(R.id.answerItemsContainer);
        mArrowIv = findViewById(R.id.arrowIv);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView();
            }
        });
    }

    private void initProtocol(ConsultationProtocolResponse protocol) {

        // The call order here is the display order, and the recommendation, when present, is
        // always child 0, which the index logic in the posted runnable and in toggleView relies
        // on.
        mRecommendationItem = addIfNotEmpty(R.string.protocol_response_text, protocol.Recomendation);
        if (mRecommendationItem != null) {
            mRecommendationItem.setVisibility(VISIBLE);
            mRecommendationItem.setContentMaxLines(CONTENT_MAX_LINES_COLLAPSED);
        }

        addIfNotEmpty(R.string.protocol_complaints, protocol.Complains);
        addIfNotEmpty(R.string.protocol_anamnesis, protocol.Anamnesis);
        addIfNotEmpty(R.string.protocol_results, protocol.ExaminationResult);
        addIfNotEmpty(R.string.protocol_additional_research_results, protocol.AdditionalResearchResult);
        addIfNotEmpty(R.string.request_protocol_diagnosis, protocol.Diagnosis);
        addIfNotEmpty(R.string.protocol_plan_care, protocol.TreatmentPlan);


        // Deferred with post so the content has a chance to be laid out before isEllipsized reads
        // its Layout.
        post(new Runnable() {
            @Override
            public void run() {
                // Expand is offered if any section besides the recommendation exists or the
                // recommendation is cut at 4 lines. A 3-line recommendation alone gives no arrow.
                mExpandEnabled = (mProtocolItemsContainer.getChildCount() > (mRecommendationItem != null ? 1 : 0))
                        || (mRecommendationItem != null && mRecommendationItem.isEllipsized());

                if (mRecommendationItem != null)
                    mRecommendationItem.setTextSelectable();
                if (mExpandEnabled)
                    mArrowIv.setVisibility(VISIBLE);
                else
                    mArrowIv.setVisibility(GONE);

            }
        });
    }


    private void initAudioProtocol(List<FileInfo> files, RHSJavaApi api, PSFileManager.FileEventListener eventListener) {

        // A null or empty list leaves the card unchanged: mExpandEnabled stays false and
        // getFileManager keeps returning its previous value.
        if (files == null || files.isEmpty()) {
            return;
        }

        isAudioProtocol = true;

        mFileManagerAudio = new PSFileManager(getContext());

        mFileManagerAudio.initialize(api, FileController.getClient());
        mFileManagerAudio.setOnFileEventListener(eventListener);

        // Taps on the file list toggle the card, just like the card's own click listener.
        mFileManagerAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView();
            }
        });

        mFileManagerAudio.setNested(false);
        mFileManagerAudio.showLastDivider(false);
        mFileManagerAudio.setFastDeleteMode(false);

        mFileManagerAudio.loadFiles(files, null);

        // Three files exceed the collapsed count of two, so the list starts capped at two and the
        // arrow appears; two files show in full with no arrow.
        mExpandEnabled = (files.size() > AUDIO_FILES_COLLAPSED_COUNT);
        mProtocolItemsContainer.addView(mFileManagerAudio);

        if (mExpandEnabled) {
            mFileManagerAudio.setMaxCount(AUDIO_FILES_COLLAPSED_COUNT);
            mArrowIv.setVisibility(VISIBLE);
        }
        else {
            mArrowIv.setVisibility(GONE);
        }
    }

    private PSProtocolContentItem addIfNotEmpty(int titleId, String content) {
        // Blank means nothing is left once all whitespace is stripped; such content adds no item
        // and returns null. content must not be null.
        if (!content.replaceAll("\\s+", "").equals("")) {
            PSProtocolContentItem item = new PSProtocolContentItem(getContext(), titleId, content);
            mProtocolItemsContainer.addView(item);
            // Items start hidden; initProtocol shows the recommendation again, and toggleView
            // reveals the rest.
            item.setVisibility(GONE);
            return item;
        }
        return null;
    }


    private void toggleView() {
        if (mExpandEnabled) {

            mIsExpanded = !mIsExpanded;

            // In text mode, expanding lifts the recommendation's line limit and shows every other
            // section, and collapsing restores the four-line limit and hides them.
            if (!isAudioProtocol) {
                if (mRecommendationItem != null)
                    mRecommendationItem.setContentMaxLines(mIsExpanded ? null : CONTENT_MAX_LINES_COLLAPSED);

                // Starts at 1 when a recommendation exists so it stays visible in both states.
                for (int i = (mRecommendationItem != null ? 1 : 0); i < mProtocolItemsContainer.getChildCount(); ++i) {
                    mProtocolItemsContainer.getChildAt(i).setVisibility(mIsExpanded ? VISIBLE : GONE);
                }
            }
            else {
                // In audio mode, only the file manager's visible count changes; the listener call
                // and arrow update below apply to both modes.
                if (mIsExpanded) {
                    mFileManagerAudio.resetMaxCount();
                }
                else {
                    mFileManagerAudio.setMaxCount(AUDIO_FILES_COLLAPSED_COUNT);
                }
            }

            // The listener hears only effective toggles, never taps made while expanding is
            // disabled.
            if (mOnPSProtocolItemListener != null)
                mOnPSProtocolItemListener.OnToggle(mIsExpanded);

            mArrowIv.setImageResource(mIsExpanded ? R.drawable.ic_arrows_expanded : R.drawable.ic_arrow_bottom_hid);



        }
    }

    /**
     * Receives the new expanded state after each effective toggle.
     */
    public interface OnPSProtocolItemListener {
        void OnToggle(boolean expanded);
    }
}
