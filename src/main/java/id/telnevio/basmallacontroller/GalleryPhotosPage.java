/*
 * Builds a Basmalla TV gallery screen entirely in code: ten photo slots with preview, pick and
 * delete actions, plus per-photo display duration, animation, speed and fit settings. Everything
 * is sent over HTTP to the TV at host port 8765, with the stored pin in an X-Basmalla-Pin header.
 * Network calls run on new background threads, and results reach the views through runOnUiThread.
 * open() must run first, because the status text, spinners, labels and previews it creates are
 * written by every later callback. upload() uses the slot that the last pick button stored in
 * selected, and uploads and deletes end by calling refresh() to resync the previews.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Basmalla TV gallery photo page. Only explicit user-selected photos up to 2 MB each. */
public final class GalleryPhotosPage {
    private final Activity activity; private final String host, pin;
    /**
     * Both arrays are indexed by slot minus one, while the server paths and the selected field use
     * slot numbers 1 to 10.
     */
    private final ImageView[] previews = new ImageView[10];
    private final TextView[] labels = new TextView[10];
    /**
     * status stays null until open() builds it, so msg() and upload() need open() to have run
     * first.
     */
    private TextView status; private int selected = 1;
    private boolean sameDuration = true;
    /**
     * Durations are in seconds. The default of 20 matches position 3 of durationSpinner, so an
     * untouched spinner and the array agree.
     */
    private final int[] photoDurations = new int[]{20,20,20,20,20,20,20,20,20,20};
    private Spinner commonSpinner, effectSpinner, speedSpinner, fitSpinner;
    private final android.widget.Spinner[] slotSpinners = new android.widget.Spinner[10];
    private CheckBox sameCheck;

