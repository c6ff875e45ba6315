package app.feedback;

public class ActionHandler {
}
