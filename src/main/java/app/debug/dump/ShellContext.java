package app.debug.dump;

import android.content.Context;
import android.content.ContextWrapper;

/** 以服务进程自己的身份（shell / system）报包名，系统才肯按这个 uid 建虚拟屏。 */
public final class ShellContext extends ContextWrapper {
    public ShellContext(Context base) {
        super(base);
    }

    private String ownPackage() {
        int uid = android.os.Process.myUid();
        if (uid == 2000) return "com.android.shell";
        if (uid == 1000) return "android";
        return getBaseContext() != null ? super.getPackageName() : null;
    }

    @Override
    public String getPackageName() {
        return ownPackage();
    }

    @Override
    public String getOpPackageName() {
        return ownPackage();
    }
}
