/*
 * Serves two separate uses through two constructors. parse builds a version and an ordered
 * title-to-body map from help text. The public constructor wraps a display id owned by a
 * privileged service and forwards release, surface and size calls to it over binder; on
 * RemoteException it logs rather than throws. A parsed instance has no owner and displayId -1, and
 * a display instance has version 0 and null topics.
 */
package app.taskutil;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import java.util.LinkedHashMap;

import app.debug.dump.DisplayHost;
import app.debug.dump.ShizukuManager;
import app.dispatch.AppLog;
import app.dispatch.LyricCache;
import shell.IPrivService;

/**
 * Two roles: parsed help text (parse / versionOf: first line "版本：N", then "# 标题" sections), and
 * the DisplayHost of a virtual display that lives in the privileged service (owner.store).
 */
public final class HelpConfig implements DisplayHost {
    public final int version;
    /** 标题 → 正文，按文中顺序。 */
    public final LinkedHashMap<String, String> topics;
    public final LyricCache owner;
    public final int displayId;

    public HelpConfig(LyricCache owner, int displayId) {
        this.owner = owner;
        this.displayId = displayId;
        this.version = 0;
        this.topics = null;
    }

    private HelpConfig(int version, LinkedHashMap<String, String> topics) {
        this.owner = null;
        this.displayId = -1;
        this.version = version;
        this.topics = topics;
    }

    /** 首个非空行是「版本：N」（或「版本 N」）时取 N，否则 0（空文本、读不出的文件都是 0）。 */
    public static int versionOf(String text) {
        if (text == null) return 0;
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (!t.startsWith("版本")) return 0;
            // Drops the two-character prefix, then any leading spaces and ASCII or full-width
            // colons; e.g. "版本：12" gives 12, while a non-number gives 0.
            String n = t.substring(2).replaceAll("^[\\s:：]+", "").trim();
            try { return Integer.parseInt(n); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    public static HelpConfig parse(String text) {
        LinkedHashMap<String, String> topics = new LinkedHashMap<>();
        String title = null;
        StringBuilder body = new StringBuilder();
        for (String line : (text == null ? "" : text).split("\n")) {
            // Lines before the first # heading are ignored, so the version line never enters a
            // topic; a repeated title keeps its first position but takes the later body.
            if (line.startsWith("#")) {
                if (title != null) topics.put(title, body.toString().trim());
                title = line.substring(1).trim();
                body.setLength(0);
            } else if (title != null) {
                body.append(line).append('\n');
            }
        }
        // Flushes the last section, which has no following heading to close it.
        if (title != null) topics.put(title, body.toString().trim());
        return new HelpConfig(versionOf(text), topics);
    }

    private IPrivService service() {
        return (IPrivService) owner.store;
    }

    @Override
    public void release() {
        try { service().releaseDisplay(displayId); }
        catch (RemoteException e) { AppLog.warn("releaseDisplay: ", e, "QuasanorShizuku"); }
    }

    @Override
    public int getDisplayId() {
        return displayId;
    }

    @Override
    public Display getDisplay() {
        // Needs the app context held by ShizukuManager; without it, or when the display no longer
        // exists, the result is null.
        Context c = ShizukuManager.appContext;
        DisplayManager dm = c == null ? null : c.getSystemService(DisplayManager.class);
        return dm == null ? null : dm.getDisplay(displayId);
    }

    @Override
    public void setSurface(Surface surface) {
        try { service().setSurface(displayId, surface); }
        catch (RemoteException e) { AppLog.warn("setSurface: ", e, "QuasanorShizuku"); }
    }

    @Override
    public void resize(int width, int height, int dpi) {
        try { service().setBounds(displayId, width, height, dpi); }
        catch (RemoteException e) { AppLog.warn("setBounds: ", e, "QuasanorShizuku"); }
    }
}
