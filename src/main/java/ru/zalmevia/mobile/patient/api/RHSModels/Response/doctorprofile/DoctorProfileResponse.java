/*
 * Immutable doctor profile whose constructor receives every value, including nested regalia,
 * social links, schedule, education and clinic lists, and whose getters return the same
 * references. A few methods derive display data: getSpecializationsText and getRegaliaText join
 * strings with ", ", and getFirstClinicId picks the first clinic. isRegaliaEmpty and
 * areSocialNetworksEmpty combine the blank checks of the nested objects. The regalia and
 * social-network methods dereference those objects without a null check, so both constructor
 * arguments must be non-null for these methods.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel;
import ru.zalmevia.mobile.patient.data.network.response.doctor.SpecializationItem;

public class DoctorProfileResponse {
    private final Long doctorSpecializationId;
    private final String fullName;
    private final String lastName;
    private final String firstName;
    private final String middleName;
    private final String avatarUrl;
    private final Boolean hasFFG;
    private final Long price;
    private final Boolean worksWithChildren;
    private final Boolean worksWithAdults;
    private final Integer closedRequests;
    private final Boolean allowAudio;
    private final Boolean allowVideo;
    private final String about;
    private final Boolean isFavorite;
    /**
     * specializations is a list of strings joined by getSpecializationsText; specializationList
     * carries SpecializationItem objects and is only returned.
     */
    private final List<String> specializations;
    private final List<SpecializationItem> specializationList;
    /**
     * clinics holds plain strings and clinicList holds ClinicModel objects; only clinicList feeds
     * getFirstClinicId.
     */
    private final List<String> clinics;
    private final List<ClinicModel> clinicList;
    private final List<DoctorProfileEducation> educations;
    private final DoctorProfileRegalia regalia;
    private final DoctorProfileSocialNetworks socialNetworks;
    private final DoctorProfileSchedule schedule;

    /**
     * clinicList comes last in the parameter list although its field sits beside clinics, so
     * positional calls must pass it after schedule.
     */
    public DoctorProfileResponse(Long doctorSpecializationId,
                                 String fullName,
                                 String lastName,
                                 String firstName,
                                 String middleName,
                                 String avatarUrl,
                                 Boolean hasFFG,
                                 Long price,
                                 Boolean worksWithChildren,
                                 Boolean worksWithAdults,
                                 Integer closedRequests,
                                 Boolean allowAudio,
                                 Boolean allowVideo,
                                 String about,
                                 Boolean isFavorite,
                                 List<String> specializations,
                                 List<SpecializationItem> specializationList,
                                 List<String> clinics,
                                 List<DoctorProfileEducation> educations,
                                 DoctorProfileRegalia regalia,
                                 DoctorProfileSocialNetworks socialNetworks,
                                 DoctorProfileSchedule schedule,
                                 List<ClinicModel> clinicList) {
        this.doctorSpecializationId = doctorSpecializationId;
        this.fullName = fullName;
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.avatarUrl = avatarUrl;
        this.hasFFG = hasFFG;
        this.price = price;
        this.worksWithChildren = worksWithChildren;
        this.worksWithAdults = worksWithAdults;
        this.closedRequests = closedRequests;
        this.allowAudio = allowAudio;
        this.allowVideo = allowVideo;
        this.about = about;
        this.isFavorite = isFavorite;
        this.specializations = specializations;
        this.specializationList = specializationList;
        this.clinics = clinics;
        this.educations = educations;
        this.regalia = regalia;
        this.socialNetworks = socialNetworks;
        this.schedule = schedule;
        this.clinicList = clinicList;
    }

    public Long getDoctorSpecializationId() {
        return doctorSpecializationId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Boolean getHasFFG() {
        return hasFFG;
    }

    public Long getPrice() {
        return price;
    }

    public Boolean getWorksWithChildren() {
        return worksWithChildren;
    }

    public Boolean getWorksWithAdults() {
        return worksWithAdults;
    }

    public Integer getClosedRequests() {
        return closedRequests;
    }

    public Boolean getAllowAudio() {
        return allowAudio;
    }

    public Boolean getAllowVideo() {
        return allowVideo;
    }

    public String getAbout() {
        return about;
    }

    public Boolean getFavorite() {
        return isFavorite;
    }

    public List<String> getSpecializations() {
        return specializations;
    }

    public List<SpecializationItem> getSpecializationList() {return specializationList;}

    /**
     * Joins with a comma and a space: for example ["A", "B"] gives "A, B" and an empty list gives
     * "".
     */
    public String getSpecializationsText() {
        return TextUtils.join(", ", specializations);
    }

    public List<String> getClinics() {
        return clinics;
    }

    public List<ClinicModel> getClinicList() {
        return clinicList;
    }

    /**
     * Returns null for a null or empty clinicList, otherwise the id of the element at index 0, so
     * the list's order decides which clinic counts as first.
     */
    public String getFirstClinicId() {
        if (clinicList == null || clinicList.isEmpty()) return null;

        return clinicList.get(0).getId();
    }

    public List<DoctorProfileEducation> getEducations() {
        return educations;
    }

    public DoctorProfileRegalia getRegalia() {
        return regalia;
    }

    /**
     * Adds degree, rank and category in that order, skipping blank ones: degree "PhD", rank "  "
     * and category "Top" give "PhD, Top", and three blanks give "".
     */
    public String getRegaliaText() {
        List<String> confirmations = new ArrayList<>();

        if (!regalia.isScienceDegreeEmpty()) {
            confirmations.add(regalia.getScienceDegree());
        }
        if (!regalia.isRankEmpty()) {
            confirmations.add(regalia.getRank());
        }
        if (!regalia.isCategoryEmpty()) {
            confirmations.add(regalia.getCategory());
        }

        return TextUtils.join(", ", confirmations);
    }

    /**
     * True exactly when getRegaliaText would return an empty string, since both rest on the same
     * three checks.
     */
    public boolean isRegaliaEmpty() {
        return regalia.isScienceDegreeEmpty()
                && regalia.isRankEmpty()
                && regalia.isCategoryEmpty();
    }

    public DoctorProfileSocialNetworks getSocialNetworks() {
        return socialNetworks;
    }

    /**
     * True only when all four links are null, empty or whitespace-only; a single non-blank link
     * makes it false.
     */
    public boolean areSocialNetworksEmpty() {
        return socialNetworks.isFbEmpty()
                && socialNetworks.isInstEmpty()
                && socialNetworks.isVkEmpty()
                && socialNetworks.isOwnEmpty();
    }

    public DoctorProfileSchedule getSchedule() {
        return schedule;
    }
}
