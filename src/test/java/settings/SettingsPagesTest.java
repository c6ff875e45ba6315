/*
 * Robolectric tests of several Settings pages, each opened directly through the "page" extra: look
 * and dock options, the map preview, the pet page's file picker and the market. Interaction uses
 * the click, row, text, idle and ok helpers imported from PermissionsPageTest. Results are checked
 * in saved ConfigStore values, SharedPreferences, the home screen's dock and singletons such as
 * VoiceAssistant and SingingStatus. Asynchronous results are awaited with loops of up to 500 × 10
 * ms that idle the main looper. Package changes are simulated through the shadow package manager,
 * followed by a broadcast or an installer result intent.
 */
package settings;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import config.ConfigStore;
import config.LauncherConfig;
import config.TaskConfig;
import app.launcher.FilePickIntents;
import core.PackageRegistry;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.SingingStatus;
import voice.VoiceAssistant;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    final Application app = RuntimeEnvironment.getApplication();

    SettingsActivity open(String key) {
        // setup runs create, start and resume, so the page is built and shown before the test
        // touches it.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", key)).setup().get();
    }

    /**
     * Clicks the view labelled label inside the most recent dialog.
     */
    static void pickInDialog(String label) {
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), label);
    }

    @Test
    public void lookChoicesShowTheValueAndSurviveARestart() {
        SettingsPage page = open("dock").page;
        // Each click picks an option in the row with that title; the assertions after the size
        // choice check that all of them were saved.
        click(row(page, "紧凑布局"), "开");
        click(row(page, "深浅色"), "自己定");
        click(row(page, "操作提示"), "不显示");
        click(row(page, "应用打开在"), "主屏");
        click(row(page, "卡片样式"), "玻璃");
        click(row(page, "额外效果"), "开");
        click(row(page, "切换动画"), "滑动");
        click(row(page, "动画速度"), "快");
        // Five sizes: MoreMenu.
        click(row(page, "图标大小"), "很小 ▾");
        // "大" is stored as sizeIndex 3.
        pickInDialog("大");
        assertTrue(text(row(page, "图标大小")).contains("大 ▾"));

        // A new ConfigStore reads from storage, so these values prove the choices persisted beyond
        // the open page.
        LauncherConfig saved = new ConfigStore(app).current();
        assertTrue(saved.compactMode && !saved.followSystem && !saved.showHints && saved.extraEnabled);
        assertEquals("main", saved.openTarget);
        assertEquals("glass", saved.style);
        assertEquals("slide", saved.animation);
        // "快" is stored as speed index 2.
        assertEquals(2, saved.speedIndex);
        assertEquals(3, saved.sizeIndex);
    }

    @Test
    public void dockPageSlotsItemsFeaturesToggleAndLabels() {
        QuasanorApp.instance.configs.current().slots = new TaskConfig[2];
        // Built before the settings changes so its dock can be checked for reacting to them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SettingsActivity a = open("dock");
        DockPage page = (DockPage) a.page;
        LauncherConfig cfg = page.store.current();
        click(page.container, "1 双画互换");
        pickInDialog("语音");
        // The order string lists item indices by position; after the pick, 语音 (item 4) is first
        // and item 0 stands at index 4.
        assertEquals("4,1,2,3,0,5,6", app.getSharedPreferences("dock", 0).getString("order", ""));
        assertTrue(cfg.dockItem4);
        click(page.container, "1 语音");
        // The slot dialog's neutral button turns the item off, clearing dockItem4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(cfg.dockItem4);

        click(page.container, "选显示哪几项");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking list row 1 and confirming hides dock item 1.
        d.getListView().performItemClick(null, 1, 1);
        ok();
        assertFalse(cfg.dockItem1);
        click(page.container, "选要用的功能");
        d = ShadowAlertDialog.getLatestAlertDialog();
        for (int f : new int[] {1, 5, 6}) d.getListView().performItemClick(null, f, f);
        // Voice is marked as listening before confirming, so turning its feature off can be seen
        // resetting state to 0.
        VoiceAssistant.get(app).state = 1;
        ok();
        // Feature 6 was switched off; feature 0 wasn't touched and stays on.
        assertEquals(Boolean.FALSE, cfg.featureFlags.get(LauncherConfig.FEATURE_KEYS[6]));
        assertEquals(Boolean.TRUE, cfg.featureFlags.get(LauncherConfig.FEATURE_KEYS[0]));
        // The home's dock: the chosen order, without the hidden items and the 应用 entry; 语音 off stops listening.
        int[] shown = {2, 3, 0, 6};
        // Five children, of which 1 to 4 must be the tiles for items 2, 3, 0 and 6 in that order;
        // child 0 isn't compared.
        assertEquals(5, home.dock.getChildCount());
        for (int i = 0; i < 4; i++) assertSame(home.dock.tiles[shown[i]], home.dock.getChildAt(i + 1));
        assertEquals(0, VoiceAssistant.get(app).state);
        click(row(page, "歌词"), "关闭");
        // Turning lyrics off disables the SingingStatus singleton.
        assertFalse(SingingStatus.get().enabled);

        click(page.container, "快捷开关：关（点一下开）");
        // The button's label flips to describe the new state.
        assertTrue(cfg.quickToggle);
        assertTrue(text(page.container).contains("快捷开关：开（点一下关）"));

        click(page.container, "第 2 格");
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(" 导航 ");
        ok();
        assertEquals("导航", new ConfigStore(app).current().labels.get("slot1"));
        assertTrue(text(page.container).contains("第 2 格 · 导航"));
    }

    @Test
    public void mapPageGardenChoiceRendersThePreview() throws Exception {
        SettingsActivity a = open("map");
        MapPage page = (MapPage) a.page;
        click(page.container, "夏");
        // The summer choice is stored as garden 1 in the "background" preferences.
        assertEquals(1, app.getSharedPreferences("background", 0).getInt("garden", -1));
        View frame = (View) page.mapLayer.getParent();
        // The preview renders asynchronously; the wait ends once its bitmap is half the frame's
        // width.
        for (int i = 0; i < 500 && !(page.mapLayer.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page.mapLayer.getDrawable()).getBitmap().getWidth() == frame.getWidth() / 2); i++) {
            Thread.sleep(10);
            idle();
        }
        // A laid-out frame is needed for the half-width comparison to mean anything.
        assertTrue(frame.getWidth() > 0);
        assertEquals(frame.getWidth() / 2, ((BitmapDrawable) page.mapLayer.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, ((View) page.container.getChildAt(2)).getVisibility());
    }

    @Test
    public void filePickerOffersBothAndHandsThePickBackToThePage() throws Exception {
        SettingsActivity a = open("pet");
        click(a.page.container, "从图片导入");
        // With no system picker available, choosing entry 1 records "system" as the last choice
        // and a toast says no usable file was found.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("system", app.getSharedPreferences("pick_file", 0).getString("last", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("没有能用的文件"));

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        // Registers a documents UI for the second intent FilePickIntents builds, so the system
        // picker can resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(FilePickIntents.build("image/*", null)[1], picker);
        click(a.page.container, "从图片导入");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The pick is started for a result with the page's import request code, so the activity
        // can hand the chosen file back to the page.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals(PetPage.REQ_IMPORT, started.requestCode);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // An 8×8 PNG in Pictures gives the built-in picker a file to list.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "cat.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LauncherConfig cfg = QuasanorApp.instance.configs.current();
        int pets = cfg.pets.size();
        click(a.page.container, "从图片导入");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // This time entry 1 is the built-in picker, and that choice is remembered.
        assertEquals("builtin", app.getSharedPreferences("pick_file", 0).getString("last", ""));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits until the import adds one pet to the shared config.
        for (int i = 0; i < 500 && cfg.pets.size() == pets; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(pets + 1, cfg.pets.size());
    }

    @Test
    public void packageInstalledWhileMarketIsOpenReloadsIt() {
        SettingsActivity a = open("market");
        String pkg = PackageRegistry.ENTRIES[1].packageName;
        assertFalse(text(a.page.container).contains("已装 9.1"));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "9.1";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The page, while shown, receives ACTION_PACKAGE_ADDED with a package: URI and reloads, so
        // the installed version appears.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle();
        assertTrue(text(a.page.container).contains("已装 9.1"));
        // The installed map can be the one navigation uses.
        ((android.view.ViewGroup) row(a.page, "导航用的地图")).getChildAt(2).performClick();
        idle();
        assertEquals(pkg, new ConfigStore(app).current().mapPackage);
        assertEquals(3, LauncherUtils.resolveMapTarget(app, null).source);
    }

    @Test
    public void toolInstalledWhileTheInstallerCoversMarketShowsInstalled() {
        org.robolectric.android.controller.ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "market")).setup();
        String pkg = PackageRegistry.ENTRIES[4].packageName;
        c.pause().stop(); // the installer's confirmation covers Settings: no package receiver
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        // With the receiver gone, the installer's success result arrives as a new intent carrying
        // the status and package name, and the market reloads from it.
        c.newIntent(new Intent(SettingsActivity.ACTION_INSTALL).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg));
        assertTrue(text(c.get().page.container).contains("已装 2.0"));
    }
}
