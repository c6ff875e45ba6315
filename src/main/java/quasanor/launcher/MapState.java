package quasanor.launcher;

public class MapState {
}
