package app.dispatch;

import android.app.Activity;
import android.view.View;

import quasanor.launcher.TaskCallback;

/**
 * Code 0 (DisplayFlagPolicy.watchWindowFocus, 3 s later): stops listening; when the window never
 * got focus, reports it and asks for focus again.
 */
public class DelayedShowRunnable implements Runnable {
    public final View decor;
    public final WindowFocusListener listener;
    public final Activity activity;
    public final boolean[] focused;
    public final TaskCallback log;
    public final int code;

    public DelayedShowRunnable(View decor, WindowFocusListener listener, Activity activity,
                               boolean[] focused, TaskCallback log, int code) {
        this.decor = decor;
        this.listener = listener;
        this.activity = activity;
        this.focused = focused;
        this.log = log;
        this.code = code;
    }

    @Override
    public void run() {
        try {
            decor.getViewTreeObserver().removeOnWindowFocusChangeListener(listener);
        } catch (Throwable ignored) {}
        if (focused[0] || decor.hasWindowFocus()) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (log != null) log.log(activity.getClass().getSimpleName() + " 的窗口 3 秒没拿到焦点");
        decor.requestFocus();
    }
}
