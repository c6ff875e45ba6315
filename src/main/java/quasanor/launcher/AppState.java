package quasanor.launcher;

public class AppState {
}
