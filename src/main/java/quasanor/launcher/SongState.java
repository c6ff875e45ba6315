package quasanor.launcher;

public class SongState {
}
