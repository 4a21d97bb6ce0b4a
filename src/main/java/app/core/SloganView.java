/*
 * Draws a fixed title line, a two-part brand text and one rotating slogan, with all paints built
 * once in the constructor in dark or light colors. While the view is attached and its window is
 * visible, the main-thread handler posts ticker every 3.2 s. That starts a SloganStep chain: fade
 * out, advance sloganIndex, fade in, reschedule. Detaching or hiding the window stops the chain,
 * cancels any fade and resets the slogan to full alpha.
 */
package app.core;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.R;

public final class SloganView extends View {
    public static final String[] slogans = {
            "把工时记清，把摸鱼算明白。",
            "工作有数，摸鱼有据。",
            "工时归工时，摸鱼归科学。",
            "每一分钟，都有自己的去处。"
    };

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Paint titlePaint;
    public final Paint brandPaint;
    public final Paint brandShadowPaint;
    public final Paint sloganPaint;
    public final Rect textBounds = new Rect();
    /**
     * Step 0 of the rotation. The same instance is always posted, so removeCallbacks can find and
     * drop it.
     */
    public final SloganStep ticker = new SloganStep(this, 0);

    /**
     * Starts at the second slogan, the one quoted in the fixed content description.
     */
    public int sloganIndex = 1;
    /**
     * Scales sloganAlpha when drawing: 0 hides the slogan and 1 shows it at full base alpha.
     */
    public float sloganAlphaRatio = 1f;
    /**
     * Gates the rotation chain, since no step reschedules once this turns false.
     */
    public boolean attached;
    public final int sloganAlpha;
    public ValueAnimator animator;

