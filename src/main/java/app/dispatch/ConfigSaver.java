package app.dispatch;

public class ConfigSaver {
}
