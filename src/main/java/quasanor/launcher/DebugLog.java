package quasanor.launcher;

public class DebugLog {
}
