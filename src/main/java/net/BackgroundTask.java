package net;

import java.io.IOException;

import org.json.JSONException;

/** Work that runs on a worker thread; its result goes back to the caller's callback. */
public interface BackgroundTask {
    Object run() throws IOException, JSONException;
}
