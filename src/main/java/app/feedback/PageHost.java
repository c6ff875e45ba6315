package app.feedback;

public class PageHost {
}
