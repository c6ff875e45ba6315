package overlay;

public class OverlayCard {
}
