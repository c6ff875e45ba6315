package minimap;

public class FloatLog {
}
