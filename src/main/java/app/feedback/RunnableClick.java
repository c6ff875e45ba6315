/*
 * Click listener that runs the given Runnable on each click; code is stored, but onClick does not
 * read it.
 */
package app.feedback;

import android.view.View;

/** 按钮点一下就跑一个 Runnable（状态行的「去开」按钮用 3）。 */
public final class RunnableClick implements View.OnClickListener {
    public final Runnable action;
    public final int code;

    public RunnableClick(Runnable action, int code) {
        this.action = action;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        action.run();
    }
}
