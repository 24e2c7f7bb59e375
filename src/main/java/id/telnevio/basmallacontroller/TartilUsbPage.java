/*
 * Builds, inside a host activity, a screen that imports MP3 files found by the device at host into
 * a shared audio library and test-plays them, all through JSON calls to port 8765. request
 * performs one blocking HTTP exchange, and async runs it on a new thread, updating the status line
 * and passing the reply to a callback on the UI thread. open must run first, since it creates the
 * views every other method writes to. checked carries ticked ids from scanSources to
 * importSelected, and selected carries a tapped name from loadLibrary to sendAudioAction.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TartilUsbPage
{
 /**
  * request reads the pin from p on every call. checked holds the source ids ticked since the last
  * scan, in tick order.
  */
 private final Activity activity; private final String host; private final SharedPreferences p; private final ArrayList<String> checked=new ArrayList<>();
 /**
  * These views are created in open; selected stays empty until a library row is tapped.
  */
 private LinearLayout body, sourceList, libraryList; private TextView status, selectedInfo; private Spinner destinations; private String selected="";
 private final String[] keys={"tartil_subuh","tartil_dzuhur","tartil_ashar","tartil_maghrib","tartil_isya","tartil_jumat","adzan_subuh","adzan_dzuhur","adzan_ashar","adzan_maghrib","adzan_isya"};
 private final String[] labels={"Tartil Subuh","Tartil Dzuhur","Tartil Ashar","Tartil Maghrib","Tartil Isya","Tartil Jumat (khusus)","Adzan Subuh","Adzan Dzuhur","Adzan Ashar","Adzan Maghrib","Adzan Isya"};
 public TartilUsbPage(Activity activity,String host){this.activity=activity;this.host=host;p=activity.getSharedPreferences("controller_pair",Activity.MODE_PRIVATE);}
 private int dp(int v){return(int)(v*activity.getResources().getDisplayMetrics().density+.5f);} private GradientDrawable bg(int c){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(16));return d;}
 private TextView text(String s,int sp,boolean bold){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(bold?0xff145c3b:0xff60796c);if(bold)t.setTypeface(null,Typeface.BOLD);return t;}
 /**
  * Appends the new card to body, so body must already exist, and returns it so callers can add
  * buttons and lists under the title and description.
  */
 private LinearLayout card(String title,String desc){LinearLayout c=new LinearLayout(activity);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(dp(17),dp(17),dp(17),dp(17));c.setBackground(bg(0xffffffff));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(14);body.addView(c,lp);c.addView(text(title,17,true));TextView t=text(desc,12,false);t.setPadding(0,dp(7),0,dp(14));c.addView(t);return c;}
 /**
  * Each button spans its parent at 50 dp high and is returned so callers can recolour it or, as in
  * the play and stop row, make it a weighted half.
  */
 private Button button(LinearLayout parent,String s,Runnable r){Button b=new Button(activity);b.setText(s);b.setAllCaps(false);b.setTextColor(0xffffffff);b.setBackground(bg(0xff14865a));b.setTextSize(14);b.setTypeface(null,Typeface.BOLD);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(50));lp.topMargin=dp(5);lp.bottomMargin=dp(5);parent.addView(b,lp);b.setOnClickListener(v->r.run());return b;}
 /**
  * A payload switches the call to a JSON body whose declared length is its count of UTF-8 bytes,
  * not characters, as fixed-length streaming requires. Connect and read timeouts are 5 and 12
  * seconds.
  */
 private JSONObject request(String method,String path,JSONObject payload)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765"+path).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(12000);c.setRequestMethod(method);c.setRequestProperty("X-Basmalla-Pin",p.getString("pin",""));try{if(payload!=null){byte[]b=payload.toString().getBytes("UTF-8");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}}
 // Codes of 400 and above read the error stream, and a null stream fails as "HTTP code". The
 // 2,000,000-byte cap is checked after each 2048-byte chunk, so up to 2,002,048 bytes can be
 // buffered before it throws. Success needs both a code under 400 and "ok": true, so a 200 reply
 // of {"ok":false,"error":"x"} throws "x"; disconnect runs on every path.
 int code=c.getResponseCode();InputStream in=code>=400?c.getErrorStream():c.getInputStream();if(in==null)throw new IOException("HTTP "+code);ByteArrayOutputStream bo=new ByteArrayOutputStream();try(InputStream x=in){byte[]buf=new byte[2048];int n;while((n=x.read(buf))!=-1){bo.write(buf,0,n);if(bo.size()>2000000)throw new IOException("Respons terlalu besar");}}JSONObject o=new JSONObject(bo.toString("UTF-8"));if(code>=400||!o.optBoolean("ok",false))throw new IOException(o.optString("error","HTTP "+code));return o;}finally{c.disconnect();}}
 /**
  * Progress text is set at once on the calling thread. On success the status takes the reply's
  * "message" or the progress plus " berhasil" before ok runs, so a callback's own setStatus wins;
  * any exception shows "Gagal: " with its message and a dialog. Calls are not queued, so
  * overlapping requests can finish in any order.
  */
 private void async(String progress,String method,String path,JSONObject payload,Consumer<JSONObject> ok){setStatus(progress+"...");new Thread(()->{try{JSONObject r=request(method,path,payload);activity.runOnUiThread(()->{setStatus(r.optString("message",progress+" berhasil"));if(ok!=null)ok.accept(r);});}catch(Exception e){activity.runOnUiThread(()->{setStatus("Gagal: "+e.getMessage());new AlertDialog.Builder(activity).setTitle("Basmalla TV").setMessage(e.getMessage()).setPositiveButton("OK",null).show();});}}).start();}
 private void setStatus(String s){if(status!=null)status.setText(s);} 
 /**
  * Weight 1 lets the scroll area fill the space between the header and the status line added at
  * the end of open.
  */
 public void open(){LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);AppBackground.apply(root);activity.setContentView(root);TextView head=text("‹   PUSTAKA AUDIO USB",20,true);head.setTextColor(0xffffffff);head.setBackgroundColor(0xff145c3b);head.setPadding(dp(18),dp(16),dp(12),dp(16));root.addView(head);head.setOnClickListener(v->activity.finish());ScrollView scroll=new ScrollView(activity);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(14),dp(12),dp(14),dp(14));scroll.addView(body);
   LinearLayout importCard=card("①  IMPOR MP3 DARI USB / MICROSD","Hubungkan USB atau microSD ke STB. Pindai, pilih file MP3, lalu impor ke Pustaka Audio bersama.");
   // The picker call sends no payload and has no callback; only the status line reports its reply.
   button(importCard,"⌕  1. DETEKSI FILE MP3",this::scanSources);sourceList=new LinearLayout(activity);sourceList.setOrientation(LinearLayout.VERTICAL);importCard.addView(sourceList);button(importCard,"↓  2. IMPOR FILE TERPILIH",this::importSelected);button(importCard,"▣  PILIH FILE DI LAYAR TV",()->async("Membuka pemilih","POST","/api/tartil/picker",null,null)).setBackground(bg(0xff426f85));
   // Stop sends only the action, so unlike play it works with nothing selected. Both halves get
   // width 0 and weight 1, splitting the row evenly with a 10 dp gap made of the two 5 dp margins.
   LinearLayout libraryCard=card("②  FILE MP3 TERSIMPAN","File dari HP dan USB/MicroSD disatukan. Pilih audio langsung pada menu Tartil Sebelum Adzan, Tartil Jumat, Tartil Terjadwal, atau Auto Adzan.");selectedInfo=text("Pilih MP3 untuk mendengarkan pratinjau",14,false);libraryCard.addView(selectedInfo);libraryList=new LinearLayout(activity);libraryList.setOrientation(LinearLayout.VERTICAL);libraryCard.addView(libraryList);button(libraryCard,"↻  PERBARUI DAFTAR MP3",this::loadLibrary).setBackground(bg(0xff426f85));LinearLayout act=new LinearLayout(activity);act.setOrientation(LinearLayout.HORIZONTAL);libraryCard.addView(act);Button play=button(act,"▶  TEST AUDIO",()->sendAudioAction("play"));LinearLayout.LayoutParams pp=(LinearLayout.LayoutParams)play.getLayoutParams();pp.width=0;pp.weight=1;pp.rightMargin=dp(5);play.setLayoutParams(pp);Button stop=button(act,"■  STOP",()->{JSONObject q=new JSONObject();try{q.put("action","stop");}catch(Exception e){} async("Stop audio","POST","/api/tartil/action",q,null);});LinearLayout.LayoutParams sp=(LinearLayout.LayoutParams)stop.getLayoutParams();sp.width=0;sp.weight=1;sp.leftMargin=dp(5);stop.setLayoutParams(sp);stop.setBackground(bg(0xff426f85));
   // status is added to root after the scroll view, so it stays at the bottom; loadLibrary runs
   // last because its callback writes to libraryList and selectedInfo.
   status=text("Menghubungkan ke Basmalla TV...",13,false);status.setPadding(dp(12),dp(12),dp(12),dp(12));root.addView(status);loadLibrary();}
  private void sendAudioAction(String action){if(selected.isEmpty()){setStatus("Pilih file dari pustaka dulu");return;}JSONObject q=new JSONObject();try{q.put("action",action);q.put("name",selected);}catch(Exception e){}async("Test Audio","POST","/api/tartil/action",q,null);}
  /**
   * An empty or missing "files" array clears selected, so play is then refused. Entries without a
   * name are skipped, and size shows as whole KB by integer division: 1536 bytes show as 1 KB,
   * anything under 1024 as 0 KB.
   */
  private void loadLibrary(){async("Membaca pustaka","GET","/api/tartil/library",null,r->{libraryList.removeAllViews();JSONArray files=r.optJSONArray("files");if(files==null||files.length()==0){libraryList.addView(text("Pustaka kosong. Gunakan DETEKSI FILE USB / MICROSD di atas.",13,false));selected="";selectedInfo.setText("Belum ada file yang dipilih");return;}for(int i=0;i<files.length();i++){JSONObject f=files.optJSONObject(i);if(f==null)continue;String n=f.optString("name","");if(n.isEmpty())continue;Button b=new Button(activity);b.setAllCaps(false);b.setText("♫  "+n+"   ·   "+(f.optLong("bytes")/1024)+" KB");b.setTextColor(0xff145c3b);b.setAllCaps(false);b.setTextSize(13);b.setBackground(bg(0xffe8f3ed));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(4);lp.bottomMargin=dp(4);libraryList.addView(b,lp);b.setOnClickListener(v->{selected=n;selectedInfo.setText("File dipilih: "+n);setStatus("File dipilih untuk test: "+n);});}});}
 /**
  * Clearing checked along with the old checkboxes keeps ids from an earlier scan out of the next
  * import. Entries without an id are skipped, and the listener adds an id once when ticked and
  * removes it when unticked.
  */
 private void scanSources(){async("Memindai USB","GET","/api/tartil/sources",null,r->{sourceList.removeAllViews();checked.clear();JSONArray files=r.optJSONArray("files");if(files==null||files.length()==0){sourceList.addView(text(r.optString("message","Tidak ditemukan file MP3"),13,false));return;}for(int i=0;i<files.length();i++){JSONObject o=files.optJSONObject(i);if(o==null)continue;String id=o.optString("id",""),name=o.optString("name","");if(id.isEmpty())continue;CheckBox cb=new CheckBox(activity);cb.setText(name);cb.setTextColor(0xff145c3b);sourceList.addView(cb);cb.setOnCheckedChangeListener((v,ok)->{if(ok&&!checked.contains(id))checked.add(id);else if(!ok)checked.remove(id);});}});}
 /**
  * Sends the ticked ids in tick order; after the copy request succeeds, readStatus checks whether
  * the work is still running.
  */
 private void importSelected(){if(checked.isEmpty()){setStatus("Centang file MP3 hasil deteksi USB terlebih dahulu");return;}JSONObject q=new JSONObject();try{JSONArray ids=new JSONArray();for(String id:checked)ids.put(id);q.put("ids",ids);}catch(Exception e){}async("Menyalin audio","POST","/api/tartil/import",q,r->readStatus());}
 /**
  * Checks progress once, without polling: while busy it appends a hint to the message, and once
  * not busy it reloads the library.
  */
 private void readStatus(){async("Memeriksa progres","GET","/api/tartil/status",null,r->{boolean busy=r.optBoolean("busy",false);setStatus(r.optString("message","")+(busy?" (masih diproses di TV; tekan PERBARUI PUSTAKA setelah selesai)":""));if(!busy)loadLibrary();});}
}
