package quasanor.launcher;

public class ClockState {
}
