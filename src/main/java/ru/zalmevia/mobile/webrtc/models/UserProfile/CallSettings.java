/*
 * Carries two flags that say whether audio and video calls are available. parseModel and toJson
 * read and write them under the same key names. The object can also be rebuilt from a Parcel
 * through CREATOR, which reads one byte per flag, audio first and then video.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class CallSettings extends ResponseModelBase implements Serializable {
    public boolean IsAudioAvailable;
    public boolean IsVideoAvailable;

    public CallSettings(boolean isAudioAvailable, boolean isVideoAvailable){
        IsAudioAvailable = isAudioAvailable;
        IsVideoAvailable = isVideoAvailable;
    }

    public CallSettings(String jsonString){
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            IsAudioAvailable = getBoolean(jsonObject, "IsAudioAvailable");
            IsVideoAvailable = getBoolean(jsonObject, "IsVideoAvailable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new CallSettings(jsonString);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // Both flags are primitive booleans, so the helper's null check never has a null to skip
        // here.
        this.putIfNotNull(jsonObject, "IsAudioAvailable", IsAudioAvailable);
        this.putIfNotNull(jsonObject, "IsVideoAvailable", IsVideoAvailable);
        return jsonObject.toString();
    }

    public static final Parcelable.Creator<CallSettings> CREATOR = new Parcelable.Creator<CallSettings>() {
        @Override
        public CallSettings createFromParcel(Parcel in) {
            return new CallSettings(in);
        }

        @Override
        public CallSettings[] newArray(int size) {
            return new CallSettings[size];
        }
    };

    protected CallSettings(Parcel in) {
        // Any nonzero byte reads as true; the audio byte must come before the video byte.
        IsAudioAvailable = in.readByte() != 0;
        IsVideoAvailable = in.readByte() != 0;
    }
}
