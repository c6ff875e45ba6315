package media;

/** A place key presses were seen: kind 0 broadcast, 1 system log, 2 key-map service. */
public class SourceEvent {
    public final int kind;
    public final String source;
    public final String code;
    public final String detail;
    public final String title;
    /** Same key = same source; repeats only count up. */
    public final String key;
    public int count = 1;

    public SourceEvent(int kind, String source, String code, String detail, String title, String key) {
        this.kind = kind;
        this.source = source;
        this.code = code;
        this.detail = detail;
        this.title = title;
        this.key = key;
    }
}
