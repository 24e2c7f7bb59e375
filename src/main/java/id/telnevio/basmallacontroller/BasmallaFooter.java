package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Wraps a page with the app background and a copyright footer. */
public final class BasmallaFooter {
    private BasmallaFooter() {}

    public static void show(Activity activity, View page) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        AppBackground.apply(root);
        // Zero height with weight 1 lets the page take all the space the footer leaves.
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView footer = new TextView(activity);
        footer.setText("© Basmalla");
        footer.setTextSize(11);
        footer.setTextColor(0xFF728679);
        footer.setGravity(Gravity.CENTER);
        // Converts 9 dp to pixels, rounding to nearest; at density 2.0 this gives 18.
        int dp9 = (int) (9 * activity.getResources().getDisplayMetrics().density + .5f);
        footer.setPadding(0, dp9, 0, dp9);
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        activity.getWindow().setContentView(root);
    }
}
