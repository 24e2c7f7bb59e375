package id.telnevio.basmallacontroller;

import android.view.View;

/** Gives a page root the app background. */
public final class AppBackground {
    private AppBackground() {}

    public static void apply(View view) {
        view.setBackgroundResource(R.drawable.background_apk_hp);
    }
}
