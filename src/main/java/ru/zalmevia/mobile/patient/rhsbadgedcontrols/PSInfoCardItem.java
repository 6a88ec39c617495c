/*
 * Row view that shows a date, status, header, countdown timer, one person (doctor or patient) with
 * an avatar, and consilium and second-opinion icons. PSInfoCard uses it both as the card header
 * and as each consilium member row. init inflates the row into this view, blanks the texts and
 * hides the timer. setDoctor and setPatient store the person's ids in fields, and the avatar click
 * listener reads those fields when tapped and reports to OnPSInfoCardItemListener. setIsDoctorCard
 * turns off the request-level parts for member rows.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus;

public class PSInfoCardItem extends LinearLayout {

    private Context mContext;

    private ImageView mIvDate;
    private TextView mTvDate;
    private TextView mTvStatus;
    private TextView mTvHeader;

    private LinearLayout mLlTimer;
    private PSTimer mPsTimer;

    private TextView mTvDoctorFio;
    private TextView mTvDoctorSpec;

    private PSImageView mPsivAvatar;
    private ImageView mIvConsilium;
    private ImageView mIvSecondOpinion;

    private OnPSInfoCardItemListener mOnPSInfoCardItemListener;
    /**
     * Read at click time rather than captured, so the ids from the latest setDoctor or setPatient
     * call are the ones reported.
     */
    private long mDoctorId;
    private long mDoctorSpecId;
    private long mPatientId;

    public void setOnPSInfoCardItemListener(OnPSInfoCardItemListener mOnPSInfoCardItemListener) {
        this.mOnPSInfoCardItemListener = mOnPSInfoCardItemListener;
    }

    public interface OnPSInfoCardItemListener {
        void OnDoctorClick(long doctorId, long docSpecId);
        void OnPatientClick(long patientId);
    }

    public PSInfoCardItem(Context context) {
        super(context);
        init(context);
    }

    public PSInfoCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSInfoCardItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {
            // Inflated without a parent, so the inflated view has no layout params of its own;
            // width match-parent and height wrap-content are set by hand before adding it.
            View v = inflate(context, R.layout.view_info_card_item, null);
            int w = LayoutParams.MATCH_PARENT;
            int h = LayoutParams.WRAP_CONTENT;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
            v.setLayoutParams(lp);
            addView(v);

            mIvDate = (ImageView) v.findViewById(R.id.ivDate);
            mTvDate = (TextView) v.findViewById(R.id.tvDate);
            // Texts start empty so nothing is shown until the setters fill them.
            mTvDate.setText("");
            mTvStatus = (TextView) v.findViewById(R.id.tvStatus);
            mTvStatus.setText("");
            mTvHeader = (TextView) v.findViewById(R.id.tvHeader);
            mTvHeader.setText("");
            mTvDoctorFio = (TextView) v.findViewById(R.id.tvDoctorFIO);
            mTvDoctorFio.setText("");
            mTvDoctorSpec = (TextView) v.findViewById(R.id.tvDoctorSpec);
            mTvDoctorSpec.setText("");
            mPsivAvatar = (PSImageView) v.findViewById(R.id.psivAvatar);
            mIvConsilium = (ImageView) v.findViewById(R.id.ivConsilium);
            mIvSecondOpinion = (ImageView) v.findViewById(R.id.ivSecondOpinion);
            mLlTimer = (LinearLayout) v.findViewById(R.id.llTimer);
            // Hidden until setTimer is given a positive number of seconds.
            mLlTimer.setVisibility(GONE);
            mPsTimer = (PSTimer) v.findViewById(R.id.psTimer);
        }
    }

    public void setStatus(int status) {
        setStatus(status, true);
    }

    public void setStatus(int status, boolean isVisible) {
        // An UNKNOWN status becomes INVISIBLE and keeps its space whatever isVisible says; a known
        // status with isVisible false becomes GONE instead.
        ConsultationStatus consultationStatus = ConsultationStatus.from(status);
        if (consultationStatus == ConsultationStatus.UNKNOWN) {
            mTvStatus.setVisibility(INVISIBLE);
        } else {
            mTvStatus.setTextColor(Color.WHITE);
            mTvStatus.setText(consultationStatus.getTitleRes());
            mTvStatus.setBackgroundResource(consultationStatus.getDrawableStartRes());
            mTvStatus.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * @param timeSec - время в секундах, 0 и меньше не будет отображаться
     * */
    public void setTimer(int timeSec, PSTimer.TimerEvent onTimerFinish) {
        if (timeSec <= 0) {
            mLlTimer.setVisibility(GONE);
        } else {
            // Theme, listener, text and time are all set before start.
            mLlTimer.setVisibility(VISIBLE);
            mPsTimer.setTheme("patientApp");
            mPsTimer.setTimerListener(onTimerFinish);
            mPsTimer.setTextResource(R.string.request_timer_message);
            mPsTimer.setTime(timeSec);
            mPsTimer.start();
        }
    }

    public void setHeader(String header) {
        if (header == null || header.isEmpty()) {
            mTvHeader.setVisibility(GONE);
        } else {
            mTvHeader.setText(header);
            mTvHeader.setVisibility(VISIBLE);
        }
    }

    /**
     * True hides the date, status, header, consilium icon and date icon, while false shows all
     * five, which overrides any earlier hiding such as an UNKNOWN status.
     */
    public void setIsDoctorCard(boolean v) {
        int visibility = v ? GONE : VISIBLE;
        mTvDate.setVisibility(visibility);
        mTvStatus.setVisibility(visibility);
        mTvHeader.setVisibility(visibility);
        mIvConsilium.setVisibility(visibility);
        mIvDate.setVisibility(visibility);
    }

    public void setConsilium(boolean isConsilium) {
        // Null-checked because the field stays null in edit mode.
        if (mIvConsilium != null) {
            mIvConsilium.setVisibility(isConsilium ? VISIBLE : GONE);
        }
    }

    public void setSecondOpinion(boolean v) {
        if (mIvSecondOpinion != null) {
            // With the consilium icon visible, the second-opinion icon moves from the parent's end
            // to just before it so both fit. The cast requires a RelativeLayout parent, and the
            // moved rule stays in place after later calls.
            if (mIvConsilium != null && mIvConsilium.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvSecondOpinion.getLayoutParams();
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                lp.addRule(RelativeLayout.START_OF, R.id.ivConsilium);
                mIvSecondOpinion.setLayoutParams(lp);
            }
            mIvSecondOpinion.setVisibility(v ? VISIBLE : GONE);
        }
    }

    public void setDate(String text) {
        mTvDate.setText(text);
    }

    public void setDateVisible(boolean visible){
        mIvDate.setVisibility(visible ? VISIBLE : GONE);
        mTvDate.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAvatarVisibility(boolean isVisible) {
        mPsivAvatar.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setDoctor(long doctorId, long doctorSpecId, String fio, String spec, String photoId, Boolean sex) {
        setDoctor(doctorId, doctorSpecId, fio, spec, photoId, sex, false);
    }

    public void setDoctor(long doctorId, long doctorSpecId, String fio, String spec, String photoId, Boolean sex, boolean isTechSupportDoctor) {
        mDoctorId = doctorId;
        mDoctorSpecId = doctorSpecId;

        // An empty or null name hides the name, the specialisation and the avatar, but the ids
        // above are still stored.
        if (fio == null || fio.isEmpty()) {
            mTvDoctorFio.setVisibility(GONE);
            mTvDoctorSpec.setVisibility(GONE);
            mPsivAvatar.setVisibility(GONE);
        } else {
            mTvDoctorFio.setText(fio);
            mTvDoctorSpec.setText(spec);
            // Avatar choice order: tech-support drawable, then the URL, then sex false for the
            // woman drawable, with true or null falling back to the man drawable.
            if (isTechSupportDoctor) {
                mPsivAvatar.setImageResource(R.drawable.ic_create_consultation_on_duty_tech_support);
            } else if (photoId != null && !photoId.isEmpty()){
                mPsivAvatar.setImageFromUrl(photoId, false, 0, true, true);
            }
            else if (sex != null && !sex ) {
                mPsivAvatar.setImageResource(R.drawable.ic_obr_list_avatar_woman);
            }
            else {
                mPsivAvatar.setImageResource(R.drawable.ic_obr_list_avatar_man);
            }
            // A new listener replaces the earlier one on each call and reports the stored doctor
            // ids.
            mPsivAvatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnPSInfoCardItemListener != null)
                        mOnPSInfoCardItemListener.OnDoctorClick(mDoctorId, mDoctorSpecId);
                }
            });
            mTvDoctorFio.setVisibility(VISIBLE);
            // Tech-support entries show only the name, without a specialisation line.
            mTvDoctorSpec.setVisibility(isTechSupportDoctor ? GONE : VISIBLE);
            mPsivAvatar.setVisibility(VISIBLE);
        }
    }

    public void setPatient(long patientId, String fio, String doctorSpec, String generation, String photoId, int sex) {
        mPatientId = patientId;
        // Nulls become empty strings so that "null" never appears in the joined text; an empty
        // doctorSpec with a non-empty generation gives text that starts with a space.
        if (fio == null) {
            fio = "";
        }
        if (doctorSpec == null) {
            doctorSpec = "";
        }
        if (generation == null) {
            generation = "";
        }
        mTvDoctorFio.setText(fio);
        // The specialisation view takes the name view's color, typeface and pixel size, and keeps
        // that styling if the row is later reused with setDoctor.
        mTvDoctorSpec.setTextColor(mTvDoctorFio.getTextColors().getDefaultColor());
        mTvDoctorSpec.setTypeface(mTvDoctorFio.getTypeface());
        float size = mTvDoctorFio.getTextSize();
        mTvDoctorSpec.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Соединяем doctorSpec и generation через пробел
        mTvDoctorSpec.setText(generation.isEmpty() ? doctorSpec : doctorSpec + " " + generation);
        mPsivAvatar.setVisibility(VISIBLE);
        if (photoId != null && !photoId.isEmpty()){
            mPsivAvatar.setImageFromUrl(photoId, false, 0, true, true);
        }
        else if (sex == 1 ) {
            mPsivAvatar.setImageResource(R.drawable.ic_obr_list_avatar_man);
        }
        else {
            mPsivAvatar.setImageResource(R.drawable.ic_obr_list_avatar_woman);
        }
        // Replaces any doctor listener, so avatar taps now report the stored patient id.
        mPsivAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPSInfoCardItemListener != null)
                    mOnPSInfoCardItemListener.OnPatientClick(mPatientId);
            }
        });
        mTvDoctorFio.setVisibility(VISIBLE);
        mTvDoctorSpec.setVisibility(VISIBLE);
    }
}
