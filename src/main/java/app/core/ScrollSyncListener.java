/*
 * Re-checks the agreement button whenever the scroll view moves, by passing the captured scroll
 * view and button to MainActivity.updateAgreementButton. The scroll offsets given to
 * onScrollChange are not used.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import fun.welnotix.moyumaster.MainActivity;

public final class ScrollSyncListener implements View.OnScrollChangeListener {
    public final MainActivity activity;
    public final ScrollView scrollView;
    public final Button button;

    public ScrollSyncListener(MainActivity mainActivity, ScrollView scrollView, Button button) {
        this.activity = mainActivity;
        this.scrollView = scrollView;
        this.button = button;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        ScrollView scrollView = this.scrollView;
        Button button = this.button;
        MainActivity.updateAgreementButton(scrollView, button);
    }
}
