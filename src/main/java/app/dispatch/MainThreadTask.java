package app.dispatch;

import voice.VoiceAssistant;

/** Code 10: a new microphone level from the audio sink (a LyricCache over the assistant) on the main thread. */
public final class MainThreadTask implements Runnable {
    public final LyricCache sink;
    public final int value;
    public final int code;

    public MainThreadTask(LyricCache sink, int value, int code) {
        this.sink = sink;
        this.value = value;
        this.code = code;
    }

    @Override
    public void run() {
        ((VoiceAssistant) sink.store).onLevel(value);
    }
}
