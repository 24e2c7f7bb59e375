package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Tools → full backup and restore, and pages opened without a TV address. */
public class ToolsTest extends AppTest {
    @Test
    public void restoreOfBackupBringsFirstStateBack() throws Exception {
        Path zip = Files.createTempDirectory("phone").resolve("Basmalla_Lengkap.zip");
        tv.mp3.put("Yasin.mp3", new byte[]{7, 7, 7});
        open("Tools", "BACKUP & RESTORE LENGKAP", "BACKUP LENGKAP");
        phone.pick(zip.toString());
        phone.see("Backup Lengkap tersimpan di HP");
        phone.click("OK");
        tv.config.put("name", "Masjid Lain");
        tv.mp3.clear();
        phone.click("PILIH ZIP & RESTORE");
        phone.pick(zip.toString());
        phone.click("RESTORE");
        phone.see("Restore Lengkap diterima. 1 file dipulihkan");
        assertEquals("Masjid Al-Ikhlas", tv.config.get("name"));
        assertArrayEquals(new byte[]{7, 7, 7}, tv.mp3.get("Yasin.mp3"));
    }

    @Test
    public void backupEndingAfterPageClosedShowsNoDialog() throws Exception {
        Path zip = Files.createTempDirectory("phone").resolve("Basmalla_Lengkap.zip");
        open("Tools", "BACKUP & RESTORE LENGKAP", "BACKUP LENGKAP");
        phone.top().finish();
        phone.pick(zip.toString());
        assertTrue(Files.size(zip) > 64);
        assertFalse(phone.screen().contains("Backup Lengkap tersimpan di HP"));
    }

    @Test
    public void restoreRefusesFileThatIsNoZip() throws Exception {
        Path text = Files.createTempDirectory("phone").resolve("catatan.zip");
        Files.writeString(text, "bukan arsip");
        open("Tools", "BACKUP & RESTORE LENGKAP", "PILIH ZIP & RESTORE");
        phone.pick(text.toString());
        phone.click("RESTORE");
        phone.see("Restore gagal: File ZIP kosong atau tidak valid");
        assertEquals("Masjid Al-Ikhlas", tv.config.get("name"));
    }

    @Test
    public void pagesWithoutHostFinish() {
        for (Class<? extends Activity> page : java.util.List.of(ToolsPageActivity.class, KeuanganPageActivity.class))
            assertTrue(Robolectric.buildActivity(page).setup().get().isFinishing());
    }
}