    GalleryPhotosPage(Activity activity, String host) {
        this.activity = activity; this.host = host;
        // With no paired pin stored, the header is sent as an empty string.
        pin = activity.getSharedPreferences("controller_pair", Activity.MODE_PRIVATE).getString("pin", "");
    }
    /**
     * Rounds to the nearest pixel by adding .5 before truncating. For example, 16 dp at density
     * 2.75 gives 44.5, which becomes 44.
     */
    private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + .5f); }
    private TextView text(String t, int sp) { TextView v = new TextView(activity); v.setText(t); v.setTextSize(sp); v.setTextColor(0xFF145C3B); return v; }
    /**
     * Callers must call check() before reading the response body, so that server errors become
     * exceptions with readable messages.
     */
    private HttpURLConnection conn(String path, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":8765/api/gallery-photo/" + path).openConnection();
        c.setConnectTimeout(6000); c.setReadTimeout(20000); c.setRequestMethod(method);
        c.setRequestProperty("X-Basmalla-Pin", pin); return c;
    }
    private void check(HttpURLConnection c) throws Exception {
        int r = c.getResponseCode();
        if (r >= 400) {
            // Copies the error body only until the buffer reaches 4096 bytes, then takes its
            // "error" field as the message, falling back to "HTTP <code>". A body that is not JSON
            // makes the JSONObject constructor throw, and the caller sees that exception instead.
            String err = "HTTP " + r; try (java.io.InputStream in = c.getErrorStream()) { if (in != null) { java.io.ByteArrayOutputStream b=new java.io.ByteArrayOutputStream(); byte[] t=new byte[1024]; int n; while((n=in.read(t))>0&&b.size()<4096){b.write(t,0,n);} err=new org.json.JSONObject(b.toString("UTF-8")).optString("error", err);} }
            throw new java.io.IOException(err);
        }
    }
    /**
     * Can be called from any thread because it posts to the UI thread. It shows the text both in
     * the status line and as a toast.
     */
    private void msg(final String s) { activity.runOnUiThread(() -> { status.setText(s); Toast.makeText(activity, s, Toast.LENGTH_SHORT).show(); }); }

    /**
     * The background loads are started only at the very end, after every view they update exists.
     */
    void open() {
        ScrollView scroll = new ScrollView(activity); AppBackground.apply(scroll);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16),dp(16),dp(16),dp(24)); scroll.addView(root); activity.setContentView(scroll);
        MediaTheme.header(activity, root, "GALERI FOTO MASJID", "Kelola foto masjid, preview dan durasi penayangan di Basmalla TV.");

        TextView durTitle = text("DURASI TAMPIL FOTO", 17); durTitle.setTypeface(null, Typeface.BOLD); root.addView(durTitle);
        sameCheck = new CheckBox(activity); sameCheck.setText("Durasi Semua Foto Sama"); sameCheck.setTextColor(0xFF145C3B); sameCheck.setChecked(true); root.addView(sameCheck);
        LinearLayout commonRow = new LinearLayout(activity); commonRow.setGravity(Gravity.CENTER_VERTICAL); root.addView(commonRow);
        commonRow.addView(text("Durasi semua foto", 15), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        commonSpinner = durationSpinner(); commonRow.addView(commonSpinner, new LinearLayout.LayoutParams(dp(145), dp(52)));
        LinearLayout individualRows = new LinearLayout(activity); individualRows.setOrientation(LinearLayout.VERTICAL); root.addView(individualRows);
        for (int i=0;i<10;i++) { LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); individualRows.addView(row); row.addView(text("Foto "+(i+1),15),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); slotSpinners[i]=durationSpinner(); row.addView(slotSpinners[i],new LinearLayout.LayoutParams(dp(145),dp(48))); }
        // The listener flips which duration block is visible. saveDurations reads sameCheck
        // directly rather than the sameDuration field.
        sameCheck.setOnCheckedChangeListener((buttonView,isChecked)->{sameDuration=isChecked;commonRow.setVisibility(isChecked?View.VISIBLE:View.GONE);individualRows.setVisibility(isChecked?View.GONE:View.VISIBLE);});
        // Hidden by hand because setChecked(true) ran before the listener was attached, so the
        // listener never set the initial state. A later setChecked from loadDurations fires the
        // listener only if the value changes.
        individualRows.setVisibility(View.GONE);
        TextView fx = text("ANIMASI & FRAME GALERI", 17); fx.setTypeface(null, Typeface.BOLD); root.addView(fx);
        // The spinner positions here must stay in the same order as the effect names and speed
        // values in loadDurations and saveDurations.
        effectSpinner = option(root, "Animasi foto", new String[]{"OFF","Fade","Slide","Zoom","Random"}, 1);
        speedSpinner = option(root, "Kecepatan animasi", new String[]{"Cepat (300 ms)","Normal (600 ms)","Lambat (1000 ms)"}, 1);
        fitSpinner = option(root, "Ukuran video", new String[]{"Fit - utuh, proporsional","Fill - penuh, dipotong proporsional"}, 0);
        Button saveDur = new Button(activity); saveDur.setText("SIMPAN PENGATURAN GALERI"); MediaTheme.styleButton(activity, saveDur, true); root.addView(saveDur); saveDur.setOnClickListener(v -> saveDurations());
        status = text("Memuat foto Basmalla TV...", 14); root.addView(status);
        for (int slot=0; slot<10; slot++) {
            final int n=slot+1; LinearLayout card=new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(10),dp(12),dp(10),dp(12)); MediaTheme.styleCard(activity, card);
            LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.setMargins(0,dp(6),0,dp(6)); root.addView(card,cp);
            labels[slot]=text("FOTO "+n,16); labels[slot].setTypeface(null,Typeface.BOLD); card.addView(labels[slot]);
            previews[slot]=new ImageView(activity); previews[slot].setScaleType(ImageView.ScaleType.FIT_CENTER); previews[slot].setBackgroundColor(0xFFE0E8E3); card.addView(previews[slot],new LinearLayout.LayoutParams(-1,dp(145)));
            LinearLayout actions=new LinearLayout(activity); card.addView(actions);
            Button pick=new Button(activity); pick.setText("PILIH / GANTI"); pick.setTextSize(12); MediaTheme.styleButton(activity, pick, true); actions.addView(pick,new LinearLayout.LayoutParams(0,dp(52),1));
            // The slot is recorded before the picker opens, so the picked image can be matched to
            // this card when it comes back under request code 885.
            pick.setOnClickListener(v->{selected=n;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");activity.startActivityForResult(i,885);});
            Button delete=new Button(activity); delete.setText("HAPUS"); delete.setTextSize(12); MediaTheme.styleButton(activity, delete, false); actions.addView(delete,new LinearLayout.LayoutParams(0,dp(52),1));
            // Deletion happens only after the user confirms in the dialog.
            delete.setOnClickListener(v->new android.app.AlertDialog.Builder(activity).setTitle("Hapus Foto "+n+"?").setMessage("Foto pilihan pengguna pada slot ini akan dihapus dari Basmalla TV.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,w)->delete(n)).show());
        }
        Button reload=new Button(activity); reload.setText("MUAT ULANG PREVIEW"); MediaTheme.styleButton(activity, reload, false); root.addView(reload);
        reload.setOnClickListener(v->refresh());
        refresh(); loadDurations();
    }


    /**
     * The selected parameter shadows the field of the same name and only sets the initial spinner
     * position.
     */
    private Spinner option(LinearLayout root, String name, String[] values, int selected) {
        LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); root.addView(row);
        row.addView(text(name,15),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Spinner s=new Spinner(activity); ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(adapter); s.setSelection(selected);
        row.addView(s,new LinearLayout.LayoutParams(dp(190),dp(52))); return s;
    }
    /**
     * The label order must match the value arrays in duration() and selectDuration(). Position 3
     * is 20 seconds.
     */
    private Spinner durationSpinner(){ Spinner s=new Spinner(activity); String[] values=new String[]{"5 detik","10 detik","15 detik","20 detik","30 detik","45 detik","60 detik"}; ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(adapter); s.setSelection(3); return s; }
    /**
     * Maps a spinner position to seconds, so position 4 gives 30.
     */
    private int duration(Spinner s){ return new int[]{5,10,15,20,30,45,60}[s.getSelectedItemPosition()]; }
    /**
     * A value not in the list falls back to position 3, so a stored 25 shows as 20 seconds.
     */
    private void selectDuration(Spinner s,int value){ int[] v={5,10,15,20,30,45,60}; int pos=3; for(int i=0;i<v.length;i++) if(v[i]==value){pos=i;break;} s.setSelection(pos); }
    private HttpURLConnection durationConn(String method) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765/api/gallery-duration").openConnection(); c.setConnectTimeout(6000); c.setReadTimeout(20000); c.setRequestMethod(method); c.setRequestProperty("X-Basmalla-Pin",pin); return c; }
    /**
     * Reads the settings JSON. Missing duration entries default to 20, and a missing durations
     * array throws and is reported. On the UI thread, an unknown effect name keeps Fade.
     * transitionMs 300 selects position 0, 1000 selects position 2, and anything else selects
     * Normal. The common spinner takes slot 1's duration.
     */
    private void loadDurations(){ new Thread(()->{try{HttpURLConnection c=durationConn("GET");check(c);ByteArrayOutputStream b=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] t=new byte[1024];int n;while((n=in.read(t))!=-1)b.write(t,0,n);}c.disconnect();org.json.JSONObject j=new org.json.JSONObject(b.toString("UTF-8"));boolean same=j.optBoolean("same",true);org.json.JSONArray durations=j.getJSONArray("durations");for(int i=0;i<10;i++)photoDurations[i]=durations.optInt(i,20);activity.runOnUiThread(()->{String[] eff={"off","fade","slide","zoom","random"};int e=1;for(int i=0;i<eff.length;i++)if(eff[i].equals(j.optString("effect","fade")))e=i;effectSpinner.setSelection(e);int sp=j.optInt("transitionMs",600);speedSpinner.setSelection(sp==300?0:sp==1000?2:1);fitSpinner.setSelection(j.optBoolean("fill",false)?1:0);sameCheck.setChecked(same);selectDuration(commonSpinner,photoDurations[0]);for(int i=0;i<10;i++)selectDuration(slotSpinners[i],photoDurations[i]);});
        }catch(Exception e){msg("Gagal membaca durasi: "+e.getMessage());}}).start(); }
    /**
     * All spinner values are read on the calling UI thread before the worker starts. When the
     * same-duration box is checked, every slot gets the common value, so choosing 30 sends ten
     * entries of 30.
     */
    private void saveDurations(){ boolean same=sameCheck.isChecked(); int[] out=new int[10]; for(int i=0;i<10;i++)out[i]=duration(same?commonSpinner:slotSpinners[i]); String effect=new String[]{"off","fade","slide","zoom","random"}[effectSpinner.getSelectedItemPosition()]; int speed=new int[]{300,600,1000}[speedSpinner.getSelectedItemPosition()]; boolean fill=fitSpinner.getSelectedItemPosition()==1; new Thread(()->{try{org.json.JSONObject j=new org.json.JSONObject();j.put("effect",effect);j.put("transitionMs",speed);j.put("fill",fill);j.put("same",same);org.json.JSONArray array=new org.json.JSONArray();for(int v:out)array.put(v);j.put("durations",array);byte[] body=j.toString().getBytes("UTF-8");HttpURLConnection c=durationConn("POST");c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream();){o.write(body);}check(c);c.disconnect();msg("Berhasil dikirim");}catch(Exception e){msg("Gagal menyimpan durasi: "+e.getMessage());}}).start(); }

    /**
     * Asks the server for a "slots" array of booleans. Only occupied slots are fetched, at half
     * resolution (inSampleSize 2). Empty slots get a null bitmap, which clears any old preview. A
     * failed image request aborts the remaining slots and shows an error.
     */
    private void refresh() {
        new Thread(() -> { try {
            HttpURLConnection c = conn("list", "GET"); check(c);
            ByteArrayOutputStream b = new ByteArrayOutputStream(); try (InputStream in=c.getInputStream()) { byte[] t=new byte[1024]; int n; while((n=in.read(t))>0)b.write(t,0,n);} c.disconnect();
            org.json.JSONArray slots=new org.json.JSONObject(b.toString("UTF-8")).getJSONArray("slots");
            for(int slot=0; slot<10; slot++) {
                final int own=slot; Bitmap bitmap=null;
                // Images are requested as image/1 through image/10, matching the server's
                // one-based slot numbers.
                if(slots.optBoolean(slot,false)) { HttpURLConnection p=conn("image/"+(slot+1),"GET"); check(p); try (InputStream in=p.getInputStream()){ BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=2; bitmap=BitmapFactory.decodeStream(in,null,o); } p.disconnect(); }
                final Bitmap out=bitmap;
                activity.runOnUiThread(() -> { labels[own].setText("FOTO "+(own+1)); previews[own].setImageBitmap(out); });
            }
            activity.runOnUiThread(() -> status.setText("Preview telah disinkronkan dengan Basmalla TV"));
        } catch(Exception e){ msg("Gagal membaca galeri TV: "+e.getMessage()); } }).start();
    }
    void upload(final Uri uri) {
        // The slot is captured now, so a later pick cannot redirect this upload.
        if (uri == null) return; final int slot = selected; status.setText("Mengirim Foto "+slot+"...");
        new Thread(() -> { try {
            // The first pass reads only the dimensions, and the second pass opens the stream again
            // to decode a downsampled bitmap.
            BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
            try(InputStream in=activity.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(in,null,bounds);}
            // Zero or negative bounds mean the decoder could not recognise the data as an image.
            if(bounds.outWidth<1||bounds.outHeight<1) throw new IOException("Foto tidak valid"); BitmapFactory.Options opt=new BitmapFactory.Options(); opt.inSampleSize=1; int max=Math.max(bounds.outWidth,bounds.outHeight);
            while(max/opt.inSampleSize>1600) opt.inSampleSize*=2;
            Bitmap bitmap; try(InputStream in=activity.getContentResolver().openInputStream(uri)){bitmap=BitmapFactory.decodeStream(in,null,opt);}
            if(bitmap==null) throw new IOException("Foto gagal dibaca");
            int w=bitmap.getWidth(), h=bitmap.getHeight(), limit=1280; int longSide=Math.max(w,h);
            // Scales the long side down to 1280, keeping the aspect ratio. A 2000x1500 decode
            // becomes 1280x960, and Math.max keeps very thin images at least 1 px wide or tall.
            Bitmap resized=longSide>limit?Bitmap.createScaledBitmap(bitmap,Math.max(1,w*limit/longSide),Math.max(1,h*limit/longSide),true):bitmap;
            ByteArrayOutputStream b=new ByteArrayOutputStream(); if(!resized.compress(Bitmap.CompressFormat.JPEG,85,b)) throw new IOException("Kompresi foto gagal");
            // Both bitmaps are recycled only after compression, and the scaled copy only when it
            // is a separate object.
            if(resized!=bitmap) resized.recycle(); bitmap.recycle();
            // The limit is 2,097,152 bytes, checked on the JPEG at quality 85 rather than on the
            // original file.
            byte[] body=b.toByteArray(); if(body.length>2*1024*1024) throw new IOException("Foto setelah kompresi lebih dari 2 MB");
            HttpURLConnection c=conn("upload?slot="+slot,"POST"); c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length); c.setRequestProperty("Content-Type","image/jpeg");
            // refresh() is called from this worker thread, and it starts its own thread.
            try(OutputStream out=c.getOutputStream()){out.write(body);} check(c); c.disconnect(); msg("Berhasil dikirim \u2014 Foto "+slot); refresh(); }
        catch(Exception e){ msg("Gagal mengirim Foto "+slot+": "+e.getMessage()); } }).start();
    }
    /**
     * Sent as a POST with an empty, fixed-length body. The slot is one-based, as shown in the
     * dialog.
     */
    private void delete(final int slot){ new Thread(()->{try{HttpURLConnection c=conn("delete/"+slot,"POST");c.setDoOutput(true);c.setFixedLengthStreamingMode(0);check(c);c.disconnect();msg("Foto "+slot+" berhasil dihapus");refresh();}catch(Exception e){msg("Gagal menghapus foto: "+e.getMessage());}}).start();}
}
