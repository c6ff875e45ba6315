package widget;

public class GraphicsPanel {
}
