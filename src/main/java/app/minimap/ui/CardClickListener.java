/*
 * Handles taps on the now-playing card's buttons by index. The cover opens the current player's
 * own activity, else its launch intent, else any music app. The other buttons drive the current
 * media session's transport controls, and send media key events when no session is readable. The
 * session is fetched from the app-wide MediaSession on every tap.
 */
package app.minimap.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import cn.elrerex.launcher.QuasanorApp;
import quasanor.launcher.MediaSession;

/** Card buttons: 0 cover opens the player, 1 play/pause, 2 previous, 3 next. */
public class CardClickListener implements View.OnClickListener {
    public final PlayerCardView card;
    public final int index;

    public CardClickListener(PlayerCardView card, int index) {
        this.card = card;
        this.index = index;
        // The cover listener is made once per card: it binds the card to the session.
        MediaSession media = QuasanorApp.instance != null ? QuasanorApp.instance.media : null;
        if (index == 0 && media != null) media.bind(card);
    }

    @Override
    public void onClick(View v) {
        Context ctx = v.getContext();
        MediaSession media = QuasanorApp.instance != null ? QuasanorApp.instance.media : null;
        MediaController c = media != null ? media.current() : null;
        if (index == 0) {
            try {
                // The session's own activity is tried first; a cancelled PendingIntent falls
                // through to the launch intents below.
                PendingIntent pi = c != null ? c.getSessionActivity() : null;
                if (pi != null) {
                    pi.send();
                    return;
                }
            } catch (PendingIntent.CanceledException ignored) {
            }
            Intent launch = c != null ? ctx.getPackageManager().getLaunchIntentForPackage(c.getPackageName()) : null;
            // With no session, or when its package has no launcher entry, this opens the main
            // activity of whatever app handles the music category.
            if (launch == null) launch = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
            try {
                // NEW_TASK is added because the view's context need not be an activity; a
                // RuntimeException such as a missing handler is swallowed.
                ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // Any index other than 0, 1 and 2 acts as next, both here and in the key fallback.
        if (c != null) {
            MediaController.TransportControls t = c.getTransportControls();
            if (index == 1) {
                // Play/pause toggles on the state the session reports at the moment of the tap.
                if (MediaSession.isPlaying(c)) t.pause();
                else t.play();
            } else if (index == 2) t.skipToPrevious();
            else t.skipToNext();
            return;
        }
        // No session readable: send the media key to whoever holds media focus.
        int code = index == 1 ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                : index == 2 ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_NEXT;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        long now = SystemClock.uptimeMillis();
        // The down and up events share one timestamp and code, so together they form a single
        // press.
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }
}
