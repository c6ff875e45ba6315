package app.feedback;

public class PageTask {
}
