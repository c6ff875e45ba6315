/*
 * Runs the key-source page. open resets the shared lists, starts a logcat reader thread and a
 * broadcast watcher thread, schedules a status check after 2 s and registers a restart listener;
 * close undoes all of these. Worker threads feed addLine and add, which append under the lines
 * lock and post render. render rebuilds the page text on the main thread only while page is set.
 * Events are merged by key, so a repeated source only raises its count.
 */
package media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.debug.dump.ShizukuManager;
import app.dispatch.TaskRunner;

/**
 * The "按键来源" page: while open it watches the system log (TaskRunner 24), the broadcast history
 * (26) and the key-map service (25, and its key events) for where the car's keys arrive.
 */
public class KeySourceMonitor {
    /**
     * Case-insensitive words that mark a log line as key-related even when no code can be
     * extracted.
     */
    public static final Pattern keyPattern =
            Pattern.compile("(?i)key|btn|button|knob|wheel|steer|swc|按键|方控");
    /** Extras that change on every broadcast and say nothing about the key. */
    public static final Pattern noisePattern = Pattern.compile("(?i)time|stamp|seq|serial|uid|pid|count|user_handle");
    public static final String[] ownPrefixes = {"cn.elrerex.", "quasanor.", "moe.shizuku."};
    /**
     * Matches either a whole KEYCODE_ name, or the word after an "event code", "keyCode=" or
     * "code=" label, captured in group 1.
     */
    static final Pattern CODE = Pattern.compile("KEYCODE_\\w+|(?:[Ee]vent code|keyCode=|code=)\\s*(\\w+)");

    public static volatile Context context;
    /** The page's text view; null while the page is closed. */
    public static volatile TextView page;
    public static final ArrayList<String> lines = new ArrayList<>();
    public static final ArrayList<SourceEvent> events = new ArrayList<>();
    public static volatile int lastReplyLength;
    public static volatile InputStream logcatStream;
    public static volatile Thread logcatThread;
    static Thread watcher;
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final Runnable status = new TaskRunner(25), restart = new TaskRunner(23), render = KeySourceMonitor::render;

    public static void open(Context ctx, TextView view) {
        // Stops the threads, status timer and listener of any previous open before new ones start.
        close();
        context = ctx.getApplicationContext();
        // Both lists share the lines lock, which add, addLine and render also take.
        synchronized (lines) { lines.clear(); events.clear(); }
        // page is set before addLine, so the posted render has a view to fill.
        page = view;
        addLine("按一下车上的按键，看它从哪来");
        startLogcat();
        watcher = new Thread(new TaskRunner(26), "quasanor-broadcasts");
        watcher.setDaemon(true);
        watcher.start();
        handler.postDelayed(status, 2000);
        ShizukuManager.listeners.add(restart);
    }

    public static void close() {
        // Clearing page first turns pending renders into no-ops and keeps restartLogcat from
        // starting a new reader.
        page = null;
        handler.removeCallbacks(status);
        ShizukuManager.listeners.remove(restart);
        if (watcher != null) watcher.interrupt();
        watcher = null;
        stopLogcat();
    }

    public static void restartLogcat() {
        stopLogcat();
        if (page != null) startLogcat();
    }

    static void startLogcat() {
        Thread t = new Thread(new TaskRunner(24), "quasanor-keylog");
        t.setDaemon(true);
        // The field is set before start, so stopLogcat can find and interrupt the thread even if
        // it has not begun running.
        logcatThread = t;
        t.start();
    }

