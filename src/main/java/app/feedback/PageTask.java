/*
 * Runnable keyed by code; only code 3 does something, showing a message that the preview did not
 * play.
 */
package app.feedback;

/** 页面上要在主线程做的一件事。3：试听没放出来，告诉用户。 */
public final class PageTask implements Runnable {
    public final Page page;
    public final int code;

    public PageTask(Page page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 3) page.showMessage("试听没放出来，看看网络再试");
    }
}
