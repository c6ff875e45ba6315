package app.feedback;

public class AutoRunClick {
}
