package app.feedback;

public class ValueListener {
}
