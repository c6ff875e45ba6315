package voice;

/** One microphone frame with its level (dBFS) and its number in the stream. */
public final class AudioFrame {
    public final int seq;
    public final byte[] data;
    public final double vol;

    public AudioFrame(int seq, byte[] data, double vol) {
        this.seq = seq;
        this.data = data;
        this.vol = vol;
    }
}
