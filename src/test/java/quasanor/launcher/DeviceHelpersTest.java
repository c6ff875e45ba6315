/*
 * Tests LauncherUtils' device helpers against Robolectric shadows. Memory size, the low-RAM flag,
 * the SoC and the board feed the device tier. LauncherApps carries launches in clone users, and
 * LocationManager supplies the last fix. Files and SharedPreferences hold the temperature, the
 * launch-guard events and the exit records. Several results are cached in statics such as
 * cachedTier and HomeActivity.exitChecked, so tests reset them before reading. Launch-guard events
 * written by a rebuilding home are read back by loadLaunchEvents and summed up in
 * DeviceDiagnostics' report.
 */
package quasanor.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ILauncherApps;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.diagnostics.DeviceDiagnostics;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import stubs.ShizukuStandIn;

/** LauncherUtils' device helpers: tier, clone apps, location, temperature, launch guard, last exit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    final QuasanorApp app = QuasanorApp.instance;

    ShadowActivityManager am() {
        return shadowOf(app.getSystemService(ActivityManager.class));
    }

    /**
     * memMb << 20 turns megabytes into bytes. Zeroing cachedTier forces deviceTier to compute
     * again.
     */
    int tier(long memMb, boolean lowRam, String soc) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = memMb << 20;
        am().setMemoryInfo(mi);
        am().setIsLowRamDevice(lowRam);
        ReflectionHelpers.setStaticField(Build.class, "SOC_MODEL", soc);
        LauncherUtils.cachedTier = 0;
        return LauncherUtils.deviceTier(app);
    }

    @Test
    public void tierFromMemoryLowRamAndSocThenCached() {
        assertEquals(3, tier(7800, false, "SM8250"));
        // The SoC name is reported in lower case, and tier 3 gets 6 slots at this point.
        assertEquals("高配 sm8250 6", LauncherUtils.describePerformanceTier(3) + " " + LauncherUtils.socName + " " + LauncherUtils.slotsForTier(3));
        am().setIsLowRamDevice(true);
        // cachedTier is not reset, so the low-RAM flag has no effect and the cached 3 is returned.
        assertEquals(3, LauncherUtils.deviceTier(app));
        // 4095 MB gives 1 and 4096 MB gives 2. The low-RAM flag drops 8 GB to 1, and SDM660 does
        // the same.
        assertEquals("1 2 1 1", tier(4095, false, "") + " " + tier(4096, false, "") + " " + tier(8192, true, "") + " " + tier(8192, false, "qcom-SDM660"));
        org.robolectric.shadows.ShadowBuild.setBoard("mt6765");   // SoC unknown: the board counts
        // With SoC "unknown" the board mt6765 decides, and even 11776 MB stays at tier 1.
        assertEquals(1, tier(11776, false, "unknown"));
        // The same tier now answers 9 instead of 6, so slotsForTier depends on state that the
        // intervening tier calls changed.
        assertEquals(9, LauncherUtils.slotsForTier(3));
    }

    @Test
    public void homeStartsCloneInItsUserAndOnAskedDisplay() {
        UserHandle user10 = UserHandle.of(10);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = "com.clone";
        ai.name = "com.clone.Main";
        LauncherApps la = app.getSystemService(LauncherApps.class);
        // Registers com.clone.Main for user 10, building the LauncherActivityInfo reflectively.
        shadowOf(la).addActivity(user10, ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(ai, null, user10))));
        ArrayList<Object[]> starts = new ArrayList<>();
        // Records the arguments of each startActivityAsUser call: index 3 is the component, 5 the
        // options bundle and 6 the user.
        ReflectionHelpers.setField(la, "mService", Proxy.newProxyInstance(ILauncherApps.class.getClassLoader(),
                new Class<?>[]{ILauncherApps.class}, (p, m, a) -> {
                    if (m.getName().equals("startActivityAsUser")) starts.add(a);
                    return null;
                }));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The "@10" suffix selects user 10.
        assertTrue(home.appLauncher.launch("com.clone@10"));
        assertEquals("com.clone.Main", ((android.content.ComponentName) starts.get(0)[3]).getClassName());
        assertEquals(user10, starts.get(0)[6]);
        // Display 2 reaches the start as the launch display in the options bundle.
        MapState.open(app, "app", "com.clone@10", 2, null);
        assertEquals(2, ActivityOptions.fromBundle((Bundle) starts.get(1)[5]).getLaunchDisplayId());
        // User 11 has no such activity, so launch fails and nothing more is started.
        assertFalse(home.appLauncher.launch("com.clone@11"));
        assertEquals(2, starts.size());
    }

    @Test
    public void locationNewestWithinThreeDaysElseSaved() {
        app.getSharedPreferences("location", 0).edit().putString("lat", "31.2").putString("lon", "121.5").commit();
        assertEquals(121.5, LauncherUtils.savedLocation(app)[1], 0);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        String[] providers = {"gps", "network", "gps"};
        for (int i = 0; i < 3; i++) {
            Location l = new Location(providers[i]);
            l.setLatitude(30 + i);
            // i=0 is a gps fix 260,000,000 ms old, just over three days, and gives null. i=1 is a
            // network fix 60 s old. i=2 is a gps fix 30 s old and is newest. The latitudes are 30,
            // 31 and 32.
            l.setTime(System.currentTimeMillis() - (i == 0 ? 260_000_000L : 60_000L / i));
            lm.setProviderEnabled(providers[i], true);
            lm.setLastKnownLocation(providers[i], l);
            Location got = LauncherUtils.lastKnownLocation(app);
            assertEquals(i == 0 ? null : providers[i], got == null ? null : got.getProvider());
        }
        // The newest fix is kept for the place search.
        assertEquals(32, LauncherUtils.savedLocation(app)[0], 0);
    }

    @Test
    public void rulesUserSuffixTemperatureRebuildWindow() throws Exception {
        // An empty, negative, non-numeric or doubled suffix each yields −1.
        for (String bad : new String[]{"p@", "p@-1", "p@abc", "p@1@2"}) assertEquals(-1, LauncherUtils.parseUserId(bad));
        // stripUserSuffix cuts at the first '@', and user 0 gets no suffix.
        assertEquals("p p@10 p", LauncherUtils.stripUserSuffix("p@1@2") + " " + LauncherUtils.cloneScopedPackage("p", 10)
                + " " + LauncherUtils.cloneScopedPackage("p", 0));
        File zone = File.createTempFile("temp", "");
        Files.write(zone.toPath(), " 45600\nx".getBytes());
        // The file reads as 45600 past the leading space and the second line. 45600 / 1000 = 45.6,
        // which gives 46. A scale of 0 gives −1.
        assertEquals(46, LauncherUtils.scaleTemperature(LauncherUtils.readLongFile(zone), 1000));
        assertEquals(-1, LauncherUtils.scaleTemperature(151L, 0));
        ArrayList<long[]> ev = new ArrayList<>();
        // Entries are {time, flag}. They sit on both sides of the instant 130_000, with 99_999 and
        // 100_000 a millisecond apart, and only one entry counts.
        for (long[] e : new long[][]{{100_000, 1}, {99_999, 1}, {110_000, 0}, {130_001, 1}}) ev.add(e);
        assertEquals(1, LauncherUtils.countRecentRebuilds(ev, 130_000L));
        // The line "x|1|a" with a non-numeric time is dropped. pausedAt being set makes
        // isLaunchPaused true.
        app.getSharedPreferences("launch_guard", 0).edit().putString("events", "x|1|a\n5|1|a|b").putLong("pausedAt", 5).commit();
        assertEquals("[5|1|a|b]", LauncherUtils.loadLaunchEvents(app, ev).toString());
        assertTrue(LauncherUtils.isLaunchPaused(app));
    }

    @Test
    public void dpiChangeRebuildsHomeUntilGuardRefuses() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Changes the dpi four times in a row. The events read back show flags 1, 1, 1, 0: three
        // rebuilds and one refusal, so the density stays at 280.
        for (int dpi : new int[]{200, 240, 280, 320}) {
            app.configs.edit(c -> c.customDpi = dpi);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ArrayList<long[]> ev = new ArrayList<>();
        LauncherUtils.loadLaunchEvents(app, ev);
        assertEquals("1110", "" + ev.get(0)[1] + ev.get(1)[1] + ev.get(2)[1] + ev.get(3)[1]);
        assertEquals(280, MapState.home.activity.getResources().getConfiguration().densityDpi);
        String report = DeviceDiagnostics.buildReport(Robolectric.buildActivity(SettingsActivity.class).setup().get(), new ArrayList<>());
        assertTrue(report.contains("画中画因为反复重启停着") && report.contains("这次不重建（桌面显示大小改了）：刚才已经重建太多次（不算数）"));
    }

    @Test
    public void lastExitBecomesHomeNotice() throws InterruptedException {
        ApplicationExitInfo info = new ApplicationExitInfo();
        info.setReason(10);
        info.setTimestamp(System.currentTimeMillis() - 60_000L);
        info.setDescription("stop from pid 2147483000");
        am().addApplicationExitInfo(info);
        // exitChecked is static, so it is reset to let a fresh create read the exit record.
        ReflectionHelpers.setStaticField(HomeActivity.class, "exitChecked", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals("桌面重新打开了；上次退出：被用户或系统停掉（stop from pid 2147483000）", app.model.notice);
        // Index 1 is the pid taken from the description.
        assertEquals("2147483000", LauncherUtils.lastExitInfo(home)[1]);
        // Without Shizuku no log trace is saved.
        assertFalse(app.getSharedPreferences("launch_guard", 0).contains("killTrace"));
        ShizukuStandIn.start(app).grant();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(HomeActivity.class, "exitChecked", false);
        Robolectric.buildActivity(HomeActivity.class).create();
        // The trace is captured in the background, so this polls for up to 300 × 10 ms.
        for (int i = 0; i < 300 && !app.getSharedPreferences("launch_guard", 0).contains("killTrace"); i++) Thread.sleep(10);
        String report = DeviceDiagnostics.buildReport(Robolectric.buildActivity(SettingsActivity.class).setup().get(), new ArrayList<>());
        String at = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.ROOT).format(info.getTimestamp());
        // The report heads the log with the exit time in MM-dd HH:mm:ss and notes that logcat
        // could not run here.
        assertTrue(report, report.contains("最近一次被别的进程（pid 2147483000）停掉前的系统日志（" + at) && report.contains("/system/bin/logcat 跑不了"));
        info.setTimestamp(System.currentTimeMillis() - 601_000L);
        // An exit 60 s old produced a notice, and one 601 s old produces none, so the cutoff lies
        // between the two.
        assertEquals("", LauncherUtils.lastExitInfo(home)[0]);
    }

    @Test
    public void killerLinesMarkedAndAppNamesMasked() {
        PackageInfo music = new PackageInfo();
        music.packageName = "com.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = "com.music";
        music.applicationInfo.nonLocalizedLabel = "酷音乐";
        shadowOf(app.getPackageManager()).installPackage(music);
        // The line from pid 42 gets the [它] mark. Both the package and its label become [应用], and
        // the launcher's own package is left as it is.
        assertEquals("[它]I/Am( 42): kill [应用]\nI/Am( 420): 停 [应用] 不停 cn.elrerex.launcher\n", LauncherUtils.markKillerLines(app,
                "I/Am( 42): kill com.music\nI/Am( 420): 停 酷音乐 不停 cn.elrerex.launcher", "42"));
    }
}
