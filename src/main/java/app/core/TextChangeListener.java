/*
 * Text watcher whose mode chooses what a change triggers. In mode 0, the finished text is stored
 * as the HomeView ledger's last operation note and the list is refreshed. In any other mode, the
 * target UiTask runs on every text change.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
   public final int mode;
   public final Object target;

   public TextChangeListener(Object target, int mode) {
      super();
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
      // Other modes run the task from onTextChanged, so it fires once for each edit, before
      // afterTextChanged.
      switch(this.mode) {
      case 0:
         break;
      default:
         UiTask task = (UiTask)this.target;
         task.run();
      }
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      switch(this.mode) {
      case 0:
         HomeView home = (HomeView)this.target;
         String note;
         // A null Editable is stored as "", so the note is never null.
         if (editable == null) {
            note = "";
         } else {
            note = editable.toString();
         }

         home.ledger.lastOperationNote = note;
         SessionManager.refresh();
         home.refreshList();
         return;
      default:
         return;
      }
   }

   private void ignoreTail(CharSequence text, int start, int before, int count) {
   }

   private void ignoreBefore(CharSequence text, int start, int before, int count) {
   }

   private void ignoreChange(CharSequence text, int start, int before, int count) {
   }

   private void ignoreEditable(Editable editable) {
   }
}
