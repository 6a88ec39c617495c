/*
 * Flattens consultation requests from several response shapes into one serializable list-row
 * model. The field constructor takes values directly. The one-argument
 * ConsultationRequestForListView constructor reads the person from Profile and marks IsDoctor
 * true, while the two-argument one reads DoctorInfo and marks IsDoctor false. The
 * ConsultationRequestWithProfile constructor adds target-specialization, slot and duty data.
 * Fields a constructor does not set stay at Java defaults, so which fields are meaningful depends
 * on the constructor used. getConsultationStatus and getDuty map the raw Status and
 * TargetDoctorSpecializationId to ConsultationStatus and Duty values.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.models;

import java.io.Serializable;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestForListView;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestWithProfile;
import ru.zalmevia.mobile.patient.createconsultationduty.Duty;
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus;

public class PSRequestListItemModel implements Serializable {
    public long Id;
    public String Subject;

    public String Body;

    public String Date;

    public String FirstName;

    public String MiddleName;

    public String LastName;

    public String AvatarUrl;

    public Boolean Sex;

    /**
     * Primitive, so it reads false when no unread flag is set or a constructor skips the
     * assignment.
     */
    public boolean HasUnreads;

    public boolean IsAudioRequest;

    public boolean IsSecondOpinion;

    public boolean HasConsilium;

    public String SpecializationName;

    /**
     * Boxed; stays null when built through the ConsultationRequestWithProfile constructor or the
     * no-argument constructor, which never set it.
     */
    public Boolean Autolock;

    public long AutolockSpecId;

    /**
     * Boxed; the field and ConsultationRequestWithProfile constructors set it, and the list-view
     * constructors leave it null.
     */
    public Long TargetSpecializationId;

    public Boolean IsDoctor;

    /**
     * Raw status code; getConsultationStatus narrows it to int before the lookup.
     */
    public long Status;

    public String TargetSpecializationTitle;

    /**
     * Set only by the ConsultationRequestWithProfile constructor and null otherwise, which is the
     * value getDuty then passes on.
     */
    public Long TargetDoctorSpecializationId;

    public String SlotDate;

    public Boolean IsDuty;

    /**
     * Leaves every field at its default: nulls, zeros and false.
     */
    public PSRequestListItemModel(){
    }

    /**
     * Boxes autolock, targetSpecializationId and isDoctor into their wrapper fields;
     * TargetSpecializationTitle, TargetDoctorSpecializationId, SlotDate and IsDuty stay null.
     */
    public PSRequestListItemModel(long id, String subject, String body, String date, String firstName, String middleName, String lastName, String avatarUrl, Boolean sex, boolean hasUnreads, boolean isAudioRequest, boolean isSecondOpinion, boolean hasConsilium, String specializationName, boolean autolock, long autolockSpecId, long targetSpecializationId, boolean isDoctor, long status) {
        this.Id = id;
        this.Subject = subject;
        this.Body = body;
        this.Date = date;
        this.FirstName = firstName;
        this.MiddleName = middleName;
        this.LastName = lastName;
        this.AvatarUrl = avatarUrl;
        this.Sex = sex;
        this.HasUnreads = hasUnreads;
        this.IsAudioRequest = isAudioRequest;
        this.IsSecondOpinion = isSecondOpinion;
        this.HasConsilium = hasConsilium;
        this.SpecializationName = specializationName;
        this.Autolock = autolock;
        this.AutolockSpecId = autolockSpecId;
        this.TargetSpecializationId = targetSpecializationId;
        this.IsDoctor = isDoctor;
        this.Status = status;
    }

    public PSRequestListItemModel(ConsultationRequestForListView consultationRequestForListView) {
        this.Id = consultationRequestForListView.Id;
        this.Subject = consultationRequestForListView.Subject;
        this.Body = consultationRequestForListView.Body;
        this.Date = consultationRequestForListView.Date;
        // Profile must be non-null because the displayed person comes from it; this constructor
        // never sets SpecializationName.
        this.FirstName = consultationRequestForListView.Profile.FirstName;
        this.MiddleName = consultationRequestForListView.Profile.MiddleName;
        this.LastName = consultationRequestForListView.Profile.LastName;
        this.AvatarUrl = consultationRequestForListView.Profile.Avatar;
        this.Sex = consultationRequestForListView.Profile.Sex;
        this.Status = consultationRequestForListView.Status;
        // HasUnreads is assigned only when at least one flag is non-null, and a null flag counts
        // as false. For example, HasUnreadChat null with IsUnreaded true gives true, and both
        // false gives false. Both null skips the assignment and leaves the default false.
        if(consultationRequestForListView.HasUnreadChat != null || consultationRequestForListView.IsUnreaded != null) {
            this.HasUnreads = Boolean.TRUE.equals(consultationRequestForListView.HasUnreadChat) || Boolean.TRUE.equals(consultationRequestForListView.IsUnreaded);
        }
        this.IsAudioRequest = consultationRequestForListView.IsAudioRequest;
        this.IsSecondOpinion = consultationRequestForListView.IsSecondOpinion;
        this.HasConsilium = consultationRequestForListView.HasConsilium;
        this.Autolock = consultationRequestForListView.IsAutoLock;
        this.AutolockSpecId = consultationRequestForListView.AutoLockDoctorSpecializationId;
        this.IsDoctor = true;

    }

    /**
     * Reads the person from DoctorInfo, which must be non-null; SpecializationName is set only
     * when DoctorInfo.Specialization is present.
     */
    public PSRequestListItemModel(ConsultationRequestForListView consultationRequestForListView, boolean Doctor)
    {
        this.Id = consultationRequestForListView.Id;
        this.Subject = consultationRequestForListView.Subject;
        this.Body = consultationRequestForListView.Body;
        this.Date = consultationRequestForListView.Date;
        this.FirstName = consultationRequestForListView.DoctorInfo.FirstName;
        this.MiddleName = consultationRequestForListView.DoctorInfo.MiddleName;
        this.LastName = consultationRequestForListView.DoctorInfo.LastName;
        this.AvatarUrl = consultationRequestForListView.DoctorInfo.AvatarUrl;
        this.Sex = consultationRequestForListView.DoctorInfo.Sex;
        this.Status = consultationRequestForListView.Status;
        if(consultationRequestForListView.HasUnreadChat != null || consultationRequestForListView.IsUnreaded != null) {
            this.HasUnreads = Boolean.TRUE.equals(consultationRequestForListView.HasUnreadChat) || Boolean.TRUE.equals(consultationRequestForListView.IsUnreaded);
        }
        if(consultationRequestForListView.DoctorInfo.Specialization != null) {
            this.SpecializationName = consultationRequestForListView.DoctorInfo.Specialization.Name;
        }
        this.IsAudioRequest = consultationRequestForListView.IsAudioRequest;
        this.IsSecondOpinion = consultationRequestForListView.IsSecondOpinion;
        this.HasConsilium = consultationRequestForListView.HasConsilium;
        this.Autolock = consultationRequestForListView.IsAutoLock;
        this.AutolockSpecId = consultationRequestForListView.AutoLockDoctorSpecializationId;
        this.IsDoctor = false;
    }

    /**
     * DoctorInfo is optional here: when it is null, the name parts, avatar, sex and specialization
     * name stay null.
     */
    public PSRequestListItemModel(ConsultationRequestWithProfile consultationRequestWithProfile, String targetSpecializationTitle) {
        this.Id = consultationRequestWithProfile.Id;
        this.Subject = consultationRequestWithProfile.Subject;
        this.Body = consultationRequestWithProfile.Body;
        this.Date = consultationRequestWithProfile.Date;
        this.Status = consultationRequestWithProfile.Status;
        if(consultationRequestWithProfile.DoctorInfo != null) {
            this.FirstName = consultationRequestWithProfile.DoctorInfo.FirstName;
            this.MiddleName = consultationRequestWithProfile.DoctorInfo.MiddleName;
            this.LastName = consultationRequestWithProfile.DoctorInfo.LastName;
            this.AvatarUrl = consultationRequestWithProfile.DoctorInfo.AvatarUrl;
            this.Sex = consultationRequestWithProfile.DoctorInfo.Sex;
            if(consultationRequestWithProfile.DoctorInfo.Specialization != null)
                this.SpecializationName = consultationRequestWithProfile.DoctorInfo.Specialization.Name;
        }
        // Any one of the four unread flags being true makes HasUnreads true.
        this.HasUnreads = consultationRequestWithProfile.HasUnreadChats || consultationRequestWithProfile.HasUnreadRequestInProgress || consultationRequestWithProfile.HasUnreadConsiliumCreated || consultationRequestWithProfile.HasUnreadProtocols;
        this.IsAudioRequest = consultationRequestWithProfile.IsAudioRequest;
        this.IsSecondOpinion = consultationRequestWithProfile.IsSecondOpinion;
        this.HasConsilium = consultationRequestWithProfile.HasConsilium;
        this.TargetSpecializationId = consultationRequestWithProfile.TargetSpecializationId;
        // The title comes from the caller rather than from the response.
        this.TargetSpecializationTitle = targetSpecializationTitle;
        this.TargetDoctorSpecializationId = consultationRequestWithProfile.TargetDoctorSpecializationId;
        this.IsDoctor = false;
        this.SlotDate = consultationRequestWithProfile.SlotDate;
        this.IsDuty = consultationRequestWithProfile.IsDuty;
    }

    /**
     * Status is cast to int first, so only its low 32 bits reach ConsultationStatus.from.
     */
    public ConsultationStatus getConsultationStatus(){
        return ConsultationStatus.from((int)Status);
    }

    /**
     * TargetDoctorSpecializationId is passed unchanged to Duty.fromValue and may be null,
     * depending on the constructor used.
     */
    public Duty getDuty(){
        return Duty.fromValue(TargetDoctorSpecializationId);
    }
}
