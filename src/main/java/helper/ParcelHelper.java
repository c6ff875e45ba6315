/*
 * Static pass-throughs to DeviceDiagnostics for parcel object reads and writes. A value written
 * with writeTypedObject is read back with readTypedObject at the same position, using a creator of
 * the written type.
 */
package helper;

import android.os.Parcel;
import android.os.Parcelable;

import app.diagnostics.DeviceDiagnostics;

/** 可空实体的读写（先一个标志 int），格式同 DeviceDiagnostics.writeParcelable / readParcelable。 */
public final class ParcelHelper {
    public static <T> T readTypedObject(Parcel p, Parcelable.Creator<T> creator) {
        return DeviceDiagnostics.readParcelable(p, creator);
    }

    public static void writeTypedObject(Parcel p, Parcelable value, int flags) {
        DeviceDiagnostics.writeParcelable(p, value, flags);
    }
}
