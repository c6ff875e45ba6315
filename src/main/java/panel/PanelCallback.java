package panel;

/** Answers of the slot picker and of the label text dialog. */
public interface PanelCallback {
    void onText(String text);

    // A text-only callback launches nothing, selects nothing, is always ready and names no lines.
    default void onLaunch() {
    }

    default void onSelect(String key) {
    }

    default boolean isReady() {
        return true;
    }

    default int[] getLines() {
        return null;
    }
}
