package window;

public class FloatingMaps {
}
