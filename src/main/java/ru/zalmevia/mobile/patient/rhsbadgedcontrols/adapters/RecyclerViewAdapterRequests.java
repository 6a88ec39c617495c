/*
 * Binds a list of request items to cards in a RecyclerView, one row per entry of the list passed
 * to the constructor. onCreateViewHolder inflates each row and records its holder in mHolders.
 * onBindViewHolder fills the date, subject, body or audio strip, doctor block, duty labels, badges
 * and status from one PSRequestListItemModel. Avatars go through the shared BitmapCacheHelper,
 * which every bind path calls. In select mode, mSelectedPosition is shared between the click
 * listener and binding: a click updates it and redraws the old and new rows, and binding shows the
 * selection frame only on the matching row.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters;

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

public class RecyclerViewAdapterRequests extends RecyclerView.Adapter<RecyclerViewAdapterRequests.ViewHolder> {

    /**
     * Every holder created in onCreateViewHolder is appended here. Nothing in this class removes
     * entries, so the list grows with each holder the RecyclerView creates.
     */
    private ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private static final String TAG = "RecyclerViewAdapterRequests";
    private AdapterGetValue mAdapterGetValue;
    /**
     * Only the reference is stored, so getItemCount and onBindViewHolder read the caller's live
     * list. If the caller changes the list, it has to notify the adapter itself.
     */
    private List<PSRequestListItemModel> mConsultationUserRequestsmArray;

    private Context mContext;
    private BitmapCacheHelper mCacheHelper;
    private Activity mActivity;
    /**
     * -1 means no row is selected: bind positions start at 0, so no row matches until a click sets
     * a real position.
     */
    private int mSelectedPosition = -1;
    /**
     * Chosen at construction. When false, binding hides both selection frames and clicks never
     * change mSelectedPosition.
     */
    private boolean mModeSelected;

    private OnAdapterRequestsClickedListener mAdapterRequestsClickedListener;
    private boolean mIsDemoNewRequestShown;

    /**
     * Constructor
     *
     * @param context                            Global application context
     * @param consultationUserRequestsArrayList  Requests shown in the list
     */
    public RecyclerViewAdapterRequests(Context context, List<PSRequestListItemModel> consultationUserRequestsArrayList, AdapterGetValue adapterGetValue,
                                       boolean isModeSelect, final BitmapCacheHelper bitmapCacheHelper) {
        mConsultationUserRequestsmArray = consultationUserRequestsArrayList;
        mContext = context;
        mModeSelected = isModeSelect;
        this.mAdapterGetValue = adapterGetValue;
        this.mCacheHelper = bitmapCacheHelper;
    }

    /**
     * Returns the adapter's own list, not a copy, so callers see holders added later.
     */
    public ArrayList<ViewHolder> getHolders() {
        return mHolders;
    }

    public void setDemoParameters(Activity activity, boolean isNewRequestDemoShowIsRunning) {
        mActivity = activity;
        mIsDemoNewRequestShown = isNewRequestDemoShowIsRunning;
    }

    public void setOnAdapterRequestsClickedListener(OnAdapterRequestsClickedListener onAdapterRequestsClickedListener) {
        mAdapterRequestsClickedListener = onAdapterRequestsClickedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_request_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        mHolders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        // The holder keeps the model it was last bound to, which code outside this method can read
        // through the public field.
        final PSRequestListItemModel request = mConsultationUserRequestsmArray.get(i);
        viewHolder.request = request;
        Date date = null;
        // The date part comes from parsing request.Date into a calendar and printing it with dots.
        // The time part is taken from the same raw string, and two spaces separate the two parts.
        viewHolder.mTvDate.setText(PSDateUtils.calendarToDateStringWithDots(PSDateUtils.dateStringToCalendar(request.Date))
                + "  " +
                PSDateUtils.calendarToTimeString(request.Date));

        viewHolder.mTvHeader.setText(request.Subject);

        // Reset to visible on every bind because the TECH_SUPPORT case hides it, and a recycled
        // holder would otherwise keep it hidden for a later row.
        viewHolder.mTvDoctorSpec.setVisibility(View.VISIBLE);
        if (request.IsAudioRequest) {
            viewHolder.mLlAudio.setVisibility(View.VISIBLE);
            viewHolder.mTvContent.setVisibility(View.GONE);

        } else {
            viewHolder.mLlAudio.setVisibility(View.GONE);
            viewHolder.mTvContent.setVisibility(View.VISIBLE);
            viewHolder.mTvContent.setText(request.Body);
        }


        // The status and all duty-related views start hidden so that a recycled holder does not
        // carry over labels from its previous row. The branches below re-show only what applies to
        // this request.
        viewHolder.mTvStatus.setVisibility(View.GONE);

        viewHolder.mTvRecordToTherapistOnDuty.setVisibility(View.GONE);
        viewHolder.mTvRecordToPediatricianOnDuty.setVisibility(View.GONE);
        viewHolder.mTvRecordOnDate.setVisibility(View.GONE);
        viewHolder.mTvRecordOntxt.setVisibility(View.GONE);
        viewHolder.mDateLayout.setVisibility(View.GONE);
        // When IsDoctor is null, the doctor and avatar views are cleared and no duty views are
        // shown on this bind.
        if (request.IsDoctor != null) {
            // For a doctor, LastName goes into the specialization line and "FirstName MiddleName"
            // into the name line.
            if (request.IsDoctor == true) {
                viewHolder.mTvDoctorFio.setVisibility(View.VISIBLE);
                viewHolder.mTvDoctorSpec.setText(request.LastName);
                viewHolder.mTvDoctorFio.setText(String.format("%s %s", request.FirstName, request.MiddleName));

                // Only an explicit false selects the female avatar; both null and true keep the
                // male one.
                boolean sex = true;//По умолчанию мужской
                if (request.Sex != null && request.Sex == false) {
                    sex = false;
                }

                // With a URL, the gender placeholder is set first and the cache helper then loads
                // the image into the view. With no URL, the view is unregistered from the helper
                // before a fixed drawable is set, so it no longer follows the URL of an earlier
                // row.
                if (request.AvatarUrl != null && !request.AvatarUrl.isEmpty()) {
                    viewHolder.mPsivDoctorAvatar.setPlaceholderResource(sex ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                    mCacheHelper.putImageView(viewHolder.mPsivDoctorAvatar, request.AvatarUrl);
                } else {
                    mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                    viewHolder.mPsivDoctorAvatar.setImageResource(sex ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                }

            } else {



                // The non-doctor case with a specialization name shows that name plus a short name
                // built by PSStringUtils.getShortFio from the three name parts. The avatar logic
                // matches the doctor branch.
                if (request.SpecializationName != null) {
                    viewHolder.mTvDoctorFio.setVisibility(View.VISIBLE);
                    viewHolder.mTvDoctorSpec.setText(request.SpecializationName);
                    viewHolder.mTvDoctorFio.setText(PSStringUtils.getShortFio(request.FirstName, request.MiddleName, request.LastName));

                    boolean sex = true;
                    if (request.Sex != null && request.Sex == false) {
                        sex = false;
                    }

                    if (request.AvatarUrl != null && !request.AvatarUrl.isEmpty()) {
                        viewHolder.mPsivDoctorAvatar.setPlaceholderResource(sex ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                        mCacheHelper.putImageView(viewHolder.mPsivDoctorAvatar, request.AvatarUrl);
                    } else {
                        mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                        viewHolder.mPsivDoctorAvatar.setImageResource(sex ? R.drawable.ic_fam_avatar_man_small : R.drawable.ic_fam_avatar_woman_small);
                    }

                } else {
                    // With no specialization name, the name line is hidden and a stethoscope icon
                    // is used. The specialization line shows TargetSpecializationTitle only when
                    // TargetSpecializationId is above 0; a null or 0 id shows the generic
                    // request_any_spec string.
                    mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
                    viewHolder.mTvDoctorFio.setVisibility(View.GONE);
                    viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_stethoscope);
                    if (request.TargetSpecializationId != null && request.TargetSpecializationId > 0) {
                        viewHolder.mTvDoctorSpec.setText(request.TargetSpecializationTitle);
                    } else {
                        viewHolder.mTvDoctorSpec.setText(mContext.getString(R.string.request_any_spec));
                    }

                }
            }
            // Duty labels are added only when TargetDoctorSpecializationId is present. getDuty's
            // result then picks which extra views appear.
            if(request.TargetDoctorSpecializationId != null) {
                Duty duty = request.getDuty();
                switch (duty){
                    // Therapist and pediatrician each show their own "on duty" label together with
                    // the shared date layout.
                    case THERAPIST:
                        viewHolder.mTvRecordToTherapistOnDuty.setVisibility(View.VISIBLE);
                        viewHolder.mDateLayout.setVisibility(View.VISIBLE);
                        break;
                    case PEDIATRICIAN:
                        viewHolder.mTvRecordToPediatricianOnDuty.setVisibility(View.VISIBLE);
                        viewHolder.mDateLayout.setVisibility(View.VISIBLE);
                        break;
                    // Overrides the header, the avatar and the specialization visibility that were
                    // set above, so this case must stay after the doctor block.
                    case TECH_SUPPORT:
                       viewHolder.mTvHeader.setText(R.string.consultation_type_tech_support);
                       viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_create_consultation_on_duty_tech_support);
                       viewHolder.mTvDoctorSpec.setVisibility(View.GONE);
                       break;
                    // UNKNOWN falls through to the INFECTIONIST and GYNECOLOGIST handling, so all
                    // three show the "record on" label and slot date.
                    case UNKNOWN:
                        //Проверяем имеем ли мы дату записи и если да то показываем
                    case INFECTIONIST:
                    case GYNECOLOGIST:
                        viewHolder.mTvRecordOntxt.setVisibility(View.VISIBLE);
                        viewHolder.mTvRecordOnDate.setVisibility(View.VISIBLE);
                        // A missing SlotDate, or one that ISO8601Utils fails to parse, leaves the
                        // date text empty while the label stays visible. A parsed value is printed
                        // as dd.MM.yyyy HH:mm.
                        if (request.SlotDate == null) {
                            viewHolder.mTvRecordOnDate.setText("");
                        } else {
                            try {
                                date = ISO8601Utils.parse(request.SlotDate, new ParsePosition(0));
                                viewHolder.mTvRecordOnDate.setText(PSDateUtils.dateToDateString(date, "dd.MM.yyyy HH:mm"));
                            } catch (ParseException ex) {
                                viewHolder.mTvRecordOnDate.setText("");
                                ex.printStackTrace();
                            }
                        }
                        break;
                    // Any other Duty value adds no extra views.
                    default:
                        break;
                }
            }
        } else {
            mCacheHelper.clearAndUnregister(viewHolder.mPsivDoctorAvatar);
            viewHolder.mTvDoctorFio.setVisibility(View.GONE);
            viewHolder.mTvDoctorSpec.setText("");
            viewHolder.mPsivDoctorAvatar.setImageResource(R.drawable.ic_stethoscope);
        }
        // Both badges are set on every bind, so a recycled row always reflects the current
        // request.
        setSecondOpinion(viewHolder, request.IsSecondOpinion);
        setConsilium(viewHolder, request.HasConsilium);

        // Runs on every bind, and setFont loads three typefaces from assets each time.
        setFont(viewHolder);
        // In select mode, only the row whose bind position equals mSelectedPosition shows the
        // frame. setSelected never touches mFrameLayoutSelectMode, so that view keeps its layout
        // state in this mode.
        if (mModeSelected) {
            viewHolder.setSelected(mSelectedPosition == i);
        } else {
            viewHolder.mFrameLayoutSelect.setVisibility(View.GONE);
            viewHolder.mFrameLayoutSelectMode.setVisibility(View.GONE);
        }
        // A new listener is attached on each bind and captures this bind's request, so the
        // listener receives the model currently shown.
        viewHolder.mCvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAdapterRequestsClickedListener != null) {
                    // The external listener runs before any selection change, and it runs in both
                    // modes.
                    mAdapterRequestsClickedListener.OnAdapterRequestsClicked(request);
                }
                if (mModeSelected) {
                    // The position is read at click time rather than using the bind index i, which
                    // can be stale after items move. NO_POSITION clicks are ignored. Example: with
                    // row 2 selected, a click on row 5 redraws row 2 without the frame, stores 5,
                    // then redraws row 5 with it.
                    int position = viewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        notifyItemChanged(mSelectedPosition);
                        mSelectedPosition = position;
                        notifyItemChanged(mSelectedPosition);
                    }
                }
            }
        });

        // The status badge depends on IsDuty. For duty requests, NO_PAYMENT, UNKNOWN and OPEN stay
        // hidden; for all other requests only UNKNOWN is hidden. Every visible status takes its
        // text and background from the ConsultationStatus value.
        ConsultationStatus consultationStatus = request.getConsultationStatus();
        if(request.IsDuty) {
            switch (consultationStatus){
                case NO_PAYMENT:
                case UNKNOWN:
                case OPEN:
                    //Ничего бы вообще не показываем
                    viewHolder.mTvStatus.setVisibility(View.GONE);
                break;

                default:
                    // Without a break, this is the last case and simply ends the switch.
                    viewHolder.mTvStatus.setText(consultationStatus.getTitleRes());
                    viewHolder.mTvStatus.setBackgroundResource(consultationStatus.getDrawableEndRes());
                    viewHolder.mTvStatus.setVisibility(View.VISIBLE);
            }
        } else {
            if(consultationStatus == ConsultationStatus.UNKNOWN) {
                viewHolder.mTvStatus.setVisibility(View.GONE);
            } else {
                viewHolder.mTvStatus.setText(consultationStatus.getTitleRes());
                viewHolder.mTvStatus.setBackgroundResource(consultationStatus.getDrawableEndRes());
                viewHolder.mTvStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies custom fonts to list rows.
     *
     * @param viewHolder Holder of the current element
     */
    private void setFont(ViewHolder viewHolder) {
        // Three typefaces are created from asset files on each call, and the six text views get
        // one of them each.
        Typeface typefaceLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-light.otf");
        Typeface typefaceRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-regular.otf");
        Typeface typefaceMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-medium.otf");

        viewHolder.mTvHeader.setTypeface(typefaceMedium);
        viewHolder.mTvAudio.setTypeface(typefaceRegular);
        viewHolder.mTvDoctorSpec.setTypeface(typefaceLight);
        viewHolder.mTvDoctorFio.setTypeface(typefaceLight);
        viewHolder.mTvDate.setTypeface(typefaceLight);
        viewHolder.mTvContent.setTypeface(typefaceRegular);
    }

    /**
     * Set the Consilium icon to item
     * @param hasConsilium whether the request has a consilium
     * @param viewHolder holder of the current element
     */
    private void setConsilium(final RecyclerViewAdapterRequests.ViewHolder viewHolder, final boolean hasConsilium) {

        // The icon and its caption are always shown or hidden together.
        if (hasConsilium) {
            viewHolder.mIvConsilium.setVisibility(View.VISIBLE);
            viewHolder.mTvConsilium.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mIvConsilium.setVisibility(View.GONE);
            viewHolder.mTvConsilium.setVisibility(View.GONE);
        }
    }

    private void setSecondOpinion(final RecyclerViewAdapterRequests.ViewHolder viewHolder, final boolean isSecondOpinion) {

        // Only the icon is toggled; there is no caption here, unlike the consilium badge.
        if (isSecondOpinion) {
            viewHolder.mIvSecondOpinion.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mIvSecondOpinion.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so the list has to be non-null from construction
        // onward.
        return mConsultationUserRequestsmArray.size();
    }

    public interface OnAdapterRequestsClickedListener {
        /**
         * Receives the model of the clicked row, before any selection redraw.
         */
        void OnAdapterRequestsClicked(PSRequestListItemModel request);
    }

    public interface AdapterGetValue {
        String getSpecialization(long specializationId);
    }

    public interface OnHolderWithActiveStatusVisible {
        void onHolderWithStatusVisible(ViewHolder holder);
    }


    /**
     * Holds the views of one row, looked up once in the constructor. Bind code then sets the text,
     * visibility and images on these fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Elements of the request list item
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
        public TextView mTvRecordToPediatricianOnDuty;
        public TextView mTvRecordToTherapistOnDuty;
        public TextView mTvRecordOntxt;
        public TextView mTvRecordOnDate;
        public LinearLayout mDateLayout;

        public CardView mCvItem;
        public PSRequestListItemModel request;

        /**
         * The casts depend on each id in view_request_list_item being the matching view type. A
         * PSImageView is needed for the avatar because bind calls setPlaceholderResource on it.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            mCvItem = (CardView) itemView.findViewById(R.id.cvItem);
            mTvHeader = (TextView) itemView.findViewById(R.id.tvHeader);
            mTvContent = (TextView) itemView.findViewById(R.id.tvContent);
            mTvDoctorSpec = (TextView) itemView.findViewById(R.id.tvDoctorSpec);
            mTvDoctorFio = (TextView) itemView.findViewById(R.id.tvDoctorFIO);
            mTvDate = (TextView) itemView.findViewById(R.id.tvDate);
            mTvAudio = (TextView) itemView.findViewById(R.id.tvAudio);
            mIvAudio = (ImageView) itemView.findViewById(R.id.ivAudio);
            mPsivDoctorAvatar = (PSImageView) itemView.findViewById(R.id.psivAvatar);
            mIvSecondOpinion = (ImageView) itemView.findViewById(R.id.ivSecondOpinion);
            mIvConsilium = (ImageView) itemView.findViewById(R.id.ivConsilium);
            mTvConsilium = (TextView) itemView.findViewById(R.id.tv_consilium);
            mLlAudio = (LinearLayout) itemView.findViewById(R.id.llAudio);
            mTvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            mIvEvent = (ImageView) itemView.findViewById(R.id.ivEvent);
            mFrameLayoutSelect = (FrameLayout) itemView.findViewById(R.id.frameLayoutSelect);
            mFrameLayoutSelectMode = (FrameLayout) itemView.findViewById(R.id.frameLayoutSelectMode);
            mTvRecordToPediatricianOnDuty = (TextView) itemView.findViewById(R.id.record_to_pediatrician_on_duty_txt);
            mTvRecordToTherapistOnDuty = (TextView) itemView.findViewById(R.id.record_to_therapist_on_duty_txt);
            mTvRecordOntxt = (TextView) itemView.findViewById(R.id.record_on_txt);
            mTvRecordOnDate = (TextView) itemView.findViewById(R.id.record_on_date);
            mDateLayout = (LinearLayout) itemView.findViewById(R.id.date_layout);
        }

        /**
         * Shows or hides only the selection frame. Callers pass whether this row is the selected
         * position.
         */
        public void setSelected(boolean isVisible) {

            if (isVisible) {
                mFrameLayoutSelect.setVisibility(View.VISIBLE);
            } else {
                mFrameLayoutSelect.setVisibility(View.GONE);
            }
        }
    }
}
