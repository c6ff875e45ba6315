package app.crash;

/** One DropBox record read for feedback. otherApp is 1 for another app's crash, else 0. */
public final class CrashEntry {
    public final long time;
    public final String tag, label, text;
    public final int otherApp;

    public CrashEntry(long time, String tag, String label, String text, int otherApp) {
        this.time = time;
        this.tag = tag;
        this.label = label;
        this.text = text;
        this.otherApp = otherApp;
    }
}
