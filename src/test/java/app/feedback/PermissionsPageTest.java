/*
 * Drives the launcher permissions page inside SettingsActivity. The helpers at the end find a row
 * by its title, read its text and click a TextView by its exact label, idling the main looper
 * after each click so dialogs, toasts and started intents can be checked. One test covers the
 * permission rows and the setup wizard; the other follows the page's state line as ShizukuStandIn
 * is installed, started, granted and killed.
 */
package app.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import cn.elrerex.launcher.SettingsActivity;
import shizuku.ShizukuBridge;
import stubs.ShizukuStandIn;

@RunWith(RobolectricTestRunner.class)
public class PermissionsPageTest {
    final Application app = RuntimeEnvironment.getApplication();
    ShizukuStandIn standIn;

    /**
     * standIn stays null in the test that never starts one; both static flags are cleared so a
     * later test starts neither binding nor guiding.
     */
    @After
    public void reset() {
        if (standIn != null) standIn.kill();
        ShizukuConnection.isBinding = false;
        ActionHandler.guiding = false;
    }

    @Test
    public void statusRowOpensItsScreenAndPageFollowsOnReturn() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        LauncherSettingsPage page = (LauncherSettingsPage) c.get().page;
        // While it is shown, the page is registered as a ShizukuManager listener; showing another
        // page removes it, as the last line checks.
        assertTrue(ShizukuManager.listeners.contains(page.refreshTask));
        click(page.container, "重新走一遍向导");
        assertEquals("权限引导 2/5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ActionHandler.guiding = false;
        assertTrue(text(row(page, "悬浮窗（野菜）")).contains("未开"));
        click(row(page, "悬浮窗（野菜）"), "去开");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The pause and resume make the page read the overlay setting again, which turns the row
        // to ✓ 已开.
        c.pause().resume();
        assertTrue(text(row(page, "悬浮窗（野菜）")).contains("✓ 已开"));

        click(row(page, "定位"), "去开");
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever the permission request started, so the next getNextStartedActivity sees
        // the settings intent.
        shadowOf(app).getNextStartedActivity();
        // The second click on 定位 shows a dialog whose OK opens this app's details settings.
        click(row(page, "定位"), "去开");
        ok();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + app.getPackageName(), info.getDataString());
        // From here Robolectric checks that a started activity resolves, and these settings starts
        // fail: 定位 shows a toast while 电池无限制 shows an inline message.
        shadowOf(app).checkActivities(true);
        click(row(page, "定位"), "去开");
        ok();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打不开这个设置"));
        click(row(page, "电池无限制"), "去开");
        assertTrue(text(page.container).contains("打不开这个系统页"));
        shadowOf(app).checkActivities(false);
        click(row(page, "读取音频文件"), "去开");
        String audio = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0];
        // 4096 is PackageManager.GET_PERMISSIONS; the runtime permission asked for must be one the
        // manifest declares.
        assertTrue(java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions).contains(audio));
        ShadowBuild.setManufacturer("Xiaomi");
        // With the manufacturer set to Xiaomi, reload brings up the autostart row, whose 去看 opens
        // app details.
        page.reload();
        click(row(page, "自启动、后台弹出界面"), "去看");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        c.get().showPage("system");
        assertFalse(ShizukuManager.listeners.contains(page.refreshTask));
    }

    @Test
    public void shizukuHintAndButtonFollowTheState() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LauncherSettingsPage page = (LauncherSettingsPage) a.page;
        assertEquals("普通模式（悬浮地图 + 组件）", now(page));
        click(row(page, "Shizuku 模式"), "开");
        idle();
        assertTrue(app.getSharedPreferences("shizuku", 0).getBoolean("mode", false));
        assertTrue(now(page).startsWith("没装 Shizuku"));
        click(page.container, "去车机工具");
        assertEquals("market", a.currentPage);

        a.showPage("perms");
        page = (LauncherSettingsPage) a.page;
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = ShizukuBridge.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(shizuku);
        page.reload();
        assertTrue(now(page).startsWith("Shizuku 没启动"));
        click(page.container, "打开 Shizuku");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没找到 Shizuku"));
        click(page.container, "打开 Shizuku 的应用信息");
        assertEquals("package:" + ShizukuBridge.PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());

        standIn = ShizukuStandIn.start(app);
        shadowOf(app).denyPermissions("android.permission.ADD_TRUSTED_DISPLAY"); // this head unit's shell lacks it
        idle();
        assertTrue(now(page).startsWith("还没给野菜授权"));
        click(page.container, "给野菜授权");
        assertTrue(standIn.calls.contains(15)); // requestPermission
        standIn.grant();
        idle();
        // Granted while ADD_TRUSTED_DISPLAY is denied: the state says it is connected but this
        // head unit falls short, and the service binder is the one from ShizukuStandIn.
        assertTrue(now(page).startsWith("连上了，但这台"));
        assertSame(standIn.service, ShizukuConnection.service.asBinder());
        standIn.kill();
        idle();
        assertTrue(now(page).startsWith("Shizuku 没启动"));
        standIn = ShizukuStandIn.start(app);
        standIn.grant();
        idle();
        assertEquals("已连上，画中画布局 ✓", now(page));
        click(page.container, "把权限一次给上");
        // The result dialog of the one-click grant may only appear after real time passes, so the
        // loop alternates 10 ms sleeps with idling, for at most 300 rounds or about 3 s.
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(result, result.contains("悬浮窗") && result.contains("使用情况访问"));
    }

    /**
     * Presses OK on the newest dialog, then runs what the click posted.
     */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The second line of the 现在 row, the one right after its title.
     */
    public static String now(settings.SettingsPage page) {
        return text(row(page, "现在")).split("\n")[1];
    }

    /**
     * Only the container's direct children are tried, and the title plus a newline must start the
     * row's text, so a title that is just a prefix of another does not match.
     */
    public static View row(settings.SettingsPage page, String title) {
        for (int i = 0; i < page.container.getChildCount(); i++) {
            View v = page.container.getChildAt(i);
            if (text(v).startsWith(title + "\n")) return v;
        }
        throw new AssertionError("no row " + title + " in " + text(page.container));
    }

    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    public static void click(View v, String label) {
        if (!find(v, label)) throw new AssertionError("no " + label + " in " + text(v));
        idle();
    }

    /**
     * Returns performClick's result, so a matching TextView with no click listener gives false and
     * the search goes on to its later siblings.
     */
    static boolean find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (find(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }
}
