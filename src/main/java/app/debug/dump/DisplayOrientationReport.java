package app.debug.dump;

public class DisplayOrientationReport {
}
