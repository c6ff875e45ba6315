/*
 * Shows a two-pane settings screen: a navigation column built from KEYS and TITLES, and a
 * scrolling body that holds the selected page. showPage detaches the old page, makes the new one
 * with create, highlights its navigation item, attaches it and reloads it. Two keys, health and
 * keys, have no page object; reloadPage builds their views straight into the body. The current key
 * survives recreation. Package broadcasts while the screen is started, installer results in
 * onNewIntent and permission results all end in reloadPage.
 */
package cn.elrerex.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.diagnostics.DeviceDiagnostics;
import app.dispatch.ActionReceiver;
import app.feedback.ActionHandler;
import app.feedback.FeedbackPage;
import app.feedback.LauncherSettingsPage;
import app.feedback.PageHost;
import app.feedback.VoicePage;
import app.ui.Ui;
import core.PackageRegistry;
import media.KeySourceMonitor;
import quasanor.launcher.BuildInfo;
import report.ReportItem;
import settings.DockPage;
import settings.MapPage;
import settings.PackagePage;
import settings.PetPage;
import settings.SettingsPage;
import settings.UpdatePage;

/** 设置界面：左边一列页，右边是选中的那页。Intent 的 "page" 指定先开哪页。 */
public class SettingsActivity extends Activity {
    /**
     * KEYS and TITLES are parallel and must stay the same length: onCreate takes TITLES[i] for
     * KEYS[i], and showPage expects navigation child i to belong to KEYS[i].
     */
    public static final String[] KEYS = {"perms", "system", "dock", "map", "market", "pet", "voice", "feedback", "update", "health", "keys"};
    public static final String[] TITLES = {"权限", "系统", "Dock", "桌面背景", "车机工具", "宠物", "语音", "反馈", "检查更新", "体检报告", "按键来源"};

    /** The system installer's answer for an install (Updates.install). */
    public static final String ACTION_INSTALL = "cn.elrerex.launcher.action.INSTALL_STATUS";

    /**
     * After showPage this is always one of KEYS; page is null for health and keys.
     */
    public String currentPage;
    public SettingsPage page;
    public PageHost pageHost;
    LinearLayout nav;
    ScrollView body;
    /**
     * Registered in onStart and set back to null in onStop, so onStop never unregisters it twice.
     */
    ActionReceiver packageReceiver;
    /**
     * Set on pause and consumed on resume, so the first resume after onCreate does not rebuild the
     * page that showPage has just built.
     */
    boolean left;

