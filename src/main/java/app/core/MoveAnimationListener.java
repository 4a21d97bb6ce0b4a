/*
 * Moves the income display along a straight line as a value animator runs, and flags the final
 * frame.
 */
package app.core;

import android.animation.ValueAnimator;

public final class MoveAnimationListener implements ValueAnimator.AnimatorUpdateListener {
  public final HomeView view;
  public final double startX;
  public final double endX;
  public final double startY;
  public final double endY;
  public MoveAnimationListener(
      HomeView view, double startX, double endX, double startY, double endY) {
    this.view = view;
    this.startX = startX;
    this.endX = endX;
    this.startY = startY;
    this.endY = endY;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator valueAnimator) {
    // The animated value is the 0 to 1 fraction: at 0.5, moving from (0,0) to (100,40) puts the
    // view at (50,20), and the last flag turns true once the fraction reaches 1.
    float nf =((Float) valueAnimator.getAnimatedValue()).floatValue();
    view.showIncome(startX + (endX - startX) * nf,
        startY + (endY - startY) * nf, true, 
        nf >= 1.0f);
  }
}
