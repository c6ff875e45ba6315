/*
 * Applies one dock menu pick: moves function code into position slot by a swap, saves the new
 * order, turns that function on and rebuilds the page.
 */
package settings;

/** Dock 格子菜单的一行：把功能 code（0 双画互换 … 4 语音）放到第 slot 格，并让它显示。 */
public final class DockMenuAction implements Runnable {
    public final DockPage page;
    public final int slot;
    public final int code;

    public DockMenuAction(DockPage page, int slot, int code) {
        this.page = page;
        this.slot = slot;
        this.code = code;
    }

    @Override
    public void run() {
        int[] order = DockPage.order(page.context);
        // The swap keeps order a permutation: the function's old position receives whatever slot
        // held; if code is not found, nothing moves.
        for (int j = 0; j < order.length; j++) {
            if (order[j] == code) {
                order[j] = order[slot];
                order[slot] = code;
                break;
            }
        }
        page.saveOrder(order);
        page.setItem(code, true);
        page.reload();
    }
}
