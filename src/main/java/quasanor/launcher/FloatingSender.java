package quasanor.launcher;

public class FloatingSender {
}
