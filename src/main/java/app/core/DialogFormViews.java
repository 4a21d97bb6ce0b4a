/*
 * Groups the views of a three-field dialog form (the root layout and the name, amount and note
 * inputs) with a Stage handler. One builder can return all of them together to the code that reads
 * the inputs.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;

public final class DialogFormViews {
    public final LinearLayout root;
    public final EditText nameInput;
    public final EditText amountInput;
    public final EditText noteInput;
    public final Stage handler;

    public DialogFormViews(LinearLayout root, EditText nameInput, EditText amountInput, EditText noteInput, Stage handler) {
        this.root = root;
        this.nameInput = nameInput;
        this.amountInput = amountInput;
        this.noteInput = noteInput;
        this.handler = handler;
    }
}
