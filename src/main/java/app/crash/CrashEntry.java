package app.crash;

public class CrashEntry {
}
