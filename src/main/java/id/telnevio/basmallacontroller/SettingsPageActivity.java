/*
 * Acts as one settings screen whose content is chosen by the "title" extra of its launching
 * intent. onCreate either hands the activity to a page object, builds one of two menus in place,
 * or falls back to SettingsEditor. Menu rows relaunch this same activity with the same "host"
 * extra and the tapped title, so navigating deeper stacks new instances of this class. Picker
 * results return through onActivityResult and go to whichever page field this instance's onCreate
 * created.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SettingsPageActivity
extends Activity {
    /**
     * Overridden without calling super, so every content view, whether set here or by a page
     * object calling setContentView on this activity, is passed with this activity to
     * BasmallaFooter.show instead of going straight to the window.
     */
    @Override
    public void setContentView(View view) {
        BasmallaFooter.show(this, view);
    }

    /**
     * The matching branch of onCreate assigns at most one of these page fields per instance and
     * the rest stay null, which is why onActivityResult checks each one before forwarding.
     */
    private OfflineVideosPage offlineVideosPage;
    private GalleryPhotosPage galleryPhotosPage;
    private MosqueLogoPage mosqueLogoPage;
    private Mp3ManagerPage mp3Page;
    private PosterPage posterPage;
    private ActivitiesPage activitiesPage;
    private TartilUsbPage tartilUsbPage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code is tied to one page field. A result is forwarded only when it
        // succeeded, carries an intent and that page exists here, so a cancelled pick or a code
        // for another page is ignored; getData() can still be null and is passed on unchanged.
        if (requestCode == 886) {
            if (resultCode == RESULT_OK && data != null && this.offlineVideosPage != null) {
                this.offlineVideosPage.upload(data.getData());
            }
        }
        if (requestCode == 885) {
            if (resultCode == RESULT_OK && data != null && this.galleryPhotosPage != null) {
                this.galleryPhotosPage.upload(data.getData());
            }
        }
        if (requestCode == 884) {
            if (resultCode == RESULT_OK && data != null && this.mosqueLogoPage != null) {
                this.mosqueLogoPage.upload(data.getData());
            }
        }
        if (requestCode == 881) {
            if (resultCode == RESULT_OK && data != null && this.mp3Page != null) {
                this.mp3Page.upload(data.getData());
            }
        }
        if (requestCode == 882) {
            if (resultCode == RESULT_OK && data != null && this.posterPage != null) {
                this.posterPage.upload(data.getData());
            }
        }
        if (requestCode == 883) {
            if (resultCode == RESULT_OK && data != null && this.activitiesPage != null) {
                this.activitiesPage.upload(data.getData());
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.0, dp(16) gives
     * 32.5 and becomes 32, and at density 1.5, dp(15) gives 23.0 and becomes 23.
     */
    private int dp(int value) {
        return (int)(value * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is given in dp and converted here, so shape(Color.WHITE, 14) at density 2.0 has
     * 28-pixel corners.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(this.dp(radius));
        return gradientDrawable;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The bars are coloured before any branch runs, so every screen this activity shows shares
        // them.
        TouchFeedback.install(this);
        this.getWindow().setStatusBarColor(MediaTheme.GREEN);
        this.getWindow().setNavigationBarColor(MediaTheme.GREEN);
        // Either extra may be absent; equals is called on the literals, so a null title matches no
        // branch and reaches the SettingsEditor fallback.
        String host = this.getIntent().getStringExtra("host");
        String title = this.getIntent().getStringExtra("title");
        // Branches are tried in order and each returns after opening its screen, so exactly one is
        // built. Menu titles without a branch here, such as "LAYOUT" or "AUTO ADZAN", end at
        // SettingsEditor.
        if ("Kegiatan".equals(title)) {
            this.activitiesPage = new ActivitiesPage(this, host);
            this.activitiesPage.open();
            return;
        }
        if ("Tampilan".equals(title)) {
            this.displayMenu(host);
            return;
        }
        if ("VIDEO".equals(title)) {
            this.offlineVideosPage = new OfflineVideosPage(this, host);
            this.offlineVideosPage.open();
            return;
        }
        if ("GALERI FOTO MASJID".equals(title)) {
            this.galleryPhotosPage = new GalleryPhotosPage(this, host);
            this.galleryPhotosPage.open();
            return;
        }
        if ("LOGO MASJID".equals(title)) {
            this.mosqueLogoPage = new MosqueLogoPage(this, host);
            this.mosqueLogoPage.open();
            return;
        }
        if ("Adzan & Tartil".equals(title)) {
            this.menu(host);
            return;
        }
        if ("POSTER".equals(title)) {
            this.posterPage = new PosterPage(this, host);
            this.posterPage.open();
            return;
        }
        if ("IMPORT AUDIO USB / MICROSD".equals(title)) {
            this.tartilUsbPage = new TartilUsbPage(this, host);
            this.tartilUsbPage.open();
            return;
        }
        if ("PUSTAKA AUDIO".equals(title)) {
            this.mp3Page = new Mp3ManagerPage(this, host);
            this.mp3Page.open();
            return;
        }
        // Any unmatched title, null included, opens the generic editor; no page field is set, so
        // onActivityResult forwards nothing in this case.
        new SettingsEditor(this, host, title).open();
    }

    /**
     * Tapping a row starts a new instance with the same host and that row's title, so "GALERI FOTO
     * MASJID", "VIDEO", "POSTER" and "LOGO MASJID" reach their page objects in onCreate, while the
     * other four reach SettingsEditor.
     */
    private void displayMenu(String host) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        AppBackground.apply(root);
        this.setContentView(root);
        TextView header = new TextView(this);
        header.setText("\u2039   PENGATURAN TAMPILAN");
        header.setTextSize(21.0f);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(Color.WHITE);
        header.setPadding(this.dp(20), this.dp(20), this.dp(16), this.dp(20));
        header.setBackgroundColor(MediaTheme.GREEN);
        // Finishing this instance returns to whichever screen launched it.
        header.setOnClickListener(view -> this.finish());
        root.addView(header);
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take all the height left below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(this.dp(16), this.dp(20), this.dp(16), this.dp(16));
        scrollView.addView(list);
        // titles and icons are index-aligned, icons[i] being drawn beside titles[i], and the loop
        // bound of 8 must match both lengths.
        String[] titles = new String[]{"LAYOUT", "GALERI FOTO MASJID", "VIDEO", "LIVE STREAMING", "POSTER", "MODE MALAM", "HARI BESAR", "LOGO MASJID"};
        String[] icons = new String[]{"\u25a3", "\u25a7", "\u25b6", "\u25c9", "\u25a4", "\u263e", "\u2605", "\u25c8"};
        for (int i = 0; i < 8; ++i) {
            // A fresh local per iteration, so each row's click listener captures its own title
            // rather than the last one.
            String title = titles[i];
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(this.dp(18), this.dp(16), this.dp(18), this.dp(16));
            row.setBackground(this.shape(Color.WHITE, 14));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.bottomMargin = this.dp(12);
            list.addView(row, layoutParams);
            TextView icon = new TextView(this);
            icon.setText(icons[i]);
            icon.setTextSize(27.0f);
            icon.setTextColor(MediaTheme.GREEN);
            row.addView(icon, new LinearLayout.LayoutParams(this.dp(48), -2));
            TextView label = new TextView(this);
            label.setText(title);
            label.setTextSize(16.0f);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(MediaTheme.GREEN);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView arrow = new TextView(this);
            arrow.setText("\u203a");
            arrow.setTextSize(27.0f);
            row.addView(arrow);
            row.setOnClickListener(view -> {
                Intent intent = new Intent(this, SettingsPageActivity.class);
                intent.putExtra("host", host);
                intent.putExtra("title", title);
                this.startActivity(intent);
            });
        }
    }

    /**
     * Follows the same pattern as displayMenu with a description under each title; only "PUSTAKA
     * AUDIO" has its own page in onCreate, and the other four open SettingsEditor.
     */
    private void menu(String host) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        AppBackground.apply(root);
        this.setContentView(root);
        TextView header = new TextView(this);
        header.setText("\u2039   Adzan & Tartil");
        header.setTextSize(22.0f);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(Color.WHITE);
        header.setPadding(this.dp(20), this.dp(20), this.dp(16), this.dp(20));
        header.setBackgroundColor(MediaTheme.GREEN);
        header.setOnClickListener(view -> this.finish());
        root.addView(header);
        ScrollView scrollView = new ScrollView(this);
        root.addView(scrollView);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(this.dp(16), this.dp(20), this.dp(16), this.dp(16));
        scrollView.addView(list);
        // titles, descriptions and icons are index-aligned; the loop bound of 5 must equal each
        // length.
        String[] titles = new String[]{"AUTO ADZAN", "TARTIL SEBELUM ADZAN", "TARTIL JUM'AT", "TARTIL TERJADWAL", "PUSTAKA AUDIO"};
        String[] descriptions = new String[]{"Adzan Subuh hingga Isya, serta Jumat", "Audio Tartil sebelum lima waktu sholat", "Pengaturan Tartil khusus hari Jumat", "Jadwal mingguan, hingga 5 jadwal per hari", "Upload HP, import USB/MicroSD, test dan kelola file"};
        String[] icons = new String[]{"\u266a", "\u25a4", "\u25a6", "\u25f7", "\u266b"};
        for (int i = 0; i < 5; ++i) {
            String title = titles[i];
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(this.dp(14), this.dp(14), this.dp(14), this.dp(14));
            row.setBackground(this.shape(Color.WHITE, 16));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.bottomMargin = this.dp(12);
            list.addView(row, layoutParams);
            TextView icon = new TextView(this);
            icon.setText(icons[i]);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(27.0f);
            icon.setTypeface(null, Typeface.BOLD);
            icon.setTextColor(MediaTheme.GREEN);
            icon.setBackground(this.shape(0xFFEDF7F0, 12));
            row.addView(icon, new LinearLayout.LayoutParams(this.dp(54), this.dp(54)));
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(this.dp(13), 0, 0, 0);
            // Width 0 with weight 1 lets the text column fill the space between the icon tile and
            // the arrow.
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView label = new TextView(this);
            label.setText(title);
            label.setTextSize(15.0f);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(MediaTheme.GREEN);
            texts.addView(label);
            TextView description = new TextView(this);
            description.setText(descriptions[i]);
            description.setTextSize(12.0f);
            description.setTextColor(0xFF617A6B);
            texts.addView(description);
            TextView arrow = new TextView(this);
            arrow.setText("\u203a");
            arrow.setTextSize(30.0f);
            arrow.setTextColor(0xFF7A9C88);
            row.addView(arrow);
            row.setOnClickListener(view -> {
                Intent intent = new Intent(this, SettingsPageActivity.class);
                intent.putExtra("host", host);
                intent.putExtra("title", title);
                this.startActivity(intent);
            });
        }
    }
}
