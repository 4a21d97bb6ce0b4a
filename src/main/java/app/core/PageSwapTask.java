/*
 * Defers a page-swap animation: the constructor captures the target layout, the two views, the x
 * and y offsets and a mode, and run hands them unchanged to the activity reached through host.
 */
package app.core;

import android.view.View;

public final class PageSwapTask implements Runnable {
    public final LayoutReadyListener host;
    public final SwipeInterceptLayout target;
    public final View first;
    public final View second;
    public final int offsetX;
    public final int offsetY;
    public final int mode;

    public PageSwapTask(LayoutReadyListener host, SwipeInterceptLayout target, View first, View second, int offsetX, int offsetY, int mode) {
        this.host = host;
        this.target = target;
        this.first = first;
        this.second = second;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.mode = mode;
    }

    /**
     * Run reads only the fields fixed at construction, so it can be executed at any later time
     * without further arguments.
     */
    @Override
    public final void run() {
        host.activity.animatePageSwap(target, first, second, offsetX, offsetY, mode);
    }
}
