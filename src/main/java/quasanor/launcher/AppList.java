package quasanor.launcher;

public class AppList {
}
