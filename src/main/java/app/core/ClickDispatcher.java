/*
 * Routes taps on the home screen by the kind fixed at construction. Kind 0 restarts the corner
 * mascot's frame animation and reports the tap to HomeView, and every other kind runs HomeView's
 * listener instead.
 */
package app.core;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import fun.welnotix.moyumaster.R;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final HomeView homeView;

    public ClickDispatcher(HomeView homeView, int i) {
        this.kind = i;
        this.homeView = homeView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HomeView homeView = this.homeView;
                // Taps are ignored while the mascot is inactive. onMascotTapped runs only when the
                // view exists and shows the corner mascot drawable, whether or not that drawable
                // is animated.
                if (homeView.mascotActive) {
                    ImageView mascotView = homeView.mascotView;
                    if (mascotView != null && homeView.mascotImageRes == R.drawable.home_corner_mascot) {
                        Drawable drawable = mascotView.getDrawable();
                        // Restart the mascot animation from its first frame
                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).stop();
                            ((AnimationDrawable) drawable).start();
                        }
                        homeView.onMascotTapped();
                    }
                }
                return;
            // Every kind other than 0, not just 1, ends up here.
            default:
                this.homeView.listener.run();
                return;
        }
    }
}
