/*
 * Tests how the window backend and DeviceDiagnostics follow whichever privileged handle is active.
 * With no handle, the health page shows touch injection unavailable, dispatch returns -1 and
 * createDisplay throws with backend.describe() as its message. After ShizukuStandIn is granted,
 * displays are created, resized and released through PrivService's virtualDisplays, and the
 * service's lastError becomes the exception text. With the process uid set to system and the
 * Shizuku handle killed, displays come from the local DisplayManager and the health page names the
 * app's own system rights.
 */
package app.minimap.task;

import static app.debug.dump.ShizukuConnectionTest.idle;
import static app.debug.dump.ShizukuConnectionTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import app.diagnostics.DeviceDiagnostics;
import app.dispatch.LyricCache;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.priv.PrivService;
import shizuku.ShizukuBridge;
import stubs.ShizukuStandIn;

@RunWith(RobolectricTestRunner.class)
public class WindowManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The backend is read once from the app's windows, so the same object serves every stage of
     * the test.
     */
    final WindowManager backend = QuasanorApp.instance.windows.backend;
    ShizukuStandIn shizuku;

    @After
    public void forget() {
        // Killing the handle leaves no active service for the next test; the test also calls this
        // itself before its last check.
        shizuku.kill();
    }

    @Test
    public void windowDisplaysAndTouchInjectionFollowTheActiveHandle() throws Exception {
        SettingsActivity health = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", "health")).setup().get();
        assertTrue(text(health).contains("✗ 触摸注入\n不可用"));
        assertFalse(DeviceDiagnostics.canInjectTouch(2));
        assertEquals(-1, DeviceDiagnostics.dispatchToPackage(2, app, "com.example.map"));
        // The exception message must equal describe() exactly.
        assertEquals(backend.describe(), assertThrows(IllegalStateException.class,
                () -> backend.createDisplay("map", 400, 300, 160, null)).getMessage());

        shizuku = ShizukuStandIn.start(app);
        shadowOf(app).denyPermissions("android.permission.INJECT_EVENTS"); // the shell's, not the app's
        shizuku.grant();
        idle(0);
        PrivService service = shizuku.service;
        health.reloadPage();
        assertTrue(text(health).contains("✓ 触摸注入\nInputManager（经 Shizuku"));
        assertTrue(DeviceDiagnostics.canInjectTouch(2));
        assertEquals(0, DeviceDiagnostics.dispatchToPackage(2, app, "com.example.map"));
        WindowRecord w = backend.createDisplay("map", 400, 300, 160, null);
        // A new display must be in both the service's virtualDisplays and WindowRecord.all;
        // release must remove it from both.
        assertTrue(service.virtualDisplays.containsKey(w.displayId) && WindowRecord.all.contains(w));
        // After the resize to 800x600 at 240 dpi the display reports a real width of 800.
        w.resize(800, 600, 240);
        Point size = new Point();
        w.getDisplay().getRealSize(size);
        assertEquals(800, size.x);
        assertTrue(ShizukuBridge.getActiveService().isSecure(w.displayId));
        w.release();
        assertFalse(service.virtualDisplays.containsKey(w.displayId) || WindowRecord.all.contains(w));
        // Width 0 is refused; the message names the width and is the same text the service stored
        // in lastError.
        String why = assertThrows(IllegalStateException.class, () -> backend.createDisplay("bad", 0, 0, 160, null)).getMessage();
        assertTrue(why.contains("width") && why.equals(service.lastError));

        // Kind 3: this app with system rights.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        WindowRecord local = backend.createDisplay("nav", 200, 100, 120, null);
        // The record's host is read as a LyricCache whose kind is 2, and DisplayManager knows the
        // display by the name given.
        assertEquals(2, ((LyricCache) local.host).kind);
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        assertEquals("nav", dm.getDisplay(local.displayId).getName());
        local.release();
        // After release, DisplayManager no longer returns that display id.
        assertNull(dm.getDisplay(local.displayId));
        // Killing the Shizuku handle leaves only the system uid (1000), so the reloaded page
        // reports that path.
        forget();
        health.reloadPage();
        assertTrue(text(health).contains("✓ 触摸注入\nInputManager（本应用的系统权限，uid 1000）"));
    }
}
