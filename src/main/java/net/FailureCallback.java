package net;

/** Failure path of a background request; delivered on the main thread. */
public interface FailureCallback {
    void onError(String msg, Exception e);
}
