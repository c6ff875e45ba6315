package quasanor.launcher;

public class SingingStatus {
}
