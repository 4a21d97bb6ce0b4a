/*
 * Calls SheetHost.handlePreDraw before each frame and returns true so that Android goes ahead and
 * draws the frame.
 */
package app.core;

import android.view.ViewTreeObserver;

public final class PreDrawListener2 implements ViewTreeObserver.OnPreDrawListener {
    public final SheetHost sheet;

    public PreDrawListener2(SheetHost sheet) {
        this.sheet = sheet;
    }

    @Override
    public final boolean onPreDraw() {
        this.sheet.handlePreDraw();
        return true;
    }
}
