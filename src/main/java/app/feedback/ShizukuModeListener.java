package app.feedback;

public class ShizukuModeListener {
}
