/*
 * Holds one day's date string and that day's list of slot values. It is filled from JSON by
 * parseModel, from a Parcel by the protected constructor, or through the setters. writeToParcel
 * writes the date and then the slots as a primitive long array, and the Parcel constructor reads
 * them back in the same order, so the two must change together. DoctorProfileWithSpecialization
 * builds instances with the no-argument constructor and the setters when it groups flat slot
 * values by day.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class AvailableSlotsModelResponse extends ResponseModelBase implements Parcelable {
    private String date;
    private List<Long> availableSlots;

    /**
     * Reads the fields in the order writeToParcel wrote them: the date first, then the long array,
     * whose values are boxed one by one into a new ArrayList.
     */
    protected AvailableSlotsModelResponse(Parcel in) {
        date = in.readString();
        availableSlots = new ArrayList<>();
        for (long l :
                in.createLongArray()) {
            availableSlots.add(l);
        }
    }

    public String getDate() {
        return date;
    }

    public List<Long> getAvailableSlots() {
        return availableSlots;
    }

    /**
     * Empty instance meant to be filled through the setters; both fields stay null until set, so
     * availableSlots must be set before writeToParcel runs.
     */
    public AvailableSlotsModelResponse(){

    }

    public AvailableSlotsModelResponse(String jsonString){
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            date = this.getString(object, "Date");
            availableSlots = this.getLongArrayList(object, "AvailableSlots");
        } catch (JSONException e) {
            e.printStackTrace();
            availableSlots = new ArrayList<>();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new AvailableSlotsModelResponse(jsonString);
    }

    @Override
    public String toJson() {
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        // The values are unboxed into a long[] because Parcel.writeLongArray takes primitives; a
        // null element in the list would throw a NullPointerException here.
        long[] l = new long[availableSlots.size()];
        for (int i = 0; i < availableSlots.size(); i++) {
            l[i] = availableSlots.get(i);
        }
        dest.writeLongArray(l);
    }

    public static final Creator<AvailableSlotsModelResponse> CREATOR = new Creator<AvailableSlotsModelResponse>() {
        @Override
        public AvailableSlotsModelResponse createFromParcel(Parcel in) {
            AvailableSlotsModelResponse temp = new AvailableSlotsModelResponse(in);
            return temp;
        }

        @Override
        public AvailableSlotsModelResponse[] newArray(int size) {
            return new AvailableSlotsModelResponse[size];
        }
    };

    public void setDate(String date) {
        this.date = date;
    }

    public void setAvailableSlots(List<Long> availableSlots) {
        this.availableSlots = availableSlots;
    }
}
