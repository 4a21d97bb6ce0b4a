/*
 * Fluent contract for styling a drawing on a Canvas: each with* setter returns a CanvasStyler so
 * calls can chain before draw, clear or release.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

public interface CanvasStyler {
    CanvasStyler withColor(int color);
    CanvasStyler withShadow(boolean enabled);
    CanvasStyler withStroke(boolean enabled);
    CanvasStyler withRadius(float radius);
    CanvasStyler withBackground(ColorDrawable drawable);
    boolean draw(Canvas canvas);
    void clear();
    void release();
}
