package quasanor.launcher;

public interface NavCallback {
}
