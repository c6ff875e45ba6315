/*
 * Passes the chosen index to ShizukuManager.setMode as a boolean: 1 turns the mode on, and any
 * other index turns it off.
 */
package app.feedback;

import java.util.function.IntConsumer;

import app.debug.dump.ShizukuManager;

/** 「Shizuku 模式」开关：1 开（连上时用画中画布局），0 关（普通模式）。 */
public final class ShizukuModeListener implements IntConsumer {
    public final LauncherSettingsPage page;
    public final int code;

    public ShizukuModeListener(LauncherSettingsPage page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void accept(int i) {
        ShizukuManager.setMode(page.context, i == 1);
    }
}
