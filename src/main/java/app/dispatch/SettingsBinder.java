package app.dispatch;

public class SettingsBinder {
}
