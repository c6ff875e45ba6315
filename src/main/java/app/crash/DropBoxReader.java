package app.crash;

import android.os.DropBoxManager;

import java.util.regex.Pattern;

/** Which DropBox tags feedback reads (tag, label) and how much of an entry it keeps. */
public final class DropBoxReader {
    public static final String[][] TAGS = {
            {"system_server_watchdog", "系统卡死"},
            {"system_server_anr", "系统无响应"},
            {"system_server_crash", "系统服务崩溃"},
            {"SYSTEM_RESTART", "系统重启"},
            {"SYSTEM_TOMBSTONE", "原生崩溃"},
            {"system_app_crash", "系统应用崩溃"},
            {"system_app_anr", "系统应用无响应"},
            {"data_app_crash", "应用崩溃"},
            {"data_app_anr", "应用无响应"},
    };
    /** The process line of a tombstone: ">>> name <<<". */
    public static final Pattern TOMBSTONE_PATTERN = Pattern.compile(">>> (\\S+) <<<");

    /**
     * The entry's text, cut to 4,000 chars; another app's crash keeps only its first 12 lines
     * (headers and the exception). Null when the entry holds no text.
     */
    public static String readEntry(DropBoxManager dropBox, String tag, DropBoxManager.Entry entry, String packageName) {
        String text = entry.getText(65536);
        if (text == null || text.trim().isEmpty()) return null;
        boolean app = tag.startsWith("system_app_") || tag.startsWith("data_app_");
        if (app && (packageName == null || !text.contains("Process: " + packageName))) {
            String[] lines = text.split("\n", 13);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(12, lines.length); i++) sb.append(lines[i]).append('\n');
            text = sb.toString();
        }
        if (text.length() > 4000) text = text.substring(0, 4000) + "\n…";
        return text.endsWith("\n") ? text : text + "\n";
    }
}
