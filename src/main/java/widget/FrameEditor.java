package widget;

public class FrameEditor {
}
