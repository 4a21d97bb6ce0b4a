package fun.welnotix.moyumaster;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: a user's hands on the screen, the newest shown dialog first, then the activity. */
final class Ui {
    private Ui() {}

    /**
     * Ends every animator on its first frame, as the system's animations-off setting does.
     * Robolectric moves the clock on by a frame for each frame it runs, so an animation that the
     * per-second tick restarts, such as the home page's mascot loop, would keep idle() running for
     * ever. Robolectric sets the scale back after each test.
     */
    static void animationsOff() {
        ValueAnimator.setDurationScale(0f);
    }

    /** Idles the main looper (where background threads post) until the condition holds, at most 10 s. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first view of the type whose text or hint is exactly the label, or null. */
    static <T extends TextView> T find(Activity activity, Class<T> type, String label) {
        for (View root : roots(activity)) {
            T found = find(root, type, label);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends TextView> T find(View view, Class<T> type, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) {
            TextView text = (TextView) view;
            if (label.equals(String.valueOf(text.getText())) || label.equals(String.valueOf(text.getHint()))) {
                return type.cast(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** True if some visible text on screen contains the fragment. */
    static boolean shows(Activity activity, String fragment) {
        for (View root : roots(activity)) {
            for (String text : Screens.texts(root)) {
                if (text.contains(fragment)) return true;
            }
        }
        return false;
    }

    static void type(Activity activity, String hint, String value) {
        TextView field = find(activity, android.widget.EditText.class, hint);
        assertNotNull("field " + hint, field);
        field.setText(value);
    }

    static void click(Activity activity, String label) {
        TextView view = find(activity, TextView.class, label);
        assertNotNull("no " + label, view);
        assertTrue(label + " is disabled", view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
