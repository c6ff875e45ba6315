package minimap;

public class WindowWatchdog {
}
