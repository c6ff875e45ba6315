package app.dispatch;

import java.io.IOException;

import audio.AudioChannel;
import util.FrameUploader;
import voice.VoiceAssistant;

/** Code 29: upload the channel's buffered audio, hand the answer to the assistant, free the uploader. */
public final class BackgroundJob implements Runnable {
    public final int code;
    public final FrameUploader uploader;
    public final AudioChannel channel;

    public BackgroundJob(int code, FrameUploader uploader, AudioChannel channel) {
        this.code = code;
        this.uploader = uploader;
        this.channel = channel;
    }

    @Override
    public void run() {
        VoiceAssistant assistant = VoiceAssistant.instance;
        try {
            assistant.onAnswer(uploader.upload(channel, false));
        } catch (IOException | RuntimeException e) {
            assistant.log.add("语音上传失败：" + e.getMessage());
        } finally {
            uploader.busy.set(false);
        }
    }
}
