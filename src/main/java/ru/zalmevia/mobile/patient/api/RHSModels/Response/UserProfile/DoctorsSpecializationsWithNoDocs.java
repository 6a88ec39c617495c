/*
 * Describes one doctor specialization and maps it to and from JSON. It carries ids, name,
 * qualification, experience, deleted and favorite flags, person id and a closed-request count. The
 * two flags are held as nullable Booleans but exposed through getters that turn null into false,
 * and toJson writes them through those getters. A protected Parcel constructor restores the same
 * fields in a fixed order.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorsSpecializationsWithNoDocs extends ResponseModelBase implements Serializable{

    public long Id;
    public long SpecializationId;
    public long QualificationId;
    public String Name;
    public String Qualification;
    public String Experience;
    /**
     * Holds null when no value was read; getIsDeleted gives a plain boolean.
     */
    public Boolean mIsDeleted;
    /**
     * Private, so outside code sees it only through getIsFavorite, which maps null to false.
     */
    private Boolean mIsFavorite;
    public long PersonId;
    public int ClosedRequestsCount;

    public DoctorsSpecializationsWithNoDocs(){}
    public DoctorsSpecializationsWithNoDocs(String model) {super(model);}


    @Override
    public void parseModel(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);

            Id = getLong(jsonObject,"Id");
            Name = getString(jsonObject,"Name");
            Qualification = getString(jsonObject,"Qualification");
            Experience = getString(jsonObject,"Experience");
            mIsDeleted = getBoolean(jsonObject,"IsDeleted");
            mIsFavorite = getBoolean(jsonObject,"IsFavorite");
            SpecializationId = getLong(jsonObject,"SpecializationId");
            QualificationId = getLong(jsonObject,"QualificationId");
            PersonId = getLong(jsonObject,"PersonId");
            // The last field read; a JSON failure earlier in the block leaves this and the other
            // later fields with their previous values.
            ClosedRequestsCount = getInt(jsonObject,"ClosedRequestsCount");

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new DoctorsSpecializationsWithNoDocs(response);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject,"Id",Id);
        putIfNotNull(jsonObject,"Name",Name);
        putIfNotNull(jsonObject,"Qualification",Qualification);
        putIfNotNull(jsonObject,"Experience",Experience);
        // Written through the getters, so a flag that was null after parsing is passed as false
        // rather than null.
        putIfNotNull(jsonObject,"IsDeleted",getIsDeleted());
        putIfNotNull(jsonObject,"IsFavorite",getIsFavorite());
        putIfNotNull(jsonObject,"SpecializationId",SpecializationId);
        putIfNotNull(jsonObject,"QualificationId",QualificationId);
        putIfNotNull(jsonObject,"PersonId",PersonId);
        putIfNotNull(jsonObject,"ClosedRequestsCount",ClosedRequestsCount);

        return jsonObject.toString();
    }

    /**
     * Null-safe accessors: null and false both give false, and only true gives true.
     */
    public boolean getIsFavorite(){return mIsFavorite != null ? mIsFavorite:false;}
    public boolean getIsDeleted(){return mIsDeleted != null ? mIsDeleted:false;}

    /**
     * Field order must match the order the fields were written; each flag byte maps 0 to null, 1
     * to true and anything else to false.
     */
    protected DoctorsSpecializationsWithNoDocs(Parcel in) {
        Id = in.readLong();
        SpecializationId = in.readLong();
        QualificationId = in.readLong();
        Name = in.readString();
        Qualification = in.readString();
        Experience = in.readString();
        byte mIsDeletedVal = in.readByte();
        mIsDeleted = mIsDeletedVal == 0 ? null : mIsDeletedVal == 1;
        byte mIsFavoriteVal = in.readByte();
        mIsFavorite = mIsFavoriteVal == 0 ? null : mIsFavoriteVal == 1;
        PersonId = in.readLong();
        ClosedRequestsCount = in.readInt();
    }

}
