/*
 * CanvasStyler that does nothing. Each configuration method returns this same instance unchanged
 * so calls can still be chained. clear and release are empty, and draw returns true without
 * touching the canvas.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

public final class NoOpStyle implements CanvasStyler {
    @Override
    public final void clear() {
    }

    @Override
    public final boolean draw(Canvas canvas) {
        // Reports true whatever the canvas, without drawing anything.
        return true;
    }

    @Override
    public final void release() {
    }

    @Override
    public final CanvasStyler withBackground(ColorDrawable backgroundColor) {
        return this;
    }

    @Override
    public final CanvasStyler withColor(int shadowColor) {
        return this;
    }

    @Override
    public final CanvasStyler withRadius(float elevation) {
        return this;
    }

    @Override
    public final CanvasStyler withShadow(boolean hasShadow) {
        return this;
    }

    @Override
    public final CanvasStyler withStroke(boolean strokeColor) {
        return this;
    }
}
