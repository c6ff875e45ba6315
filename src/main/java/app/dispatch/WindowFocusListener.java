package app.dispatch;

import android.view.ViewTreeObserver;

/** Code 0: notes in flags[0] that the window got focus at least once. */
public class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final boolean[] flags;
    public final int code;

    public WindowFocusListener(boolean[] flags, int code) {
        this.flags = flags;
        this.code = code;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) flags[0] = true;
    }
}
