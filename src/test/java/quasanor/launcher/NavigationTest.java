/*
 * Tests navigation through LauncherUtils, with map apps installed as package-manager entries.
 * Other test classes reuse the static helpers install, idle and homeWithSlot. Started activities
 * are read through next(). AutoNavi-style broadcasts are found by their KEY_TYPE extra through
 * sent(), and amapSays feeds replies back as AUTONAVI_STANDARD_BROADCAST_SEND. Results are also
 * checked in DebugLog lines and toasts.
 */
package quasanor.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import app.dispatch.LyricCache;
import app.minimap.task.MapCoordinates;
import cloud.Cloud;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import config.TaskConfig;
import stubs.CloudServer;
import window.WindowEntry;

/** Navigation through LauncherUtils' public calls, map apps installed as package fakes. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * XIHU is what the built URIs must carry for the destination 西湖.
     */
    static final String AUTO = "com.autonavi.amapauto", LITE = "com.autonavi.amapautolite", AMAP = "com.autonavi.minimap",
            BAIDU = "com.baidu.BaiduMap", QQ = "com.tencent.map", WECAR = "com.tencent.wecarnavi", XIHU = "%E8%A5%BF%E6%B9%96";
    final QuasanorApp app = QuasanorApp.instance;
    final ShadowApplication sa = shadowOf(app);
    CloudServer server;

    /**
     * Runs before and after each test, stopping the cloud server and dropping the static home,
     * floating map and log so no state carries over.
     */
    @Before
    @After
    public void clear() {
        if (server != null) server.stop();
        MapState.home = null;
        MapCoordinates.instance = null;
        DebugLog.lines.clear();
    }

    /** Installs a startable app answering VIEW intents of the given schemes. */
    public static void install(String pkg, String... schemes) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        ShadowPackageManager pm = shadowOf(QuasanorApp.instance.getPackageManager());
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, main);
        for (String s : schemes) {
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme(s);
            pm.addIntentFilterForActivity(cn, f);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Puts pkg in the first of three slots, then idles 100 ms so the slot can place its floating
     * map.
     */
    public static HomeActivity homeWithSlot(String pkg) {
        QuasanorApp.instance.configs.edit(c -> c.slots = new TaskConfig[]{TaskConfig.of(null, pkg), null, null});
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(100);
        return home;
    }

    String target(String shown) {
        NavTarget t = LauncherUtils.resolveMapTarget(app, shown);
        // Source indexes 0 to 6 match the status labels listed in
        // findsMapForDeepLinkAndReportsStatus.
        return t.pkg + ":" + t.source;
    }

    static String log() {
        return String.join("\n", DebugLog.lines);
    }

    void nav(String pkg, String dest) {
        LauncherUtils.navigateToMap(app, dest, pkg, null, "语音", null);
    }

    void poi(String dest, NavCallback cb) {
        LauncherUtils.navigateToPoi(app, dest, "语音", cb);
    }

    String next() {
        Intent i = sa.getNextStartedActivity();
        // Answers the data URI when there is one, otherwise the started package.
        return i.getData() != null ? i.getDataString() : i.getComponent().getPackageName();
    }

    Intent sent(int keyType) {
        List<Intent> all = sa.getBroadcastIntents();
        // Scans newest first, so the latest broadcast of a type wins.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).getIntExtra("KEY_TYPE", 0) == keyType) return all.get(i);
        return null;
    }

    String searched() {
        return sent(10036).getStringExtra("KEYWORDS");
    }

    void amapSays(int keyType, String extra, Object value) {
        Intent i = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", keyType);
        // The runtime type of value picks the putExtra overload.
        app.sendBroadcast(value instanceof Integer ? i.putExtra(extra, (Integer) value) : i.putExtra(extra, (String) value));
        idle(0);
    }

    @Test
    public void resolvesMapInPriorityOrder() throws Exception {
        install(QQ);
        // With only Tencent Maps installed, no default is chosen.
        assertEquals("4th default not tried", "null:0", target(null));
        install(BAIDU);
        install(AMAP);
        assertEquals(AMAP + ":5", target(null));
        install(LITE);
        // The installed floating map (source 4) takes precedence over AMap.
        assertEquals(LITE + ":4", target(null));
        install(AUTO);
        homeWithSlot(AUTO);
        // The map placed in a slot is source 6.
        assertEquals(AUTO + ":6", target(null));
        app.configs.edit(c -> c.mapPackage = "com.sogou.map.android.maps");
        // A chosen map that is not installed is ignored.
        assertEquals("not installed", AUTO + ":6", target(null));
        app.configs.edit(c -> c.mapPackage = BAIDU);
        assertEquals(BAIDU + ":3", target(null));
        // A map named as shown is source 1.
        assertEquals(QQ + ":1", target(QQ));
    }

    @Test
    public void navigatesEachKindOfMap() throws Exception {
        for (String p : new String[]{AUTO, AMAP, BAIDU, WECAR}) install(p);
        install(QQ, "geo");
        nav(AUTO, "西湖");
        // The car edition is started first and then sent a keyword search.
        assertEquals(AUTO, next());
        assertEquals("西湖", searched());
        nav(AMAP, "西湖");
        assertEquals("androidamap://keywordNavi?sourceApplication=quasanor&keyword=" + XIHU + "&style=2", next());
        nav(BAIDU, "西湖");
        assertEquals("baidumap://map/navi?query=" + XIHU + "&src=andr.example.app", next());
        nav(QQ, "西湖");
        assertEquals("geo:0,0?q=" + XIHU, next());
        // No geo: support: opened, address copied.
        nav(WECAR, "西湖");
        assertEquals(WECAR, next());
        assertEquals("西湖", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已打开「wecarnavi」"));
        nav(null, "西湖");
        // With no package given, the geo intent goes out unaddressed and the system picks the app.
        assertNull(sa.peekNextStartedActivity().getPackage());
        assertEquals("geo:0,0?q=" + XIHU, next());
        shadowOf(app.getPackageManager()).removePackage(QQ);
        // After the only geo handler is removed and starts are checked, navigation fails with a
        // toast.
        sa.checkActivities(true);
        nav(null, "西湖");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("没有能导航"));
    }

    @Test
    public void amapSearchResultStartsNavigationToPlace() throws Exception {
        install(AUTO);
        String[] got = new String[1];
        poi("加油站", (name, lat, lon) -> got[0] = name + lat + "," + lon);
        assertEquals("加油站", searched());
        String answer = "{\"poi_list\":[{\"name\":\"\"},{\"name\":\"中石化\",\"lat\":30.2,\"lon\":120.1}]}";
        // The first POI has an empty name and is skipped. The second is sent back as 10038 and
        // passed to the callback.
        amapSays(10036, "EXTRA_RESULT", answer);
        assertEquals("中石化", sent(10038).getStringExtra("POINAME"));
        assertEquals("中石化30.2,120.1", got[0]);
        // Unanswered for 15 s: left to the user; a late answer is ignored.
        poi("加油站", (name, lat, lon) -> got[0] = "late");
        // After the 15 s wait the late answer is dropped, and got keeps the first result.
        idle(15000);
        amapSays(10036, "EXTRA_RESULT", answer);
        assertTrue(log().contains("15 秒没等到"));
        assertEquals("中石化30.2,120.1", got[0]);
    }

    @Test
    public void cloudPlaceSearchNavigatesByCoordinatesOrFallsBack() throws Exception {
        install(BAIDU, "baidumap");
        server = Cloud.start();
        Cloud.file(server, "places.json", "[{\"name\":\"中石化加油站\",\"lat\":30.2,\"lon\":120.1}]".getBytes("UTF-8"));
        String[] got = new String[1];
        NavCallback cb = (name, lat, lon) -> got[0] = name;
        String plain = "baidumap://map/navi?query=%E7%81%AB%E6%98%9F&src=andr.example.app";
        poi("火星", cb);
        // Signed out, the plain query goes to Baidu.
        assertEquals("signed out", plain, next());
        Cloud.signIn();
        poi("加油站", cb);
        Cloud.until(() -> got[0] != null);
        assertEquals("中石化加油站", got[0]);
        assertEquals(BAIDU, sa.peekNextStartedActivity().getPackage());
        // A cloud match navigates by coordinates, in the form location=lat,lon.
        assertTrue(next().startsWith("baidumap://map/navi?location=30.2,120.1&query="));
        poi("火星", cb);
        // With no match, or with the server down, the plain query is still sent.
        Cloud.until(() -> log().contains("云端没查到「火星」"));
        assertEquals(plain, next());
        server.stop();
        server = null;
        poi("火星", cb);
        Cloud.until(() -> log().contains("云端查询没成"));
        assertEquals(plain, next());
    }

    @Test
    public void homeOrWorkOnlyOnAmapCarEdition() throws Exception {
        install(AMAP);
        // Only the car edition accepts home or work.
        assertFalse(LauncherUtils.navigateHomeOrWork(app, "语音", false));
        assertTrue(log().endsWith("这个地图不认「去公司」"));
        install(AUTO);
        assertTrue(LauncherUtils.navigateHomeOrWork(app, "语音", true));
        // DEST is 0 for home and 1 for work. State 8 from the map logs that navigation home has
        // started.
        assertEquals(0, sent(10040).getIntExtra("DEST", -1));
        amapSays(10019, "EXTRA_STATE", 8);
        assertTrue(log().contains("开始导航去家"));
        assertTrue(LauncherUtils.navigateHomeOrWork(app, "语音", false));
        assertEquals(1, sent(10040).getIntExtra("DEST", -1));
        idle(10000);
        // The work request brings no start within 10 s, so a toast asks for the work address.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("设置公司的地址"));
    }

    @Test
    public void floatingMapGetsCommandOnceItFloats() throws Exception {
        install(LITE);
        HomeActivity home = homeWithSlot(LITE);
        MapCoordinates m = MapCoordinates.instance;
        // The slot has sent the map its placement as broadcast 10200.
        assertTrue("the map slot placed it", m.isShowing() && sent(10200).getIntExtra("width", 0) > 0);
        // Laid out but not running: it is brought up first.
        nav(LITE, "公司");
        assertTrue(log().contains("这次开机还没拉起过"));
        assertEquals(LITE, next());
        assertEquals("公司", searched());
        // Once the map's process is listed, commands go to it directly while it floats.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(new ActivityManager.RunningAppProcessInfo(LITE, 1, new String[]{LITE})));
        nav(LITE, "西湖");
        assertTrue(log().contains("正浮着"));
        assertEquals("西湖", searched());
        m.hide();
        // Brought up before in this boot: go home, send once it floats.
        nav(LITE, "机场");
        // Hidden after an earlier launch, the map gets the home brought up first. The last search
        // is still 西湖 until it floats again.
        assertTrue(sa.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("西湖", searched());
        // The relayout places the map again, and the command follows within 400 ms.
        home.renderer.relayout();
        idle(400);
        assertEquals("机场", searched());
        // Or once the map says it is ready.
        m.hide();
        nav(LITE, "车站");
        // State 1 from the map also releases the held command.
        amapSays(10019, "EXTRA_STATE", 1);
        assertEquals("车站", searched());
    }

    @Test
    public void mapInWindowOrInFrontGetsCommandThere() throws Exception {
        install(QQ, "geo");
        install(AUTO);
        // Shows Tencent Maps in a window on its own virtual display.
        WindowEntry qq = new WindowEntry(app.windows, QQ, new LyricCache(app, 3).createDisplay("w", 800, 480, 160, null, 0));
        qq.state = WindowEntry.SHOWN;
        poi("西湖", null);
        assertTrue(log().endsWith("语音：挑了腾讯地图（桌面上正显示着），发 geo:"));
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals("geo:0,0?q=" + XIHU, r.intent.getDataString());
        // The geo intent starts on that window's display.
        assertEquals(qq.displayId, ActivityOptions.fromBundle(r.options).getLaunchDisplayId());
        // A map with its task on a window's display starts on the map screen; on failure a lost window is closed.
        WindowEntry lost = new WindowEntry(app.windows, WECAR, new LyricCache(app, 3).createDisplay("x", 800, 480, 160, null, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(), front = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(WECAR, "M");
        task.displayId = lost.displayId;
        front.baseActivity = new ComponentName(AUTO, "M");
        // The task on lost's display makes the start target the map screen, display 0.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(front, task));
        LauncherUtils.startIntentForMap(app, WECAR, new Intent("go"), null);
        assertEquals(0, ActivityOptions.fromBundle(sa.getNextStartedActivityForResult().options).getLaunchDisplayId());
        lost.host.release();
        sa.checkActivities(true);
        // Once the window's host is released and starts fail, the exception reaches the caller and
        // the WECAR entry is removed.
        assertThrows(ActivityNotFoundException.class, () -> LauncherUtils.startIntentForMap(app, WECAR, new Intent("go"), null));
        assertFalse(app.windows.entries.containsKey(WECAR));
        // With system rights the map full screen in front is picked and sent to directly.
        qq.close();
        // The system uid lets the full-screen front task be found, which is source 2.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        assertEquals(AUTO + ":2", target(null));
        nav(AUTO, "西湖");
        assertTrue(log().contains("全屏开在前台，直接发"));
        assertEquals("西湖", searched());
    }

    @Test
    public void findsMapForDeepLinkAndReportsStatus() throws Exception {
        install(BAIDU, "baidumap");
        install("com.sogou.map.android.maps", "sosomap");
        assertEquals(BAIDU, LauncherUtils.findMapForUri(app, "baidumap://map"));
        assertEquals("com.sogou.map.android.maps", LauncherUtils.findMapForUri(app, "sosomap://x"));
        assertNull(LauncherUtils.findMapForUri(app, "qqmap://map"));
        String[] src = {"没认出地图，交给系统挑", "桌面上正显示着", "全屏开在前台", "设置里选的", "装着的悬浮地图", "自动（先找高德）", "地图位里放着的悬浮地图"};
        for (int i = 0; i <= 6; i++) {
            LauncherUtils.reportNavStatus("语音", new NavTarget(BAIDU, i), "发");
            assertTrue(log().endsWith("语音：挑了百度地图（" + src[i] + "），发"));
        }
        // A null target logs that the home is not ready.
        LauncherUtils.reportNavStatus(null, null, "发");
        assertTrue(log().endsWith("导航：桌面还没准备好，发"));
    }
}
