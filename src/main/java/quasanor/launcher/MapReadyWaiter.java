package quasanor.launcher;

public class MapReadyWaiter {
}
