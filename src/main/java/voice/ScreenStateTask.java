package voice;

import app.dispatch.ActionReceiver;

/** Code 1: the screen went on (wake listening resumes) or off (the microphone closes). */
public final class ScreenStateTask implements Runnable {
    public final ActionReceiver receiver;
    public final boolean on;
    public final int code;

    public ScreenStateTask(ActionReceiver receiver, boolean on, int code) {
        this.receiver = receiver;
        this.on = on;
        this.code = code;
    }

    @Override
    public void run() {
        VoiceAssistant va = (VoiceAssistant) receiver.target;
        va.screenOn = on;
        if (on) va.startWake();
        else va.stopListening("屏幕关了");
    }
}
