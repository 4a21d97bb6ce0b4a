package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Blur layer laid over a BlurFrameLayout. Until attachTo is called, style is whatever the owner
 * put there (a NoOpStyle) and the layer draws nothing of its own. attachTo installs a controller
 * that draws the target blurred and tinted by color: on API 31+ by recording the target's render
 * node into a node with a blur RenderEffect, otherwise by drawing the target into a bitmap at a
 * quarter of its size and blurring that with RenderScriptBlur. setVisible turns the blur on and
 * off; setRunning makes it follow every frame of the target (for example during a cross-fade),
 * and stopping freezes it after one last update.
 */
public final class Canceller extends View {
    /**
     * The target is drawn at 1/SCALE of its size before blurring, so a radius given in scaled
     * pixels equals SCALE times as many screen pixels.
     */
    public static final float SCALE = 4f;

    public CanvasStyler style = new NoOpStyle();
    public boolean enabled = true;
    /** Overlay colour drawn over the blurred content; read by attachTo for the new controller. */
    public int color;

    public Canceller(Context context) {
        super(context);
    }

    public final CanvasStyler attachTo(BlurFrameLayout target) {
        this.style.release();
        this.style = BlurFrameLayout.useRenderNode
                ? new NodeBlur(this, target, this.color)
                : new BitmapBlur(this, target, this.color);
        this.style.withShadow(this.enabled);
        return this.style;
    }

    public final void setVisible(boolean visible) {
        this.enabled = visible;
        this.style.withShadow(visible);
    }

    public final void setRunning(boolean running) {
        this.style.withStroke(running);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.style.draw(canvas)) {
            super.draw(canvas);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.style.clear();
    }

    /**
     * State shared by both controllers: the with-settings and the pre-draw listener that keeps
     * the blur following the target while running.
     */
    public abstract static class Controller implements CanvasStyler, ViewTreeObserver.OnPreDrawListener {
        public final Canceller view;
        public final BlurFrameLayout target;
        public final int[] viewLocation = new int[2];
        public final int[] targetLocation = new int[2];
        public int overlayColor;
        public float radius = 16f;
        public ColorDrawable background;
        public boolean blurEnabled = true;
        public boolean running;
        public boolean dirty = true;

        public Controller(Canceller view, BlurFrameLayout target, int overlayColor) {
            this.view = view;
            this.target = target;
            this.overlayColor = overlayColor;
        }

        @Override
        public final CanvasStyler withColor(int color) {
            if (this.overlayColor != color) {
                this.overlayColor = color;
                this.view.invalidate();
            }
            return this;
        }

        @Override
        public final CanvasStyler withShadow(boolean enabled) {
            this.blurEnabled = enabled;
            this.dirty = true;
            this.view.invalidate();
            return this;
        }

        @Override
        public final CanvasStyler withStroke(boolean enabled) {
            ViewTreeObserver observer = this.view.getViewTreeObserver();
            observer.removeOnPreDrawListener(this);
            this.running = enabled;
            if (enabled) {
                observer.addOnPreDrawListener(this);
            }
            // Stopping still takes one last update, so the frozen blur shows the final content.
            this.dirty = true;
            this.view.invalidate();
            return this;
        }

        @Override
        public final CanvasStyler withRadius(float radius) {
            if (this.radius != radius) {
                this.radius = radius;
                this.dirty = true;
                this.view.invalidate();
            }
            return this;
        }

        @Override
        public final CanvasStyler withBackground(ColorDrawable drawable) {
            this.background = drawable;
            this.dirty = true;
            this.view.invalidate();
            return this;
        }

        @Override
        public final boolean onPreDraw() {
            if (this.running && this.blurEnabled) {
                this.dirty = true;
                this.view.invalidate();
            }
            return true;
        }

        @Override
        public void clear() {
            this.dirty = true;
        }

        @Override
        public void release() {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
            this.running = false;
        }

        /** Offset of the blur view inside the target, in target pixels. */
        public final boolean locate() {
            this.view.getLocationOnScreen(this.viewLocation);
            this.target.getLocationOnScreen(this.targetLocation);
            return this.view.getWidth() > 0 && this.view.getHeight() > 0
                    && this.target.getWidth() > 0 && this.target.getHeight() > 0;
        }
    }

    /** API 31+: the target's render node is drawn again through a blur RenderEffect. */
    public static final class NodeBlur extends Controller {
        public final RenderNode blurNode = RenderNodes.createBlurNode();
        public float effectRadius = -1f;

        public NodeBlur(Canceller view, BlurFrameLayout target, int overlayColor) {
            super(view, target, overlayColor);
        }

