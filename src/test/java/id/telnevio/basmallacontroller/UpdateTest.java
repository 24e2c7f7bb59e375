package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import basmalla.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tools → app update against the update-server stand-in, and the provider that serves the APK. */
public class UpdateTest extends AppTest {
    private Path folder;
    private UpdateServer updates;

    @Before
    public void startUpdates() throws Exception {
        folder = Files.createTempDirectory("updates");
        for (String name : new String[]{"release.properties", "basmalla-controller.apk", "tls.p12"})
            Files.copy(Phone.UPDATE.resolve(name), folder.resolve(name));
        updates = UpdateServer.start(folder);
    }

    @After
    public void stopUpdates() {
        if (updates != null) updates.stop();
    }

    private void release(String key, String value) throws Exception {
        Path file = folder.resolve("release.properties");
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    @Test
    public void checkOffersNewerBuild() {
        open("Tools", "CEK PEMBARUAN APLIKASI");
        phone.see("PEMBARUAN TERSEDIA");
        assertTrue(phone.screen().contains("Versi: 1.1"));
        assertTrue(phone.screen().contains("Perbaikan koneksi ke Basmalla TV"));
    }

    @Test
    public void releaseNotNewerIsUpToDate() throws Exception {
        release("versionCode", "1");
        open("Tools", "CEK PEMBARUAN APLIKASI");
        phone.see("APLIKASI SUDAH TERBARU");
    }

    @Test
    public void apkNotMatchingItsHashIsDeleted() throws Exception {
        open("Tools", "CEK PEMBARUAN APLIKASI");
        phone.see("PEMBARUAN TERSEDIA");
        Path apk = folder.resolve("basmalla-controller.apk");
        byte[] bytes = Files.readAllBytes(apk);
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk, bytes);
        phone.click("UPDATE SEKARANG");
        phone.see("SHA-256 tidak sesuai");
        assertTrue(phone.screen().contains("Download gagal"));
        String[] left = new File(phone.app.getCacheDir(), "updates").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void serverDownCannotCheck() {
        updates.stop();
        updates = null;
        open("Tools", "CEK PEMBARUAN APLIKASI");
        phone.see("Pembaruan belum dapat diperiksa");
    }

    @Test
    public void silentCheckOffersUpdateAfterOneMinute() {
        phone.waitSeconds(61);
        phone.see("PEMBARUAN TERSEDIA");
        assertTrue(phone.screen().contains("PERBARUI"));
    }

    @Test
    public void notificationsOffSilenceTheSilentCheck() {
        open("Tools", "NOTIFIKASI PEMBARUAN");
        phone.see("Nonaktif • sentuh untuk mengaktifkan");
        assertFalse(OnlineUpdate.notifications(phone.app));
        phone.back();
        phone.waitSeconds(61);
        assertFalse(phone.screen().contains("PEMBARUAN TERSEDIA"));
    }

    @Test
    public void providerServesDownloadedApk() throws Exception {
        File directory = new File(phone.app.getCacheDir(), "updates");
        directory.mkdirs();
        byte[] apk = Files.readAllBytes(folder.resolve("basmalla-controller.apk"));
        Files.write(new File(directory, "update-1.apk").toPath(), apk);
        Uri uri = Uri.parse("content://id.telnevio.basmallacontroller.update/update-1.apk");
        try (InputStream in = phone.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", phone.app.getContentResolver().getType(uri));
    }
}
