package web;

import util.RequestTracker;

/** The server data's generation; state is the last outcome, for the log. */
public final class WebClient {
    public final RequestTracker tracker = new RequestTracker();
    public volatile String state = "空闲";

    /** Starts a new generation of the server data. */
    public void reset() {
        tracker.generation++;
        state = "已重置";
    }
}
