/*
 * Returns the Intent stored under Intent.EXTRA_INTENT, read with the class-typed
 * getParcelableExtra overload.
 */
package app.core;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getParcelableIntent(Intent source) {
        return source.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
