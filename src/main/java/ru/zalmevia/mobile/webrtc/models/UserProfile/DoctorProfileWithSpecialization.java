/*
 * Adds a doctor's profile to the name-and-avatar model: about text, online and favorite flags, one
 * specialization, call settings, tariff, closest slot, birthday and the list of specializations.
 * parseModel runs the parent first and then reads its own keys. When the JSON also has a flat
 * "AvailableSlots" array, parseModel groups those values into one AvailableSlotsModelResponse per
 * day for fourteen days starting now and appends them to Slots. toJson likewise starts from the
 * parent's JSON and adds its own keys. The two static Calendar objects are shared by every
 * instance, and each call to parseModel changes them.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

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

    public String About;
    public Boolean IsOnline;
    public Boolean IsFavorite;
    public long OnlineStatusId;
    public DoctorsSpecializationsWithNoDocs Specialization;
    public CallSettings CallSettings;
    public Boolean Sex;
    /**
     * Holds the flat slot values read from "AvailableSlots"; the field is private and is used only
     * while parseModel builds the per-day entries.
     */
    private List<Long> AvailableSlots;
    public List<AvailableSlotsModelResponse> Slots;
    public Long Tariff;
    public Long ClosestSlot;
    public String Birthday;
    public ArrayList<DoctorSpecializationsModel> DoctorSpecializations;

    /**
     * Number of consecutive days, starting today, for which parseModel builds a day entry.
     */
    private static final int DAYS_COUNT = 14;
    /**
     * Static, so all instances share these two objects: each parse sets cDate from the clock, and
     * cSlotDate is set again for every slot compared.
     */
    private static Calendar cDate = Calendar.getInstance();
    private static Calendar cSlotDate = Calendar.getInstance();

    /**
     * IsSelected is neither parsed from JSON nor written by toJson; in this class only the Parcel
     * constructor sets it.
     */
    public Boolean IsSelected;

    private static final String TAG = "DoctorProfileWithSpecialization";

    public DoctorProfileWithSpecialization() {
    }

    public DoctorProfileWithSpecialization(String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        // The parent reads the name fields, PersonId and AvatarUrl from the same string before
        // this method reads its own keys.
        super.parseModel(jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            About = getString(jsonObject, "About");
            IsOnline = getBoolean(jsonObject, "IsOnline");
            IsFavorite = getBoolean(jsonObject, "IsFavorite");
            OnlineStatusId = getLong(jsonObject, "OnlineStatusId");
            CallSettings = getObject(jsonObject, "CallSettings", CallSettings.class);
            Specialization = getObject(jsonObject, "Specialization", DoctorsSpecializationsWithNoDocs.class);
            Sex = getBoolean(jsonObject, "Sex");
            Tariff = getLong(jsonObject, "Tariff");
            Slots = getArrayList(jsonObject, "SlotsForMonth", AvailableSlotsModelResponse.class);
            ClosestSlot = getLongNullable(jsonObject, "ClosestSlot");
            DoctorSpecializations = getArrayList(jsonObject, "DoctorSpecializations", DoctorSpecializationsModel.class);
            Birthday = getString(jsonObject, "Birthday");
            AvailableSlots = getLongArrayList(jsonObject, "AvailableSlots");


            // Without the flat key, Slots stays as parsed from "SlotsForMonth"; with the key,
            // fourteen day entries are appended after those.
            if (!jsonObject.has("AvailableSlots")) {
                return;
            }
            // Starts from the current moment, in the time zone of the default Calendar.
            cDate.setTimeInMillis(System.currentTimeMillis());
            for (int i = 0; i < DAYS_COUNT; i++) {
                AvailableSlotsModelResponse temp = new AvailableSlotsModelResponse();
                // Each day's date string is Gson's ISO 8601 form of cDate's time in UTC, so it
                // keeps the current time of day rather than midnight.
                temp.setDate(ISO8601Utils.format(cDate.getTime()));
                temp.setAvailableSlots(new ArrayList<>());
                for (long l : AvailableSlots) {
                    // Slot values are treated as seconds and converted to milliseconds, so
                    // 1700000000 becomes 1700000000000.
                    cSlotDate.setTimeInMillis(l * 1000);

                    // Only Calendar.DAY_OF_YEAR is compared. Every slot is checked against every
                    // day, which costs 14 times the number of slots in comparisons.
                    if (cSlotDate.get(Calendar.DAY_OF_YEAR) == cDate.get(Calendar.DAY_OF_YEAR)) {
                        temp.getAvailableSlots().add(l);
                    }
                }
                // Entries are appended in date order, starting with today.
                Slots.add(temp);
                // Adding to DAY_OF_MONTH moves forward one calendar day and rolls over month and
                // year ends.
                cDate.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new DoctorProfileWithSpecialization(jsonString);
    }

    @Override
    public String toJson() {
        // The parent's JSON, holding the names, PersonId and AvatarUrl, is parsed back and used as
        // the base object.
        String jsonString = super.toJson();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);

            putIfNotNull(jsonObject, "About", About);
            putIfNotNull(jsonObject, "IsOnline", IsOnline);
            putIfNotNull(jsonObject, "IsFavorite", IsFavorite);
            putIfNotNull(jsonObject, "OnlineStatusId", OnlineStatusId);
            putIfNotNull(jsonObject, "Specialization", Specialization);
            putIfNotNull(jsonObject, "CallSettings", CallSettings);
            putIfNotNull(jsonObject, "About", About);
            putIfNotNull(jsonObject, "Sex", Sex);
            putIfNotNull(jsonObject, "Tariff", Tariff);
            // Slots is written under "SlotsForMonth" and includes any day entries built from
            // "AvailableSlots"; the flat list itself is not written.
            putIfNotNull(jsonObject, "SlotsForMonth", Slots);
            putIfNotNull(jsonObject, "ClosestSlot", ClosestSlot);
            putIfNotNull(jsonObject, "DoctorSpecializations", DoctorSpecializations);
            putIfNotNull(jsonObject, "Birthday", Birthday);


        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the parent's JSON is returned unchanged, without this class's
            // keys.
            return jsonString;
        }
        return jsonObject.toString();
    }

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

    /**
     * Reads the fields in a fixed order: favorite, online, status id, about, sex, selected, slots,
     * tariff, closest slot, specializations. Whatever writes the parcel must use the same order.
     * Each nullable Boolean is stored as a byte: 0 means null, 1 means true, and any other value
     * means false.
     */
    protected DoctorProfileWithSpecialization(Parcel in) {
        byte tmpIsFavorite = in.readByte();
        IsFavorite = tmpIsFavorite == 0 ? null : tmpIsFavorite == 1;
        byte tmpIsOnline = in.readByte();
        IsOnline = tmpIsOnline == 0 ? null : tmpIsOnline == 1;
        OnlineStatusId = in.readLong();
        About = in.readString();
        byte tmpSex = in.readByte();
        Sex = tmpSex == 0 ? null : tmpSex == 1;
        byte tmpIsSelected = in.readByte();
        IsSelected = tmpIsSelected == 0 ? null : tmpIsSelected == 1;
        Slots = in.readArrayList(AvailableSlotsModelResponse.class.getClassLoader());
        Tariff = in.readLong();
        ClosestSlot = in.readLong();
        DoctorSpecializations = in.readArrayList(DoctorSpecializationsModel.class.getClassLoader());
    }
}
