package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The input of an {@link ApiLoader}: the loader's id, which names the operation, the request
 * (its parameters) and optionally a query of the local store that answers when the server can't
 * be reached.
 */
public class AsyncInputOperations implements Parcelable {
    private final int id;
    private final Parcelable request;
    /**
     * Not final: it is set after construction and may stay null, which writeString carries.
     */
    private String query;

    public AsyncInputOperations(int id, Parcelable request) {
        this.id = id;
        this.request = request;
    }

    public int getId() {
        return id;
    }

    public Parcelable getRequest() {
        return request;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these back in this order, id, request, query; change both together.
        dest.writeInt(id);
        dest.writeParcelable(request, flags);
        dest.writeString(query);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the id is read before the request. This
            // class's loader finds the request's class.
            AsyncInputOperations o = new AsyncInputOperations(in.readInt(), in.readParcelable(AsyncInputOperations.class.getClassLoader()));
            o.setQuery(in.readString());
            return o;
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
