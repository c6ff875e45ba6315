package app.dispatch;

public class PageController {
}
