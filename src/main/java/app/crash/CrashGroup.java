package app.crash;

public class CrashGroup {
}
