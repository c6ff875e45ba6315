package app.config;

import java.util.function.IntConsumer;

import quasanor.launcher.KeyType;
import settings.SettingsPage;

/** 设置页里一个按键的设置行：按 KeyType 列出能选的动作。 */
public final class KeyBinding {
    public final SettingsPage page;
    public final KeyType type;
    public final String name;

    public KeyBinding(SettingsPage page, KeyType type, String name) {
        this.page = page;
        this.type = type;
        this.name = name;
    }

    /** One choice row; label is what the key does it on (e.g. 按一下). */
    public void addRow(String label, String current, IntConsumer listener) {
        page.addChoice(name + " · " + label, type.labels, type.indexOf(current), listener);
    }
}
