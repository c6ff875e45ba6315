/*
 * Keeps a rolling in-memory log of the latest 200 key lines. The saved text is loaded from prefs
 * on the first add. At most one delayed save task is posted while saveScheduled is true, so a
 * burst of adds shares a single save.
 */
package media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.dispatch.TaskRunner;

/** The last keys seen, kept in prefs "keylog" (saved by TaskRunner 22 a second after a change). */
public class KeyLog {
    public static ArrayList<String> lines;
    public static Context context;
    public static boolean saveScheduled;
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static String format(ArrayList<String> lines) {
        return String.join("\n", lines);
    }

    public static synchronized void add(Context ctx, String line) {
        // The first call fixes the application context and seeds the list from the saved text. An
        // empty saved string gives an empty list rather than one blank line.
        if (lines == null) {
            context = ctx.getApplicationContext();
            String saved = context.getSharedPreferences("keylog", Context.MODE_PRIVATE).getString("log", "");
            lines = saved.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split("\n")));
        }
        // Each entry is stamped with month, day and time to the second. Entries are then dropped
        // from the front until only the newest 200 remain.
        lines.add(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " " + line);
        while (lines.size() > 200) lines.remove(0);
        if (!saveScheduled) {
            saveScheduled = true;
            handler.postDelayed(new TaskRunner(22), 1000);
        }
    }
}
