/*
 * Builds a screen, entirely in code, for managing five MP4 video slots and two gallery settings on
 * a device reached over HTTP at the given host on port 8765. Each network call runs on its own new
 * thread and sends the saved pairing pin as a header, and results reach the views through
 * runOnUiThread. Status messages go through update. An UPLOAD button stores its slot number in a
 * shared field and opens a document picker with request code 886. upload reads that field, so the
 * picked Uri must be passed to upload for the file to land in that slot. open must run first,
 * because it creates the views that every background thread writes to.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineVideosPage {
    private final Activity activity;
    private final String host;
    private final String pin;
    /**
     * One label per slot, where the index is the slot number minus one. open fills the array, and
     * refresh rewrites the labels.
     */
    private final TextView[] states = new TextView[5];
    private ProgressBar progress;
    private TextView status;
    private CheckBox enabled;
    private CheckBox audio;
    /**
     * The last slot whose UPLOAD button was tapped, starting at 1. upload copies it once at the
     * start, so a tap on another row during an upload does not change where that upload goes.
     */
    private int slot = 1;

    OfflineVideosPage(Activity activity, String host) {
        this.activity = activity;
        this.host = host;
        // Falls back to an empty string if no pin was ever stored, and is sent unchanged in every
        // request.
        pin = activity.getSharedPreferences("controller_pair", Activity.MODE_PRIVATE).getString("pin", "");
    }

    /**
     * The path may carry a query string or a trailing slot number. The 180-second read timeout
     * leaves room for large uploads. The request is not sent here: it goes out only when the
     * caller writes a body or asks for the response.
     */
    private HttpURLConnection connect(String path, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":8765/api/offline-video/" + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(180000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Basmalla-Pin", pin);
        return connection;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, at density 2.75, dp(16) gives 16 * 2.75 + 0.5
        // = 44.5, which truncates to 44.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Can be called from any thread, because the text change is always posted to the UI thread.
     */
    private void update(String message) {
        activity.runOnUiThread(() -> status.setText(message));
    }

    /**
     * Calling getResponseCode sends the request if needed and waits for the reply. Any status of
     * 400 or above becomes an IOException, which each caller catches and shows as a status
     * message.
     */
    private void check(HttpURLConnection connection) throws Exception {
        if (connection.getResponseCode() >= 400) {
            throw new IOException("Basmalla TV menolak permintaan: HTTP " + connection.getResponseCode());
        }
    }

    void open() {
        ScrollView scroll = new ScrollView(activity);
        AppBackground.apply(scroll);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(18), dp(16), dp(24));
        scroll.addView(layout);
        activity.setContentView(scroll);
        MediaTheme.header(activity, layout, "VIDEO MP4", "Kelola hingga 5 video offline dalam kotak galeri Basmalla TV.");
        TextView help = new TextView(activity);
        help.setText("5 video MP4, maksimal 200 MB per video. Video ditayangkan sampai selesai, bergantian dengan foto aktif.");
        help.setTextColor(0xFF145C3B);
        layout.addView(help);
        enabled = new CheckBox(activity);
        enabled.setText("Video Offline ON/OFF");
        enabled.setTextColor(0xFF145C3B);
        layout.addView(enabled);
        audio = new CheckBox(activity);
        audio.setText("Audio Video ON/OFF");
        audio.setTextColor(0xFF145C3B);
        layout.addView(audio);
        Button save = new Button(activity);
        save.setText("SIMPAN PENGATURAN VIDEO");
        MediaTheme.styleButton(activity, save, true);
        layout.addView(save);
        save.setOnClickListener(view -> saveSettings());
        // Starts before status is created. If loading fails, the error text is still posted to the
        // UI thread, and that post runs only after open has returned and status exists.
        loadSettings();
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // A width of -1 is MATCH_PARENT, so the bar spans the full width at a fixed height of 20
        // dp.
        layout.addView(progress, new LinearLayout.LayoutParams(-1, dp(20)));
        status = new TextView(activity);
        status.setText("Memeriksa video tersimpan...");
        status.setTextColor(0xFF145C3B);
        layout.addView(status);

        for (int number = 1; number <= 5; ++number) {
            // A final copy of the loop counter, so each row's listeners keep their own slot
            // number.
            final int videoSlot = number;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            MediaTheme.styleCard(activity, row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(8);
            layout.addView(row, params);
            states[number - 1] = new TextView(activity);
            states[number - 1].setText("Video " + number + ": memuat...");
            states[number - 1].setTextColor(0xFF145C3B);
            // A width of 0 with weight 1 lets the label take whatever space the two buttons leave.
            row.addView(states[number - 1], new LinearLayout.LayoutParams(0, dp(60), 1));
            Button upload = new Button(activity);
            upload.setText("UPLOAD");
            upload.setTextSize(11);
            MediaTheme.styleButton(activity, upload, true);
            row.addView(upload);
            upload.setOnClickListener(view -> {
                // Must be set before the picker opens, because upload reads this field later to
                // choose the target slot.
                slot = videoSlot;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                activity.startActivityForResult(intent, 886);
            });
            Button remove = new Button(activity);
            remove.setText("HAPUS");
            remove.setTextSize(11);
            MediaTheme.styleButton(activity, remove, false);
            row.addView(remove);
            // Nothing is deleted unless the user confirms. Cancel only closes the dialog.
            remove.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setMessage("Hapus Video " + videoSlot + " dari Basmalla TV?")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Hapus", (dialog, which) -> remove(videoSlot))
                .show());
        }

        Button refresh = new Button(activity);
        refresh.setText("MUAT ULANG");
        MediaTheme.styleButton(activity, refresh, false);
        layout.addView(refresh);
        refresh.setOnClickListener(view -> refresh());
        refresh();
    }

    private void loadSettings() {
        new Thread(() -> {
            try {
                // Only the mp4 and audio flags inside galleryMedia are used. Missing flags count
                // as false, and if galleryMedia is absent, both checkboxes keep their current
                // state.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":8765/api/config").openConnection();
                connection.setRequestProperty("X-Basmalla-Pin", pin);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(15000);
                check(connection);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                connection.disconnect();
                JSONObject media = new JSONObject(output.toString("UTF-8")).optJSONObject("galleryMedia");
                if (media != null) activity.runOnUiThread(() -> {
                    enabled.setChecked(media.optBoolean("mp4", false));
                    audio.setChecked(media.optBoolean("audio", false));
                });
            } catch (Exception error) {
                update("Gagal memuat pengaturan: " + error.getMessage());
            }
        }).start();
    }

    private void saveSettings() {
        // Checkbox values are read on the UI thread before the worker thread starts.
        final boolean checked = enabled.isChecked();
        final boolean videoAudio = audio.isChecked();
        new Thread(() -> {
            try {
                // Read the current config first so the other gallery fields are kept when posting.
                URL url = new URL("http://" + host + ":8765/api/config");
                HttpURLConnection read = (HttpURLConnection) url.openConnection();
                read.setConnectTimeout(6000);
                read.setReadTimeout(15000);
                read.setRequestProperty("X-Basmalla-Pin", pin);
                check(read);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = read.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                read.disconnect();
                JSONObject media = new JSONObject(output.toString("UTF-8")).optJSONObject("galleryMedia");
                // With no existing galleryMedia, every field below falls back to its default.
                if (media == null) media = new JSONObject();
                // Mode, single, enabled and mp4Url are always overwritten. Photo, youtube, stream,
                // duration and the two URLs keep their current values, or defaults if missing. For
                // example, a config without duration is posted with 30.
                media.put("mode", "combined");
                media.put("single", "photo");
                media.put("enabled", true);
                media.put("photo", media.optBoolean("photo", true));
                media.put("mp4", checked);
                media.put("youtube", media.optBoolean("youtube", false));
                media.put("stream", media.optBoolean("stream", false));
                media.put("audio", videoAudio);
                media.put("duration", media.optInt("duration", 30));
                media.put("mp4Url", "");
                media.put("youtubeUrl", media.optString("youtubeUrl", ""));
                media.put("streamUrl", media.optString("streamUrl", ""));
                // Only the galleryMedia object is posted, wrapped in a new top-level object.
                byte[] body = new JSONObject().put("galleryMedia", media).toString().getBytes("UTF-8");
                HttpURLConnection save = (HttpURLConnection) url.openConnection();
                save.setRequestMethod("POST");
                save.setConnectTimeout(6000);
                save.setReadTimeout(15000);
                save.setDoOutput(true);
                save.setRequestProperty("X-Basmalla-Pin", pin);
                save.setRequestProperty("Content-Type", "application/json");
                // Declares the exact byte count of the UTF-8 body, which can be larger than the
                // string's character count.
                save.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = save.getOutputStream()) { stream.write(body); }
                // Checked after the body is written, since the server's answer exists only once
                // the request is complete.
                check(save);
                save.disconnect();
                update("Berhasil dikirim");
            } catch (Exception error) {
                update("Gagal menyimpan pengaturan: " + error.getMessage());
            }
        }).start();
    }

    private void refresh() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = connect("list", "GET");
                check(connection);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                connection.disconnect();
                // If slots is missing, getJSONArray throws and the catch shows the error.
                // optBoolean gives false for missing or non-boolean entries, so a shorter array
                // shows the remaining slots as Kosong.
                JSONArray slots = new JSONObject(output.toString("UTF-8")).getJSONArray("slots");
                activity.runOnUiThread(() -> {
                    for (int index = 0; index < 5; ++index) {
                        states[index].setText("Video " + (index + 1) + ": " + (slots.optBoolean(index) ? "Tersimpan" : "Kosong"));
                    }
                });
                // Posted after the label update, so both UI changes run in this order.
                update("Terhubung ke Basmalla TV");
            } catch (Exception error) {
                update("Gagal membaca video: " + error.getMessage());
            }
        }).start();
    }

    void upload(Uri file) {
        // A null Uri returns at once, leaving the status unchanged.
        if (file == null) return;
        final int target = slot;
        new Thread(() -> {
            try {
                long length = -1;
                // The size comes from the content provider. If there is no cursor or no row,
                // length stays -1 and fails the check below.
                try (Cursor cursor = activity.getContentResolver().query(file, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) length = cursor.getLong(0);
                }
                // Accepts 1024 to 209,715,200 bytes inclusive. An unknown size is rejected before
                // any connection is made.
                if (length < 1024 || length > 200L * 1024 * 1024) throw new IOException("Ukuran MP4 harus 1 KB\u2013200 MB");
                HttpURLConnection connection = connect("upload?slot=" + target, "POST");
                connection.setDoOutput(true);
                // The request carries an exact Content-Length instead of buffering the whole
                // video. If the stream delivers a different number of bytes than declared,
                // HttpURLConnection throws and the catch reports the failure.
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Type", "video/mp4");
                activity.runOnUiThread(() -> progress.setProgress(0));
                try (InputStream input = activity.getContentResolver().openInputStream(file); OutputStream output = connection.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    long sent = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        sent += read;
                        // Computed in long so sent * 100 cannot overflow. For example, 50 MB sent
                        // of 200 MB gives 25. A UI update is posted for each 64 KB chunk.
                        int percent = (int) ((sent * 100) / length);
                        activity.runOnUiThread(() -> progress.setProgress(percent));
                    }
                }
                // Runs after both streams are closed, so the full body has been sent before the
                // response is read.
                check(connection);
                connection.disconnect();
                update("Video " + target + " berhasil dikirim");
                // Starts a new list request on another thread so the slot labels show the new
                // upload.
                refresh();
            } catch (Exception error) {
                update("Gagal upload: " + error.getMessage());
            }
        }).start();
    }

    private void remove(int target) {
        new Thread(() -> {
            try {
                // The slot number goes in the path, and the POST has an empty body with a declared
                // length of 0.
                HttpURLConnection connection = connect("delete/" + target, "POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                check(connection);
                connection.disconnect();
                update("Video " + target + " dihapus");
                refresh();
            } catch (Exception error) {
                update("Gagal menghapus: " + error.getMessage());
            }
        }).start();
    }
}
