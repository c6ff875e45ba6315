package quasanor.launcher;

import android.util.Log;

/** Log of task moves (which task went to which screen). */
public class TaskLog {

    public static void log(String msg) {
        Log.i("QuasanorTask", msg);
    }
}
