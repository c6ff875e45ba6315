/*
 * Connects one media browser to the media service of the SingingStatus package and follows its
 * session. connect runs on the main handler, builds a browser for the first matching service, arms
 * a 10 s timeout and connects. Once connected, a controller is registered with the shared
 * callback, and each metadata or playback change reaches SingingStatus through publish. Failure,
 * suspension, session end and timeout all call stop.
 */
package media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import java.util.List;

import app.dispatch.TaskRunner;
import quasanor.launcher.SingingStatus;

/** Connection to the ECARX media center's media browser service (TaskRunner 20 tears it down). */
public final class MediaWatcher {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static MediaBrowser browser;
    public static MediaController controller;
    public static MediaMetadata metadata;
    public static Context context;
    /**
     * Fires only if onConnected has not removed it within 10 s of connect.
     */
    public static final Runnable connectTimeout = () -> {
        SingingStatus.get().note("连接超时");
        stop();
    };
    public static final MediaController.Callback callback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata m) {
            metadata = m;
            publish();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            publish();
        }

        @Override
        public void onSessionDestroyed() {
            SingingStatus.get().note("媒体中心会话结束了");
            stop();
        }
    };

    public static void start(Context ctx) {
        // Falls back to the given context when it has no application context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Posting makes connect run on the main handler, the same thread as the callbacks here.
        handler.post(MediaWatcher::connect);
    }

    static void connect() {
        // While a browser exists, further starts do nothing.
        if (browser != null) return;
        Intent i = new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(SingingStatus.PACKAGE);
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(i, 0);
        if (found == null || found.isEmpty()) {
            SingingStatus.get().note("媒体中心没有媒体浏览服务");
            return;
        }
        // Uses the first service the package manager returns for the package.
        ComponentName cn = new ComponentName(SingingStatus.PACKAGE, found.get(0).serviceInfo.name);
        browser = new MediaBrowser(context, cn, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                handler.removeCallbacks(connectTimeout);
                // Ignores a connection that arrives after browser was set to null.
                if (browser == null) return;
                controller = new MediaController(context, browser.getSessionToken());
                // Controller callbacks are delivered on the main handler, so metadata is only
                // written on that thread.
                controller.registerCallback(callback, handler);
                // Takes the current metadata now, since the callback only reports later changes.
                metadata = controller.getMetadata();
                SingingStatus.get().connection = 1;
                SingingStatus.get().note("连上了");
                publish();
            }

            @Override
            public void onConnectionFailed() {
                SingingStatus.get().note("连接被拒绝");
                stop();
            }

            @Override
            public void onConnectionSuspended() {
                SingingStatus.get().note("连接断了");
                stop();
            }
        }, null);
        // The timeout is armed before connect, so even an immediate reply can cancel it.
        handler.postDelayed(connectTimeout, 10000);
        browser.connect();
    }

    static void publish() {
        MediaController c = controller;
        // Nothing is published before a controller exists; the playback state is read fresh each
        // time.
        if (c != null) SingingStatus.get().update(context, metadata, c.getPlaybackState());
    }

    public static void stop() {
        // Both steps are posted, so stop can be called from any thread. They run in order on the
        // main thread, after work already queued there.
        handler.post(() -> {
            if (controller != null) controller.unregisterCallback(callback);
            SingingStatus.get().connection = 0;
            SingingStatus.get().redraw();
        });
        handler.post(new TaskRunner(20));
    }
}