    public SloganView(MainActivity activity, boolean dark) {
        super(activity);
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        Typeface titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        Typeface brandTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
        Typeface sloganTypeface = res.getFont(R.font.moyu_handwritten_screen_slogan);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        titlePaint.setTypeface(titleTypeface);
        titlePaint.setTextSize(sp(22.2f));
        titlePaint.setLetterSpacing(0.18f);
        titlePaint.setColor(dark ? -1813059105 : -1644168978);
        titlePaint.setShadowLayer(0.34f * density, 0f, 0.16f * density, 0x20000000);

        brandPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        brandPaint.setTypeface(brandTypeface);
        brandPaint.setTextSize(sp(56f));
        brandPaint.setLetterSpacing(0f);
        // Both brand paints use a vertical gradient from 35 to 89 dp, around the 78 dp brand
        // baseline, and CLAMP keeps the end colors outside that band.
        brandPaint.setShader(new LinearGradient(0f, dp(35f), 0f, dp(89f),
                new int[] {
                        dark ? -1023416448 : -973086865,
                        dark ? -1157635986 : -1107306914,
                        dark ? -1375742886 : -1325414070
                },
                new float[] { 0f, 0.58f, 1f }, Shader.TileMode.CLAMP));
        brandPaint.setShadowLayer(0.76f * density, 0f, 0.42f * density, 0x40000000);

        brandShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        brandShadowPaint.setTypeface(brandTypeface);
        brandShadowPaint.setTextSize(sp(56f));
        brandShadowPaint.setLetterSpacing(0f);
        brandShadowPaint.setShader(new LinearGradient(0f, dp(35f), 0f, dp(89f),
                new int[] {
                        dark ? -1056966160 : -989855745,
                        dark ? -1191775509 : -1107560464,
                        dark ? -1411323412 : -1326320653
                },
                new float[] { 0f, 0.58f, 1f }, Shader.TileMode.CLAMP));
        brandShadowPaint.setShadowLayer(0.76f * density, 0f, 0.42f * density, 0x40000000);

        sloganAlpha = dark ? 160 : 168;
        sloganPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        sloganPaint.setTypeface(sloganTypeface);
        sloganPaint.setTextSize(sp(27f));
        sloganPaint.setLetterSpacing(0.012f);
        sloganPaint.setColor(dark ? -922397 : -1810);
        sloganPaint.setAlpha(sloganAlpha);
        sloganPaint.setShadowLayer(0.48f * density, 0f, 0.24f * density, 0x2D000000);

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("摸鱼大师。工作有数，摸鱼有据。");
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The rotation starts only if the window is visible. Removing first keeps ticker queued at
        // most once.
        if (!attached && getWindowVisibility() == VISIBLE) {
            attached = true;
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 3200L);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(ticker);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        sloganAlphaRatio = 1f;
        invalidate();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && isAttachedToWindow()) {
            // Becoming visible after attach starts the rotation here if onAttachedToWindow skipped
            // it.
            if (!attached && getWindowVisibility() == VISIBLE) {
                attached = true;
                handler.removeCallbacks(ticker);
                handler.postDelayed(ticker, 3200L);
            }
        } else {
            // Any other visibility, or not being attached, stops the chain. The ratio resets to 1
            // so that a later draw shows the slogan fully.
            attached = false;
            handler.removeCallbacks(ticker);
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            sloganAlphaRatio = 1f;
            invalidate();
        }
    }

    public final void animateProgress(float value, float progress, Runnable endAction) {
        ValueAnimator a = ValueAnimator.ofFloat(value, progress);
        // Recorded before starting, so the end listener can tell whether this fade is still the
        // current one.
        animator = a;
        a.setDuration(260L);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(animation -> {
            sloganAlphaRatio = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.addListener(new SloganAnimEndListener(this, a, endAction));
        a.start();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = dp(1f);
        float titleBaseline = dp(23f);
        float brandBaseline = dp(78f);
        float sloganBaseline = dp(113f);

        // alignLeft subtracts the left edge of the glyph bounds, so each text's ink starts exactly
        // at the given x.
        float titleX = alignLeft(titlePaint, "MOYU MASTER", x) + dp(5f);
        float moyuX = alignLeft(brandPaint, "摸鱼", x);
        brandPaint.getTextBounds("摸鱼", 0, 2, textBounds);
        // The second brand half starts 4 dp past the right edge of the first half's bounds.
        float masterX = textBounds.right + moyuX + dp(4f);
        float masterShadowX = alignLeft(brandShadowPaint, "大师", masterX);

        canvas.drawText("MOYU MASTER", titleX, titleBaseline, titlePaint);
        canvas.drawText("摸鱼", moyuX, brandBaseline, brandPaint);
        canvas.drawText("大师", masterShadowX, brandBaseline, brandShadowPaint);

        // Shrink the slogan so the widest one fits the view width.
        float maxSloganWidth = Math.max(1f, getWidth() - x - dp(2f));
        // Takes the widest of all slogans, not just the current one, so the text size stays steady
        // as slogans rotate.
        float naturalSloganWidth = 0f;
        for (String slogan : slogans) {
            naturalSloganWidth = Math.max(naturalSloganWidth, sloganPaint.measureText(slogan));
        }
        float sourceSloganTextSize = sloganPaint.getTextSize();
        if (naturalSloganWidth > maxSloganWidth) {
            // A 300 px space and a 360 px widest slogan scale the text size by 300/360.
            sloganPaint.setTextSize(maxSloganWidth * sourceSloganTextSize / naturalSloganWidth);
        }
        String slogan = slogans[sloganIndex];
        float sloganX = alignLeft(sloganPaint, slogan, x);
        sloganPaint.setAlpha(Math.round(sloganAlpha * sloganAlphaRatio));
        canvas.drawText(slogan, sloganX, sloganBaseline, sloganPaint);
        // Alpha and size are restored because the paint persists across frames and the next
        // measurement needs the original size.
        sloganPaint.setAlpha(sloganAlpha);
        sloganPaint.setTextSize(sourceSloganTextSize);
    }

    public final float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public final float sp(float sp) {
        Resources res = getResources();
        float scale = res.getDisplayMetrics().scaledDensity;
        // Caps font scaling at 1.18 times density, so density 3 with scaledDensity 4.2 uses 3.54
        // and large system fonts grow text by at most 18%.
        scale = Math.min(scale, res.getDisplayMetrics().density * 1.18f);
        return sp * scale;
    }

    public final float alignLeft(Paint paint, String text, float left) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return left - textBounds.left;
    }
}
