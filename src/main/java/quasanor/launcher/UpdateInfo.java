package quasanor.launcher;

public class UpdateInfo {
}
