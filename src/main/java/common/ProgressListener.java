package common;

/** Download progress, on the main thread; total is 0 when unknown. */
public interface ProgressListener {
    void onProgress(long done, long total);
}
