package minimap;

public class AccessibilityHelper {
}
