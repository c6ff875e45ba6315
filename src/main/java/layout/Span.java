package layout;

public class Span {
}
