/*
 * Builds one Android screen for editing a list of activity entries and the settings for how they
 * are shown, and talks to the paired host's HTTP API on a fixed port. open() starts load(), which
 * fetches the settings and items on a worker thread and passes them to build(). build() rebuilds
 * the whole content view and calls addForm() once per item, and each call appends one entry to
 * several parallel lists indexed by slot minus one. Poster images go through upload(), which the
 * hosting activity must call with the picked image after a pick button has set uploadSlot. save()
 * checks every form, sends the queued poster deletions, posts the full settings object and then
 * reloads.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pendingPosterDeletes and uploadsInProgress are the only mutable fields that worker threads
 * change, which is why they use concurrent types; the views, lists and maps are touched from
 * UI-thread code.
 */
final class ActivitiesPage {
    private static final int PAGE = 0xFFF7FAF8;
    private static final int GREEN = 0xFF145C3B;
    private static final int SOFT = 0xFFEDF7F0;
    private static final int MUTED = 0xFF50745F;
    private final Activity activity;
    private final String host;
    private final SharedPreferences prefs;
    private EditText interval;
    private EditText duration;
    private Spinner mode;
    private LinearLayout content;
    private JSONObject data;
    /**
     * One six-field array per slot, in the order title, date, time, theme, location, speaker;
     * save() reads them by those positions, and fields.size() is the number of slots built so far.
     */
    private final ArrayList<EditText[]> fields = new ArrayList<EditText[]>();
    /**
     * Per-slot content type spinner, where position 0 means text and position 1 means poster;
     * save() and the visibility listener both rely on these positions.
     */
    private final ArrayList<Spinner> kinds = new ArrayList<Spinner>();
    private final ArrayList<LinearLayout> blocks = new ArrayList<LinearLayout>();
    /**
     * Per slot, the poster's event date, display start date and display end date as yyyy-MM-dd
     * text.
     */
    private final ArrayList<EditText[]> posterDates = new ArrayList<EditText[]>();
    private final ArrayList<Spinner> posterDurations = new ArrayList<Spinner>();
    private final ArrayList<CheckBox> posterEnabled = new ArrayList<CheckBox>();
    private final ArrayList<JSONObject> originals = new ArrayList<JSONObject>();
    /**
     * 1-based slots whose poster is removed on the host during the next save. The save thread
     * iterates this set and the upload thread removes from it, hence the concurrent set.
     */
    private final java.util.Set<Integer> pendingPosterDeletes = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * 1-based slot from which the last image pick started; while it is still -1, upload() ignores
     * any result.
     */
    private int uploadSlot = -1;
    /**
     * Number of uploads still running; save() refuses to start while it is above zero.
     */
    private final java.util.concurrent.atomic.AtomicInteger uploadsInProgress = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Keyed by 1-based slot, so background callbacks look up the slot's current view when their
     * result arrives.
     */
    private final HashMap<Integer, android.widget.ImageView> posterPreviews = new HashMap<Integer, android.widget.ImageView>();
    private final HashMap<Integer, android.widget.TextView> posterStatuses = new HashMap<Integer, android.widget.TextView>();

