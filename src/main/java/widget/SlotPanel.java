package widget;

public class SlotPanel {
}
