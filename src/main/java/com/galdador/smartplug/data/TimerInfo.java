/*
 * Holds one device timer's settings as a Parcelable, so Android can pass it between components: a
 * device id, three time values, an on/off operation and an enable state. writeToParcel and the
 * Parcel constructor handle the fields in the same order, and CREATOR links that constructor to
 * unparceling. Only the enable state can change after construction.
 */
package com.galdador.smartplug.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TimerInfo implements Parcelable {
    /**
     * Enable-state values; the constructor and setEnableState take any int without checking it
     * against these.
     */
    public static final int VALUE_STATE_DISABLE = 0;
    public static final int VALUE_STATE_ACTIVATED = 1;
    public static final int VALUE_STATE_PAUSE = 2;

    public static final int VALUE_OPERATION_OFF = 0;
    public static final int VALUE_OPERATION_ON = 1;

    /**
     * Zero marks an unset time; both constructors assign every time field, so a zero comes only
     * from the arguments or the parcel.
     */
    public static final long EMPTY_TIME = 0;

    private String mDevId;
    private long mOrigTime = EMPTY_TIME;
    private long mPauseTime = EMPTY_TIME;
    private long mActualTime = EMPTY_TIME;
    private int mOperation;
    private int mEnableState;

    public TimerInfo(String devId, long origTime, long pauseTime, long actualTime, int operation, int enableState) {
        mDevId = devId;
        mOrigTime = origTime;
        mPauseTime = pauseTime;
        mActualTime = actualTime;
        mOperation = operation;
        mEnableState = enableState;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering either side,
     * or adding a field to only one, shifts every later value.
     */
    protected TimerInfo(Parcel in) {
        mDevId = in.readString();
        mOrigTime = in.readLong();
        mPauseTime = in.readLong();
        mActualTime = in.readLong();
        mOperation = in.readInt();
        mEnableState = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<TimerInfo> CREATOR = new Creator<TimerInfo>() {
        @Override
        public TimerInfo createFromParcel(Parcel in) {
            return new TimerInfo(in);
        }

        @Override
        public TimerInfo[] newArray(int size) {
            return new TimerInfo[size];
        }
    };

    public String getDevId() {
        return mDevId;
    }

    public long getOrigTime() {
        return mOrigTime;
    }

    public long getPauseTime() {
        return mPauseTime;
    }

    public long getActualTime() {
        return mActualTime;
    }

    public int getOperation() {
        return mOperation;
    }

    public int getEnableState() {
        return mEnableState;
    }

    public void setEnableState(int enableState) {
        this.mEnableState = enableState;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDevId);
        dest.writeLong(mOrigTime);
        dest.writeLong(mPauseTime);
        dest.writeLong(mActualTime);
        dest.writeInt(mOperation);
        dest.writeInt(mEnableState);
    }
}