    static void stopLogcat() {
        Thread t = logcatThread;
        logcatThread = null;
        if (t != null) t.interrupt();
        InputStream s = logcatStream;
        logcatStream = null;
        // Closing the stream ends a read blocked on a quiet log.
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    public static void addLine(String s) {
        synchronized (lines) {
            // Stamped with the time of day; at most 200 lines are kept, with the oldest dropped
            // first.
            lines.add(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + s);
            while (lines.size() > 200) lines.remove(0);
        }
        // Render is posted rather than run, because addLine is also called from worker threads and
        // the TextView belongs to the main thread.
        handler.post(render);
    }

    public static void add(SourceEvent e) {
        synchronized (lines) {
            boolean known = false;
            // For a known key only the existing event's count rises, and the new event object is
            // discarded.
            for (SourceEvent o : events) if (o.key.equals(e.key)) { o.count++; known = true; break; }
            if (!known) events.add(e);
        }
        handler.post(render);
    }

    /** A logcat line ("P/Tag: message") that mentions a key. */
    public static void onLogLine(String line) {
        // The tag is the text between the first slash and the next colon, so I/Foo: bar gives Foo.
        // Lines without that shape get an empty tag.
        int slash = line.indexOf('/'), colon = line.indexOf(':', slash + 1);
        String tag = slash > 0 && colon > slash ? line.substring(slash + 1, colon).trim() : "";
        if (tag.startsWith("Quasanor")) return;
        Matcher m = CODE.matcher(line);
        // In the label form the captured word is used; in the KEYCODE_ form the whole match is
        // used. So keyCode=24 gives 24, and KEYCODE_VOLUME_UP gives itself.
        String code = !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group();
        if (code.isEmpty() && !keyPattern.matcher(line).find()) return;
        // The event key is tag|code, so the same code under the same tag counts as one source.
        add(new SourceEvent(1, "log", code, line.trim(), "系统日志 " + tag + (code.isEmpty() ? "" : " · " + code), tag + "|" + code));
    }

    /** The broadcast history, or null when it cannot be read (needs root or the DUMP permission). */
    public static ArrayList<BroadcastRecord> readBroadcasts() {
        String dump = null;
        try {
            // Root is tried first. Otherwise, when the DUMP permission is held, the activity
            // service's dump is read in-process.
            if (Privilege.hasRoot()) {
                Process p = new ProcessBuilder("su", "-c", "dumpsys activity broadcasts history").redirectErrorStream(true).start();
                dump = readAll(p.getInputStream());
                p.destroy();
            } else if (context != null && context.checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED) {
                // Gets the activity service binder by reflection, because ServiceManager is a
                // hidden platform class.
                IBinder am = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "activity");
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                am.dumpAsync(pipe[1].getFileDescriptor(), new String[]{"broadcasts", "history"});
                // Closing the local write end lets the read below reach end of stream once the
                // dump finishes.
                pipe[1].close();
                dump = readAll(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
            }
        } catch (Throwable t) {
            // Any failure, whether in the process, the reflection or the reading, means the
            // history is treated as unreadable.
            dump = null;
        }
        if (dump == null) return null;
        // Records the raw dump size before parsing.
        lastReplyLength = dump.length();
        return BroadcastRecord.parse(dump);
    }

    static String readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops at end of stream or once 4 MiB (4 << 20) have been collected. The final read
            // can overshoot that limit by up to one 8192-byte buffer.
            for (int n; (n = s.read(buf)) > 0 && out.size() < 4 << 20; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String shortName(String action) {
        // 22 is the length of android.intent.action., so android.intent.action.MEDIA_BUTTON
        // becomes MEDIA_BUTTON. A name over 48 chars keeps its last 47 behind an ellipsis, 48
        // chars in all.
        String a = action.startsWith("android.intent.action.") ? action.substring(22) : action;
        return a.length() > 48 ? "…" + a.substring(a.length() - 47) : a;
    }

    public static String shortExtras(String extras) {
        // Longer than 80 chars becomes the first 79 plus an ellipsis.
        return extras.length() > 80 ? extras.substring(0, 79) + "…" : extras;
    }

    static void render() {
        TextView v = page;
        if (v == null) return;
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            // The merged sources come first, with a ×n suffix for repeats, followed by the
            // timestamped progress lines.
            sb.append(events.isEmpty() ? "还没看到按键来源" : "看到的按键来源：");
            for (SourceEvent e : events) sb.append("\n· ").append(e.title).append(e.count > 1 ? " ×" + e.count : "");
            sb.append("\n\n过程：");
            for (String l : lines) sb.append('\n').append(l);
        }
        v.setText(sb);
    }
}
