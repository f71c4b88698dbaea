/*
 * Holds one schedule entry (id, device id, on/off operation, enable state, repeat string, and
 * start and end times in milliseconds) and passes it between Android components as a Parcelable.
 * The parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.galdador.smartplug.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleInfo implements Parcelable {
    public static final int NEW_ID = -1;

    public static final int VALUE_OPERATION_ON = 1;
    public static final int VALUE_OPERATION_OFF = 0;

    public static final long EMPTY_TIME = 0;

    public static final int VALUE_STATE_DISABLE = 0;
    public static final int VALUE_STATE_ACTIVATED = 1;

    private int mId;
    private String mDevId;
    private int mOperation;
    private int mEnableState;
    private String mRepeatDate;
    private long mActualStartTimeMill;
    private long mActualEndTimeMill;

    /**
     * The parameters come in a different order from the parcel order: the start and stop times
     * come before the repeat string, the operation and the enable state.
     */
    public ScheduleInfo(int id, String devId, long actualStartTime, long actualStopTime,
                        String repeatData, int operation, int enableState) {
        this.mId = id;
        this.mDevId = devId;
        this.mActualStartTimeMill = actualStartTime;
        this.mActualEndTimeMill = actualStopTime;
        this.mRepeatDate = repeatData;
        this.mOperation = operation;
        this.mEnableState = enableState;
    }

    /**
     * Reads the ints, then the strings, then the longs, mirroring writeToParcel. Swapping any two
     * reads would silently put values in the wrong fields.
     */
    protected ScheduleInfo(Parcel in) {
        mId = in.readInt();
        mOperation = in.readInt();
        mEnableState = in.readInt();
        mDevId = in.readString();
        mRepeatDate = in.readString();
        mActualStartTimeMill = in.readLong();
        mActualEndTimeMill = in.readLong();
    }

    /**
     * The Parcelable framework uses this to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<ScheduleInfo> CREATOR = new Creator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    public int getId() {
        return mId;
    }

    public int getOperation() {
        return mOperation;
    }

    public int getEnableState() {
        return mEnableState;
    }

    public String getDevId() {
        return mDevId;
    }

    public String getRepeatDate() {
        return mRepeatDate;
    }

    public long getActStartTimeMill() {
        return mActualStartTimeMill;
    }

    public long getActEndTimeMill() {
        return mActualEndTimeMill;
    }

    /**
     * The id and the enable state are the only fields that can change after construction.
     */
    public void setId(int id) {
        this.mId = id;
    }

    public void setEnableState(int enabled) {
        this.mEnableState = enabled;
    }

    /**
     * Zero because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mOperation);
        dest.writeInt(mEnableState);
        dest.writeString(mDevId);
        dest.writeString(mRepeatDate);
        dest.writeLong(mActualStartTimeMill);
        dest.writeLong(mActualEndTimeMill);
    }
}
