package quasanor.launcher;

public class BuildInfo {
}
