package quasanor.launcher;

public class MapQuery {
}
