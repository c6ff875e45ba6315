package minimap;

import android.util.Log;

/** Log of the floating map's upkeep (bounds resends, relaunches). */
public class FloatLog {

    public static void log(String msg) {
        Log.i("QuasanorFloat", msg);
    }
}
