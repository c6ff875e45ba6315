package app.minimap.task;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Counters of the window upkeep this boot, and the recent floating-map coverage checks. */
public class WindowStats {
    /** Times "刷新窗口画面" ran. */
    public static int refreshCount;
    /** Black window layers found and cleared by the layer scan. */
    public static int blackFound, blackCleared;
    public static long lastBlackAt;
    public static boolean layerReadFailed;
    /** Last coverage checks, oldest first; a check equal to the previous one is not repeated. */
    public static final ArrayDeque<String> history = new ArrayDeque<>();

    public static String formatRect(int l, int t, int r, int b) {
        return l + "," + t + " " + (r - l) + "×" + (b - t);
    }

    public static synchronized void record(long time, ArrayList<String> windows, boolean sawDesktop,
                                           String mapRect, boolean covered, boolean overlapped) {
        String state = "地图 " + mapRect + (sawDesktop ? "" : " · 没看到桌面窗口")
                + (covered ? " · 被挡住" : overlapped ? " · 有窗口压着一部分" : "")
                + (windows.isEmpty() ? "" : " · " + String.join(" / ", windows));
        String last = history.peekLast();
        if (last != null && last.substring(last.indexOf(' ') + 1).equals(state)) return;
        history.addLast(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(time)) + " " + state);
        while (history.size() > 30) history.removeFirst();
    }
}
