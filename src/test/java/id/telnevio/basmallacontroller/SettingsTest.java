package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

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

    @Test
    public void infakRowClearedIsDeleted() {
        tv.config.put("fridayInfak", List.of(Map.of("date", "2026-12-04", "amount", 100000), Map.of("date", "2026-12-11", "amount", 200000)));
        connect();
        Intent page = new Intent(phone.app, SettingsPageActivity.class).putExtra("host", "127.0.0.1").putExtra("title", "Infak Jumat");
        phone.stack.add(Robolectric.buildActivity(SettingsPageActivity.class, page).setup());
        phone.settle();
        phone.set("Tanggal Jumat 1", "");
        save();
        List<?> infak = (List<?>) tv.config.get("fridayInfak");
        assertEquals(1, infak.size());
        assertEquals("2026-12-11", ((Map<?, ?>) infak.get(0)).get("date"));
    }
}
