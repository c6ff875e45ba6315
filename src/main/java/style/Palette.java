package style;

/** Colours of text drawn on the app's dark dialogs. */
public final class Palette {
    public static final int textColor = 0xFFE8EAED;
}
