package net;

public interface BackgroundTask {
}
