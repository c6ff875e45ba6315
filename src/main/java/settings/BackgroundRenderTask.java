package settings;

public class BackgroundRenderTask {
}
