package app.debug.dump;

import android.view.Display;
import android.view.Surface;

/** 一块虚拟屏的持有者：本进程建的（LyricCache 2）或特权服务里建的（HelpConfig）。 */
public interface DisplayHost {
    void release();
    int getDisplayId();
    Display getDisplay();
    void setSurface(Surface surface);
    void resize(int width, int height, int dpi);
}
