/*
 * Holds a voting call's name-value parameters and its encoded flag, and carries them through a
 * Parcel so they can ride in a loader's Bundle.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a voting request; encoded says to URL-encode them.
 */
public class VotingRequestObject implements Parcelable {
    private final List<ParcelableNameValuePair> params;
    private final boolean encoded;

    public VotingRequestObject(List<ParcelableNameValuePair> params, boolean encoded) {
        this.params = params;
        this.encoded = encoded;
    }

    /**
     * Returns the list itself, so the caller's changes to it show in the request.
     */
    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isEncoded() {
        return encoded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the flag; createFromParcel must read them in the same order,
        // or the flag is read from the wrong place.
        dest.writeTypedList(params);
        // The flag travels as 1 or 0, and on reading only 1 gives true.
        dest.writeInt(encoded ? 1 : 0);
    }

    public static final Creator<VotingRequestObject> CREATOR = new Creator<VotingRequestObject>() {
        @Override
        public VotingRequestObject createFromParcel(Parcel in) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            in.readTypedList(params, ParcelableNameValuePair.CREATOR);
            return new VotingRequestObject(params, in.readInt() == 1);
        }

        @Override
        public VotingRequestObject[] newArray(int size) {
            return new VotingRequestObject[size];
        }
    };
}
