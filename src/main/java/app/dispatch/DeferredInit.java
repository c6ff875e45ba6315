package app.dispatch;

public class DeferredInit {
}
