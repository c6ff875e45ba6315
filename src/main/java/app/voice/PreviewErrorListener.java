package app.voice;

import android.media.MediaPlayer;

import app.feedback.PageTask;
import voice.VoiceAssistant;

/** Code 1: the voice sample could not play; the player is freed and the page told. */
public class PreviewErrorListener implements MediaPlayer.OnErrorListener {
    public final int code;
    public final VoiceAssistant assistant;
    public final PageTask onError;

    public PreviewErrorListener(int code, VoiceAssistant assistant, PageTask onError) {
        this.code = code;
        this.assistant = assistant;
        this.onError = onError;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (assistant.previewPlayer == mp) assistant.stopPreview();
        else mp.release();
        onError.run();
        return true;
    }
}
