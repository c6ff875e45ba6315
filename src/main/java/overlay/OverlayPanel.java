package overlay;

public class OverlayPanel {
}
