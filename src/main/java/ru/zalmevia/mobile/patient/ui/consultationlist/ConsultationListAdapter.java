/*
 * Turns a list of PSRequestListItemModel into request cards in a RecyclerView. onBindViewHolder
 * fills each card in this order: the date and subject, then the text body or the audio row, then
 * the doctor block with its avatar, then the duty labels, badges and fonts, and last the status
 * chip. Because holders are reused, the bind first resets the optional views it may later show,
 * then turns on only what the current item needs. In select mode, mSelectedPosition holds the one
 * highlighted row. A click updates it and redraws both the old and the new row, after telling the
 * listener set through setOnAdapterRequestsClickedListener.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.createconsultationduty.Duty;
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.BitmapCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSImageView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.PSRequestListItemModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class ConsultationListAdapter extends RecyclerView.Adapter<ConsultationListAdapter.ViewHolder> {

    private static final String TAG="ConsultationListAdapter";

    /**
     * The list is kept by reference, not copied. getItemCount and onBindViewHolder read it
     * directly, so a change made by the caller appears only after the caller notifies the adapter.
     */
    private List<PSRequestListItemModel> mConsultationUserRequestsmArray;
    private Context mContext;
    /**
     * Loads the doctor avatars. onBindViewHolder either registers the avatar view with a URL or
     * calls clearAndUnregister before setting a local drawable.
     */
    private BitmapCacheHelper mCacheHelper;
    /**
     * Every holder built by onCreateViewHolder is appended here. Nothing in this class removes
     * holders, and getHolders returns this same list object.
     */
    private ArrayList<ViewHolder> mHolders = new ArrayList<>();
    /**
     * Fixed at construction. When true, clicks move a single highlight; when false, both selection
     * overlays stay hidden.
     */
    private boolean mModeSelected;
    /**
     * Starts at NO_POSITION, so no row is highlighted until the first click in select mode.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    private OnAdapterRequestsClickedListener mAdapterRequestsClickedListener;
    private boolean mIsDemoNewRequestShown;
    private Activity mActivity;

    public ArrayList<ViewHolder> getHolders() {
        return mHolders;
    }

    /**
     * Finds each child view of the card once, when the holder is created. Every later bind reuses
     * these references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvHeader;
        public TextView mTvContent;
        public TextView mTvDoctorSpec;
        public TextView mTvDoctorFio;
        public TextView mTvDate;
        public TextView mTvAudio;
        public ImageView mIvAudio;
        public PSImageView mPsivDoctorAvatar;
        public ImageView mIvSecondOpinion;
        public ImageView mIvConsilium;
        public TextView mTvConsilium;
        public LinearLayout mLlAudio;
        public ImageView mIvEvent;
        public FrameLayout mFrameLayoutSelect;
        public FrameLayout mFrameLayoutSelectMode;
        public TextView mTvStatus;
        /**
         * Set on every bind to the model shown in this card, so code holding a holder, for example
         * from getHolders, can tell which request it displays.
         */
        public PSRequestListItemModel request;

        public TextView mTvRecordToPediatricianOnDuty;
        public TextView mTvRecordToTherapistOnDuty;
        public TextView mTvRecordOntxt;
        public TextView mTvRecordOnDate;
        public LinearLayout mDateLayout;
        public CardView mCvItem;

        /**
         * Every id is looked up in the view_request_list_item layout, the only layout that
         * onCreateViewHolder inflates.
         */
        private ViewHolder(View itemView) {

            super(itemView);

            mCvItem = itemView.findViewById(R.id.cvItem);
            mTvHeader           = (TextView)itemView.findViewById(R.id.tvHeader);
            mTvContent          = (TextView)itemView.findViewById(R.id.tvContent);
            mTvDoctorSpec       = (TextView)itemView.findViewById(R.id.tvDoctorSpec);
            mTvDoctorFio        = (TextView)itemView.findViewById(R.id.tvDoctorFIO);
            mTvDate             = (TextView)itemView.findViewById(R.id.tvDate);
            mTvAudio            = (TextView)itemView.findViewById(R.id.tvAudio);
            mIvAudio            = (ImageView) itemView.findViewById(R.id.ivAudio);
            mPsivDoctorAvatar   = (PSImageView) itemView.findViewById(R.id.psivAvatar);
            mIvSecondOpinion    = (ImageView)itemView.findViewById(R.id.ivSecondOpinion);
            mIvConsilium        = (ImageView)itemView.findViewById(R.id.ivConsilium);
            mTvConsilium        = itemView.findViewById(R.id.tv_consilium);
            mLlAudio            = (LinearLayout)itemView.findViewById(R.id.llAudio);
            mIvEvent            = itemView.findViewById(R.id.ivEvent);
            mFrameLayoutSelect = itemView.findViewById(R.id.frameLayoutSelect);
            mFrameLayoutSelectMode = itemView.findViewById(R.id.frameLayoutSelectMode);
            mTvStatus = itemView.findViewById(R.id.tvStatus);

            mTvRecordToPediatricianOnDuty = itemView.findViewById(R.id.record_to_pediatrician_on_duty_txt);
            mTvRecordToTherapistOnDuty = itemView.findViewById(R.id.record_to_therapist_on_duty_txt);
            mTvRecordOntxt = itemView.findViewById(R.id.record_on_txt);
            mTvRecordOnDate = itemView.findViewById(R.id.record_on_date);
            mDateLayout = itemView.findViewById(R.id.date_layout);
        }

        /**
         * Changes only mFrameLayoutSelect. mFrameLayoutSelectMode is hidden by the bind only when
         * select mode is off, and is never shown by this class.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                mFrameLayoutSelect.setVisibility(View.VISIBLE);
            } else {
                mFrameLayoutSelect.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stores the activity and the flag; nothing else in this class changes when it is called.
     */
    public void setDemoParameters(Activity activity, boolean isDemoNewRequestShown) {
        mActivity = activity;
        this.mIsDemoNewRequestShown = isDemoNewRequestShown;
    }

    /**
     * The select mode and the cache helper given here cannot be changed later. The listener is set
     * separately and may stay null.
     */
    public ConsultationListAdapter(Context context, List<PSRequestListItemModel> consultationUserRequestsmArray, boolean modeSelected, BitmapCacheHelper cacheHelper) {
        mConsultationUserRequestsmArray = consultationUserRequestsmArray;
        mContext = context;
        mModeSelected = modeSelected;
        mCacheHelper = cacheHelper;
    }

    public void setOnAdapterRequestsClickedListener(OnAdapterRequestsClickedListener adapterRequestsClickedListener) {
        mAdapterRequestsClickedListener = adapterRequestsClickedListener;
    }

    /**
     * The view type argument is ignored because every row uses the same layout. Inflating with
     * attachToRoot false leaves it to RecyclerView to attach the view.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_request_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        mHolders.add(viewHolder);
        return viewHolder;
    }

    /**
     * Fills every field of a reused holder from the model at this position. Each view that a
     * branch may hide or change is reset first or set in every branch, so nothing from the last
     * item shown in the holder remains.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // получаем заявку
        final PSRequestListItemModel request = mConsultationUserRequestsmArray.get(position);
        // The holder keeps the model so that later code that has only the holder can reach the
        // request it shows.
        viewHolder.request = request;
        // Заголовок //
        viewHolder.mTvDate.setText(PSDateUtils.calendarToDateStringWithDots(PSDateUtils.dateStringToCalendar(request.Date)) + "  " + PSDateUtils.calendarToTimeString(request.Date));
        viewHolder.mTvHeader.setText(request.Subject);
        // Made visible again on every bind because the TECH_SUPPORT case hides it.
        viewHolder.mTvDoctorSpec.setVisibility(View.VISIBLE);

        // Тело заявки //
        if (request.IsAudioRequest) {
            // An audio request shows the audio row instead of the text. mTvContent keeps its old
            // text, but is hidden.
            viewHolder.mLlAudio.setVisibility(View.VISIBLE);
            viewHolder.mTvContent.setVisibility(View.GONE);
        } else {
            viewHolder.mLlAudio.setVisibility(View.GONE);
            viewHolder.mTvContent.setVisibility(View.VISIBLE);
            viewHolder.mTvContent.setText(request.Body);
        }
        // Hidden here and decided again by the status logic at the end of the method.
        viewHolder.mTvStatus.setVisibility(View.GONE);

        // All duty labels are reset before the doctor block, so a reused holder does not keep labels
        // from an earlier item.
        viewHolder.mTvRecordToTherapistOnDuty.setVisibility(View.GONE);
        viewHolder.mTvRecordToPediatricianOnDuty.setVisibility(View.GONE);
        viewHolder.mTvRecordOnDate.setVisibility(View.GONE);
        viewHolder.mTvRecordOntxt.setVisibility(View.GONE);
        viewHolder.mDateLayout.setVisibility(View.GONE);
        // Врач и аватарка //
        if (request.IsDoctor != null) {
            // IsDoctor is a nullable Boolean. null goes to the final else branch, which empties
            // the whole doctor block and skips the duty labels.
            if (request.IsDoctor) {
                viewHolder.mTvDoctorFio.setVisibility(View.VISIBLE);
                viewHolder.mTvDoctorSpec.setText(request.LastName);
                String fio;
                fio = String.format("%s %s", request.FirstName, request.MiddleName);
                viewHolder.mTvDoctorFio.setText(fio);
                // A null Sex counts as male, so only an explicit false picks the woman
                // placeholder.
                boolean isMale = request.Sex == null || request.Sex;

                // Аватарка врача
                if (request.AvatarUrl != null && !request.AvatarUrl.isEmpty()) {
                    // The placeholder is set before the view is handed to the cache helper.
                    viewHolder.mPsivDoctorAvatar.setPlaceholderResource(isMale ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                    mCacheHelper.putImageView(viewHolder.mPsivDoctorAvatar, request.AvatarUrl);
                } else {
                    // The view is detached from the cache helper before a local drawable is set,
                    // because a recycled holder may still be registered with an earlier item's
                    // URL.
                    mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                    viewHolder.mPsivDoctorAvatar.setImageResource(isMale ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                }
            } else {
                // Если заявка не адресована конкретному врачу, у доктора ставим специализацию
                if (request.SpecializationName != null) {
                    // The request has no chosen doctor but has a specialization. The
                    // specialization goes on the upper line, and the name is shortened by
                    // getShortFio.
                    viewHolder.mTvDoctorFio.setVisibility(View.VISIBLE);
                    viewHolder.mTvDoctorSpec.setText(request.SpecializationName);
                    String doctorFio = PSStringUtils.getShortFio(request.FirstName, request.MiddleName, request.LastName);
                    viewHolder.mTvDoctorFio.setText(doctorFio);
                    boolean isMale = request.Sex == null || request.Sex;

                    if (request.AvatarUrl != null && !request.AvatarUrl.isEmpty()) {
                        viewHolder.mPsivDoctorAvatar.setPlaceholderResource(isMale ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                        mCacheHelper.putImageView(viewHolder.mPsivDoctorAvatar, request.AvatarUrl);
                    } else {
                        mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                        viewHolder.mPsivDoctorAvatar.setImageResource(isMale ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                    }
                } else {
                    // There is neither a doctor nor a specialization name, so the row shows a
                    // stethoscope and no name. A TargetSpecializationId of null or 0 or less shows
                    // the generic request_any_spec text. For example, id 0 falls back to it, while
                    // id 7 shows TargetSpecializationTitle.
                    mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                    viewHolder.mTvDoctorFio.setVisibility(View.GONE);
                    viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_stethoscope);
                    if (request.TargetSpecializationId != null && request.TargetSpecializationId > 0) {
                        viewHolder.mTvDoctorSpec.setText(request.TargetSpecializationTitle);
                    }else{
                        viewHolder.mTvDoctorSpec.setText(mContext.getString(R.string.request_any_spec));
                    }
                }
            }
            // Duty labels are shown only when IsDoctor is non-null and
            // TargetDoctorSpecializationId is set. If the duty has no case here, all labels stay
            // hidden by the earlier reset.
            if (request.TargetDoctorSpecializationId != null){
                Duty duty = request.getDuty();
                switch (duty){
                    // The therapist and pediatrician duties show their label and the date layout.
                    // This switch does not fill the date layout's contents.
                    case THERAPIST:
                        viewHolder.mTvRecordToTherapistOnDuty.setVisibility(View.VISIBLE);
                        viewHolder.mDateLayout.setVisibility(View.VISIBLE);
                        break;
                    case PEDIATRICIAN:
                        viewHolder.mTvRecordToPediatricianOnDuty.setVisibility(View.VISIBLE);
                        viewHolder.mDateLayout.setVisibility(View.VISIBLE);
                        break;
                    // These duties show the slot time instead. SlotDate is parsed as ISO 8601 from
                    // index 0 and printed as dd.MM.yyyy HH:mm. A ParseException leaves the date
                    // text empty rather than stale.
                    case INFECTIONIST:
                    case UNKNOWN:
                    case GYNECOLOGIST:
                        viewHolder.mTvRecordOntxt.setVisibility(View.VISIBLE);
                        viewHolder.mTvRecordOnDate.setVisibility(View.VISIBLE);
                        try {
                            Date date = ISO8601Utils.parse(request.SlotDate, new ParsePosition(0));
                            viewHolder.mTvRecordOnDate.setText(PSDateUtils.dateToDateString(date, "dd.MM.yyyy HH:mm"));
                        }catch (ParseException e){
                            viewHolder.mTvRecordOnDate.setText("");
                            e.printStackTrace();
                        }
                        break;
                    case TECH_SUPPORT:
                        viewHolder.mTvHeader.setText(R.string.consultation_type_tech_support);
                        viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_create_consultation_on_duty_tech_support);
                        viewHolder.mTvDoctorSpec.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            // With no doctor information, the avatar is detached from the cache helper, the names
            // are hidden or cleared, and a stethoscope is shown.
            mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
            viewHolder.mTvDoctorFio.setVisibility(View.GONE);
            viewHolder.mTvDoctorSpec.setText("");
            viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_stethoscope);
        }
        // Both badges are set on every bind, so each can be shown or hidden independently of the
        // earlier doctor logic.
        setSecondOpinion(viewHolder, request.IsSecondOpinion);
        setConsilium(viewHolder, request.HasConsilium);

        setFont(viewHolder);
        // In select mode, only the row whose position equals mSelectedPosition is highlighted.
        // Every other row has its highlight hidden by setSelected(false).
        if (mModeSelected) {
            viewHolder.setSelected(mSelectedPosition == position);
        } else {
            viewHolder.mFrameLayoutSelect.setVisibility(View.GONE);
            viewHolder.mFrameLayoutSelectMode.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind and captures the request and position from that
        // bind. For example, if row 2 is selected and row 5 is clicked, rows 2 and 5 are both
        // notified and rebound, and only row 5 stays highlighted.
        viewHolder.mCvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAdapterRequestsClickedListener !=null){
                    mAdapterRequestsClickedListener.OnAdapterRequestsClicked(request);
                }
                if (mModeSelected) {
                    notifyItemChanged(mSelectedPosition);
                    mSelectedPosition = position;
                    notifyItemChanged(mSelectedPosition);
                }
            }
        });
        // Duty consultations hide the status for NO_PAYMENT, OPEN and UNKNOWN. Other consultations
        // hide it only for UNKNOWN. So OPEN is hidden on a duty request but shown with its title
        // and background on any other.
        final ConsultationStatus consultationStatus=request.getConsultationStatus();
        if(request.IsDuty){
            switch (consultationStatus){
                case NO_PAYMENT:
                case OPEN:
                case UNKNOWN:
                    viewHolder.mTvStatus.setVisibility(View.GONE);
                    break;
                default:;
                    viewHolder.mTvStatus.setText(consultationStatus.getTitleRes());
                    viewHolder.mTvStatus.setBackgroundResource(consultationStatus.getDrawableEndRes());
                    viewHolder.mTvStatus.setVisibility(View.VISIBLE);
            }
        }else{
            if(consultationStatus!= ConsultationStatus.UNKNOWN){
                viewHolder.mTvStatus.setText(consultationStatus.getTitleRes());
                viewHolder.mTvStatus.setBackgroundResource(consultationStatus.getDrawableEndRes());
                viewHolder.mTvStatus.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mTvStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads three typefaces from the app assets on every call, and the bind calls it once per row.
     * Header, audio, specialization, name, date and body each get a fixed weight.
     */
    private void setFont(ViewHolder viewHolder) {
        /* Create typefaces from the .otf font files */
        Typeface fontLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-light.otf");
        Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-regular.otf");
        Typeface fontMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-medium.otf");

        viewHolder.mTvHeader.setTypeface(fontMedium);
        viewHolder.mTvAudio.setTypeface(fontRegular);
        viewHolder.mTvDoctorSpec.setTypeface(fontLight);
        viewHolder.mTvDoctorFio.setTypeface(fontLight);
        viewHolder.mTvDate.setTypeface(fontLight);
        viewHolder.mTvContent.setTypeface(fontRegular);
    }

    /**
     * Shows or hides the consilium icon and its label together.
     */
    private void setConsilium(ViewHolder viewHolder, boolean hasConsilium) {
        if(hasConsilium){
            viewHolder.mIvConsilium.setVisibility(View.VISIBLE);
            viewHolder.mTvConsilium.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mIvConsilium.setVisibility(View.GONE);
            viewHolder.mTvConsilium.setVisibility(View.GONE);
        }
    }


    /**
     * Toggles only the second-opinion icon, which has no text label.
     */
    private void setSecondOpinion(ViewHolder viewHolder, boolean isSecondOpinion) {
        if(isSecondOpinion){
            viewHolder.mIvSecondOpinion.setVisibility(View.VISIBLE);
        }else {
            viewHolder.mIvSecondOpinion.setVisibility(View.GONE);
        }
    }

    /**
     * The size is read from the shared list on each call, so it follows changes made by the
     * caller.
     */
    @Override
    public int getItemCount() {
        return mConsultationUserRequestsmArray.size();
    }

    /**
     * Receives the clicked model rather than its position. The call happens before any selection
     * change.
     */
    public interface OnAdapterRequestsClickedListener {
        void OnAdapterRequestsClicked(PSRequestListItemModel itemModel);
    }

    public interface OnHolderWithActiveStatusVisible {
        void onHolderWithStatusVisible(ViewHolder holder);
    }
}
