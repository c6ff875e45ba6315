/*
 * Drives the update settings page. check asks the server for version info, and download fetches
 * the package with progress and starts its install. Both go through run, which sets busy, shows
 * the status text and reloads so the buttons are disabled, then clears busy in either callback
 * before reloading again. The beta checkbox and the status line are created once and moved into
 * each rebuilt container, so their state survives reloads.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.Ui;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.SettingsActivity;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.UpdateInfo;
import quasanor.launcher.Updates;

/** 检查更新：查服务器上的新版本，显示版本和更新内容，下载（带进度）并安装。 */
public class UpdatePage extends SettingsPage {
    final SharedPreferences prefs;
    final CheckBox beta;
    final TextView status;
    public UpdateInfo info;
    boolean busy;

    public UpdatePage(SettingsActivity activity) {
        super(activity);
        prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE);
        beta = new CheckBox(activity);
        beta.setText("接收测试版");
        beta.setTextColor(Ui.bodyColor);
        beta.setChecked(prefs.getBoolean("beta", false));
        // The beta choice is stored in the update prefs as soon as it is toggled.
        beta.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean("beta", on).apply());
        status = Ui.textView(activity, "", 13f, Ui.bodyColor);
    }

    @Override
    public String[] getCategories() {
        return new String[] {"update"};
    }

    @Override
    public void buildItems(String category) {
        String current;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = pi.versionName + "（" + pi.getLongVersionCode() + "）";
        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info shows 读不出 instead of failing the section.
            current = "读不出";
        }
        addSection("在线更新", "当前版本 " + current + "。新版本下载后会核对校验值和签名，对得上才安装。");
        for (android.view.View v : new android.view.View[] {beta, status}) {
            // A view can have only one parent, so any existing parent is detached before the view
            // is added again.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            container.addView(v, helper.rowParams(8));
        }
        addButton(busy ? "请稍候…" : "检查更新", v -> check());
        // Until a check has succeeded, only the status rows and the check button are shown.
        if (info == null) return;
        addInfo("服务器上的版本", info.versionName + "（" + info.versionCode + "）" + (info.beta ? " 测试版" : ""));
        if (!info.changelog.isEmpty()) addNote(info.changelog);
        if (info.isNewer()) addButton("下载并安装", v -> download());
        else addNote("已是最新版");
        addButton("清理下载的安装包", v -> {
            LauncherUtils.clearUpdateCache(context);
            status.setText("已清理");
        });
    }

    void addButton(String text, android.view.View.OnClickListener click) {
        Button b = helper.newButton(text, click);
        // Every button added here is disabled while a task runs, which blocks overlapping checks
        // and downloads.
        b.setEnabled(!busy);
        container.addView(b, helper.rowParams(8));
    }

    void run(String doing, net.BackgroundTask task, cloud.ValueSink done) {
        busy = true;
        status.setTextColor(Ui.bodyColor);
        status.setText(doing);
        reload();
        BackgroundExecutor.execute(task, v -> {
            busy = false;
            done.accept(v);
            reload();
        }, (msg, e) -> {
            busy = false;
            status.setTextColor(Ui.offColor);
            status.setText(msg);
            reload();
        });
    }

    void check() {
        // The checkbox is read when the check starts.
        boolean withBeta = beta.isChecked();
        run("正在检查…", () -> LauncherUtils.checkUpdate(context, withBeta), v -> {
            info = (UpdateInfo) v;
            status.setText(info.isNewer() ? "有新版本" : "已是最新版");
        });
    }

    void download() {
        // Captures info so the download uses the version that was shown when it was tapped.
        UpdateInfo target = info;
        run("正在下载…", () -> {
            java.io.File apk = LauncherUtils.downloadUpdate(context, target,
                    (done, total) -> status.setText("正在下载 " + (total > 0 ? done * 100 / total + "%" : done / 1024 + " KB")));
            return LauncherUtils.installUpdate(context, target, apk);
        }, v -> status.setText((Boolean) v ? "正在安装…" : Updates.canRequestInstall(context)
                ? "已交给系统安装，请按提示确认" : "已在浏览器打开下载地址，请下载后安装"));
    }
}