    /** The launcher's own DPI (系统页「桌面显示大小」) applies to the settings screens too. */
    @Override
    protected void attachBaseContext(Context base) {
        // Same lookup as the home; with no app or config the DPI is 0 and withDpi returns base
        // unchanged.
        int dpi = QuasanorApp.instance != null && QuasanorApp.instance.configs != null ? QuasanorApp.instance.configs.current().customDpi : 0;
        super.attachBaseContext(HomeActivity.withDpi(base, dpi));
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Restored in onCreate, where it takes precedence over the intent's page extra.
        out.putString("page", currentPage);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        pageHost = new PageHost(this);
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Ui.pageColor);
        nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(this);
        navScroll.addView(nav);
        // The navigation column is a fixed 140dp wide, and the body takes the rest through weight
        // 1.
        root.addView(navScroll, new LinearLayout.LayoutParams(Ui.dp(this, 140), -1));
        body = new ScrollView(this);
        root.addView(body, new LinearLayout.LayoutParams(0, -1, 1f));
        int p = Ui.dp(this, 14);
        for (int i = 0; i < KEYS.length; i++) {
            TextView item = Ui.textView(this, TITLES[i], 16f, Ui.titleColor);
            item.setPadding(p, p, p, p);
            // Copied into a local so each click listener captures its own key.
            String key = KEYS[i];
            item.setOnClickListener(v -> showPage(key));
            nav.addView(item);
        }
        setContentView(root);
        // Saved state first, then the intent extra; with neither, the permissions page (KEYS[0])
        // opens.
        String first = state != null ? state.getString("page") : getIntent().getStringExtra("page");
        showPage(first != null ? first : KEYS[0]);
        // A launch with the installer's action goes through the same handling as a later one
        // delivered by onNewIntent.
        if (ACTION_INSTALL.equals(getIntent().getAction())) onNewIntent(getIntent());
    }

    /**
     * Returns null for health and keys; perms falls into default. Only the system page is given
     * the pageHost and its note as refreshTask.
     */
    SettingsPage create(String key) {
        switch (key) {
            case "system": {
                LauncherSettingsPage sys = new LauncherSettingsPage(pageHost);
                sys.refreshTask = pageHost.note;
                return sys;
            }
            case "dock": return new DockPage(this);
            case "map": return new MapPage(this);
            case "market": return new PackagePage(this);
            case "pet": return new PetPage(this);
            case "voice": return new VoicePage(this);
            case "feedback": return new FeedbackPage(this);
            case "update": return new UpdatePage(this);
            case "health":
            case "keys": return null;
            default: return new LauncherSettingsPage(this);
        }
    }

    /** Shows the page with this key (unknown keys show the permissions page). */
    public void showPage(String key) {
        // The old page is detached and the key monitor closed on every switch, so the keys page
        // stops watching once it is left.
        if (page != null) page.onDetach();
        KeySourceMonitor.close();
        // An unknown key, e.g. "abc", becomes "perms".
        if (!java.util.Arrays.asList(KEYS).contains(key)) key = KEYS[0];
        page = create(key);
        currentPage = key;
        for (int i = 0; i < KEYS.length; i++) {
            // Only the selected item gets the rounded card background; all others have theirs
            // cleared.
            nav.getChildAt(i).setBackground(KEYS[i].equals(currentPage) ? Ui.round(this, Ui.cardColor, 8) : null);
        }
        body.removeAllViews();
        // A page object supplies its own container; for the null pages the body stays empty until
        // reloadPage fills it.
        if (page != null) {
            body.addView(page.container);
            page.onAttach();
        }
        reloadPage();
        body.scrollTo(0, 0);
    }

    /** Rebuilds the open page from current state. */
    public void reloadPage() {
        if (page != null) {
            // A system page in mode 1 has its refreshTask set to the host's note again on each
            // reload.
            if (page instanceof LauncherSettingsPage && ((LauncherSettingsPage) page).mode == 1) {
                ((LauncherSettingsPage) page).refreshTask = pageHost.note;
            }
            page.reload();
            return;
        }
        // Health and keys are rebuilt from scratch on every reload, so the health report is
        // collected again each time.
        body.removeAllViews();
        body.addView("keys".equals(currentPage) ? keySources() : buildHealth());
    }

    @SuppressWarnings("unchecked")
    public <T> T findPage(Class<T> type) {
        // The unchecked cast is guarded by isInstance; the result is null when the open page is of
        // another type or there is none.
        return type.isInstance(page) ? (T) page : null;
    }

    /** 按键来源: where the car's keys arrive, watched while the page is open. */
    TextView keySources() {
        TextView v = Ui.textView(this, "", 14f, Ui.bodyColor);
        int p = Ui.dp(this, 16);
        v.setPadding(p, p, p, p);
        // The monitor writes into this view until showPage or onDestroy closes it.
        KeySourceMonitor.open(this, v);
        return v;
    }

    /** Health report: one row per DeviceDiagnostics item, coloured by status, and a copy button. */
    LinearLayout buildHealth() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        list.setPadding(p, p / 2, p, p);
        list.addView(Ui.textView(this, "体检报告", 18f, Ui.titleColor));
        ArrayList<ReportItem> items;
        try {
            // If collecting throws, the list ends with the error row and has no copy button.
            items = DeviceDiagnostics.collectDeviceInfo(this);
        } catch (RuntimeException e) {
            Log.w("QuasanorSettings", "体检失败", e);
            list.addView(Ui.textView(this, "体检没做完：" + e, 13f, Ui.offColor));
            return list;
        }
        // marks and colors are indexed by status 0 to 3; any other status is shown as 3, e.g.
        // status 7 gets "·" and the body colour.
        String[] marks = {"✓", "!", "✗", "·"};
        int[] colors = {Ui.onColor, Ui.warnColor, Ui.offColor, Ui.bodyColor};
        for (ReportItem it : items) {
            int s = it.status >= 0 && it.status < 4 ? it.status : 3;
            LinearLayout row = new LinearLayout(this);
            row.addView(Ui.textView(this, marks[s] + " " + it.title, 15f, colors[s]), new LinearLayout.LayoutParams(Ui.dp(this, 150), -2));
            // The value keeps the body colour for neutral rows and takes the status colour
            // otherwise.
            row.addView(Ui.textView(this, it.value, 13f, s == 3 ? Ui.bodyColor : colors[s]), new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(this, 8);
            list.addView(row, lp);
        }
        // The copy button builds its report from the same items shown above, not from a new
        // collection.
        TextView copy = (TextView) Ui.toggleRow(this, "复制报告", true, v -> {
            ClipboardManager cm = getSystemService(ClipboardManager.class);
            cm.setPrimaryClip(ClipData.newPlainText("体检报告", DeviceDiagnostics.buildReport(this, items)));
            android.widget.Toast.makeText(this, "报告已复制，可以粘贴发给我们", android.widget.Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 16);
        list.addView(copy, lp);
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so the filter only matches them with this
        // scheme.
        filter.addDataScheme("package");
        packageReceiver = new ActionReceiver(this, 0);
        BuildInfo.registerReceiver(this, packageReceiver, filter, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Off while stopped, which is why onNewIntent marks an installed package for lookup again.
        if (packageReceiver != null) unregisterReceiver(packageReceiver);
        packageReceiver = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        left = true;
    }

    /** Coming back (e.g. from a system screen a button opened) rebuilds the page. */
    @Override
    protected void onResume() {
        super.onResume();
        if (left) {
            left = false;
            reloadPage();
            // A guide still in progress continues only on the system page in mode 0.
            if (ActionHandler.guiding && page instanceof LauncherSettingsPage && ((LauncherSettingsPage) page).mode == 0) {
                ActionHandler.guide((LauncherSettingsPage) page);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only installer status intents are handled; anything else is ignored.
        if (!ACTION_INSTALL.equals(intent.getAction())) return;
        // A missing status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // When the installer needs the user to confirm, its confirmation screen is opened and the
        // final status arrives in a later intent.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            startActivity(confirm);
            return;
        }
        if (status != PackageInstaller.STATUS_SUCCESS) {
            android.widget.Toast.makeText(this, "没装上：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), android.widget.Toast.LENGTH_LONG).show();
        }
        String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        // Looked up again: the package receiver is off while the installer covers this screen.
        if (pkg != null) PackageRegistry.state(pkg).resolved = false;
        PackagePage market = findPage(PackagePage.class);
        // The market page stops showing the package as pending, whatever the status was.
        if (market != null) market.pending.remove(pkg);
        reloadPage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The page is simply rebuilt so that it reflects the new grant state.
        reloadPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only to a page object; on health and keys the result is dropped.
        if (page != null) page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (page != null) page.onDetach();
        // The keys view has no page object to detach, so its monitor is closed here.
        if ("keys".equals(currentPage)) KeySourceMonitor.close();
        page = null;
        super.onDestroy();
    }
}
