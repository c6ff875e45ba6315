/*
 * Tests the upkeep KeyMapService runs on the floating map that the home's map slot placed. Setup
 * installs the map app, idles past the first 5 s and places the map through homeWithSlot. It then
 * reports a process for the map and connects the service with one full-screen window of the
 * launcher. Each windowsChange call moves the clock forward, hands the service the current window
 * list, fires a windows-changed event and waits 300 ms. Resend counts and the covered flag
 * therefore depend on the time each call adds.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static quasanor.launcher.NavigationTest.*;

import android.app.ActivityManager;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.minimap.task.MapCoordinates;
import app.minimap.task.WindowStats;
import cn.elrerex.launcher.QuasanorApp;

/** Floating map upkeep: KeyMapService's window changes run TaskRunner 28 on the map the home's map slot placed. */
@RunWith(RobolectricTestRunner.class)
public class FloatingMapUpkeepTest {
    static final String LITE = "com.autonavi.amapautolite";
    final QuasanorApp app = QuasanorApp.instance;
    final List<AccessibilityWindowInfo> windows = new ArrayList<>();
    KeyMapService svc;
    MapCoordinates m;

    @Before
    public void start() throws Exception {
        install(LITE);
        idle(5000); // uptime past the first 5 s resend window
        // Cleared so the instance read after homeWithSlot is the one this slot created.
        MapCoordinates.instance = null;
        homeWithSlot(LITE);
        m = MapCoordinates.instance;
        assertTrue("the map slot placed the map", m.isShowing() && !m.bounds.isEmpty());
        // Lists a running process named after the map, with pid 2.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(LITE, 2, new String[]{LITE})));
        svc = Robolectric.buildService(KeyMapService.class).create().get();
        // Window 0 is the launcher's own, at layer 1, covering 2000×2000. Tests add the map or
        // other windows after it, which is why windows.set(1, …) replaces the second window.
        windows.add(window(app.getPackageName(), 1, new Rect(0, 0, 2000, 2000)));
        svc.onServiceConnected();
    }

    /**
     * The id is set equal to the layer, so windows built with different layers stay distinct.
     */
    AccessibilityWindowInfo window(String pkg, int layer, Rect bounds) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setLayer(layer);
        shadowOf(w).setId(layer);
        shadowOf(w).setBoundsInScreen(bounds);
        return w;
    }

    /** Windows change, then the 300 ms check runs; answers the upkeep lines logged since start. */
    String windowsChange(long after) {
        idle(after);
        shadowOf(svc).setWindows(windows);
        svc.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        idle(300);
        StringBuilder b = new StringBuilder();
        // Collects every QuasanorFloat line since setup, not only new ones, so tests compare
        // suffixes or the whole text.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("QuasanorFloat")) b.append(i.msg).append('\n');
        return b.toString();
    }

    @Test
    public void missingMapGetsBoundsResentThenRelaunchedWithinRateLimits() {
        // Right after the slot sent its bounds, a missing map logs nothing.
        assertEquals("within 2 s of the slot's send", "", windowsChange(0));
        // At 2 s the map is still absent, so one resend goes out at once and its bounds are logged
        // in WindowStats' format.
        String log = windowsChange(2000);
        assertTrue(log, log.endsWith("马上补发一次坐标\n补发悬浮地图坐标 "
                + WindowStats.formatRect(m.bounds.left, m.bounds.top, m.bounds.right, m.bounds.bottom) + "\n"));
        assertEquals(1, m.resendCount);
        // The first resend came at about t=2000. This call adds 2800 ms, which is still inside 5
        // s, so the count stays 1. The next call passes 5 s and makes it 2.
        windowsChange(2500);
        assertEquals("one resend per 5 s", 1, m.resendCount);
        windowsChange(2500);
        assertEquals(2, m.resendCount);
        // After two resends, a further 5 s brings a relaunch, seen as a start intent for LITE.
        assertTrue(windowsChange(5000).endsWith("补发了两次坐标悬浮地图还没回来，第 1 次重新拉起它\n"));
        assertEquals(LITE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        windowsChange(5000);
        // The relaunch starts the count over, so one change 5 s later leaves a single resend.
        assertEquals(1, m.resendCount);
        // The map seen back in its place re-arms the resends.
        windows.add(window(LITE, 5, m.bounds));
        String before = windowsChange(5000);
        assertEquals(0, m.resendCount);
        // Once the map is seen, the count resets to 0 and later changes log nothing, so the text
        // stays the same.
        assertEquals(before, windowsChange(5000));
    }

    @Test
    public void aQuarterIsCountedAndFullCoverSetsCovered() {
        Rect r = m.bounds;
        // This window runs from the map's centre to beyond its bottom-right corner, so it covers
        // half the width times half the height: 25 %.
        windows.add(window("com.other", 5, new Rect(r.centerX(), r.centerY(), r.right + 50, r.bottom + 50)));
        windowsChange(0);
        assertFalse(m.covered);
        assertTrue(WindowStats.history.peekLast(), WindowStats.history.peekLast().contains("有窗口压着一部分 · 看不到的应用·应用·L5·"));
        assertTrue(WindowStats.history.peekLast().contains("压地图位25%"));
        // Replaces the partial window with one over the whole bounds.
        windows.set(1, window("com.other", 5, r));
        assertTrue(windowsChange(0).contains("悬浮地图被别的窗口挡住了"));
        assertTrue(m.covered);
        assertTrue(WindowStats.history.peekLast().contains("被挡住 · 看不到的应用·应用·L5·"));
    }
}
