package app.crash;

/** Records of one tag and signature; latest is the first one seen (entries come newest first). */
public final class CrashGroup {
    public final CrashEntry latest;
    public int count = 1;
    public long earliest;
    /** The printed section, set once the group is complete. */
    public String text = "";

    public CrashGroup(CrashEntry latest) {
        this.latest = latest;
        this.earliest = latest.time;
    }
}
