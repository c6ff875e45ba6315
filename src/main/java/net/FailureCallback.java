package net;

public interface FailureCallback {
}
