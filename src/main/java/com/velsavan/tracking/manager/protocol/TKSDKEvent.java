/*
 * Carries one SDK event across an Android Parcel, so it can travel inside a Bundle such as a
 * fragment's arguments. writeToParcel writes the four strings in field order, and the Parcel
 * constructor reads them back in that same order, so the two must always change together.
 */
package com.velsavan.tracking.manager.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event of the SDK itself, sent through the SDK HTTP provider and kept for the debug view.
 */
public class TKSDKEvent implements Parcelable {
    public final String name;
    public final String version;
    public final String params;
    public final String userId;

    public TKSDKEvent(String name, String version, String params, String userId) {
        this.name = name;
        this.version = version;
        this.params = params;
        this.userId = userId;
    }

    /**
     * Java evaluates constructor arguments left to right, so the four reads match the write order
     * of writeToParcel: name, version, params, userId.
     */
    protected TKSDKEvent(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<TKSDKEvent> CREATOR = new Creator<TKSDKEvent>() {
        @Override
        public TKSDKEvent createFromParcel(Parcel in) {
            return new TKSDKEvent(in);
        }

        @Override
        public TKSDKEvent[] newArray(int size) {
            return new TKSDKEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(params);
        dest.writeString(userId);
    }
}
