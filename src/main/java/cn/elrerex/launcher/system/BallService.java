/*
 * Runs a floating dot over other apps. sync starts or stops the service from the ball feature
 * switch and the overlay permission. onCreate adds a 44dp draggable overlay, and a tap runs the
 * configured ballAction through performAction. System toggles run directly from any context.
 * Garden actions need the home: they run there through TaskRunnable 0 when it is resumed,
 * otherwise the home is brought up first. The HomeActivity overload applies garden actions to the
 * home's config and hands the rest on.
 */
package cn.elrerex.launcher.system;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashSet;

import app.dispatch.TaskRunnable;
import app.ui.Ui;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import config.BallAction;
import config.LauncherConfig;
import quasanor.launcher.AppState;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.MapState;

/** 悬浮球（小白点）：浮在别的应用上面，可拖动，点一下做设置里选的动作。 */
public class BallService extends Service {
    /** 点一下能做的动作（performAction 认的 id）和它们在设置里的名字。 */
    public static final String[] ACTIONS = {"system_home", "garden_toggle", "garden_on", "wifi_toggle", "bluetooth_toggle",
            "rotation_toggle", "dark_toggle", "brightness_up", "brightness_down", "clean_memory"};
    /**
     * ACTIONS and ACTION_NAMES are parallel by index: ACTION_NAMES[i] is the settings label for
     * ACTIONS[i].
     */
    public static final String[] ACTION_NAMES = {"回到野菜桌面", "菜园开关", "打开菜园", "Wi-Fi 开关", "蓝牙开关",
            "自动旋转开关", "深色模式开关", "调亮屏幕", "调暗屏幕", "清理内存"};
    private View ball;

    /** 按配置起停：功能「小白点」（ball）没关、又有悬浮窗权限才起。 */
    public static void sync(Context ctx) {
        // Both the ball feature and the overlay permission are needed; losing either one stops a
        // running service.
        LauncherConfig c = QuasanorApp.instance.configs.current();
        boolean on = c.feature("ball") && Settings.canDrawOverlays(ctx);
        Intent i = new Intent(ctx, BallService.class);
        // Starting or stopping a service can throw a RuntimeException; it is caught here, so a
        // refused start only logs.
        try {
            if (on) ctx.startService(i);
            else ctx.stopService(i);
        } catch (RuntimeException e) {
            android.util.Log.w("QuasanorBall", "悬浮球起停失败", e);
        }
    }

    /** 以桌面为上下文做的动作（TaskRunnable 0）：菜园开关。 */
    public static void performAction(HomeActivity home, BallAction a) {
        LauncherConfig c = home.configStore.current();
        // garden_on always shows; garden_toggle flips gardenShown. E.g. with gardenShown true a
        // toggle gives false, and the toast says it was collapsed.
        boolean show = "garden_on".equals(a.id) || ("garden_toggle".equals(a.id) && !c.gardenShown);
        // With the garden feature off, the config is left alone and only a toast appears.
        if (a.id.startsWith("garden_") && !c.feature("garden")) home.toast("菜园在功能开关里关着");
        else if (a.id.startsWith("garden_")) {
            home.configStore.edit(cfg -> cfg.gardenShown = show);
            home.toast(show ? "菜园打开了" : "菜园收起了");
        } else {
            // The cast picks the Context overload; without it this call would resolve to the same
            // method again.
            performAction((Context) home, a);
        }
    }