        @Override
        public final boolean draw(Canvas canvas) {
            if (!this.blurEnabled || this.target.renderNode == null || !locate()) {
                return true;
            }
            // A software canvas (for example a screenshot into a bitmap) cannot draw render
            // nodes; it gets the tint only.
            if (!canvas.isHardwareAccelerated() || !this.target.renderNode.hasDisplayList()) {
                if (this.overlayColor != 0) {
                    canvas.drawColor(this.overlayColor);
                }
                return true;
            }
            float r = Math.max(0.01f, this.radius * SCALE);
            if (r != this.effectRadius) {
                this.blurNode.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.MIRROR));
                this.effectRadius = r;
            }
            RenderNodes.setNodeBounds(this.blurNode, this.target.getWidth(), this.target.getHeight());
            RenderNodes.setNodeTranslationX(this.blurNode, this.targetLocation[0] - this.viewLocation[0]);
            RenderNodes.setNodeTranslationY(this.blurNode, this.targetLocation[1] - this.viewLocation[1]);
            RecordingCanvas recording = this.blurNode.beginRecording();
            if (this.background != null) {
                recording.drawColor(this.background.getColor());
            }
            recording.drawRenderNode(this.target.renderNode);
            this.blurNode.endRecording();
            int save = canvas.save();
            canvas.clipRect(0, 0, this.view.getWidth(), this.view.getHeight());
            canvas.drawRenderNode(this.blurNode);
            if (this.overlayColor != 0) {
                canvas.drawColor(this.overlayColor);
            }
            canvas.restoreToCount(save);
            this.dirty = false;
            return true;
        }

        @Override
        public final void release() {
            super.release();
            this.blurNode.discardDisplayList();
        }
    }

    /** Before API 31: the target is drawn into a downscaled bitmap that RenderScript blurs. */
    public static final class BitmapBlur extends Controller {
        public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public RenderScriptBlur algorithm;
        public Bitmap bitmap;
        public BitmapCanvas bitmapCanvas;
        public float scaleX = SCALE;
        public float scaleY = SCALE;

        public BitmapBlur(Canceller view, BlurFrameLayout target, int overlayColor) {
            super(view, target, overlayColor);
            this.algorithm = new RenderScriptBlur(view.getContext());
        }

        /**
         * Sizes the bitmap to the view at 1/SCALE, with the width rounded up to a multiple of 64
         * as RenderScript allocations need; the actual scale factors follow from the rounding.
         */
        public final boolean prepare() {
            int w = this.view.getWidth();
            int h = this.view.getHeight();
            int scaledWidth = (int) Math.ceil(w / SCALE);
            if (scaledWidth % 64 != 0) {
                scaledWidth = scaledWidth - scaledWidth % 64 + 64;
            }
            float factor = w / (float) scaledWidth;
            int scaledHeight = Math.max(1, (int) Math.ceil(h / factor));
            if (this.bitmap == null || this.bitmap.getWidth() != scaledWidth || this.bitmap.getHeight() != scaledHeight) {
                if (this.bitmap != null) {
                    this.bitmap.recycle();
                }
                this.bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                this.bitmapCanvas = new BitmapCanvas(this.bitmap);
                this.dirty = true;
            }
            this.scaleX = factor;
            this.scaleY = h / (float) scaledHeight;
            return true;
        }

        public final void update() {
            if (this.background != null) {
                this.bitmap.eraseColor(this.background.getColor());
            } else {
                this.bitmap.eraseColor(Color.TRANSPARENT);
            }
            int save = this.bitmapCanvas.save();
            this.bitmapCanvas.scale(1f / this.scaleX, 1f / this.scaleY);
            this.bitmapCanvas.translate(this.targetLocation[0] - this.viewLocation[0], this.targetLocation[1] - this.viewLocation[1]);
            this.target.draw(this.bitmapCanvas);
            this.bitmapCanvas.restoreToCount(save);
            this.algorithm.blur(this.bitmap, Math.max(0.01f, this.radius));
            this.dirty = false;
        }

        @Override
        public final boolean draw(Canvas canvas) {
            // Never draw into our own capture.
            if (canvas instanceof BitmapCanvas) {
                return false;
            }
            if (!this.blurEnabled || !locate() || !prepare()) {
                return true;
            }
            if (this.dirty) {
                update();
            }
            int save = canvas.save();
            canvas.scale(this.scaleX, this.scaleY);
            canvas.drawBitmap(this.bitmap, 0f, 0f, this.paint);
            canvas.restoreToCount(save);
            if (this.overlayColor != 0) {
                canvas.drawColor(this.overlayColor);
            }
            return true;
        }

        @Override
        public final void release() {
            super.release();
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            this.algorithm.blurScript.destroy();
            this.algorithm.renderScript.destroy();
        }
    }
}
