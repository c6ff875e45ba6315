package app.dispatch;

import settings.DockPage;

/** Dock 格子菜单的附加按钮。1：把第 slot 格的功能从 Dock 拿掉。 */
public final class IndexedAction implements Runnable {
    public final DockPage page;
    public final int slot;
    public final int code;

    public IndexedAction(DockPage page, int slot, int code) {
        this.page = page;
        this.slot = slot;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 1) {
            page.setItem(DockPage.order(page.context)[slot], false);
            page.reload();
        }
    }
}
