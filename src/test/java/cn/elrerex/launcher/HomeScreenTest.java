/*
 * Drives the launcher's home activity under Robolectric on a landscape 1280x720 dp screen. Each
 * test starts from open(), which registers a launchable "com.music" activity and brings
 * HomeActivity through setup. Tests then act through broadcasts, dialogs, settings pages and
 * lifecycle calls, and assert on the home's panels, dock, overlays and on the configuration held
 * by the shared QuasanorApp instance, which they also change directly. The static helpers run
 * pending main-looper work, poll for results produced on other threads, fetch the latest dialog
 * and install packages. Two shadows capture injected input events and the display id set on motion
 * events for the Shizuku display test.
 */
package cn.elrerex.launcher;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.*;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.*;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import app.debug.dump.ShizukuManager;
import app.diagnostics.DeviceDiagnostics;
import app.feedback.PermissionsPageTest;
import app.minimap.task.MapCoordinates;
import app.minimap.ui.PlayerCardView;
import cn.elrerex.launcher.system.BallService;
import cn.elrerex.launcher.system.LyricNotificationListener;
import hint.HintOverlay;
import layout.Span;
import media.MediaWatcher;
import minimap.WindowWatchdog;
import panel.Panel;
import quasanor.launcher.SingingStatus;
import stubs.CloudServer;
import stubs.ShizukuStandIn;
import voice.VoiceAssistant;
import widget.*;
import window.WindowEntry;

