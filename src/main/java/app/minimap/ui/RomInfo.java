package app.minimap.ui;

public class RomInfo {
}
