/*
 * Frame layout that, on Android 12 and later with a hardware-accelerated canvas, records its
 * children into a RenderNode and draws that node; in every other case it draws the children
 * normally.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Build;
import android.widget.FrameLayout;

public final class BlurFrameLayout extends FrameLayout {
    /**
     * Must be assigned before the first hardware-accelerated draw on those versions, since
     * dispatchDraw uses it directly.
     */
    public RenderNode renderNode;
    public static final boolean useRenderNode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    public BlurFrameLayout(Context context) {
        super(context);
    }

    // Children are recorded into the render node when hardware rendering is available
    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (BlurFrameLayout.useRenderNode && canvas.isHardwareAccelerated()) {
            RenderNodes.setNodeBounds(this.renderNode, getWidth(), getHeight());
            Canvas recording = this.renderNode.beginRecording();
            super.dispatchDraw(recording);
            this.renderNode.endRecording();
            canvas.drawRenderNode(this.renderNode);
            return;
        }
        super.dispatchDraw(canvas);
    }
}
