package overlay;

public class DockTile {
}
