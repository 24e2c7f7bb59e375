/*
 * Lets the user manage MP3 files on a remote device over HTTP on port 8765: uploading from the
 * phone, previewing, stopping, setting volume and equalizer, listing and deleting. `open()` builds
 * the whole screen and must run first, because it creates the views that `message`, `refresh` and
 * the listeners use. Every network call goes through `api`, run off the UI thread by `task` or
 * `refresh`, with view updates posted back through `runOnUiThread`. The fields `selectedFile`,
 * `currentVolume` and `currentPreset` are shared state, copied into each action request by
 * `action`.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Mp3ManagerPage {
    private final Activity activity;
    private final String host;
    private final SharedPreferences prefs;
    private LinearLayout list;
    private Spinner filePicker, preset;
    private SeekBar volume;
    private ProgressBar uploadProgress;
    private TextView status;
    /**
     * An empty string means no file is chosen; the play button checks for this before sending
     * anything.
     */
    private String selectedFile = "";
    /**
     * Holds the names in the same order as the picker's items, so a spinner position maps straight
     * to a name. It stays empty while the picker shows a placeholder, so selecting that
     * placeholder changes nothing.
     */
    private final ArrayList<String> fileNames = new ArrayList<>();
    /**
     * Volume (0–100) and preset are sent with every action request, not only volume or equalizer
     * ones.
     */
    private int currentVolume = 75;
    private String currentPreset = "Normal";

    /**
     * The stored "pin" from this preferences file is sent as a header on every request; if none is
     * stored, an empty value is sent.
     */
    public Mp3ManagerPage(Activity activity, String host) { this.activity = activity; this.host = host; prefs = activity.getSharedPreferences("controller_pair", Context.MODE_PRIVATE); }

    /**
     * Callable from any thread because it posts to the UI thread, but `status` must already exist,
     * so this only works after `open()`.
     */
    private void message(String text) { activity.runOnUiThread(() -> { status.setText(text); Toast.makeText(activity,text,Toast.LENGTH_SHORT).show(); }); }

    /**
     * Sends a JSON body, an MP3 upload, or nothing, and returns the parsed JSON reply. Any HTTP
     * status of 400 or above, or a reply with an "error" key, becomes an `IOException` carrying
     * the server's text. Blocking network I/O, so callers run it on a worker thread.
     */
    private JSONObject api(String method,String path,JSONObject body,Uri upload) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765"+path).openConnection();
        // The read timeout is long (120 s) so large uploads and slow server work do not time out.
        // Connecting still fails after 5 s.
        c.setConnectTimeout(5000); c.setReadTimeout(120000); c.setRequestMethod(method); c.setRequestProperty("X-Basmalla-Pin", prefs.getString("pin", ""));
        if(body!=null || upload!=null){
            c.setDoOutput(true); c.setRequestProperty("Content-Type", upload==null?"application/json":"audio/mpeg");
            long total=-1;
            if(upload!=null){
                // Reads the file size from the content provider; `total` stays -1 when the
                // provider reports none.
                try(Cursor cur=activity.getContentResolver().query(upload,new String[]{OpenableColumns.SIZE},null,null,null)){
                    if(cur!=null&&cur.moveToFirst()&&!cur.isNull(0))
                        total=cur.getLong(0);}
                // Rejects unknown sizes (-1), files under 128 bytes, and files over 209,715,200
                // bytes (200 MiB).
                if(total<128||total>200L*1024*1024) throw new IOException("Ukuran MP3 tidak diketahui atau melebihi 200 MB");
                // Fixed-length streaming sends the file without buffering it in memory. The bytes
                // written later must match `total` exactly, or the connection fails.
                c.setFixedLengthStreamingMode(total);
            } else c.setFixedLengthStreamingMode(body.toString().getBytes("UTF-8").length);
            try(OutputStream o=c.getOutputStream()){
                // Progress is the percentage sent, worked out in `long` to avoid overflow. For
                // example, 4,194,304 of 8,388,608 bytes gives 50. One UI update is posted per 8 KB
                // chunk.
                if(body!=null) o.write(body.toString().getBytes("UTF-8"));
                else try(InputStream in=activity.getContentResolver().openInputStream(upload)){ byte[] b=new byte[8192]; long sent=0; int r; while((r=in.read(b))!=-1){ o.write(b,0,r); sent+=r; int p=(int)(sent*100/total); activity.runOnUiThread(()->{if(uploadProgress!=null)uploadProgress.setProgress(p);});}}
            }
        }
        int code=c.getResponseCode();
        // Error responses are read from the error stream so the server's JSON error message can
        // still be parsed.
        try(InputStream in=code<400?c.getInputStream():c.getErrorStream()){
            // Stops reading once more than 500,000 bytes have arrived, which caps memory used by a
            // reply.
            ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[]b=new byte[2048]; int r; while((r=in.read(b))!=-1){out.write(b,0,r); if(out.size()>500000) throw new IOException("Respons terlalu besar");}
            // A reply that is not JSON also throws here, from the `JSONObject` constructor.
            JSONObject json=new JSONObject(out.toString("UTF-8")); if(code>=400||json.has("error")) throw new IOException(json.optString("error","HTTP "+code)); return json;
        } finally { c.disconnect(); }
    }

    /**
     * Shows "label..." at once on the calling UI thread, then runs the request on a new thread.
     * `refresh`, when asked for, starts yet another thread, so the list reloads only after this
     * request has succeeded.
     */
    private void task(String label,String method,String path,JSONObject body,Uri upload,boolean refreshAfter){ status.setText(label + "..."); new Thread(() -> { try { api(method,path,body,upload); message(label + " berhasil"); if(refreshAfter) refresh(); } catch(Exception e) { message("Gagal: " + e.getMessage()); } }).start(); }

    /**
     * Builds the body for /api/mp3/action. `put` failures are ignored, so a partly filled object
     * can still be sent.
     */
    private JSONObject action(String action,String name){ JSONObject o=new JSONObject(); try{ o.put("action",action); o.put("name",name); o.put("volume",currentVolume); o.put("preset",currentPreset);}catch(Exception ignored){} return o; }

    private Button button(String label, LinearLayout layout){ Button b = new Button(activity); b.setAllCaps(false); b.setText(label); layout.addView(b); return b; }
    /**
     * Converts dp to pixels, rounded. For example, 16 dp at density 2.75 gives 44.5, truncated to
     * 44.
     */
    private int dp(int value) { return (int)(value * activity.getResources().getDisplayMetrics().density + 0.5f); }
    private android.graphics.drawable.GradientDrawable bg(int color,int radius){ android.graphics.drawable.GradientDrawable d=new android.graphics.drawable.GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Adds a white rounded card to `parent` with a bold title and an optional grey description,
     * and returns the card so callers can append controls.
     */
    private LinearLayout section(LinearLayout parent,String title,String body){ LinearLayout box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(14),dp(16),dp(14)); box.setBackground(bg(Color.WHITE,16)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(13); parent.addView(box,lp); TextView t=new TextView(activity); t.setText(title); t.setTextSize(18); t.setTypeface(null,android.graphics.Typeface.BOLD); t.setTextColor(0xff125c3b); box.addView(t); if(body!=null){ TextView b=new TextView(activity); b.setText(body); b.setTextSize(13); b.setTextColor(0xff657b6f); b.setPadding(0,dp(4),0,dp(10)); box.addView(b); } return box; }
    /**
     * The cast is valid only because `button` has already added the view to a `LinearLayout`,
     * which gives it `LinearLayout` layout params.
     */
    private Button styled(String text,LinearLayout parent,int color){ Button b=button(text,parent); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(null,android.graphics.Typeface.BOLD); b.setBackground(bg(color,12)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)b.getLayoutParams(); lp.height=dp(52); lp.topMargin=dp(5); lp.bottomMargin=dp(5); b.setLayoutParams(lp); return b; }

    /**
     * Replaces the activity's content with this page. Calling it again builds fresh views and
     * fields.
     */
    public void open() {
        LinearLayout page=new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL); AppBackground.apply(page); activity.setContentView(page);
        TextView top=new TextView(activity); top.setText("‹   PUSTAKA AUDIO TERPADU"); top.setTextColor(Color.WHITE); top.setTypeface(null,android.graphics.Typeface.BOLD); top.setTextSize(21); top.setPadding(dp(20),dp(18),dp(18),dp(18)); top.setBackgroundColor(0xff145c3b); top.setOnClickListener(v -> activity.finish()); page.addView(top);
        ScrollView scroll=new ScrollView(activity); page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16),dp(16),dp(16),dp(12)); scroll.addView(root);

        LinearLayout upload=section(root,"①  TAMBAH AUDIO","Upload MP3 dari HP atau impor USB/MicroSD. Semua MP3 otomatis tersedia pada pilihan Surat/Audio di menu Tartil dan Adzan.");
        uploadProgress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); uploadProgress.setMax(100); uploadProgress.setProgress(0); upload.addView(uploadProgress,new LinearLayout.LayoutParams(-1,dp(8)));
        // The chosen document comes back through the activity's `onActivityResult` with request
        // code 881.
        styled("＋  UPLOAD MP3 DARI HP",upload,0xff14865a).setOnClickListener(v -> { Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("audio/mpeg"); activity.startActivityForResult(i,881); });
        styled("▣  IMPOR DARI USB / MICROSD",upload,0xff426f85).setOnClickListener(v -> { Intent i=new Intent(activity,SettingsPageActivity.class); i.putExtra("host",host); i.putExtra("title","IMPORT AUDIO USB / MICROSD"); activity.startActivity(i); });
        TextView l=new TextView(activity); l.setText("②  PRATINJAU AUDIO"); l.setTextColor(0xff145c3b); l.setTextSize(15); l.setPadding(0,dp(12),0,dp(6)); upload.addView(l);
        // Starts with a placeholder item while `fileNames` is still empty. The bounds check keeps
        // a placeholder selection from touching `selectedFile`.
        filePicker=new Spinner(activity,null,android.R.attr.spinnerStyle,0); filePicker.setMinimumHeight(dp(50)); upload.addView(filePicker); filePicker.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"Memuat daftar audio..."})); filePicker.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){ public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id){ if(pos>=0&&pos<fileNames.size()) selectedFile=fileNames.get(pos); } public void onNothingSelected(android.widget.AdapterView<?> parent) {}});
        // Both buttons use weight 1 with zero width, so they split the row equally. "Stop" sends
        // an empty name.
        LinearLayout previewRow=new LinearLayout(activity); previewRow.setOrientation(LinearLayout.HORIZONTAL); upload.addView(previewRow); Button play=styled("▶  TEST AUDIO",previewRow,0xff168451); ((LinearLayout.LayoutParams)play.getLayoutParams()).width=0; ((LinearLayout.LayoutParams)play.getLayoutParams()).weight=1; ((LinearLayout.LayoutParams)play.getLayoutParams()).rightMargin=dp(6); play.setLayoutParams(play.getLayoutParams()); play.setOnClickListener(v -> { if(selectedFile.isEmpty()){Toast.makeText(activity,"Pilih atau upload MP3 terlebih dahulu",Toast.LENGTH_LONG).show();return;} task("Test Audio","POST","/api/mp3/action",action("play",selectedFile),null,false);}); Button stop=styled("■  STOP",previewRow,0xffb83b3b); ((LinearLayout.LayoutParams)stop.getLayoutParams()).width=0; ((LinearLayout.LayoutParams)stop.getLayoutParams()).weight=1; ((LinearLayout.LayoutParams)stop.getLayoutParams()).leftMargin=dp(6); stop.setLayoutParams(stop.getLayoutParams()); stop.setOnClickListener(v -> task("Stop Audio","POST","/api/mp3/action",action("stop",""),null,false));

        LinearLayout controls=section(root,"☷  PENGATURAN SUARA","Atur volume untuk test audio. Pengaturan Tartil/Adzan tetap dilakukan di menu masing-masing.");
        // Dragging updates the label continuously, but a request is sent only when the finger
        // lifts, once per drag.
        final TextView volLabel=new TextView(activity); volLabel.setText("Volume  "+currentVolume+"%"); volLabel.setTextSize(16); volLabel.setTypeface(null,android.graphics.Typeface.BOLD); volLabel.setTextColor(0xff145c3b); controls.addView(volLabel); volume=new SeekBar(activity); volume.setMax(100); volume.setProgress(currentVolume); controls.addView(volume); volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean u){currentVolume=p; volLabel.setText("Volume  "+p+"%");} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){task("Volume","POST","/api/mp3/action",action("volume",""),null,false);}});
        // The preset is read from the spinner only when Apply is pressed; changing the spinner
        // alone sends nothing.
        TextView pl=new TextView(activity); pl.setText("Preset Equalizer"); pl.setTextSize(16); pl.setTextColor(0xff145c3b); pl.setPadding(0,dp(8),0,dp(5)); controls.addView(pl); preset=new Spinner(activity,null,android.R.attr.spinnerStyle,0); String[] presets={"Normal","Bass","Vokal","Treble","Lembut"}; preset.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,presets)); controls.addView(preset); styled("✓  TERAPKAN EQUALIZER",controls,0xff16734d).setOnClickListener(v->{ currentPreset=presets[preset.getSelectedItemPosition()]; task("Equalizer","POST","/api/mp3/action",action("equalizer",""),null,false);});

        LinearLayout files=section(root,"③  DAFTAR MP3 TERSIMPAN","Semua audio dari HP dan USB. Hapus hanya jika benar-benar tidak digunakan oleh jadwal."); list=new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); files.addView(list); styled("↻  PERBARUI DAFTAR",files,0xff527f68).setOnClickListener(v->refresh());
        // The status line sits below the scroll area, so it stays visible. The first `refresh`
        // comes after `status` exists, because a failure reports through `message`.
        status=new TextView(activity); status.setText("Menghubungkan..."); status.setTextColor(0xff145c3b); status.setPadding(dp(16),dp(12),dp(16),dp(12)); page.addView(status); refresh();
    }

    /**
     * Fetches the list on a worker thread, then rebuilds the picker and rows on the UI thread.
     * Null entries are skipped in both loops, so rows line up with `fileNames`. The previous
     * selection is restored when its name is still present; otherwise `idx` is -1 and `Math.max`
     * falls back to the first name. Deleting asks for confirmation, then sends the request and
     * refreshes afterwards.
     */
    private void refresh(){ new Thread(() -> { try { JSONObject response=api("GET","/api/mp3/list",null,null); final JSONArray rows=response.getJSONArray("files"); final ArrayList<String> names=new ArrayList<>(); for(int k=0;k<rows.length();k++){JSONObject entry=rows.optJSONObject(k); if(entry!=null)names.add(entry.optString("name"));} activity.runOnUiThread(() -> { String before=selectedFile; fileNames.clear(); fileNames.addAll(names); list.removeAllViews(); String[] items=names.isEmpty()?new String[]{"Belum ada MP3"}:names.toArray(new String[0]); filePicker.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,items)); int idx=names.indexOf(before); if(idx>=0)filePicker.setSelection(idx); selectedFile=names.isEmpty()?"":names.get(Math.max(0,idx)); if(names.isEmpty()){TextView empty=new TextView(activity);empty.setText("Belum ada file audio. Tekan UPLOAD MP3 untuk menambahkan.");empty.setTextSize(14);empty.setTextColor(0xff657b6f);list.addView(empty);} for(int i=0;i<rows.length();i++){ JSONObject item=rows.optJSONObject(i); if(item==null)continue; final String name=item.optString("name"); LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(6),dp(5),0,dp(5)); list.addView(row); TextView text=new TextView(activity); text.setText("♫  "+name+"\n"+(item.optLong("bytes")/1024)+" KB"); text.setTextSize(14); text.setTextColor(0xff145c3b); row.addView(text,new LinearLayout.LayoutParams(0,-2,1)); Button play=button("▶ Test",row); play.setTextColor(0xff145c3b); play.setOnClickListener(v->{selectedFile=name;filePicker.setSelection(fileNames.indexOf(name));task("Test Audio","POST","/api/mp3/action",action("play",name),null,false);}); Button del=button("✕",row); del.setTextColor(0xffb83b3b); del.setOnClickListener(v->{new AlertDialog.Builder(activity).setTitle("Hapus Audio?").setMessage(name+"\n\nJika file sedang digunakan oleh Tartil atau Adzan, jadwal tersebut tidak bisa memutarnya.").setPositiveButton("Hapus",(d,w)->task("Hapus Audio","POST","/api/mp3/action",action("delete",name),null,true)).setNegativeButton("Batal",null).show();}); } status.setText(names.size()+" file audio tersedia"); }); } catch(Exception e) { message("Gagal membaca daftar: "+e.getMessage()); } }).start(); }
    /**
     * Builds a server-side name from the display name. For example, "My Song (1).MP3" loses its
     * extension and becomes "My_Song__1_.mp3"; bases are cut to 60 characters. If the query fails
     * or yields an empty base, the name stays "audio_<millis>.mp3".
     */
    public void upload(Uri uri){ if(uri==null)return; String name="audio_"+System.currentTimeMillis()+".mp3"; try(Cursor cur=activity.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){ if(cur!=null&&cur.moveToFirst()){ String old=cur.getString(0); long size=cur.getLong(1); if(size>200L*1024*1024){message("File maksimal 200 MB");return;} String base=old.replaceAll("(?i)\\.mp3$","").replaceAll("[^A-Za-z0-9_-]","_"); if(base.length()>60)base=base.substring(0,60); if(!base.isEmpty())name=base+".mp3";}}catch(Exception ignored){} task("Upload "+name,"POST","/api/mp3/upload?name="+Uri.encode(name),null,uri,true);}
}
