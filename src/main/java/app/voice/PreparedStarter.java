package app.voice;

import android.media.MediaPlayer;

/** Starts a voice sample as soon as it is ready. */
public class PreparedStarter implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
