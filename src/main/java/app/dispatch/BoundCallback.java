package app.dispatch;

/** A value bound to its consumer: kind 11 = auto-built folders (name -> packages) for FolderPanel. */
public class BoundCallback {
    public final Object target;
    public final int kind;

    public BoundCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
