/*
 * Carries the summary fields of a research (id, name, duration, size, creation date) and can move
 * them both as JSON and through an Android Parcel. JSON parsing and toJson use the same keys. The
 * Parcel constructor and writeToParcel must handle the same fields in the same order, since a
 * Parcel is read back sequentially.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class MedicalResearchInfo extends ResponseModelBase  implements Parcelable {

    public long Id;
    public String Name;
    public int Duration;
    public long Size;
    public String CreateDate;

    public MedicalResearchInfo() {
    }

    public MedicalResearchInfo(String modelJson) {
        super(modelJson);
    }

    /**
     * Reads in the exact order that writeToParcel writes: long, string, int, long, string.
     * Changing either side alone shifts every later value.
     */
    protected MedicalResearchInfo(Parcel in) {
        Id = in.readLong();
        Name = in.readString();
        Duration = in.readInt();
        Size = in.readLong();
        CreateDate = in.readString();
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            Id = getLong(jsonObject, "Id");
            Name = getString(jsonObject, "Name");
            Duration = getInt(jsonObject, "Duration");
            Size = getLong(jsonObject, "Size");
            CreateDate = getString(jsonObject, "CreateDate");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new MedicalResearchInfo(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject, "Id", Long.valueOf(Id));
        putIfNotNull(jsonObject, "Name", Name);
        putIfNotNull(jsonObject, "Duration", Integer.valueOf(Duration));
        putIfNotNull(jsonObject, "Size", Long.valueOf(Size));
        putIfNotNull(jsonObject, "CreateDate", CreateDate);

        return jsonObject.toString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays.
     */
    public static final Creator<MedicalResearchInfo> CREATOR = new Creator<MedicalResearchInfo>() {
        @Override
        public MedicalResearchInfo createFromParcel(Parcel in) {
            return new MedicalResearchInfo(in);
        }

        @Override
        public MedicalResearchInfo[] newArray(int size) {
            return new MedicalResearchInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order must stay in step with the Parcel constructor above.
        dest.writeLong(Id);
        dest.writeString(Name);
        dest.writeInt(Duration);
        dest.writeLong(Size);
        dest.writeString(CreateDate);
    }
}
