/*
 * Wraps one IBinder so it can cross a Parcel: writeToParcel writes it as a strong binder and
 * CREATOR reads it back, so the writing and reading sides must keep this single-field layout.
 */
package moe.shizuku.api;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/** Holds the binder Shizuku sends; name and layout (one strong binder) are Shizuku's. */
public class BinderContainer implements Parcelable {
    public final IBinder binder;

    public BinderContainer(IBinder binder) { this.binder = binder; }

    /**
     * No file descriptors are carried, so the content flags are zero.
     */
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeStrongBinder(binder); }

    public static final Creator<BinderContainer> CREATOR = new Creator<BinderContainer>() {
        @Override public BinderContainer createFromParcel(Parcel in) { return new BinderContainer(in.readStrongBinder()); }
        @Override public BinderContainer[] newArray(int size) { return new BinderContainer[size]; }
    };
}
