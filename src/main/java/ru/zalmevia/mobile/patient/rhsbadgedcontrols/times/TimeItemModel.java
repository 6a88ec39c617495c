/*
 * Holds one bookable time slot for a list of times: its moment in epoch milliseconds, selection,
 * busy and enabled flags, a category, an index, a specialization id and an attached request
 * response. TimesAdapter reads and flips the flags as the user taps. The Parcelable support lets
 * the whole slot, including the nested request, travel through a Parcel, so writeToParcel and the
 * Parcel constructor must list the fields in the same order.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.times;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.schedule.PatientRequestModelResponse;

public class TimeItemModel implements Parcelable {

    /**
     * Epoch milliseconds, with -1 meaning no date was set; getDate maps that back to null.
     */
    private long mDate;
    private boolean mIsSelected;
    private boolean mIsBusy;
    private boolean mEnabled;
    private int category;
    private int index;
    private int specializationId;

    public void setSpecializationId(int specializationId) {
        this.specializationId = specializationId;
    }

    public int getSpecializationId() {
        return specializationId;
    }

    /**
     * A new slot has no date, is neither selected nor busy, and starts enabled.
     */
    public TimeItemModel() {
        mDate = -1;
        mIsSelected = false;
        mIsBusy = false;
        mEnabled = true;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public Date getDate() {
        return mDate == -1L ? null : new Date(mDate);
    }

    /**
     * Stores only the millisecond value, so later changes to the passed Date do not affect the
     * slot; a null date throws NullPointerException.
     */
    public void setDate(Date date) {
        mDate = date.getTime();
    }

    public boolean isBusy() {
        return mIsBusy;
    }

    public void setBusy(boolean busy) {
        mIsBusy = busy;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private PatientRequestModelResponse request;

    public PatientRequestModelResponse getRequest() {
        return request;
    }

    public void setRequest(PatientRequestModelResponse request) {
        this.request = request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mDate);
        dest.writeByte(this.mIsSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsBusy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mEnabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.category);
        dest.writeInt(this.index);
        dest.writeParcelable(this.request, flags);
        dest.writeInt(this.specializationId);
    }

    /**
     * Reads back in exactly the write order; moving a field in one place but not the other would
     * shift every later value.
     */
    protected TimeItemModel(Parcel in) {
        this.mDate = in.readLong();
        this.mIsSelected = in.readByte() != 0;
        this.mIsBusy = in.readByte() != 0;
        this.mEnabled = in.readByte() != 0;
        this.category = in.readInt();
        this.index = in.readInt();
        this.request = in.readParcelable(PatientRequestModelResponse.class.getClassLoader());
        this.specializationId = in.readInt();
    }

    public static final Creator<TimeItemModel> CREATOR = new Creator<TimeItemModel>() {
        @Override
        public TimeItemModel createFromParcel(Parcel source) {
            return new TimeItemModel(source);
        }

        @Override
        public TimeItemModel[] newArray(int size) {
            return new TimeItemModel[size];
        }
    };
}
