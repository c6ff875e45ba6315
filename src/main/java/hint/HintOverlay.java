/*
 * Shows a short text hint as a panel window attached to the current activity, and falls back to a
 * toast while the window has no token. One static TextView, its window manager and a single
 * delayed hide task on the main handler are shared across calls. Each show therefore either reuses
 * or replaces the previous hint and restarts its timer.
 */
package hint;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import app.dispatch.TaskRunner;

/** A short hint shown over the home window; TaskRunner 27 hides it. */
public class HintOverlay {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable hideTask = new TaskRunner(27);
    public static String message;
    public static TextView view;
    public static WindowManager windowManager;

    /** Shows msg for 3 s (6 s when long), replacing a hint still on screen. */
    public static void show(Activity activity, String msg, boolean longer) {
        // Cancel the pending hide first, so an earlier hint's timer cannot remove this new one
        // early.
        handler.removeCallbacks(hideTask);
        // A hint shown through another activity's window manager is hidden now, so the new hint
        // attaches to the current activity.
        if (view != null && windowManager != activity.getWindowManager()) hideTask.run();
        message = msg;
        // A view is built only when none is showing; otherwise the existing view just gets new
        // text and a fresh timer below.
        if (view == null) {
            if (activity.getWindow().getDecorView().getWindowToken() == null) {
                // Not on screen yet: a plain toast carries the hint.
                android.widget.Toast.makeText(activity, msg, longer ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
                // A toast leaves no overlay behind, so message is cleared and no hide is
                // scheduled.
                message = null;
                return;
            }
            TextView tv = new TextView(activity);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(16);
            tv.setPadding(32, 20, 32, 20);
            tv.setBackgroundColor(0xCC222222);
            // A panel window that neither takes focus nor receives touches, so the hint never
            // takes input from the activity below it.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            // The panel hangs off the activity window's token, which is why the token check above
            // must pass first.
            lp.token = activity.getWindow().getDecorView().getWindowToken();
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.y = 120;
            windowManager = activity.getWindowManager();
            windowManager.addView(tv, lp);
            view = tv;
        }
        view.setText(msg);
        // The delay counts from the latest show, so repeated shows keep extending the hint.
        handler.postDelayed(hideTask, longer ? 6000 : 3000);
    }
}
