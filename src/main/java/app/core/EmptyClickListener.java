/*
 * Click listener whose onClick has an empty body, so every click is ignored.
 */
package app.core;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // 空方法，忽略所有点击
    }
}
