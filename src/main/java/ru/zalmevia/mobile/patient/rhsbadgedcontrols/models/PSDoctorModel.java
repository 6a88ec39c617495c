/*
 * Holds one doctor's profile data, built from a DoctorProfileWithSpecialization response. The
 * constructor derives a shortened name, a fallback avatar drawable and a PSDoctorSpecModel from
 * the response, then hands every value to initFields, which assigns the public fields. The
 * selected date and time do not come from the response; they stay null until callers set them
 * through the setters.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.AvailableSlotsModelResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.CallSettings;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class PSDoctorModel implements Serializable {
    public long mDoctorId;
    public String mDoctorName;
    public String mAbout;
    public Boolean mSex;
    public int mAvatartListResourceId;
    public PSDoctorSpecModel psDoctorSpecModel;
    public String mAvatartListUrl;
    public Boolean mIsFavorite;
    public Boolean mIsOnline;
    public long mOnlineStatusId;
    public CallSettings mCallSettings;

    /**
     * True only when mOnlineStatusId equals 2 and mIsOnline is true; mIsOnline is unboxed only
     * after the status check passes, so it must be non-null whenever the status id is 2.
     */
    public boolean isBusy() {
        return mOnlineStatusId == 2 && mIsOnline;
    }

    public long mTariff;
    public List<AvailableSlotsModelResponse> mSlots;
    /**
     * Boxed Long copied from the response, so it may hold null.
     */
    public Long mClosestSlot;

    /**
     * Written only by setSelectedDate and setSelectedTime; the constructor leaves both null.
     */
    private Date mSelectedDate;
    private Date mSelectedTime;

    public PSDoctorModel(DoctorProfileWithSpecialization doctorProfile) {

        // The name parts go to PSStringUtils.getShortFio in first, middle, last order.
        String doctorName = PSStringUtils.getShortFio(doctorProfile.FirstName, doctorProfile.MiddleName, doctorProfile.LastName);
        long idDoctor = doctorProfile.PersonId;
        // Picks a local drawable only when AvatarUrl is empty: Sex null or true gives the man
        // avatar, and false gives the woman avatar. A non-empty URL yields -1 alongside the URL
        // kept in mAvatartListUrl. AvatarUrl must be non-null, since isEmpty is called on it.
        int imageDoctorResourceId = doctorProfile.AvatarUrl.isEmpty() ? (doctorProfile.Sex == null ? R.drawable.ic_fam_avatar_man_big : doctorProfile.Sex ? R.drawable.ic_fam_avatar_man_big : R.drawable.ic_family_avatar_woman_big ) : -1;
        String about = doctorProfile.About;
        // Requires a non-null Specialization; the documents list is always null for models built
        // here.
        PSDoctorSpecModel psDoctorSpecModel = new PSDoctorSpecModel(
                doctorProfile.Specialization.Id,
                doctorProfile.Specialization.SpecializationId,
                doctorProfile.Specialization.Name,
                doctorProfile.Specialization.Qualification,
                doctorProfile.Specialization.getIsFavorite(),
                doctorProfile.Specialization.Experience,
                doctorProfile.Specialization.ClosedRequestsCount,
                null
        );
        String avatarUrl = doctorProfile.AvatarUrl;
        Boolean isFavorite = doctorProfile.IsFavorite;
        Boolean isOnline = doctorProfile.IsOnline;
        long onlineStatusId = doctorProfile.OnlineStatusId;
        CallSettings callSettings = doctorProfile.CallSettings;

        // Argument order must match the initFields parameter list; neighbours share types (about
        // and avatarUrl are both String, isFavorite and isOnline both Boolean), so a swap would
        // still compile.
        initFields(doctorName, idDoctor, imageDoctorResourceId, about, doctorProfile.Sex, psDoctorSpecModel, avatarUrl, isFavorite, isOnline, onlineStatusId, callSettings, doctorProfile.Tariff, doctorProfile.Slots, doctorProfile.ClosestSlot);
    }

    private void initFields(String doctorName, long idDoctor, int imageDoctorResourceId, String about, Boolean sex, PSDoctorSpecModel psDoctorSpecModel, String avatarUrl, Boolean isFavorite, Boolean isOnline, long onlineStatusId, CallSettings callSettings, long tariff, List<AvailableSlotsModelResponse> slots, Long closestSlot) {
        this.mDoctorName = doctorName;
        this.mDoctorId = idDoctor;
        this.mAvatartListResourceId = imageDoctorResourceId;
        this.mAvatartListUrl = avatarUrl;
        this.mAbout = about;
        this.mSex = sex;
        this.psDoctorSpecModel = psDoctorSpecModel;
        this.mIsFavorite = isFavorite;
        this.mIsOnline = isOnline;
        this.mOnlineStatusId = onlineStatusId;
        this.mCallSettings = callSettings;
        this.mTariff = tariff;
        this.mSlots = slots;
        this.mClosestSlot = closestSlot;
    }

    public void setSelectedDate(Date selectedDate) {
        this.mSelectedDate = selectedDate;
    }

    public void setSelectedTime(Date selectedTime) {
        this.mSelectedTime = selectedTime;
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    public Date getSelectedTime() {
        return mSelectedTime;
    }
}
