/*
 * Builds the app's colours and its card and ripple drawables, and holds the shadow state that
 * ShadowOverlayView reads while drawing. Both ripple builders go through createRippleMask, which
 * picks an opacity for each kind and creates an ElevatedCardDrawable. viewRegistry maps host views
 * to their drawables through weak keys and weak values, so it keeps neither alive. The two shadow
 * percentages carry version counters that rise on each real change. setOverlayBitmap stores the
 * shared bitmap and its offset, then asks each shown registered host to redraw.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class StyleUtils {
    public static final WeakHashMap<View, WeakReference<ElevatedCardDrawable>> viewRegistry = new WeakHashMap<>();

    /**
     * Shadow strengths as percentages from 0 to 100. They are volatile so writes made by
     * setAlphaValue are visible to other threads.
     */
    public static volatile int primaryAlpha = 38;
    public static volatile int secondaryAlpha = 45;
    public static volatile int primaryVersion = 0;
    public static volatile int secondaryVersion = 0;
    /**
     * Shared bitmap and its screen offset, written by setOverlayBitmap and read in
     * ShadowOverlayView.onDraw.
     */
    public static Bitmap overlayBitmap = null;
    public static int overlayOffsetX = 0;
    public static int overlayOffsetY = 0;

    public static int blendColors(int color1, int color2, float ratio) {
        // Blends each channel linearly and drops alpha, so the result is opaque. Ratio 0 gives
        // color1 and ratio 1 gives color2. Example: black and white at 0.25 give 64 per channel,
        // since 255 × 0.25 = 63.75 rounds up.
        float invRatio = 1f - ratio;
        int r = Math.round(Color.red(color1) * invRatio + Color.red(color2) * ratio);
        int g = Math.round(Color.green(color1) * invRatio + Color.green(color2) * ratio);
        int b = Math.round(Color.blue(color1) * invRatio + Color.blue(color2) * ratio);
        return Color.rgb(r, g, b);
    }

    public static int withAlpha(int color, int alpha) {
        // Alpha outside 0 to 255 is clamped, so 300 becomes 255 and -5 becomes 0.
        return Color.argb(clampAlpha(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int shadowColor(int kind, boolean dark) {
        int base = dark ? Color.argb(12, 8, 15, 29) : Color.argb(6, 255, 250, 240);
        int baseAlpha = Color.alpha(base);
        int userAlpha = (kind == 1) ? primaryAlpha : secondaryAlpha;
        // Scales the base alpha by the percentage for the kind: kind 1 uses primaryAlpha, any
        // other kind uses secondaryAlpha. Example: dark theme with primaryAlpha 38 gives round(12
        // × 38 / 100) = round(4.56) = 5.
        return Color.argb(Math.round(baseAlpha * userAlpha / 100f), Color.red(base), Color.green(base), Color.blue(base));
    }

    // 柔和波纹实现
    public static RippleDrawable createSoftRipple(Context context, boolean dark, int color, int radius, boolean elevated, int shadowStyle) {
        // Elevated requests are handed over completely, so the mask then uses kind 5 instead of 4.
        if (elevated) {
            return createStrongRipple(context, dark, color, radius, true, shadowStyle);
        }
        ElevatedCardDrawable mask = createRippleMask(
                context, dark, 4, color, radius, shadowStyle);
        GradientDrawable content = new GradientDrawable();
        content.setColor(Color.WHITE);
        content.setCornerRadius(radius);

        int tint = dark ? Color.argb(66, 255, 255, 255) : Color.argb(46, 43, 33, 28);
        // The RippleDrawable constructor takes colour, content, then mask. The
        // ElevatedCardDrawable therefore becomes the visible content, and the white rounded
        // rectangle becomes the mask that keeps the ripple inside the rounded shape.
        return new RippleDrawable(ColorStateList.valueOf(tint), mask, content);
    }

    public static int clampAlpha(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }

    // 强波纹实现（统一返回 RippleDrawable）
    public static RippleDrawable createStrongRipple(Context context, boolean dark, int color, int radius, boolean elevated, int shadowStyle) {
        // Kind 5 is used when elevated and 6 otherwise; createRippleMask marks both as pressed.
        int kind = elevated ? 5 : 6;
        ElevatedCardDrawable mask = createRippleMask(context, dark, kind, color, radius, shadowStyle);
        GradientDrawable content = new GradientDrawable();
        content.setColor(Color.WHITE);
        content.setCornerRadius(radius);

        // The tint is white in both themes, only more opaque in the dark theme.
        int tint = Color.argb(dark ? 72 : 58, 255, 255, 255);
        return new RippleDrawable(ColorStateList.valueOf(tint), mask, content);
    }

    public static ElevatedCardDrawable createRippleMask(Context context, boolean dark, int kind, int color, int radius, int shadowStyle) {
        int raisedStroke = SyncHelper.tertiaryColorFor(dark);
        int alphaWeight;
        // 按样式序号选择遮罩透明度
        switch (ViewUtils.minusOne(kind)) {
            case 1:
                alphaWeight = dark ? 210 : 196;
                break;
            case 2:
                alphaWeight = dark ? 166 : 150;
                break;
            case 3:
                alphaWeight = dark ? 174 : 154;
                break;
            case 4:
                alphaWeight = dark ? 236 : 230;
                break;
            case 5:
                alphaWeight = dark ? 184 : 166;
                break;
            case 6:
                alphaWeight = dark ? 208 : 194;
                break;
            case 7:
                alphaWeight = dark ? 152 : 138;
                break;
            case 8:
                alphaWeight = dark ? 188 : 168;
                break;
            default:
                alphaWeight = dark ? 178 : 158;
        }
        // Kinds 3 to 6 count as pressed. This covers the soft ripple's kind 4 and both kinds used
        // by the strong ripple.
        boolean pressed = kind == 3
                || kind == 4
                || kind == 5
                || kind == 6;
        return new ElevatedCardDrawable(
                context, dark, color, raisedStroke, radius,
                alphaWeight, pressed, shadowStyle, kind);
    }

    // 文字阴影（关键对比）
    public static void applyTextShadow(TextView view, boolean dark) {
        if (view == null) {
            return;
        }
        int color = view.getCurrentTextColor();
        // Relative luminance with the Rec. 709 weights, scaled to 0–1. At 0.48 or above the text
        // counts as light and gets a dark shadow; below that it gets a light one. White text gives
        // 1.0.
        float luminance = (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)) / 255f;
        int shadow;
        if (luminance >= 0.48f) {
            shadow = Color.argb(dark ? 226 : 210, 2, 7, 18);
        } else {
            shadow = Color.argb(dark ? 210 : 224, 255, 252, 242);
        }

        float density = view.getResources().getDisplayMetrics().density;
        // Converts the pixel text size back to sp. If scaledDensity is 0, the size is taken as 14
        // sp.
        float textSize = view.getResources().getDisplayMetrics().scaledDensity > 0f
                ? view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity
                : 14f;
        float radius = 1.34f;
        if (textSize >= 20f) {
            radius = 1.58f;
        } else if (textSize >= 14f) {
            radius = 1.46f;
        }
        // The radius grows with text size: 1.34 dp, then 1.46 from 14 sp and 1.58 from 20 sp,
        // never below 1 px. The shadow is offset 0.10 dp downward. Example: 16 sp text at density
        // 2 gives a radius of 2.92 px.
        view.setShadowLayer(Math.max(1f, radius * density), 0, 0.10f * density, shadow);
    }

    public static void applyElevation(View view, float elevationDp) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setElevation(elevationDp * density);
        // Clearing translationZ makes the requested elevation the view's whole Z height.
        view.setTranslationZ(0f);
    }

    public static void registerView(ElevatedCardDrawable drawable, ViewGroup hostView) {
        // The drawable's back-reference and the registry entry are set together. Registering the
        // same host again replaces its drawable.
        drawable.hostView = hostView;
        viewRegistry.put(hostView, new WeakReference<>(drawable));
    }

    public static void setAlphaValue(int type, int alpha) {
        // Values are clamped to 0–100, so 150 becomes 100, and a version rises only when the value
        // actually changes. Type 1 sets the primary value; any other type sets the secondary one.
        int newAlpha = Math.max(0, Math.min(100, alpha));
        if (type == 1) {
            if (newAlpha == primaryAlpha) {
                return;
            }
            primaryAlpha = newAlpha;
            primaryVersion++;
            return;
        }
        if (newAlpha == secondaryAlpha) {
            return;
        }
        secondaryAlpha = newAlpha;
        secondaryVersion++;
    }

    public static void setOverlayBitmap(Bitmap bitmap, int offsetX, int offsetY) {
        overlayBitmap = bitmap;
        overlayOffsetX = offsetX;
        overlayOffsetY = offsetY;
        // Hosts that are not shown are skipped. Each shown host redraws either through
        // notifyOverlay on its nearest ScrollNotifyView ancestor or, without such an ancestor, by
        // invalidating itself on the next animation frame.
        for (View hostView : viewRegistry.keySet()) {
            if (hostView != null && hostView.isShown()) {
                // 向上查找最近的 ScrollNotifyView 祖先
                ScrollNotifyView scrollView = null;
                ViewParent parent = hostView.getParent();
                while (parent != null) {
                    if (parent instanceof ScrollNotifyView) {
                        scrollView = (ScrollNotifyView) parent;
                        break;
                    }
                    parent = parent.getParent();
                }
                if (scrollView == null) {
                    hostView.postInvalidateOnAnimation();
                } else {
                    scrollView.notifyOverlay();
                }
            }
        }
    }

    // 简单的平面Drawable
    public static ElevatedCardDrawable createPlainDrawable(Context context, boolean dark, int bgColor, int radius, int alphaWeight, int shadowStyle) {
        // A flat card of kind 1 with pressed false. Its alphaWeight is clamped to 0–255 instead of
        // being chosen by kind.
        return new ElevatedCardDrawable(context, dark, bgColor, SyncHelper.tertiaryColorFor(dark), radius, clampAlpha(alphaWeight), false, shadowStyle, 1);
    }

    public static int surfaceColor(boolean dark) {
        if (dark) {
            return Color.rgb(10, 17, 31);
        }
        return Color.rgb(252, 247, 237);
    }
}
