/*
 * Moves the Shizuku connection through its states under Robolectric and checks
 * ShizukuManager.getServiceState(), the static fields of ShizukuConnection and the text
 * SettingsActivity shows after each step. ShizukuStandIn is started, granted, blocked or killed to
 * change the state. shizukuCalls pushes a transaction into the connection's callback, and idle
 * advances the main looper so posted work and timeouts run in between.
 */
package app.debug.dump;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import shizuku.ShizukuBridge;
import stubs.ShizukuStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShizukuConnectionTest {
    final Application app = RuntimeEnvironment.getApplication();

    ShizukuStandIn shizuku;

    /**
     * Kills the ShizukuStandIn the test started and clears the static binding flag and last error,
     * so the next test begins with no bind in progress.
     */
    @After
    public void forget() {
        shizuku.kill();
        ShizukuConnection.isBinding = false;
        ShizukuConnection.lastError = null;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    /**
     * Depth-first: each TextView's text plus a newline, a parent's before its children's, so
     * callers can search a whole screen with contains.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * The callback's interface token goes first so the binder's descriptor check accepts the
     * parcel; the call is one-way, so no reply parcel is passed, and idle(0) then runs what it
     * posted to the main thread.
     */
    static void shizukuCalls(ShizukuConnection.Callback cb, int code) throws Exception {
        Parcel d = Parcel.obtain();
        d.writeInterfaceToken(cb.descriptor);
        cb.transact(code, d, null, Binder.FLAG_ONEWAY);
        idle(0);
    }

    @Test
    public void permissionsPageFollowsTheConnectionStates() throws Exception {
        ShizukuManager.setMode(app, true);
        SettingsActivity perms = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(1, ShizukuManager.getServiceState());
        assertTrue(text(perms).contains("没装 Shizuku"));

        // Shizuku runs and hands over its binder; once allowed, it starts our PrivService.
        shizuku = ShizukuStandIn.start(app);
        shadowOf(app).denyPermissions("android.permission.ADD_TRUSTED_DISPLAY"); // this head unit's shell lacks it
        assertEquals(3, ShizukuManager.getServiceState());
        shizuku.grant();
        idle(0);
        assertEquals(6, ShizukuManager.getServiceState());
        assertTrue(text(perms).contains("这台车机开不了真画中画"));

        // Code 2 on the callback takes the connected service to state 4, leaves an error
        // containing 退出了 and turns the page to 没连上.
        shizukuCalls(ShizukuConnection.callback, 2);
        assertEquals(4, ShizukuManager.getServiceState());
        assertTrue(ShizukuConnection.lastError.contains("退出了"));
        assertTrue(text(perms).contains("没连上"));

        shadowOf(app).grantPermissions("android.permission.ADD_TRUSTED_DISPLAY", "android.permission.INJECT_EVENTS");
        // With both permissions granted, ten seconds of looper time bring the connection back:
        // state 5, error cleared, and ShizukuBridge hands out the same service object whose binder
        // came from ShizukuStandIn.
        idle(10_000);
        assertEquals(5, ShizukuManager.getServiceState());
        assertNull(ShizukuConnection.lastError);
        assertTrue(text(perms).contains("已连上，画中画布局 ✓"));
        assertSame(ShizukuConnection.service, ShizukuBridge.getActiveService().store);
        assertSame(shizuku.service, ShizukuConnection.service.asBinder());

        shizuku.kill();
        idle(0);
        assertTrue(text(perms).contains("Shizuku 没启动"));
    }

    @Test
    public void bindThatNeverConnectsTimesOutAndIsRetried() throws Exception {
        ShizukuManager.setMode(app, true);
        shizuku = ShizukuStandIn.start(app);
        shizuku.serviceBlocked = true;
        shizuku.grant();
        idle(0);
        assertTrue(shizuku.calls.contains(12));
        // The bind gives up at exactly 20 s of looper time: still binding at 19.9 s, stopped at 20
        // s, with call 13 made and both an error and a notice set.
        idle(19_900);
        assertTrue(ShizukuConnection.isBinding);
        idle(100);
        assertFalse(ShizukuConnection.isBinding);
        assertTrue(ShizukuConnection.lastError.contains("没能把野菜的服务进程起来"));
        assertTrue(shizuku.calls.contains(13));
        assertTrue(QuasanorApp.instance.model.notice.contains("请尝试重启野菜桌面"));

        // Rebinds; a service that dies before connecting is cancelled and retried.
        idle(10_000);
        // Ten seconds after the timeout a new bind starts; code 2 during it ends that bind, and
        // ten seconds later it is tried again.
        assertTrue(ShizukuConnection.isBinding);
        shizukuCalls(ShizukuConnection.callback, 2);
        assertFalse(ShizukuConnection.isBinding);
        idle(10_000);
        assertTrue(ShizukuConnection.isBinding);
    }
}
