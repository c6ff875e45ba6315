package media;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import app.dispatch.TaskRunner;
import panel.PanelEntry;

/** Panels that show media data; trigger() refreshes them all on the main thread (TaskRunner 18/19). */
public final class PanelRefresher {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArrayList<PanelEntry> entries = new CopyOnWriteArrayList<>();

    /** Callable from any thread. */
    public static void trigger() {
        new TaskRunner(18).run();
    }
}
