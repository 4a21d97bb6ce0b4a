/*
 * Static helpers that wrap RenderNode construction and property setters, so callers can set
 * bounds, pivots, translation and Z rotation through one class.
 */
package app.core;

import android.graphics.RenderNode;

public abstract class RenderNodes {
    public static RenderNode createHostNode() {
        // The string is only the node's debug name; it has no effect on drawing.
        return new RenderNode("BlurViewHost node");
    }

    public static RenderNode createBlurNode() {
        return new RenderNode("BlurView node");
    }

    public static void setNodeRotation(RenderNode renderNode, float f) {
        renderNode.setRotationZ(f);
    }

    public static void setNodeTranslationX(RenderNode renderNode, float f) {
        renderNode.setTranslationX(f);
    }

    public static void setNodeTranslationY(RenderNode renderNode, float f) {
        renderNode.setTranslationY(f);
    }

    public static void setNodeBounds(RenderNode renderNode, int i, int i2) {
        // Anchors the node at the origin, so a width of 300 and a height of 200 give bounds from
        // 0,0 to 300,200.
        renderNode.setPosition(0, 0, i, i2);
    }

    public static void setNodePivotX(RenderNode renderNode, float f) {
        renderNode.setPivotX(f);
    }

    public static void setNodePivotY(RenderNode renderNode, float f) {
        renderNode.setPivotY(f);
    }
}
