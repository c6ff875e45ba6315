package app.feedback;

public class KeepScreenListener {
}
