package id.telnevio.basmallacontroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.widget.*;
import android.view.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void smoke() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dump(a.getWindow().getDecorView(), "");
    }
    static void dump(View v, String ind) {
        if (v instanceof TextView) System.out.println(ind + ((TextView) v).getText());
        if (v instanceof ImageView) System.out.println(ind + "img " + ((ImageView) v).getDrawable());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
