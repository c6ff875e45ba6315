/*
 * Builds the tool-app rows and the navigation-map choice for the settings screen. Each registry
 * entry is resolved against the installed packages: installed ones get an open button, ones in
 * pending show an installing note, and the rest get an install button. install adds the package to
 * pending, downloads the APK in the background, hands it to the installer and deletes it, and a
 * reload then shows the new state. pending is cleared when a rebuild finds the package installed
 * or the download fails, and a delayed task is posted after success.
 */
package settings;

import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import app.dispatch.AppLog;
import app.dispatch.TaskRunnable;
import app.ui.Ui;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import core.PackageEntry;
import core.PackageRegistry;
import core.PackageState;
import net.Http;
import quasanor.launcher.AppCategories;
import quasanor.launcher.AppList;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.Updates;

/** 车机工具：常用的车机应用，没装的从更新服务器下载后交给系统安装，装了的能直接打开。 */
public final class PackagePage extends SettingsPage {
    /** Packages being downloaded or waiting for the system installer. */
    public final HashSet<String> pending = new HashSet<>();

    public PackagePage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public String[] getCategories() {
        return new String[] {"market"};
    }

    @Override
    public void buildItems(String category) {
        addSection("车机工具", "野菜用得上的几个应用。没装的点「安装」，下载好后按系统提示装上；装好回到这页会自动刷新。");
        for (PackageEntry e : PackageRegistry.ENTRIES) {
            PackageState s = PackageRegistry.resolve(context, e.packageName);
            // Once the package shows as installed it leaves pending, so a later uninstall brings
            // back the install button rather than the installing note.
            if (s.info != null) pending.remove(e.packageName);
            LinearLayout row = helper.newGroup();
            LinearLayout left = new LinearLayout(context);
            left.setOrientation(LinearLayout.VERTICAL);
            left.addView(Ui.textView(context, e.label, 15f, Ui.titleColor));
            left.addView(Ui.textView(context, e.desc + (s.info != null ? " · 已装 " + s.info.versionName : ""), 12f, Ui.bodyColor));
            row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (s.info != null) {
                row.addView(helper.newButton("打开", v -> {
                    if (!BuildInfo.launch(context, e.packageName)) showMessage("这个应用没有能打开的界面");
                }), helper.buttonParams(10));
            } else if (pending.contains(e.packageName)) {
                row.addView(Ui.textView(context, "正在装…", 13f, Ui.bodyColor), helper.buttonParams(10));
            } else {
                row.addView(helper.newButton("安装", v -> install(e)), helper.buttonParams(10));
            }
            container.addView(row, helper.rowParams(10));
        }
        // 导航用的地图（LauncherUtils.resolveMapTarget 里「设置里选的」）：装着的导航类应用，或「自动」。
        ArrayList<String> maps = new ArrayList<>(), names = new ArrayList<>(Arrays.asList("自动"));
        AppList apps = QuasanorApp.instance.apps;
        for (Map.Entry<String, String> c : AppCategories.CATEGORIES.entrySet()) {
            if (!"导航".equals(c.getValue()) || !apps.isInstalled(c.getKey())) continue;
            maps.add(c.getKey());
            names.add(String.valueOf(apps.label(c.getKey())));
        }
        // maps and names are offset by one because names starts with 自动. indexOf gives -1 for a
        // null or uninstalled saved package, so the selection falls back to 0. Example: if the
        // saved package is the second navigation app found, its index is 1 and option 2 is
        // selected.
        addChoice("导航用的地图", names.toArray(new String[0]), maps.indexOf(store.current().mapPackage) + 1, i -> {
            // Option 0 stores null for 自动, and option i maps back to maps[i-1].
            store.edit().mapPackage = i == 0 ? null : maps.get(i - 1);
            AppLog.commit(store, store.current);
        });
    }

    void install(PackageEntry e) {
        // A permission state of 0 stops here, before anything is marked pending or downloaded.
        if (BuildInfo.installPermissionState(context) == 0) {
            showMessage("先在「权限」里打开「安装未知应用」");
            return;
        }
        // Marking pending before reload makes the rebuilt row show the installing note instead of
        // a second install button.
        pending.add(e.packageName);
        reload();
        File apk = new File(context.getCacheDir(), "tools/" + e.packageName + ".apk");
        String url = "https://update.launcher.example/tools/" + e.packageName + ".apk";
        BackgroundExecutor.execute(() -> {
            Http.download(url, apk, null);
            Updates.install(context, apk, url, true);
            apk.delete();
            return e;
        }, done -> {
            // If the installer never reports back, the row stops saying "installing" after 2 minutes.
            handler.postDelayed(new TaskRunnable(11, this, e), 120000);
            // Posted 100 ms after the timeout task, so this rebuild runs after that task.
            handler.postDelayed(this::reload, 120100);
        }, (msg, ex) -> {
            pending.remove(e.packageName);
            showMessage("没下载下来：" + msg);
            reload();
        });
    }
}
