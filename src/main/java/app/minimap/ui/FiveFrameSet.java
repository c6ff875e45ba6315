package app.minimap.ui;

public class FiveFrameSet {
}
