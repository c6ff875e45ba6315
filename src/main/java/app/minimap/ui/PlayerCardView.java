package app.minimap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.kit.ViewKit;

import cn.elrerex.launcher.R;

/**
 * Now-playing card: a square cover, title and subtitle labels, and a play
 * button flanked by smaller prev/next buttons.
 *
 * <p>Layout adapts to the card's aspect ratio: when the card is at least 1.25
 * times as wide as it is tall, the cover sits on the left and the labels and
 * controls stack in the remaining right area; otherwise the cover sits on top
 * with the labels and controls centred below it.
 */
public final class PlayerCardView extends ViewGroup {

    public final FiveFrameSet engine;

    public final FrameLayout coverContainer;
    /** The cover artwork, drawn as a vinyl disc. */
    public final VinylImageView coverView;
    public final ShadeView shadeView;
    public final LabelView titleView;
    public final LabelView subtitleView;
    /** The prev / play / next row. */
    public final LinearLayout controlsRow;
    /** The centre play button. */
    public final FrameLayout playButton;
    /** The play glyph inside {@link #playButton}. */
    public final ImageView playIcon;
    public final FrameLayout prevButton;
    public final FrameLayout nextButton;

    /** Cover bitmap held by the card. */
    public Bitmap cover;
    /** Whether the last measure chose the side-by-side layout. */
    public boolean landscape;
    public boolean visible = true;
    /** Gravity last applied to the labels; -1 before the first measure. */
    public int labelGravity = -1;

