/*
 * Main controller screen that finds a Basmalla TV on the local network, unlocks it with a 6-digit
 * PIN, keeps checking the link and opens the settings pages for the connected host. showHome
 * builds the UI and schedules connectAutomatically. That method collects candidate IPs for 6.5 s
 * from DNS-SD discovery and from a probe of the last saved IP, then hands one host to verifyHost
 * or several to selectDevice. verifyHost asks for the PIN, and authenticate probes with it. On
 * HTTP 200 it saves the PIN and IP and starts healthCheck, which restarts the search after three
 * failed checks in a row. Background threads only run probe and post results to the main thread,
 * where a shared connectionGeneration counter lets each callback detect that it has gone stale.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Every connection field is read and written on the main thread; worker threads touch only their
 * own captured copies of host, PIN and generation.
 */
public class MainActivity extends Activity {
    /**
     * Compared exactly with each found service's type in onServiceFound, so services of any other
     * type are ignored even if the listener reports them.
     */
    private static final String SERVICE_TYPE = "_basmallatv._tcp.";
    private NsdManager nsd;
    private NsdManager.DiscoveryListener discovery;
    private AlertDialog connectionDialog;
    private LinearLayout devices;
    private LinearLayout root, deviceRow;
    private TextView status, deviceLabel;
    private Button connectButton;
    private EditText ip;
    private WebView web;
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true in onResume and false in onPause, so an update dialog found while the screen is
     * hidden waits until the activity is visible again.
     */
    private boolean updateForeground = false;
    private JSONObject pendingRelease;
    private PackageInfo pendingOwn;
    /**
     * First runs 60 s after onCreate, then reposts itself every 24 h whatever the check returns; a
     * found release is parked in the pending fields and shown when possible.
     */
    private final Runnable autoUpdateTick = new Runnable() { @Override public void run() {
        OnlineUpdate.checkSilent(MainActivity.this, "controller", (rel, own) -> {
            pendingRelease = rel; pendingOwn = own; showPendingUpdate();
        });
        updateHandler.postDelayed(this, 24 * 60 * 60 * 1000L); // cek tiap 24 jam
    }};

    /**
     * The pending release is cleared before the notification setting is checked, so a release
     * skipped because notifications are off is not offered again until the next daily check finds
     * it.
     */
    private void showPendingUpdate() {
        if (!updateForeground || pendingRelease == null || isFinishing() || isDestroyed()) return;
        JSONObject rel = pendingRelease; PackageInfo own = pendingOwn; pendingRelease = null;
        if (!OnlineUpdate.notifications(this)) {
            return; // Notifikasi nonaktif.
        }
        new AlertDialog.Builder(this).setTitle("PEMBARUAN TERSEDIA")
            .setMessage("Versi terbaru Basmalla Remote tersedia.\n\nVersi: " + rel.optString("versionName") + "\n" + rel.optString("notes"))
            .setNegativeButton("NANTI", null)
            .setPositiveButton("PERBARUI", (d, w) -> OnlineUpdate.download(this, rel, own)).show();
    }

