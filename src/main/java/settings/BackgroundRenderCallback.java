package settings;

public class BackgroundRenderCallback {
}
