package app.async;

import app.minimap.task.TaskModeController;

/** Code 11: the adaptation deadline passed, so the controller finishes it as completed. */
public class DispatchRunnable implements Runnable {
    public final TaskModeController controller;
    public final int code;

    public DispatchRunnable(TaskModeController controller, int code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 11) controller.updateAdaptation(true);
    }
}
