/*
 * A repeat of the previous state adds nothing, so recording A, A, B stores two lines. last is kept
 * even after its line is trimmed away.
 */
package quasanor.launcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 开机后的声音状态，变了才记一行（最多 100 行）。读写都锁 events。 */
public class ClockState {
    public static final ArrayList<String> events = new ArrayList<>();
    private static String last;

    public static void record(String state) {
        synchronized (events) {
            if (state == null || state.equals(last)) return;
            last = state;
            events.add(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + state);
            if (events.size() > 100) events.remove(0);
        }
    }
}
