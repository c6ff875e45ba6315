package net;

public interface ValueCallback {
}
