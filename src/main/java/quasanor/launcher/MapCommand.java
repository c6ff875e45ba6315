package quasanor.launcher;

public class MapCommand {
}
