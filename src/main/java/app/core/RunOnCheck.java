/*
 * Adapts a UiTask to a radio group listener, running it on every check change whatever the group
 * or the id.
 */
package app.core;

import android.widget.RadioGroup;


public final class RunOnCheck implements RadioGroup.OnCheckedChangeListener {
    public final UiTask action;

    public RunOnCheck(UiTask action) {
        this.action = action;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        action.run();
    }
}
