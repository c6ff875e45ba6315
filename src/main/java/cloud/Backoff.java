package cloud;

/** Pause after a rejected token: requests with the stored token wait until nextAllowedAt. */
public final class Backoff {
    public volatile long delayMs;
    /** SystemClock.elapsedRealtime() before which the stored token is not sent. */
    public volatile long nextAllowedAt;

    public void reset() {
        delayMs = 0L;
        nextAllowedAt = 0L;
    }
}
