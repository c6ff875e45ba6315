package minimap;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import cn.elrerex.launcher.system.KeyMapService;

/** The connected key-map (accessibility) service, and window lookups through it. */
public class AccessibilityHelper {
    /** Set while the service is connected, null otherwise. */
    public static volatile KeyMapService service;

    /** Package of the window's content, or null when the window has no readable root. */
    public static String packageOf(AccessibilityWindowInfo w) {
        AccessibilityNodeInfo root;
        try {
            root = w.getRoot();
        } catch (RuntimeException e) {
            return null;
        }
        if (root == null) return null;
        CharSequence p = root.getPackageName();
        return p == null ? null : p.toString();
    }
}
