/*
 * Maps one doctor specialization without documents: its ids, name, qualification, experience,
 * person id, closed request count, and the deleted and favorite flags. The two flags are nullable
 * Booleans, and toJson reads them through getters that turn null into false, so both are always
 * written as true or false. The Parcel constructor restores the same fields and uses one byte per
 * flag, where 0 means null.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class DoctorsSpecializationsWithNoDocs extends ResponseModelBase implements Serializable {
    public long Id;
    public long SpecializationId;
    public long QualificationId;
    public String Name;
    public String Qualification;
    public String Experience;
    public long PersonId;
    /**
     * Can be null, for example after the Parcel constructor reads a 0 byte; getIsDeleted maps null
     * to false.
     */
    public Boolean mIsDeleted;
    /**
     * Private, and read only through getIsFavorite.
     */
    private Boolean mIsFavorite;
    public int ClosedRequestsCount;

    public DoctorsSpecializationsWithNoDocs() {

    }

    public DoctorsSpecializationsWithNoDocs(String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Id = getLong(jsonObject, "Id");
            Name = getString(jsonObject, "Name");
            Qualification = getString(jsonObject, "Qualification");
            Experience = getString(jsonObject, "Experience");
            // The JSON key is "IsDeleted" even though the field is named mIsDeleted; toJson writes
            // the same key.
            mIsDeleted = getBoolean(jsonObject, "IsDeleted");
            mIsFavorite = getBoolean(jsonObject, "IsFavorite");
            SpecializationId = getLong(jsonObject, "SpecializationId");
            QualificationId = getLong(jsonObject, "QualificationId");
            PersonId = getLong(jsonObject, "PersonId");
            ClosedRequestsCount = getInt(jsonObject, "ClosedRequestsCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value counts as not favorite.
     */
    public boolean getIsFavorite() {
        if (mIsFavorite != null)
            return mIsFavorite;
        return false;
    }

    public boolean getIsDeleted() {
        if (mIsDeleted != null)
            return mIsDeleted;
        return false;
    }

    @Override
    public Object createModel(String jsonString) {
        return new DoctorsSpecializationsWithNoDocs(jsonString);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        this.putIfNotNull(jsonObject, "Id", Id);
        this.putIfNotNull(jsonObject, "Name", Name);
        this.putIfNotNull(jsonObject, "Qualification", Qualification);
        this.putIfNotNull(jsonObject, "Experience", Experience);
        // Both flags are written through the getters, so a null flag goes out as false.
        this.putIfNotNull(jsonObject, "IsDeleted", getIsDeleted());
        this.putIfNotNull(jsonObject, "IsFavorite", getIsFavorite());
        this.putIfNotNull(jsonObject, "SpecializationId", SpecializationId);
        this.putIfNotNull(jsonObject, "QualificationId", QualificationId);
        this.putIfNotNull(jsonObject, "PersonId", PersonId);
        this.putIfNotNull(jsonObject, "ClosedRequestsCount", ClosedRequestsCount);
        return jsonObject.toString();
    }


    /**
     * Reads in a fixed order: Id, SpecializationId, QualificationId, Name, Qualification,
     * Experience, the deleted byte, the favorite byte, PersonId, ClosedRequestsCount. For each
     * flag byte, 0 means null, 1 means true, and any other value means false.
     */
    protected DoctorsSpecializationsWithNoDocs(Parcel in) {
        Id = in.readLong();
        SpecializationId = in.readLong();
        QualificationId = in.readLong();
        Name = in.readString();
        Qualification = in.readString();
        Experience = in.readString();
        byte tmpIsDeleted = in.readByte();
        mIsDeleted = tmpIsDeleted == 0 ? null : tmpIsDeleted == 1;
        byte tmpIsFavorite = in.readByte();
        mIsFavorite = tmpIsFavorite == 0 ? null : tmpIsFavorite == 1;
        PersonId = in.readLong();
        ClosedRequestsCount = in.readInt();
    }

}
