/*
 * Models a doctor's public profile read from a JSON response. It builds on the name, person id and
 * avatar handled by PersonFioWithAvatar. parseModel lets the parent read its fields first, then
 * reads the doctor fields. When the response has an AvailableSlots array of second-based
 * timestamps, it also appends one slot entry per day to Slots, for fourteen days starting now.
 * toJson works the other way, extending the parent's JSON with the doctor fields. Two static
 * Calendar objects are shared by every instance as scratch space for the day grouping, and a
 * Parcel constructor with CREATOR rebuilds flags, status, text, slots, tariff and specializations
 * from a Parcel.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorProfileWithSpecialization extends PersonFioWithAvatar implements Serializable {

    private static final String TAG = "DoctorProfileWithSpecialization";
    public Boolean IsFavorite;
    public Boolean IsOnline;
    public long OnlineStatusId;
    public CallSettings CallSettings;
    public String About;
    public DoctorsSpecializationsWithNoDocs Specialization;
    public Boolean Sex;
    public Long Tariff;
    public List<AvailableSlotsModelResponse> Slots;
    public Long ClosestSlot;
    public ArrayList<DoctorSpecializationsModel> DoctorSpecializations;
    public String Birthday;
    public Boolean IsSelected;
    /**
     * Raw slot timestamps in seconds, used only to build the per-day entries in Slots; toJson does
     * not write it back.
     */
    private List<Long> AvailableSlots;
    /**
     * Number of day entries built: today plus the next 13 days.
     */
    private static final int DAYS_COUNT = 14;
    /**
     * Shared by all instances and reset to the current time at the start of each grouping pass; it
     * moves forward one day per entry.
     */
    private static Calendar cDate = Calendar.getInstance();
    /**
     * Scratch calendar shared by all instances, used to convert each slot timestamp for the day
     * comparison.
     */
    private static Calendar cSlotDate = Calendar.getInstance();

    public DoctorProfileWithSpecialization(){}
    public DoctorProfileWithSpecialization(String model) {super(model);}

    @Override
    public void parseModel(String response) {
        // The parent parses the name, person id and avatar from the same text before the doctor
        // fields are read.
        super.parseModel(response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            About = getString(jsonObject,"About");
            IsOnline = getBoolean(jsonObject,"IsOnline");
            IsFavorite = getBoolean(jsonObject,"IsFavorite");
            OnlineStatusId = getLong(jsonObject,"OnlineStatusId");
            CallSettings = getObject(jsonObject,"CallSettings", CallSettings.class);
            Specialization = getObject(jsonObject,"Specialization", DoctorsSpecializationsWithNoDocs.class);
            Sex = getBoolean(jsonObject,"Sex");
            Tariff = getLong(jsonObject,"Tariff");
            // Entries from SlotsForMonth come first; the day entries built below are appended
            // after them.
            Slots = getArrayList(jsonObject,"SlotsForMonth", AvailableSlotsModelResponse.class);
            ClosestSlot = getLongNullable(jsonObject,"ClosestSlot");
            DoctorSpecializations = getArrayList(jsonObject,"DoctorSpecializations", DoctorSpecializationsModel.class);
            Birthday = getString(jsonObject,"Birthday");
            AvailableSlots = getLongArrayList(jsonObject,"AvailableSlots");
            // Without an AvailableSlots key, Slots stays exactly as parsed from SlotsForMonth and
            // no day entries are added.
            if (!jsonObject.has("AvailableSlots")) {
                return;
            }
            // Starting from the current moment means each entry's date carries the present time of
            // day, moved forward by whole days.
            cDate.setTimeInMillis(System.currentTimeMillis());

            // Group the available slot timestamps (in seconds) by day, starting from today
            for (int i = 0; i < DAYS_COUNT; i++) {
                AvailableSlotsModelResponse model = new AvailableSlotsModelResponse();
                // The day's date is stored as ISO 8601 text produced by Gson's ISO8601Utils.
                model.setDate(ISO8601Utils.format(cDate.getTime()));
                model.setAvailableSlots(new ArrayList<>());
                for (Long time: AvailableSlots) {
                    // Timestamps are seconds but Calendar takes milliseconds, so a slot at 86400
                    // becomes 86400000 ms; matching then uses Calendar.DAY_OF_YEAR alone, in the
                    // default time zone of Calendar.getInstance().
                    cSlotDate.setTimeInMillis(time * 1000);
                    if (cSlotDate.get(Calendar.DAY_OF_YEAR) == cDate.get(Calendar.DAY_OF_YEAR)) {
                        // Each entry keeps its matching timestamps in the order they appear in
                        // AvailableSlots.
                        model.getAvailableSlots().add(time);
                    }
                }
                Slots.add(model);
                // Adding to DAY_OF_MONTH rolls over month and year ends, so 31 January becomes 1
                // February.
                cDate.add(Calendar.DAY_OF_MONTH,1);
            }
        }catch (JSONException e){
            // On a JSON failure the exception is only printed; fields set before the failure keep
            // their new values and the rest keep their earlier ones.
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        // Builds a fresh instance from JSON text through the String constructor.
        return new DoctorProfileWithSpecialization(response);
    }

    @Override
    public String toJson() {
        // Starts from the parent's JSON so the name, person id and avatar are kept alongside the
        // doctor fields.
        String response = super.toJson();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            putIfNotNull(jsonObject,"About",About);
            putIfNotNull(jsonObject,"IsOnline",IsOnline);
            putIfNotNull(jsonObject,"IsFavorite",IsFavorite);
            // OnlineStatusId is a primitive long, so it is boxed and passed as a non-null value
            // even when it was never set.
            putIfNotNull(jsonObject,"OnlineStatusId",OnlineStatusId);
            putIfNotNull(jsonObject,"Specialization",Specialization);
            putIfNotNull(jsonObject,"CallSettings",CallSettings);
            putIfNotNull(jsonObject,"About",About);
            putIfNotNull(jsonObject,"Sex",Sex);
            putIfNotNull(jsonObject,"Tariff",Tariff);
            // Slots goes out under the SlotsForMonth key, so the day entries appended during
            // parsing are written together with the server's own entries.
            putIfNotNull(jsonObject,"SlotsForMonth",Slots);
            putIfNotNull(jsonObject,"ClosestSlot",ClosestSlot);
            putIfNotNull(jsonObject,"DoctorSpecializations",DoctorSpecializations);
            putIfNotNull(jsonObject,"Birthday",Birthday);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the parent's text cannot be parsed, the parent's JSON is returned unchanged,
            // without any doctor fields.
            return response;
        }

        return jsonObject.toString();
    }

    /**
     * Reads fields in a fixed order, which must match the order they were written into the Parcel.
     * Each Boolean is one byte: 0 gives null, 1 gives true and any other value gives false.
     */
    protected DoctorProfileWithSpecialization(Parcel in) {
        byte IsFavoriteVal = in.readByte();
        IsFavorite = IsFavoriteVal == 0 ? null : IsFavoriteVal == 1;
        byte IsOnlineVal = in.readByte();
        IsOnline = IsOnlineVal == 0 ? null : IsOnlineVal == 1;
        OnlineStatusId = in.readLong();
        About = in.readString();
        byte SexVal = in.readByte();
        Sex = SexVal == 0 ? null : SexVal == 1;
        byte IsSelectedVal = in.readByte();
        IsSelected = IsSelectedVal == 0 ? null : IsSelectedVal == 1;
        Slots = in.readArrayList(AvailableSlotsModelResponse.class.getClassLoader());
        Tariff = in.readLong();
        ClosestSlot = in.readLong();
        DoctorSpecializations = in.readArrayList(DoctorSpecializationsModel.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<DoctorProfileWithSpecialization> CREATOR = new Parcelable.Creator<DoctorProfileWithSpecialization>() {
        @Override
        public DoctorProfileWithSpecialization createFromParcel(Parcel in) {
            return new DoctorProfileWithSpecialization(in);
        }

        @Override
        public DoctorProfileWithSpecialization[] newArray(int size) {
            return new DoctorProfileWithSpecialization[size];
        }
    };

}
