package window;

public class WindowEntry {
}