    /** 从任意上下文做一个动作；要桌面的先把桌面叫出来。 */
    public static void performAction(Context ctx, BallAction a) {
        switch (a.id) {
            case "system_home":
                // NEW_TASK is needed because ctx may be this service rather than an activity.
                ctx.startActivity(homeIntent(ctx));
                return;
            case "wifi_toggle":
                LauncherUtils.setWifiState(ctx, !LauncherUtils.isWifiOn(ctx));
                return;
            case "bluetooth_toggle":
                LauncherUtils.setBluetoothEnabled(ctx, !LauncherUtils.isBluetoothOn(ctx));
                return;
            case "rotation_toggle":
                LauncherUtils.setRotation(ctx, !LauncherUtils.isAutoRotationOn(ctx));
                return;
            case "dark_toggle":
                LauncherUtils.setDarkMode(ctx, !LauncherUtils.isDarkModeOn(ctx));
                return;
            case "brightness_up":
            case "brightness_down":
                // One step up (+1) or down (-1).
                LauncherUtils.adjustBrightness("brightness_up".equals(a.id) ? 1 : -1, ctx);
                return;
            case "clean_memory": {
                // The work runs on AppState.handler with the application context, and the toast is
                // posted back to the main thread.
                final Context app = ctx.getApplicationContext();
                AppState.handler.post(() -> {
                    HashSet<String> keep = LauncherUtils.killWhitelist(app);
                    long mb = LauncherUtils.killBackgroundApps(app, keep);
                    AppState.mainHandler.post(() -> Toast.makeText(app, "清理完了，多出 " + mb + " MB", Toast.LENGTH_SHORT).show());
                });
                return;
            }
            default:
                break;
        }
        // Ids that reach this point and are not garden actions are unknown; they only get a toast.
        if (!a.id.startsWith("garden_")) {
            Toast.makeText(ctx, "不认识的动作：" + a.id, Toast.LENGTH_SHORT).show();
            return;
        }
        HomeActivity home = MapState.home != null ? MapState.home.activity : null;
        // With the home in front, TaskRunnable 0 runs the HomeActivity overload on it.
        if (home != null && HomeActivity.resumed) {
            HomeActivity.mainHandler.post(new TaskRunnable(0, home, a));
        } else if ("garden_toggle".equals(a.id)) {
            // 先回桌面，等它起来再做（TaskRunnable 25 把切换当成打开）
            ctx.startActivity(homeIntent(ctx));
            // The 600 ms gives the home time to come up before the action runs.
            HomeActivity.mainHandler.postDelayed(new TaskRunnable(25, ctx, a), 600);
        } else {
            // Other garden ids travel as an intent extra; HomeActivity.ballAction picks it up in
            // onCreate or onNewIntent.
            ctx.startActivity(homeIntent(ctx).putExtra(HomeActivity.EXTRA_BALL_ACTION, a.id));
        }
    }

    static Intent homeIntent(Context ctx) {
        return new Intent(ctx, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        final WindowManager wm = getSystemService(WindowManager.class);
        int size = Ui.dp(this, 44);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-start gravity, lp.x and lp.y are offsets from the screen's top-left, starting
        // 120dp down.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        lp.y = Ui.dp(this, 120);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xCCFFFFFF);
        dot.setStroke(Ui.dp(this, 2), 0x55000000);
        ball = new View(this);
        ball.setBackground(dot);
        ball.setContentDescription("小白点");
        // Holds the raw touch x and y and the window's x and y at the moment of the press.
        final float[] down = new float[4];
        final int slop = Ui.dp(this, 6);
        ball.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getRawX(); down[1] = e.getRawY(); down[2] = lp.x; down[3] = lp.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The window follows the finger's offset, e.g. a press at rawX 100 with lp.x
                    // 0, then a move to 160, gives lp.x 60.
                    lp.x = (int) (down[2] + e.getRawX() - down[0]);
                    lp.y = (int) (down[3] + e.getRawY() - down[1]);
                    wm.updateViewLayout(ball, lp);
                    return true;
                case MotionEvent.ACTION_UP:
                    // It counts as a tap only when the release is within the 6dp slop of the press
                    // on both axes; a drag that ends back near its start also counts.
                    if (Math.abs(e.getRawX() - down[0]) < slop && Math.abs(e.getRawY() - down[1]) < slop) {
                        performAction(this, new BallAction(QuasanorApp.instance.configs.current().ballAction));
                    }
                    return true;
                default:
                    return false;
            }
        });
        try {
            wm.addView(ball, lp);
        } catch (RuntimeException e) {
            android.util.Log.w("QuasanorBall", "悬浮球加不上", e);
            // ball is cleared so onDestroy does not try to remove a view that was never added.
            ball = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (ball != null) getSystemService(WindowManager.class).removeView(ball);
        ball = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
