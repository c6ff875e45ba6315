package panel;

public class ScreenInfo {
}
