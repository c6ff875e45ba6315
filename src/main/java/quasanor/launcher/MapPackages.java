package quasanor.launcher;

public class MapPackages {
}
