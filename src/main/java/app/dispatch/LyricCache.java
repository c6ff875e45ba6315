package app.dispatch;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import audio.AudioChannel;
import config.LauncherConfig;
import config.TaskConfig;
import grid.Grid;
import panel.PickListener;
import app.debug.dump.DisplayHost;
import service.HomeBridge;
import app.taskutil.DisplayFlagPolicy;
import app.taskutil.HelpConfig;
import util.CacheFileFilter;
import quasanor.launcher.CrashLog;
import util.FrameUploader;
import util.SongInfo;
import voice.AudioFrame;
import voice.VoiceAssistant;
import shell.IPrivService;

/**
 * Each instance plays one role chosen by its constructor: kind 9 holds a list of expiring entries,
 * kind 8 a lyric directory, kind 2 a VirtualDisplay, kind 3 a Context. Every method casts store to
 * the type it expects, so calling it on the wrong kind throws ClassCastException.
 */
public final class LyricCache implements PickListener, DisplayHost {
    public final int kind;
    public final Object store;
    /** Kind 8: lyric-line fixes counted by LyricNotificationListener, and the line shown now. */
    public int titleFixCount, staleSkipCount;
    public volatile String line;

    public String currentLine() {
        return line;
    }

    public LyricCache(Object store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    /**
     * Entries are long[] {key, token, remaining takes, expiry}.
     */
    public LyricCache() {
        this.kind = 9;
        this.store = new ArrayList<long[]>();
    }

    /**
     * Reads the whole file before decoding, so a multi-byte UTF-8 character split across two
     * 8192-byte reads still decodes correctly.
     */
    public static String readText(File f) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        }
    }

    /**
     * Replaces any existing content rather than appending.
     */
    public static void writeText(File f, String s) throws java.io.IOException {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            out.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Override
    public void release() {

        ((VirtualDisplay) this.store).release();
    }

    @Override
    public void sendText(String text) {

        HomeActivity host = ((PageController) this.store).activity;
        // The menu is dismissed before the launch starts.
        host.menu.dismiss();
        host.appLauncher.launch(text);
    }

    @Override
    public int getDisplayId() {

        return ((VirtualDisplay) this.store).getDisplay().getDisplayId();
    }

    @Override
    public Display getDisplay() {

        return ((VirtualDisplay) this.store).getDisplay();
    }

    @Override
    public void setSurface(Surface surface) {

        ((VirtualDisplay) this.store).setSurface(surface);
    }

    @Override
    public void showLyric(String msg, View rootView) {

        PageController controller = (PageController) this.store;
        controller.activity.menu.dismiss();
        controller.launch(msg, -1);
    }

    @Override
    public void resize(int width, int height, int dpi) {

        ((VirtualDisplay) this.store).resize(width, height, dpi);
    }

    /**
     * Lyric cache directory under the app's files dir. It is created on first write, not here.
     */
    public LyricCache(QuasanorApp app) {
        this.kind = 8;
        this.store = new File(app.getApplicationContext().getFilesDir(), "lyrics");
    }

    /**
     * Returns true and uses up one take when a live entry matches. Expired entries are dropped
     * first, so an entry whose expiry equals now no longer matches.
     */
    public synchronized boolean takeEntry(int key, long token, boolean allowRemoteFd, int blobId, long now) {
        pruneExpired(now);
        ArrayList<long[]> entries = (ArrayList<long[]>) this.store;
        long[] e = null;
        for (long[] x : entries) {
            if (x[0] == key && x[1] == token) {
                e = x;
                break;
            }
        }
        // Fallback match on key alone, used only when remote descriptors are allowed and blobId is
        // -1. It takes the first entry in insertion order.
        if (e == null && allowRemoteFd && blobId == -1) {
            for (long[] x : entries) {
                if (x[0] == key) {
                    e = x;
                    break;
                }
            }
        }
        if (e == null) {
            return false;
        }
        // Each entry starts with 2 takes, so the second successful take removes it.
        e[2] -= 1;
        if (e[2] <= 0) {
            entries.remove(e);
        }
        return true;
    }

    /**
     * Writes key.json with the lyric, the song fields when a song is given, the manual flag and
     * the wall-clock time. Failures are reported, not thrown, and a directory that cannot be
     * created skips the save silently.
     */
    public synchronized void saveLyric(String key, String lrc, SongInfo song, boolean manual) {
        try {
            File dir = (File) this.store;
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            JSONObject j = new JSONObject();
            j.put("lrc", lrc);
            if (song != null) {
                j.put("song", song.title);
                j.put("singer", song.singer);
                j.put("hash", song.hash);
                j.put("durationMs", song.durationMs);
            }
            j.put("manual", manual);
            j.put("t", System.currentTimeMillis());
            writeText(new File(dir, key + ".json"), j.toString());
            // A saved lyric supersedes any recorded miss for the same key.
            new File(dir, key + ".miss").delete();
            // Runs under this method's lock, and trimNewest relies on that.
            trimNewest();
        } catch (Exception ex) {
            CrashLog.report("LyricCache#1", ex);
        }
    }

    /**
     * Records the miss count as decimal text in key.miss.
     */
    public synchronized void saveMiss(String key, int count) {
        try {
            File dir = (File) this.store;
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            writeText(new File(dir, key + ".miss"), String.valueOf(count));
        } catch (Exception ex) {
            CrashLog.report("LyricCache#2", ex);
        }
    }

    /**
     * The flag is the presence of an empty key.off file. Clearing it deletes the file, and errors
     * are ignored.
     */
    public synchronized void setOffFlag(String key, boolean off) {
        File dir = (File) this.store;
        File f = new File(dir, key + ".off");
        try {
            if (off) {
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                writeText(f, "");
            } else {
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps at most 800 matching files. With 850 files it deletes the first 50 in sort order. A
     * null listing, from a missing dir or an I/O error, does nothing.
     */
    public void trimNewest() {
        File[] fs = ((File) this.store).listFiles(new CacheFileFilter(0));
        if (fs != null && fs.length > 800) {
            ArrayList<File> list = new ArrayList<>();
            for (File f : fs) {
                list.add(f);
            }
            list.sort(new MultiComparator(13));
            for (int i = 0; i < list.size() - 800; i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * Kind 3 creates the display through DisplayManager. Every other kind treats store as
     * IPrivService.
     */
    public DisplayHost createDisplay(String name, int width, int height, int density, Surface surface, int flags) throws RemoteException {
        switch (this.kind) {
            case 3: {
                Context ctx = (Context) this.store;
                VirtualDisplay vd = ctx.getSystemService(DisplayManager.class)
                        .createVirtualDisplay(name, width, height, density, surface, flags);
                if (vd == null) {
                    throw new IllegalStateException("\u7cfb\u7edf\u6ca1\u6709\u5efa\u51fa\u865a\u62df\u5c4f");
                }
                // The kind 2 wrapper forwards the DisplayHost calls to this VirtualDisplay.
                return new LyricCache(vd, 2);
            }
            default: {
                IPrivService svc = (IPrivService) this.store;
                int id = svc.createDisplay(name, width, height, density, surface, flags);
                // A negative id means failure, and the service's last error becomes the exception
                // message.
                if (id < 0) {
                    throw new IllegalStateException(svc.getLastError());
                }
                return new HelpConfig(this, id);
            }
        }
    }

    public void trimOldest() {
        File[] fs = ((File) this.store).listFiles(new CacheFileFilter(1));
        if (fs != null && fs.length > 800) {
            ArrayList<File> list = new ArrayList<>();
            for (File f : fs) {
                list.add(f);
            }
            list.sort(new MultiComparator(14));
            for (int i = 0; i < list.size() - 800; i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * New entries allow two takes and expire 2000 after now, in the same units as now.
     */
    public synchronized void addEntry(int key, long token, long now) {
        pruneExpired(now);
        ((ArrayList<long[]>) this.store).add(new long[]{key, token, 2L, now + 2000L});
    }

    /**
     * Minimum lines a slot needs along one axis: the larger of its grid span and its pixel size in
     * cells, never below 3.
     */
    public int computeMinLines(int slot, boolean vertical) {
        Grid grid = (Grid) this.store;
        HomeActivity activity = grid.owner.activity;
        LauncherConfig cfg = activity.configStore.current();
        // An out-of-range slot passes a null task to the classifier.
        TaskConfig task = (slot >= 0 && slot < cfg.slots.length) ? cfg.slots[slot] : null;
        int[] lg = new int[4];
        String tid = DisplayFlagPolicy.classifyTaskKind(task);
        int[] lg2 = DisplayFlagPolicy.getGridSpan(tid, activity.landscape);
        int[] tNat = DisplayFlagPolicy.getTaskPixelSize(tid, activity.landscape);
        lg[0] = lg2[0];
        lg[1] = lg2[1];
        lg[2] = tNat[0];
        lg[3] = tNat[1];
        float cell = vertical ? grid.verticalCell : grid.horizontalCell;
        int span = vertical ? lg[0] : lg[1];
        int taskPx = vertical ? lg[2] : lg[3];
        int need = span;
        // Example: taskPx 500, gap 20, cell 100 gives ceil(5.2) = 6, which beats a span of 4. A
        // non-positive cell or pixel size skips this estimate.
        if (cell > 0 && taskPx > 0) {
            int autoScale = (int) Math.ceil((taskPx + grid.gap) / cell);
            need = Math.max(need, autoScale);
        }
        return Math.max(need, 3);
    }

    /**
     * Every frame enters the 30-frame history whatever the state. Only state 2 records and meters
     * it.
     */
    public void appendAudio(byte[] data, double vol) {
        VoiceAssistant va = (VoiceAssistant) this.store;
        int level = 0;
        synchronized (va.lock) {
            va.frameSeq++;
            va.frames.addLast(new AudioFrame(va.frameSeq, data, vol));
            while (va.frames.size() > 30) {
                va.frames.removeFirst();
            }
            int st = va.state;
            // While a hold is active in state 2, the frame stays in the history only. Nothing is
            // sent or recorded.
            if (st == 2 && va.holdUntil > 0 && SystemClock.elapsedRealtime() < va.holdUntil) {
                return;
            }
            if (st == 1 || st == 2) {
                AudioChannel channel = va.channel;
                int sr = va.sampleRate;
                if (channel != null && sr > 0) {
                    VoiceAssistant.sendFrame(channel, sr, data);
                    FrameUploader uploader = va.uploader;
                    // Counts only sent frames, so an upload is considered at frames 5, 10, 15….
                    // The CAS starts one only if none is marked busy.
                    if (++uploader.count % 5 == 0 && uploader.busy.compareAndSet(false, true)) {
                        uploader.executor.execute(new BackgroundJob(29, uploader, channel));
                    }
                } else if (st == 2 && va.buffering) {
                    // With no channel or sample rate yet, state 2 queues raw data while buffering
                    // is on.
                    va.pending.add(data);
                }
            }
            if (st != 2) {
                return;
            }
            va.recording.write(data, 0, data.length);
            level = va.levelMeter.update(vol);
            if (va.adjusting) {
                level = VoiceAssistant.adjustLevel(va, level);
            }
        }
        // Posted after leaving va.lock, so the main-thread task is not queued while the lock is
        // held. A zero level posts nothing.
        if (level != 0) {
            va.handler.post(new MainThreadTask(this, level, 10));
        }
    }

    public void showToast(String msg) {
        HomeBridge bridge = (HomeBridge) this.store;
        // With no activity attached, the message is dropped.
        if (bridge.activity != null) {
            bridge.activity.toast(msg);
        }
    }

    public boolean isSecure(int displayId) {
        switch (this.kind) {
            case 3:
                return DisplayFlagPolicy.lockRotation(displayId);
            default:
                try {
                    // A RemoteException counts as inactive.
                    return ((IPrivService) this.store).lockRotation(displayId);
                } catch (RemoteException e) {
                    return false;
                }
        }
    }

    /**
     * Not synchronized itself. addEntry and takeEntry call it under the instance lock.
     */
    public void pruneExpired(long now) {
        ArrayList<long[]> entries = (ArrayList<long[]>) this.store;
        // Iterating backwards keeps remove(i) from skipping the element that shifts down.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i)[3] <= now) {
                entries.remove(i);
            }
        }
    }
}
