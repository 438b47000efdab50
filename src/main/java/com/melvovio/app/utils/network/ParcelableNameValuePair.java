/*
 * One name and one value, fixed at construction, that serve as a NameValuePair for request code
 * and as a Parcelable for Bundles. writeToParcel writes the name, then the value, and CREATOR
 * reads them back in that order.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

/**
 * A request parameter that can travel in a Bundle.
 */
public class ParcelableNameValuePair implements NameValuePair, Parcelable {
    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the name and the
            // second is the value, matching the write order.
            return new ParcelableNameValuePair(in.readString(), in.readString());
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
