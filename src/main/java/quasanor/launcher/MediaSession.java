/*
 * Keeps the active media controllers from MediaSessionManager and registers itself as callback on
 * each. On any playback or metadata change it works out the current player, drops the cached cover
 * and redraws every bound PlayerCardView. The ECARX reading from SingingStatus takes over the
 * cards when it has a title and no session is playing. refresh() comes first (the constructor
 * calls it), since sessions can only be read and listened to while notification-listener access is
 * granted.
 */
package quasanor.launcher;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.dispatch.BoundCallback;
import app.dispatch.LyricCache;
import cn.elrerex.launcher.QuasanorApp;
import app.minimap.ui.PlayerCardView;
import cn.elrerex.launcher.system.LyricNotificationListener;
import media.PanelRefresher;

/**
 * The players' media sessions, read through MediaSessionManager with the notification listener
 * as the permission; it keeps the now-playing cards up to date.
 */
public class MediaSession extends MediaController.Callback implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final Context context;
    public final ComponentName listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced wholesale on each session change and guarded by this object's lock through the
     * synchronized methods.
     */
    public final ArrayList<MediaController> controllers = new ArrayList<>();
    /**
     * Weak, so a discarded card can be collected; cleared entries are pruned during redraw.
     */
    public final ArrayList<WeakReference<PlayerCardView>> cards = new ArrayList<>();
    /** Package of the player that played last; it wins when several sessions exist. */
    public String preferred;
    /**
     * Read outside the lock; also false after a SecurityException during refresh.
     */
    public volatile boolean granted;
    /**
     * Keeps the active-sessions listener from being added again on later refreshes.
     */
    public boolean listening;
    /**
     * Built lazily by bitmap() and dropped by clearCache() on every playback or metadata change.
     */
    public Bitmap cache;

    public MediaSession(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        listener = new ComponentName(context, LyricNotificationListener.class);
        // Wired before the first refresh so SingingStatus cover loads and redraw calls reach this
        // object.
        SingingStatus.get().callback = new BoundCallback(this, 23);
        refresh();
        SingingStatus.get().refresh(context);
    }

    /** Re-reads access and the active sessions. */
    public synchronized void refresh() {
        List<MediaController> list = null;
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            granted = nm != null && nm.isNotificationListenerAccessGranted(listener);
            if (granted) {
                MediaSessionManager msm = context.getSystemService(MediaSessionManager.class);
                list = msm.getActiveSessions(listener);
                if (!listening) {
                    // Passing the main handler makes later onActiveSessionsChanged calls arrive on
                    // the main thread.
                    msm.addOnActiveSessionsChangedListener(this, listener, handler);
                    listening = true;
                }
            }
        } catch (RuntimeException e) {
            // SecurityException: access withdrawn since the check.
            granted = false;
        }
        // Also called with null when access is missing, which empties the controllers so the cards
        // fall back to the ECARX reading or the empty text.
        onActiveSessionsChanged(list);
    }

    @Override
    public synchronized void onActiveSessionsChanged(List<MediaController> list) {
        // Old callbacks go first so a controller present in both lists is not registered twice.
        for (MediaController c : controllers) c.unregisterCallback(this);
        controllers.clear();
        if (list != null) controllers.addAll(list);
        for (MediaController c : controllers) c.registerCallback(this, handler);
        // A synthetic change so the preferred player and the cards follow the new list at once.
        onPlaybackStateChanged(null);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        MediaController c = current();
        // Only a playing session becomes preferred; a paused one keeps the earlier preference.
        if (c != null && isPlaying(c)) preferred = c.getPackageName();
        clearCache();
        redraw();
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        onPlaybackStateChanged(null);
    }

    public static boolean isPlaying(MediaController c) {
        PlaybackState s = c.getPlaybackState();
        return s != null && s.getState() == PlaybackState.STATE_PLAYING;
    }

    /** The playing session (the preferred player first), else the preferred one, else the first. */
    public synchronized MediaController current() {
        MediaController first = null, pref = null;
        for (MediaController c : controllers) {
            boolean isPref = c.getPackageName().equals(preferred);
            // Keeps the first playing controller unless the preferred one is also playing.
            // Example: A then preferred B, both playing: first becomes A, then B replaces it
            // because isPref; with B paused, first stays A.
            if (isPlaying(c) && (isPref || first == null || !isPlaying(first))) first = c;
            if (isPref) pref = c;
        }
        // Without a playing controller, falls back to the preferred package, then to the list's
        // first entry, or null when the list is empty.
        if (first != null && isPlaying(first)) return first;
        return pref != null ? pref : controllers.isEmpty() ? null : controllers.get(0);
    }

    /**
     * Builds a one-line status text; preferred here is the parameter, not the field.
     */
    public String describe(List<MediaController> list, String preferred, String foreground) {
        if (list.isEmpty()) return "可以读取，现在没有播放器";
        StringBuilder sb = new StringBuilder(list.size() + " 个播放器：");
        for (int i = 0; i < list.size(); i++) {
            MediaController c = list.get(i);
            sb.append(i == 0 ? "" : "、").append(c.getPackageName()).append(isPlaying(c) ? "（在放）" : "（没放）");
            if (c.getPackageName().equals(preferred)) sb.append("[优先]");
            if (c.getPackageName().equals(foreground)) sb.append("[前台]");
        }
        return sb.toString();
    }

    /** The ECARX media center's reading when it is what the card shows (no session is playing). */
    public SongState ecarxSnapshot() {
        SingingStatus s = SingingStatus.get();
        SongState song = s.song;
        MediaController c = current();
        // Switch off, not connected, no reading or a blank title each mean the session data is
        // used instead.
        if (!s.enabled || s.connection == 0 || song == null || !song.hasTitle()) return null;
        // A playing session wins over the ECARX reading; otherwise the reading is returned even
        // when paused.
        return c != null && isPlaying(c) ? null : song;
    }

    public synchronized Bitmap bitmap() {
        if (cache == null) {
            MediaController c = current();
            // While an ECARX reading is in charge, session art is skipped and the ECARX background
            // is used.
            MediaMetadata m = ecarxSnapshot() == null && c != null ? c.getMetadata() : null;
            if (m != null) cache = m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (m != null && cache == null) cache = m.getBitmap(MediaMetadata.METADATA_KEY_ART);
            // Also the fallback when the session metadata has no art; may still end up null.
            if (cache == null) cache = SingingStatus.get().background;
        }
        return cache;
    }

    public boolean hasBitmap() {
        return bitmap() != null;
    }

    public synchronized void clearCache() {
        cache = null;
    }

    public void bind(PlayerCardView card) {
        // cards has its own lock because redraw walks it without holding this object's lock.
        synchronized (cards) {
            cards.add(new WeakReference<>(card));
        }
        // Posted: the card binds itself while it is still being built.
        handler.post(this::redraw);
    }

    /** Puts the current song on every card (main thread) and refreshes the panels. */
    public void redraw() {
        // Calls come from other threads (the constructor, SingingStatus), and views must be
        // touched on the main thread, so the work is reposted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::redraw);
            return;
        }
        MediaController c = current();
        SongState e = ecarxSnapshot();
        MediaMetadata m = c != null ? c.getMetadata() : null;
        // Title and subtitle come from the ECARX reading when it applies, otherwise from the
        // current session's metadata.
        String title = e != null ? e.title : m != null ? m.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        String sub = e != null ? e.artist : m != null ? m.getString(MediaMetadata.METADATA_KEY_ARTIST) : null;
        boolean playing = e != null ? e.isPlaying() : c != null && isPlaying(c);
        LyricCache lc = QuasanorApp.instance != null ? QuasanorApp.instance.lyrics : null;
        String line = lc != null ? lc.currentLine() : null;
        // While playing, a non-empty current lyric line replaces the artist as subtitle.
        if (playing && line != null && !line.isEmpty()) sub = line;
        Bitmap art = bitmap();
        synchronized (cards) {
            // Walks backwards so removing a collected card does not skip the next one.
            for (int i = cards.size() - 1; i >= 0; i--) {
                PlayerCardView card = cards.get(i).get();
                if (card == null) {
                    cards.remove(i);
                    continue;
                }
                card.titleView.setText(title == null || title.isEmpty() ? "没有在放的歌" : title);
                card.subtitleView.setText(sub == null ? "" : sub);
                card.cover = art;
                // No art: the plain disc (a glyph would be stretched over the whole cover).
                if (art != null) card.coverView.setImageBitmap(art);
                else card.coverView.setImageDrawable(null);
                card.coverView.setPlaying(playing);
                card.playIcon.setAlpha(playing ? 0.6f : 1f);
            }
        }
        PanelRefresher.trigger();
        // The home's background may show the cover.
        if (MapState.home != null) MapState.home.activity.drawBackground();
    }
}
