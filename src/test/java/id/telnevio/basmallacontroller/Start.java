package id.telnevio.basmallacontroller;

import basmalla.stubs.BasmallaTv;
import basmalla.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the real MainActivity on a Robolectric phone against the stand-ins, which it
 * starts in-process unless they already run. Steps come from -Dsteps, separated by ';':
 * a label taps it, =text types, Label=value sets the field, spinner or date under that label,
 * pick:PATH answers a file picker, back, wait:N (seconds).
 * Options: -Dgps=LAT,LON gives the phone a GPS fix. The README's test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        BasmallaTv tv = Phone.listening(BasmallaTv.PORT) ? null : Phone.startTv();
        UpdateServer updates = Phone.listening(443) ? null : UpdateServer.start(Phone.UPDATE);
        try {
            Phone phone = new Phone();
            String gps = System.getProperty("gps", "");
            if (!gps.isEmpty()) phone.gpsFix = new double[]{Double.parseDouble(gps.split(",")[0]), Double.parseDouble(gps.split(",")[1])};
            phone.launch();
            System.out.println(phone.print());
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println(">>> " + step);
                if (step.equals("back")) phone.back();
                else if (step.startsWith("wait:")) phone.waitSeconds(Integer.parseInt(step.substring(5)));
                else if (step.startsWith("pick:")) phone.pick(step.substring(5));
                else if (step.startsWith("=")) phone.type(step.substring(1));
                else if (step.indexOf('=') > 0) phone.set(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
                else phone.click(step);
                System.out.println(phone.print());
            }
        } finally {
            if (tv != null) tv.stop();
            if (updates != null) updates.stop();
        }
    }
}