/** The home screen's jobs, started as Android starts the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeScreenTest {
    QuasanorApp app;
    ActivityController<HomeActivity> ctl;
    HomeActivity home;

    @Before
    public void open() throws Exception {
        app = QuasanorApp.instance;
        // The MAIN/LAUNCHER filter makes com.music a launchable app, so it gets a row in the app
        // menu that later steps look up by package name.
        ComponentName cn = new ComponentName("com.music", "com.music.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        // setup() carries the activity through create, start and resume; the idle afterwards runs
        // whatever those steps posted to the main looper.
        ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = ctl.get();
        idle();
    }

    static void idle() {
        // Runs every main-looper task due now without moving the clock; delayed work needs idleFor
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 150 times at 20 ms intervals, about 3 seconds, running main-looper work
        // between checks so results posted back from worker threads land; a condition still false
        // afterwards fails the assert below.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The cast assumes the most recent dialog is an AlertDialog, so callers use it only right
        // after opening one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks row i of the slot menu (MoreMenu.showMenu). */
    static void pick(int i) {
        ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(i).performClick();
    }

    void install(String pkg) {
        // A PackageInfo carrying only the package name is enough to make the package count as
        // installed.
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    @Test
    public void slotsArePlacedFilledLabelledAndPicked() {
        // One span per configured slot, and each span must cover at least 3 columns and 3 rows of
        // the grid.
        assertEquals(app.configs.current().slots.length, home.pages.frames.spans.size());
        for (Span s : home.pages.frames.spans) assertTrue(s.c1 - s.c0 >= 3 && s.r1 - s.r0 >= 3);
        home.panels[2].performClick();
        // Item 0 of the panel's dialog fills slot 2 with the weather, media and clock widgets in
        // that order.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("[weather, media, clock]", app.configs.current().slots[2].widgets.toString());
        home.pages.rename(2);
        ((EditText) shadowOf(dialog()).getView()).setText("歌词板");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reading the label through a fresh ConfigStore shows the rename was persisted, not only
        // held in memory.
        assertEquals("歌词板", new config.ConfigStore(app).current().labels.get("slot2"));
        // The dock's slot button selects slot 2; a long press in the app menu puts the app there, a tap opens it.
        home.dock.slots.getChildAt(2).performClick();
        assertEquals(2, home.pages.selected);
        home.pages.openApps();
        FolderPanel apps = (FolderPanel) shadowOf(dialog()).getView();
        int row = apps.adapter.rows.indexOf("com.music");
        // A long press on the com.music row assigns the app to the currently selected slot, which
        // is slot 2 here.
        apps.listView.getOnItemLongClickListener().onItemLongClick(apps.listView, null, row, row);
        assertEquals("com.music", app.configs.current().slots[2].pkg);
        home.pages.openApps();
        ((FolderPanel) shadowOf(dialog()).getView()).listView.performItemClick(null, row, row);
        // A plain tap on the same row launches the app instead of assigning it.
        assertEquals("com.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        View before = home.dock.slots.getChildAt(0);
        // PACKAGE_ADDED makes the dock rebuild its slot views, so index 0 afterwards holds a new
        // View object.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.music")));
        idle();
        assertNotSame(before, home.dock.slots.getChildAt(0));
        app.configs.current().labels.put("slot0", "闹钟");
        // The label is changed only in memory; the media redraw is what makes panel 0 take the new
        // name.
        app.media.redraw();
        idle();
        assertEquals("闹钟", home.panels[0].name);
        // A clone slot is the installed app.
        app.configs.current().slots[2] = config.TaskConfig.of(null, "com.music@10");
        // The "@10" suffix marks a clone; refreshData treats it like the installed base app and
        // shows the tap-to-open text.
        home.panels[2].refreshData();
        assertEquals("点一下打开", home.panels[2].body.getText().toString());
    }

    @Test
    public void featureSwitchesOnTheDockPageTakeTheirEntriesOffTheHome() throws Exception {
        quasanor.launcher.NavigationTest.install("com.autonavi.amapautolite");
        // Slot 0 holds the map app and slot 1 a weather, media and lyrics widget slot, so every
        // feature under test has an entry on the home.
        app.configs.edit(c -> {
            c.slots = new config.TaskConfig[]{config.TaskConfig.of(null, "com.autonavi.amapautolite"),
                    config.TaskConfig.of(Arrays.asList("weather", "media", "lyrics"), null)};
            c.gardenShown = true;
        });
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "dock")).setup().get();
        // 地图, 媒体, 歌词, 菜园, 天气: each unticked, then ticked again.
        for (int f : new int[]{2, 3, 4, 6, 8}) for (boolean on : new boolean[]{false, true}) {
            // Each pass opens the feature picker, toggles row f and confirms; the first pass
            // unticks the feature and the second ticks it back.
            PermissionsPageTest.click(s.page.container, "选要用的功能");
            dialog().getListView().performItemClick(null, f, f);
            PermissionsPageTest.ok();
            idle();
            String k = config.LauncherConfig.FEATURE_KEYS[f];
            // Visibility is measured per feature: the map by its overlay showing, the garden by a
            // non-empty background key, and the others by their widget key still being in slot 1's
            // task.
            boolean shown = f == 2 ? MapCoordinates.instance.isShowing() : f == 6 ? !home.backgroundKey.isEmpty()
                    : home.panels[1].task.widgets.contains(k);
            assertEquals(k, on, shown);
            // Turning media off also hides the now-playing card.
            if (f == 3) assertEquals(on, home.card.getVisibility() == View.VISIBLE);
            if (f == 6 && !on) {
                // With the garden switched off, its ball action only reports by toast.
                BallService.performAction(home, new config.BallAction("garden_toggle"));
                assertEquals("菜园在功能开关里关着", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void homeWindowWithoutFocusIsNoted() {
        // Only create() runs, so the window never gains focus; after 3 simulated seconds the debug
        // log must record that.
        Robolectric.buildActivity(HomeActivity.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(quasanor.launcher.DebugLog.lines.toString().contains("HomeActivity 的窗口 3 秒没拿到焦点"));
    }

    @Test
    public void dockTileForwardsItsStateAndSystemDialogsClearIt() {
        overlay.DockTile single = home.dock.tiles[1];
        // Tile 1 toggles single mode, and the tile's checked state follows it.
        single.performClick();
        assertTrue(single.isChecked() && home.pages.single);
        // Closing system dialogs clears both the tile and single mode.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(single.isChecked() || home.pages.single);
    }

    @Test
    public void statusBarShowsBatteryAndWifi() {
        // Level 40 out of scale 50 is 40 * 100 / 50 = 80 %, and a non-zero plug value gives the
        // "充电" prefix.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // An RSSI of -50 shows all four signal bars.
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        idle();
        assertEquals("充电 80%", home.statusBar.battery.getText().toString());
        assertEquals("WiFi ▂▄▆█", home.statusBar.wifi.getText().toString());
        // With the signal forced to 0 % and RSSI -100, no bars are drawn and only "WiFi " with its
        // trailing space remains.
        ShadowWifiManager.setSignalLevelInPercent(0);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -100));
        idle();
        assertEquals("WiFi ", home.statusBar.wifi.getText().toString());
    }

    @Test
    public void overlaysRefreshAndTheHintHides() {
        // Slots grow to 5, the new entries being null; a PACKAGE_REMOVED broadcast for any package
        // makes the home rebuild its panels to match.
        app.configs.current().slots = Arrays.copyOf(app.configs.current().slots, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:x")));
        idle();
        assertEquals(5, home.panels.length);
        home.panels[0].performLongClick();
        // Row 5 of the slot menu opens the graphics panel.
        pick(5);
        idle();
        GraphicsPanel g = (GraphicsPanel) shadowOf(dialog()).getView();
        g.bar.setProgress(30);
        // The value is applied only when the drag ends; progress 30 gives a 0.8 scale in both the
        // renderer and the saved landscape Y scale.
        g.onStopTrackingTouch(g.bar);
        idle();
        assertEquals(0.8f, home.renderer.scale, 0.001f);
        assertEquals(0.8f, app.configs.current().landscapeScaleY, 0.001f);
        // Both values are changed in memory only; the CONFIGURATION_CHANGED broadcast makes the
        // label and the dock pick them up.
        app.configs.current().landscapeScaleX = 0.6f;
        app.configs.current().dockItem6 = false;
        int tiles = home.dock.getChildCount();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals("横屏页面大小：60%", g.label.getText().toString());
        // With dockItem6 off, the dock loses exactly one child.
        assertEquals(tiles - 1, home.dock.getChildCount());
        home.pages.showMessage("提示");
        assertEquals("提示", HintOverlay.message);
        // The hint removes itself after 3 seconds, clearing both its message and its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(HintOverlay.message);
        assertNull(HintOverlay.view);
    }

    @Test
    public void lifeCycleStartsDeferredWorkShowsNoticesAndTearsDown() {
        // Shizuku was granted before but its binder is absent: the model's notice shows on the home.
        install("moe.shizuku.privileged.api");
        // The package is installed and the prefs say access was granted once with the mode on, yet
        // no binder arrives, so the notice appears within 15 seconds.
        app.getSharedPreferences("shizuku", 0).edit().putBoolean("granted_once", true).putBoolean("mode", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(HintOverlay.message, HintOverlay.message.startsWith("Shizuku 没有自己启动"));
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission granted, a refresh broadcast starts BallService.
        app.sendBroadcast(new Intent(config.ConfigStore.ACTION_REFRESH));
        idle();
        assertEquals(BallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        home.assign(1, config.TaskConfig.of(null, "com.music"));
        // A pause and resume starts the watchdog; com.music has no running process, so the panel
        // offers to open it.
        ctl.pause().resume();
        idle();
        assertTrue(WindowWatchdog.running);
        assertEquals("没在运行，点一下打开", home.panels[1].body.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Two simulated minutes give the watchdog exactly two attempts.
        assertEquals(2, WindowWatchdog.attempts);
        // A time tick leaves the panel text unchanged.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals("没在运行，点一下打开", home.panels[1].body.getText().toString());
        assertFalse(HomeActivity.observers.isEmpty());
        // After recreate the first registered observer is active again, and full destruction
        // empties the list and drops the watchdog's home.
        ctl.recreate();
        idle();
        assertTrue(HomeActivity.observers.get(0).active);
        ctl.pause().stop().destroy();
        idle();
        assertTrue(HomeActivity.observers.isEmpty());
        assertNull(WindowWatchdog.home);
    }

    @Test
    public void nowPlayingCardDrivesTheSessionAndShowsTheArt() throws Exception {
        PlayerCardView card = home.card.card;
        assertNull(card.coverView.getDrawable());
        // A wide card puts the cover left of the labels, a tall one above them.
        card.measure(View.MeasureSpec.makeMeasureSpec(500, 1 << 30), View.MeasureSpec.makeMeasureSpec(200, 1 << 30));
        card.layout(0, 0, 500, 200);
        assertTrue(card.landscape && card.titleView.getLeft() > card.coverContainer.getRight());
        // A 200 x 400 card is portrait, so the title sits below the cover.
        card.measure(View.MeasureSpec.makeMeasureSpec(200, 1 << 30), View.MeasureSpec.makeMeasureSpec(400, 1 << 30));
        card.layout(0, 0, 200, 400);
        assertTrue(!card.landscape && card.titleView.getTop() > card.coverContainer.getBottom());
        // No session: the buttons send media keys to whoever holds media focus.
        card.nextButton.performClick();
        // With no session known, the next button dispatches KEYCODE_MEDIA_NEXT through
        // AudioManager.
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(app.getSystemService(android.media.AudioManager.class)).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        MediaController c = new android.media.session.MediaSession(app, "player").getController();
        shadowOf(c).setPackageName("com.music");
        shadowOf(c).setSessionActivity(PendingIntent.getActivity(app, 0, new Intent().setPackage("com.music"), PendingIntent.FLAG_IMMUTABLE));
        // Listener access plus a registered controller, picked up on SCREEN_ON, make the card
        // follow this session's metadata.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(app.media.listener, true);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(c);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(c).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").build());
        idle();
        assertEquals("晴天", card.titleView.getText().toString());
        card.coverView.performClick();
        // Tapping the cover fires the session activity, which targets com.music.
        assertEquals("com.music", shadowOf(app).getNextStartedActivity().getPackage());
        // The media center's cover is decoded off-thread and put on the card (TaskRunnable 23).
        SingingStatus.get().update(app, new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).build(), null);
        // The cover is decoded on another thread, hence waitFor; the 64 px art ends up as a 256 px
        // wide cover.
        waitFor(() -> card.cover != null);
        assertEquals(256, card.cover.getWidth());
        // Its browser service gets 10 s to answer, then the connection is torn down (TaskRunner 20).
        ResolveInfo ri = new ResolveInfo();
        // The resolve entry and the bound Binder let SingingStatus find and bind its browser
        // service at SingingStatus.PACKAGE/Browser.
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = SingingStatus.PACKAGE;
        ri.serviceInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.browse.MediaBrowserService").setPackage(SingingStatus.PACKAGE), ri);
        install(SingingStatus.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(SingingStatus.PACKAGE, "Browser"), new android.os.Binder());
        SingingStatus.get().refresh(app);
        idle();
        assertNotNull(MediaWatcher.browser);
        // After 10 silent seconds the connection is dropped, the timeout is logged in recent and
        // the card's cover is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(MediaWatcher.browser);
        assertTrue(SingingStatus.get().recent.toString().contains("连接超时"));
        assertNull(card.cover);
        // 30 seconds later it connects again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(MediaWatcher.browser);
    }

    @Test
    public void editorsDropEmptyFramesReportCompatModeAndBuildFolders() throws Exception {
        home.panels[0].performLongClick();
        // Row 3 opens the frame editor, appended as the page's last child; its first inner button
        // drops frame 2, leaving two spans and two slots.
        pick(3);
        FrameEditor fe = (FrameEditor) home.page.getChildAt(home.page.getChildCount() - 1);
        ((ViewGroup) fe.getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertEquals(2, home.pages.frames.spans.size());
        assertNull(home.pages.frames.find(2));
        assertEquals(2, app.configs.current().slots.length);
        // Compatibility mode needs the privileged service, absent here.
        home.panels[0].performLongClick();
        // Row 4 asks for compatibility mode; without the privileged service a toast refuses,
        // posted asynchronously.
        pick(4);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("兼容模式改不了：要连着 Shizuku", ShadowToast.getTextOfLatestToast());
        home.pages.openApps();
        FolderPanel apps = (FolderPanel) shadowOf(dialog()).getView();
        // Child 2 of the app panel builds folders in the background; the hint reports the count
        // when done.
        apps.getChildAt(2).performClick();
        waitFor(() -> apps.hint.getText().toString().startsWith("建好了"));
        assertEquals("建好了 1 个文件夹，长按文件夹能改名、解散", apps.hint.getText().toString());
    }

    @Test
    public void lyricLinesReachTheCacheAndTheHealthReport() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(app.media.listener, true);
        // Once access is granted, connectionState reports 1.
        assertEquals(1, LyricNotificationListener.connectionState(app));
        LyricNotificationListener service = Robolectric.buildService(LyricNotificationListener.class).create().get();
        MediaController c = new android.media.session.MediaSession(app, "p").getController();
        shadowOf(c).setPackageName("com.music");
        shadowOf(c).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(c);
        // The controller's title 晴天 matches the notification's, so its ticker text becomes the
        // current lyric line.
        service.onListenerConnected();
        service.onNotificationPosted(lyric("晴天", "故事的小黄花"));
        assertEquals("故事的小黄花", app.lyrics.currentLine());
        // The notification names another song: the title is corrected, and the old line right after is skipped.
        android.os.SystemClock.sleep(5000);
        // After 5 seconds a notification names 七里香 with the old line: the title is corrected once,
        // that stale line is skipped, and the next line becomes current.
        service.onNotificationPosted(lyric("七里香", "故事的小黄花"));
        service.onNotificationPosted(lyric("七里香", "窗外的麻雀"));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The report is built from a settings activity and must state both counts and the current
        // line.
        String report = DeviceDiagnostics.buildReport(s, DeviceDiagnostics.collectDeviceInfo(s));
        assertTrue(report, report.contains("自己改正过 1 次；播放器换歌后还报上一首的歌词、跳过 1 次；当前歌词：窗外的麻雀"));
    }

    static android.service.notification.StatusBarNotification lyric(String title, String line) {
        Notification n = new Notification();
        // The lyric travels as ticker text and the song as EXTRA_TITLE, posted from com.music.
        n.tickerText = line;
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        return new android.service.notification.StatusBarNotification("com.music", "com.music", 1, null, 0, 0, 0, n, android.os.Process.myUserHandle(), 0);
    }

    @Test
    public void voiceStreamsToTheCloudForMembersAndFollowsTheScreen() throws Exception {
        CloudServer server = CloudServer.start(0, java.nio.file.Files.createTempDirectory("cloud").toFile());
        net.Http.server = server.url();
        String hash = app.account.deviceHash();
        // A token is fetched by POSTing the device hash to /token and stored on the account.
        app.account.put("token", net.Http.request("POST", "/token", new org.json.JSONObject().put("device_hash", hash), null).getString("token"));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Clearing the singleton makes get build a fresh assistant against this server.
        VoiceAssistant.instance = null;
        VoiceAssistant va = VoiceAssistant.get(app);
        // Not yet a member, the assistant stays off with that reason; after setMember and
        // checkMember it listens and streams frames.
        waitFor(() -> va.offReason.startsWith("不是会员"));
        server.setMember(hash, true);
        va.checkMember(null);
        waitFor(() -> va.state == 1 && !server.voiceFrames.isEmpty());
        assertTrue(va.wakeStatus().startsWith("在听唤醒词") && va.log.summary().contains("开始听唤醒词"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off stops both listening and the recorder; screen on resumes listening once
        // speech output is ready.
        waitFor(() -> va.state == 0 && !va.recorder.running);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> va.state == 1 && !va.tts.status().equals("播报还没准备"));
        va.stopListening("测试完");
        server.stop();
    }

    /** Keeps the last event injected; Robolectric's motion events drop their display, so OnDisplay keeps the one set. */
    @Implements(android.hardware.input.InputManager.class)
    public static class Injected extends ShadowInputManager {
        /**
         * The last event passed to injectInputEvent, read by the Shizuku display test.
         */
        static InputEvent last;

        @Implementation
        protected boolean injectInputEvent(InputEvent e, int mode) {
            // Records the event and reports success without delivering it anywhere.
            last = e;
            return true;
        }
    }

    @Implements(MotionEvent.class)
    public static class OnDisplay extends ShadowMotionEvent {
        /**
         * The display id most recently set on any motion event.
         */
        static int displayId;

        @Implementation
        protected static void nativeSetDisplayId(long event, int id) {
            displayId = id;
        }
    }

    @Test
    @Config(shadows = {Injected.class, OnDisplay.class})
    public void shizukuModeShowsSlotAppsLiveOnTheirOwnDisplays() {
        ShizukuStandIn shizuku = ShizukuStandIn.start(app);
        shizuku.grant();
        ShizukuManager.setMode(app, true);
        idle();
        // Pause and resume twice with no window to hide; the settings status then reports a
        // connection whose picture-in-picture cannot start.
        ctl.pause().resume().pause().resume(); // no window to hide
        assertEquals("连上了，但画中画起不来 · 请尝试重启野菜桌面", perms());
        home.assign(1, config.TaskConfig.of(null, "com.music"));
        idle();
        Panel p = home.panels[1];
        // A surface change makes the panel create a virtual display sized to the panel and named
        // after the package.
        shadowOf(p.surface).getFakeSurfaceHolder().emitSurfaceChanged(1, p.surface.getWidth(), p.surface.getHeight());
        WindowEntry w = p.window;
        android.graphics.Point size = new android.graphics.Point();
        w.host.getDisplay().getRealSize(size);
        assertEquals(p.getWidth() + "x" + p.getHeight() + " com.music", size.x + "x" + size.y + " " + w.host.getDisplay().getName());
        Bundle opts = shadowOf(app).getNextStartedActivityForResult().options;
        // The app is launched onto that virtual display through ActivityOptions.
        assertEquals(w.displayId, ActivityOptions.fromBundle(opts).getLaunchDisplayId());
        p.surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A touch on the surface is re-injected with the window's display id and the same action.
        assertEquals(w.displayId + " " + MotionEvent.ACTION_DOWN, OnDisplay.displayId + " " + ((MotionEvent) Injected.last).getAction());
        ctl.pause();
        // Pausing the home hides the window.
        assertEquals(WindowEntry.HIDDEN, w.state());
        ctl.resume();
        // Suspend count, resume count and window state are checked together as one string.
        assertEquals("1 3 2", ShizukuManager.suspendCount + " " + ShizukuManager.resumeCount + " " + w.state());
        assertEquals("已连上，画中画布局 ✓", perms());
        ShizukuManager.setMode(app, false);
        idle();
        assertEquals(WindowEntry.CLOSED, w.state());
        // With the mode off the window closes and the panel falls back to a media slot with its
        // title shown.
        assertTrue(p.surface == null && p.title.getVisibility() == View.VISIBLE && "media".equals(p.task.type));
        shizuku.kill();
    }

    static String perms() {
        // Status text of the settings activity's default page, read through now().
        return now(Robolectric.buildActivity(SettingsActivity.class).setup().get().page);
    }

    /** Runs as uid; the layout syncs as at the app's start. */
    static void setUid(int uid) {
        ShadowProcess.setUid(uid);
        // The state change notice makes the layout resync as at start; idle lets it finish.
        ShizukuManager.notifyStateChanged();
        idle();
    }

    @Test
    public void privilegedBuildShowsThePipLayoutKeepsItsSlotsAndClosesWindowsOnEachCause() {
        // The real uid, restored mid-test.
        int uid = android.os.Process.myUid();
        assertFalse(app.configs.current().pipLayout);
        setUid(android.os.Process.SYSTEM_UID); // this app with system rights: kind 3, no Shizuku mode
        home.assign(1, config.TaskConfig.of(null, "com.music"));
        // The app slot gets a window once its surface reports a size; assigning a clock widget
        // closes it.
        idle();
        Panel p = home.panels[1];
        shadowOf(p.surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 400, 300);
        WindowEntry w = p.window;
        home.assign(1, config.TaskConfig.of(Arrays.asList("clock"), null));
        idle();
        assertEquals(WindowEntry.CLOSED, w.state());
        home.assign(1, config.TaskConfig.of(null, "com.music"));
        setUid(uid);
        // Back at the normal uid, the app slot is rewritten as a media slot.
        assertEquals("media", app.configs.current().slots[1].type);
        setUid(android.os.Process.SYSTEM_UID);
        shadowOf(p.surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 400, 300);
        // 锁屏后释放画中画: screen off closes it, on opens it again unless the launch guard pauses windows.
        settings.SettingsPage system = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "system")).setup().get().page;
        // Turns on releasing the window when the screen locks.
        click(row(system, "锁屏后释放"), "开启");
        w = p.window;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(WindowEntry.CLOSED, w.state());
        // A launch guard pause timestamp keeps SCREEN_ON from opening a window; clearing it lets
        // one open and show.
        app.getSharedPreferences("launch_guard", 0).edit().putLong("pausedAt", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(p.window);
        app.getSharedPreferences("launch_guard", 0).edit().clear().commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("com.music " + WindowEntry.SHOWN, p.window.pkg + " " + p.window.state());
        w = p.window;
        ctl.pause().stop().destroy();
        // Destroying the home closes the window.
        assertEquals(WindowEntry.CLOSED, w.state());
    }
}
