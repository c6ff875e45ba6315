/*
 * Singleton holding the latest reading from the ECARX media center. refresh() decides from the
 * installed package and the "ecarx" preference whether MediaWatcher runs. update() stores each new
 * reading, files its lyrics or a miss count in the app's LyricCache when the title changes, and
 * loads a new cover on a daemon thread whose result is posted to the main thread as TaskRunnable
 * 23. redraw() reaches the MediaSession held in callback.
 */
package quasanor.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.dispatch.BoundCallback;
import app.dispatch.LyricCache;
import app.dispatch.TaskRunnable;
import cn.elrerex.launcher.QuasanorApp;
import media.MediaWatcher;
import util.SongInfo;

/** What the ECARX media center (a host app) reports through its media browser service. */
public class SingingStatus {
    public static final String PACKAGE = "com.ecarx.mediacenter";
    /**
     * Created lazily by get(), which is synchronized so only one instance exists.
     */
    static SingingStatus instance;

    public boolean available;
    /** The lyric-source switch ("组件 → 歌词"), on unless turned off. */
    public boolean enabled;
    /** 0 not connected, 1 through its media browser service. */
    public volatile int connection;
    public volatile SongState song;
    public volatile Bitmap coverArt;
    public volatile Bitmap background;
    /** Bound to the MediaSession that redraws when the cover arrives (TaskRunnable 23). */
    public BoundCallback callback;
    public boolean hasProgress;
    /** Latest events, newest last, at most 5. */
    public final ArrayList<String> recent = new ArrayList<>();

    public static synchronized SingingStatus get() {
        if (instance == null) instance = new SingingStatus();
        return instance;
    }

    /** Checks the app and the switch, then connects or disconnects. */
    public void refresh(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(PACKAGE, 0);
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }
        // Defaults to true, so the source stays on until the preference is stored as false.
        enabled = ctx.getSharedPreferences("lyrics", Context.MODE_PRIVATE).getBoolean("ecarx", true);
        if (available && enabled) MediaWatcher.start(ctx);
        else MediaWatcher.stop();
    }

    public void note(String text) {
        synchronized (recent) {
            // Time-stamped as HH:mm:ss; dropping from the front keeps the newest entries.
            recent.add(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + text);
            while (recent.size() > 5) recent.remove(0);
        }
    }

    /** A new reading: keeps the song, caches its whole lyrics, loads a changed cover off-thread. */
    public void update(Context ctx, MediaMetadata m, PlaybackState p) {
        SongState old = song;
        SongState e = new SongState(m, p);
        // Published first, so readers see the new reading even if cover loading later fails.
        song = e;
        // Progress counts as known only when the state has a position update time and a
        // non-negative position.
        hasProgress = p != null && p.getLastPositionUpdateTime() > 0 && p.getPosition() >= 0;
        // String.valueOf turns a null title into "null", so two readings without a title compare
        // equal and are not a song change.
        boolean changed = old == null || !String.valueOf(old.title).equals(String.valueOf(e.title));
        if (changed) note("换歌：" + (e.hasTitle() ? e.title : "（没有歌名）"));
        LyricCache lyrics = QuasanorApp.instance != null ? QuasanorApp.instance.lyrics : null;
        if (changed && e.hasTitle() && lyrics != null) {
            SongInfo info = new SongInfo(e.title, e.artist, e.durationMs);
            if (e.lyrics != null && !e.lyrics.isEmpty()) {
                lyrics.saveLyric(info.hash, e.lyrics, info, false);
            } else {
                // Count songs the media center had no lyrics for.
                int misses = 1;
                try {
                    misses += Integer.parseInt(LyricCache.readText(new File((File) lyrics.store, info.hash + ".miss")).trim());
                } catch (Exception ignored) {
                }
                lyrics.saveMiss(info.hash, misses);
                lyrics.trimOldest();
            }
        }
        Bitmap art = m == null ? null : m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        String uri = e.coverUri;
        // Nothing to load when title, cover address and embedded art are unchanged, so only the
        // cards are redrawn; old is non-null here because changed is false.
        if (!changed && (old.coverUri == null ? uri == null : old.coverUri.equals(uri)) && (art == null || art == coverArt)) {
            redraw();
            return;
        }
        Thread t = new Thread(() -> {
            Bitmap bmp = art;
            // Embedded art wins; the address is opened only when the metadata carried no bitmap.
            if (bmp == null && uri != null) {
                try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
                    bmp = BitmapFactory.decodeStream(in);
                } catch (Exception ex) {
                    note("封面读不出来：" + ex.getMessage());
                }
            }
            coverArt = bmp;
            // A 256×256 scaled copy is passed with this object to TaskRunnable 23 on the main
            // thread.
            Bitmap bg = bmp == null ? null : Bitmap.createScaledBitmap(bmp, 256, 256, true);
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(23, this, bg));
        }, "ecarx-cover");
        // Daemon, so a slow cover read does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    public void redraw() {
        BoundCallback h = callback;
        if (h != null) ((MediaSession) h.target).redraw();
    }

    public static String connectionName(int c) {
        // Any kind other than 1 is shown with its number.
        return c == 1 ? "媒体浏览服务" : "方式 " + c;
    }

    public static String sourceName(int s) {
        switch (s) {
            case 1: return "蓝牙音乐";
            case 2: return "USB";
            case 3: return "在线音乐";
            case 4: return "收音机";
            default: return "未知来源";
        }
    }
}
