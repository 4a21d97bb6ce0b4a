/*
 * Paints a card background made of a diagonal gradient fill, a radial sheen, a gradient rim stroke
 * and short highlight, divider and corner-arc strokes; for shape 1 it also paints a shadow sampled
 * from the shared StyleUtils.overlayBitmap. onBoundsChange insets the bounds, prebuilds all
 * geometry (clip path, 24 shadow rings, glow band and glow bitmap, mesh vertices, stroke paths)
 * and sets needsRebuild. draw rebuilds the shaders only when needsRebuild is set or the theme's
 * version value has changed, then paints the shadow first and the card on top. setAlpha and
 * onStateChange change inputs that are baked into the shaders, so they set needsRebuild and
 * invalidate. draw returns at once while bounds is empty, so onBoundsChange must run before
 * anything is painted.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ElevatedCardDrawable extends Drawable
{
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	public final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	public final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Inset drawing rectangle that all geometry and shaders use, filled by onBoundsChange; srcRect
	 * and destRect below are scratch rectangles reused by both shadow copy methods.
	 */
	public final RectF bounds = new RectF();
	public final Rect srcRect = new Rect();
	public final RectF destRect = new RectF();
	public final RectF innerRect = new RectF();
	public final RectF outerRect = new RectF();
	public final Path clipPath = new Path();
	public final Path ringOuterPath = new Path();
	public final Path ringInnerPath = new Path();
	/**
	 * Concentric bands inside the card edge for the fallback shadow; the array length sets the
	 * ring count in onBoundsChange and in drawCachedShadow.
	 */
	public final Path[] ringPaths = new Path[24];
	public final Path glowClipPath = new Path();
	public final Path highlightPath = new Path();
	public final Path dividerPath = new Path();
	public final Path arcPath = new Path();
	/**
	 * Reused for getLocationOnScreen so draw allocates no array per frame.
	 */
	public final int[] locationBuffer = new int[2];
	public final boolean dark;
	public final int baseColor;
	public final int accentColor;
	public final float cornerRadius;
	public final int lightness;
	public final boolean glowEnabled;
	public final int theme;
	public final int shape;
	public final float density;
	public boolean pressed;
	public boolean focused;
	public boolean enabled = true;
	public int alpha = 255;
	/**
	 * Last theme version value seen by draw; a mismatch forces a shader rebuild.
	 */
	public int cachedColor = 0xffffffff;
	public boolean needsRebuild = true;
	/**
	 * Offscreen copy of the backdrop under the card, keyed by lastSource and the last offsets; the
	 * NaN offsets fail every comparison, so the first call after a reset always redraws.
	 */
	public Bitmap shadowBitmap;
	public Canvas shadowCanvas;
	public Bitmap lastSource;
	public float lastOffsetX = Float.NaN;
	public float lastOffsetY = Float.NaN;
	public Bitmap glowBitmap;
	/**
	 * Stays 0 unless onBoundsChange built shape 1 geometry, and a value of 0 makes
	 * drawCachedShadow do nothing.
	 */
	public float shadowRadius;
	/**
	 * Holds (meshRows + 1) * (meshCols + 1) x,y pairs in canvas coordinates for drawBitmapMesh.
	 */
	public float[] meshVerts;
	public int meshCols, meshRows;

	/**
	 * When null, the parent walk and the backdrop shadow in draw are both skipped.
	 */
	public ViewGroup hostView;

	public ElevatedCardDrawable(Context context, boolean dark, int baseColor, int accentColor, int radius, int lightness, boolean glowEnabled, int theme, int shape)
	{
		this.dark = dark;
		this.baseColor = baseColor;
		this.accentColor = accentColor;
		// A negative radius is treated as square corners.
		cornerRadius = Math.max(0f, radius);
		this.lightness = lightness;
		this.glowEnabled = glowEnabled;
		// 0 selects the default theme and shape
		this.theme = theme == 0 ? 2 : theme;
		this.shape = shape == 0 ? 1 : shape;
		density = context.getResources().getDisplayMetrics().density;
		// Paths are allocated once here, so onBoundsChange only resets and refills them.
		for (int i = 0; i < 24; i++)
			ringPaths[i] = new Path();
		strokePaint.setStyle(Paint.Style.STROKE);
		// Stroke widths scale with density but keep a pixel floor; at density 1 the rim is
		// max(1.2, 1.16) = 1.2 px, and at density 3 it is 3.48 px.
		strokePaint.setStrokeWidth(Math.max(1.2f, density * 1.16f));
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(Math.max(1f, density * 0.64f));
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		glowPaint.setStrokeWidth(Math.max(0.9f, density * 0.7f));
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeCap(Paint.Cap.ROUND);
		dividerPaint.setStrokeWidth(Math.max(0.9f, density * 0.68f));
		lightPaint.setStyle(Paint.Style.STROKE);
		lightPaint.setStrokeCap(Paint.Cap.ROUND);
		lightPaint.setStrokeWidth(Math.max(0.8f, density * 0.54f));
	}

	/**
	 * Scales a base alpha by the square root of the theme opacity percent and by the drawable
	 * alpha; value 100 with opacity 64 and alpha 255 gives 100 * 0.8 = 80. A negative opacity
	 * counts as 0.
	 */
	public final int scaleAlpha(int value)
	{
		return StyleUtils.clampAlpha(Math.round(value * (float) Math.sqrt(Math.max(0f, (theme == 1 ? StyleUtils.primaryAlpha : StyleUtils.secondaryAlpha) / 100f)) * alpha / 255f));
	}

	/**
	 * Draws the backdrop shadow, preferring the warped mesh copy and falling back to direct
	 * clipped layers. It returns false when there is no usable source or no shadowRadius, which
	 * holds for every shape except 1.
	 */
	public final boolean drawCachedShadow(Canvas canvas, Bitmap source, float offsetX, float offsetY)
	{
		if (source == null || source.isRecycled() || shadowRadius <= 0.)
			return false;
		boolean drawn = false;
		// The mesh route needs the vertices that onBoundsChange builds only for shape 1.
		if (!clipPath.isEmpty() && meshVerts != null && meshCols > 0 && meshRows > 0)
			try
			{
				if (updateShadowBitmap(source, offsetX, offsetY))
				{
					// The shader is cleared so the bitmap is drawn at the plain paint alpha, e.g.
					// round(64 * 128 / 255) = 32 for theme 1 at drawable alpha 128.
					shadowPaint.setShader(null);
					shadowPaint.setAlpha(StyleUtils.clampAlpha(Math.round((theme == 1 ? 64 : 48) * alpha / 255f)));
					int state = canvas.save();
					canvas.clipPath(clipPath);
					// Stretches shadowBitmap over the displaced mesh, so the backdrop near the
					// edge is pushed outward, and clips it to the card shape.
					canvas.drawBitmapMesh(shadowBitmap, meshCols, meshRows, meshVerts, 0, null, 0, shadowPaint);
					canvas.restoreToCount(state);
					drawn = true;
				}
			}
			catch (RuntimeException ignored)
			{
				// A RuntimeException from bitmap allocation or mesh drawing leaves drawn false, so
				// the layered fallback below runs.
				shadowPaint.setShader(null);
			}
		if (!drawn)
		{
			shadowPaint.setShader(null);
			int baseAlpha = StyleUtils.clampAlpha(Math.round((theme == 1 ? 64 : 48) * alpha / 255f));
			// The first layer covers the whole card with no spread.
			drawn = drawShadowLayer(canvas, source, offsetX, offsetY, 0f, clipPath, baseAlpha);
			for (int i = 0; i < ringPaths.length; i++)
			{
				Path ring = ringPaths[i];
				if (!ring.isEmpty())
				{
					// Rings with a low index lie nearest the edge and get a large smoothstep
					// weight: i = 0 gives t ≈ 0.979 and smooth ≈ 0.999, while i = 23 gives smooth
					// ≈ 0.001.
					float t = 1f - (i + 0.5f) / ringPaths.length;
					float smooth = t * t * (3f - 2f * t);
					// Spread is capped at 2.5 dp or 2.5% of the shorter side; at density 2 on a
					// 400x200 card that is 5 px, and ring 0 gets about 4.99.
					float ringSpread = Math.min(density * 2.5f, Math.min(bounds.width(), bounds.height()) * 0.025f) * smooth;
					// Each ring adds 40% of the base alpha, e.g. 19 for a base of 48, and any
					// drawn ring marks the result true.
					drawn |= drawShadowLayer(canvas, source, offsetX, offsetY, ringSpread, ring, StyleUtils.clampAlpha(Math.round(baseAlpha * 0.4f)));
				}
			}
		}
		// The edge glow is laid only over a shadow that was drawn, stretched to bounds and clipped
		// to the inner band.
		if (drawn && glowBitmap != null && !glowBitmap.isRecycled() && !glowClipPath.isEmpty())
		{
			int state = canvas.save();
			canvas.clipPath(glowClipPath);
			edgePaint.setAlpha(scaleAlpha(dark ? 58 : 50));
			canvas.drawBitmap(glowBitmap, null, bounds, edgePaint);
			canvas.restoreToCount(state);
		}
		return drawn;
	}

	/**
	 * Copies the backdrop region under the card, shrunk by spread on every side, onto bounds,
	 * which magnifies it. With a 100 px wide card and spread 5 the 90 px source span is scaled by
	 * 100/90 ≈ 1.11, and destRect is trimmed by the same scale wherever the source bitmap edge
	 * cuts the region.
	 */
	public final boolean drawShadowLayer(Canvas canvas, Bitmap source, float offsetX, float offsetY, float spread, Path clip, int layerAlpha)
	{
		int left = Math.round(offsetX + bounds.left + spread), top = Math.round(offsetY + bounds.top + spread);
		int right = Math.round(offsetX + bounds.right - spread), bottom = Math.round(offsetY + bounds.bottom - spread);
		// A spread of half the card size or more leaves no region.
		if (right <= left || bottom <= top)
			return false;
		// Limits the sampled area to the pixels the source actually has.
		int sourceLeft = Math.max(0, left), sourceTop = Math.max(0, top);
		int sourceRight = Math.min(source.getWidth(), right), sourceBottom = Math.min(source.getHeight(), bottom);
		if (sourceRight <= sourceLeft || sourceBottom <= sourceTop)
			return false;
		float horizontalScale = bounds.width() / (right - left), verticalScale = bounds.height() / (bottom - top);
		destRect.set(bounds.left + (sourceLeft - left) * horizontalScale, bounds.top + (sourceTop - top) * verticalScale, bounds.left + (sourceRight - left) * horizontalScale, bounds.top + (sourceBottom - top) * verticalScale);
		srcRect.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
		shadowPaint.setAlpha(layerAlpha);
		int state = canvas.save();
		canvas.clipPath(clip);
		canvas.drawBitmap(source, srcRect, destRect, shadowPaint);
		canvas.restoreToCount(state);
		return true;
	}

	/**
	 * Derives the card's base opacity from the lightness, a per-shape factor and the theme
	 * opacity. For light mode, the default factor 0.74, lightness 158 and opacity 80 give
	 * round(255 * 0.8 * 1 * 0.74) = 151.
	 */
	public final int computeShadowAlpha()
	{
		int reference = dark ? 178 : 158;
		// Lightness is measured against a reference of 178 (dark) or 158 (light), and each 255
		// steps of difference shift the result by 35%; light lightness 200 gives about 1.058.
		float baseFactor = 1f + (lightness - reference) / 255f * 0.35f;
		float factor;
		// Cases are keyed on the value ViewUtils.minusOne returns for shape, not on shape itself.
		switch (ViewUtils.minusOne(shape))
		{
			case 1:
				factor = dark ? 0.86f : 0.82f;
				break;
			case 2:
				factor = dark ? 0.82f : 0.78f;
				break;
			case 3:
				factor = dark ? 0.88f : 0.84f;
				break;
			case 4:
				factor = dark ? 1.02f : 0.98f;
				break;
			case 5:
				factor = dark ? 0.9f : 0.86f;
				break;
			case 6:
				factor = dark ? 0.92f : 0.88f;
				break;
			case 7:
				factor = dark ? 0.68f : 0.64f;
				break;
			default:
				factor = dark ? 0.78f : 0.74f;
				break;
		}
		float opacity = (theme == 1 ? StyleUtils.primaryAlpha : StyleUtils.secondaryAlpha) / 100f;
		if (shape == 5 || shape == 6 || shape == 4 || shape == 7)
		{
			// Channel spread is the max channel minus the min channel; rgb(200, 100, 80) gives
			// 120, so shapes 4 to 7 get a 16% opacity boost capped at 1.
			int spread = Math.max(Color.red(baseColor), Math.max(Color.green(baseColor), Color.blue(baseColor))) - Math.min(Color.red(baseColor), Math.min(Color.green(baseColor), Color.blue(baseColor)));
			if (spread >= 72)
				opacity = Math.min(1f, opacity * 1.16f);
		}
		return StyleUtils.clampAlpha(Math.round(255f * opacity * baseFactor * factor));
	}

	@Override
	public final void draw(Canvas canvas)
	{
		// Empty before the first onBoundsChange, or when the inset swallowed a tiny rectangle.
		if (bounds.isEmpty())
			return;
		// A changed theme version value forces a rebuild, so shaders pick up new global style
		// values.
		int color = theme == 1 ? StyleUtils.primaryVersion : StyleUtils.secondaryVersion;
		needsRebuild |= cachedColor != color;
		cachedColor = color;
		if (needsRebuild)
		{
			int opacity = theme == 1 ? StyleUtils.primaryAlpha : StyleUtils.secondaryAlpha;
			// Pressed adds 22 and focused adds 10, scaled by the opacity percent; pressed at
			// opacity 50 adds 11.
			int stateBoost = Math.round((pressed ? 22f : (focused ? 10f : 0f)) * opacity / 100f);
			int shadowAlpha = StyleUtils.clampAlpha(computeShadowAlpha() + stateBoost);
			// Disabled cards draw at 55% of the shadow alpha.
			float layerAlpha = enabled ? shadowAlpha : Math.round(shadowAlpha * 0.55f);
			int scaledAlpha = Math.round(alpha / 255f * layerAlpha);
			// rim brightens the top stop and edge darkens the bottom stop; at opacity 100 they are
			// 18 and 11.
			int rim = Math.round(18f * opacity / 100f);
			int edge = Math.round(11f * opacity / 100f);
			// aura (shape 8) and tactile (shapes 4 to 7) each pick their own white-blend amounts;
			// all other shapes use the third set.
			boolean aura = shape == 8;
			boolean tactile = shape == 5 || shape == 6 || shape == 4 || shape == 7;
			float topMix = aura ? (dark ? 0.18f : 0.24f) : (tactile ? (dark ? 0.08f : 0.1f) : (dark ? 0.14f : 0.2f));
			float middleMix = aura ? (dark ? 0.06f : 0.1f) : (tactile ? (dark ? 0.01f : 0.02f) : (dark ? 0.03f : 0.06f));
			int topColor = StyleUtils.blendColors(baseColor, Color.WHITE, topMix);
			int middleColor = StyleUtils.blendColors(baseColor, Color.WHITE, middleMix);
			int bottomColor = StyleUtils.blendColors(baseColor, dark ? Color.BLACK : Color.WHITE, aura ? (dark ? 0.03f : 0.04f) : (dark ? (tactile ? 0.06f : 0.1f) : (tactile ? 0f : 0.02f)));
			// Diagonal fill from top-left to bottom-right with stops at 0, 0.44 and 1.
			fillPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[] {StyleUtils.withAlpha(topColor, StyleUtils.clampAlpha(rim + scaledAlpha)), StyleUtils.withAlpha(middleColor, scaledAlpha), StyleUtils.withAlpha(bottomColor, StyleUtils.clampAlpha(scaledAlpha - edge))}, new float[] {0f, 0.44f, 1f}, Shader.TileMode.CLAMP));
			// Sheen centred at 18% width and 8% height, fading to transparent over 82% of the
			// longer side.
			radialPaint.setShader(new RadialGradient(bounds.left + bounds.width() * 0.18f, bounds.top + bounds.height() * 0.08f, Math.max(bounds.width(), bounds.height()) * 0.82f, StyleUtils.withAlpha(Color.WHITE, scaleAlpha(aura ? (dark ? 42 : 50) : (dark ? 60 : 72))), Color.TRANSPARENT, Shader.TileMode.CLAMP));
			strokePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[] {StyleUtils.withAlpha(Color.WHITE, scaleAlpha(aura ? (dark ? 126 : 146) : (dark ? 154 : 178))), StyleUtils.withAlpha(Color.WHITE, scaleAlpha(dark ? 38 : 48)), StyleUtils.withAlpha(accentColor, scaleAlpha(dark ? 28 : 24)), StyleUtils.withAlpha(dark ? Color.BLACK : Color.rgb(43, 33, 28), scaleAlpha(dark ? 82 : 58))}, new float[] {0f, 0.27f, 0.64f, 1f}, Shader.TileMode.CLAMP));
			// With focus and glowEnabled, the highlight and divider stops take the accent color
			// instead of white and gray.
			int highlightColor = focused && glowEnabled ? accentColor : Color.WHITE;
			int dividerColor = focused && glowEnabled ? StyleUtils.blendColors(accentColor, Color.WHITE, dark ? 0.28f : 0.12f) : (dark ? Color.rgb(88, 104, 132) : Color.rgb(220, 228, 232));
			highlightPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[] {StyleUtils.withAlpha(highlightColor, scaleAlpha(aura ? (dark ? 72 : 92) : (dark ? 118 : 150))), StyleUtils.withAlpha(dividerColor, scaleAlpha(aura ? (dark ? 30 : 38) : (focused ? 132 : (dark ? 58 : 64)))), StyleUtils.withAlpha(dark ? Color.BLACK : Color.rgb(198, 207, 213), scaleAlpha(aura ? (dark ? 16 : 12) : (dark ? 45 : 30)))}, new float[] {0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
			// Glow fades over the first 58% of width and 22% of height; CLAMP keeps it transparent
			// beyond that.
			glowPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left + bounds.width() * 0.58f, bounds.top + bounds.height() * 0.22f, StyleUtils.withAlpha(Color.WHITE, scaleAlpha(aura ? (dark ? 132 : 152) : (pressed ? 184 : (dark ? 158 : 178)))), Color.TRANSPARENT, Shader.TileMode.CLAMP));
			dividerPaint.setColor(StyleUtils.withAlpha(dark ? Color.BLACK : Color.rgb(43, 33, 28), scaleAlpha(aura ? (dark ? 42 : 30) : (dark ? 76 : 52))));
			lightPaint.setShader(new LinearGradient(bounds.right - cornerRadius, bounds.top, bounds.right, bounds.top + Math.max(cornerRadius, density * 8f), StyleUtils.withAlpha(SyncHelper.accentColorFor(dark), scaleAlpha(dark ? 62 : 54)), StyleUtils.withAlpha(SyncHelper.septenaryColorFor(dark), scaleAlpha(dark ? 72 : 62)), Shader.TileMode.CLAMP));
			// Shaders hold absolute bounds coordinates, which is why onBoundsChange also sets
			// needsRebuild.
			needsRebuild = false;
		}
		int state = canvas.save();
		ScrollNotifyView scrollContainer = null;
		// Finds the nearest ScrollNotifyView ancestor; when hostView is null the loop body never
		// runs.
		for (ViewParent parent = hostView == null ? null : hostView.getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof ScrollNotifyView)
			{
				scrollContainer = (ScrollNotifyView) parent;
				break;
			}
		// The backdrop shadow is only drawn for the default shape outside scroll containers
		boolean didCachedShadow = false;
		if (shape == 1 && scrollContainer == null)
		{
			Bitmap overlay = StyleUtils.overlayBitmap;
			if (overlay != null && !overlay.isRecycled() && hostView != null && shadowRadius > 0.)
			{
				// Screen position minus the overlay's offset gives the offset that, added to
				// bounds, indexes the overlay bitmap's pixels.
				hostView.getLocationOnScreen(locationBuffer);
				didCachedShadow = drawCachedShadow(canvas, overlay, locationBuffer[0] - StyleUtils.overlayOffsetX, locationBuffer[1] - StyleUtils.overlayOffsetY);
			}
		}
		// The fill is dimmed only over the backdrop shadow drawn above.
		boolean drawCachedGlow = didCachedShadow;
		// Shape 1 draws its highlight stroke only while focused with glowEnabled; other shapes
		// always draw it.
		boolean drawHighlight = shape != 1 || (focused && glowEnabled);
		// Shape 8 fills its clip path, which has rounded top corners and square bottom ones.
		if (shape == 8 && !clipPath.isEmpty())
		{
			canvas.drawPath(clipPath, fillPaint);
			canvas.drawPath(clipPath, radialPaint);
			canvas.drawPath(clipPath, strokePaint);
			if (drawHighlight)
				canvas.drawPath(clipPath, highlightPaint);
		}
		else
		{
			if (drawCachedGlow)
			{
				// Paint alpha multiplies the shader colors, so the fill shows the shadow through;
				// the alphas are reset to 255 because the paints persist into later frames.
				fillPaint.setAlpha(70);
				radialPaint.setAlpha(48);
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, radialPaint);
				fillPaint.setAlpha(255);
				radialPaint.setAlpha(255);
			}
			else
			{
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, radialPaint);
			}
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
			if (drawHighlight)
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, highlightPaint);
		}
		canvas.drawPath(highlightPath, glowPaint);
		canvas.drawPath(dividerPath, dividerPaint);
		// The corner arc appears only when no backdrop shadow was drawn.
		if (!didCachedShadow)
			canvas.drawPath(arcPath, lightPaint);
		canvas.restoreToCount(state);
	}

	/**
	 * Copies the backdrop under the card into a card-sized bitmap, capped at 1280 px per side,
	 * that is reused while its size stays the same. The copy is skipped when the source reference
	 * matches and both offsets moved less than 0.25 px. It returns false when the card lies wholly
	 * outside the source.
	 */
	public final boolean updateShadowBitmap(Bitmap source, float offsetX, float offsetY)
	{
		// A 2000x300 card gets a 1280x300 bitmap.
		int width = Math.max(1, Math.min(1280, Math.round(bounds.width())));
		int height = Math.max(1, Math.min(1280, Math.round(bounds.height())));
		if (shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != width || shadowBitmap.getHeight() != height)
		{
			shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shadowCanvas = new Canvas(shadowBitmap);
			// A new bitmap holds no copy yet, so the cache key is cleared.
			lastSource = null;
			lastOffsetX = Float.NaN;
			lastOffsetY = Float.NaN;
		}
		if (lastSource == source && Math.abs(lastOffsetX - offsetX) < 0.25f && Math.abs(lastOffsetY - offsetY) < 0.25f)
			return true;
		float left = bounds.left + offsetX, top = bounds.top + offsetY;
		float right = bounds.right + offsetX, bottom = bounds.bottom + offsetY;
		// floor and ceil widen the region to whole pixels; destRect then starts slightly outside
		// the bitmap (left 10.4 gives -0.4 * scale), which keeps sub-pixel alignment.
		int sourceLeft = Math.max(0, (int) Math.floor(left)), sourceTop = Math.max(0, (int) Math.floor(top));
		int sourceRight = Math.min(source.getWidth(), (int) Math.ceil(right)), sourceBottom = Math.min(source.getHeight(), (int) Math.ceil(bottom));
		if (sourceRight <= sourceLeft || sourceBottom <= sourceTop)
			return false;
		// Cleared first because a partly covered region leaves the rest of the bitmap untouched.
		shadowBitmap.eraseColor(Color.TRANSPARENT);
		float horizontalScale = width / Math.max(1f, bounds.width()), verticalScale = height / Math.max(1f, bounds.height());
		destRect.set((sourceLeft - left) * horizontalScale, (sourceTop - top) * verticalScale, width + (sourceRight - right) * horizontalScale, height + (sourceBottom - bottom) * verticalScale);
		srcRect.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
		blurPaint.setAlpha(255);
		shadowCanvas.drawBitmap(source, srcRect, destRect, blurPaint);
		// The cache key is recorded only after a successful copy.
		lastSource = source;
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
		return true;
	}

	@Override
	public final void setAlpha(int alpha)
	{
		// Alphas are baked into the shaders, so a real change forces a rebuild; setting the same
		// clamped value does nothing.
		int nextAlpha = StyleUtils.clampAlpha(alpha);
		if (this.alpha == nextAlpha)
			return;

		this.alpha = nextAlpha;
		needsRebuild = true;
		invalidateSelf();
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter)
	{
		// Applied to every paint that draws on the target canvas; blurPaint only draws into the
		// offscreen shadow bitmap.
		fillPaint.setColorFilter(colorFilter);
		strokePaint.setColorFilter(colorFilter);
		radialPaint.setColorFilter(colorFilter);
		highlightPaint.setColorFilter(colorFilter);
		glowPaint.setColorFilter(colorFilter);
		dividerPaint.setColorFilter(colorFilter);
		lightPaint.setColorFilter(colorFilter);
		shadowPaint.setColorFilter(colorFilter);
		edgePaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public final int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		// Inset is 0.9 dp with a 0.75 px floor, e.g. 1.8 px at density 2.
		float inset = Math.max(0.75f, 0.9f * density);
		// Shape 8 keeps the full width and bottom edge
		if (shape == 8)
			this.bounds.set(bounds.left, bounds.top + inset, bounds.right, bounds.bottom);
		else
			this.bounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
		clipPath.reset();
		if (!this.bounds.isEmpty())
			if (shape == 8 && cornerRadius > 0f)
			{
				// The chamfer is limited to half the shorter side; the radii array rounds only the
				// top-left and top-right corners.
				float chamfer = Math.min(cornerRadius, Math.min(this.bounds.width(), this.bounds.height()) / 2f);
				clipPath.addRoundRect(this.bounds, new float[] {chamfer, chamfer, chamfer, chamfer, 0f, 0f, 0f, 0f}, Path.Direction.CW);
			}
			else
				clipPath.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		// Shadow geometry is cleared for every shape and rebuilt only for shape 1.
		shadowRadius = 0f;
		glowClipPath.reset();
		for (Path ring : ringPaths)
			ring.reset();
		glowBitmap = null;
		if (!this.bounds.isEmpty() && shape == 1)
		{
			float minHalf = Math.min(this.bounds.width(), this.bounds.height());
			// Shadow depth is the smaller of 14 dp and a quarter of the shorter side; at density 2
			// a 300x80 card gets min(28, 20) = 20.
			shadowRadius = Math.min(14f * density, minHalf * 0.25f);
			if (!(shadowRadius <= 0f))
			{
				// With radius 20, each ring is about 0.833 px wide and extends by min(0.28, 0.15)
				// = 0.15 px into the next, so neighbouring bands overlap.
				float ringStep = shadowRadius / ringPaths.length;
				float ringOverlap = Math.min(0.14f * density, ringStep * 0.18f);
				for (int i = 0; i < ringPaths.length; i++)
				{
					float innerInset = ringStep * i, outerInset = ringStep * (i + 1) + ringOverlap;
					innerRect.set(this.bounds);
					innerRect.inset(innerInset, innerInset);
					outerRect.set(this.bounds);
					outerRect.inset(outerInset, outerInset);
					// Rings whose inset empties the rectangle stay empty and are skipped by
					// drawCachedShadow.
					if (!innerRect.isEmpty() && !outerRect.isEmpty())
					{
						ringOuterPath.reset();
						ringInnerPath.reset();
						// Radii shrink with the inset, floored at 0, so the bands stay concentric.
						ringOuterPath.addRoundRect(innerRect, Math.max(0f, cornerRadius - innerInset), Math.max(0f, cornerRadius - innerInset), Path.Direction.CW);
						ringInnerPath.addRoundRect(outerRect, Math.max(0f, cornerRadius - outerInset), Math.max(0f, cornerRadius - outerInset), Path.Direction.CW);
						ringPaths[i].op(ringOuterPath, ringInnerPath, Path.Op.DIFFERENCE);
					}
				}
				ringOuterPath.reset();
				ringInnerPath.reset();
				ringOuterPath.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
				// The glow band is min(6 dp, 15% of the shorter side) wide, cut out as the outline
				// minus its inset copy.
				float glowInset = Math.min(6f * density, minHalf * 0.15f);
				outerRect.set(this.bounds);
				outerRect.inset(glowInset, glowInset);
				if (!outerRect.isEmpty())
				{
					ringInnerPath.addRoundRect(outerRect, Math.max(0f, cornerRadius - glowInset), Math.max(0f, cornerRadius - glowInset), Path.Direction.CW);
					glowClipPath.op(ringOuterPath, ringInnerPath, Path.Op.DIFFERENCE);
				}
				int glowWidth, glowHeight;
				if (this.bounds.width() <= 0f || this.bounds.height() <= 0f || glowInset <= 0f)
				{
					glowWidth = glowHeight = 0;
				}
				else
				{
					// The longer side gets 192 px and the shorter side scales with it, at least
					// 32; a 300x80 card gives 192x51.
					if (this.bounds.width() >= this.bounds.height())
					{
						glowWidth = 192;
						glowHeight = Math.max(32, Math.round(192 * this.bounds.height() / this.bounds.width()));
					}
					else
					{
						glowHeight = 192;
						glowWidth = Math.max(32, Math.round(192 * this.bounds.width() / this.bounds.height()));
					}
				}
				int[] pixels = glowWidth > 0 && glowHeight > 0 ? new int[glowWidth * glowHeight] : null;

				if (pixels != null)
				{
					float halfWidth = this.bounds.width() * 0.5f, halfHeight = this.bounds.height() * 0.5f;
					float shapeRadius = Math.min(cornerRadius, Math.min(halfWidth, halfHeight));
					float innerWidth = Math.max(0f, halfWidth - shapeRadius), innerHeight = Math.max(0f, halfHeight - shapeRadius);
					for (int y = 0; y < glowHeight; y++)
					{
						// Samples are taken at pixel centres mapped into card-local coordinates.
						float sampleY = (y + 0.5f) * this.bounds.height() / glowHeight;
						for (int x = 0; x < glowWidth; x++)
						{
							float sampleX = (x + 0.5f) * this.bounds.width() / glowWidth;
							// Rounded-box distance: the corner offsets beyond the straight edges
							// give the length outside, and the term below adds the inside part and
							// subtracts the radius, giving a signed distance.
							float outerDistance = (float) Math.hypot(Math.max(Math.abs(sampleX - halfWidth) - innerWidth, 0f), Math.max(Math.abs(sampleY - halfHeight) - innerHeight, 0f));
							// Distance from the rounded edge towards the centre
							float edgeDistance = -(outerDistance + Math.min(Math.max(Math.abs(sampleX - halfWidth) - innerWidth, Math.abs(sampleY - halfHeight) - innerHeight), 0f) - shapeRadius);
							// Only pixels inside the band are set; the rest keep the array's
							// default 0, which is transparent.
							if (edgeDistance >= 0f && edgeDistance <= glowInset)
							{
								float depth = edgeDistance / glowInset;
								// Weight is 1 at the top-left, 0.5 at the centre and 0 at the
								// bottom-right.
								float corner = Math.max(0f, Math.min(1f, 1f - (sampleY / this.bounds.height() + sampleX / this.bounds.width()) * 0.5f));
								// This local alpha hides the drawable's alpha field; an edge pixel
								// near the top-left, with depth ≈ 0 and corner ≈ 1, gets about
								// 255.
								int alpha = StyleUtils.clampAlpha(Math.round((1f - depth) * 255f * corner));
								pixels[y * glowWidth + x] = Color.argb(alpha, 255, 255, 255);
							}
						}
					}
				}
				glowBitmap = pixels != null ? Bitmap.createBitmap(pixels, glowWidth, glowHeight, Bitmap.Config.ARGB_8888) : null;
			}
		}
		// The bitmap key is cleared so the next updateShadowBitmap call redraws.
		lastSource = null;
		lastOffsetX = Float.NaN;
		lastOffsetY = Float.NaN;
		meshVerts = null;
		meshCols = meshRows = 0;
		if (!this.bounds.isEmpty() && shape == 1)
		{
			// Cells are about 5 dp, with 4 to 64 per axis; at density 2 a 300x80 card gets 30
			// columns, 8 rows and 9 * 31 * 2 = 558 floats.
			float targetCell = Math.max(1f, density * 5f);
			meshCols = Math.max(4, Math.min(64, (int) Math.ceil(this.bounds.width() / targetCell)));
			meshRows = Math.max(4, Math.min(64, (int) Math.ceil(this.bounds.height() / targetCell)));
			meshVerts = new float[(meshRows + 1) * (meshCols + 1) * 2];
			float width = this.bounds.width(), height = this.bounds.height();
			float halfWidth = width * 0.5f, halfHeight = height * 0.5f;
			float shapeRadius = Math.min(cornerRadius, Math.min(halfWidth, halfHeight));
			float innerWidth = Math.max(0f, halfWidth - shapeRadius), innerHeight = Math.max(0f, halfHeight - shapeRadius);
			float meshShadowRadius = Math.max(1f, Math.min(14f * density, Math.min(width, height) * 0.25f));
			// Maximum outward shift of a vertex: 2.5 dp or 2.5% of the shorter side.
			float shadowOffset = Math.min(2.5f * density, Math.min(this.bounds.width(), this.bounds.height()) * 0.025f);
			int vertexIndex = 0;
			for (int y = 0; y <= meshRows; y++)
			{
				float sampleY = y * height / meshRows;
				for (int x = 0; x <= meshCols; x++, vertexIndex++)
				{
					float localX = x * width / meshCols, localY = sampleY;
					float dx = Math.abs(localX - halfWidth) - innerWidth;
					float dy = Math.abs(localY - halfHeight) - innerHeight;
					// Signed distance to the rounded edge, negative inside the card.
					float outer = (float) Math.hypot(Math.max(dx, 0f), Math.max(dy, 0f)) + Math.min(Math.max(dx, dy), 0f) - shapeRadius;
					// Weight is 1 on and outside the edge and falls linearly to 0 at
					// meshShadowRadius inward.
					float inner = Math.max(0f, 1f - Math.max(-outer, 0f) / meshShadowRadius);
					// Smootherstep 6t^5 - 15t^4 + 10t^3 eases both ends; a weight of 0.5 stays
					// 0.5.
					float influence = inner * inner * inner * (inner * (inner * 6f - 15f) + 10f);
					float directionX = Math.signum(localX - halfWidth);
					float directionY = Math.signum(localY - halfHeight);
					// In a corner region the push follows the direction from the corner arc's
					// centre; along straight edges only the axis with the larger distance moves,
					// and at the exact centre both signs are 0.
					if (dx > 0f && dy > 0f)
					{
						float vectorX = Math.max(dx, 0f) * directionX;
						float vectorY = Math.max(dy, 0f) * directionY;
						float length = (float) Math.hypot(vectorX, vectorY);
						directionX = length > 0f ? vectorX / length : 0f;
						directionY = length > 0f ? vectorY / length : 0f;
					}
					else
						if (dx > dy)
							directionY = 0f;
						else
							directionX = 0f;
					float shift = influence * shadowOffset;
					meshVerts[vertexIndex * 2] = this.bounds.left + localX + directionX * shift;
					meshVerts[vertexIndex * 2 + 1] = this.bounds.top + localY + directionY * shift;
				}
			}
		}
		highlightPath.reset();
		dividerPath.reset();
		arcPath.reset();
		if (!this.bounds.isEmpty())
		{
			// Stroke paths sit 1.25 dp inside bounds, with a corner radius of at least 3 dp.
			float lightInset = 1.25f * density;
			float lightLeft = this.bounds.left + lightInset, lightTop = this.bounds.top + lightInset;
			float lightRight = this.bounds.right - lightInset, lightBottom = this.bounds.bottom - lightInset;
			float lightRadius = Math.max(3f * density, Math.min(Math.max(0f, cornerRadius - lightInset), this.bounds.height() / 2f - lightInset));
			if (shape == 8 && cornerRadius > 0f)
			{
				// Shape 8 traces the top-left curve to at most 62% of the width; its divider turns
				// a square bottom-right corner because that corner is not rounded.
				float topRight = Math.min(lightRight - lightRadius, lightLeft + this.bounds.width() * 0.62f);
				highlightPath.moveTo(lightLeft, lightTop + lightRadius);
				highlightPath.quadTo(lightLeft, lightTop, lightLeft + lightRadius, lightTop);
				if (topRight > lightLeft + lightRadius)
					highlightPath.lineTo(topRight, lightTop);
				dividerPath.moveTo(lightRight, lightTop + this.bounds.height() * 0.54f);
				dividerPath.lineTo(lightRight, lightBottom);
				dividerPath.lineTo(lightLeft + this.bounds.width() * 0.72f, lightBottom);
			}
			else
			{
				// Other shapes round the divider's bottom-right turn with lightRadius.
				float topRight = Math.min(lightRight - lightRadius, lightLeft + this.bounds.width() * 0.6f);
				highlightPath.moveTo(lightLeft, lightTop + lightRadius);
				highlightPath.quadTo(lightLeft, lightTop, lightLeft + lightRadius, lightTop);
				if (topRight > lightLeft + lightRadius)
					highlightPath.lineTo(topRight, lightTop);
				dividerPath.moveTo(lightRight, lightTop + this.bounds.height() * 0.52f);
				dividerPath.lineTo(lightRight, lightBottom - lightRadius);
				dividerPath.quadTo(lightRight, lightBottom, lightRight - lightRadius, lightBottom);
				dividerPath.lineTo(lightLeft + this.bounds.width() * 0.7f, lightBottom);
			}
			// The arc length is 0.72 of max(3 dp, 0.72 * lightRadius); at density 2 with radius 10
			// that is 7.2 * 0.72 ≈ 5.18.
			float arc = Math.max(3f * density, lightRadius * 0.72f) * 0.72f;
			arcPath.moveTo(lightRight - arc, lightTop);
			arcPath.quadTo(lightRight, lightTop, lightRight, lightTop + arc);
		}
		// Shaders built for the old bounds must be rebuilt on the next draw.
		needsRebuild = true;
	}

	@Override
	public final boolean onStateChange(int[] stateSet)
	{
		// Each flag is true only if its state appears in the set, so a missing state_enabled means
		// disabled.
		boolean pressed = false, focused = false, enabled = false;
		for (int state : stateSet)
		{
			pressed |= state == android.R.attr.state_pressed;
			focused |= state == android.R.attr.state_focused;
			enabled |= state == android.R.attr.state_enabled;
		}
		if (this.pressed == pressed && this.focused == focused && this.enabled == enabled)
			return false;
		this.pressed = pressed;
		this.focused = focused;
		this.enabled = enabled;
		needsRebuild = true;
		invalidateSelf();
		return true;
	}

	@Override
	public final boolean isStateful()
	{
		return true;
	}

	@Override
	public final void getOutline(Outline outline)
	{
		// Leaves the outline untouched for empty bounds.
		if (getBounds().isEmpty())
			return;
		if (shape == 8 && !clipPath.isEmpty())
			outline.setConvexPath(clipPath);
		else
			outline.setRoundRect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom), cornerRadius);
		// Alpha is the card opacity plus scaleAlpha(36), over 255 and capped at 1.
		outline.setAlpha(Math.min(1f, (computeShadowAlpha() + scaleAlpha(36)) / 255f));
	}
}
