package app.dispatch;

/** 界面上的一个回调（如 LauncherModel 有新提示时）。 */
public interface UiCallback {
    void run();
}
