package panel;

import android.view.View;

/** Pick menu answers: a tap sends the picked package, a long press shows it in place. */
public interface PickListener {
    void sendText(String text);

    void showLyric(String msg, View rootView);
}
