package panel;

public interface PanelCallback {
}
