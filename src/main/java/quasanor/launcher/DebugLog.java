/*
 * Each line goes to logcat at debug level and, with a time-of-day stamp, into lines. Readers must
 * synchronize on lines as add does.
 */
package quasanor.launcher;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 导航等过程的排查记录：最近 200 行，带时间。 */
public class DebugLog {
    public static final ArrayList<String> lines = new ArrayList<>();

    public static void add(String line) {
        Log.d("QuasanorDebug", line);
        String at = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
        synchronized (lines) {
            lines.add(at + " " + line);
            if (lines.size() > 200) lines.remove(0);
        }
    }
}
