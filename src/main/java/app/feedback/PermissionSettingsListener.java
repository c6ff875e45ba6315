/*
 * Answers a dialog button by opening the system screen from BuildInfo.settingsIntent. If starting
 * it throws, a notice tells the user where to grant the permission by hand. Every type value does
 * the same thing, and which is ignored.
 */
package app.feedback;

import android.app.Activity;
import android.content.DialogInterface;

import quasanor.launcher.BuildInfo;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    public final int type;
    public final LauncherSettingsPage presenter;

    public PermissionSettingsListener(LauncherSettingsPage presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0: {
                Page page = this.presenter;

                try {
                    Activity activity = page.activity;
                    activity.startActivity(BuildInfo.settingsIntent(activity));
                } catch (Exception e) {
                    page.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
                }
                return;
            }
            case 1: {
                Page page = this.presenter;

                try {
                    Activity activity = page.activity;
                    activity.startActivity(BuildInfo.settingsIntent(activity));
                } catch (Exception e) {
                    page.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
                }
                return;
            }
        }

        // Types other than 0 and 1 reach this copy of the same steps.
        Page page = this.presenter;

        try {
            Activity activity = page.activity;
            activity.startActivity(BuildInfo.settingsIntent(activity));
        } catch (Exception e) {
            page.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
        }
    }
}
