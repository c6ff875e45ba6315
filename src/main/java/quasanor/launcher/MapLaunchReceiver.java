package quasanor.launcher;

public class MapLaunchReceiver {
}
