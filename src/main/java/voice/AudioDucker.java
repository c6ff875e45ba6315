/*
 * Lowers other audio around assistant speech, choosing the way anew on each duck call. If
 * playersReadable finds a privileged route, it saves the music volume and sets it to a fifth;
 * otherwise it holds a transient may-duck focus request. restore undoes whichever was done and
 * resets both markers, and both methods are synchronized.
 */
package voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import app.dispatch.LyricCache;
import shell.IPrivService;
import shizuku.ShizukuBridge;

/**
 * Makes other audio quieter while the assistant talks: with the privileged service and a readable
 * player list, music goes straight to 20 %; otherwise other apps are asked through audio focus.
 */
public final class AudioDucker {
    public final AudioManager audio;
    public boolean canDuckDirectly;
    /**
     * A value of -1 means nothing is saved; 0 or more means the music stream is currently lowered.
     */
    public int savedVolume = -1;
    public AudioFocusRequest focus;

    public AudioDucker(Context ctx) {
        audio = ctx.getSystemService(AudioManager.class);
        canDuckDirectly = playersReadable();
    }

    public synchronized void duck() {
        canDuckDirectly = playersReadable();
        if (canDuckDirectly && savedVolume < 0) {
            savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // For example, volume 15 becomes round(3.0) = 3, and volume 2 becomes round(0.4) = 0.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(savedVolume * 0.2f), 0);
        } else if (!canDuckDirectly && focus == null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build();
            audio.requestAudioFocus(focus);
        }
    }

    public synchronized void restore() {
        if (savedVolume >= 0) audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        savedVolume = -1;
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        focus = null;
    }

    boolean playersReadable() {
        try {
            LyricCache svc = ShizukuBridge.getActiveService();
            if (svc == null) return false;
            // Kind 3 reads the framework's playback list directly, while kind 1 asks the Shizuku
            // service; any exception means no direct ducking.
            if (svc.kind == 3) return audio.getActivePlaybackConfigurations() != null;
            return ((IPrivService) svc.store).dumpPlayers() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
