/*
 * Moves a full ZIP backup between the phone and a TV host, given by the "host" intent extra, over
 * HTTP on port 8765. Each button opens a system document picker, and onActivityResult receives the
 * chosen Uri and starts a worker thread. That thread either runs saveToPhone to download the
 * archive into the Uri, or, after a confirm dialog, runs restoreToTv to upload it. Both workers
 * send the stored pairing PIN as a header, report progress through busy and finish through result,
 * and both post back to the UI thread. Transfers in both directions are capped at LIMIT bytes.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class FullBackupActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a save target apart from a file to restore.
     */
    private static final int CREATE_ZIP = 8331;
    private static final int OPEN_ZIP = 8332;
    private static final int GREEN = 0xFF145C3B;
    /**
     * 512 MiB, that is 536870912 bytes, which is small enough that restoreToTv can cast any size
     * up to it to int.
     */
    private static final long LIMIT = 512L * 1024 * 1024;

    private String host;
    private Button backup, restore;
    private TextView message;

    /**
     * Converts dp to pixels, rounding to nearest; 16 dp at density 3.0 gives 48.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(14));
        return g;
    }

    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a host there is nothing to talk to, so the activity closes before building any
        // view.
        host = getIntent().getStringExtra("host");
        if (host == null || host.isEmpty()) {
            finish();
            return;
        }
        getWindow().setStatusBarColor(GREEN);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(18), dp(16), dp(18));
        AppBackground.apply(root);
        scroll.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(16), dp(18), dp(16), dp(18));
        header.setBackground(shape(GREEN));
        TextView title = text("BACKUP & RESTORE LENGKAP", 20, 0xFFFFFFFF);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title);
        header.addView(text("BASMALLA TV • Media & Pengaturan", 13, 0xFFDDEDE3));
        root.addView(header);

        LinearLayout action = new LinearLayout(this);
        action.setOrientation(LinearLayout.VERTICAL);
        action.setPadding(dp(16), dp(18), dp(16), dp(18));
        action.setBackground(shape(0xFFFFFFFF));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.topMargin = dp(12);
        root.addView(action, ap);

        action.addView(text("Backup Lengkap (ZIP)", 17, GREEN));
        action.addView(text("Mencadangkan pengaturan masjid, foto, logo, MP3, video offline, poster, kegiatan, dan durasi galeri. Data tersimpan pada HP.", 14, 0xFF496659));
        backup = new Button(this);
        backup.setText("BACKUP LENGKAP");
        backup.setAllCaps(false);
        backup.setTextColor(0xFFFFFFFF);
        backup.setBackgroundTintList(ColorStateList.valueOf(GREEN));
        action.addView(backup);
        backup.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/zip");
            // The suggested file name embeds the current time in the pattern yyyyMMdd_HHmmss,
            // formatted with the US locale so the digits stay ASCII.
            i.putExtra(Intent.EXTRA_TITLE, "Basmalla_Lengkap_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip");
            startActivityForResult(i, CREATE_ZIP);
        });

        action.addView(text("────────────────────", 16, 0xFFC6D7C8));
        action.addView(text("Restore Lengkap (ZIP)", 17, GREEN));
        action.addView(text("Perhatian: media dan pengaturan yang ada akan diganti oleh arsip. Buat backup dulu sebelum restore.", 14, 0xFF8B521D));
        restore = new Button(this);
        restore.setText("PILIH ZIP & RESTORE");
        restore.setAllCaps(false);
        restore.setBackgroundTintList(ColorStateList.valueOf(0xFF527360));
        restore.setTextColor(0xFFFFFFFF);
        action.addView(restore);
        restore.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/zip");
            startActivityForResult(i, OPEN_ZIP);
        });

        LinearLayout safety = new LinearLayout(this);
        safety.setOrientation(LinearLayout.VERTICAL);
        safety.setPadding(dp(16), dp(14), dp(16), dp(14));
        safety.setBackground(shape(0xFFE8F2EA));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(12);
        root.addView(safety, sp);
        safety.addView(text("KEAMANAN DATA", 15, GREEN));
        safety.addView(text("Tidak mencadangkan / memulihkan PIN koneksi, Device ID, lisensi JV31, dan waktu STB. Arsip ZIP tidak terenkripsi: simpan secara pribadi. Gunakan Wi-Fi lokal tepercaya; jangan membuka port 8765 ke internet.", 13, GREEN));

        message = text("Siap. Pastikan Basmalla TV menyala dan terhubung di " + host, 13, GREEN);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = dp(16);
        root.addView(message, mp);
        setContentView(scroll);
    }

    /**
     * While value is true both buttons are disabled, so a second transfer cannot start from them;
     * posting to the UI thread lets worker threads call this.
     */
    private void busy(boolean value, String text) {
        runOnUiThread(() -> {
            backup.setEnabled(!value);
            restore.setEnabled(!value);
            message.setText(text);
        });
    }

    /**
     * Always re-enables the buttons and sets the text, but skips the dialog when the activity is
     * finishing or destroyed, since the dialog needs a live window.
     */
    private void result(boolean ok, String text) {
        runOnUiThread(() -> {
            backup.setEnabled(true);
            restore.setEnabled(true);
            message.setText(text);
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this).setTitle(ok ? "Berhasil" : "Gagal").setMessage(text).setPositiveButton("OK", null).show();
        });
    }

    /**
     * Falls back to an empty string when no PIN has been stored under controller_pair.
     */
    private String pin() {
        return getSharedPreferences("controller_pair", MODE_PRIVATE).getString("pin", "");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker returns no Uri, so nothing runs.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Network and file work run on a background thread so the UI thread never blocks on them.
        if (request == CREATE_ZIP) new Thread(() -> saveToPhone(uri), "Basmalla-Backup-Full").start();
        if (request == OPEN_ZIP) {
            new AlertDialog.Builder(this)
                    .setTitle("Konfirmasi Restore Lengkap")
                    .setMessage("Ganti pengaturan dan seluruh media yang dicadangkan pada Basmalla TV " + host + "?\n\nPIN koneksi, Device ID, dan lisensi JV31 tetap.\n\nPastikan tidak sedang berlangsung adzan/iqomah, dan jangan matikan STB selama restore.")
                    .setNegativeButton("BATAL", null)
                    .setPositiveButton("RESTORE", (d, w) -> new Thread(() -> restoreToTv(uri), "Basmalla-Restore-Full").start())
                    .show();
        }
    }

    /**
     * Streams the GET response straight into the picked document without holding the whole archive
     * in memory.
     */
    private void saveToPhone(Uri output) {
        busy(true, "Membuat ZIP di Basmalla TV dan menyalin ke HP...");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + host + ":8765/api/backup/full").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(180000);
            c.setRequestProperty("X-Basmalla-Pin", pin());
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("Server TV menolak backup (HTTP " + code + ")");
            // getContentLength returns -1 when the server sends no length, so requiring at least 1
            // rejects unknown or empty bodies and makes the later count check meaningful.
            long expected = c.getContentLength();
            if (expected < 1 || expected > LIMIT) throw new IOException("Ukuran backup tidak valid atau lebih dari 512 MB");

            long copied = 0;
            // The picker has already created this document, so any failure from here on leaves a
            // partial or empty file behind, as the failure message tells the user.
            try (InputStream in = c.getInputStream(); OutputStream out = getContentResolver().openOutputStream(output, "w")) {
                if (out == null) throw new IOException("Penyimpanan HP tidak tersedia");
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    copied += read;
                    // Stops a body that runs past the cap regardless of what length was declared.
                    if (copied > LIMIT) throw new IOException("Arsip terlalu besar");
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            // A short transfer, for example 1000 bytes declared but 600 received, ends normally at
            // -1 and is caught only here.
            if (copied != expected) throw new IOException("ZIP belum selesai dikirim. Ulangi backup.");
            // Integer division truncates, so an archive of 1.9 MB is shown as 1.
            result(true, "Backup Lengkap tersimpan di HP (" + (copied / 1024 / 1024) + " MB). PIN dan lisensi tidak disertakan.");
        } catch (Exception e) {
            result(false, "Backup gagal: " + e.getMessage() + ". Jika file ZIP kosong, hapus dari HP.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Copies the picked ZIP into a cache temp file first so its exact size is known for
     * fixed-length streaming, then POSTs it and parses a JSON reply.
     */
    private void restoreToTv(Uri input) {
        busy(true, "Memeriksa file ZIP pada HP...");
        File temp = null;
        HttpURLConnection c = null;
        try {
            temp = File.createTempFile("basmalla_restore_", ".zip", getCacheDir());
            long size = 0;
            try (InputStream in = getContentResolver().openInputStream(input); OutputStream out = new FileOutputStream(temp)) {
                if (in == null) throw new IOException("File ZIP tidak bisa dibaca");
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    size += read;
                    if (size > LIMIT) throw new IOException("Backup ZIP melebihi 512 MB");
                    out.write(buffer, 0, read);
                }
            }
            // Files under 64 bytes are refused before the TV is contacted.
            if (size < 64) throw new IOException("File ZIP kosong atau tidak valid");

            busy(true, "Mengirim ZIP ke Basmalla TV dan memulihkan media...");
            c = (HttpURLConnection) new URL("http://" + host + ":8765/api/backup/full/restore").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(240000);
            c.setRequestProperty("X-Basmalla-Pin", pin());
            c.setRequestProperty("Content-Type", "application/zip");
            // The int cast cannot overflow because size never exceeds LIMIT (536870912, below
            // Integer.MAX_VALUE); a fixed length lets the body stream without being buffered in
            // memory.
            c.setFixedLengthStreamingMode((int) size);
            try (FileInputStream in = new FileInputStream(temp); OutputStream out = c.getOutputStream()) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // For status codes of 400 and above the body is on the error stream, since
            // getInputStream throws for them.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // Reads roughly 32 KB of the reply at most; the size check runs before each write, so
            // the total can pass 32768 by up to one 4096-byte chunk.
            if (in != null) try { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1 && all.size() < 32768) all.write(b, 0, n); } finally { in.close(); }
            // An empty or non-JSON reply throws here and is reported through the catch as a
            // failure.
            JSONObject response = new JSONObject(all.toString("UTF-8"));
            // Success needs both status 200 and ok set to true; the server's error field, when
            // present, becomes the message.
            if (code != 200 || !response.optBoolean("ok")) throw new IOException(response.optString("error", "HTTP " + code));
            result(true, "Restore Lengkap diterima. " + response.optInt("restoredFiles") + " file dipulihkan. Periksa tampilan Basmalla TV dan audio setelah selesai.");
        } catch (Exception e) {
            result(false, "Restore gagal: " + e.getMessage() + ". Data dipertahankan bila validasi gagal.");
        } finally {
            if (c != null) c.disconnect();
            // The temp copy is removed whether or not the upload succeeded.
            if (temp != null) temp.delete();
        }
    }
}
