/*
 * Captures 16 kHz mono 16-bit audio on a daemon thread and passes each chunk, with its level, to a
 * LyricCache sink. loop() tries the three capture sources in order and keeps the first that
 * initializes. During the first 1.5 s it records the loudest level and derives a gain, which
 * gainAndLevel applies to every later frame in place. stop() only clears running. The loop ends
 * after its current read and releases the recorder. The thread field lets a newer start() take
 * over from a loop that has not yet finished.
 */
package voice;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.dispatch.LyricCache;

/** Reads the microphone on its own thread and hands 20 ms frames with their level to the sink. */
public final class VoiceRecorder {
    /**
     * Index i names SOURCES[i]; modeIndex points into both arrays.
     */
    public static final String[] modeNames = {"语音识别", "普通麦克风", "通话降噪"};
    static final int[] SOURCES = {MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION};
    public final int sampleRate = 16000;
    public int modeIndex;
    public String lastMic = "";
    /** Loudest level in the first 1.5 s after opening; NaN until measured. */
    public double openPeakDb = Double.NaN;
    public String note = "";
    public double boostDb;
    public volatile boolean running;
    public long frameCount;
    public String error;
    public volatile Thread thread;

    public synchronized void start(LyricCache sink) {
        if (running) return;
        running = true;
        thread = new Thread(() -> loop(sink), "voice-mic");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    void loop(LyricCache sink) {
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = null;
        for (int i = 0; i < SOURCES.length && rec == null; i++) {
            try {
                AudioRecord r = new AudioRecord(SOURCES[i], sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400));
                if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                    rec = r;
                    modeIndex = i;
                } else {
                    r.release();
                }
            } catch (RuntimeException e) {
                // Keeps the latest failure message and moves on to the next source.
                error = e.getMessage();
            }
        }
        if (rec == null) {
            if (error == null) error = "每种方式都打不开";
            running = false;
            return;
        }
        // Clears messages left by sources that failed before this one opened.
        error = null;
        rec.startRecording();
        AudioDeviceInfo dev = rec.getRoutedDevice();
        lastMic = dev == null ? "系统默认麦克风" : dev.getProductName() + "（类型 " + dev.getType() + "）";
        long openedAt = System.currentTimeMillis();
        double peak = -120;
        boolean measured = false;
        // 640 bytes hold 320 16-bit samples, which is 20 ms at 16000 Hz.
        byte[] buf = new byte[640];
        try {
            // After stop() and a quick start(), thread points at the new loop, so this older loop
            // exits even though running is true again.
            while (running && thread == Thread.currentThread()) {
                int n = rec.read(buf, 0, buf.length);
                // Zero bytes just retries; a negative count is an AudioRecord error code and ends
                // the loop.
                if (n <= 0) {
                    if (n < 0) error = "读麦克风出错 " + n;
                    if (n < 0) break;
                    continue;
                }
                // Copied because buf is reused by the next read while the sink keeps the frame.
                byte[] frame = java.util.Arrays.copyOf(buf, n);
                double db = gainAndLevel(frame);
                frameCount++;
                if (!measured) {
                    peak = Math.max(peak, db);
                    if (System.currentTimeMillis() - openedAt >= 1500) {
                        measured = true;
                        openPeakDb = peak;
                        // A very quiet start gets up to 18 dB of gain.
                        boostDb = peak <= -100 ? 0 : Math.max(0, Math.min(18, -30 - peak));
                        note = peak <= -100 ? "麦克风可能被占用或静音" : "";
                    }
                }
                sink.appendAudio(frame, db);
            }
        } finally {
            rec.stop();
            rec.release();
            // Only the loop that still owns thread clears running, so an older loop ending late
            // does not stop a newer one.
            if (thread == Thread.currentThread()) running = false;
        }
    }

    /** Applies boostDb to the 16-bit samples in place and returns the frame's peak in dBFS. */
    double gainAndLevel(byte[] f) {
        // Converts dB to an amplitude factor: 0 dB gives 1, 6 dB about 2.0, 18 dB about 7.94.
        double gain = Math.pow(10, boostDb / 20);
        int max = 0;
        for (int i = 0; i + 1 < f.length; i += 2) {
            // Little-endian sample: the low byte is masked, the high byte is shifted, and the
            // short cast restores the sign.
            int s = (short) ((f[i] & 0xff) | (f[i + 1] << 8));
            if (gain != 1) {
                // Clamped to the 16-bit range so loud samples saturate instead of wrapping around.
                s = (int) Math.max(-32768, Math.min(32767, s * gain));
                f[i] = (byte) s;
                f[i + 1] = (byte) (s >> 8);
            }
            max = Math.max(max, Math.abs(s));
        }
        // Peak relative to full scale: a peak of 3277 gives 20·log10(0.1) = -20 dBFS, and an
        // all-zero frame returns the -120 floor.
        return max == 0 ? -120 : 20 * Math.log10(max / 32768.0);
    }

    public String status() {
        if (running) return "麦克风开着，收了 " + frameCount + " 帧";
        return error != null ? "麦克风打不开：" + error : "麦克风关着";
    }
}
