/*
 * Carries a long choice row's title, option labels and the callback that receives the picked
 * index, for the menu that lists them.
 */
package settings;

import app.dispatch.IndexConsumer;

/** 一行设置的「更多」菜单：标题、选项和选中后的回调。 */
public final class MoreMenuEntry {
    public final String title;
    public final String[] options;
    public final IndexConsumer callback;

    public MoreMenuEntry(String title, String[] options, IndexConsumer callback) {
        this.title = title;
        this.options = options;
        this.callback = callback;
    }
}
