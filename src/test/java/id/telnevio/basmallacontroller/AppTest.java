package id.telnevio.basmallacontroller;

import basmalla.stubs.BasmallaTv;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh TV stand-in and a phone running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    BasmallaTv tv;
    Phone phone;

    @Before
    public void startPhone() throws Exception {
        tv = Phone.startTv();
        phone = new Phone();
        phone.launch();
    }

    @After
    public void stopTv() {
        if (tv != null) tv.stop();
    }

    /** A plain JPEG of the given size in the phone's storage. */
    static String image(int width, int height) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Path file = Files.createTempDirectory("phone").resolve("foto.jpg");
        ImageIO.write(picture, "jpg", file.toFile());
        return file.toString();
    }

    /** Koneksi Manual to the stand-in with the default PIN. */
    void connect() {
        phone.click("Koneksi Manual");
        phone.type("127.0.0.1");
        phone.click("Lanjut");
        phone.click("HUBUNGKAN");
        phone.see("Terhubung ke Basmalla TV (127.0.0.1)");
    }

    /** Connects, then opens a home menu item and the entries below it. */
    void open(String... labels) {
        connect();
        for (String label : labels) phone.click(label);
    }
}
