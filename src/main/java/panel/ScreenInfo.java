package panel;

/** Display the home screen runs on. */
public class ScreenInfo {
    public static int screenId = android.view.Display.DEFAULT_DISPLAY;
}
