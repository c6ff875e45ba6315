package audio;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/** One cloud speech session: PCM frames wait here until the uploader sends them. */
public final class AudioChannel {
    public final String session = UUID.randomUUID().toString();
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public int sampleRate;
    /** Number of the next chunk sent. */
    public int seq;

    public synchronized void write(int sampleRate, byte[] data) {
        this.sampleRate = sampleRate;
        buffer.write(data, 0, data.length);
    }

    /** Takes everything buffered so far. */
    public synchronized byte[] drain() {
        byte[] b = buffer.toByteArray();
        buffer.reset();
        return b;
    }
}
