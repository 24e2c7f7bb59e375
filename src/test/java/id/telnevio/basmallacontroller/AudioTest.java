package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Adzan & Tartil: audio chosen from the TV's MP3 library, previewed and saved. */
public class AudioTest extends AppTest {
    @Test
    public void autoAdzanSavesChosenMp3AndPreviews() {
        // The spinner lists the name without .mp3, while the command and the saved config use the
        // full file name.
        tv.mp3.put("Adzan-Makkah.mp3", new byte[]{1, 2, 3});
        open("Adzan & Tartil", "AUTO ADZAN");
        phone.set("Adzan Subuh", "Adzan-Makkah");
        phone.click("▶ TEST AUDIO");
        phone.see("Perintah play dikirim ke Basmalla TV");
        assertEquals("mp3 play Adzan-Makkah.mp3", tv.lastAction);
        phone.click("Simpan Pengaturan");
        phone.see("Berhasil dikirim");
        Map<?, ?> audio = (Map<?, ?>) tv.config.get("audio");
        assertEquals("Adzan-Makkah.mp3", ((Map<?, ?>) ((List<?>) audio.get("rows")).get(0)).get("adzanAudioName"));
    }

    @Test
    public void libraryUploadsPickedMp3AndDeletesIt() throws Exception {
        Path mp3 = Files.createTempDirectory("phone").resolve("Murottal.mp3");
        Files.write(mp3, new byte[4000]);
        open("Adzan & Tartil", "PUSTAKA AUDIO", "＋  UPLOAD MP3 DARI HP");
        phone.pick(mp3.toString());
        phone.see("♫  Murottal.mp3");
        assertEquals(4000, tv.mp3.get("Murottal.mp3").length);
        // The ✕ on the file row opens a confirmation; its Hapus button deletes the file.
        phone.click("✕");
        phone.click("Hapus");
        phone.see("Belum ada file audio");
        assertTrue(tv.mp3.isEmpty());
    }

    @Test
    public void usbImportCopiesCheckedFileIntoLibrary() throws Exception {
        Files.write(tv.usb.resolve("Yasin.mp3"), new byte[3000]);
        open("Adzan & Tartil", "PUSTAKA AUDIO", "▣  IMPOR DARI USB / MICROSD", "⌕  1. DETEKSI FILE MP3");
        phone.click("Yasin.mp3");
        phone.click("↓  2. IMPOR FILE TERPILIH");
        phone.see("♫  Yasin.mp3");
        assertEquals(3000, tv.mp3.get("Yasin.mp3").length);
    }
}
