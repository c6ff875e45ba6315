/*
 * Tests the key-source page and KeyMapService. The first test proxies IPrivService to a local
 * PrivService in place of the Shizuku connection and serves a FIFO as the logcat pipe. It checks
 * what KeySourceMonitor lists, what KeyLog saves, and how the page comes and goes with the
 * Settings page and the service. The second test checks that another home app's window brings
 * HomeActivity back only when homeKey is "launcher". forget clears the shared statics after each
 * test.
 */
package cn.elrerex.launcher.system;

import static app.debug.dump.ShizukuConnectionTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.priv.PrivService;
import media.InputClock;
import media.KeyLog;
import media.KeySourceMonitor;
import shell.IPrivService;

@RunWith(RobolectricTestRunner.class)
public class KeyMapServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forget() {
        ShizukuConnection.service = null;
        KeySourceMonitor.close();
        KeyLog.lines = null;
    }

    /**
     * Polls up to 500 × 10 ms, about 5 s, because the reader thread fills the lines off the test
     * thread. String.valueOf keeps a null lines from throwing.
     */
    static void waitForLine(String s) throws InterruptedException {
        for (int i = 0; i < 500 && !String.valueOf(KeySourceMonitor.lines).contains(s); i++) Thread.sleep(10);
        assertTrue(s, String.valueOf(KeySourceMonitor.lines).contains(s));
    }

    @Test
    public void keySourcesPageShowsLogcatAndKeyMapKeys() throws Exception {
        KeyLog.lines = null;
        // Our PrivService stands in for Shizuku's; its logcat (absent here) is replaced by a FIFO the test writes.
        File fifo = new File(app.getCacheDir(), "logcat.fifo");
        // A FIFO makes reads block until the test writes, as a live logcat would.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        PrivService priv = new PrivService(app);
        // Every method except openEventPipe is passed to priv. openEventPipe returns the FIFO only
        // for this exact pattern and null for any other.
        ShizukuConnection.service = (IPrivService) Proxy.newProxyInstance(IPrivService.class.getClassLoader(),
                new Class<?>[]{IPrivService.class}, (p, m, args) -> !m.getName().equals("openEventPipe") ? m.invoke(priv, args)
                        : "[Kk][Ee][Yy]|[Ee]vent code".equals(args[0]) ? ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY) : null);
        ActivityController<SettingsActivity> ac = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", "keys")).setup();
        SettingsActivity settings = ac.get();
        // Captured now because opening the page started this thread. It is joined once the writer
        // closes and the reader reaches end of file.
        Thread reader = KeySourceMonitor.logcatThread;
        // Opening the write end blocks until the reader has opened its end.
        try (FileOutputStream log = new FileOutputStream(fifo)) {
            waitForLine("系统日志：开始看");
            // The first half second (the line "-T 1" replays) is skipped.
            log.write("I/Early: KEYCODE_HOME\n".getBytes(StandardCharsets.UTF_8));
            log.flush();
            // Half a second of real time plus 600 ms of looper time push the early HOME line into
            // the skipped start.
            Thread.sleep(500);
            idle(600);
            // The two InputReader VOLUME_UP lines become one entry counted ×2, and the EventHub
            // line gives code 115. The QuasanorKeySrc and Audio lines must not appear.
            log.write(("I/InputReader: KEYCODE_VOLUME_UP\nD/QuasanorKeySrc: key seen\nI/Audio: stream volume 5\n"
                    + "I/EventHub: Event code 115\nI/InputReader: KEYCODE_VOLUME_UP\n").getBytes(StandardCharsets.UTF_8));
        }
        reader.join(5000);

        ServiceController<KeyMapService> sc = Robolectric.buildService(KeyMapService.class).create();
        KeyMapService keys = sc.get();
        keys.onServiceConnected();
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0, 0, 0, 165);
        assertFalse(keys.onKeyEvent(down));
        // The repeat also returns false, so keys pass through unconsumed. The last event time
        // still tracks the current uptime.
        assertFalse(keys.onKeyEvent(KeyEvent.changeTimeRepeat(down, 50, 1)));
        idle(0);
        assertEquals(SystemClock.uptimeMillis(), InputClock.lastEventTime);
        waitForLine("车机广播：读不了系统的广播记录");
        idle(2000);
        String name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_NEXT), page = KeySourceMonitor.page.getText().toString();
        assertTrue(page, page.startsWith("看到的按键来源：\n· 系统日志 InputReader · KEYCODE_VOLUME_UP ×2\n· 系统日志 EventHub · 115\n"
                + "· 按键映射服务 · " + name + "\n"));
        assertFalse(page, page.contains("HOME") || page.contains("Quasanor") || page.contains("Audio"));
        assertTrue(page.contains("按键映射服务：已连上"));
        String saved = app.getSharedPreferences("keylog", 0).getString("log", "");
        // Each saved line holds a date, a time, the key name, scan code 165 and device 0.
        assertTrue(saved, saved.matches("[\\d-]+ [\\d:]+ " + name + " 扫描码 165 设备 0"));

        // A Shizuku state change restarts the reader; without the service the log cannot be read.
        ShizukuConnection.service = null;
        // The service is cleared first, so the restarted reader cannot open the log.
        ShizukuManager.notifyStateChanged();
        idle(0);
        waitForLine("系统日志：读不了");

        sc.destroy();
        assertFalse(KeyMapService.isConnected());
        // The page exists only while the keys page is shown, and destroying the activity clears it
        // as well.
        settings.showPage("perms");
        assertNull(KeySourceMonitor.page);
        settings.showPage("keys");
        assertNotNull(KeySourceMonitor.page);
        ac.destroy();
        assertNull(KeySourceMonitor.page);
    }

    @Test
    public void homeKeyToAnotherHomeBringsTheLauncherBackWhenChosen() {
        // A second activity answering MAIN/HOME.
        ComponentName car = new ComponentName("com.car.home", "com.car.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(car);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(car, home);
        KeyMapService keys = Robolectric.setupService(KeyMapService.class);
        AccessibilityEvent shown = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shown.setPackageName("com.car.home");
        keys.onAccessibilityEvent(shown);
        // With the default homeKey, seeing the other home changes nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        QuasanorApp.instance.configs.current().homeKey = "launcher";
        keys.onAccessibilityEvent(shown);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
