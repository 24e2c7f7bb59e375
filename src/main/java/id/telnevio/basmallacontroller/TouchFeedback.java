package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gives every clickable view of an activity a pressed state. The shade is laid over the view as
 * its foreground, so the page's own background colours and click listeners stay as they are.
 * Pages rebuild their views, so each layout pass checks the tree again.
 */
public final class TouchFeedback {
    private TouchFeedback() {}

    public static void install(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(decor));
    }

    private static void apply(View view) {
        if (view.isClickable() && view.getForeground() == null) {
            StateListDrawable pressed = new StateListDrawable();
            pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x33000000));
            view.setForeground(pressed);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
}
