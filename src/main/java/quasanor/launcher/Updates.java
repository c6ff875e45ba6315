package quasanor.launcher;

public class Updates {
}
