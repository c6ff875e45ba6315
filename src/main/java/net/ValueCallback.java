package net;

import cloud.ValueSink;

/** Success path of a background request; delivered on the main thread. */
public interface ValueCallback extends ValueSink {
}
