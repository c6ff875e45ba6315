package layout;

/** One frame of the page: slot index and its grid lines [c0, r0) .. [c1, r1). */
public class Span {
    public final int index;
    public int c0, r0, c1, r1;

    public Span(int index, int c0, int r0, int c1, int r1) {
        this.index = index;
        this.c0 = c0;
        this.r0 = r0;
        this.c1 = c1;
        this.r1 = r1;
    }
}
