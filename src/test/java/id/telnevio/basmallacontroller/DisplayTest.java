package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Tampilan: layout, gallery, video, poster and logo on the TV. */
public class DisplayTest extends AppTest {
    @Test
    public void layoutChosenIsSaved() {
        open("Tampilan", "LAYOUT");
        phone.click("LAYOUT 3 — BIRU PUTIH");
        phone.click("Simpan Pengaturan");
        phone.see("Berhasil dikirim");
        // The third layout is saved under dashboardLayout as led.
        assertEquals("led", tv.config.get("dashboardLayout"));
    }

    @Test
    public void galleryPhotoUploadedDeletedAndDurationSaved() throws Exception {
        open("Tampilan", "GALERI FOTO MASJID", "PILIH / GANTI");
        phone.pick(image(640, 360));
        phone.see("Berhasil dikirim — Foto 1");
        assertNotNull(tv.photos[0]);
        phone.click("HAPUS");
        phone.click("Hapus");
        phone.see("Foto 1 berhasil dihapus");
        assertNull(tv.photos[0]);
        phone.set("Durasi semua foto", "30 detik");
        phone.click("SIMPAN PENGATURAN GALERI");
        // The trailing newline makes this match a whole line, not the earlier "Berhasil dikirim —
        // Foto 1".
        phone.see("Berhasil dikirim\n");
        assertEquals(30, ((Number) ((List<?>) tv.galleryDuration.get("durations")).get(0)).intValue());
        phone.back();
        phone.click("GALERI FOTO MASJID");
        // Phone.screen renders a spinner as [item ▾], so this checks that the reopened page shows
        // the saved duration.
        phone.see("[30 detik");
    }

    @Test
    public void videoUploadedToSlot() throws Exception {
        Path video = Files.createTempDirectory("phone").resolve("kajian.mp4");
        Files.write(video, new byte[5000]);
        open("Tampilan", "VIDEO", "UPLOAD");
        phone.pick(video.toString());
        phone.see("Video 1: Tersimpan");
        assertEquals(5000, tv.videos[0].length);
    }

    @Test
    public void posterUploadedSavedActiveAndTested() throws Exception {
        open("Tampilan", "POSTER", "Poster 1 • kosong");
        phone.pick(image(1920, 1080));
        phone.see("Poster 1 berhasil dikirim. Tekan SIMPAN.");
        assertNotNull(tv.posters[0]);
        phone.click("SIMPAN");
        phone.see("Berhasil dikirim");
        assertEquals(true, ((List<?>) ((Map<?, ?>) tv.config.get("poster")).get("slots")).get(0));
        phone.click("TEST POSTER");
        phone.see("TEST POSTER dikirim");
        assertEquals("poster test", tv.lastAction);
    }

    /**
     * True when any ImageView in the tree, shown or not, has a drawable.
     */
    private static boolean showsImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (showsImage(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void posterOnTvShowsItsThumbnail() throws Exception {
        // The poster is already on the TV before the page opens, so the page has to fetch its
        // thumbnail.
        tv.posters[0] = Files.readAllBytes(Paths.get(image(640, 360)));
        open("Tampilan", "POSTER");
        // Slot 1 is filled, so the label of the empty slot 2 shows the list has loaded.
        phone.see("Poster 2 • kosong");
        // The thumbnail may come after the text, so up to 50 settle rounds pass before the
        // assertion.
        for (int i = 0; i < 50 && !showsImage(phone.top().getWindow().getDecorView()); i++) phone.settle();
        assertTrue(showsImage(phone.top().getWindow().getDecorView()));
    }

    @Test
    public void posterRefusesTinyImage() throws Exception {
        open("Tampilan", "POSTER", "Poster 1 • kosong");
        phone.pick(image(50, 50));
        phone.see("Upload gagal: Gambar tidak valid");
        assertNull(tv.posters[0]);
    }

    @Test
    public void logoUploadedThenReset() throws Exception {
        byte[] standard = tv.logo;
        open("Tampilan", "LOGO MASJID", "PILIH LOGO DARI HP");
        phone.pick(image(256, 256));
        phone.see("Logo berhasil dikirim ke Basmalla TV");
        assertFalse(Arrays.equals(standard, tv.logo));
        phone.click("KEMBALIKAN LOGO DEFAULT");
        phone.click("Pulihkan");
        phone.see("Logo default dipulihkan");
        assertArrayEquals(standard, tv.logo);
    }
}
