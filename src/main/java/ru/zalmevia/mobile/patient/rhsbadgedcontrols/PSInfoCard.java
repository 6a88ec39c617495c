/*
 * Compound view that shows a request header through one PSInfoCardItem and, below it, an optional
 * list of consilium members built at runtime as more PSInfoCardItem rows. init inflates the layout
 * and caches its child views, and the public setters then fill the header item. Clicks from the
 * header, the member rows and the open-profile block all go through one inner listener, which
 * forwards them to the caller's OnPSInfoCardListener if one is set. load records whether the
 * request is open, and the setDoctor overloads read that flag to hide the avatar, so load should
 * run before setDoctor.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consilium.ConsiliumRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFontUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class PSInfoCard extends LinearLayout {

    /**
     * Kept from init and used later to build separators and consilium member rows.
     */
    private Context mContext;

    private CardView mCvRoot;
    private PSInfoCardItem mIcHeader;
    private  LinearLayout mLlConsilium;
    private  TextView mTvConsiliumMembersCount;
    private  TextView mPriceTv;
    private  View mOpenProfileBlock;

    private boolean isMaximized = false;
    private boolean hasConsilium = false;
    /**
     * True when the last load got status 0 or 4; the setDoctor overloads read it to hide the
     * avatar again after the item shows it.
     */
    private boolean mRequestIsOpen;

    public void setOnPSInfoCardListener(OnPSInfoCardListener onPSInfoCardListener) {
        mOnPSInfoCardListener = onPSInfoCardListener;
    }

    private OnPSInfoCardListener mOnPSInfoCardListener;

    /**
     * Shared by the header item and every member row; the null checks drop clicks that arrive
     * before setOnPSInfoCardListener is called.
     */
    private PSInfoCardItem.OnPSInfoCardItemListener onPSInfoCardItemListener = new PSInfoCardItem.OnPSInfoCardItemListener() {

        @Override
        public void OnDoctorClick(long doctorId, long specId) {
            if (mOnPSInfoCardListener != null) {
                mOnPSInfoCardListener.OnDoctorClick(doctorId, specId);
            }
        }
        @Override
        public void OnPatientClick(long patientId) {
            if (mOnPSInfoCardListener != null) {
                mOnPSInfoCardListener.OnPatientClick(patientId);
            }
        }
    };

    public interface OnPSInfoCardListener {
        void OnDoctorClick(long doctorId, long specId);
        void OnPatientClick(long patientId);
    }

    public PSInfoCard(Context context) {
        super(context);
        init(context);
    }

    public PSInfoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSInfoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * In edit mode nothing is inflated and every view field stays null, so the setters are only
     * usable at runtime.
     */
    private void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.view_info_card, this, true);

            mCvRoot = (CardView) findViewById(R.id.cvRoot);
            mIcHeader = (PSInfoCardItem) findViewById(R.id.icHeader);
            mLlConsilium = (LinearLayout) findViewById(R.id.llConsilium);
            mTvConsiliumMembersCount = (TextView) findViewById(R.id.tvConsiliumMembersCount);
            mPriceTv = (TextView) findViewById(R.id.tv_doc_price);
            mOpenProfileBlock = findViewById(R.id.open_profile_block);
        }
    }

    /**
     * Builds a full-width divider whose height comes from menu_divider_height, with a bottom
     * margin and, on request, a start margin.
     */
    private View getConsiliumSeparator(boolean withStartMargin) {
        View res = new View(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.menu_divider_height));
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.request_consilium_separator_margin_bottom));
        if (withStartMargin) {
            params.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.layout_margin_medium));
        }
        res.setLayoutParams(params);
        res.setBackgroundResource(R.color.fileDividerColor);
        return res;
    }

    public void clear() {
        if (mCvRoot.getChildCount() > 0) {
            mCvRoot.removeAllViews();
        }
    }

    /**
     * Shortcut that always shows status and date. Avatar visibility follows the status passed
     * to this call.
     */
    public void load(long statusId, String title, String dateStr) {
        load(statusId, true, title, dateStr, true);
    }

    public void load(long statusId, boolean statusVisible, String title, String dateStr, boolean dateVisible) {
        // Example: statusId 4 gives mRequestIsOpen true, so the avatar is passed as hidden;
        // statusId 1 shows it.
        mRequestIsOpen = statusId == 0L || statusId == 4L;
        load(statusId, statusVisible, title, dateStr, dateVisible, !mRequestIsOpen);
    }

    public void load(long statusId, boolean statusVisible, String title, String dateStr, boolean dateVisible, boolean avatarVisible) {
        // Recomputed because callers may use this overload directly and the setDoctor overloads
        // depend on the flag.
        mRequestIsOpen = statusId == 0L || statusId == 4L;

        // The date part comes from the parsed calendar and the time part from the raw string; they
        // are joined by two spaces.
        String dateStrFull = PSDateUtils.calendarToDateStringWithDotsShort(PSDateUtils.dateStringToCalendar(dateStr)) +
                "  " + PSDateUtils.calendarToTimeString(dateStr);
        mIcHeader.setDate(dateStrFull);
        mIcHeader.setDateVisible(dateVisible);
        mIcHeader.setHeader(title);
        mIcHeader.setStatus((int) statusId, statusVisible);
        // Re-attached on every load so header clicks always reach the shared forwarding listener.
        mIcHeader.setOnPSInfoCardItemListener(onPSInfoCardItemListener);
        mIcHeader.setAvatarVisibility(avatarVisible);
    }

    public void setPrice(int price){
        String rouble = getContext().getString(R.string.rouble_symbol);
        // The price is turned into text and the symbol is appended, so 1500 becomes "1500"
        // followed by the symbol; PSFontUtils builds the displayed span.
        SpannableStringBuilder sBuilder = PSFontUtils.setRoubleSymbol(getContext(), price + rouble);
        mPriceTv.setText(sBuilder);
        // Only this method shows the price view, and nothing in this class hides it again.
        mPriceTv.setVisibility(VISIBLE);
    }

    public void setTimer(int seconds, PSTimer.TimerEvent timerListener) {
        mIcHeader.setTimer(seconds, timerListener);
    }

    public void setDoctor(String fio, String spec) {
        // Both ids are -1, the photo is empty and sex is false, so the item falls back to the
        // woman avatar and an avatar click reports -1 ids.
        mIcHeader.setDoctor(-1L, -1L, PSStringUtils.setInitCap(fio), PSStringUtils.setInitCap(spec), "", false);
        // Needed after the item call, because the item makes the avatar visible whenever the name
        // is non-empty.
        if (mRequestIsOpen) {
            mIcHeader.setAvatarVisibility(false);
        }
    }

    public void setPatient(long patientId, String fio, String doctorSpec, String generation, String photoId, int sex) {
        mIcHeader.setPatient(patientId, fio, doctorSpec, generation, photoId, sex);
        mOpenProfileBlock.setVisibility(VISIBLE);
        // Routed through the shared listener, so the click reaches the outside only if a card
        // listener is set.
        mOpenProfileBlock.setOnClickListener(v -> onPSInfoCardItemListener.OnPatientClick(patientId));
    }

    public void setDoctor(long personId, long specId, String firstName, String middleName, String lastName, String spec, String avatarUrl, Boolean sex) {
        setDoctor(personId, specId, firstName, middleName, lastName, spec, avatarUrl, sex, false);
    }

    public void setDoctor(long personId, long specId, String firstName, String middleName, String lastName, String spec, String avatarUrl, Boolean sex, boolean isTechSupportDoctor) {
        // The three name parts are shortened by getShortFio first and then passed through
        // setInitCap.
        mIcHeader.setDoctor(personId, specId, PSStringUtils.setInitCap(PSStringUtils.getShortFio(firstName, middleName, lastName)), PSStringUtils.setInitCap(spec), avatarUrl, sex, isTechSupportDoctor);
        if (mRequestIsOpen) {
            mIcHeader.setAvatarVisibility(false);
        }
    }

    public void setConsilium(ConsiliumRequest consiliumRequestInfo) {
        // Null, a null member list and an empty member list all count as no consilium.
        hasConsilium = consiliumRequestInfo != null && consiliumRequestInfo.Members != null && consiliumRequestInfo.Members.size() > 0;
        mIcHeader.setConsilium(hasConsilium);

        if (hasConsilium) {
            mLlConsilium.removeAllViews();
            mLlConsilium.setVisibility(VISIBLE);
            int membersCount = consiliumRequestInfo.Members.size();
            // The count serves as both the plural quantity and the format argument.
            mTvConsiliumMembersCount.setText(
                    mContext.getResources().getQuantityString(R.plurals.consilium_doctors_count, membersCount, membersCount));

            // Each member must have a non-null Specialization, since its Id and Name are read
            // directly. Rows from an earlier call are removed first.
            for (DoctorProfileWithSpecialization item : consiliumRequestInfo.Members) {
                PSInfoCardItem doctorBlock = new PSInfoCardItem(mContext);
                doctorBlock.setIsDoctorCard(true);
                doctorBlock.setDoctor(item.PersonId, item.Specialization.Id, PSStringUtils.getShortFio(
                                item.FirstName, item.MiddleName, item.LastName), item.Specialization.Name,
                        item.AvatarUrl, item.Sex);
                doctorBlock.setOnPSInfoCardItemListener(onPSInfoCardItemListener);
                // Each member adds one separator at the top of the list and one after its row, so
                // two members give separator, separator, row, separator, row, separator.
                mLlConsilium.addView(getConsiliumSeparator(true), 0);
                mLlConsilium.addView(doctorBlock);
                mLlConsilium.addView(getConsiliumSeparator(true));
            }
        } else {
            // The block is hidden here. A later call with members makes it visible again.
            mLlConsilium.setVisibility(GONE);
        }
    }

    /**
     * The item places the second-opinion icon by checking whether the consilium icon is visible,
     * so this works as intended only after setConsilium.
     */
    public void setSecondOpinion(boolean isSecondOpinion) {
        mIcHeader.setSecondOpinion(isSecondOpinion);
    }

    public boolean isExpanded(){
        return isMaximized;
    }
}
