package widget;

public class FolderPanel {
}
