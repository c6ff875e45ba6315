package app.dispatch;

public class ForwarderKey {
}
