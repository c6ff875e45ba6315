/*
 * Queues text for Android text-to-speech and speaks it on its own daemon handler thread. prepare()
 * creates the engine under the object lock and blocks on a one-shot latch until onInit reports a
 * status. onInit then switches to the handler thread, picks the Chinese locale and flushes any
 * text that arrived early. speak() only posts onto that thread, so the queue is read and written
 * there alone. status() turns the shared fields into a readable message.
 */
package voice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The speech (TTS) side; prepare() runs on a worker (TaskRunnable 28), speaking on its own thread. */
public final class VoiceEngine implements TextToSpeech.OnInitListener {
    public final Context context;
    public final Handler handler;
    /**
     * Touched only inside runnables posted to handler (speak and onInit), so it needs no lock.
     */
    public final ArrayList<String> queue = new ArrayList<>();
    /**
     * Counted down once per onInit call; once it reaches zero every later await returns at once.
     */
    public final CountDownLatch ready = new CountDownLatch(1);
    public TextToSpeech tts;
    /** TextToSpeech.SUCCESS / ERROR once the engine answered; 1 before. */
    public volatile int initStatus = 1;
    public boolean chinese;
    public int spoken;
    public String lastError;

    public VoiceEngine(Context ctx) {
        context = ctx;
        HandlerThread t = new HandlerThread("voice-tts");
        t.setDaemon(true);
        t.start();
        handler = new Handler(t.getLooper());
    }

    /** Starts the engine and waits (at most 5 s) until it answers. */
    public void prepare() {
        synchronized (this) {
            try {
                // The null check makes repeated prepare() calls reuse one engine instead of
                // building another.
                if (tts == null) tts = new TextToSpeech(context, this);
            } catch (RuntimeException e) {
                lastError = "引擎没建起来：" + e.getMessage();
                // Reports the failure through the normal callback so the latch is released and the
                // await below returns immediately instead of after 5 s.
                onInit(TextToSpeech.ERROR);
            }
        }
        try {
            // The timeout result is ignored: on timeout prepare() returns with initStatus still 1,
            // which status() reports as still starting.
            ready.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onInit(int status) {
        // Written before countDown so a thread released from await already sees the status.
        initStatus = status;
        ready.countDown();
        handler.post(() -> {
            // prepare() holds the lock until tts is assigned.
            synchronized (this) {
                // setLanguage returns LANG_AVAILABLE (0) or a higher country or variant match when
                // the locale is usable, and a negative value when data is missing or the language
                // is unsupported.
                if (status == TextToSpeech.SUCCESS) chinese = tts.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE;
            }
            flush();
        });
    }

    public void speak(String text) {
        handler.post(() -> {
            queue.add(text);
            flush();
        });
    }

    /** Speaks what waited for the engine (runs on handler). */
    public void flush() {
        // Until the engine reports SUCCESS, text stays queued; onInit calls flush again once it
        // has answered.
        if (initStatus != TextToSpeech.SUCCESS) return;
        while (!queue.isEmpty()) {
            String text = queue.remove(0);
            // QUEUE_ADD appends behind whatever is still being spoken; only accepted sentences are
            // counted.
            if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, "va" + spoken) == TextToSpeech.SUCCESS) spoken++;
            else lastError = "上一句没念出来：" + text;
        }
    }

    public String status() {
        // The checks run in order: no engine and no answer means prepare() never ran; an engine
        // with no answer means it is still starting; then failure, language, last error and the
        // count.
        if (tts == null && initStatus == 1) return "播报还没准备";
        if (initStatus == 1) return "播报引擎正在启动";
        if (initStatus != TextToSpeech.SUCCESS) return "播报引擎起不来" + (lastError != null ? "（" + lastError + "）" : "");
        String name = tts.getDefaultEngine();
        if (!chinese) return "引擎 " + name + " 不会说中文";
        if (lastError != null) return "引擎 " + name + "，" + lastError;
        return "引擎 " + name + "，念过 " + spoken + " 句";
    }
}
