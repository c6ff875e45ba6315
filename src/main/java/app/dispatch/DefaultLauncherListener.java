package app.dispatch;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import app.feedback.LauncherSettingsPage;

/**
 * 「设为默认桌面」：公签版直接拿桌面角色；否则安卓 10 起请系统把桌面角色给野菜（系统弹一个确认框）；没有这个框的车机
 * 打开系统的默认桌面设置，再没有就用主页键的选择框。
 */
public final class DefaultLauncherListener implements View.OnClickListener {
    public final LauncherSettingsPage page;
    public final boolean official;
    public final int code;

    public DefaultLauncherListener(LauncherSettingsPage page, boolean official, int code) {
        this.page = page;
        this.official = official;
        this.code = code;
    }

    /** A platform-signed build holds MANAGE_ROLE_HOLDERS and can take the home role without asking. */
    boolean setDirectly(RoleManager roles) {
        try {
            java.util.function.Consumer<Boolean> done = ok -> page.handler.post(ok ? page::reload
                    : () -> page.showMessage("系统没让直接设，请在弹出的框里选野菜桌面"));
            RoleManager.class.getMethod("addRoleHolderAsUser", String.class, String.class, int.class,
                    android.os.UserHandle.class, java.util.concurrent.Executor.class, java.util.function.Consumer.class)
                    .invoke(roles, RoleManager.ROLE_HOME, page.context.getPackageName(), 0,
                            android.os.Process.myUserHandle(), page.context.getMainExecutor(), done);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            AppLog.warn("直接设默认桌面不行：", e, "QuasanorSettings");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = page.context.getSystemService(RoleManager.class);
            if (roles != null && official && setDirectly(roles)) return;
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME) && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
                Intent ask = roles.createRequestRoleIntent(RoleManager.ROLE_HOME);
                if (ask.resolveActivity(page.context.getPackageManager()) != null) {
                    page.activity.startActivityForResult(ask, 200 + code);
                    return;
                }
            }
        }
        Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
        if (settings.resolveActivity(page.context.getPackageManager()) != null) {
            page.startSettingsIntent(settings);
            return;
        }
        // The system's own "which home" chooser appears for a HOME intent when no default is set.
        page.startSettingsIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
