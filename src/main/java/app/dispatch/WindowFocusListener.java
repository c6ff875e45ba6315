package app.dispatch;

public class WindowFocusListener implements android.view.ViewTreeObserver.OnWindowFocusChangeListener{
}
