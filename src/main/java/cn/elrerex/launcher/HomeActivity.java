package cn.elrerex.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import app.dispatch.HomeCallbacks;
import app.dispatch.LayoutEditor;
import app.dispatch.PageController;
import app.dispatch.TaskRunnable;
import app.dispatch.TaskRunner;
import app.taskutil.DisplayFlagPolicy;
import cloud.BackgroundExecutor;
import common.HomeRef;
import config.BallAction;
import config.ConfigStore;
import config.TaskConfig;
import minimap.HomeObserver;
import minimap.WindowWatchdog;
import overlay.OverlayCard;
import overlay.OverlayPanel;
import overlay.OverlayStrip;
import panel.Panel;
import panel.ScreenInfo;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.DebugLog;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.MapState;
import service.HomeBridge;
import settings.BackgroundRenderCallback;
import settings.BackgroundRenderTask;
import widget.GraphicsPanel;
import widget.StatusBar;

/** The launcher home: status bar, the slot page, the now-playing card and the dock. */
public class HomeActivity extends Activity {
    /** Intent extra: a floating-ball action id to perform with the home as context. */
    public static final String EXTRA_BALL_ACTION = "ball_action";
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList<HomeObserver> observers = new ArrayList<>();
    /** 30 s after the home leaves the screen its observers stop (TaskRunner 0 cancels it at teardown). */
    public static final Runnable releaseTask = () -> {
        if (!HomeActivity.resumed) for (HomeObserver o : observers) o.setActive(false);
    };
    public static boolean resumed;
    static boolean exitChecked;

    public ConfigStore configStore;
    public boolean landscape;
    public HomeBridge appLauncher;
    public Dialog menu;
    public Panel[] panels = new Panel[0];
    public HomeCallbacks callbacks;
    public PageController pages;
    public LayoutEditor editor;
    public OverlayPanel renderer;
    public OverlayStrip dock;
    public OverlayCard card;
    public StatusBar statusBar;
    public LinearLayout root;
    public FrameLayout page;
    /** The customDpi this home was built with (0 = the device's). */
    int dpi;
    final Runnable onConfig = () -> {
        if (configStore.current().customDpi != dpi) rebuild("桌面显示大小改了");
        renderer.refresh();
        dock.refresh();
        card.refresh();
        drawBackground();
    };
    /** Background renders of the home; only the latest one is put up (BackgroundRenderCallback kind 1). */
    public int renderGeneration;
    String backgroundKey;

    /** The launcher's own DPI (系统页「桌面显示大小」) applies to the home as to the settings screens. */
    @Override
    protected void attachBaseContext(Context base) {
        QuasanorApp app = QuasanorApp.instance;
        dpi = app != null && app.configs != null ? app.configs.current().customDpi : 0;
        super.attachBaseContext(withDpi(base, dpi));
    }

    /** base at the given DPI (0: as it is). */
    public static Context withDpi(Context base, int dpi) {
        if (dpi <= 0) return base;
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.densityDpi = dpi;
        return base.createConfigurationContext(c);
    }

