/*
 * Blurs a bitmap in place with RenderScript's intrinsic blur. The script and one output allocation
 * are kept between calls. The output allocation is rebuilt only when the bitmap's width or height
 * changes, and a fresh input allocation is made for each call. Any failure is logged and leaves
 * the bitmap unblurred.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public final class RenderScriptBlur {
    public final RenderScript renderScript;
    public final ScriptIntrinsicBlur blurScript;
    public Allocation outputAllocation;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Starting at -1 means the first blur call always creates the output allocation.
     */
    public int lastWidth = -1, lastHeight = -1;

    public RenderScriptBlur(Context context) {
        renderScript = RenderScript.create(context);
        // The U8_4 element means four 8-bit channels per pixel.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    public void blur(Bitmap bitmap, float radius) {
        RenderScript rs = renderScript;
        ScriptIntrinsicBlur script = blurScript;
        try {
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            // If the bitmap has the same size as the last one, the old output allocation is
            // reused, and its type matches the new input.
            if (bitmap.getHeight() != lastHeight || bitmap.getWidth() != lastWidth) {
                if (outputAllocation != null) outputAllocation.destroy();
                outputAllocation = Allocation.createTyped(rs, input.getType());
                lastWidth = bitmap.getWidth();
                lastHeight = bitmap.getHeight();
            }
            // The radius is capped at 25, the largest value the intrinsic blur accepts, so a
            // request of 40 blurs at 25.
            script.setRadius(Math.min(radius, 25f));
            script.setInput(input);
            script.forEach(outputAllocation);
            // The result is copied back into the caller's bitmap, which is why the method returns
            // nothing.
            outputAllocation.copyTo(bitmap);
            input.destroy();
        } catch (Exception e) {
            Log.e("BlurView", "RenderScript blur failed. Rendering unblurred snapshot", e);
        }
    }
}
