package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Kegiatan, Petugas Jumat and Keuangan: entries saved to the TV. */
public class StaffTest extends AppTest {
    @Test
    public void kegiatanWithPosterSaved() throws Exception {
        open("Kegiatan", "+ TAMBAH KEGIATAN", "BUAT KEGIATAN");
        phone.set("Jenis Konten", "POSTER");
        phone.set("Tanggal Kegiatan", "2027-01-08");
        phone.set("Mulai Tayang", "2027-01-01");
        phone.set("Selesai Tayang", "2027-01-08");
        phone.click("PILIH GAMBAR");
        phone.pick(image(800, 600));
        phone.see("Gambar berhasil diunggah");
        phone.click("SIMPAN");
        phone.see("Berhasil dikirim");
        Map<?, ?> item = (Map<?, ?>) ((List<?>) tv.activities.get("items")).get(1);
        assertEquals("poster", item.get("kind"));
        assertEquals("2027-01-01", item.get("startDate"));
        assertNotNull(tv.activityPosters.get(2));
        phone.see("Tema: Tafsir Juz Amma");
    }

    @Test
    public void petugasJumatSaved() {
        open("Petugas Jumat", "EDIT PETUGAS JUMAT");
        phone.set("Tanggal Jumat (DD-MM-YYYY)", "2027-01-01");
        phone.set("Khatib", "Ust. Hasan");
        phone.click("SIMPAN");
        phone.see("Berhasil dikirim");
        Map<?, ?> staff = (Map<?, ?>) tv.config.get("fridayStaff");
        assertEquals("2027-01-01", staff.get("date"));
        assertEquals("Ust. Hasan", staff.get("khatib"));
    }

    @Test
    public void keuanganSaved() {
        open("Keuangan", "EDIT LAPORAN KEUANGAN");
        phone.set("Pemasukan (Rp)", "1500000");
        phone.click("SIMPAN");
        phone.see("Berhasil dikirim");
        assertEquals(1500000, ((Number) tv.config.get("income")).intValue());
    }

    @Test
    public void keuanganSwitchSendsAgainAfterFailedSend() throws Exception {
        open("Keuangan");
        tv.stop();
        phone.click("Tampilkan Informasi Keuangan");
        phone.see("Gagal mengirim");
        tv = Phone.startTv();
        phone.click("Tampilkan Informasi Keuangan");
        phone.see("Berhasil dikirim");
        assertEquals(false, tv.config.get("financePanelEnabled"));
    }
}
