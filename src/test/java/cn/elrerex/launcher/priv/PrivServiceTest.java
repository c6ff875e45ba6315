/*
 * Checks that PrivService gives the same answers through its IPrivService.Proxy as when called
 * directly, using a proxy built over the service object in this process. Virtual displays are
 * created, resized and released, with their real metrics read back through metrics().
 * Permission-dependent info strings, notification-access grants, paired result arrays, task moves
 * and event pipe errors follow, and a raw transaction carrying another interface's token is
 * refused.
 */
package cn.elrerex.launcher.priv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.debug.dump.ShizukuConnection;
import shell.IPrivService;

@RunWith(RobolectricTestRunner.class)
public class PrivServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final PrivService service = new PrivService(app);
    final IPrivService proxy = new IPrivService.Proxy(service);

    /**
     * Width, height and density of the virtual display stored under id in the service's map.
     */
    int[] metrics(int id) {
        DisplayMetrics m = new DisplayMetrics();
        service.virtualDisplays.get(id).getDisplay().getRealMetrics(m);
        return new int[]{m.widthPixels, m.heightPixels, m.densityDpi};
    }

    @Test
    public void proxyAndServiceAgreeOnEveryCodeAndToken() throws Exception {
        assertEquals(131, proxy.getVersion());
        // Created at 320 x 240 and 160 dpi, then resized to 640 x 480 and 240 dpi by setBounds.
        int id = proxy.createDisplay("win", 320, 240, 160, null, 0);
        assertArrayEquals(new int[]{320, 240, 160}, metrics(id));
        proxy.setSurface(id, null);
        proxy.setBounds(id, 640, 480, 240);
        assertArrayEquals(new int[]{640, 480, 240}, metrics(id));
        proxy.releaseDisplay(id);
        // Releasing the only display empties the map.
        assertTrue(service.virtualDisplays.isEmpty());

        assertTrue(proxy.queryInfo(ShizukuConnection.DISPLAY_FLAGS).contains("没有 ADD_TRUSTED_DISPLAY"));
        // Without ADD_TRUSTED_DISPLAY the flags query names the missing permission; once both
        // permissions are granted it returns an empty string.
        shadowOf(app).grantPermissions("android.permission.ADD_TRUSTED_DISPLAY", "android.permission.INJECT_EVENTS");
        assertEquals("", proxy.queryInfo(ShizukuConnection.DISPLAY_FLAGS));

        // Notification access only for a component of this package.
        String own = proxy.grantAppPermissions(app.getPackageName() + "/.system.LyricNotificationListener");
        // A component of another package gets every line except the first, so 8 lines for this
        // package means 7 for the other.
        String other = proxy.grantAppPermissions(app.getPackageName() + "x/.Listener");
        assertTrue(own.startsWith("通知使用权："));
        assertEquals(8, own.split("\n").length);
        assertTrue(own.contains("读广播记录（DUMP）："));
        assertEquals(other, own.substring(own.indexOf('\n') + 1));

        assertTrue(proxy.buildOrientationReport(new int[]{3, 7}).contains("[3, 7]"));
        assertEquals(service.getStats().keySet(), proxy.getStats().keySet());
        // assertArrayEquals compares the direct and proxied results pairwise, call for call.
        assertArrayEquals(new Object[]{service.getLogLines("key", 0), service.dumpPlayers(), service.calibrate(new int[]{0, 2}, 5f, 6f, 0),
                        service.setEnabled(true), service.setFocusedTask(3), service.isLockedFeature(3), service.removeTask(3), service.lockRotation(3), service.imeOnMain(3)},
                new Object[]{proxy.getLogLines("key", 0), proxy.dumpPlayers(), proxy.calibrate(new int[]{0, 2}, 5f, 6f, 0),
                        proxy.setEnabled(true), proxy.setFocusedTask(3), proxy.isLockedFeature(3), proxy.removeTask(3), proxy.lockRotation(3), proxy.imeOnMain(3)});
        assertTrue(proxy.moveTaskToDisplay(3, 4));
        // A negative task id or display id is refused.
        assertFalse(proxy.moveTaskToDisplay(-1, 4) || proxy.moveTaskToDisplay(3, -1));

        // An empty key yields no pipe and no error; "key" yields none either, with an error that
        // mentions logcat.
        assertNull(proxy.openEventPipe(""));
        assertEquals("", proxy.getLastError());
        assertNull(proxy.openEventPipe("key"));
        assertTrue(proxy.getLastError().contains("logcat"));

        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        d.writeInterfaceToken("moe.shizuku.server.IShizukuService");
        // Code 2 sent with Shizuku's interface token rather than this service's, so the reply
        // carries a SecurityException.
        service.transact(2, d, r, 0);
        assertThrows(SecurityException.class, r::readException);
        // exit (16777115) is not sent to an in-process service.
        ((IPrivService.Proxy) proxy).exit();
        // The service still answers afterwards.
        assertEquals(131, proxy.getVersion());
    }
}
