/*
 * Shows a center-cropped, color-tinted image inside a blur host frame and stacks a blur layer over
 * it, whose radius and shadow color follow the current radius mode. State is shared through public
 * fields: the pre-draw listener, delayedRefresh and BlurRunnable read and write enabled,
 * backgroundCaptured, preDrawRegistered, resId and detachGeneration. The constructor, refreshBlur,
 * setBlurEnabled and size changes post delayedRefresh 160 ms later on the main-thread handler. The
 * pre-draw listener stays registered until captureBackground succeeds. Detaching bumps
 * detachGeneration, clears every queued callback, and stops and hides the blur layer.
 */
package app.core;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fun.welnotix.moyumaster.MainActivity;

public final class BlurImageLayout extends FrameLayout {

    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread.
     * onDetachedFromWindow drops all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel a pending refresh. The callers shown here
     * cancel it before posting it again.
     */
    public final TaskRunnable delayedRefresh = new TaskRunnable(this, 1);
    /**
     * The same instance is added and removed, which lets removeOnPreDrawListener find it.
     */
    public final PreDrawListener preDrawListener = new PreDrawListener(this, 0);
    public final boolean dark;
    public final BlurFrameLayout blurView;
    public final ImageView imageView;
    /**
     * Null when building the layer threw a RuntimeException. Every method that uses it checks for
     * null first.
     */
    public final Canceller blurLayer;
    public boolean enabled = true;
    /**
     * Set by BlurRunnable after a successful capture. While true, addPreDrawListener does nothing.
     */
    public boolean backgroundCaptured;
    /**
     * Mirrors whether preDrawListener is registered, so adding and removing are both no-ops when
     * repeated.
     */
    public boolean preDrawRegistered;
    /**
     * BlurRunnable applies its image only while its resource id still equals this value.
     */
    public int resId;
    public float radiusPrimary;
    public float radiusSecondary;
    /**
     * Mode 1 selects radiusPrimary and any other value selects radiusSecondary. The constructor
     * turns 0 into 1.
     */
    public int radiusMode;
    /**
     * Incremented on every detach. A BlurRunnable created with an older value does nothing.
     */
    public int detachGeneration;