    public PlayerCardView(FiveFrameSet engine, Context ctx) {
        super(ctx);
        this.engine = engine;
        // Lets children draw outside this view's bounds.
        setClipChildren(false);

        coverView = new VinylImageView(ctx);
        // Centre-crop inside the square frame.
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setVinyl(true);
        // The index tells the shared listener type which target fired: cover 0, play 1, prev 2,
        // next 3.
        coverView.setOnClickListener(new CardClickListener(this, 0));
        // Shade overlay above the cover.
        shadeView = new ShadeView(ctx);
        shadeView.setShade(!ViewKit.settings.disableShade);
        coverContainer = new FrameLayout(ctx);
        coverContainer.setClipChildren(false);
        coverContainer.addView(coverView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverContainer.addView(shadeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RomInfo.load();
        titleView = LabelView.create(
                ctx, 18.0F, RomInfo.titleColor, true);
        RomInfo.load();
        subtitleView = LabelView.create(
                ctx, 14.0F, RomInfo.subtitleColor, false);

        // Centre play button: the play glyph on a rounded background.
        playIcon = ViewKit.iconView(
                ctx, R.drawable.ic_play, ViewKit.accentColor);
        playButton = new FrameLayout(ctx);
        playButton.setBackground(ViewKit.pillBackground(
                ctx, 0, 60.0F));
        playButton.addView(playIcon, new FrameLayout.LayoutParams(ViewKit.dp(ctx, 32.0F), ViewKit.dp(ctx, 32.0F), Gravity.CENTER));
        playButton.setOnClickListener(new CardClickListener(this, 1));

        // Smaller prev / next buttons on either side of the play button.
        prevButton = ViewKit.iconButton(
                ctx, R.drawable.ic_prev, ViewKit.iconColor, 48, 24, new CardClickListener(this, 2));
        nextButton = ViewKit.iconButton(
                ctx, R.drawable.ic_next, ViewKit.iconColor, 48, 24, new CardClickListener(this, 3));
        // Drop the minimum size so the sizes set in sizeControls win.
        for (View b : new View[]{prevButton, nextButton}) { b.setMinimumWidth(0); b.setMinimumHeight(0); }
        controlsRow = new LinearLayout(ctx);
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        int controlH = ViewKit.dp(ctx, 48.0F);
        controlsRow.addView(prevButton, new LinearLayout.LayoutParams(controlH, controlH));
        controlsRow.addView(playButton, new LinearLayout.LayoutParams(controlH, controlH));
        controlsRow.addView(nextButton, new LinearLayout.LayoutParams(controlH, controlH));

        // Children are added in draw order, so the labels and controls draw over the cover
        // container.
        addView(coverContainer);
        addView(titleView);
        addView(subtitleView);
        addView(controlsRow);
    }

    // ---- measurement / layout -------------------------------------------------

    /** Height this card needs when the item supplies no bounded height. */
    public final int measureContentHeight(int width) {
        // Labels must be measured before labelsHeight is read, because it sums measured heights.
        measureLabels(width);
        sizeControls(width);
        controlsRow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Text is assumed to start below a 48dp cover plus the 10dp gap. This estimate is used
        // only when the parent gives no bounded height.
        int textTop = ViewKit.dp(getContext(), 48.0F) + ViewKit.dp(getContext(), 10.0F);
        int controlsTop = textTop + labelsHeight() + ViewKit.dp(getContext(), 8.0F);
        return controlsTop + controlsRow.getMeasuredHeight();
    }

    public final void measureLabels(int width) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), unspecified);
        subtitleView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), unspecified);
    }

    /** Sizes the three buttons from the available {@code width}. */
    public final void sizeControls(int width) {
        Context ctx = getContext();
        int gap = ViewKit.dp(ctx, 6.0F);
        /* The side size scales with the available width within 36..56dp; the
         * play button is about 10% larger than the prev / next buttons. */
        int side = Math.max(ViewKit.dp(ctx, 36.0F), Math.min(ViewKit.dp(ctx, 56.0F), Math.round(width / 3.4f)));
        int ctrl = Math.round(side * 1.1f);
        FiveFrameSet.fitButton(prevButton, side, Math.round(side * 0.5f), 0, 0);           // prev
        // Only the play button receives the 6dp gap values. Prev and next pass 0.
        FiveFrameSet.fitButton(playButton, ctrl, Math.round(ctrl * 0.62f), gap, gap);      // play
        FiveFrameSet.fitButton(nextButton, side, Math.round(side * 0.5f), 0, 0);           // next
    }

    public final int labelsHeight() {
        // The 2dp between title and subtitle must match the 2dp used in onLayout.
        return titleView.getMeasuredHeight() + ViewKit.dp(getContext(), 2.0F)
                + subtitleView.getMeasuredHeight();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context ctx = getContext();
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? measureContentHeight(w) : MeasureSpec.getSize(heightMeasureSpec);
        int cover = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // A clearly wide card turns horizontal; otherwise it keeps the stacked look.
        landscape = w >= h * 1.25f;
        int gravity = landscape ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER;
        // Gravity is reapplied to the labels only when the layout mode changes, not on every
        // measure.
        if (gravity != labelGravity) {
            labelGravity = gravity;
            titleView.setGravity(gravity);
            subtitleView.setGravity(gravity);
        }
        if (landscape) {
            // Cover on the left; text + controls share the right area.
            cover = Math.max(ViewKit.dp(ctx, 40.0F), Math.min(h, Math.round(w * 0.46f)));
            // Leaves the same 16dp gap that onLayout puts after the cover. It is clamped at 0 so
            // narrow cards never pass a negative width.
            int rightW = Math.max(0, w - cover - ViewKit.dp(ctx, 16.0F));
            measureLabels(rightW);
            sizeControls(rightW);
        } else {
            // Cover on top; text and controls stacked below, all centred.
            measureLabels(w);
            sizeControls(w);
        }
        // Unspecified on both axes, so the row takes the sizes that sizeControls just set.
        controlsRow.measure(unspecified, unspecified);

        if (!landscape) {
            // The cover takes the height left after labels, controls and gaps.
            int gap = ViewKit.dp(ctx, 8.0F);
            int labels = labelsHeight();
            int controlsH = controlsRow.getMeasuredHeight();
            // Portrait cover side is the height left after labels, the 8dp gap, the controls and
            // the 10dp top gap, capped at the width. The 40dp floor still applies when less room
            // is left, and onLayout then pins the stack to the top.
            int mainArea = h - (labels + gap + controlsH) - ViewKit.dp(ctx, 10.0F);
            cover = Math.max(ViewKit.dp(ctx, 40.0F), Math.min(w, mainArea));
        }
        coverContainer.measure(MeasureSpec.makeMeasureSpec(cover, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cover, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Context ctx = getContext();
        int w = right - left, h = bottom - top;
        // Relies on the preceding onMeasure for the cover side, the control row size, the label
        // heights and the landscape flag.
        int cover = coverContainer.getMeasuredWidth();
        int ctrlW = controlsRow.getMeasuredWidth();
        int ctrlH = controlsRow.getMeasuredHeight();

        if (landscape) {
            // Cover anchored to the left edge, vertically centred.
            int cy = (h - cover) / 2;
            coverContainer.layout(0, cy, cover, cy + cover);
            int gap = ViewKit.dp(ctx, 16.0F);
            int startX = cover + gap;
            int textW = w - startX;
            // Labels and controls vertically centred as one block.
            int blockH = labelsHeight() + ViewKit.dp(ctx, 12.0F) + ctrlH;
            // Clamped at 0 so that a block taller than the card overflows at the bottom rather
            // than the top.
            int blockTop = Math.max(0, (h - blockH) / 2);
            titleView.layout(startX, blockTop, startX + textW, blockTop + titleView.getMeasuredHeight());
            int subTop = blockTop + titleView.getMeasuredHeight() + ViewKit.dp(ctx, 2.0F);
            subtitleView.layout(startX, subTop, startX + textW, subTop + subtitleView.getMeasuredHeight());
            int ctrlTop = subTop + subtitleView.getMeasuredHeight() + ViewKit.dp(ctx, 12.0F);
            // Controls are centred within the text area right of the cover, not within the whole
            // card.
            int ctrlLeft = startX + Math.max(0, (textW - ctrlW) / 2);
            controlsRow.layout(ctrlLeft, ctrlTop, ctrlLeft + ctrlW, ctrlTop + ctrlH);
            return;
        }

        // Portrait: cover over text, controls at the bottom, block vertically centred.
        int gap = ViewKit.dp(ctx, 8.0F);
        int topGap = ViewKit.dp(ctx, 10.0F);
        int stack = cover + topGap + labelsHeight() + gap + ctrlH;
        // Clamped at 0 like the landscape block, so an oversized stack keeps its top visible.
        int startY = Math.max(0, (h - stack) / 2);
        int cx = (w - cover) / 2;
        coverContainer.layout(cx, startY, cx + cover, startY + cover);
        int textTop = startY + cover + topGap;
        titleView.layout(0, textTop, w, textTop + titleView.getMeasuredHeight());
        int subTop = textTop + titleView.getMeasuredHeight() + ViewKit.dp(ctx, 2.0F);
        subtitleView.layout(0, subTop, w, subTop + subtitleView.getMeasuredHeight());
        int ctrlTop = subTop + subtitleView.getMeasuredHeight() + gap;
        int ctrlLeft = (w - ctrlW) / 2;
        controlsRow.layout(ctrlLeft, ctrlTop, ctrlLeft + ctrlW, ctrlTop + ctrlH);
    }
}
