/*
 * Acts as one click listener for three kinds of view, with mode choosing the action. Mode 0 sets a
 * HomeView ledger's selected tab to value and refreshes. Mode 1 writes value as text into an
 * EditText. Any other mode asks a TabItemView's activity to switch to page value.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

public final class ClickAction implements View.OnClickListener {
   public final View view;
   public final int value;
   public final int mode;

   public ClickAction(View view, int value, int mode) {
      super();
      this.mode = mode;
      this.view = view;
      this.value = value;
   }

   @Override
   public final void onClick(View clicked) {
      int selected = this.value;
      View target = this.view;
      // Each branch casts the view, so the view type must match the mode or a ClassCastException
      // is thrown.
      switch(this.mode) {
      case 0:
         HomeView home = (HomeView)target;
         home.ledger.selectedTab = selected;
         SessionManager.refresh();
         home.refresh();
         return;
      case 1:
         String text = String.valueOf(selected);
         ((EditText)target).setText(text);
         return;
      default:
         TabItemView tab = (TabItemView)target;
         tab.activity.switchPage(selected);
      }
   }
}
