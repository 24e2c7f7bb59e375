package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The SettingsEditor pages: what is saved reaches the TV's configuration. */
public class SettingsTest extends AppTest {
    private void save() {
        phone.click("Simpan Pengaturan");
        phone.see("Berhasil dikirim");
    }

    @Test
    public void identitasSavesName() {
        open("Identitas");
        phone.set("Nama Masjid", "Masjid Raya Baiturrahman");
        phone.set("Ukuran Nama Masjid", "56 px");
        save();
        assertEquals("Masjid Raya Baiturrahman", tv.config.get("name"));
        assertEquals(56, ((Number) tv.config.get("nameSize")).intValue());
    }

    @Test
    public void runningTextSavesMessage() {
        open("Running Text");
        phone.set("Pesan 3", "Kajian Ahad pagi pukul 06.00");
        save();
        assertEquals("Kajian Ahad pagi pukul 06.00", ((List<?>) tv.config.get("tickerMessages")).get(2));
    }

    @Test
    public void iqomahSavesAndTestsBuzzer() {
        open("Iqomah");
        phone.set("Jenis Suara", "Bell Digital");
        phone.click("▶ TEST BUZZER");
        phone.see("Perintah TEST BUZZER dikirim");
        assertEquals("buzzer test", tv.lastAction);
        save();
        assertEquals("bell", ((java.util.Map<?, ?>) tv.config.get("buzzer")).get("type"));
    }

    @Test
    public void lokasiTakesGpsFix() {
        phone.gpsFix = new double[]{-7.8, 110.36};
        open("Lokasi");
        phone.click("Ambil Lokasi GPS HP");
        phone.see("Lokasi baru");
        save();
        assertEquals(-7.8, ((Number) tv.config.get("lat")).doubleValue(), 1e-6);
        assertEquals(110.36, ((Number) tv.config.get("lon")).doubleValue(), 1e-6);
    }
}
