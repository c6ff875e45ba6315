package layout;

public class SpanList {
}
