package quasanor.launcher;

public interface TaskCallback {
}
