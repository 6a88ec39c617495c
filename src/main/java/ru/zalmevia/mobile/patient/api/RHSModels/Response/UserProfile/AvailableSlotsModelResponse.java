/*
 * Carries one date string and its list of slot values, filled from JSON by parseModel and passed
 * between Android components as a Parcelable. writeToParcel writes the date and then a long array,
 * and the Parcel constructor reads them back in that same order, so the two must change together.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AvailableSlotsModelResponse extends ResponseModelBase implements Parcelable {
    private String date;
    private List<Long> availableSlots;

    /**
     * Rebuilds from a Parcel by reading the date first, then the long array, boxing each element
     * into a new list.
     */
    protected AvailableSlotsModelResponse(Parcel in) {
        date = in.readString();

        availableSlots = new ArrayList<>();
        for (long slot : in.createLongArray()) {
            availableSlots.add(slot);
        }
    }

    public String getDate() {
        return date;
    }

    public List<Long> getAvailableSlots() {
        return availableSlots;
    }

    public AvailableSlotsModelResponse() {
    }

    public AvailableSlotsModelResponse(final String rawJson) {
        super(rawJson);
    }

    @Override
    public void parseModel(final String rawJson) {
        try {
            final JSONObject json = new JSONObject(rawJson);

            date = getString(json, "Date");
            availableSlots = getLongArrayList(json, "AvailableSlots");
        } catch (JSONException e) {
            e.printStackTrace();
            // Falls back to an empty list so availableSlots is non-null after a failed parse,
            // which writeToParcel relies on.
            availableSlots = new ArrayList<>();
        }
    }

    @Override
    public Object createModel(final String input) {
        return new AvailableSlotsModelResponse(input);
    }

    public static final Parcelable.Creator<AvailableSlotsModelResponse> CREATOR = new Parcelable.Creator<AvailableSlotsModelResponse>() {
        @Override
        public AvailableSlotsModelResponse createFromParcel(Parcel in) {
            return new AvailableSlotsModelResponse(in);
        }

        @Override
        public AvailableSlotsModelResponse[] newArray(int size) {
            return new AvailableSlotsModelResponse[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(date);
        // Unboxes the list into a primitive array for writeLongArray, e.g. [10, 20] becomes {10,
        // 20}; availableSlots must be non-null here.
        long[] slotsLong = new long[availableSlots.size()];
        for (int j = 0; j < availableSlots.size(); j++) {
            slotsLong[j] = availableSlots.get(j);
        }
        dest.writeLongArray(slotsLong);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAvailableSlots(List<Long> availableSlots) {
        this.availableSlots = availableSlots;
    }

    @Override
    public String toJson() {
        return null;
    }
}
