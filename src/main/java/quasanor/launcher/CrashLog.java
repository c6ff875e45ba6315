package quasanor.launcher;

public class CrashLog {
}
