package util;

/** Counts changes of fetched data: each live answer that differs from the cached one raises generation. */
public final class RequestTracker {
    public volatile int generation;
}
