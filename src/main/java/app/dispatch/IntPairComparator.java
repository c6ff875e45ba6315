package app.dispatch;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Comparator;

/** Code 21: accessibility windows top first (layer descending, then id). */
public class IntPairComparator implements Comparator<AccessibilityWindowInfo> {
    public final int code;

    public IntPairComparator(int code) {
        this.code = code;
    }

    @Override
    public int compare(AccessibilityWindowInfo a, AccessibilityWindowInfo b) {
        int c = Integer.compare(b.getLayer(), a.getLayer());
        return c != 0 ? c : Integer.compare(a.getId(), b.getId());
    }
}
