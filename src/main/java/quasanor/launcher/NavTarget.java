package quasanor.launcher;

/** The map picked for navigation and how it was picked (source 1–6, 0 = none; see reportNavStatus). */
public final class NavTarget {
    public final String pkg;
    public final int source;

    public NavTarget(String pkg, int source) {
        this.pkg = pkg;
        this.source = source;
    }
}
