package overlay;

public class OverlayStrip {
}
