/*
 * Carries one agenda request from the screen to the loader that posts it: the name-value
 * parameters, whether they are URL-encoded, and an optional agenda id that FeatureFlags.fetch
 * sends as "agendaid" only when it is not null. Implementing Parcelable lets the request be passed
 * in a Parcel, and CREATOR rebuilds it by reading the fields back in the order writeToParcel wrote
 * them.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an agenda request; encoded says to URL-encode them. The agenda id names a
 * session to add once the one removed is gone (a replacement).
 */
public class AgendaRequestObject implements Parcelable {
    private final List<ParcelableNameValuePair> params;
    private final boolean encoded;
    /**
     * Not set by the constructor, so it stays null unless setAgendaId is called.
     */
    private String agendaId;

    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean encoded) {
        this.params = params;
        this.encoded = encoded;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isEncoded() {
        return encoded;
    }

    public String getAgendaId() {
        return agendaId;
    }

    public void setAgendaId(String agendaId) {
        this.agendaId = agendaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order list, flag, id must match the reads in createFromParcel.
        dest.writeTypedList(params);
        // The flag goes in as 1 or 0 and comes back as true only for 1.
        dest.writeInt(encoded ? 1 : 0);
        dest.writeString(agendaId);
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        @Override
        public AgendaRequestObject createFromParcel(Parcel in) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            in.readTypedList(params, ParcelableNameValuePair.CREATOR);
            AgendaRequestObject o = new AgendaRequestObject(params, in.readInt() == 1);
            o.setAgendaId(in.readString());
            return o;
        }

        @Override
        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
