package app.core;

/** A sheet that redoes its layout work before each frame that PreDrawListener2 lets draw. */
public interface SheetHost {
    void handlePreDraw();
}
