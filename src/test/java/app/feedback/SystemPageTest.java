/*
 * Robolectric tests of the settings activity on its "system" page as a platform-signed build, and
 * of the boot and connectivity broadcasts. open() installs an "android" package and gives this app
 * the same signature, clears BuildInfo's cached check, then builds SettingsActivity with the page
 * extra. Tests find rows by their label with the statically imported row, click and text helpers.
 * After each click they read back the live LauncherConfig, shared preferences and the Settings
 * tables. The time-sync paths point Http.server at a local CloudServer or at a bare ServerSocket
 * on a free port.
 */
package app.feedback;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import config.LauncherConfig;
import net.Http;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.LauncherUtils;
import stubs.CloudServer;

/** The system page (mode 1, built through the PageHost) of an official (platform-signed) build. */
@RunWith(RobolectricTestRunner.class)
public class SystemPageTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** BuildInfo keeps the signature check; make it look again. */
    @After
    public void forget() throws Exception {
        // platformSigned is static (set is called with a null target), so clearing it affects
        // every later BuildInfo call; without this a result from one test would carry into the
        // next.
        Field f = BuildInfo.class.getDeclaredField("platformSigned");
        f.setAccessible(true);
        f.set(null, null);
    }

    SettingsActivity open() throws Exception {
        // The same Signature object goes on both the "android" package and this app, so comparing
        // the two signatures matches.
        Signature platform = new Signature("a1b2c3");
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[] {platform};
        shadowOf(app.getPackageManager()).installPackage(system);
        // getInternalMutablePackageInfo edits the shadow's stored record for this app in place, so
        // later package-manager lookups see the new signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {platform};
        // Clear the cached check only after both packages are set up, so isPlatformSigned reads
        // the new signatures and not an earlier result.
        forget();
        // setup() runs create, start and resume, so the page is built before this returns.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "system")).setup().get();
    }

    @Test
    public void eachControlStoresItsSetting() throws Exception {
        SettingsActivity a = open();
        assertTrue(BuildInfo.isPlatformSigned());
        LauncherSettingsPage page = (LauncherSettingsPage) a.page;
        assertEquals(1, page.mode);
        // cfg is read again after each click, so the asserts below see whatever the page stored
        // into this same object.
        LauncherConfig cfg = QuasanorApp.instance.configs.current();

        // Each click finds a row by its label and presses the option with the given text inside
        // it; the assert that follows checks the field that option writes.
        click(row(page, "档位"), "低配");
        assertEquals(1, cfg.performanceTier);
        assertTrue(text(row(page, "当前生效")).contains("低配"));
        click(row(page, "调音量"), "模拟音量键");
        // The volume mode is kept in its own "car_volume" preferences under "mode", not in
        // LauncherConfig; choosing that option is expected to store 1.
        assertEquals(1, app.getSharedPreferences("car_volume", 0).getInt("mode", 0));
        assertTrue(text(page.container).contains("像方向盘、旋钮一样发音量键"));
        click(row(page, "锁屏后释放"), "开启");
        click(row(page, "开机自动启动"), "开启");
        click(row(page, "自动同步网络时间"), "开启");
        assertTrue(cfg.releaseOnLock && cfg.autoStart && cfg.autoTimeSync);
        click(row(page, "主页键 · 按一下"), "回到野菜桌面");
        assertEquals("launcher", cfg.homeKey);

        // Seed a known timeout of 30000 ms first, so switching keep-screen-on off later can be
        // checked to put it back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        click(row(page, "保持设备亮屏"), "开启");
        assertTrue(cfg.keepScreenOn);
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(7, Settings.Global.getInt(app.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        click(row(page, "保持设备亮屏"), "关闭");
        // Switching off must restore the seeded 30000 and reset STAY_ON_WHILE_PLUGGED_IN to 0.
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN));

        click(page.container, "去调整");
        // getNextStartedActivity removes and returns the oldest started intent not yet read, so
        // the two reads match the two clicks in order.
        Intent windows = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), windows.getComponent().getClassName());
        assertEquals("windows", windows.getStringExtra("page"));
        click(page.container, "打开系统设置");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The saved config is what a new start of the app reads.
        assertTrue(new config.ConfigStore(app).current().autoTimeSync);

        // Port 0 lets the server choose a free port, read back through port().
        CloudServer server = CloudServer.start(0, new File("target"));
        try {
            Http.server = "http://127.0.0.1:" + server.port();
            click(page.container, "立即校时");
            // The sync result arrives asynchronously: poll at most 500 times with a 10 ms sleep
            // (about 5 s), idling the looper each round, until pageHost.note is set.
            for (int i = 0; i < 500 && a.pageHost.note == null; i++) {
                Thread.sleep(10);
                idle();
            }
            // The note doubles as the failure message, so an unexpected note shows its own text.
            assertTrue(a.pageHost.note, a.pageHost.note.startsWith("已校时："));
            assertTrue(text(page.container).contains(a.pageHost.note));
        } finally {
            // Stopped in finally so a failed assert doesn't leave the port bound for the next
            // test.
            server.stop();
        }
    }

    @Test
    public void bootStartsTheHomeAndSyncsTheTimeOnceOnline() throws Exception {
        LauncherConfig cfg = QuasanorApp.instance.configs.current();
        // No activity is opened; both flags are set straight on the live config before the boot
        // broadcast.
        cfg.autoStart = cfg.autoTimeSync = true;
        // A bare ServerSocket is enough: the test only checks that a request line arrives and
        // never answers it.
        try (ServerSocket server = new ServerSocket(0)) {
            Http.server = "http://127.0.0.1:" + server.getLocalPort();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            Intent online = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            app.sendBroadcast(online);
            idle();
            // Once the connectivity broadcast has been handled no receiver is left for it, so the
            // sync is expected to run once and then unregister.
            assertTrue(shadowOf(app).getReceiversForIntent(online).isEmpty());
            // accept() waits at most 5 s, and the first request line must be a HEAD for the root
            // path.
            server.setSoTimeout(5000);
            assertTrue(new Scanner(server.accept().getInputStream()).nextLine().startsWith("HEAD / "));
        }
    }

    @Test
    public void dpiSliderIsClampedAndResetFollowsTheDevice() throws Exception {
        SettingsActivity a = open();
        LauncherConfig cfg = QuasanorApp.instance.configs.current();
        // Out-of-range tiers count as the detected one.
        cfg.performanceTier = 9;
        a.page.reload();
        // The row text is its label, a newline, then LauncherUtils' description of deviceTier, so
        // tier 9 shows the detected tier.
        assertTrue(text(row(a.page, "当前生效")).startsWith("当前生效\n" + LauncherUtils.describePerformanceTier(LauncherUtils.deviceTier(app))));
        // A volume mode other than 1 reads as automatic.
        app.getSharedPreferences("car_volume", 0).edit().putInt("mode", 7).apply();
        a.page.reload();
        assertTrue(text(a.page.container).contains("先调系统音量"));

        assertFalse(text(a.page.container).contains("恢复跟随本机"));
        // The DPI row's label carries the current value, 160 under the default qualifiers; its
        // child at index 1 is the SeekBar.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) row(a.page, "DPI 160")).getChildAt(1);
        // After moving the bar to 900 the row reads "DPI 500", and confirming stores 500 in
        // customDpi.
        bar.setProgress(900);
        click(row(a.page, "DPI 500"), "确定");
        assertEquals(500, cfg.customDpi);
        // The DPI change recreated the activity; the new one offers the reset.
        click(open().page.container, "恢复跟随本机");
        assertEquals(0, cfg.customDpi);
        // Under hdpi qualifiers the row label after the reset must follow the device density and
        // read "DPI 240".
        RuntimeEnvironment.setQualifiers("hdpi");
        row(open().page, "DPI 240");
    }
}