    /** Rebuilds the home unless the launch guard refuses (it then records why); a rebuild is logged as counted. */
    void rebuild(String reason) {
        if (!LauncherUtils.requestRebuild(this, reason, true)) return;
        ArrayList<String> events = LauncherUtils.loadLaunchEvents(this, new ArrayList<>());
        events.add(System.currentTimeMillis() + (LauncherUtils.rebuildChecked ? "|1|" : "|0|") + LauncherUtils.rebuildReason);
        while (events.size() > 20) events.remove(0);
        getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE).edit().putString("events", String.join("\n", events)).apply();
        recreate();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        QuasanorApp app = QuasanorApp.instance;
        configStore = app != null ? app.configs : new ConfigStore(this);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ScreenInfo.screenId = getWindowManager().getDefaultDisplay().getDisplayId();
        BuildInfo.displayId = ScreenInfo.screenId;
        MapState.home = new HomeRef(this);
        WindowWatchdog.home = this;
        if (configStore.current().slots.length == 0) {
            // First start: as many slots as the device tier allows, a clock and the music first.
            TaskConfig[] s = new TaskConfig[LauncherUtils.slotsForTier(LauncherUtils.deviceTier(this))];
            s[0] = TaskConfig.of(Arrays.asList("clock"), null);
            s[1] = TaskConfig.of(Arrays.asList("media"), null);
            configStore.edit(c -> c.slots = s);
        }
        appLauncher = new HomeBridge(this);
        callbacks = new HomeCallbacks(this);
        pages = new PageController(this);
        editor = new LayoutEditor(this);
        renderer = new OverlayPanel(this);
        renderer.scale = GraphicsPanel.scaleOf(this);
        renderer.refresh();
        statusBar = new StatusBar(this);
        card = new OverlayCard(this);
        dock = new OverlayStrip(callbacks);
        page = new FrameLayout(this);
        page.addView(renderer);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        drawBackground();
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> drawBackground());
        arrange();
        setContentView(root);
        // A window that has no focus 3 s on is noted in the debug log and asks for it again.
        DisplayFlagPolicy.watchWindowFocus(this, DebugLog::add);
        configStore.listeners.add(onConfig);
        // First home of this process: why the last one ended (within ten minutes) becomes the home's notice.
        if (!exitChecked && app != null) {
            exitChecked = true;
            String[] exit = LauncherUtils.lastExitInfo(this);
            if (!exit[0].isEmpty()) app.model.notice = "桌面重新打开了" + exit[0];
            LauncherUtils.saveKillTrace(this, exit[1], exit[2]);
        }
        ballAction(getIntent());
    }

    /**
     * 桌面背景 (MapPage's choice) with the page's renderer at the home's size: the garden in its
     * season while it is shown, the playing song's cover in cover mode, else the gradient.
     */
    public void drawBackground() {
        if (root == null) return;
        SharedPreferences p = getSharedPreferences("background", Context.MODE_PRIVATE);
        String program = p.getString("program", "garden");
        int garden = p.getInt("garden", 0), w = root.getWidth(), h = root.getHeight();
        Bitmap cover = "cover".equals(program) && QuasanorApp.instance != null ? QuasanorApp.instance.media.bitmap() : null;
        boolean drawn = "garden".equals(program) ? configStore.current().gardenShown && configStore.current().feature("garden") : cover != null;
        String key = drawn ? program + garden + cover + w + "x" + h : "";
        if (key.equals(backgroundKey)) return;
        backgroundKey = key;
        int gen = ++renderGeneration;
        if (drawn && w > 0 && h > 0) BackgroundExecutor.execute(new BackgroundRenderTask(null, program, configStore.current(), cover, w, h, garden),
                new BackgroundRenderCallback(this, gen, program, configStore.current(), 1), null);
        else root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF0F2027, 0xFF203A43, 0xFF2C5364}));
    }

    /** Landscape: dock | page | card side by side; portrait: card, page, dock from top to bottom. */
    void arrange() {
        for (ViewGroup v : new ViewGroup[]{statusBar, page, card, dock}) if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        root.removeAllViews();
        root.addView(statusBar);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1));
        ViewGroup scroll = landscape ? new ScrollView(this) : new HorizontalScrollView(this);
        scroll.addView(dock);
        int pad = 12;
        page.setPadding(pad, pad, pad, pad);
        card.setPadding(pad, pad, pad, pad);
        if (landscape) {
            main.addView(scroll, new LinearLayout.LayoutParams(-2, -1));
            main.addView(page, new LinearLayout.LayoutParams(0, -1, 2));
            main.addView(card, new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            // The card gets 160dp, at most a third of the screen height.
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            main.addView(card, new LinearLayout.LayoutParams(-1, (int) Math.min(160 * dm.density, dm.heightPixels / 3f)));
            main.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
            main.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        boolean l = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (l == landscape) return;
        landscape = l;
        renderer.scale = GraphicsPanel.scaleOf(this);
        arrange();
        renderer.relayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ballAction(intent);
    }

    void ballAction(Intent intent) {
        String id = intent == null ? null : intent.getStringExtra(EXTRA_BALL_ACTION);
        if (id != null) mainHandler.post(new TaskRunnable(0, this, new BallAction(id)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        mainHandler.removeCallbacks(releaseTask);
        // 系统页「保持亮屏」: the screen stays on while the home is in front.
        if (configStore.current().keepScreenOn) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The 12/24-hour setting redraws the clock while the home is in use.
        if (observers.isEmpty()) observers.add(new HomeObserver(getContentResolver(), mainHandler,
                Settings.System.getUriFor(Settings.System.TIME_12_24), statusBar::refresh));
        for (HomeObserver o : observers) o.setActive(true);
        card.refresh();
        drawBackground();
        // Model notices (e.g. Shizuku did not start) show as a hint while the home is in front.
        QuasanorApp app = QuasanorApp.instance;
        if (app != null) {
            app.model.noticeListener = () -> mainHandler.post(this::showNotice);
            showNotice();
            app.windows.setShown(true);
        }
        // Starts the slot-app watchdog unless it runs already.
        mainHandler.post(new TaskRunner(-1));
    }

    void showNotice() {
        QuasanorApp app = QuasanorApp.instance;
        String n = app != null && resumed ? app.model.notice : null;
        if (n == null) return;
        app.model.notice = null;
        hint.HintOverlay.show(this, n, true);
    }

    @Override
    protected void onPause() {
        resumed = false;
        mainHandler.postDelayed(releaseTask, 30_000);
        if (QuasanorApp.instance != null) QuasanorApp.instance.windows.setShown(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        configStore.listeners.remove(onConfig);
        if (menu != null) menu.dismiss();
        if (MapState.home != null && MapState.home.activity == this) MapState.home = null;
        if (WindowWatchdog.home == this) WindowWatchdog.home = null;
        renderer.unregisterPanels();
        for (Panel p : panels) if (p != null) p.closeWindow();
        // Now, not posted: a rebuilt home resumes before a posted teardown would run and clear its observers.
        new TaskRunner(0).run();
        super.onDestroy();
    }

    /** Packages of the apps placed in the slots. */
    public ArrayList<String> mapSlotPackages() {
        ArrayList<String> out = new ArrayList<>();
        for (TaskConfig t : configStore.current().slots) if (t != null && t.isApp() && !t.isBlank()) out.add(t.pkg);
        return out;
    }

    public void assign(int slot, TaskConfig task) {
        editor.put(slot, task);
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
