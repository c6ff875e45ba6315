package cn.elrerex.launcher.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.dispatch.LyricCache;
import cn.elrerex.launcher.QuasanorApp;
import quasanor.launcher.MediaSession;

/**
 * The notification listener: its access lets MediaSession read the players' sessions, and players
 * that show "status-bar lyrics" put the current lyric line in their notification's ticker.
 */
public class LyricNotificationListener extends NotificationListenerService {
    public static volatile boolean connected;
    static String lastTitle;
    static String previousLine;
    static long switchedAt;

    /** 0 no access, 1 access granted but the service is not connected, 2 connected. */
    public static int connectionState(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.isNotificationListenerAccessGranted(new ComponentName(ctx, LyricNotificationListener.class))) {
            return 0;
        }
        return connected ? 2 : 1;
    }

    @Override
    public void onListenerConnected() {
        connected = true;
        QuasanorApp app = QuasanorApp.instance;
        if (app != null && app.media != null) app.media.refresh();
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        requestRebind(new ComponentName(this, LyricNotificationListener.class));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        QuasanorApp app = QuasanorApp.instance;
        MediaSession media = app != null ? app.media : null;
        LyricCache lyrics = app != null ? app.lyrics : null;
        MediaController c = media != null ? media.current() : null;
        if (lyrics == null || c == null || !c.getPackageName().equals(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        if (n.tickerText == null) return;
        String line = n.tickerText.toString().trim();
        MediaMetadata m = c.getMetadata();
        String title = m != null ? m.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        boolean fixed = false;
        // The player's notification names the song it really plays; a session title lagging behind is corrected.
        if (shown != null && shown.length() > 0 && title != null && !shown.toString().equals(title)) {
            title = shown.toString();
            fixed = true;
        }
        long now = SystemClock.elapsedRealtime();
        if (title != null && !title.equals(lastTitle)) {
            if (fixed) lyrics.titleFixCount++;
            lastTitle = title;
            switchedAt = now;
            previousLine = lyrics.line;
        }
        // Right after a song change some players still post the last song's line: skip it.
        if (now - switchedAt < 3000 && line.equals(previousLine)) {
            lyrics.staleSkipCount++;
            return;
        }
        lyrics.line = line.isEmpty() ? null : line;
        media.redraw();
    }
}
