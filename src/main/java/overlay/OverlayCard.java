package overlay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;

import app.dispatch.ActionReceiver;
import app.minimap.ui.FiveFrameSet;
import app.minimap.ui.PlayerCardView;
import app.ui.Ui;
import cn.elrerex.launcher.QuasanorApp;
import quasanor.launcher.BuildInfo;

/** Holds the now-playing card; the media session fills it, a screen-on re-reads the sessions. */
public class OverlayCard extends FrameLayout {
    public final PlayerCardView card;
    public final ActionReceiver receiver = new ActionReceiver(this, 7);

    public OverlayCard(Context ctx) {
        super(ctx);
        card = new PlayerCardView(new FiveFrameSet(), ctx);
        // No padding on the card: its layout ignores padding, which would only clip the cover.
        card.setBackground(Ui.round(ctx, 0x33FFFFFF, 10));
        // The card's cover listener (CardClickListener 0) binds it to the media session.
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Reads access and the active sessions again, which redraws the card. */
    public void refresh() {
        QuasanorApp app = QuasanorApp.instance;
        setVisibility(app == null || app.configs.current().feature("media") ? VISIBLE : GONE);
        if (app != null && app.media != null) app.media.refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        BuildInfo.registerReceiver(getContext(), receiver, f, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
