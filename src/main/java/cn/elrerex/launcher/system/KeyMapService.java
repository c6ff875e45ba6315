package cn.elrerex.launcher.system;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.dispatch.TaskRunner;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import media.KeyLog;
import media.KeySourceMonitor;
import media.SourceEvent;
import minimap.AccessibilityHelper;

/**
 * 按键映射服务（无障碍）：看到的按键记进按键日志和按键来源页；窗口一变就查悬浮地图有没有被挡
 * （TaskRunner 28）。
 */
public class KeyMapService extends AccessibilityService {
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final Runnable windowCheck = new TaskRunner(28), inputClock = new TaskRunner(21);

    public static boolean isConnected() {
        return AccessibilityHelper.service != null;
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityHelper.service = this;
        handler.post(windowCheck);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int t = event.getEventType();
        if (t == AccessibilityEvent.TYPE_WINDOWS_CHANGED || t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Bursts of window changes are checked once, 300 ms after the last.
            handler.removeCallbacks(windowCheck);
            handler.postDelayed(windowCheck, 300);
        }
        // 主页键「回到野菜桌面」: the home key brought up another home app, so the launcher comes back to the front.
        CharSequence pkg = event.getPackageName();
        if (t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg != null && !getPackageName().contentEquals(pkg)
                && "launcher".equals(QuasanorApp.instance.configs.current().homeKey)
                && !getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg.toString()), 0).isEmpty()) {
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        handler.post(inputClock);
        String name = KeyEvent.keyCodeToString(event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            KeyLog.add(this, name + " 扫描码 " + event.getScanCode() + " 设备 " + event.getDeviceId());
            if (KeySourceMonitor.page != null) KeySourceMonitor.add(new SourceEvent(2, "ax", name,
                    event.toString(), "按键映射服务 · " + name, "ax|" + name));
        }
        // Keys are only watched, never swallowed.
        return false;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (AccessibilityHelper.service == this) AccessibilityHelper.service = null;
        handler.removeCallbacks(windowCheck);
        super.onDestroy();
    }
}
