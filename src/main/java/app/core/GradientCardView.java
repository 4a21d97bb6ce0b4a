/*
 * Draws a decorative, non-interactive rounded card: a diagonal fill gradient, a radial glow
 * clipped to the card shape, a gradient outline, a light arc along the top-left, a darker arc
 * along the bottom-right and a small tick at the top-right corner. onSizeChanged computes the
 * bounds, corner radius and arc paths from the view size, then calls updateShaders, which turns
 * dark, accent and pressed into paints. onDraw only replays those cached paints and paths.
 * Changing dark, accent or pressed therefore has no effect until updateShaders runs again and the
 * view is redrawn.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class GradientCardView extends View {
    public final MainActivity activity;
    /**
     * Flag 1 is anti-aliasing; all six paints use it so curved edges and thin strokes stay smooth.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint glowPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final Paint highlightPaint = new Paint(1);
    public final Paint shadowPaint = new Paint(1);
    public final Paint tickPaint = new Paint(1);
    public final RectF bounds = new RectF();
    public final Path clipPath = new Path();
    public final Path leftArc = new Path();
    public final Path rightArc = new Path();
    public final Path tickArc = new Path();

    /**
     * Theme and press state are read only by updateShaders: set them, then call updateShaders and
     * invalidate.
     */
    public boolean dark;
    public int accent;
    /**
     * The corner radius is computed in onSizeChanged and shared by the fill, the clip path and the
     * outline so all three line up.
     */
    public float radius;
    public boolean pressed;

    public GradientCardView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setClickable(false);
        setFocusable(false);
        // Value 2 marks the view as not important for accessibility, so screen readers skip this
        // purely decorative layer.
        setImportantForAccessibility(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(activity.dpToPx(0.8f));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(activity.dpToPx(0.7f));
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(activity.dpToPx(0.7f));
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(activity.dpToPx(0.55f));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final void updateShaders() {
        int alpha;
        int alpha2;
        int alpha3;
        // Before the first size change the bounds are empty, so no shaders are built;
        // onSizeChanged calls this again once the size is known.
        if (this.bounds.isEmpty()) {
            return;
        }
        // Pressing adds 7 to the fill alphas, 18 to the glow and highlight alphas and 9 to the
        // outline; e.g. the light-mode fill's first stop goes from 46 to 53.
        int pressBoost = this.pressed ? 7 : 0;
        int lightBoost = this.pressed ? 18 : 0;
        // -1 is opaque white; dark mode uses a very dark blue instead as the fill gradient's end
        // colour.
        int midColor = this.dark ? Color.rgb(8, 15, 28) : -1;
        Paint paint = this.fillPaint;
        float f = this.bounds.left;
        float f2 = this.bounds.top;
        float f3 = this.bounds.right;
        float f4 = this.bounds.bottom;
        int[] iArr = new int[3];
        int i = this.dark ? 34 : 46;
        iArr[0] = StyleUtils.withAlpha(-1, i + pressBoost);
        alpha = StyleUtils.withAlpha(this.accent, (this.dark ? 22 : 18) + pressBoost);
        iArr[1] = alpha;
        alpha2 = StyleUtils.withAlpha(midColor, (this.dark ? 18 : 24) + pressBoost);
        iArr[2] = alpha2;
        // Three stops run from white at the top-left through the accent at 48% to the base colour
        // at the bottom-right; CLAMP keeps the end colours beyond the gradient line.
        paint.setShader(new LinearGradient(f, f2, f3, f4, iArr, new float[] { 0.0f, 0.48f, 1.0f }, Shader.TileMode.CLAMP));
        Paint paint2 = this.glowPaint;
        float width = this.bounds.left + (this.bounds.width() * 0.28f);
        float height = this.bounds.top + (this.bounds.height() * 0.16f);
        float width2 = this.bounds.width() * 0.62f;
        alpha3 = StyleUtils.withAlpha(-1, (this.dark ? 44 : 58) + lightBoost);
        // The glow centre sits at 28% of the width and 16% of the height, with a radius of 62% of
        // the width, fading to colour 0, fully transparent, at its edge.
        paint2.setShader(new RadialGradient(width, height, width2, alpha3, 0, Shader.TileMode.CLAMP));
        Paint paint3 = this.strokePaint;
        float f5 = this.bounds.left;
        float f6 = this.bounds.top;
        float f7 = this.bounds.right;
        float f8 = this.bounds.bottom;
        int[] iArr2 = new int[3];
        int i3 = this.dark ? 100 : 118;
        // -16777216 is opaque black, used for the outline's far end in dark mode; light mode uses
        // a warm brown.
        int i4 = this.dark ? -16777216 : Color.rgb(118, 98, 82);
        iArr2[0] = StyleUtils.withAlpha(-1, i3 + (lightBoost / 2));
        alpha3 = StyleUtils.withAlpha(this.accent, (this.dark ? 56 : 48) + (lightBoost / 2));
        iArr2[1] = alpha3;
        // The outline's last stop gets no press boost, so only its white and accent ends brighten
        // when pressed.
        alpha = StyleUtils.withAlpha(i4, this.dark ? 36 : 30);
        iArr2[2] = alpha;
        paint3.setShader(new LinearGradient(f5, f6, f7, f8, iArr2, new float[] { 0.0f, 0.54f, 1.0f }, Shader.TileMode.CLAMP));
        this.highlightPaint.setColor(StyleUtils.withAlpha(-1, (this.dark ? 124 : 142) + lightBoost));
        int i5 = this.dark ? -16777216 : Color.rgb(43, 33, 28);
        alpha = this.dark ? 38 : 26;
        this.shadowPaint.setColor(StyleUtils.withAlpha(i5, alpha));
        // The tick colour comes from SyncHelper's colour for the current theme, at a low alpha.
        this.tickPaint.setColor(StyleUtils.withAlpha(SyncHelper.septenaryColorFor(this.dark), this.dark ? 42 : 34));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int restoreCount;
        super.onDraw(canvas);
        if (this.bounds.isEmpty()) {
            return;
        }
        // Order matters: the fill goes first, then the glow, then the outline and arcs on top so
        // the edges are not covered.
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.fillPaint);
        // save() returns the stack depth, so restoreToCount removes exactly this clip and nothing
        // else.
        restoreCount = canvas.save();
        // the glow is limited to the rounded card shape
        canvas.clipPath(this.clipPath);
        canvas.drawRect(this.bounds, this.glowPaint);
        // Restoring before the outline keeps the outer half of its stroke from being clipped away.
        canvas.restoreToCount(restoreCount);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.strokePaint);
        canvas.drawPath(this.leftArc, this.highlightPaint);
        canvas.drawPath(this.rightArc, this.shadowPaint);
        canvas.drawPath(this.tickArc, this.tickPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 0.8 dp inset equals the outline width, so the half of the stroke that falls outside
        // the bounds still fits inside the view.
        float inset = this.activity.dpToPx(0.8f);
        this.bounds.set(inset, inset, w - inset, h - inset);
        // The radius is capped at half the bounds height so short cards become pill-shaped. For
        // example, a 20 dp tall view has 18.4 dp bounds and gets 9.2 dp corners instead of 16 dp.
        this.radius = Math.min(this.activity.dpToPx(16.0f), this.bounds.height() / 2.0f);
        // Paths are reset before rebuilding; otherwise each size change would add another shape to
        // them.
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.bounds, this.radius, this.radius, Path.Direction.CW);
        this.leftArc.reset();
        this.rightArc.reset();
        this.tickArc.reset();
        if (!this.bounds.isEmpty()) {
            // The arcs sit 1.3 dp inside the bounds so they run just within the outline.
            float tickInset = this.activity.dpToPx(1.3f);
            float left = this.bounds.left + tickInset;
            float top = this.bounds.top + tickInset;
            float right = this.bounds.right - tickInset;
            float bottom = this.bounds.bottom - tickInset;
            // The arc corner follows the card radius minus that inset, but is never under 3 dp;
            // with 9.2 dp corners it is 7.9 dp.
            float corner = Math.max(this.activity.dpToPx(3.0f), this.radius - tickInset);
            this.leftArc.moveTo(left, top + corner);
            this.leftArc.quadTo(left, top, left + corner, top);
            // The highlight climbs the left edge, turns the top-left corner and runs along the top
            // to 46% of the width.
            this.leftArc.lineTo(left + (this.bounds.width() * 0.46f), top);
            // The shadow starts 56% of the way down the right edge, turns the bottom-right corner
            // and runs left along the bottom to 74% of the width.
            this.rightArc.moveTo(right, top + (this.bounds.height() * 0.56f));
            this.rightArc.lineTo(right, bottom - corner);
            this.rightArc.quadTo(right, bottom, right - corner, bottom);
            this.rightArc.lineTo(left + (this.bounds.width() * 0.74f), bottom);
            // The tick spans 62% of the corner size, about 4.9 dp for a 7.9 dp corner, and curves
            // around the top-right corner.
            float tickSize = corner * 0.62f;
            this.tickArc.moveTo(right - tickSize, top);
            this.tickArc.quadTo(right, top, right, top + tickSize);
        }
        // The gradients are positioned from the new bounds, so they must be rebuilt on every size
        // change.
        updateShaders();
    }
}
