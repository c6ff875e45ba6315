/*
 * Ends a voice preview on completion. The assistant's current preview player is stopped through
 * stopPreview, and any other finished player is released directly.
 */
package app.voice;

import android.media.MediaPlayer;

import voice.VoiceAssistant;

/** Code 1: the voice sample finished; the assistant frees its preview player. */
public class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoiceAssistant assistant;
    public final int code;

    public PreviewCompletionListener(VoiceAssistant assistant, int code) {
        this.assistant = assistant;
        this.code = code;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (assistant.previewPlayer == mp) assistant.stopPreview();
        else mp.release();
    }
}
