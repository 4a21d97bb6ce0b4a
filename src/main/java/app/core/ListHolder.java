/*
 * Holds one SessionKey together with a raw list.
 */
package app.core;

import java.util.ArrayList;

public final class ListHolder {
   public final SessionKey item;
   public final ArrayList items;

   public ListHolder(SessionKey item, ArrayList items) {
      super();
      this.item = item;
      this.items = items;
   }
}
