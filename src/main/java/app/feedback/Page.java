package app.feedback;

public class Page {
}
