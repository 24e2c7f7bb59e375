/*
 * Builds the tools page in code for the TV whose address comes in the "host" intent extra. The
 * page has a green top bar that closes it and scrolling rows for full backup, the update check and
 * the update-notification switch. row() builds each row and returns it, so the caller sets the
 * click action. The notification row's subtitle is looked up again by child position and refreshed
 * after each toggle.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Tools menu: full backup and restore, the app update check and its notifications. */
public final class ToolsPageActivity extends Activity {
    private String host;

    @Override
    public void setContentView(View view) {
        // Every setContentView call here, including the one in onCreate, is passed to
        // BasmallaFooter.show instead of the platform method.
        BasmallaFooter.show(this, view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Installed before any view exists; its global-layout listener also reaches the rows added
        // later.
        TouchFeedback.install(this);
        getWindow().setStatusBarColor(MediaTheme.GREEN);
        host = getIntent().getStringExtra("host");
        // A missing or empty host ends the activity before any view is built.
        if (host == null || host.isEmpty()) {
            finish();
            return;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        AppBackground.apply(page);
        setContentView(page);
        TextView top = MediaTheme.text(this, "\u2039   TOOLS", 22, MediaTheme.WHITE, true);
        top.setPadding(MediaTheme.dp(this, 20), MediaTheme.dp(this, 20), MediaTheme.dp(this, 16), MediaTheme.dp(this, 20));
        top.setBackgroundColor(MediaTheme.GREEN);
        top.setOnClickListener(view -> finish());
        page.addView(top);
        ScrollView scroll = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all the height left below the top
        // bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(MediaTheme.dp(this, 16), MediaTheme.dp(this, 20), MediaTheme.dp(this, 16), MediaTheme.dp(this, 16));
        scroll.addView(rows);
        // FullBackupActivity gets the same host, passed on under the same extra name.
        row(rows, "\u25a3", "BACKUP & RESTORE LENGKAP", "Cadangkan atau pulihkan pengaturan dan media Basmalla TV (ZIP)").setOnClickListener(view -> {
            Intent intent = new Intent(this, FullBackupActivity.class);
            intent.putExtra("host", host);
            startActivity(intent);
        });
        row(rows, "\u21bb", "CEK PEMBARUAN APLIKASI", "Periksa versi terbaru Basmalla Controller").setOnClickListener(view -> OnlineUpdate.start(this, "controller"));
        LinearLayout notify = row(rows, "\u266a", "NOTIFIKASI PEMBARUAN", "");
        // Child 1 of the row is the texts column (after the badge), and its child 1 is the
        // subtitle. This depends on the build order in row().
        TextView state = (TextView) ((LinearLayout) notify.getChildAt(1)).getChildAt(1);
        state.setText(notificationState());
        notify.setOnClickListener(view -> {
            // Reads the stored setting, writes the opposite, then reads it again for the label.
            OnlineUpdate.notifications(this, !OnlineUpdate.notifications(this));
            state.setText(notificationState());
        });
    }

    private String notificationState() {
        return OnlineUpdate.notifications(this) ? "Aktif \u2022 sentuh untuk menonaktifkan" : "Nonaktif \u2022 sentuh untuk mengaktifkan";
    }

    /**
     * The row gets no click listener here; callers add one on the returned row.
     */
    private LinearLayout row(LinearLayout parent, String icon, String title, String subtitle) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(MediaTheme.dp(this, 14), MediaTheme.dp(this, 14), MediaTheme.dp(this, 14), MediaTheme.dp(this, 14));
        row.setBackground(MediaTheme.bg(this, MediaTheme.WHITE, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = MediaTheme.dp(this, 12);
        parent.addView(row, params);
        TextView badge = MediaTheme.text(this, icon, 27, MediaTheme.GREEN, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(MediaTheme.bg(this, MediaTheme.MINT, 12));
        row.addView(badge, new LinearLayout.LayoutParams(MediaTheme.dp(this, 54), MediaTheme.dp(this, 54)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(MediaTheme.dp(this, 13), 0, 0, 0);
        // Zero width with weight 1 gives the texts the space between the 54 dp badge and the
        // arrow.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        texts.addView(MediaTheme.text(this, title, 15, MediaTheme.GREEN, true));
        texts.addView(MediaTheme.text(this, subtitle, 12, MediaTheme.MUTED, false));
        row.addView(MediaTheme.text(this, "\u203a", 30, MediaTheme.MUTED, false));
        return row;
    }
}
