package app.dispatch;

public class DefaultLauncherListener {
}
