/*
 * Bundles the activity, a weights array, a container, a slide panel, a frame and a flags array
 * into one object so they can be passed together. Java arrays are stored by reference, so any
 * holder sees changes made through weights or flags.
 */
package app.core;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

public final class SlidePanelState {
    public final MainActivity activity;
    public final float[] weights;
    public final LinearLayout container;
    public final SlidePanel panel;
    public final FrameLayout frame;
    public final boolean[] flags;

    public SlidePanelState(MainActivity activity, float[] weights, LinearLayout container, SlidePanel panel, FrameLayout frame, boolean[] flags) {
        this.activity = activity; this.weights = weights; this.container = container; this.panel = panel; this.frame = frame; this.flags = flags;
    }
}
