package app.kit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.Ui;
import cn.elrerex.launcher.QuasanorApp;
import quasanor.launcher.LauncherUtils;

/** Small view helpers and the look settings shared by the home cards. */
public final class ViewKit {
    public static int accentColor = 0xFF4FC3F7;
    public static int iconColor = 0xFFFFFFFF;
    public static final ViewKit settings = new ViewKit();

    /** Low tier: covers stay round but do not spin, and the gloss shade is skipped. */
    public boolean lowTier;
    public boolean disableShade;

    /** Re-reads the performance tier (the one chosen in settings, else the detected one). */
    public void load(Context ctx) {
        QuasanorApp app = QuasanorApp.instance;
        int tier = app != null && app.configs != null ? app.configs.current().performanceTier : 0;
        if (tier < 1 || tier > 3) tier = LauncherUtils.deviceTier(ctx);
        lowTier = tier == 1;
        disableShade = lowTier;
    }

    public static int dp(Context ctx, float v) {
        return Ui.dp(ctx, v);
    }

    /** Rounded background; color 0 gives the default translucent white. */
    public static GradientDrawable pillBackground(Context ctx, int color, float radiusDp) {
        return Ui.round(ctx, color == 0 ? 0x33FFFFFF : color, radiusDp);
    }

    public static ImageView iconView(Context ctx, int res, int color) {
        ImageView v = new ImageView(ctx);
        v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(color));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return v;
    }

    public static FrameLayout iconButton(Context ctx, int res, int color, int sizeDp, int iconDp, View.OnClickListener l) {
        FrameLayout b = new FrameLayout(ctx);
        b.setMinimumWidth(dp(ctx, sizeDp));
        b.setMinimumHeight(dp(ctx, sizeDp));
        b.setBackground(pillBackground(ctx, 0x1AFFFFFF, sizeDp / 2f));
        b.addView(iconView(ctx, res, color), new FrameLayout.LayoutParams(dp(ctx, iconDp), dp(ctx, iconDp), Gravity.CENTER));
        b.setOnClickListener(l);
        return b;
    }
}
