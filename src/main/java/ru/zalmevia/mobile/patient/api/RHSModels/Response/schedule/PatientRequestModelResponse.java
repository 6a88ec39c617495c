/*
 * Gson-filled patient request entry that also implements Parcelable, so it can be passed between
 * Android components. writeToParcel and the Parcel constructor must handle the fields in the same
 * order and with the same types, because Parcel data carries no field names. CREATOR is what the
 * framework uses to rebuild instances.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PatientRequestModelResponse implements Parcelable {

    @SerializedName("serial")
    private long serial;

    @SerializedName("dateTime")
    private String dateTime;

    @SerializedName("profileId")
    private long profileId;

    @SerializedName("userName")
    private String userName;

    @SerializedName("consultationTitle")
    private String consultationTitle;

    @SerializedName("userFIO")
    private String userFIO;

    @SerializedName("consultationId")
    private long consultationId;

    @SerializedName("avatarURL")
    private String avatarURL;

    public long getSerial() {
        return serial;
    }

    public String getDateTime() {
        return dateTime;
    }

    public long getProfileId() {
        return profileId;
    }

    public String getUserName() {
        return userName;
    }

    public String getConsultationTitle() {
        return consultationTitle;
    }

    public String getUserFIO() {
        return userFIO;
    }

    public long getConsultationId() {
        return consultationId;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: serial, dateTime,
     * profileId, and so on. A new field must go at the same position in both methods, or every
     * later value is read from the wrong data.
     */
    protected PatientRequestModelResponse(Parcel in) {
        serial = in.readLong();
        dateTime = in.readString();
        profileId = in.readLong();
        userName = in.readString();
        consultationTitle = in.readString();
        userFIO = in.readString();
        consultationId = in.readLong();
        avatarURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serial);
        dest.writeString(dateTime);
        dest.writeLong(profileId);
        dest.writeString(userName);
        dest.writeString(consultationTitle);
        dest.writeString(userFIO);
        dest.writeLong(consultationId);
        dest.writeString(avatarURL);
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static field that Parcelable requires. newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<PatientRequestModelResponse> CREATOR = new Creator<PatientRequestModelResponse>() {
        @Override
        public PatientRequestModelResponse createFromParcel(Parcel in) {
            return new PatientRequestModelResponse(in);
        }

        @Override
        public PatientRequestModelResponse[] newArray(int size) {
            return new PatientRequestModelResponse[size];
        }
    };
}
