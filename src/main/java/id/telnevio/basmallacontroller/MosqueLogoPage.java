/*
 * Builds a screen for viewing, replacing and resetting a logo kept on a device reached over HTTP
 * at the given host on port 8765, and sends a pin from shared preferences with every request.
 * open() builds the view tree and calls refresh(), which reads the status and, if needed, the
 * image on a worker thread, then updates the preview, status text and reset button on the UI
 * thread. upload(Uri) shrinks a picked image to at most 512 px, encodes it as PNG and posts it;
 * reset() posts an empty request. Both call refresh() when they succeed and report failures
 * through message().
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class MosqueLogoPage {

  private final Activity activity;
  private final String host;
  /**
   * Read once at construction, so a pin saved later is not seen by this instance.
   */
  private final String pin;
  /**
   * These three views stay null until open() runs, and refresh, upload and message all use them,
   * so open() must come first.
   */
  private ImageView preview;
  private TextView status;
  private Button reset;

  MosqueLogoPage(Activity activity, String host) {
    this.activity = activity;
    this.host = host;
    pin = activity.getSharedPreferences("controller_pair", Activity.MODE_PRIVATE)
        .getString("pin", "");
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: 18 dp at density 2.75 is 49.5, plus .5
   * gives 50.
   */
  private int dp(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
  }

  private TextView text(String value, int sp, int color) {
    TextView item = new TextView(activity);
    item.setText(value);
    item.setTextSize(sp);
    item.setTextColor(color);
    return item;
  }

  /**
   * Posts to the UI thread, so the worker threads below can call it directly.
   */
  private void message(String value) {
    activity.runOnUiThread(() -> {
      status.setText(value);
      Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * The path is appended to a fixed API prefix, e.g. "status" or "upload". The caller still has to
   * send the request and read the response.
   */
  private HttpURLConnection connection(String path, String method) throws Exception {
    URL url = new URL("http://" + host + ":8765/api/mosque-logo/" + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-Basmalla-Pin", pin);
    return connection;
  }

  /**
   * getResponseCode sends the request if it has not gone yet. A code of 400 or more always ends in
   * an exception, whose text is the body's "error" field if present, else "HTTP <code>".
   */
  private void check(HttpURLConnection connection) throws Exception {
    int code = connection.getResponseCode();
    if (code >= 400) {
      String errorMessage = "HTTP " + code;
      try (InputStream stream = connection.getErrorStream()) {
        if (stream != null) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int read;
          // The size is checked before each write, so the copied body can reach up to 4096 + 1023
          // bytes before the loop stops.
          while ((read = stream.read(buffer)) > 0 && output.size() < 4096) {
            output.write(buffer, 0, read);
          }
          // A body that is not JSON makes this constructor throw instead. Callers catch Exception,
          // so that error still reaches message().
          errorMessage = new JSONObject(output.toString("UTF-8"))
              .optString("error", errorMessage);
        }
      }
      throw new IOException(errorMessage);
    }
  }

  void open() {
    ScrollView scroll = new ScrollView(activity);
    AppBackground.apply(scroll);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(18), dp(18), dp(20));
    scroll.addView(root);
    // Replaces the activity's whole content view with this page.
    activity.setContentView(scroll);

    MediaTheme.header(activity, root, "LOGO MASJID",
        "Satu logo aktif untuk header dan pemisah running text.");

    TextView info = text("Pilih logo masjid dari HP. Ukuran tampil otomatis disesuaikan, "
        + "dan logo yang sama digunakan sebagai pemisah running text. "
        + "Logo tersimpan setelah restart.", 14, 0xFF315A46);
    info.setPadding(0, dp(12), 0, dp(16));
    root.addView(info);

    preview = new ImageView(activity);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setBackground(MediaTheme.bg(activity, 0xFFE6F2EB, 16));
    root.addView(preview, new LinearLayout.LayoutParams(-1, dp(215)));

    status = text("Memeriksa logo Basmalla TV...", 14, 0xFF145C3B);
    status.setPadding(0, dp(12), 0, dp(12));
    root.addView(status);

    Button pick = new Button(activity);
    pick.setText("PILIH LOGO DARI HP");
    pick.setAllCaps(false);
    MediaTheme.styleButton(activity, pick, true);
    root.addView(pick);
    pick.setOnClickListener(view -> {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      // The activity gets the result under request code 884 and must pass the returned Uri to
      // upload().
      activity.startActivityForResult(intent, 884);
    });

    reset = new Button(activity);
    reset.setText("KEMBALIKAN LOGO DEFAULT");
    reset.setAllCaps(false);
    MediaTheme.styleButton(activity, reset, false);
    root.addView(reset);
    // Asks for confirmation before the reset request is sent.
    reset.setOnClickListener(view -> new AlertDialog.Builder(activity)
        .setTitle("Pulihkan logo bawaan?")
        .setMessage("Logo masjid pilihan pengguna akan dihapus dari Basmalla TV.")
        .setNegativeButton("Batal", null)
        .setPositiveButton("Pulihkan", (dialog, which) -> reset())
        .show());

    TextView note = text("Disarankan PNG transparan berbentuk persegi 512 x 512. "
        + "Area kosong transparan otomatis dirapikan di Basmalla TV. HP dan TV harus terhubung.", 12, 0xFF5E796B);
    note.setPadding(0, dp(12), 0, 0);
    root.addView(note);

    refresh();
  }

  private void refresh() {
    new Thread(() -> {
      try {
        // Two requests are made: first the JSON status, then the image only if the status reports
        // a custom logo.
        HttpURLConnection connection = connection("status", "GET");
        check(connection);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = connection.getInputStream()) {
          byte[] buffer = new byte[1024];
          int read;
          while ((read = stream.read(buffer)) > 0) output.write(buffer, 0, read);
        }
        connection.disconnect();
        // A missing "custom" field counts as false, so the default logo is shown.
        boolean custom = new JSONObject(output.toString("UTF-8"))
            .optBoolean("custom", false);
        Bitmap bitmap = null;
        if (custom) {
          HttpURLConnection image = connection("image", "GET");
          check(image);
          try (InputStream stream = image.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(stream);
          }
          image.disconnect();
        }
        Bitmap uiBitmap = bitmap;
        activity.runOnUiThread(() -> {
          // If the image cannot be decoded, the default drawable is shown. The reset button is
          // still enabled, because it follows only the status flag.
          if (custom && uiBitmap != null) {
            preview.setImageBitmap(uiBitmap);
            status.setText("Logo pilihan pengguna aktif");
          } else {
            preview.setImageResource(R.drawable.mosque_logo_default);
            status.setText("Logo default aktif");
          }
          reset.setEnabled(custom);
        });
      } catch (Exception error) {
        message("Gagal membaca logo TV: " + error.getMessage());
      }
    }).start();
  }

  /**
   * Sets the status text directly, so it must be called on the UI thread.
   */
  void upload(Uri uri) {
    if (uri == null) return;
    status.setText("Mengirim logo ke Basmalla TV...");
    new Thread(() -> {
      try {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions. The stream is used up by it, so a second
        // stream is opened below to decode the pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
          BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
          throw new IOException("Gambar tidak valid");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        while (largest / options.inSampleSize > 1024) options.inSampleSize *= 2;
        Bitmap original;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
          original = BitmapFactory.decodeStream(input, null, options);
        }
        if (original == null) throw new IOException("Gambar gagal dibaca");

        int originalLargest = Math.max(original.getWidth(), original.getHeight());
        Bitmap prepared = original;
        // Scales so the longest side is 512, keeping the aspect ratio. For example, 750x500
        // becomes 512x341 (500*512/750 rounded down).
        if (originalLargest > 512) {
          // Math.max keeps a very thin image from rounding to a zero dimension.
          int outputWidth = Math.max(1, original.getWidth() * 512 / originalLargest);
          int outputHeight = Math.max(1, original.getHeight() * 512 / originalLargest);
          prepared = Bitmap.createScaledBitmap(original, outputWidth, outputHeight, true);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!prepared.compress(Bitmap.CompressFormat.PNG, 100, png)) {
          throw new IOException("Gagal mengolah PNG");
        }
        // Runs only after compress has finished. The identity check stops the same bitmap from
        // being recycled twice when no scaling happened.
        if (prepared != original) prepared.recycle();
        original.recycle();
        byte[] bytes = png.toByteArray();
        // The limit is checked on the encoded PNG before any connection is opened.
        if (bytes.length > 1_048_576) {
          throw new IOException("Logo terlalu kompleks, pilih gambar lain (maksimal 1 MB)");
        }
        HttpURLConnection connection = connection("upload", "POST");
        connection.setDoOutput(true);
        // The exact body length is declared, so the body is streamed and not buffered in memory.
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type", "image/png");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
        // Runs after the body is written, because getResponseCode completes the exchange.
        check(connection);
        connection.disconnect();
        message("Logo berhasil dikirim ke Basmalla TV");
        // Reloads the preview from the device instead of showing the local bitmap, so the screen
        // reflects what the device stored.
        refresh();
      } catch (Exception error) {
        message("Gagal mengirim logo: " + error.getMessage());
      }
    }).start();
  }

  private void reset() {
    new Thread(() -> {
      try {
        HttpURLConnection connection = connection("reset", "POST");
        connection.setDoOutput(true);
        // Sends a POST with an empty body. The zero length is declared so no body data is
        // expected.
        connection.setFixedLengthStreamingMode(0);
        check(connection);
        connection.disconnect();
        message("Logo default dipulihkan");
        refresh();
      } catch (Exception error) {
        message("Gagal memulihkan logo: " + error.getMessage());
      }
    }).start();
  }
}
