package app.feedback;

public class RunnableClick {
}
