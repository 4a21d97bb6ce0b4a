/*
 * Adapts a UiTask to a dialog button listener: every click runs the task, whatever the button or
 * dialog.
 */
package app.core;

import android.content.DialogInterface;


public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final UiTask action;

    public RunnableClickListener(UiTask task) {
        action = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
