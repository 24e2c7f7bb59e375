/*
 * Checks a JSON manifest served under BASE for a newer build of the running app, then downloads
 * it, verifies it and hands it to the system installer. start and checkSilent both read the
 * manifest through manifest() and pick the entry named by the caller's key. They validate that
 * entry on a worker thread, then switch to the UI thread to show dialogs or call a Found callback.
 * download streams the APK into the cache while hashing it, then checks size, SHA-256, package,
 * version code and signature set against the manifest and the installed package. Each UI step
 * re-checks that the activity is still alive, because the threads can finish after it closes.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class OnlineUpdate {

    /**
     * Every fetched URL is this prefix plus a suffix, and connect rejects anything else, so BASE +
     * "version.json" and BASE + file both pass the prefix test.
     */
    public static final String BASE = "https://updates.example/updates/jv31/";

    /**
     * Callback for checkSilent, always invoked on the UI thread with the validated manifest entry
     * and the installed package info.
     */
    interface Found { void accept(JSONObject meta, PackageInfo installed); }

    // Only URLs below BASE are fetched, and redirects are not followed.
    static HttpURLConnection connect(String url) throws Exception {
        // A plain string prefix test, done before any connection is opened.
        if (!url.startsWith(BASE)) {
            throw new IOException("URL tidak diizinkan");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Connect times out after 10 s and each read after 20 s; the resulting
        // SocketTimeoutException is reported by start as a network problem.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // getResponseCode sends the request. Any status other than 200 disconnects and throws
        // "HTTP <status>"; because redirects are not followed, this includes any 3xx.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int status = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return connection;
    }

    /**
     * Reads the whole of version.json into memory and parses it as one JSON object; the connection
     * is always disconnected in finally, even when reading or parsing fails.
     */
    public static JSONObject manifest() throws Exception {
        HttpURLConnection connection = connect(BASE + "version.json");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The size is checked after each chunk, so a body of exactly 65536 bytes is
                // accepted and one of 65537 bytes fails.
                if (output.size() > 65536) {
                    throw new IOException("Manifest terlalu besar");
                }
            }
            // A body that is not a JSON object throws a JSONException, which callers handle like
            // any other failure.
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns true when nothing has been stored yet, so notifications stay on until
     * notifications(context, false) is called.
     */
    public static boolean notifications(Context context) {
        return context.getSharedPreferences("online_update", Context.MODE_PRIVATE)
                .getBoolean("notifications", true);
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the next read sees the new value.
     */
    public static void notifications(Context context, boolean enabled) {
        context.getSharedPreferences("online_update", Context.MODE_PRIVATE)
                .edit().putBoolean("notifications", enabled).apply();
    }

    /**
     * Background variant of start with no dialogs, where every failure is swallowed. It calls
     * found only when the entry for key describes a strictly newer build of this package with a
     * well-formed hash, size and file name.
     */
    static void checkSilent(Activity activity, String key, Found found) {
        // Checked here and again on the UI thread, so turning notifications off while the request
        // runs still suppresses the callback.
        if (!notifications(activity)) {
            return;
        }
        new Thread(() -> {
            try {
                JSONObject root = manifest();
                // A manifest carrying an "error" member is treated as "no update".
                if (root.has("error")) {
                    return;
                }
                JSONObject meta = root.optJSONObject(key);
                if (meta == null) {
                    return;
                }
                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // Example: a manifest versionCode of 42 against an installed 41 passes, while 41
                // does not. size must be 1 to 300000000 bytes. file must be letters, digits, '_'
                // or '-' followed by ".apk", so it holds no slash and BASE + file stays directly
                // under BASE.
                if (meta.getInt("versionCode") <= installed.versionCode
                        || !installed.packageName.equals(meta.getString("packageName"))
                        || !meta.getString("sha256").matches("[a-fA-F0-9]{64}")
                        || meta.getLong("size") <= 0L
                        || meta.getLong("size") > 300000000L
                        || !meta.getString("file").matches("[a-zA-Z0-9_-]+\\.apk")) {
                    return;
                }
                // The activity may have finished while the request ran, hence the lifecycle test
                // before the callback.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()
                            || !notifications(activity)) {
                        return;
                    }
                    found.accept(meta, installed);
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Interactive check on the UI thread: it shows a progress dialog, then fetches and validates
     * on a worker thread. Every outcome dismisses the dialog and ends in either the latest dialog,
     * the update offer or an error message.
     */
    public static void start(Activity activity, String key) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Memeriksa pembaruan aplikasi...");
        // The dialog cannot be cancelled, so every path below must dismiss it or the user cannot
        // leave it.
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            try {
                JSONObject root = manifest();
                if (root.has("error")) {
                    throw new IOException("Server tidak tersedia");
                }
                JSONObject meta = root.optJSONObject(key);
                if (meta == null) {
                    // Separates a missing or null entry, which means no update for this key and
                    // shows latest, from an entry that exists but is not a JSON object, which is
                    // reported as invalid.
                    if (root.has(key) && !root.isNull(key)) {
                        throw new IOException("Format pembaruan tidak valid");
                    }
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        latest(activity);
                    });
                    return;
                }

                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(),
                                PackageManager.GET_SIGNATURES);
                int remoteCode = meta.getInt("versionCode");
                // Rejects non-positive version codes and entries for another package before
                // versions are compared.
                if (remoteCode <= 0 || !meta.getString("packageName")
                        .equals(activity.getPackageName())) {
                    throw new IOException("Metadata tidak valid");
                }
                // An equal or lower remote version counts as already up to date.
                if (remoteCode <= installed.versionCode) {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        latest(activity);
                    });
                    return;
                }

                String sha = meta.getString("sha256");
                long size = meta.getLong("size");
                String file = meta.getString("file");
                // Bad metadata is rejected before the offer, so the dialog only appears for an
                // entry that download's own checks will also accept.
                if (!sha.matches("[a-fA-F0-9]{64}")
                        || size <= 0L || size > 300000000L
                        || !file.matches("[a-zA-Z0-9_-]+\\.apk")) {
                    throw new IOException("Metadata APK tidak valid");
                }

                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // optString yields empty text for a missing versionName, date or notes, so
                    // those fields show as blank lines instead of failing.
                    new AlertDialog.Builder(activity)
                            .setTitle("PEMBARUAN TERSEDIA")
                            .setMessage("Versi terbaru Basmalla telah tersedia!\n\nVersi: "
                                    + meta.optString("versionName") + "\n"
                                    + meta.optString("date") + "\n"
                                    + meta.optString("notes")
                                    + "\n\nInstal hanya di luar waktu ibadah.")
                            .setNegativeButton("NANTI", null)
                            .setPositiveButton("UPDATE SEKARANG",
                                    (dialog, which) -> download(activity, meta, installed))
                            .show();
                });
            } catch (Exception exception) {
                Log.w("BasmallaUpdate", "Pemeriksaan pembaruan gagal", exception);
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // Only unknown host, refused connection and timeouts count as network errors.
                    // HTTP status errors, JSON errors and invalid metadata get the generic
                    // retry-later text.
                    boolean network = exception instanceof UnknownHostException
                            || exception instanceof ConnectException
                            || exception instanceof SocketTimeoutException;
                    message(activity, "Pembaruan belum dapat diperiksa",
                            network
                            ? "Silakan periksa koneksi internet Anda dan coba kembali."
                            : "Silakan coba kembali nanti.");
                });
            }
        }).start();
    }

    static void latest(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.checkbox_on_background)
                .setTitle("APLIKASI SUDAH TERBARU")
                .setMessage("Tidak ada pembaruan tersedia.\nAplikasi Anda sudah menggunakan versi terbaru.\n\nTerima kasih telah menggunakan Basmalla.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Like latest, this does nothing on a finishing or destroyed activity, so callers on worker
     * threads need not check first.
     */
    static void message(Activity activity, String title, String body) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Must be called on the UI thread because it creates the dialog. It re-validates meta itself
     * rather than relying on the caller's checks.
     */
    static void download(Activity activity, JSONObject meta,
            PackageInfo installed) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Mengunduh APK");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            // Declared outside the try so the catch can delete a partial or rejected file.
            File target = null;
            try {
                String sha = meta.getString("sha256");
                long size = meta.getLong("size");
                String file = meta.getString("file");
                if (!sha.matches("[a-fA-F0-9]{64}") || size <= 0L
                        || size > 300000000L
                        || !file.matches("[a-zA-Z0-9_-]+\\.apk")) {
                    throw new IOException("Metadata APK tidak valid");
                }

                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Penyimpanan tidak tersedia");
                }
                // Each attempt gets a unique local name in cache/updates; the manifest's file name
                // only chooses the URL, never the local path.
                target = File.createTempFile("update-", ".apk", directory);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0L;
                int lastPercent = -1;
                HttpURLConnection connection = connect(BASE + file);
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        downloaded += read;
                        // Checked before writing, so the chunk that would push the total past size
                        // is never stored.
                        if (downloaded > size) {
                            throw new IOException("Ukuran tidak sesuai");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Whole percent done. Example: with size 2000000 and 500000 bytes read,
                        // 500000 * 100 / 2000000 = 25. The long arithmetic cannot overflow for
                        // sizes up to 300000000.
                        int percent = (int) (downloaded * 100 / size);
                        // Posting only on change limits UI updates to about 101 per download;
                        // percent is a fresh local each iteration, so each lambda keeps its own
                        // value.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            activity.runOnUiThread(() -> progress.setProgress(percent));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // A stream that ends early leaves downloaded below size and is rejected here
                // before hashing is trusted.
                if (downloaded != size) {
                    throw new IOException("Download tidak lengkap");
                }

                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest()) {
                    // value & 0xff formats each byte as unsigned two-digit hex, so a byte of -1
                    // becomes "ff". The comparison ignores case because the manifest may use
                    // uppercase hex.
                    actual.append(String.format(Locale.US, "%02x", value & 0xff));
                }
                if (!sha.equalsIgnoreCase(actual.toString())) {
                    throw new IOException("SHA-256 tidak sesuai");
                }

                // The archive must be a newer build of this package, signed with the installed signatures.
                PackageInfo downloadedPackage = activity.getPackageManager()
                        .getPackageArchiveInfo(target.getPath(),
                                PackageManager.GET_SIGNATURES);
                // The signature arrays are compared as sets, so order does not matter. The version
                // code must also equal the manifest's, so the archive is exactly the advertised
                // build. A null result means the file could not be parsed as a package.
                if (downloadedPackage == null
                        || !installed.packageName.equals(downloadedPackage.packageName)
                        || downloadedPackage.versionCode != meta.getInt("versionCode")
                        || downloadedPackage.versionCode <= installed.versionCode
                        || installed.signatures == null
                        || downloadedPackage.signatures == null
                        || !new HashSet<>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<>(Arrays.asList(downloadedPackage.signatures)))) {
                    throw new IOException("Paket, versi atau tanda tangan APK tidak sesuai");
                }

                // The lambda needs an effectively final reference, and target is reassigned above.
                File apk = target;
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    try {
                        // From Android 8.0 the app needs the user's permission to request
                        // installs. Without it the user is sent to that setting and must start the
                        // update again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !activity.getPackageManager().canRequestPackageInstalls()) {
                            message(activity, "Izin instalasi",
                                    "Izinkan instal aplikasi dari sumber ini di pengaturan Android, lalu ulangi update.");
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                            return;
                        }
                        // The installer reads the APK through a content URI whose authority is the
                        // package name plus ".update" and whose path is the temporary file's name.
                        // The read-permission flag lets the installer open it.
                        Uri uri = Uri.parse("content://"
                                + activity.getPackageName()
                                + ".update/" + apk.getName());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri,
                                "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception exception) {
                        message(activity, "Instalasi gagal", exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                // Any failure, including a hash, size or signature mismatch, removes the file; the
                // result of delete is ignored.
                if (target != null) {
                    target.delete();
                }
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    message(activity, "Download gagal", exception.getMessage());
                });
            }
        }).start();
    }
}
