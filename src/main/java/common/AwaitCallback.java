package common;

import android.content.Context;

import quasanor.launcher.MapCommand;
import quasanor.launcher.MapLaunchReceiver;

/**
 * Kind 8: the map is ready; send the 10036 search whose answer the waiting MapLaunchReceiver
 * catches. Does nothing once the receiver has finished.
 */
public final class AwaitCallback implements Runnable {
    public final int kind;
    public final MapLaunchReceiver catcher;
    public final Context context;
    public final String dest;
    public final String pkg;

    public AwaitCallback(int kind, MapLaunchReceiver catcher, Context ctx, String dest, String pkg) {
        if (kind != 8) throw new IllegalArgumentException("AwaitCallback " + kind);
        this.kind = kind;
        this.catcher = catcher;
        this.context = ctx;
        this.dest = dest;
        this.pkg = pkg;
    }

    @Override
    public void run() {
        if (!catcher.done) new MapCommand(context, pkg, dest, 0).run();
    }
}
