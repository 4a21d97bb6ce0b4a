/*
 * Applies a pending image resource to a BlurImageLayout and stops its blur layer, then tries a
 * fresh backdrop capture. It does nothing if the layout detached after the task was created or a
 * different resource was requested since.
 */
package app.core;

public final class BlurRunnable implements Runnable {

    public final BlurImageLayout owner;
    public final int generation;
    public final int height;

    public BlurRunnable(BlurImageLayout owner, int generation, int height) {
        this.owner = owner;
        this.generation = generation;
        this.height = height;
    }

    @Override
    public final void run() {
        BlurImageLayout blurImageLayout = this.owner;
        // A detach since creation means the layout's views may be gone, so the task is dropped.
        if (this.generation != blurImageLayout.detachGeneration) {
            return;
        }
        // The height field holds a resource id. A newer resId wins over this stale task.
        if (blurImageLayout.resId != this.height) {
            return;
        }
        blurImageLayout.imageView.setImageResource(this.height);
        Canceller blurLayer = blurImageLayout.blurLayer;
        if (blurLayer != null) {
            blurLayer.setRunning(false);
        }
        // Only a successful capture marks the backdrop done and stops the pre-draw retries.
        if (blurImageLayout.captureBackground(blurImageLayout.blurView)) {
            blurImageLayout.backgroundCaptured = true;
            blurImageLayout.removePreDrawListener();
        }
    }
}