    ActivitiesPage(Activity a, String host) {
        activity = a;
        this.host = host;
        // The pairing PIN is stored here under "pin" and sent as a header on every request to the
        // host.
        prefs = a.getSharedPreferences("controller_pair", Activity.MODE_PRIVATE);
    }

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating; at density 2.75, dp(14) is
     * 38.5 + 0.5, which gives 39.
     */
    private int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + .5f);
    }
    private GradientDrawable rounded(int color, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        return d;
    }
    private void gap(LinearLayout root, int h) {
        root.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(h)));
    }
    private LinearLayout card(int color) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(14), dp(14), dp(14), dp(14));
        l.setBackground(rounded(color, 14));
        return l;
    }
    private TextView heading(String s, int size, int c) {
        TextView t = text(s, size);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(c);
        return t;
    }
    /**
     * kind 0 gives a green fill with white text, kind 1 a white fill with green text, and kind 2 a
     * third fill color with white text.
     */
    private void styleButton(Button b, int kind) {
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(kind == 1 ? GREEN : 0xFFFFFFFF);
        b.setBackground(rounded(kind == 2 ? 0xFF9A3E43 : (kind == 1 ? 0xFFFFFFFF : GREEN), 12));
        b.setMinHeight(dp(46));
    }
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = dp(12);
        return p;
    }

    /**
     * Posts the toast to the UI thread, so worker threads can call this directly.
     */
    private void message(String s) {
        activity.runOnUiThread(() -> Toast.makeText(activity, s, Toast.LENGTH_LONG).show());
    }

    /**
     * Sends one request carrying the stored PIN header and returns the parsed JSON response. When
     * a body is given, it is written as UTF-8 with a fixed length. A status of 400 or above is
     * read from the error stream and thrown as an IOException, using the server's "error" text or
     * "HTTP <code>" when that key is missing. A response that is not a JSON object, including an
     * empty one, makes the JSONObject constructor throw instead.
     */
    private JSONObject api(String method, String path, JSONObject body) throws java.io.IOException, org.json.JSONException {
        URL url = new URL("http://" + host + ":8765" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        c.setRequestProperty("X-Basmalla-Pin", prefs.getString("pin", ""));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] b = body.toString().getBytes("UTF-8");
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream o = c.getOutputStream()) {
                o.write(b);
            }
        }
        int code = c.getResponseCode();
        InputStream i = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the stream in 4 KiB chunks until end of stream; a null stream skips the loop and
        // leaves the buffer empty.
        while (i != null) {
            int n = i.read(buf);
            if (n == -1) break;
            baos.write(buf, 0, n);
        }
        c.disconnect();
        JSONObject j = new JSONObject(baos.toString("UTF-8"));
        if (code >= 400) throw new java.io.IOException(j.optString("error", "HTTP " + code));
        return j;
    }

    void open() {
        load();
    }

    /**
     * The request runs on a new thread because Android forbids network calls on the UI thread; the
     * screen is then built back on the UI thread.
     */
    private void load() {
        new Thread(() -> {
            try {
                JSONObject d = api("GET", "/api/activities", null);
                activity.runOnUiThread(() -> build(d));
            } catch (Exception err) {
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Kegiatan Masjid")
                        .setMessage("Gagal memuat: " + err.getMessage())
                        .setPositiveButton("Ulangi PIN", (d, w) -> {
                            prefs.edit().remove("pin").apply();
                            open();
                        })
                        .setNegativeButton("Tutup", null)
                        .show());
            }
        }).start();
    }

    private TextView text(String s, int size) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(GREEN);
        t.setTextSize(size);
        t.setPadding(0, dp(7), 0, dp(4));
        return t;
    }

    /**
     * Adds a bold label and a single-line white field under it to root, then returns the field so
     * the caller can read it later.
     */
    private EditText input(LinearLayout root, String label, String value) {
        root.addView(heading(label, 14, GREEN));
        EditText e = new EditText(activity);
        e.setSingleLine(true);
        e.setText(value);
        e.setTextSize(16);
        e.setTextColor(GREEN);
        e.setHintTextColor(MUTED);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setBackground(rounded(0xFFFFFFFF, 10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52));
        p.bottomMargin = dp(10);
        root.addView(e, p);
        return e;
    }

    /**
     * Adds a labelled dropdown over values with the given position preselected; callers map
     * positions to stored values through their own parallel arrays.
     */
    private Spinner spinner(LinearLayout root, String label, String[] values, int selected) {
        root.addView(heading(label, 14, GREEN));
        Spinner s = new Spinner(activity, null, android.R.attr.spinnerStyle, 0);
        android.widget.ArrayAdapter<String> a = new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values);
        s.setAdapter(a);
        s.setSelection(selected);
        s.setPadding(dp(10), 0, dp(10), 0);
        s.setBackground(rounded(0xFFFFFFFF, 10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(50));
        p.bottomMargin = dp(11);
        root.addView(s, p);
        return s;
    }

    /**
     * Replaces the whole activity content with a fresh screen for the fetched data. Every per-slot
     * list and map is cleared first, so slot numbers restart at 1 and stay in step with list
     * indices. The pending delete set is cleared too, so any delete not yet saved is dropped on
     * reload. addButton is nulled before the item loop so that addForm appends the fetched slots
     * in order; only slots added later are inserted above the add button.
     */
    private void build(JSONObject d) {
        data = d;
        fields.clear();
        kinds.clear();
        blocks.clear();
        originals.clear();
        posterDates.clear();
        posterDurations.clear();
        posterEnabled.clear();
        posterPreviews.clear();
        posterStatuses.clear();
        pendingPosterDeletes.clear();
        saveButton = null;
        addButton = null;
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(PAGE);
        activity.setContentView(scroll);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(15), dp(16), dp(15), dp(25));
        scroll.addView(content);
        LinearLayout hero = card(GREEN);
        hero.addView(heading("KEGIATAN MASJID", 22, 0xFFFFFFFF));
        TextView hint = text("Kelola kegiatan dalam bentuk teks atau poster", 13);
        hint.setTextColor(0xFFE1F3E8);
        hero.addView(hint);
        content.addView(hero, cardParams());

        LinearLayout settings = card(SOFT);
        settings.addView(heading("PENGATURAN PENAYANGAN", 18, GREEN));
        TextView settingsHint = text("Kegiatan di kolom Informasi Masjid berputar bersama pengumuman. Interval dan durasi berikut hanya untuk fullscreen. Setiap nomor berisi TEKS atau POSTER.", 13);
        settingsHint.setTextColor(MUTED);
        settings.addView(settingsHint);
        gap(settings, 10);
        // A missing or unknown mode selects position 0, "both". save() maps the position back
        // through an array in the same order, so the labels and both value arrays must stay
        // aligned.
        mode = spinner(settings, "Mode penayangan", new String[]{"Kecil + Besar", "Kecil (Panel)", "Besar (Fullscreen)", "OFF"}, index(new String[]{"both", "small", "large", "off"}, data.optString("mode", "both")));
        // Defaults to 5 minutes and 20 seconds when the host omits these keys; the ranges in the
        // labels are enforced only in save().
        interval = input(settings, "Interval fullscreen (menit, 1–240)", String.valueOf(data.optInt("interval", 5)));
        duration = input(settings, "Durasi fullscreen (detik, 5–60)", String.valueOf(data.optInt("duration", 20)));
        content.addView(settings, cardParams());

        content.addView(heading("DAFTAR KEGIATAN", 18, GREEN));
        gap(content, 7);
        JSONArray a = data.optJSONArray("items");
        if (a == null) a = new JSONArray();
        // Null array entries still produce a slot, because addForm replaces null with an empty
        // object.
        for (int i = 0; i < a.length(); i++) addForm(a.optJSONObject(i));
        addButton = new Button(activity);
        addButton.setText("+ TAMBAH KEGIATAN");
        styleButton(addButton, 1);
        content.addView(addButton, cardParams());
        addButton.setOnClickListener(v -> {
            // Caps the screen at 20 slots, which matches the 1–20 slot range that upload()
            // accepts.
            if (fields.size() >= 20) { message("Maksimal 20 kegiatan"); return; }
            addForm(new JSONObject());
        });
        saveButton = new Button(activity);
        saveButton.setText("SIMPAN");
        styleButton(saveButton, 0);
        content.addView(saveButton, cardParams());
        saveButton.setOnClickListener(v -> save());
    }
    /**
     * Returns the position of value in all, or 0 when it is absent; for example, "large" in the
     * mode array gives 2.
     */
    private int index(String[] all, String value) {
        for (int i = 0; i < all.length; i++) if (all[i].equals(value)) return i;
        return 0;
    }
    private Button saveButton;
    private Button addButton;

    /**
     * Builds one slot's card, which holds two views: a read-only summary (body) and an edit form
     * (f), switched by the display and editMode runnables. Each call appends exactly once to
     * fields, kinds, posterDates, posterDurations and posterEnabled, and stores the preview and
     * status under the slot key, so index slot - 1 in every list belongs to this slot. Inside the
     * form, a text section and a poster section are shown or hidden by the kind spinner.
     */
    private void addForm(JSONObject o) {
        if (o == null) o = new JSONObject();
        // With three slots already built, this form becomes slot 4 and uses list index 3.
        final int slot = fields.size() + 1;
        originals.add(o);
        LinearLayout block = card(SOFT);
        // Once the add button exists, new cards go just above it so the buttons stay at the
        // bottom.
        if (addButton != null) content.addView(block, content.indexOfChild(addButton), cardParams());
        else content.addView(block, cardParams());
        blocks.add(block);
        // The header reads POSTER for poster kind, TEKS when the title is non-blank, and KOSONG
        // otherwise.
        TextView header = heading("KEGIATAN " + slot + "  •  " + ("poster".equals(o.optString("kind")) ? "POSTER" : (o.optString("title", "").trim().length() > 0 ? "TEKS" : "KOSONG")), 19, GREEN);
        block.addView(header);
        gap(block, 7);
        LinearLayout body = card(0xFFFFFFFF);
        block.addView(body);
        LinearLayout f = new LinearLayout(activity);
        f.setOrientation(LinearLayout.VERTICAL);
        block.addView(f);
        Spinner kind = spinner(f, "Jenis Konten", new String[]{"TEKS", "POSTER"}, "poster".equals(o.optString("kind")) ? 1 : 0);
        kinds.add(kind);
        // Locks the kind spinner when the slot already has content. For poster kind this happens
        // only when the host reports an uploaded poster; for text it happens when the title is
        // non-blank. Clearing the text or deleting the poster unlocks it again.
        boolean posterSlot = "poster".equals(o.optString("kind")) ? o.optBoolean("poster", false) : o.optString("title", "").trim().length() > 0;
        kind.setEnabled(!posterSlot);
        if (posterSlot) f.addView(text("Jenis terkunci. Hapus isi terlebih dahulu untuk mengganti TEKS / POSTER.", 13));
        LinearLayout textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        f.addView(textBox);
        EditText title = input(textBox, "Judul", o.optString("title", ""));
        EditText date = pickerDate(textBox, o.optString("date", ""));
        EditText time = pickerTime(textBox, o.optString("time", ""));
        // When the item has no theme key, its location text fills the Tema field and Lokasi stays
        // empty. For example, {"location":"Hall"} shows "Hall" under Tema and nothing under
        // Lokasi.
        EditText theme = input(textBox, "Tema", o.optString("theme", o.optString("location", "")));
        EditText location = input(textBox, "Lokasi", o.optString("theme", "").isEmpty() ? "" : o.optString("location", ""));
        EditText speaker = input(textBox, "Pemateri", o.optString("speaker", ""));
        fields.add(new EditText[]{title, date, time, theme, location, speaker});
        Button clearText = new Button(activity);
        clearText.setText("HAPUS TEKS");
        styleButton(clearText, 2);
        textBox.addView(clearText, cardParams());
        clearText.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Hapus teks Kegiatan " + slot + "?")
                .setMessage("Judul, tanggal, jam, tema, lokasi, dan pemateri akan dikosongkan setelah SIMPAN. Nomor kegiatan tetap.")
                .setNegativeButton("BATAL", null)
                .setPositiveButton("HAPUS", (dd, ww) -> {
                    // Only empties the fields on screen; the host sees the change when SIMPAN
                    // sends the whole list.
                    for (EditText e : new EditText[]{title, date, time, theme, location, speaker}) e.setText("");
                    kind.setEnabled(true);
                    header.setText("KEGIATAN " + slot + "  •  KOSONG    ▾");
                }).show());

        LinearLayout posterBox = new LinearLayout(activity);
        posterBox.setOrientation(LinearLayout.VERTICAL);
        f.addView(posterBox);
        Button pick = new Button(activity);
        pick.setText("PILIH GAMBAR");
        styleButton(pick, 0);
        posterBox.addView(pick, cardParams());
        pick.setOnClickListener(v -> {
            // Records which slot the picked image belongs to, so upload() can send it to the right
            // slot.
            uploadSlot = slot;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The hosting activity passes the picked image back to upload()
            activity.startActivityForResult(i, 883);
        });
        android.widget.ImageView preview = new android.widget.ImageView(activity);
        preview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(rounded(SOFT, 10));
        // The preview is placed in the summary view rather than in the poster form.
        body.addView(preview, new LinearLayout.LayoutParams(-1, dp(210)));
        posterPreviews.put(slot, preview);
        TextView status = text("Belum ada poster. Pilih gambar JPG/PNG dari HP.", 13);
        posterBox.addView(status);
        posterStatuses.put(slot, status);
        posterBox.addView(text("Tanggal Kegiatan", 15));
        // Kept separate from the text date field; for poster items, save() overwrites the sent
        // date with this value.
        EditText posterDate = pickerDateNamed(posterBox, "Pilih tanggal kegiatan", o.optString("date", ""));
        EditText start = pickerDateNamed(posterBox, "Mulai Tayang", o.optString("startDate", ""));
        EditText end = pickerDateNamed(posterBox, "Selesai Tayang", o.optString("endDate", ""));
        posterDates.add(new EditText[]{posterDate, start, end});
        // A stored duration not in the list selects position 0; for example, 25 shows "10 detik",
        // and 15 or a missing value selects position 1.
        Spinner fullscreenDuration = spinner(posterBox, "Durasi setiap giliran", new String[]{"10 detik", "15 detik", "20 detik", "30 detik", "60 detik"}, index(new String[]{"10", "15", "20", "30", "60"}, String.valueOf(o.optInt("posterDuration", 15))));
        posterDurations.add(fullscreenDuration);
        CheckBox active = new CheckBox(activity);
        active.setText("Aktifkan poster kegiatan");
        active.setTextColor(GREEN);
        // Defaults to checked when the item has no "enabled" key.
        active.setChecked(o.optBoolean("enabled", true));
        posterBox.addView(active);
        posterEnabled.add(active);
        // Fetches a preview only when the host reports that this slot has an uploaded poster.
        if (o.optBoolean("poster", false)) loadPosterPreview(slot);
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        posterBox.addView(actions);
        Button change = new Button(activity);
        change.setText("GANTI GAMBAR");
        styleButton(change, 1);
        LinearLayout.LayoutParams changeLayout = new LinearLayout.LayoutParams(0, dp(52), 1);
        changeLayout.rightMargin = dp(6);
        actions.addView(change, changeLayout);
        // Reuses the pick button's handler, so a change also sets uploadSlot for this slot.
        change.setOnClickListener(v -> pick.performClick());
        Button delete = new Button(activity);
        delete.setText("HAPUS GAMBAR");
        styleButton(delete, 2);
        LinearLayout.LayoutParams remove = new LinearLayout.LayoutParams(0, dp(52), 1);
        remove.leftMargin = dp(6);
        actions.addView(delete, remove);
        delete.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Hapus gambar poster?")
                .setMessage("Gambar kegiatan ini akan dihapus dari Basmalla TV.")
                .setNegativeButton("BATAL", null)
                .setPositiveButton("HAPUS", (dd, ww) -> {
                    // Queues the deletion instead of calling the host now; the host's copy goes
                    // when SIMPAN runs, and a later successful upload removes the slot from the
                    // queue again.
                    pendingPosterDeletes.add(slot);
                    android.widget.ImageView slotPreview = posterPreviews.get(slot);
                    if (slotPreview != null) slotPreview.setImageDrawable(null);
                    android.widget.TextView slotStatus = posterStatuses.get(slot);
                    if (slotStatus != null) slotStatus.setText("Poster akan dihapus saat SIMPAN");
                    kind.setEnabled(true);
                    header.setText("KEGIATAN " + slot + "  •  KOSONG    ▾");
                }).show());

        // hasText excludes hasPoster, so each summary shows exactly one of the poster lines, the
        // text lines or the empty notice.
        boolean hasPoster = "poster".equals(o.optString("kind")) && o.optBoolean("poster", false);
        boolean hasText = !hasPoster && !o.optString("title", "").trim().isEmpty();
        // The preview only takes space when the host has a poster for this slot.
        if (!hasPoster) preview.setVisibility(View.GONE);
        if (hasText) {
            body.addView(text(o.optString("title", ""), 19));
            body.addView(text("Tema: " + o.optString("theme", o.optString("location", "—")), 15));
            body.addView(text("Pemateri: " + o.optString("speaker", "—"), 15));
            body.addView(text("Tanggal: " + o.optString("date", "—") + "    Jam: " + o.optString("time", "—"), 15));
        }
        if (hasPoster) {
            body.addView(text("Tanggal kegiatan: " + o.optString("date", "—"), 15));
            body.addView(text("Mulai tayang: " + o.optString("startDate", "—"), 15));
            body.addView(text("Selesai tayang: " + o.optString("endDate", "—"), 15));
            body.addView(text("Durasi: " + o.optInt("posterDuration", 15) + " detik  •  " + (o.optBoolean("enabled", true) ? "Aktif" : "Nonaktif"), 15));
        }
        if (!hasPoster && !hasText) body.addView(text("Belum ada isi kegiatan. Pilih TEKS atau POSTER.", 15));
        LinearLayout displayActions = new LinearLayout(activity);
        displayActions.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(displayActions);
        Button edit = new Button(activity);
        edit.setText(hasPoster ? "EDIT POSTER" : (hasText ? "EDIT TEKS" : "BUAT KEGIATAN"));
        styleButton(edit, 0);
        LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(0, dp(52), 1);
        editLayout.rightMargin = dp(6);
        displayActions.addView(edit, editLayout);
        Button displayDelete = new Button(activity);
        displayDelete.setText(hasPoster ? "HAPUS POSTER" : "HAPUS TEKS");
        styleButton(displayDelete, 2);
        displayDelete.setEnabled(hasPoster || hasText);
        LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(0, dp(52), 1);
        deleteLayout.leftMargin = dp(6);
        displayActions.addView(displayDelete, deleteLayout);
        Button cancelForm = new Button(activity);
        cancelForm.setText("BATAL");
        styleButton(cancelForm, 1);
        LinearLayout.LayoutParams cancelLayout = cardParams();
        f.addView(cancelForm, cancelLayout);
        Button saveItem = new Button(activity);
        saveItem.setText("SIMPAN");
        styleButton(saveItem, 0);
        f.addView(saveItem, cardParams());
        // Summary and form are never visible together; each runnable shows one and hides the
        // other.
        Runnable display = () -> { f.setVisibility(View.GONE); body.setVisibility(View.VISIBLE); };
        Runnable editMode = () -> { body.setVisibility(View.GONE); f.setVisibility(View.VISIBLE); };
        edit.setOnClickListener(v -> editMode.run());
        cancelForm.setOnClickListener(v -> {
            // For a slot that had content, cancelling reloads everything from the host, which
            // rebuilds the screen and drops unsaved edits in every slot; an empty slot just
            // returns to its summary.
            if (hasPoster || hasText) load(); else display.run();
        });
        // Saves all slots, not just this one.
        saveItem.setOnClickListener(v -> save());
        displayDelete.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Hapus " + (hasPoster ? "poster" : "teks") + " Kegiatan " + slot + "?")
                .setMessage("Data kegiatan akan dikosongkan. Nomor kegiatan tetap tersedia.")
                .setNegativeButton("BATAL", null)
                .setPositiveButton("HAPUS", (dd, ww) -> {
                    if (hasPoster) pendingPosterDeletes.add(slot);
                    // Empties both the text fields and the poster date fields, switches the kind
                    // back to text and opens the form; as with the other deletes, nothing reaches
                    // the host until SIMPAN.
                    for (EditText e : new EditText[]{title, date, time, theme, location, speaker}) e.setText("");
                    // slot - 1 is this slot's index in posterDates because of the
                    // one-append-per-call order in addForm.
                    EditText[] pda = posterDates.get(slot - 1);
                    for (EditText e : pda) e.setText("");
                    kind.setSelection(0);
                    kind.setEnabled(true);
                    body.removeAllViews();
                    body.addView(text("Kegiatan kosong — tekan SIMPAN untuk mengirim perubahan.", 15));
                    editMode.run();
                }).show());
        // Each slot starts in its summary view.
        display.run();
        // The spinner reports its selection once it is laid out, which also sets which section is
        // visible at first.
        kind.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                textBox.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
                posterBox.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
            }
            public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
    }
    private EditText pickerDate(LinearLayout parent, String value) { return pickerDateNamed(parent, "Tanggal", value); }
    /**
     * Builds a date field that is not focusable, so no keyboard appears; a tap opens a date dialog
     * instead. The dialog starts from the field's year-month-day text when that splits into three
     * numbers, and from today otherwise. Calendar months start at 0, hence the -1 on reading and
     * +1 on writing. Output is zero-padded with the US locale so the digits are ASCII and match
     * save()'s pattern; a picked month index 2 is written as 03.
     */
    private EditText pickerDateNamed(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 15));
        EditText e = new EditText(activity);
        e.setText(value);
        e.setTextColor(GREEN);
        e.setTextSize(16);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setBackground(rounded(0xFFFFFFFF, 10));
        e.setFocusable(false);
        e.setClickable(true);
        e.setHint("Pilih tanggal");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52));
        p.bottomMargin = dp(10);
        parent.addView(e, p);
        e.setOnClickListener(v -> {
            java.util.Calendar c = java.util.Calendar.getInstance();
            try {
                String[] s = e.getText().toString().split("-");
                if (s.length == 3) c.set(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]));
            } catch (Exception ignored) { }
            new android.app.DatePickerDialog(activity, (dp, y, m, d) -> e.setText(String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m + 1, d)), c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)).show();
        });
        return e;
    }

    /**
     * Same pattern as the date field, but opens a 24-hour time dialog seeded from "HH:mm" text or
     * the current time; hour 7 and minute 5 are written as "07:05".
     */
    private EditText pickerTime(LinearLayout parent, String value) {
        parent.addView(text("Jam", 15));
        EditText e = new EditText(activity);
        e.setText(value);
        e.setTextColor(GREEN);
        e.setTextSize(16);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setBackground(rounded(0xFFFFFFFF, 10));
        e.setFocusable(false);
        e.setClickable(true);
        e.setHint("Pilih jam");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52));
        p.bottomMargin = dp(10);
        parent.addView(e, p);
        e.setOnClickListener(v -> {
            java.util.Calendar c = java.util.Calendar.getInstance();
            int h = c.get(java.util.Calendar.HOUR_OF_DAY);
            int mi = c.get(java.util.Calendar.MINUTE);
            try {
                String[] s = e.getText().toString().split(":");
                if (s.length == 2) {
                    h = Integer.parseInt(s[0]);
                    mi = Integer.parseInt(s[1]);
                }
            } catch (Exception ignored) { }
            new android.app.TimePickerDialog(activity, (tp, hh, mm) -> e.setText(String.format(java.util.Locale.US, "%02d:%02d", hh, mm)), h, mi, true).show();
        });
        return e;
    }

    /**
     * A sample size of 2 halves both dimensions, so a 1920×1080 poster decodes to 960×540 and uses
     * a quarter of the pixels.
     */
    private android.graphics.Bitmap decodePreview(InputStream i) {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inSampleSize = 2;
        return android.graphics.BitmapFactory.decodeStream(i, null, o);
    }

    /**
     * Uses its own connection instead of api() because the response is image bytes, not JSON. Any
     * status other than 200, or bytes that do not decode, ends in the status text showing the
     * error.
     */
    private void loadPosterPreview(int slot) {
        new Thread(() -> {
            try {
                URL url = new URL("http://" + host + ":8765/api/activities/poster/" + slot);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(12000);
                c.setRequestProperty("X-Basmalla-Pin", prefs.getString("pin", ""));
                if (c.getResponseCode() != 200) {
                    c.disconnect();
                    throw new java.io.IOException("Poster tidak ditemukan");
                }
                android.graphics.Bitmap bmp;
                try (InputStream i = c.getInputStream()) { bmp = decodePreview(i); }
                c.disconnect();
                if (bmp == null) throw new java.io.IOException("Gambar tidak terbaca");
                // Looks the views up by slot when the result arrives, so a rebuild between request
                // and reply updates the slot's current views.
                activity.runOnUiThread(() -> {
                    android.widget.ImageView view = posterPreviews.get(slot);
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (view != null) view.setImageBitmap(bmp);
                    if (status != null) status.setText("✓ Poster tersimpan di Basmalla TV");
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (status != null) status.setText("Preview poster tidak tersedia: " + ex.getMessage());
                });
            }
        }).start();
    }

    private void deletePoster(int slot) {
        new Thread(() -> {
            try {
                api("DELETE", "/api/activities/poster/" + slot, null);
                activity.runOnUiThread(() -> {
                    android.widget.ImageView view = posterPreviews.get(slot);
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (view != null) view.setImageDrawable(null);
                    if (status != null) status.setText("Gambar berhasil dihapus");
                });
                message("Gambar berhasil dihapus");
            } catch (Exception ex) {
                message("Gagal menghapus: " + ex.getMessage());
            }
        }).start();
    }

    /**
     * Decodes the picked image, shows it at once, scales it to fit 1920×1080, encodes it as JPEG
     * of at most 2 MiB and posts it to the slot captured from uploadSlot. Progress and failure are
     * reported in the slot's status text and as a toast.
     */
    void upload(Uri uri) {
        final int slot = uploadSlot;
        // Returns without uploading when no pick was started or the slot is outside the 1–20
        // range.
        if (slot < 1 || slot > 20 || uri == null) return;
        // Counted before the thread starts, so a save() pressed right away already sees the upload
        // as running.
        uploadsInProgress.incrementAndGet();
        new Thread(() -> {
            try {
                android.graphics.Bitmap original;
                try (InputStream i = activity.getContentResolver().openInputStream(uri)) {
                    original = android.graphics.BitmapFactory.decodeStream(i);
                }
                if (original == null) throw new java.io.IOException("Gambar tidak dapat dibuka");
                activity.runOnUiThread(() -> {
                    android.widget.ImageView view = posterPreviews.get(slot);
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (view != null) view.setImageBitmap(original);
                    if (status != null) status.setText("Mengunggah gambar ke Basmalla TV...");
                });
                int w = original.getWidth(), h = original.getHeight();
                // Scales down only, never up. A 4000×3000 image gets min(0.48, 0.36) = 0.36 and
                // becomes 1440×1080; a 1000×800 image stays as it is.
                double scale = Math.min(1, Math.min(1920.0 / w, 1080.0 / h));
                // The size check runs after scaling. For a 6000×200 image the scale is 0.32, the
                // height becomes 64, and the upload is rejected; an 80×80 image is rejected
                // unscaled.
                if (w * scale < 100 || h * scale < 100) throw new java.io.IOException("Resolusi gambar terlalu kecil");
                android.graphics.Bitmap bm = scale < 1 ? android.graphics.Bitmap.createScaledBitmap(original, (int) (w * scale), (int) (h * scale), true) : original;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Lower the JPEG quality step by step until the poster fits into 2 MiB
                int quality = 88;
                // Tries qualities 88, 78, 68, 58 and 48 at most; after the pass at 48 the value
                // drops to 38, which ends the loop.
                do {
                    out.reset();
                    bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out);
                    quality -= 10;
                } while (out.size() > 2 * 1024 * 1024 && quality >= 40);
                // Still over 2 MiB at quality 48 fails the upload.
                if (out.size() > 2 * 1024 * 1024) throw new java.io.IOException("Ukuran poster terlalu besar");
                byte[] data = out.toByteArray();
                URL url = new URL("http://" + host + ":8765/api/activities/poster/" + slot);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(7000);
                c.setReadTimeout(20000);
                c.setRequestProperty("X-Basmalla-Pin", prefs.getString("pin", ""));
                c.setRequestProperty("Content-Type", "image/jpeg");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream o = c.getOutputStream()) { o.write(data); }
                int code = c.getResponseCode();
                // The error stream is read for statuses of 400 and above; a null stream leaves the
                // body empty.
                InputStream resp = code < 400 ? c.getInputStream() : c.getErrorStream();
                String body = "";
                if (resp != null) {
                    try (InputStream in = resp) {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        byte[] b = new byte[1024];
                        int n;
                        while ((n = in.read(b)) != -1) o.write(b, 0, n);
                        body = o.toString("UTF-8");
                    }
                }
                c.disconnect();
                // An empty or non-JSON reply throws here and takes the failure path.
                JSONObject done = new JSONObject(body);
                // Success needs both a status below 400 and "ok": true in the reply.
                if (code >= 400 || !done.optBoolean("ok", false)) throw new java.io.IOException("Upload gagal HTTP " + code);
                // A fresh upload cancels any delete queued earlier for this slot, so SIMPAN won't
                // remove the new poster.
                pendingPosterDeletes.remove(slot);
                activity.runOnUiThread(() -> {
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (status != null) status.setText("✓ Gambar berhasil diunggah ke Basmalla TV");
                });
                message("Gambar berhasil diunggah");
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    android.widget.TextView status = posterStatuses.get(slot);
                    if (status != null) status.setText("✕ Upload gagal: " + ex.getMessage());
                });
                message("Upload poster gagal: " + ex.getMessage());
            } finally { uploadsInProgress.decrementAndGet(); }
        }).start();
    }

    /**
     * Collects every slot into one settings object and sends it only after all checks pass; any
     * failing check shows a toast and sends nothing.
     */
    private void save() {
        if (uploadsInProgress.get() > 0) {
            message("Tunggu upload poster selesai sebelum menyimpan");
            return;
        }
        try {
            // A non-numeric value throws NumberFormatException, which the outer catch reports.
            int iv = Integer.parseInt(interval.getText().toString());
            int dv = Integer.parseInt(duration.getText().toString());
            if (iv < 1 || iv > 240 || dv < 5 || dv > 60) {
                message("Interval 1–240 menit; durasi 5–60 detik");
                return;
            }
            // Maps the spinner position back through the same order used in build().
            JSONObject body = new JSONObject()
                    .put("mode", new String[]{"both", "small", "large", "off"}[mode.getSelectedItemPosition()])
                    .put("interval", iv)
                    .put("duration", dv);
            JSONArray a = new JSONArray();
            for (int i = 0; i < fields.size(); i++) {
                JSONObject o = new JSONObject();
                EditText[] f = fields.get(i);
                // Poster slots send blank text fields; their date is later overwritten with the
                // poster's event date.
                o.put("title", kinds.get(i).getSelectedItemPosition() == 1 ? "" : f[0].getText().toString());
                o.put("date", f[1].getText().toString());
                o.put("time", kinds.get(i).getSelectedItemPosition() == 1 ? "" : f[2].getText().toString());
                o.put("theme", kinds.get(i).getSelectedItemPosition() == 1 ? "" : f[3].getText().toString());
                o.put("location", kinds.get(i).getSelectedItemPosition() == 1 ? "" : f[4].getText().toString());
                o.put("speaker", kinds.get(i).getSelectedItemPosition() == 1 ? "" : f[5].getText().toString());
                boolean poster = kinds.get(i).getSelectedItemPosition() == 1;
                o.put("kind", poster ? "poster" : "text");
                // A slot set to poster whose poster is queued for deletion would be saved without
                // an image, so saving stops until the user picks text or uploads again.
                if (poster && pendingPosterDeletes.contains(i + 1)) {
                    message("Kegiatan " + (i + 1) + ": poster sudah dihapus. Pilih TEKS atau unggah poster baru.");
                    return;
                }
                if (poster) {
                    EditText[] pd = posterDates.get(i);
                    String eventDate = pd[0].getText().toString().trim();
                    String startDate = pd[1].getText().toString().trim();
                    String endDate = pd[2].getText().toString().trim();
                    // Only the shape is checked, four digits, two digits and two digits joined by
                    // hyphens, not whether the date exists.
                    if (!eventDate.matches("\\d{4}-\\d{2}-\\d{2}") || !startDate.matches("\\d{4}-\\d{2}-\\d{2}") || !endDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                        message("Kegiatan " + (i + 1) + ": lengkapi tanggal kegiatan, mulai dan selesai tayang");
                        return;
                    }
                    // Plain string comparison orders these dates correctly because they are
                    // zero-padded and written as year, month, day.
                    if (startDate.compareTo(endDate) > 0) {
                        message("Kegiatan " + (i + 1) + ": tanggal selesai sebelum tanggal mulai");
                        return;
                    }
                    o.put("date", eventDate).put("startDate", startDate).put("endDate", endDate).put("enabled", posterEnabled.get(i).isChecked());
                    // Maps the spinner position to seconds with the same order as the labels built
                    // in addForm.
                    o.put("posterDuration", new int[]{10, 15, 20, 30, 60}[posterDurations.get(i).getSelectedItemPosition()]);
                }
                a.put(o);
            }
            body.put("items", a);
            // Runs on a worker thread because it makes network calls.
            new Thread(() -> {
                try {
                    // Deletes run before the list is posted. If any request fails, the rest is
                    // skipped and the set is kept, so the next save repeats the deletes.
                    for (int slot : pendingPosterDeletes) api("DELETE", "/api/activities/poster/" + slot, null);
                    api("POST", "/api/activities", body);
                    // Clears the queue and reloads on the UI thread only after the host has
                    // accepted the list.
                    activity.runOnUiThread(() -> {
                        pendingPosterDeletes.clear();
                        message("Berhasil dikirim");
                        load();
                    });
                } catch (Exception err) {
                    message("Gagal menyimpan: " + err.getMessage());
                }
            }).start();
        } catch (Exception e) {
            message("Periksa pengaturan: " + e.getMessage());
        }
    }
}
