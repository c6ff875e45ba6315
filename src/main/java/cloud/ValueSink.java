package cloud;

/** Receives a value handed back to the main thread (TaskRunnable 3). */
public interface ValueSink {
    void accept(Object value);
}
