/*
 * Tests the floating ball service under Robolectric. With overlay drawing allowed,
 * BallService.sync leaves a start intent that is built into a real service, and that service's
 * window manager holds the ball view. Synthetic taps on the view run the action chosen for it. The
 * first test follows the garden toggle from the Settings Dock page into HomeActivity. The other
 * two call BallService.performAction directly for the quick toggles and memory cleaning. Every
 * test shares QuasanorApp.instance and its configs, so each sets the state it reads.
 */
package cn.elrerex.launcher.system;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import cloud.Cloud;
import config.BallAction;
import config.TaskConfig;
import quasanor.launcher.AppState;
import quasanor.launcher.LauncherUtils;

/** The floating ball as Android starts it, its actions and the quick toggles they run. */
@RunWith(RobolectricTestRunner.class)
public class BallServiceTest {
    final QuasanorApp app = QuasanorApp.instance;

    /**
     * Sends a down at (5,5) and an up at (6,6) nine milliseconds later, so the gesture moves one
     * pixel and stays a tap. Idling the main looper lets the posted click work run before the
     * caller asserts.
     */
    static void tap(View ball) {
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 6, 6, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ballTapRunsChosenActionAndGardenToggleBringsHomeUp() throws Exception {
        // With no home recorded, the first tap finds no home in front, so the action starts
        // HomeActivity instead of acting in place.
        quasanor.launcher.MapState.home = null;
        ShadowSettings.setCanDrawOverlays(true);
        BallService.sync(app);
        // Builds the service from the exact intent sync started, so it gets the same extras
        // Android would pass.
        BallService ball = Robolectric.buildService(BallService.class, shadowOf(app).getNextStartedService()).create().get();
        // The ball is the first view the service added to its window manager.
        View dot = ((ShadowWindowManagerImpl) Shadow.extract(ball.getSystemService("window"))).getViews().get(0);
        tap(dot);   // system_home
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // no home in front: home first, TaskRunnable 25 turns the garden on 600 ms later
        // chosen on the Dock page
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "dock")).setup().get();
        // click and row come from PermissionsPageTest. This opens the chooser on the tap row, and
        // the next line picks the garden toggle in the dialog.
        click(row(s.page, "小白点点一下"), "回到野菜桌面 ▾");
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "菜园开关");
        tap(dot);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Advances the looper by the 600 ms delay before TaskRunnable 25 acts, so the garden is
        // turned on once HomeActivity exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Builds a real HomeActivity from the started intent, so the next tap finds a home in
        // front.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.configs.current().gardenShown);
        // the home draws the garden at its size
        Cloud.until(() -> home.root.getBackground() instanceof BitmapDrawable);
        assertEquals(home.root.getWidth(), ((BitmapDrawable) home.root.getBackground()).getBitmap().getWidth());
        // home in front: TaskRunnable 0 toggles at once
        tap(dot);
        // No idling is needed here: with the home in front the toggle runs at once and the
        // background falls back to a gradient.
        assertFalse(app.configs.current().gardenShown);
        assertTrue(home.root.getBackground() instanceof GradientDrawable);
        new app.dispatch.TaskRunnable(25, app, new BallAction("system_home")).run();   // does nothing
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void act(String id) {
        // Calls performAction directly and bypasses both the ball view and the service.
        BallService.performAction(app, new BallAction(id));
    }

    @Test
    public void quickTogglesReadBackOrOpenSettingsScreen() {
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, "screen_brightness", 128);
        act("brightness_up");
        // Each step is 26: 128 + 26 = 154. Going down, 154 steps to 128, 102, 76, 50 and 24, and
        // the sixth step would reach −2. The assertion of 5 shows that 5 is the floor.
        assertEquals(154, Settings.System.getInt(cr, "screen_brightness", 0));
        for (int i = 0; i < 6; i++) act("brightness_down");
        assertEquals(5, Settings.System.getInt(cr, "screen_brightness", 0));
        act("rotation_toggle");
        act("bluetooth_toggle");
        act("dark_toggle");
        // A single toggle turns all three on, so each one starts off in this environment.
        assertTrue(LauncherUtils.isAutoRotationOn(app) && LauncherUtils.isBluetoothOn(app) && LauncherUtils.isDarkModeOn(app));
        act("dark_toggle");
        assertFalse(LauncherUtils.isDarkModeOn(app));
        boolean wifi = LauncherUtils.isWifiOn(app);
        act("wifi_toggle");
        assertEquals(!wifi, LauncherUtils.isWifiOn(app));
        // A Wi-Fi switch that succeeds opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // no right to switch Wi-Fi: the Wi-Fi panel opens
        shadowOf(app.getSystemService(WifiManager.class)).setWifiModifiable(false);
        act("wifi_toggle");
        // Once WifiManager refuses changes, the state stays as it was and the Settings Wi-Fi panel
        // starts instead.
        assertEquals(!wifi, LauncherUtils.isWifiOn(app));
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cleanMemoryKeepsOwnPagesAndImePackages() {
        // All three packages share uid 10_100. In name order they are aa.other, zz.ime, zz.page.
        for (String p : new String[]{"aa.other", "zz.page", "zz.ime"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            pi.applicationInfo = new android.content.pm.ApplicationInfo();
            pi.applicationInfo.packageName = p;
            pi.applicationInfo.uid = 10_100;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        // zz.page is kept because a slot holds it. zz.ime is kept because the default input method
        // names it.
        app.configs.edit(c -> c.slots = new TaskConfig[]{TaskConfig.of(null, "zz.page")});
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", "zz.ime/.Ime");
        act("clean_memory");
        // The cleaning runs on AppState.handler's looper and reports on the main looper, so the
        // two are idled in that order.
        shadowOf(AppState.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // kills go in package order: the last one killed is the only one not kept
        assertEquals("aa.other", shadowOf(app.getSystemService(android.app.ActivityManager.class)).getBackgroundPackage());
        assertEquals("清理完了，多出 0 MB", ShadowToast.getTextOfLatestToast());
    }
}
