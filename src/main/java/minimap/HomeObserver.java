/*
 * Registers itself for one settings URI only while active, and runs the given callback on each
 * change via the handler passed in. Turning it on also runs the callback once right away, so the
 * caller sees the current value. setActive ignores repeated calls with the same state, so register
 * and unregister calls pair up.
 */
package minimap;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/** Watches one settings value for the home while it is active and runs onChange on the main thread. */
public class HomeObserver extends ContentObserver {
    public final ContentResolver resolver;
    public final Uri uri;
    public final Runnable onChange;
    public boolean active;

    public HomeObserver(ContentResolver resolver, Handler handler, Uri uri, Runnable onChange) {
        super(handler);
        this.resolver = resolver;
        this.uri = uri;
        this.onChange = onChange;
    }

    public void setActive(boolean on) {
        if (on == active) return;
        active = on;
        if (on) {
            // Passing false means only this exact URI is reported, not URIs beneath it.
            resolver.registerContentObserver(uri, false, this);
            onChange.run();
        } else resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange.run();
    }
}
