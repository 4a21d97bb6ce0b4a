/*
 * Runnable that moves the activity's floating card over a tab item and animates it into place. It
 * returns early when views are missing, when the tab row has been replaced, or when the card has
 * not been measured yet. Otherwise it centers the card on the tab in content-frame coordinates. On
 * first show the card grows from 0.84 while fading in; when switching from another visible tab it
 * slides over and grows from 0.94. It stores the target in pendingIndex, which the next run uses
 * to choose the animation.
 */
package app.core;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import fun.welnotix.moyumaster.MainActivity;

public final class PopupPositioner implements Runnable {
    public final MainActivity activity;
    public final TabItemView anchor;
    public final int target;

    public PopupPositioner(MainActivity activity, TabItemView anchor, int target) {
        this.activity = activity;
        this.anchor = anchor;
        this.target = target;
    }

    @Override
    public final void run() {
        if (activity.contentFrame == null || activity.dialogBuilder == null) return;
        if (anchor.icon == null) return;
        // Posted for a tab row that a session change has since replaced: the new row posts its own.
        if (activity.tabs == null || activity.tabs[target] != anchor) return;
        int dialogW = activity.dialogBuilder.getWidth();
        int dialogH = activity.dialogBuilder.getHeight();
        // A zero size means the card has not been laid out yet; this run is dropped, not retried.
        if (dialogW <= 0 || dialogH <= 0) return;

        Rect rect = new Rect();
        anchor.getDrawingRect(rect);
        // Converts the tab's local bounds into the content frame's coordinates, so its center can
        // be compared with the card's translation.
        activity.contentFrame.offsetDescendantRectToMyCoords(anchor, rect);
        // Example: a tab centered at x = 300 with a card 200 px wide gives tx = 300 − 100 = 200.
        float tx = rect.centerX() - dialogW / 2.0f;
        float ty = rect.centerY() - dialogH / 2.0f;

        // Slide over from the previous position only when it is already shown elsewhere
        int current = activity.pendingIndex;
        boolean hadVisibleContent = current >= 0
                && current != target
                && activity.dialogBuilder.getAlpha() > 0.0f;

        activity.pendingIndex = target;
        GradientCardView card = activity.dialogBuilder;
        // Clears a pressed look left from an earlier touch before the card moves.
        if (card.pressed) {
            card.pressed = false;
            card.updateShaders();
            card.invalidate();
        }
        // Cancels any running animation so its end values do not overwrite the values set below.
        activity.dialogBuilder.animate().cancel();

        // Without a visible previous position the card jumps straight to the new spot and only
        // scales and fades in.
        if (!hadVisibleContent) {
            activity.dialogBuilder.setTranslationX(tx);
            activity.dialogBuilder.setTranslationY(ty);
            if (activity.dialogBuilder.getAlpha() < 1.0f) {
                activity.dialogBuilder.setScaleX(0.84f);
                activity.dialogBuilder.setScaleY(0.84f);
                activity.dialogBuilder.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                        .setDuration(220)
                        .setInterpolator(new OvershootInterpolator(0.55f))
                        .start();
            } else {
                activity.dialogBuilder.setScaleX(1.0f);
                activity.dialogBuilder.setScaleY(1.0f);
            }
            return;
        }

        activity.dialogBuilder.setScaleX(0.94f);
        activity.dialogBuilder.setScaleY(0.94f);
        activity.dialogBuilder.animate()
                .translationX(tx)
                .translationY(ty)
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(240)
                .setInterpolator(new OvershootInterpolator(0.45f))
                .start();
    }
}
