package app.dispatch;

import java.io.File;
import java.util.Comparator;

/** Codes 13 (lyrics) and 14 (misses): cache files oldest first, so trimming drops the oldest. */
public final class MultiComparator implements Comparator<File> {
    public final int code;

    public MultiComparator(int code) {
        this.code = code;
    }

    @Override
    public int compare(File a, File b) {
        int c = Long.compare(a.lastModified(), b.lastModified());
        // Equal times keep a stable order by name.
        return c != 0 ? c : a.getName().compareTo(b.getName());
    }
}
