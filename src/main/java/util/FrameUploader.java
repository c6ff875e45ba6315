package util;

import android.util.Base64;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import audio.AudioChannel;
import cn.elrerex.launcher.QuasanorApp;
import net.Http;

/** Sends buffered voice audio to the cloud speech service, one chunk at a time (BackgroundJob 29). */
public final class FrameUploader {
    public final AtomicBoolean busy = new AtomicBoolean();
    /** Frames handed to the channel so far. */
    public int count;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-upload");
        t.setDaemon(true);
        return t;
    });

    /** POST /voice/stream {session, seq, rate, pcm (base64), last}; voice is the chosen cloud voice; the answer may carry wake, text, reply and the reply's audio. */
    public JSONObject upload(AudioChannel ch, boolean last) throws IOException {
        byte[] pcm = ch.drain();
        if (pcm.length == 0 && !last) return new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("session", ch.session).put("seq", ch.seq++).put("rate", ch.sampleRate)
                    .put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP)).put("last", last)
                    .put("voice", QuasanorApp.instance.configs.current().voiceId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String token = QuasanorApp.instance.account.get("token");
        return Http.request("POST", "/voice/stream", body, token);
    }
}
