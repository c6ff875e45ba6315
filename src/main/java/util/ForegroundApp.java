/*
 * Scans the last ten minutes of usage events in time order and keeps the package of the latest
 * MOVE_TO_FOREGROUND event. No app instance, no UsageStatsManager, no such event in the window, or
 * a RuntimeException from the query each give null.
 */
package util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import cn.elrerex.launcher.QuasanorApp;

/** 现在在前台的应用：查使用情况记录里最后一个进前台的包；没有「使用情况访问」或查不到返回 null。 */
public class ForegroundApp {
    public static String current() {
        QuasanorApp app = QuasanorApp.instance;
        if (app == null) return null;
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        if (usm == null) return null;
        long now = System.currentTimeMillis();
        String pkg = null;
        try {
            UsageEvents events = usm.queryEvents(now - 10 * 60_000L, now);
            UsageEvents.Event e = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(e);
                if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) pkg = e.getPackageName();
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return pkg;
    }
}
