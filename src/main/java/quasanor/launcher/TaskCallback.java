package quasanor.launcher;

/** Receives a line about a task or window (e.g. a window that never got focus). */
public interface TaskCallback {
    void log(String msg);
}
