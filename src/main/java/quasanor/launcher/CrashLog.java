/*
 * report sends the full stack trace to logcat but keeps only the throwable's toString in memory.
 * Readers of entries must lock it, as report does.
 */
package quasanor.launcher;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 吞掉的异常记一笔：写 logcat，内存里留最近 50 条（位置、时间、异常）。 */
public class CrashLog {
    public static final ArrayList<String> entries = new ArrayList<>();

    public static void report(String where, Throwable t) {
        Log.w("QuasanorCrash", where, t);
        String at = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        synchronized (entries) {
            entries.add(at + " " + where + "：" + t);
            if (entries.size() > 50) entries.remove(0);
        }
    }
}