    public BlurImageLayout(MainActivity context, int startResId, int dimColor, boolean dark, float radiusPrimary, float radiusSecondary, int radiusMode) {
        super(context);
        this.resId = startResId;
        this.dark = dark;
        // Negative radii are clamped to 0, which keeps the blur layer hidden.
        this.radiusPrimary = Math.max(0.0f, radiusPrimary);
        this.radiusSecondary = Math.max(0.0f, radiusSecondary);
        this.radiusMode = radiusMode == 0 ? 1 : radiusMode;
        // Sets the shared overlay bitmap to null at origin 0,0 until captureBackground stores a
        // new capture.
        StyleUtils.setOverlayBitmap(null, 0, 0);
        this.setBackgroundColor(SyncHelper.secondaryColorFor(dark));
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.blurView = new BlurFrameLayout(context);
        if (BlurFrameLayout.useRenderNode) {
            this.blurView.renderNode = RenderNodes.createHostNode();
        }
        this.blurView.setClipChildren(false);
        this.blurView.setClipToPadding(false);
        this.imageView = new ImageView(context);
        this.imageView.setImageResource(startResId);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With SRC_OVER, dimColor is drawn on top of the image. A translucent color tints it,
        // while an opaque one would cover it.
        this.imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_OVER);
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the decorative image is skipped by
        // accessibility services.
        this.imageView.setImportantForAccessibility(2);
        this.blurView.addView(this.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(this.blurView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Canceller layer = null;
        // If any step throws a RuntimeException, the layer is never added as a child, blurLayer
        // stays null, and the layout shows only the image.
        try {
            layer = new Canceller(context);
            layer.style = new NoOpStyle();
            layer.enabled = true;
            // Reads the first theme attribute as the layer color, with 0 when it is unset.
            TypedArray ta = layer.getContext().obtainStyledAttributes(null, ThemeAttrs.themeAttrs, 0, 0);
            layer.color = ta.getColor(0, 0);
            ta.recycle();
            // The blur radius is round(r × density) / 4, at least 1. For example, r = 10 at
            // density 3 gives 7.5, and r = 0.2 at density 1 gives 0, which is raised to 1.
            layer.attachTo(this.blurView).withBackground(new ColorDrawable(SyncHelper.secondaryColorFor(dark))).withRadius(Math.max(1.0f, Math.round(this.currentRadius() * this.getResources().getDisplayMetrics().density) / 4.0f)).withColor(StyleUtils.shadowColor(this.radiusMode, dark)).withStroke(true);
            // A zero radius hides the layer from the start. refreshBlur and updateBlurVisibility
            // show it again once the radius is positive.
            if (this.currentRadius() <= 0.0f) {
                layer.setVisible(false);
            }
            layer.setImportantForAccessibility(2);
            this.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException runtimeException) {
            layer = null;
        }
        this.blurLayer = layer;
        this.handler.postDelayed((Runnable) this.delayedRefresh, 160L);
    }

    public final float currentRadius() {
        return this.radiusMode == 1 ? this.radiusPrimary : this.radiusSecondary;
    }

    public final void refreshBlur() {
        Canceller syrupLayer = this.blurLayer;
        if (syrupLayer == null) {
            return;
        }
        // Cancels any pending refresh, so each exit path leaves at most one queued.
        this.handler.removeCallbacks((Runnable) this.delayedRefresh);
        float r = this.currentRadius();
        // When blur is disabled or the radius is 0, the layer is stopped and hidden. While still
        // enabled, delayedRefresh is posted again with no delay.
        if (r <= 0.0f || !this.enabled) {
            syrupLayer.setRunning(false);
            syrupLayer.setVisible(false);
            if (this.enabled) {
                this.handler.post((Runnable) this.delayedRefresh);
            }
            return;
        }
        syrupLayer.setVisible(true);
        // Same formula as in the constructor, so radius changes made since construction take
        // effect here.
        float frameRadius = Math.max(1.0f, Math.round(r * this.getResources().getDisplayMetrics().density) / 4.0f);
        syrupLayer.style.withRadius(frameRadius);
        // The shadow color is recomputed because radiusMode may have changed since construction.
        syrupLayer.color = StyleUtils.shadowColor(this.radiusMode, this.dark);
        syrupLayer.style.withColor(syrupLayer.color);
        syrupLayer.setRunning(true);
        this.handler.postDelayed((Runnable) this.delayedRefresh, 160L);
    }

    /**
     * Draws source into a bitmap of its full size and hands it to StyleUtils with its on-screen
     * origin. A 1080×2400 view needs 1080 × 2400 × 4 = 10,368,000 bytes. Returns false for a null
     * or zero-size view, or when creating or drawing throws a RuntimeException.
     */
    public final boolean captureBackground(View source) {
        if (source == null) {
            return false;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        try {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(bmp));
            int[] loc = new int[2];
            source.getLocationOnScreen(loc);
            StyleUtils.setOverlayBitmap(bmp, loc[0], loc[1]);
            this.postInvalidateOnAnimation();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Called when a cross-fade to a new image starts. The backdrop is captured again on the next
     * frame, and the blur layer follows the fade until BlurRunnable or delayedRefresh stops it.
     */
    public final void resetTransition() {
        // Clearing the flag lets addPreDrawListener register again, so the new image gets a fresh
        // capture.
        this.backgroundCaptured = false;
        this.addPreDrawListener();
        Canceller syrupLayer = this.blurLayer;
        if (syrupLayer != null && this.enabled && this.currentRadius() > 0.0f) {
            syrupLayer.setRunning(true);
        }
    }

    public final void updateBlurVisibility() {
        Canceller syrupLayer = this.blurLayer;
        if (syrupLayer == null) {
            return;
        }
        // Visibility and running state are switched together, both on only when enabled with a
        // positive radius.
        boolean active = this.enabled && this.currentRadius() > 0.0f;
        syrupLayer.setVisible(active);
        syrupLayer.setRunning(active);
    }

    public final void removePreDrawListener() {
        if (!this.preDrawRegistered) {
            return;
        }
        ViewTreeObserver vto = this.getViewTreeObserver();
        // A dead observer can't be used. The flag is still cleared, so a later add registers on
        // the live observer.
        if (vto.isAlive()) {
            vto.removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) this.preDrawListener);
        }
        this.preDrawRegistered = false;
    }

    public final void addPreDrawListener() {
        // Five guards apply: blur disabled, capture already done, listener already registered,
        // view not attached, or observer dead. onAttachedToWindow retries the ones that fail
        // before attach.
        if (!this.enabled || this.backgroundCaptured) {
            return;
        }
        if (this.preDrawRegistered) {
            return;
        }
        if (!this.isAttachedToWindow()) {
            return;
        }
        ViewTreeObserver vto = this.getViewTreeObserver();
        if (!vto.isAlive()) {
            return;
        }
        vto.addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) this.preDrawListener);
        this.preDrawRegistered = true;
    }

    public final void setBlurEnabled(boolean blurEnabled) {
        this.enabled = blurEnabled;
        if (blurEnabled) {
            this.addPreDrawListener();
        } else {
            this.removePreDrawListener();
        }
        Canceller syrupLayer = this.blurLayer;
        if (syrupLayer == null) {
            return;
        }
        syrupLayer.setVisible(blurEnabled && this.currentRadius() > 0.0f);
        if (blurEnabled) {
            // The pending refresh is cancelled and reposted, so the 160 ms delay restarts from
            // this call.
            this.handler.removeCallbacks((Runnable) this.delayedRefresh);
            this.updateBlurVisibility();
            this.handler.postDelayed((Runnable) this.delayedRefresh, 160L);
        } else {
            syrupLayer.setRunning(false);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.addPreDrawListener();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Bumped first, so BlurRunnables created before this detach are rejected by their
        // generation check.
        ++this.detachGeneration;
        this.removePreDrawListener();
        // A null token removes every callback and message posted on this handler, including
        // delayedRefresh.
        this.handler.removeCallbacksAndMessages(null);
        Canceller syrupLayer = this.blurLayer;
        if (syrupLayer != null) {
            syrupLayer.setRunning(false);
            syrupLayer.setVisible(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is ignored, because captureBackground would fail on it.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (w != oldw || h != oldh) {
            // Registers the pre-draw listener again only when no capture has succeeded yet. The
            // refresh delay restarts either way.
            this.addPreDrawListener();
            this.handler.removeCallbacks((Runnable) this.delayedRefresh);
            this.handler.postDelayed((Runnable) this.delayedRefresh, 160L);
        }
    }
}
