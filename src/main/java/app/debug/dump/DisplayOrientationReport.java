package app.debug.dump;

/** 反馈用：从 dumpsys window displays 里摘出指定显示屏的方向、尺寸和任务记录。 */
public final class DisplayOrientationReport {
    public static String buildReport(int[] ids) {
        if (ids == null || ids.length == 0) return "";
        String dump = LogUtils.run("/system/bin/dumpsys", "window", "displays");
        StringBuilder r = new StringBuilder();
        boolean keep = false;
        for (String line : dump.split("\n")) {
            String t = line.trim();
            // Each display block starts with "Display: mDisplayId=N ...".
            if (t.startsWith("Display: mDisplayId=")) {
                keep = wanted(t.substring("Display: mDisplayId=".length()), ids);
                if (keep) r.append("== ").append(t).append('\n');
                continue;
            }
            if (keep && (t.contains("otation") || t.contains("rientation") || t.contains("mBounds")
                    || t.contains("Task{") || t.contains("ActivityRecord{") || t.contains("mFocused"))) {
                r.append(t).append('\n');
            }
        }
        if (r.length() == 0) {
            // dumpsys missing or no block for these ids: say so, with the start of the output.
            r.append("（没有显示屏 ").append(java.util.Arrays.toString(ids)).append(" 的窗口记录）\n");
            if (!dump.isEmpty()) r.append(dump, 0, Math.min(dump.length(), 300)).append('\n');
        }
        return r.toString();
    }

    private static boolean wanted(String rest, int[] ids) {
        int end = 0;
        while (end < rest.length() && end < 9 && Character.isDigit(rest.charAt(end))) end++;
        if (end == 0) return false;
        int id = Integer.parseInt(rest.substring(0, end));
        for (int x : ids) if (x == id) return true;
        return false;
    }
}
