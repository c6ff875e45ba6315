package quasanor.launcher;

public class MediaSession {
}
