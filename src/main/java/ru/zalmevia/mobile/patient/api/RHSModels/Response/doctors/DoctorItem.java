/*
 * Immutable record of one doctor list entry: ids, name, specializations as both one string and a
 * list, avatar, audience flags, call options, price, rating, experience and clinic details.
 * Everything is set in a single constructor and read through getters. The only derived value comes
 * from getClosestSlotDate, which turns the stored seconds count into a Date.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors;

import java.util.Date;
import java.util.List;

import ru.zalmevia.mobile.patient.data.network.response.doctor.SpecializationItem;

public class DoctorItem {
    private final long doctorId;
    private final long doctorSpecializationId;
    private final String fullName;
    private final String specializations;
    private final List<SpecializationItem> specializationList;
    private final String avatarUrl;
    private final boolean hasFFG;
    private final boolean forChildren;
    private final boolean forAdults;
    private final boolean isFavourite;
    private final boolean allowAudio;
    private final boolean allowVideo;
    private final long price;

    private final String clinicName;

    private final float rating;
    private final String experience;
    /**
     * closestSlot is boxed and may be null. getClosestSlot returns it unchanged, while
     * getClosestSlotDate unboxes it and throws NullPointerException on null.
     */
    private final Long closestSlot;
    private final String clinicId;
    private final String clinicAddress;

    /**
     * The constructor takes nineteen positional arguments, including six boolean flags in a row
     * and several Strings and longs. A reordered call still compiles, so match each argument to
     * its field by position with care.
     */
    public DoctorItem(long doctorId, long doctorSpecializationId, String fullName, String specializations, List<SpecializationItem> specializationList, String avatarUrl, boolean hasFFG, boolean forChildren, boolean forAdults, boolean isFavourite, boolean allowAudio, boolean allowVideo, long price, String clinicName, float rating, String experience, Long closestSlot, String clinicId, String clinicAddress) {
        this.doctorId = doctorId;
        this.doctorSpecializationId = doctorSpecializationId;
        this.fullName = fullName;
        this.specializations = specializations;
        this.specializationList = specializationList;
        this.avatarUrl = avatarUrl;
        this.hasFFG = hasFFG;
        this.forChildren = forChildren;
        this.forAdults = forAdults;
        this.isFavourite = isFavourite;
        this.allowAudio = allowAudio;
        this.allowVideo = allowVideo;
        this.price = price;
        this.clinicName = clinicName;
        this.rating = rating;
        this.experience = experience;
        this.closestSlot = closestSlot;
        this.clinicId = clinicId;
        this.clinicAddress = clinicAddress;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public long getDoctorSpecializationId() {
        return doctorSpecializationId;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The specializations string is stored alongside specializationList; both are set
     * independently and nothing here keeps them consistent.
     */
    public String getSpecializations() {
        return specializations;
    }

    public List<SpecializationItem> getSpecializationList() {
        return specializationList;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean hasFFG() {
        return hasFFG;
    }

    public boolean isForChildren() {
        return forChildren;
    }

    public boolean isForAdults() {
        return forAdults;
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public long getPrice() {
        return price;
    }

    public String getClinicName() { return clinicName; }

    public String getClinicId() { return clinicId; }

    public float getRating() { return rating; }

    public String getExperience() { return experience; }

    public Long getClosestSlot() { return closestSlot; }

    // closestSlot is in seconds
    public Date getClosestSlotDate() {
        // Multiplying by 1000 converts seconds to the milliseconds Date expects; for example,
        // 1700000000 becomes 1700000000000. Unboxing makes this long arithmetic, so it is not
        // limited to int range.
        return new Date(closestSlot * 1000);
    }

    public String getClinicAddress() { return clinicAddress; }

}