    /**
     * True only during a scan window; connectAutomatically returns at once while it is set, so two
     * overlapping scans cannot start.
     */
    private boolean scanningRequested = false;
    /**
     * Candidate IPs from discovery and from the last-host probe, de-duplicated with contains
     * before each add.
     */
    private final ArrayList<String> foundHosts = new ArrayList<>();
    /**
     * An empty string means no confirmed connection; health checks and menus treat it that way.
     */
    private String activeHost = "";
    /**
     * PIN of the last successful authentication, reused without a dialog when reconnecting to the
     * same saved IP.
     */
    private String sessionPin = "";
    /**
     * Set when health checks drop the link; it makes failed scans and failed probes retry after 3
     * s and lets verifyHost skip the PIN dialog.
     */
    private boolean reconnecting = false;
    private final int GREEN = Color.rgb(20, 83, 61), LIGHT = Color.rgb(238, 245, 240), INK = Color.rgb(30, 65, 49);
    /**
     * Converts dp to pixels rounded to the nearest integer, e.g. 14 dp at density 2.75 gives 38.5
     * + 0.5 = 39 px.
     */
    private int dp(int x){return (int)(x*getResources().getDisplayMetrics().density+.5f);} 
    private TextView label(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(Color.WHITE);t.setPadding(0,dp(10),0,dp(8));return t;}
    /**
     * Service names whose resolve is in flight; NSD callbacks run on other threads, so every
     * access is synchronized, and a name is removed only when its resolve fails.
     */
    private final HashSet<String> resolving = new HashSet<>();
    /**
     * IPs already accepted in the current scan; only touched inside ui.post, so it needs no lock.
     */
    private final HashSet<String> shown = new HashSet<>();
    private Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The update tick is scheduled before anything else, and the NsdManager must be obtained
     * before showHome, because showHome's delayed auto-connect starts discovery with it.
     */
    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        updateHandler.postDelayed(autoUpdateTick, 60 * 1000L);
        TouchFeedback.install(this);
        nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
        showHome();
    }

    private GradientDrawable bg(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}
    private TextView txt(String s,int sp,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);if(bold)t.setTypeface(null, Typeface.BOLD);return t;}
    private void addSpace(LinearLayout l,int h){View v=new View(this);l.addView(v,new LinearLayout.LayoutParams(1,dp(h)));}
    /**
     * Adds a rounded vertical card with a 12 dp bottom margin to parent and returns it so callers
     * can fill it.
     */
    private LinearLayout panel(LinearLayout parent,int fill){LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dp(14),dp(13),dp(14),dp(13));p.setBackground(bg(fill,13));LinearLayout.LayoutParams q=new LinearLayout.LayoutParams(-1,-2);q.bottomMargin=dp(12);parent.addView(p,q);return p;}

    /**
     * Becomes true only after a probe with the PIN returns 200, and false again on disconnect,
     * auth failure or three failed health checks.
     */
    private boolean confirmed = false;
    private boolean disconnectedByUser = false;
    /**
     * Incremented by every new scan, authentication, disconnect, dropped link and onDestroy; async
     * callbacks capture it and do nothing if it has changed since.
     */
    private int connectionGeneration = 0;
    private boolean verifyInProgress = false;
    private int healthFailures = 0;
    /**
     * Probes the active host with the stored PIN off the main thread. A result counts only if the
     * generation and host are unchanged and the user has not disconnected. Success resets the
     * failure count and checks again in 5 s. The third failure in a row drops the link and starts
     * reconnecting instead of rescheduling.
     */
    private final Runnable healthCheck = new Runnable() { @Override public void run() {
        if (!confirmed || disconnectedByUser || activeHost.isEmpty()) return;
        String host = activeHost; int gen = connectionGeneration;
        new Thread(() -> {
            boolean good = probe(host, getSharedPreferences("controller_pair",MODE_PRIVATE).getString("pin",""))==200;
            ui.post(() -> {
                if (gen != connectionGeneration || !host.equals(activeHost) || disconnectedByUser) return;
                if (good) {
                    healthFailures = 0;
                    if (status != null) status.setText("●  Terhubung ke Basmalla TV  (" + host + ")");
                } else if (++healthFailures >= 3) {
                    // Bumping the generation makes any health probe still in flight discard its
                    // result.
                    confirmed = false; activeHost=""; connectionGeneration++;
                    if (status != null) { status.setText("●  Koneksi terputus. Menghubungkan ulang..."); status.setTextColor(Color.GRAY); }
                    if (connectButton != null) { connectButton.setEnabled(true); connectButton.setText("SAMBUNGKAN"); }
                    reconnecting = true;
                    connectAutomatically();
                    return;
                }
                ui.postDelayed(healthCheck, 5000);
            });
        }, "Basmalla-Health").start();
    } };
    /**
     * Rebuilds the whole view tree and resets connection flags; the new status and connectButton
     * views replace the ones the async callbacks update.
     */
    private void showHome(){
        stopDiscovery(); shown.clear(); resolving.clear(); web=null; confirmed=false; activeHost=""; disconnectedByUser=false;
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); AppBackground.apply(root); root.setPadding(dp(12),dp(10),dp(12),dp(8)); setContentView(root);
        LinearLayout h=panel(root,GREEN); h.setGravity(Gravity.CENTER); h.setPadding(dp(12),dp(11),dp(12),dp(11));
        TextView title=txt("JWS BASMALLA TV",21,Color.WHITE,true); title.setGravity(Gravity.CENTER); h.addView(title);
        TextView sub=txt("Smart System Display Masjid",11,Color.rgb(214,243,228),false); sub.setGravity(Gravity.CENTER); h.addView(sub);
        LinearLayout conn=panel(root,Color.WHITE); status=txt(confirmed?"●  Terhubung ke Basmalla TV":"●  Pilih Basmalla TV untuk terhubung",12,confirmed?Color.rgb(23,139,77):Color.GRAY,true); conn.addView(status); addSpace(conn,3);
        connectButton=new Button(this); connectButton.setText("SAMBUNGKAN"); connectButton.setAllCaps(false); connectButton.setTextColor(Color.WHITE); connectButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(GREEN)); conn.addView(connectButton,new LinearLayout.LayoutParams(-1,dp(46))); connectButton.setOnClickListener(v -> { if (confirmed) disconnectFromTv(); else { reconnecting=false; connectAutomatically(); } });

        root.addView(txt("Menu Pengaturan",18,INK,true)); addSpace(root,2); root.addView(txt("Pilih menu untuk mengatur Basmalla TV",12,Color.GRAY,false)); addSpace(root,6);
        String[] names={"Identitas","Waktu","Lokasi","Jadwal Sholat","Adzan & Tartil","Iqomah","Tampilan","Running Text","Kegiatan","Petugas Jumat","Keuangan","Tools"};
        int[] icons={R.drawable.ic_menu_identitas,R.drawable.ic_menu_waktu,R.drawable.ic_menu_lokasi,R.drawable.ic_menu_jadwal,R.drawable.ic_menu_adzan,R.drawable.ic_menu_iqomah,R.drawable.ic_menu_tampilan,R.drawable.ic_menu_running,R.drawable.ic_menu_kegiatan,R.drawable.ic_menu_petugas,R.drawable.ic_menu_keuangan,R.drawable.ic_menu_tools};
        LinearLayout grid=new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); root.addView(grid,new LinearLayout.LayoutParams(-1,-2));
        // Lays out 4 rows of 3 equal-weight tiles, tile index i*3+j, e.g. row 2 column 1 gives
        // index 7, "Running Text". Only the first two columns get a right margin, and each click
        // captures its own index for openMenu.
        for(int i=0;i<4;i++){LinearLayout rw=new LinearLayout(this); rw.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,dp(82)); rp.bottomMargin=dp(7); grid.addView(rw,rp); for(int j=0;j<3;j++){int idx=i*3+j; if(idx>=names.length)continue; LinearLayout t=new LinearLayout(this); t.setOrientation(LinearLayout.VERTICAL); t.setGravity(Gravity.CENTER); t.setBackground(bg(Color.WHITE,12)); t.setPadding(dp(2),dp(3),dp(2),dp(3)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); if(j<2)p.rightMargin=dp(8); rw.addView(t,p); ImageView iv=new ImageView(this); iv.setImageResource(icons[idx]); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(42),dp(42)); ip.bottomMargin=dp(4); t.addView(iv,ip); TextView label=txt(names[idx],11,INK,true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); t.addView(label); t.setOnClickListener(v->openMenu(idx,names[idx])); }}
        View spacer=new View(this); root.addView(spacer,new LinearLayout.LayoutParams(1,0,1)); TextView f=txt("© Basmalla",11,Color.GRAY,false); f.setGravity(Gravity.CENTER); root.addView(f);
        // Added after the grid is built, yet it goes into the connection card, so it appears under
        // the connect button.
        Button manual=new Button(this); manual.setText("Koneksi Manual"); conn.addView(manual); manual.setOnClickListener(v->manualConnection());
        // Setiap halaman utama dibuka, PIN tersimpan dihapus agar pengguna
        // memasukkan PIN lagi sebelum masuk halaman pengaturan.
        getSharedPreferences("controller_pair",MODE_PRIVATE).edit().remove("pin").apply();
        // The 500 ms delay lets the screen show before the scan starts; it is skipped if a
        // connection or user disconnect happened meanwhile.
        ui.postDelayed(() -> { if(!confirmed && !disconnectedByUser) connectAutomatically(); }, 500);
        // Overrides the initial status line when an IP from an earlier session is saved.
        if(!getSharedPreferences("basmalla_connection",MODE_PRIVATE).getString("ip","").isEmpty()) status.setText("●  Belum terhubung • perangkat terakhir tersedia");
    }

    /**
     * Clears the PIN in memory and in storage, but keeps the saved IP. disconnectedByUser makes
     * verifyHost and the pending retries refuse to continue. The generation bump invalidates
     * probes in flight, and removing healthCheck stops the periodic probes.
     */
    private void disconnectFromTv() { sessionPin=""; reconnecting=false; getSharedPreferences("controller_pair",MODE_PRIVATE).edit().remove("pin").apply(); disconnectedByUser=true; connectionGeneration++; ui.removeCallbacks(healthCheck); healthFailures=0; verifyInProgress=false; scanningRequested=false; stopDiscovery(); confirmed=false; activeHost=""; if(connectButton!=null){connectButton.setEnabled(true); connectButton.setText("SAMBUNGKAN"); connectButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(GREEN));} if(status!=null){status.setText("●  Tidak terhubung ke Basmalla TV"); status.setTextColor(Color.GRAY);} }

    private void showConnectionDialog(){
        new AlertDialog.Builder(this).setTitle("Koneksi lanjutan")
            .setMessage("Pengaturan koneksi dan IP manual tersedia di TOOLS → Koneksi Basmalla TV.")
            .setPositiveButton("TOOLS", (d,w) -> openMenu(-1,"Tools")).setNegativeButton("Tutup", null).show();
    }

    /**
     * Starts a 6.5 s search window tied to a fresh generation; results that arrive after a newer
     * scan, auth or disconnect are ignored.
     */
    private void connectAutomatically() {
        if (scanningRequested) return;
        disconnectedByUser=false; connectionGeneration++; verifyInProgress=false; scanningRequested=true; foundHosts.clear();
        connectButton.setEnabled(false); connectButton.setText("MENCARI..."); status.setText("●  Mencari Basmalla TV...");
        final int scanId=connectionGeneration;
        final String lastHost=getSharedPreferences("basmalla_connection",MODE_PRIVATE).getString("ip","");
        startDiscovery();
        // Probes the saved IP with an empty PIN; a 403 or 200 shows a TV is answering there, so it
        // becomes a candidate even if discovery does not see it.
        if(!lastHost.isEmpty()) new Thread(()->{int c=probe(lastHost,""); ui.post(()->{
            if(scanId==connectionGeneration&&scanningRequested&&(c==403||c==200)&&!foundHosts.contains(lastHost))foundHosts.add(lastHost);
        });}).start();
        // When the window closes, discovery stops. One host goes straight to the PIN step, several
        // open a chooser, and none shows a hint, retrying in 3 s only while reconnecting.
        ui.postDelayed(()->{
            if(scanId!=connectionGeneration||!scanningRequested)return;
            scanningRequested=false; stopDiscovery(); connectButton.setEnabled(true); connectButton.setText("SAMBUNGKAN");
            if(foundHosts.size()==1) verifyHost(foundHosts.get(0),false);
            else if(foundHosts.size()>1) selectDevice();
            else {
                status.setText("● Tidak ditemukan. Pastikan Wi-Fi sama atau gunakan Koneksi Manual.");
                if(reconnecting) ui.postDelayed(()->{if(scanId==connectionGeneration&&reconnecting&&!confirmed&&!disconnectedByUser)connectAutomatically();},3000);
            }
        },6500);
    }

    /**
     * The pattern only checks the shape of four dot-separated groups of 1 to 3 digits.
     * disconnectFromTv resets any current session first, and disconnectedByUser is then cleared so
     * verifyHost does not refuse the new host.
     */
    private void manualConnection() {
        EditText e=new EditText(this); e.setSingleLine(true); e.setHint("192.168.1.10"); e.setText(getSharedPreferences("basmalla_connection",MODE_PRIVATE).getString("ip","")); new AlertDialog.Builder(this).setTitle("IP Basmalla TV").setView(e).setPositiveButton("Lanjut",(d,w)->{String value=e.getText().toString().trim(); if(value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")){disconnectFromTv(); disconnectedByUser=false; verifyHost(value,false);} else status.setText("Alamat IP tidak valid");}).setNegativeButton("Batal",null).show();
    }

    private void selectDevice(){
        String[] hosts=foundHosts.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Pilih Basmalla TV").setItems(hosts,(dialog,which)->verifyHost(hosts[which],false)).setNegativeButton("Batal",null).show();
    }

    /**
     * Returns the HTTP status of the device info endpoint on port 8765, or -1 for any exception.
     * It binds to the first Wi-Fi network found so the request goes over Wi-Fi, bypasses proxies,
     * returns redirect codes without following them, and sends the PIN as the X-Basmalla-Pin
     * header.
     */
    private int probe(String host,String pin){
        HttpURLConnection c=null;
        try{
            URL u=new URL("http://"+host+":8765/api/device/info");
            ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            Network wifi=null;
            if(cm!=null)for(Network n:cm.getAllNetworks()){NetworkCapabilities cap=cm.getNetworkCapabilities(n);if(cap!=null&&cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){wifi=n;break;}}
            c=(HttpURLConnection)(wifi==null?u.openConnection(Proxy.NO_PROXY):wifi.openConnection(u,Proxy.NO_PROXY));
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(3500); c.setReadTimeout(5000); c.setRequestProperty("X-Basmalla-Pin",pin); return c.getResponseCode();
        }catch(Exception e){return -1;}finally{if(c!=null)c.disconnect();}
    }

    /**
     * Does nothing while connected, while an authentication is running or after a user disconnect.
     * A reconnect to the saved IP with a valid 6-digit session PIN authenticates without asking;
     * any other path clears reconnecting and shows the PIN dialog.
     */
    private void verifyHost(String host,boolean requireConfirm){
        if(confirmed||verifyInProgress||disconnectedByUser)return;
        if(reconnecting&&sessionPin.matches("[0-9]{6}")&&host.equals(getSharedPreferences("basmalla_connection",MODE_PRIVATE).getString("ip",""))){authenticate(host,sessionPin);return;}
        reconnecting=false;
        EditText e=new EditText(this); e.setHint("PIN 6 digit"); e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Isi otomatis PIN default dan blokir tombol hingga PIN benar-benar 6 digit.
        String oldHost=getSharedPreferences("basmalla_connection",MODE_PRIVATE).getString("ip",""); String oldPin=getSharedPreferences("controller_pair",MODE_PRIVATE).getString("pin","");
        // Prefills the saved PIN only when the host matches the saved IP and the PIN is exactly 6
        // digits; otherwise it prefills the default 310031.
        e.setText(host.equals(oldHost)&&oldPin.matches("[0-9]{6}")?oldPin:"310031"); e.selectAll();
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Basmalla TV ditemukan").setMessage(host+"\nPIN bawaan 310031. Jika sudah diganti, gunakan PIN pada TV (F2).").setView(e).setPositiveButton("HUBUNGKAN",null).setNegativeButton("Batal",null).create();
        // The positive button's handler is replaced after show, so an invalid PIN keeps the dialog
        // open with an error instead of dismissing it.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String pin=e.getText().toString(); if(!pin.matches("[0-9]{6}")){e.setError("PIN tidak valid. Masukkan tepat 6 digit angka."); return;} dialog.dismiss(); authenticate(host,pin);}));
        dialog.show();
    }

    /**
     * Claims a new generation and disables the button until the result returns. A -1 (network
     * failure) gets one immediate second probe; HTTP error codes are not retried.
     */
    private void authenticate(String host,String pin){
        verifyInProgress=true; final int gen=++connectionGeneration; connectButton.setEnabled(false); status.setText("● Menghubungkan...");
        new Thread(()->{
            int c=probe(host,pin); if(c==-1)c=probe(host,pin);
            final int code=c; ui.post(()->{
                if(gen!=connectionGeneration||isFinishing())return; verifyInProgress=false; connectButton.setEnabled(true);
                // Persists the PIN and IP only on 200. It restarts the health check 5 s later and
                // turns the button into a disconnect button.
                if(code==200){sessionPin=pin; reconnecting=false; confirmed=true; activeHost=host; getSharedPreferences("controller_pair",MODE_PRIVATE).edit().putString("pin",pin).apply(); getSharedPreferences("basmalla_connection",MODE_PRIVATE).edit().putString("ip",host).apply(); healthFailures=0; ui.removeCallbacks(healthCheck); ui.postDelayed(healthCheck,5000); status.setText("● Terhubung ke Basmalla TV ("+host+")"); status.setTextColor(Color.rgb(23,139,77)); connectButton.setText("PUTUSKAN"); connectButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF9A4337));}
                else{confirmed=false;
                    // 401 or 403 means a wrong PIN: the session PIN is dropped and the dialog
                    // offers to re-enter it for the same host.
                    if(code==403||code==401){reconnecting=false; sessionPin=""; status.setText("● PIN tidak valid. Periksa PIN koneksi Basmalla TV."); status.setTextColor(0xFFC62828); new AlertDialog.Builder(this).setTitle("PIN Tidak Valid").setMessage("PIN koneksi 6 digit tidak cocok dengan Basmalla TV. Periksa PIN pada layar TV (tekan F2), lalu coba lagi.").setNegativeButton("BATAL",null).setPositiveButton("COBA LAGI",(d,w)->verifyHost(host,false)).show();}
                    else if(code==429){reconnecting=false; sessionPin=""; status.setText("● Terlalu banyak percobaan PIN. Coba lagi setelah 30 detik."); status.setTextColor(0xFFC62828); new AlertDialog.Builder(this).setTitle("Percobaan PIN Dibatasi").setMessage("Terlalu banyak PIN yang salah. Coba kembali setelah 30 detik.").setPositiveButton("MENGERTI",null).show();}
                    else{status.setText("● Tidak dapat menjangkau TV. Periksa Wi-Fi dan alamat IP."); status.setTextColor(Color.GRAY); if(reconnecting)ui.postDelayed(()->{if(gen==connectionGeneration&&!disconnectedByUser)connectAutomatically();},3000);}
                }
            });
        }).start();
    }

    private void openMenu(int index,String title){
        final String host = confirmed ? activeHost : "";
        if(title.equals("Tools") && confirmed){
            Intent in=new Intent(this,ToolsPageActivity.class); in.putExtra("host",host.isEmpty()?"0.0.0.0":host); startActivity(in); return;
        }
        if(host.isEmpty()){new AlertDialog.Builder(this).setTitle("Hubungkan Basmalla TV").setMessage("Pilih Basmalla TV dari hasil pencarian otomatis terlebih dahulu.").setPositiveButton("OK",null).show(); return;}
        if(title.equals("Lisensi")){Intent in=new Intent(this,ToolsPageActivity.class);in.putExtra("host",host);in.putExtra("openPage","license");startActivity(in);return;}
        if(title.equals("Keuangan")){Intent in=new Intent(this,KeuanganPageActivity.class);in.putExtra("host",host);startActivity(in);return;}
        if(title.equals("Petugas Jumat")){Intent in=new Intent(this,PetugasPageActivity.class);in.putExtra("host",host);startActivity(in);return;}
        openSettingsPage(host,title);
    }

    private void openSettingsPage(String host,String title){ Intent in=new Intent(this,SettingsPageActivity.class); in.putExtra("host",host); in.putExtra("title",title); startActivity(in); }

    /**
     * Replaces any previous listener and clears the per-scan sets. Listener callbacks run off the
     * main thread, so UI changes go through ui.post. A service is resolved at most once per scan
     * by name, and only results on port 8765 with an IPv4 address (no colon) that arrive while
     * scanning become candidates.
     */
    private void startDiscovery(){
        stopDiscovery(); shown.clear(); resolving.clear();
        if(devices!=null&&connectionDialog!=null&&connectionDialog.isShowing())devices.removeAllViews();
        if(status != null && !confirmed && scanningRequested) status.setText("●  Mencari Basmalla TV otomatis...");
        if(nsd==null){status.setText("Pencarian otomatis tidak tersedia pada HP ini."); return;}
        discovery=new NsdManager.DiscoveryListener(){ public void onStartDiscoveryFailed(String t,int e){ui.post(()->status.setText("Pencarian otomatis gagal ("+e+"). Gunakan IP manual."));stopDiscovery();} public void onStopDiscoveryFailed(String t,int e){} public void onDiscoveryStarted(String t){ui.post(()->{if(status != null && !confirmed && scanningRequested)status.setText("●  Mencari Basmalla TV otomatis...");});} public void onDiscoveryStopped(String t){} public void onServiceLost(NsdServiceInfo i){}
            public void onServiceFound(NsdServiceInfo info){ if(!SERVICE_TYPE.equals(info.getServiceType())) return; final String key=info.getServiceName(); synchronized(resolving){if(!resolving.add(key))return;}
                try{nsd.resolveService(info,new NsdManager.ResolveListener(){public void onResolveFailed(NsdServiceInfo i,int e){synchronized(resolving){resolving.remove(key);}} public void onServiceResolved(NsdServiceInfo i){
                    if(i.getHost()==null||i.getPort()!=8765)return; String h=i.getHost().getHostAddress(); if(h==null||h.contains(":"))return; ui.post(()->{if(!scanningRequested||shown.contains(h))return;shown.add(h);if(!foundHosts.contains(h))foundHosts.add(h);if(status != null && !confirmed)status.setText("●  Basmalla TV ditemukan...");});
                }}); }catch(Exception e){synchronized(resolving){resolving.remove(key);}}
            }
        };
        try{nsd.discoverServices(SERVICE_TYPE,NsdManager.PROTOCOL_DNS_SD,discovery);}catch(Exception e){status.setText("Pencarian tidak tersedia: "+e.getMessage());discovery=null;}
    }
    /**
     * Exceptions from stopping are ignored and the listener is nulled, so repeated calls are
     * harmless.
     */
    private void stopDiscovery(){ if(nsd!=null&&discovery!=null){try{nsd.stopServiceDiscovery(discovery);}catch(Exception ignored){} discovery=null;} }

    /**
     * Shows only an informational dialog; it sends nothing to the TV.
     */
    private void showTartil() {
        new AlertDialog.Builder(this).setTitle("Tartil Sebelum Sholat")
            .setMessage("Menu Tartil: Subuh, Dzuhur/Jumat, Ashar, Maghrib, Isya. Pengaturan ON/OFF, menit sebelum adzan, impor MP3, TEST dan STOP akan diintegrasikan dengan API Basmalla TV pada tahap berikutnya. Pada TEST5 pengaturan Tartil tetap melalui Basmalla TV.")
            .setPositiveButton("MENGERTI", (d,w)->{}).show();
    }
    /**
     * While connected, the session PIN is refreshed from storage, keeping the in-memory one if
     * none is stored, so a later reconnect uses the latest saved PIN.
     */
    protected void onResume(){ super.onResume(); updateForeground = true; showPendingUpdate(); if(confirmed) sessionPin=getSharedPreferences("controller_pair",MODE_PRIVATE).getString("pin",sessionPin); }
    protected void onPause(){ updateForeground = false; super.onPause(); }
    @Override public void onBackPressed(){super.onBackPressed();}
    /**
     * Removing every ui callback stops health checks and retries. The generation bump makes
     * results that worker threads post later return without touching the destroyed views.
     */
    @Override protected void onDestroy(){updateHandler.removeCallbacks(autoUpdateTick);ui.removeCallbacksAndMessages(null);connectionGeneration++;stopDiscovery();if(web!=null)web.destroy();super.onDestroy();}
}
