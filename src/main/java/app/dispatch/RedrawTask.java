package app.dispatch;

import panel.Panel;

/** Redraws a panel once newer data has arrived. */
public class RedrawTask implements Runnable {
    public final Panel panel;

    public RedrawTask(Panel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.refreshData();
        panel.refreshLayout();
    }
}
