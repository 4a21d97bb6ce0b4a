/*
 * One step of the slogan rotation, chosen by step. Step 0 fades the slogan out, step 1 advances
 * the index and fades back in, and any other step queues step 0 again after 3.2 s.
 */
package app.core;

public final class SloganStep implements Runnable {
    public final int step;
    public final SloganView owner;

    public SloganStep(SloganView owner, int step) {
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (step) {
        case 0: {
            SloganView view = owner;
            if (view.attached && view.isAttachedToWindow()) {
                // Fades from the current ratio rather than from 1, so a partly faded slogan does
                // not flash back first.
                view.animateProgress(view.sloganAlphaRatio, 0f, new SloganStep(view, 1));
            }
            return;
        }
        case 1: {
            SloganView view = owner;
            // Wraps around the array, so with four slogans index 3 goes back to 0.
            view.sloganIndex = (view.sloganIndex + 1) % SloganView.slogans.length;
            view.invalidate();
            // Step 1 does no attachment check of its own, because it only runs from an end
            // listener that has already checked.
            view.animateProgress(0f, 1f, new SloganStep(view, 2));
            return;
        }
        default: {
            SloganView view = owner;
            if (view.attached && view.isAttachedToWindow()) {
                view.handler.postDelayed(view.ticker, 3200L);
            }
            return;
        }
        }
    }
}
