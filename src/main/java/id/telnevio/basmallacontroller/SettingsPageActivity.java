package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SettingsPageActivity
extends Activity {
    @Override
    public void setContentView(View view) {
        BasmallaFooter.show(this, view);
    }

    private OfflineVideosPage offlineVideosPage;
    private GalleryPhotosPage galleryPhotosPage;
    private MosqueLogoPage mosqueLogoPage;
    private Mp3ManagerPage mp3Page;
    private PosterPage posterPage;
    private ActivitiesPage activitiesPage;
    private TartilUsbPage tartilUsbPage;

    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n == 886) {
            if (n2 == -1 && intent != null && this.offlineVideosPage != null) {
                this.offlineVideosPage.upload(intent.getData());
            }
        }
        if (n == 885) {
            if (n2 == -1 && intent != null && this.galleryPhotosPage != null) {
                this.galleryPhotosPage.upload(intent.getData());
            }
        }
        if (n == 884) {
            if (n2 == -1 && intent != null && this.mosqueLogoPage != null) {
                this.mosqueLogoPage.upload(intent.getData());
            }
        }
        if (n == 881) {
            if (n2 == -1 && intent != null && this.mp3Page != null) {
                this.mp3Page.upload(intent.getData());
            }
        }
        if (n == 882) {
            if (n2 == -1 && intent != null && this.posterPage != null) {
                this.posterPage.upload(intent.getData());
            }
        }
        if (n == 883) {
            if (n2 == -1 && intent != null && this.activitiesPage != null) {
                this.activitiesPage.upload(intent.getData());
            }
        }
    }

    private int dp(int n) {
        return (int)(n * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable shape(int n, int n2) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(n);
        gradientDrawable.setCornerRadius(this.dp(n2));
        return gradientDrawable;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TouchFeedback.install(this);
        this.getWindow().setStatusBarColor(-15442885);
        this.getWindow().setNavigationBarColor(-15442885);
        String string = this.getIntent().getStringExtra("host");
        String string2 = this.getIntent().getStringExtra("title");
        if ("Kegiatan".equals(string2)) {
            this.activitiesPage = new ActivitiesPage(this, string);
            this.activitiesPage.open();
            return;
        }
        if ("Tampilan".equals(string2)) {
            this.displayMenu(string);
            return;
        }
        if ("VIDEO".equals(string2)) {
            this.offlineVideosPage = new OfflineVideosPage(this, string);
            this.offlineVideosPage.open();
            return;
        }
        if ("GALERI FOTO MASJID".equals(string2)) {
            this.galleryPhotosPage = new GalleryPhotosPage(this, string);
            this.galleryPhotosPage.open();
            return;
        }
        if ("LOGO MASJID".equals(string2)) {
            this.mosqueLogoPage = new MosqueLogoPage(this, string);
            this.mosqueLogoPage.open();
            return;
        }
        if ("Adzan & Tartil".equals(string2)) {
            this.menu(string);
            return;
        }
        if ("POSTER".equals(string2)) {
            this.posterPage = new PosterPage(this, string);
            this.posterPage.open();
            return;
        }
        if ("IMPORT AUDIO USB / MICROSD".equals(string2)) {
            this.tartilUsbPage = new TartilUsbPage(this, string);
            this.tartilUsbPage.open();
            return;
        }
        if ("PUSTAKA AUDIO".equals(string2)) {
            this.mp3Page = new Mp3ManagerPage(this, string);
            this.mp3Page.open();
            return;
        }
        new SettingsEditor(this, string, string2).open();
    }

    private void displayMenu(String string) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        AppBackground.apply(linearLayout);
        this.setContentView(linearLayout);
        TextView textView = new TextView(this);
        textView.setText("\u2039   PENGATURAN TAMPILAN");
        textView.setTextSize(21.0f);
        textView.setTypeface(null, 1);
        textView.setTextColor(-1);
        textView.setPadding(this.dp(20), this.dp(20), this.dp(16), this.dp(20));
        textView.setBackgroundColor(-15442885);
        textView.setOnClickListener(view -> this.finish());
        linearLayout.addView(textView);
        ScrollView scrollView = new ScrollView(this);
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        linearLayout2.setPadding(this.dp(16), this.dp(20), this.dp(16), this.dp(16));
        scrollView.addView(linearLayout2);
        String[] arrstring = new String[]{"LAYOUT", "GALERI FOTO MASJID", "VIDEO", "LIVE STREAMING", "POSTER", "MODE MALAM", "HARI BESAR", "LOGO MASJID"};
        String[] arrstring2 = new String[]{"\u25a3", "\u25a7", "\u25b6", "\u25c9", "\u25a4", "\u263e", "\u2605", "\u25c8"};
        for (int i = 0; i < 8; ++i) {
            String string2 = arrstring[i];
            LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setGravity(16);
            linearLayout3.setPadding(this.dp(18), this.dp(16), this.dp(18), this.dp(16));
            linearLayout3.setBackground(this.shape(-1, 14));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.bottomMargin = this.dp(12);
            linearLayout2.addView(linearLayout3, layoutParams);
            TextView textView2 = new TextView(this);
            textView2.setText(arrstring2[i]);
            textView2.setTextSize(27.0f);
            textView2.setTextColor(-15442885);
            linearLayout3.addView(textView2, new LinearLayout.LayoutParams(this.dp(48), -2));
            TextView textView3 = new TextView(this);
            textView3.setText(string2);
            textView3.setTextSize(16.0f);
            textView3.setTypeface(null, 1);
            textView3.setTextColor(-15442885);
            linearLayout3.addView(textView3, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView textView4 = new TextView(this);
            textView4.setText("\u203a");
            textView4.setTextSize(27.0f);
            linearLayout3.addView(textView4);
            linearLayout3.setOnClickListener(view -> {
                Intent intent = new Intent(this, SettingsPageActivity.class);
                intent.putExtra("host", string);
                intent.putExtra("title", string2);
                this.startActivity(intent);
            });
        }
    }

    private void menu(String string) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        AppBackground.apply(linearLayout);
        this.setContentView(linearLayout);
        TextView textView = new TextView(this);
        textView.setText("\u2039   Adzan & Tartil");
        textView.setTextSize(22.0f);
        textView.setTypeface(null, 1);
        textView.setTextColor(-1);
        textView.setPadding(this.dp(20), this.dp(20), this.dp(16), this.dp(20));
        textView.setBackgroundColor(-15442885);
        textView.setOnClickListener(view -> this.finish());
        linearLayout.addView(textView);
        ScrollView scrollView = new ScrollView(this);
        linearLayout.addView(scrollView);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        linearLayout2.setPadding(this.dp(16), this.dp(20), this.dp(16), this.dp(16));
        scrollView.addView(linearLayout2);
        String[] arrstring = new String[]{"AUTO ADZAN", "TARTIL SEBELUM ADZAN", "TARTIL JUM'AT", "TARTIL TERJADWAL", "PUSTAKA AUDIO"};
        String[] arrstring2 = new String[]{"Adzan Subuh hingga Isya, serta Jumat", "Audio Tartil sebelum lima waktu sholat", "Pengaturan Tartil khusus hari Jumat", "Jadwal mingguan, hingga 5 jadwal per hari", "Upload HP, import USB/MicroSD, test dan kelola file"};
        String[] arrstring3 = new String[]{"\u266a", "\u25a4", "\u25a6", "\u25f7", "\u266b"};
        for (int i = 0; i < 5; ++i) {
            String string2 = arrstring[i];
            LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setGravity(16);
            linearLayout3.setPadding(this.dp(14), this.dp(14), this.dp(14), this.dp(14));
            linearLayout3.setBackground(this.shape(-1, 16));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.bottomMargin = this.dp(12);
            linearLayout2.addView(linearLayout3, layoutParams);
            TextView textView2 = new TextView(this);
            textView2.setText(arrstring3[i]);
            textView2.setGravity(17);
            textView2.setTextSize(27.0f);
            textView2.setTypeface(null, 1);
            textView2.setTextColor(-15442885);
            textView2.setBackground(this.shape(-1181712, 12));
            linearLayout3.addView(textView2, new LinearLayout.LayoutParams(this.dp(54), this.dp(54)));
            LinearLayout linearLayout4 = new LinearLayout(this);
            linearLayout4.setOrientation(1);
            linearLayout4.setPadding(this.dp(13), 0, 0, 0);
            linearLayout3.addView(linearLayout4, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView textView3 = new TextView(this);
            textView3.setText(string2);
            textView3.setTextSize(15.0f);
            textView3.setTypeface(null, 1);
            textView3.setTextColor(-15442885);
            linearLayout4.addView(textView3);
            TextView textView4 = new TextView(this);
            textView4.setText(arrstring2[i]);
            textView4.setTextSize(12.0f);
            textView4.setTextColor(-10388885);
            linearLayout4.addView(textView4);
            TextView textView5 = new TextView(this);
            textView5.setText("\u203a");
            textView5.setTextSize(30.0f);
            textView5.setTextColor(-8741752);
            linearLayout3.addView(textView5);
            linearLayout3.setOnClickListener(view -> {
                Intent intent = new Intent(this, SettingsPageActivity.class);
                intent.putExtra("host", string);
                intent.putExtra("title", string2);
                this.startActivity(intent);
            });
        }
    }
}
