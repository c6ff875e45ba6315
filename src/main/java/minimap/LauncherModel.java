/*
 * Holds a notice and its listener; volatile, so every thread sees writes.
 */
package minimap;

import app.dispatch.UiCallback;

/** 桌面的共享状态：给用户看的一条提示，和显示它的界面回调。 */
public class LauncherModel {
    public volatile String notice;
    public volatile UiCallback noticeListener;
}
