package app.feedback;

public class SystemLinkClick {
}
