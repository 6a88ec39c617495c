/*
 * Models the shorter form of a consultation request used for list rows, with the patient profile
 * and doctor info nested inside. parseModel fills the public fields from a JSON string,
 * createModel returns a new parsed instance, and toJson writes the fields back out. Unlike
 * ConsultationRequest, this class serializes its nested objects itself: it turns each one's toJson
 * string into a JSONObject before adding it.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileShortInfo;

public class ConsultationRequestForListView extends ResponseModelBase {

    public long Id;
    public long UserId;
    public long DoctorId;
    public long MainRequestId;
    public Boolean IsAnswered;
    public String Subject;
    public String Body;
    /**
     * Boxed flags like this one can hold null; IsSecondOpinion and IsAutoLock are primitive and
     * cannot.
     */
    public Boolean IsPersonalRequest;
    public Boolean IsMySpecializationRequest;
    public long Status;
    public Boolean IsUnreaded;
    public String Date;
    public Boolean IsAudioRequest;
    public Boolean HasUnreadChat;
    public Boolean HasConsilium;
    public UserProfileShortInfo Profile;
    public DoctorProfileWithSpecialization DoctorInfo;
    public boolean IsSecondOpinion;
    public boolean IsAutoLock;
    public long AutoLockDoctorSpecializationId;

    public ConsultationRequestForListView() {
    }

    public ConsultationRequestForListView(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // A JSONException from the string or from any helper stops parsing at that key. The trace
        // is printed and the later fields keep their previous values.
        try {
            JSONObject root = new JSONObject(json);
            Id = getLong(root, "Id");
            UserId = getLong(root, "UserId");
            DoctorId = getLong(root, "DoctorId");
            Subject = getString(root, "Subject");
            Body = getString(root, "Body");
            Date = getString(root, "Date");
            Status = getLong(root, "Status");
            MainRequestId = getLong(root, "MainRequestId");
            IsAnswered = getBoolean(root, "IsAnswered");
            IsUnreaded = getBoolean(root, "IsUnreaded");
            IsPersonalRequest = getBoolean(root, "IsPersonalRequest");
            IsMySpecializationRequest = getBoolean(root, "IsMySpecializationRequest");
            HasUnreadChat = getBoolean(root, "HasUnreadChat");
            HasConsilium = getBoolean(root, "HasConsilium");
            Profile = getObject(root, "Profile", UserProfileShortInfo.class);
            DoctorInfo = getObject(root, "DoctorInfo", DoctorProfileWithSpecialization.class);
            IsAudioRequest = getBoolean(root, "IsAudioRequest");
            IsSecondOpinion = getBoolean(root, "IsSecondOpinion");
            // Read with org.json's optBoolean instead of the base helper. A missing key, or a
            // value that is neither a boolean nor a "true"/"false" string, yields false.
            IsAutoLock = root.optBoolean("IsAutoLock");
            AutoLockDoctorSpecializationId = getLong(root, "AutoLockDoctorSpecializationId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationRequestForListView(json);
    }

    @Override
    public String toJson() {
        // Keys are written in a different order than parseModel reads them, but the set of keys is
        // the same. Primitive fields are always written because their boxed values are never null.
        JSONObject root = new JSONObject();
        putIfNotNull(root, "Id", Id);
        putIfNotNull(root, "UserId", UserId);
        putIfNotNull(root, "DoctorId", DoctorId);
        putIfNotNull(root, "Subject", Subject);
        putIfNotNull(root, "Body", Body);
        putIfNotNull(root, "Date", Date);
        putIfNotNull(root, "Status", Status);
        putIfNotNull(root, "MainRequestId", MainRequestId);
        putIfNotNull(root, "IsAnswered", IsAnswered);
        putIfNotNull(root, "IsUnreaded", IsUnreaded);
        putIfNotNull(root, "IsPersonalRequest", IsPersonalRequest);
        putIfNotNull(root, "IsMySpecializationRequest", IsMySpecializationRequest);
        putIfNotNull(root, "HasUnreadChat", HasUnreadChat);
        putIfNotNull(root, "HasConsilium", HasConsilium);
        putIfNotNull(root, "IsSecondOpinion", IsSecondOpinion);
        putIfNotNull(root, "IsAutoLock", IsAutoLock);
        putIfNotNull(root, "AutoLockDoctorSpecializationId", AutoLockDoctorSpecializationId);
        putIfNotNull(root, "IsAudioRequest", IsAudioRequest);
        try {
            // putOpt adds nothing for a null value, so a missing profile or doctor leaves its key
            // out. A non-null one is serialized through its own toJson and reparsed, so it nests
            // as an object instead of as a quoted string. If that reparse throws, the trace is
            // printed and the rest of root is still returned.
            root.putOpt("Profile", Profile == null ? null : new JSONObject(Profile.toJson()));
            root.putOpt("DoctorInfo", DoctorInfo == null ? null : new JSONObject(DoctorInfo.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }
}
