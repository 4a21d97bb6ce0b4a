/*
 * Static one-line wrappers over platform calls. They let package installs go ahead without asking
 * the user, attach a render effect to a node, and set window background blur and blur-behind radii
 * to 0.
 */
package app.core;

import android.content.pm.PackageInstaller;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.view.Window;
import android.view.WindowManager;

public abstract class WindowBlurUtils {
    public static void configureSession(PackageInstaller.SessionParams params) {
        // A session built with these params asks the platform not to prompt the user when it can
        // skip the prompt.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void applyRenderEffect(RenderNode node, RenderEffect effect) {
        node.setRenderEffect(effect);
    }

    public static void clearWindowBlur(Window window) {
        // A radius of 0 turns off the window's background blur.
        window.setBackgroundBlurRadius(0);
    }

    public static void clearBlurBehind(WindowManager.LayoutParams params) {
        params.setBlurBehindRadius(0);
    }
}
