/*
 * Builds one tab item: an icon centered in a 40×32 dp capsule above a size-11 label in the accent
 * color. onTouchEvent handles the press itself: pressing scales the item down, sliding off
 * releases it, and lifting while pressed runs the ClickAction listener. While index equals the
 * activity's busyState, the pressed state and a smaller matching scale animation are copied onto
 * the activity's dialogBuilder.
 */
package app.core;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

public final class TabItemView extends LinearLayout {

    public final ImageView icon;
    public final TextView label;
    public boolean hovered;
    public final MainActivity activity;
    /**
     * Compared with the activity's busyState to decide whether dialogBuilder mirrors this item's
     * press.
     */
    public final int index;
    public boolean locked;

    public TabItemView(MainActivity context, String text, int index) {
        super(context);
        this.activity = context;
        this.index = index;
        this.setOrientation(1);
        this.setGravity(Gravity.CENTER);
        this.setClickable(true);
        this.setFocusable(true);
        this.setContentDescription(text.concat("选项卡"));
        this.setTranslationY(context.dpToPx(2.0f));
        this.setOnClickListener(new ClickAction(this, index, 2));
        FrameLayout capsule = new FrameLayout(context);
        this.addView(capsule, new LinearLayout.LayoutParams(context.dpToPx(40.0f), context.dpToPx(32.0f)));
        this.icon = new ImageView(context);
        this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Gravity 17 is Gravity.CENTER, which centers the 24 dp icon in the capsule.
        capsule.addView(this.icon, new FrameLayout.LayoutParams(context.dpToPx(24.0f), context.dpToPx(24.0f), 17));
        this.label = context.makeTextView(text, 11, context.getAccentColor(), false);
        this.label.setGravity(Gravity.CENTER);
        this.label.setIncludeFontPadding(false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative margin pulls the label 2 dp up toward the capsule.
        labelParams.topMargin = -context.dpToPx(2.0f);
        this.addView(this.label, labelParams);
    }

    public final void animatePress(boolean pressed) {
        // Cancelling first makes each new animation start from the current scale, so quick
        // press-release pairs don't stack.
        this.animate().cancel();
        this.animate()
                .scaleX(pressed ? 0.97f : 1.0f)
                .scaleY(pressed ? 0.97f : 1.0f)
                .setDuration(pressed ? 70L : 150L)
                .setInterpolator(pressed ? new DecelerateInterpolator(1.5f) : new OvershootInterpolator(0.38f))
                .start();
        MainActivity activity = this.activity;
        if (activity.dialogBuilder != null && activity.busyState == this.index) {
            // Shaders are rebuilt and redrawn only when the flag actually changes, while the scale
            // animation restarts every time.
            if (this.activity.dialogBuilder.pressed != pressed) {
                this.activity.dialogBuilder.pressed = pressed;
                this.activity.dialogBuilder.updateShaders();
                this.activity.dialogBuilder.invalidate();
            }
            this.activity.dialogBuilder.animate().cancel();
            this.activity.dialogBuilder.animate()
                    .scaleX(pressed ? 0.985f : 1.0f)
                    .scaleY(pressed ? 0.985f : 1.0f)
                    .setDuration(pressed ? 70L : 150L)
                    .setInterpolator(pressed ? new DecelerateInterpolator(1.5f) : new OvershootInterpolator(0.38f))
                    .start();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Every action returns true, so this view keeps receiving the whole gesture.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.setPressed(true);
            this.animatePress(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Inside means x in [0, width) and y in [0, height). With a width of 120, x = 120
            // already counts as outside.
            boolean inside = ev.getX() >= 0.0f && ev.getX() < (float) this.getWidth() && ev.getY() >= 0.0f && ev.getY() < (float) this.getHeight();
            if (this.isPressed() != inside) {
                this.setPressed(inside);
                this.animatePress(inside);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The click fires only if the item is still pressed at release, so sliding off and
            // then lifting cancels it.
            boolean wasPressed = this.isPressed();
            this.setPressed(false);
            this.animatePress(false);
            if (wasPressed) {
                super.performClick();
            }
            return true;
        }
        // A cancelled gesture resets the press without firing a click.
        if (action == MotionEvent.ACTION_CANCEL) {
            this.setPressed(false);
            this.animatePress(false);
        }
        return true;
    }
}
