package app.dispatch;

public class BackgroundJob {
}
