/*
 * Models one consultation request as a set of public fields and converts it to and from a JSON
 * string. parseModel reads each key with the ResponseModelBase helpers into the field of the same
 * name, and toJson writes the same keys back in the same order. createModel returns a new instance
 * parsed from a given string. getConsultationStatus and getDuty turn the raw Status and
 * TargetDoctorSpecializationId values into ConsultationStatus and Duty.
 * ConsultationRequestWithProfile extends this class and adds its own keys on top of both
 * parseModel and toJson.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.createconsultationduty.Duty;
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus;

public class ConsultationRequest extends ResponseModelBase {

    public long Id;
    public long UserId;
    public String Subject;
    public String Body;
    public long Status;
    public String Date;
    /**
     * Boxed, unlike the unread flags below, so this field can hold null as well as true or false.
     */
    public Boolean IsAnswered;
    public Boolean IsDeleted;
    public long DoctorSpecializationId;
    public long MainRequestId;
    public String TakeOutDate;
    public boolean HasUnreadConsiliumCreated;
    public boolean HasUnreadRequestInProgress;
    public boolean HasUnreadProtocols;
    public boolean HasUnreadChats;
    /**
     * Boxed Long, so this field may be null, as may TargetDoctorSpecializationId on the next line.
     */
    public Long TargetSpecializationId;
    public Long TargetDoctorSpecializationId;
    public boolean IsSecondOpinion;
    public boolean HasConsilium;
    public Boolean IsDoctorPhoneNumberValid;
    public boolean IsAudioRequest;
    public DoctorProfileWithSpecialization DoctorInfo;
    public ConsultationFolders Folders;
    public int StarsCount;
    public String StarsComment;

    public ConsultationRequest() {
    }

    /**
     * Hands the string to the ResponseModelBase constructor; no field is set directly here.
     */
    public ConsultationRequest(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // Keys are read one after another. If the string is not valid JSON, or a helper throws
        // JSONException, the stack trace is printed and every field from the failing key onward
        // keeps its previous value, so the caller gets a half-filled object instead of an
        // exception.
        try {
            JSONObject root = new JSONObject(json);
            this.Id = getLong(root, "Id");
            this.UserId = getLong(root, "UserId");
            this.Subject = getString(root, "Subject");
            this.Body = getString(root, "Body");
            this.Status = getLong(root, "Status");
            this.Date = getString(root, "Date");
            this.IsAnswered = getBoolean(root, "IsAnswered");
            this.IsDeleted = getBoolean(root, "IsDeleted");
            this.DoctorSpecializationId = getLong(root, "DoctorSpecializationId");
            this.MainRequestId = getLong(root, "MainRequestId");
            this.TakeOutDate = getString(root, "TakeOutDate");
            this.HasUnreadConsiliumCreated = getBoolean(root, "HasUnreadConsiliumCreated");
            this.HasUnreadRequestInProgress = getBoolean(root, "HasUnreadRequestInProgress");
            this.HasUnreadProtocols = getBoolean(root, "HasUnreadProtocols");
            this.HasUnreadChats = getBoolean(root, "HasUnreadChats");
            this.TargetSpecializationId = getLong(root, "TargetSpecializationId");
            this.TargetDoctorSpecializationId = getLong(root, "TargetDoctorSpecializationId");
            this.IsSecondOpinion = getBoolean(root, "IsSecondOpinion");
            this.HasConsilium = getBoolean(root, "HasConsilium");
            this.IsDoctorPhoneNumberValid = getBoolean(root, "IsDoctorPhoneNumberValid");
            this.IsAudioRequest = getBoolean(root, "IsAudioRequest");
            // Nested objects are read through getObject, which is given the target class for each
            // one.
            this.DoctorInfo = getObject(root, "DoctorInfo", DoctorProfileWithSpecialization.class);
            this.Folders = getObject(root, "Folders", ConsultationFolders.class);
            this.StarsCount = getInt(root, "StarsCount");
            this.StarsComment = getString(root, "StarsComment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        // Returns a separate ConsultationRequest built from the string and leaves this instance
        // unchanged.
        return new ConsultationRequest(json);
    }

    @Override
    public String toJson() {
        // Primitive fields such as Id or StarsCount are boxed for putIfNotNull and so are never
        // null here; only the boxed, string and object fields can be null.
        JSONObject root = new JSONObject();
        putIfNotNull(root, "Id", this.Id);
        putIfNotNull(root, "UserId", this.UserId);
        putIfNotNull(root, "Subject", this.Subject);
        putIfNotNull(root, "Body", this.Body);
        putIfNotNull(root, "Status", this.Status);
        putIfNotNull(root, "Date", this.Date);
        putIfNotNull(root, "IsAnswered", this.IsAnswered);
        putIfNotNull(root, "IsDeleted", this.IsDeleted);
        putIfNotNull(root, "DoctorSpecializationId", this.DoctorSpecializationId);
        putIfNotNull(root, "MainRequestId", this.MainRequestId);
        putIfNotNull(root, "TakeOutDate", this.TakeOutDate);
        putIfNotNull(root, "HasUnreadConsiliumCreated", this.HasUnreadConsiliumCreated);
        putIfNotNull(root, "HasUnreadRequestInProgress", this.HasUnreadRequestInProgress);
        putIfNotNull(root, "HasUnreadProtocols", this.HasUnreadProtocols);
        putIfNotNull(root, "HasUnreadChats", this.HasUnreadChats);
        putIfNotNull(root, "TargetSpecializationId", this.TargetSpecializationId);
        putIfNotNull(root, "TargetDoctorSpecializationId", this.TargetDoctorSpecializationId);
        putIfNotNull(root, "IsSecondOpinion", this.IsSecondOpinion);
        putIfNotNull(root, "HasConsilium", this.HasConsilium);
        putIfNotNull(root, "IsDoctorPhoneNumberValid", this.IsDoctorPhoneNumberValid);
        putIfNotNull(root, "IsAudioRequest", this.IsAudioRequest);
        putIfNotNull(root, "DoctorInfo", this.DoctorInfo);
        putIfNotNull(root, "Folders", this.Folders);
        putIfNotNull(root, "StarsCount", this.StarsCount);
        putIfNotNull(root, "StarsComment", this.StarsComment);
        return root.toString();
    }

    public ConsultationStatus getConsultationStatus() {
        // Status is a long but ConsultationStatus.from takes an int. The cast keeps only the low
        // 32 bits, so 3 stays 3, while a value past Integer.MAX_VALUE would wrap to a different
        // number.
        return ConsultationStatus.from(((int) this.Status));
    }

    public Duty getDuty() {
        // The Duty is chosen from TargetDoctorSpecializationId, not TargetSpecializationId, and
        // the value is passed as read, null included.
        return Duty.fromValue(TargetDoctorSpecializationId);
    }
}
