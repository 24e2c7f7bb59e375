/*
 * Builds a native settings screen for one menu of a networked display, fills it from a JSON config
 * fetched over HTTP, and posts the edited values back. open() starts a background GET, and on
 * success build() runs on the UI thread and switches on the menu title. The helpers it calls
 * register EditTexts in fields, Spinners in choices and audio checkboxes in audioSwitches, and
 * each section() call redirects form so later rows land in the newest card. On save,
 * collectSettings() reads only the controls registered for this menu, validates them and builds a
 * partial JSON object, which a single-thread queue posts before the sent keys are merged into
 * config. Location lookups, MP3 previews and buzzer commands run on their own threads and return
 * to the UI thread for view changes.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Editor pengaturan native. */
public final class SettingsEditor {
    /**
     * host is inserted into every request URL on port 8765. title selects which branch of build()
     * runs, and choice() and section() also compare it to change their styling and where section
     * cards are attached.
     */
    private final String host, title;
    /**
     * Private preferences file whose "pin" entry is sent as the PIN header on every request. The
     * retry button in load()'s error dialog removes it before reopening, so the next request goes
     * out with an empty PIN.
     */
    private final SharedPreferences prefs;
    /**
     * Index 0 is Ahad and 6 is Sabtu. renderSchedule uses the same indexing for scheduledDays and
     * scheduledDayEnabled, so all three arrays must stay aligned.
     */
    private final String[] weekDays = {"Ahad","Senin","Selasa","Rabu","Kamis","Jumat","Sabtu"};

/**
 * Maps a settings key to its EditText, including hidden 1x1 EditTexts that hold picker results.
 * put() replaces an earlier entry with the same key, and insertion order decides the order in
 * which collectSettings' generic loop copies fields. build() clears it before each rebuild.
 */
private final LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
/**
 * A single worker thread, so POSTs from repeated save presses run one after another in press order
 * and never overlap.
 */
private final ExecutorService saveQueue = Executors.newSingleThreadExecutor();

/**
 * The container that add(), choice() and the other row helpers append to. section() replaces it
 * with each new card, and the HARI BESAR branch temporarily points it at customRows and then
 * restores it.
 */
private LinearLayout form;
/**
 * The outer form created in build(). The ScrollView wraps this view, and for the Iqomah, Jadwal
 * Sholat, LAYOUT and Tampilan titles every section card is attached here as a sibling instead of
 * inside the previous card.
 */
private LinearLayout sectionRoot;
private Activity activity;
/**
 * The JSON most recently loaded from the host. Builders read initial values from it,
 * collectSettings copies untouched sub-objects from it, and save() merges the sent keys into it
 * after the host confirms.
 */
private JSONObject config;
/**
 * Created only in the Lokasi menu. readGps() writes progress and the accuracy, time and provider
 * of the accepted fix into it.
 */
private TextView gpsStatus;
/**
 * Set only by the HARI BESAR branch. collectSettings treats a non-null value as the signal to emit
 * holidayCustom, and an unchecked box forces every rendered custom holiday to inactive.
 */
private CheckBox holidayCustomMaster;
/**
 * Assigned in the LAYOUT/Tampilan branch after layoutChoices() has created the layout cards, so
 * the card click handler null-checks it. build() resets it to null so a previous menu's runnable
 * cannot run.
 */
private Runnable layout3VisibilityUpdate;
private LinearLayout locationControls;
/**
 * Free-text inputs for the region search. findRegion() joins them into one geocoder query. They
 * are not registered in fields, so they are never sent to the host.
 */
private EditText regionProvince,regionCity,regionDistrict;
/**
 * locationCity and locationAddress are cleared when a lookup starts and filled from the geocoder
 * result. collectSettings sends them as they stand at save time.
 */
private String locationMode="gps",locationCity="",locationAddress="";
/**
 * Time-zone hour worked out from the last location lookup. collectSettings uses it to overwrite tz
 * when it is between 7 and 9.
 */
private int locationTz=7;
/**
 * True from the start of resolveLocation() until its result or its 15-second timeout is applied.
 * While it is true, collectSettings refuses to save so that half-updated location data is not
 * posted.
 */
private volatile boolean resolvingLocation=false;
/**
 * True while readGps() waits for a fresh fix. It is cleared when a fix arrives, after the
 * 30-second timeout, or when the request fails, and save is blocked until then.
 */
private boolean gpsSearching=false;
/**
 * Generation counter for location lookups. Each resolveLocation() call takes the incremented value
 * as its token, and the timeout increments it again, so a geocoder result that arrives late or
 * belongs to an older lookup is dropped.
 */
private int locationGeneration=0;
private String timeMode="internet";
/**
 * Epoch milliseconds assembled from the manual date and time pickers in the Waktu menu.
 * collectSettings sends it as clockEpochMs only when the clock mode is manual.
 */
private long manualEpoch=System.currentTimeMillis();
/**
 * Maps a settings key to its Spinner. selected() turns the spinner position into a value by
 * indexing a values array, so every reader must pass an array in the same order as the one used to
 * build the spinner.
 */
private final LinkedHashMap<String, Spinner> choices = new LinkedHashMap<>();
/**
 * One JSONArray per weekday, indexed like weekDays, each holding up to five schedule item objects.
 * The views edit these item objects in place, and collectSettings sends the whole structure. It
 * stays null unless scheduledUI() has run.
 */
private JSONArray scheduledDays;
/**
 * Per-weekday ON flags for scheduled tartil. The day checkboxes write into this array directly, so
 * the flags survive renderSchedule() rebuilding the views.
 */
private boolean[] scheduledDayEnabled=new boolean[7];
/**
 * Global enabled flag from the loaded config. It only supplies the fallback for per-day flags when
 * the config has no dayEnabled array.
 */
private boolean scheduleEnabled=false;
/**
 * Container that renderSchedule() empties and refills on every add, delete or first build.
 */
private LinearLayout scheduleList;
    /**
     * Prayer names in index order 0 to 4. The index matches positions in the config's audio rows,
     * offsets and fixed arrays and the numeric suffix of keys such as iqomah2 or offset4.
     */
    private final String[] prayers={"Subuh","Dzuhur","Ashar","Maghrib","Isya"};
    /**
     * ON checkboxes of the audio menus, keyed adzan0 to adzan4, tartil0 to tartil4, fridayAdzan or
     * fridayTartil. Any entry makes collectSettings rebuild and send the audio object.
     */
    private final LinkedHashMap<String, CheckBox> audioSwitches=new LinkedHashMap<>();
    /**
     * Minute spinners keyed before0 to before4 or fridayBefore, plus file spinners on rows that
     * have no minute key. A minute spinner's position equals the minute count because its values
     * start at 0.
     */
    private final LinkedHashMap<String, Spinner> audioSelections=new LinkedHashMap<>();
    /**
     * File-name stems used only by audioSpinner() to build its five fixed labels.
     */
    private final String[] audioFileNames={"Subuh","Dzuhur","Ashar","Maghrib","Isya"};
    /**
     * Sorted MP3 catalog. A background thread assigns a new array to this field before the screen
     * is built, and the UI thread reads it. Catalog spinners put a placeholder at position 0, so
     * position p above 0 refers to tartilFiles[p-1].
     */
    private volatile String[] tartilFiles=new String[0];
    /**
     * Every catalog spinner keyed by its file key, for example adzanFile2 or scheduled_3_1.
     * tartilSelected() reads the chosen file through this map, and a spinner rebuilt under the
     * same key replaces the old entry.
     */
    private final LinkedHashMap<String, Spinner> tartilCatalogSelections=new LinkedHashMap<>();

    /**
     * COLORS and COLOR_LABELS are parallel arrays: the value at an index is sent to the host and
     * the label at the same index is shown. Reordering one array without the other would save a
     * different colour than the user picked.
     */
    private static final String[] COLORS={"default","gold","white","green","yellow","blue","red","black"};
    private static final String[] COLOR_LABELS={"Emas bawaan","Emas","Putih","Hijau","Kuning","Biru","Merah","Hitam"};
    /**
     * FONTS and FONT_LABELS follow the same index pairing as the colour arrays.
     */
    private static final String[] FONTS={"default","sans","serif","condensed","monospace"};
    private static final String[] FONT_LABELS={"Basmalla bawaan","Modern","Klasik","Condensed","Digital"};
    /**
     * Takes the hosting Activity, the device address and the menu title. Nothing is built until
     * open() is called.
     */
    public SettingsEditor(Activity a, String host, String title){
        activity=a; this.host=host; this.title=title;
        prefs=a.getSharedPreferences("controller_pair",Activity.MODE_PRIVATE);
    }
    /**
     * Posts the toast to the UI thread, so background threads can call it directly.
     */
    private void toast(final String msg){ activity.runOnUiThread(()->Toast.makeText(activity,msg,Toast.LENGTH_LONG).show()); }

    /**
     * Sends one request to the config endpoint on the calling thread, with 4.5 s connect and 5 s
     * read timeouts and the stored PIN header. The reply is read from the normal stream for codes
     * below 400 and from the error stream otherwise, and is always parsed as JSON. Status 400 or
     * above throws with the server's "error" text or "HTTP <code>", and a POST also throws unless
     * the reply has ok true. A non-JSON body throws a JSONException. Callers run it off the UI
     * thread.
     */
    private JSONObject request(String method, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":8765/api/config").openConnection();
        c.setConnectTimeout(4500); c.setReadTimeout(5000); c.setRequestMethod(method);
        c.setRequestProperty("X-Basmalla-Pin", prefs.getString("pin", ""));
        if (body != null) {
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length is the UTF-8 byte count, not the character count, so text with
            // multibyte characters such as Indonesian names with accents is streamed with the
            // correct length.
            byte[] bytes = body.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
        }
        int code = c.getResponseCode();
        // Using the error stream for failures lets the server's JSON error message be read and
        // shown instead of only the status code.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[2048]; int n;
        // The size check runs after each chunk of up to 2048 bytes, so a body up to 200000 bytes
        // is accepted and a larger one fails as soon as a chunk pushes the total past the limit.
        while ((n = in.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 200000) throw new IOException("Respons terlalu besar"); }
        c.disconnect(); JSONObject j = new JSONObject(out.toString("UTF-8"));
        if (code >= 400) throw new IOException(j.optString("error", "HTTP " + code));
        // The host must confirm a write with ok true. A 200 reply without that flag is still
        // reported to the user as a failure.
        if (method.equals("POST") && !j.optBoolean("ok", false)) throw new IOException("Basmalla TV belum mengonfirmasi pengaturan");
        return j;
    }
    /**
     * The only public entry point. Calling it again, as the retry button does, refetches the
     * config and rebuilds the whole screen.
     */
    public void open(){ load(); }
    /**
     * Fetches the config on a new thread. For the four audio titles it also refreshes the MP3
     * catalog before handing off, so catalogSpinner() sees the list when build() runs. Any failure
     * in either request shows a dialog whose retry button clears the stored PIN and calls open()
     * again.
     */
    private void load(){
        new Thread(()->{ try{ final JSONObject j=request("GET",null); if(title.equals("AUTO ADZAN")||title.equals("TARTIL SEBELUM ADZAN")||title.equals("TARTIL JUM'AT")||title.equals("TARTIL TERJADWAL")) refreshTartilCatalog(); activity.runOnUiThread(()->build(j));}
            catch(Exception e){ activity.runOnUiThread(()->new AlertDialog.Builder(activity).setTitle("Koneksi gagal").setMessage(e.getMessage()).setPositiveButton("Ulangi PIN",(d,i)->{prefs.edit().remove("pin").apply();open();}).setNegativeButton("Tutup",null).show()); }
        }).start();
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, at density 2.75, dp(12) is 12 ×
     * 2.75 + 0.5 = 33.5, truncated to 33.
     */
    private int dp(int v){ return (int)(v*activity.getResources().getDisplayMetrics().density+.5f); }
    /**
     * Rounded solid background used for cards, inputs and buttons. The radius is given in dp.
     */
    private GradientDrawable bg(int c,int r){ GradientDrawable g=new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }
    private TextView text(String s,int sp,int color,boolean bold){ TextView v=new TextView(activity); v.setText(s); v.setTextSize(sp); v.setTextColor(color); if(bold)v.setTypeface(null,Typeface.BOLD); return v; }
    private void pad(LinearLayout l,int x,int y){l.setPadding(dp(x),dp(y),dp(x),dp(y));}
    /**
     * Adds a labelled EditText row to the current form and registers it in fields under key,
     * replacing any earlier entry. Only ticker keys and "report" are multi-line. Callers use the
     * returned EditText to set input types, length filters or the disabled state.
     */
    private EditText add(String key,String label,String value){
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0,dp(7),0,dp(7));
        row.addView(text(label,13,0xff264e3e,true));
        EditText e=new EditText(activity); e.setSingleLine(!key.startsWith("ticker") && !key.equals("report")); e.setText(value); e.setTextSize(15); e.setTextColor(0xff1a3027); e.setSelectAllOnFocus(false);
        e.setPadding(dp(14),dp(9),dp(14),dp(9)); e.setBackground(bg(0xfff2f7f4,12));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(6); row.addView(e,p); form.addView(row,new LinearLayout.LayoutParams(-1,-2));
        fields.put(key,e); return e;
    }
    /**
     * Adds a label plus a dialog-mode Spinner that shows labels and matches the saved value
     * against values without regard to case. A saved value missing from the list falls back to
     * position 0: values {"7","8","9"} with selected "10" shows the first entry, and saving would
     * then send "7". The Iqomah title gets white card styling with extra padding.
     */
    private void choice(String key,String label,String[] values,String[] labels,String selected){
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        boolean iqomahInline=title.equals("Iqomah");
        row.setPadding(iqomahInline?dp(12):0,dp(iqomahInline?10:7),iqomahInline?dp(8):0,dp(iqomahInline?10:7));
        if(iqomahInline)row.setBackground(bg(0xffffffff,12));
        TextView tv=text(label,13,0xff264e3e,true); tv.setSingleLine(false); tv.setMaxLines(2); row.addView(tv,new LinearLayout.LayoutParams(0,-2,1));
        Spinner s=new Spinner(activity, null, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG); s.setPrompt(label);
        // The adapter keeps the collapsed view compact and single-line, while dropdown rows get
        // larger text and at least 56 dp of height so they are easy to tap in the dialog.
        s.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){
            @Override public View getView(int position,View convertView,android.view.ViewGroup parent){
                TextView view=(TextView)super.getView(position,convertView,parent);
                view.setTextSize(15); view.setTextColor(0xff264e3e); view.setSingleLine(true);
                view.setPadding(dp(8),dp(9),dp(6),dp(9)); return view;
            }
            @Override public View getDropDownView(int position,View convertView,android.view.ViewGroup parent){
                TextView view=(TextView)super.getDropDownView(position,convertView,parent);
                view.setTextSize(20); view.setTextColor(0xff183d2c); view.setMinHeight(dp(56)); view.setGravity(Gravity.CENTER_VERTICAL);
                view.setPadding(dp(18),dp(12),dp(18),dp(12)); return view;
            }
        });
        // The first case-insensitive match wins. With no match, select stays 0.
        int select=0; for(int i=0;i<values.length;i++) if(values[i].equalsIgnoreCase(selected)){select=i;break;} s.setSelection(select);
        // On the Iqomah page each row becomes a separate card with a bottom margin. Other titles
        // add the row with default layout params.
        row.addView(s,new LinearLayout.LayoutParams(dp(145),dp(46))); if(iqomahInline){
            LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(-1,-2); cardParams.bottomMargin=dp(8); form.addView(row,cardParams);
        } else form.addView(row); choices.put(key,s);
    }
    /**
     * 61 strings from -30 to 30, where index i holds i − 30: index 0 is "-30" and index 30 is "0".
     * collectSettings uses it to read the offset spinners, which the Jadwal Sholat branch builds
     * with the same order.
     */
    private String[] minuteValues(){ String[] out=new String[61]; for(int i=0;i<out.length;i++) out[i]=String.valueOf(i-30); return out; }
    /**
     * Stores an optional HH:MM in a hidden EditText registered under key, which is what
     * collectSettings reads. The visible button shows the time or "Otomatis" when the value is
     * empty. Reset clears the value to empty, which validFixedTime() accepts.
     */
    private void fixedTimeChoice(String key,String label,String initial){
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(6),0,dp(6));
        TextView tv=text(label,13,0xff264e3e,true); tv.setSingleLine(false); tv.setMaxLines(2); row.addView(tv,new LinearLayout.LayoutParams(0,-2,1));
        EditText value=new EditText(activity); value.setText(initial); value.setVisibility(View.GONE); form.addView(value,new LinearLayout.LayoutParams(1,1)); fields.put(key,value);
        Button picker=new Button(activity); picker.setAllCaps(false); picker.setText(initial.isEmpty()?"Otomatis":initial); row.addView(picker,new LinearLayout.LayoutParams(dp(115),dp(48)));
        // The picker opens at the stored time only when it is exactly two digits, a colon and two
        // digits. Anything else, such as "4:30" or empty, opens at the 04:30 default.
        picker.setOnClickListener(v->{ String now=value.getText().toString(); int h=4,m=30; if(now.matches("[0-9]{2}:[0-9]{2}")){h=Integer.parseInt(now.substring(0,2));m=Integer.parseInt(now.substring(3));}
            // The 24-hour picker's result is formatted with zero padding in Locale.US so it always
            // matches the HH:MM pattern checked at save, for example 7 and 5 become "07:05".
            new TimePickerDialog(activity,(tp,hour,minute)->{ String time=String.format(java.util.Locale.US,"%02d:%02d",hour,minute); value.setText(time); picker.setText(time); },h,m,true).show(); });
        Button reset=new Button(activity); reset.setAllCaps(false); reset.setText("Reset"); row.addView(reset,new LinearLayout.LayoutParams(dp(75),dp(48)));
        reset.setOnClickListener(v->{ value.setText(""); picker.setText("Otomatis"); }); form.addView(row);
    }

    /**
     * Posts a buzzer command on a new thread. "test" also carries the buzzer configuration built
     * from the current spinners, so an unsaved setup can be heard. Any status other than 200
     * becomes "HTTP <code>", and every outcome is reported by toast.
     */
    private void buzzerAction(String action){
        new Thread(()->{try{ JSONObject body=new JSONObject().put("action",action); if(action.equals("test"))body.put("config",currentBuzzer());
            byte[] bytes=body.toString().getBytes("UTF-8"); HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765/api/buzzer/action").openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(4500); c.setReadTimeout(5000); c.setRequestProperty("X-Basmalla-Pin",prefs.getString("pin","")); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); c.setDoOutput(true); try(OutputStream out=c.getOutputStream()){out.write(bytes);} int code=c.getResponseCode(); c.disconnect(); if(code!=200) throw new IOException("HTTP "+code); toast(action.equals("test")?"Perintah TEST BUZZER dikirim":"Buzzer dihentikan");
        }catch(Exception e){toast("Gagal: "+e.getMessage());}}).start();
    }
    /**
     * Starts from a copy of the saved buzzer object, made through a string round-trip so unknown
     * keys are kept, then overwrites type, volume, counts and timings from the spinners and forces
     * finish to 0. For example, volume position 14 maps to percentValues()[14] = "70", giving 70.
     * The value arrays repeat those used in buzzerUI(), so they must change together.
     */
    private JSONObject currentBuzzer() throws Exception{ JSONObject b=new JSONObject(config.optJSONObject("buzzer")==null?"{}":config.getJSONObject("buzzer").toString());
        b.put("type",selected("buzzType",new String[]{"bell","standard","high","low"})); b.put("volume",Integer.parseInt(selected("buzzVolume",percentValues()))); b.put("adzan",Integer.parseInt(selected("buzzAdzan",new String[]{"0","1","2","3","4","5","6","7","8","9","10"}))); b.put("last",Integer.parseInt(selected("buzzLast",new String[]{"0","1","2","3","4","5"}))); b.put("on",Integer.parseInt(selected("buzzOn",new String[]{"500","1000","2000"}))); b.put("off",Integer.parseInt(selected("buzzOff",new String[]{"500","1000","2000"}))); b.put("finish",0); int volume=b.getInt("volume"); if(volume<0||volume>100) throw new IllegalArgumentException("Volume 0–100"); return b; }
    /**
     * 21 steps from 0 to 100 in fives. Index i holds i × 5, so index 20 is "100".
     */
    private String[] percentValues(){ String[] out=new String[21]; for(int i=0;i<out.length;i++) out[i]=String.valueOf(i*5); return out; }

    /**
     * Puts two labelled spinners side by side in one row. Each half is registered in choices under
     * its own key.
     */
    private void pairChoice(String leftKey,String leftLabel,String[] leftValues,String[] leftLabels,String left,String rightKey,String rightLabel,String[] rightValues,String[] rightLabels,String right){
        LinearLayout pair=new LinearLayout(activity); pair.setOrientation(LinearLayout.HORIZONTAL); pair.setPadding(0,dp(5),0,dp(5));
        addPairCell(pair,leftKey,leftLabel,leftValues,leftLabels,left,false);addPairCell(pair,rightKey,rightLabel,rightValues,rightLabels,right,true);
        form.addView(pair,new LinearLayout.LayoutParams(-1,-2));
    }
    /**
     * Builds one half of a pair. The match here is case-sensitive, and without a match the spinner
     * stays at its default first position.
     */
    private void addPairCell(LinearLayout pair,String key,String label,String[] values,String[] labels,String selected,boolean space){
        LinearLayout cell=new LinearLayout(activity); cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dp(10),dp(9),dp(10),dp(9)); cell.setBackground(bg(0xfff1f7f3,10));
        TextView name=text(label,12,0xff23583d,true); name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END); cell.addView(name);
        Spinner s=new Spinner(activity, null, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG); s.setPrompt(label);
        s.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){
            @Override public View getView(int position,View convertView,android.view.ViewGroup parent){
                TextView view=(TextView)super.getView(position,convertView,parent); view.setTextSize(14); view.setSingleLine(true); view.setTextColor(0xff145c3b); return view;
            }
            @Override public View getDropDownView(int position,View convertView,android.view.ViewGroup parent){
                TextView view=(TextView)super.getDropDownView(position,convertView,parent); view.setTextSize(20); view.setMinHeight(dp(56));
                view.setPadding(dp(18),dp(12),dp(18),dp(12)); return view;
            }
        });
        for(int i=0;i<values.length;i++) if(values[i].equals(selected)){s.setSelection(i);break;}
        cell.addView(s,new LinearLayout.LayoutParams(-1,dp(46))); choices.put(key,s);
        // Only the right-hand cell gets a left margin, so the two equal-weight cells have a 9 dp
        // gap between them.
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,-2,1); if(space)cp.leftMargin=dp(9); pair.addView(cell,cp);
    }

    /**
     * Inclusive range as strings. range(1,30) has 30 entries "1" to "30", and range(0,60) has 61.
     * An entry's position is value − from.
     */
    private String[] range(int from,int to){ String[] out=new String[to-from+1]; for(int i=from;i<=to;i++) out[i-from]=String.valueOf(i); return out; }

    /**
     * Builds display labels parallel to values, for example {"0","5"} with " kali" gives {"0
     * kali","5 kali"}.
     */
    private String[] suffixedValues(String[] values,String suffix){ String[] out=new String[values.length]; for(int i=0;i<values.length;i++) out[i]=values[i]+suffix; return out; }
    /**
     * Adds the buzzer card. Missing config values default to type low, volume 100, 5 rings at
     * adzan, 5 at the end of iqomah, and 1000 ms on and off. A stored value outside a list, such
     * as volume 73, shows the first entry, so saving would send 0.
     */
    private void buzzerUI(){ JSONObject bCfg=config.optJSONObject("buzzer"); if(bCfg==null)bCfg=new JSONObject(); section("5. PENGATURAN BUZZER","Pengaturan suara dan pola buzzer"); String[] pattern={"bell","standard","high","low"},patternLabels={"Bell Digital","Beep Standar","Beep Tinggi","Beep Rendah"}; String[] volume=percentValues(); choice("buzzType","Jenis Suara",pattern,patternLabels,bCfg.optString("type","low")); choice("buzzVolume","Volume",volume,suffixedValues(volume,"%"),String.valueOf(bCfg.optInt("volume",100))); String[] tenTimes=range(0,10),fiveTimes=range(0,5); choice("buzzAdzan","Buzzer Masuk Adzan",tenTimes,suffixedValues(tenTimes," kali"),String.valueOf(bCfg.optInt("adzan",5))); choice("buzzLast","Buzzer Akhir Iqomah",fiveTimes,suffixedValues(fiveTimes," kali"),String.valueOf(bCfg.optInt("last",5))); String[] on={"500","1000","2000"},onLabels={"0,5 detik","1 detik","2 detik"}; choice("buzzOn","Durasi ON",on,onLabels,String.valueOf(bCfg.optInt("on",1000))); choice("buzzOff","Durasi OFF",on,onLabels,String.valueOf(bCfg.optInt("off",1000)));
        LinearLayout actions=new LinearLayout(activity); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setPadding(0,dp(14),0,dp(8));
        Button test=new Button(activity); test.setAllCaps(false); test.setText("▶ TEST BUZZER"); test.setTextSize(13); test.setTextColor(0xffffffff); test.setBackground(bg(0xff145c3b,10)); actions.addView(test,new LinearLayout.LayoutParams(0,dp(54),1));
        Button stop=new Button(activity); stop.setAllCaps(false); stop.setText("■ STOP BUZZER"); stop.setTextSize(13); stop.setTextColor(0xff9b2929); stop.setBackground(bg(0xfff8e8e8,10)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,dp(54),1); sp.leftMargin=dp(8); actions.addView(stop,sp); form.addView(actions);
        // Test first calls currentBuzzer() on the UI thread, so a bad value shows a "Periksa
        // buzzer" toast without any network call. The command itself then rebuilds the buzzer
        // object on the worker thread.
        test.setOnClickListener(v->{ try{currentBuzzer();buzzerAction("test");}catch(Exception e){toast("Periksa buzzer: "+e.getMessage());}}); stop.setOnClickListener(v->buzzerAction("stop"));
    }

    /**
     * Builds the preparation, iqomah, worship-duration and shof sections. Loop index 5 stands for
     * Friday and reads top-level audio keys, while indexes 0 to 4 read rows[i]. The caller
     * guarantees rows has exactly five entries.
     */
    private void iqomahUI(JSONObject audio,JSONArray rows){
        section("1. PERSIAPAN ADZAN","Countdown sebelum masuk waktu Adzan • detik");
        String[] prepareValues={"0","5","10","15","20","30","45","60","90","120"};
        // Preparation seconds default to 60. A stored value not in the list, such as 25, shows "0
        // detik".
        choice("audioPrepareSeconds","Durasi Persiapan Adzan",prepareValues,suffixedValues(prepareValues," detik"),String.valueOf(audio.optInt("prepare",60)));
        section("2. JEDA IQOMAH","Jeda setelah Adzan selesai • menit");
        String[] oneHour=range(0,60); String[] iqomahLabels=suffixedValues(oneHour," menit");
        // Trace for i = 5: the label is "Jum'at", the key is "audioFriday" and the value is
        // audio.fridayIqomah, default 10. For i = 2 the key is "iqomah2" and the value is
        // rows[2].iqomah.
        for(int i=0;i<6;i++){String p=i==5?"Jum'at":prayers[i]; int value=i==5?audio.optInt("fridayIqomah",10):rows.optJSONObject(i).optInt("iqomah",10); choice(i==5?"audioFriday":"iqomah"+i,p,oneHour,iqomahLabels,String.valueOf(value));}
        section("3. DURASI IBADAH","Durasi layar IBADAH SHOLAT per waktu • menit");
        String[] thirtyMinutes=range(1,30); String[] durationLabels=suffixedValues(thirtyMinutes," menit");
        // Durations run from 1 to 30, so a stored 0 or 45 has no match and shows position 0, which
        // is "1 menit".
        for(int i=0;i<6;i++){String p=i==5?"Jum'at":prayers[i]; int value=i==5?audio.optInt("fridayIbadah",10):rows.optJSONObject(i).optInt("ibadah",10); choice(i==5?"fridayIbadah":"ibadah"+i,p,thirtyMinutes,durationLabels,String.valueOf(value));}
        section("4. LURUSKAN SHOF","Teks Arab, terjemahan dan hadis tetap sesuai tampilan TV");
        JSONObject shof=config.optJSONObject("shof"); if(shof==null)shof=new JSONObject();
        String[] shofValues={"0","5","10","15","20","30","45","60","90","120"};
        // The shof duration defaults to 30 seconds when the config has no shof object.
        choice("shofDuration","Durasi Setelah Iqomah",shofValues,suffixedValues(shofValues," detik"),String.valueOf(shof.optInt("duration",30)));
    }

    /**
     * Fetches the MP3 list with the PIN header, 5 s connect and 10 s read timeouts and a
     * 1,000,000-byte cap. Only names that start with a letter, digit or underscore, continue with
     * up to 78 of those characters or dots and hyphens, and end in lowercase ".mp3" are kept.
     * "Al-Fatihah.mp3" passes, while ".x.mp3" and "surat 1.mp3" are dropped. The sorted list is
     * published with a single field assignment.
     */
    private void refreshTartilCatalog() throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765/api/mp3/list").openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(10000); c.setRequestProperty("X-Basmalla-Pin",prefs.getString("pin",""));
        try{
            if(c.getResponseCode()!=200)throw new IOException("Daftar MP3 gagal dibaca");
            ByteArrayOutputStream out=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>1000000)throw new IOException("Daftar MP3 terlalu besar");}}
            JSONArray files=new JSONObject(out.toString("UTF-8")).getJSONArray("files"); java.util.ArrayList<String> names=new java.util.ArrayList<>();
            for(int i=0;i<files.length();i++){String n=files.optJSONObject(i).optString("name","");if(n.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,78}\\.mp3"))names.add(n);}
            // Case-insensitive sorting puts "an-nas.mp3" before "Yasin.mp3", and it fixes the
            // index order that every catalog spinner relies on.
            java.util.Collections.sort(names,String.CASE_INSENSITIVE_ORDER); tartilFiles=names.toArray(new String[0]);
        }finally{c.disconnect();}
    }
    /**
     * Returns the file chosen in the catalog spinner for key, or empty when there is no spinner,
     * the catalog is empty, or the placeholder at position 0 is selected. An empty result makes
     * collectSettings keep the stored audio name.
     */
    private String tartilSelected(String key){Spinner s=tartilCatalogSelections.get(key); if(s==null||tartilFiles.length==0)return""; int i=s.getSelectedItemPosition(); return i<1||i>tartilFiles.length?"":tartilFiles[i-1];}
    /**
     * Maps a file key to the saved audio name shown initially. "adzanFile" is 9 characters and
     * "tartilFile" is 10, so "tartilFile3" yields row index 3 and reads rows[3].tartilAudioName. A
     * missing audio object or rows array, or a bad index, gives an empty string.
     */
    private String getAudioCatalogInitial(String key){
        JSONObject audio=config.optJSONObject("audio"); if(audio==null)return"";
        if("fridayAdzanFile".equals(key))return audio.optString("fridayAdzanAudioName","");
        if(key.startsWith("adzanFile")){ try{int i=Integer.parseInt(key.substring(9)); JSONObject row=audio.optJSONArray("rows").optJSONObject(i); if(row!=null) return row.optString("adzanAudioName","");}catch(Exception ignored){}}
        if("fridayTartilFile".equals(key))return audio.optString("fridayTartilAudioName","");
        if(key.startsWith("tartilFile")){ try{int i=Integer.parseInt(key.substring(10)); JSONObject row=audio.optJSONArray("rows").optJSONObject(i); if(row!=null) return row.optString("tartilAudioName","");}catch(Exception ignored){}}
        return"";
    }

    /**
     * Builds a catalog spinner whose position 0 is the "use the already chosen audio" placeholder,
     * followed by file names with ".mp3" stripped in any case. The initial name matches with or
     * without the extension: with tartilFiles[4] "Yasin.mp3", both "Yasin" and "Yasin.mp3" select
     * position 5. The spinner is registered under key, replacing any older spinner with that key.
     */
    private Spinner catalogSpinner(String key,String initialSelectedName){
        Spinner spinner=new Spinner(activity, null, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG); spinner.setPrompt("Pilihan Surat / Audio dari Pustaka");
        String[] labels=new String[tartilFiles.length+1]; labels[0]="— Gunakan audio yang sudah dipilih —";
        for(int i=0;i<tartilFiles.length;i++)labels[i+1]=tartilFiles[i].replaceFirst("(?i)\\.mp3$","");
        spinner.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){
            @Override public View getView(int position,View convertView,android.view.ViewGroup parent){TextView v=(TextView)super.getView(position,convertView,parent);v.setTextSize(14);v.setSingleLine(true);return v;}
            @Override public View getDropDownView(int position,View convertView,android.view.ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,convertView,parent);v.setTextSize(20);v.setMinHeight(dp(56));v.setPadding(dp(14),dp(12),dp(14),dp(12));return v;}
        });
        int selected=0; for(int i=0;i<tartilFiles.length;i++)if(tartilFiles[i].equals(initialSelectedName)||tartilFiles[i].replaceFirst("(?i)\\.mp3$","").equals(initialSelectedName)){selected=i+1;break;}
        spinner.setSelection(selected); tartilCatalogSelections.put(key,spinner); return spinner;
    }

    /**
     * Five fixed labels made from prefix and each file stem. The initial slot is clamped into 0 to
     * 4, so 7 selects 4 and −1 selects 0.
     */
    private Spinner audioSpinner(String prefix,int initialSlot){
        Spinner spinner=new Spinner(activity, null, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG); spinner.setPrompt(prefix);
        String[] labels=new String[5]; for(int i=0;i<5;i++)labels[i]=prefix+" "+audioFileNames[i]+".mp3";
        spinner.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){
            @Override public View getView(int position,View convertView,android.view.ViewGroup parent){TextView v=(TextView)super.getView(position,convertView,parent);v.setTextSize(14);v.setSingleLine(true);return v;}
            @Override public View getDropDownView(int position,View convertView,android.view.ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,convertView,parent);v.setTextSize(20);v.setMinHeight(dp(56));v.setPadding(dp(14),dp(12),dp(14),dp(12));return v;}
        }); spinner.setSelection(Math.max(0,Math.min(4,initialSlot)));
        return spinner;
    }
    /**
     * Posts a play or stop preview on a new thread with volume fixed at 75 and preset "Normal".
     * Status codes other than 200 are reported, and the finally block disconnects the connection
     * whether the request succeeded or not.
     */
    private void sendPreviewAudio(final String action,final String name){
        new Thread(()->{HttpURLConnection c=null;try{
            c=(HttpURLConnection)new URL("http://"+host+":8765/api/mp3/action").openConnection(); c.setConnectTimeout(5000); c.setReadTimeout(10000); c.setRequestMethod("POST"); c.setRequestProperty("X-Basmalla-Pin",prefs.getString("pin","")); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); c.setDoOutput(true);
            JSONObject payload=new JSONObject().put("action",action).put("name",name).put("volume",75).put("preset","Normal"); byte[] b=payload.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(b.length); try(OutputStream o=c.getOutputStream()){o.write(b);} int code=c.getResponseCode(); if(code!=200)throw new IOException("HTTP "+code); toast("Perintah "+action+" dikirim ke Basmalla TV");
        }catch(Exception e){toast("Test audio gagal: "+e.getMessage());}finally{if(c!=null)c.disconnect();}}).start();
    }

    /**
     * Builds one audio row: a title with an ON box, a controls strip that is shown only while the
     * box is checked, and test and stop buttons. With a minuteKey the strip holds a 0 to 120
     * minute spinner (weight 2) beside the catalog spinner (weight 3). Without one the catalog
     * spinner fills the strip and is also registered in audioSelections.
     */
    private void audioToggleRow(String key,String label,boolean enabled,String fileKey,int fileSlot,String minuteKey,int minuteValue){
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0,dp(7),0,dp(7));
        LinearLayout top=new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(text(label,14,0xff145d3c,true),new LinearLayout.LayoutParams(0,-2,1));
        CheckBox c=new CheckBox(activity); c.setText("ON"); c.setChecked(enabled); top.addView(c); row.addView(top);
        LinearLayout controls=new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL); controls.setOrientation(LinearLayout.HORIZONTAL);
        if(minuteKey!=null){
            // 121 entries make position equal to minutes, which is why collectSettings reads
            // getSelectedItemPosition() directly as the "before" value.
            String[] values=new String[121]; String[] labels=new String[121]; for(int i=0;i<=120;i++){values[i]=String.valueOf(i);labels[i]=i+" menit";}
            Spinner minuteSpinner=new Spinner(activity, null, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG); minuteSpinner.setPrompt("Mulai sebelum "+label); minuteSpinner.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){@Override public View getDropDownView(int position,View convertView,android.view.ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,convertView,parent);v.setTextSize(20);v.setMinHeight(dp(56));return v;}});
            // Out-of-range stored minutes are clamped, so 150 shows 120 and −5 shows 0.
            minuteSpinner.setSelection(Math.max(0,Math.min(120,minuteValue))); controls.addView(minuteSpinner,new LinearLayout.LayoutParams(0,dp(50),2)); audioSelections.put(minuteKey,minuteSpinner);
        }
        Spinner fileSpinner=catalogSpinner(fileKey,getAudioCatalogInitial(fileKey)); LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(0,dp(50),minuteKey==null?1:3); if(minuteKey!=null)fp.leftMargin=dp(8); controls.addView(fileSpinner,fp); if(minuteKey==null)audioSelections.put(fileKey,fileSpinner); row.addView(controls);
        controls.setVisibility(enabled?View.VISIBLE:View.GONE);
        LinearLayout actions=new LinearLayout(activity); actions.setOrientation(LinearLayout.HORIZONTAL); row.addView(actions);
        Button test=new Button(activity); test.setText("▶ TEST AUDIO"); test.setAllCaps(false); actions.addView(test,new LinearLayout.LayoutParams(0,dp(48),1));
        Button stop=new Button(activity); stop.setText("■ STOP"); stop.setAllCaps(false); actions.addView(stop,new LinearLayout.LayoutParams(0,dp(48),1));
        // Preview only works with a file picked from the catalog. The placeholder or an empty
        // catalog gives a prompt instead of a request.
        test.setOnClickListener(v->{String name=tartilSelected(fileKey); if(name.isEmpty())toast("Pilih file MP3 dari pustaka terlebih dahulu"); else sendPreviewAudio("play",name);});
        stop.setOnClickListener(v->sendPreviewAudio("stop",""));
        // Checking or unchecking ON only changes visibility. Picks in a hidden strip are still
        // read at save.
        c.setOnCheckedChangeListener((b,checked)->controls.setVisibility(checked?View.VISIBLE:View.GONE));
        audioSwitches.put(key,c); form.addView(row);
    }

    /**
     * Copies up to five item objects per weekday from the saved scheduledTartil, skipping
     * non-object entries. A day's ON flag comes from the saved dayEnabled array if present, and
     * otherwise from the global enabled flag combined with any enabled item. For example, with no
     * dayEnabled, global true and Senin holding only disabled items, Senin starts OFF.
     */
    private void scheduledUI(){
        section("Tartil Terjadwal","Aktifkan hari yang diinginkan, lalu tentukan jam dan surat.");
        JSONObject scheduled=config.optJSONObject("scheduledTartil"); scheduleEnabled=scheduled!=null&&scheduled.optBoolean("enabled",false);
        scheduledDays=new JSONArray(); JSONArray sourceDays=scheduled==null?null:scheduled.optJSONArray("days"); JSONArray enabledDays=scheduled==null?null:scheduled.optJSONArray("dayEnabled");
        for(int day=0;day<7;day++){ JSONArray source=sourceDays==null?null:sourceDays.optJSONArray(day); JSONArray copy=new JSONArray(); if(source!=null)for(int i=0;i<Math.min(5,source.length());i++) if(source.optJSONObject(i)!=null)copy.put(source.optJSONObject(i));
            boolean anyEnabled=false; for(int i=0;i<copy.length();i++) if(copy.optJSONObject(i).optBoolean("enabled",false)) anyEnabled=true;
            // When dayEnabled exists, a missing entry reads as false. The fallback only applies to
            // configs saved without that array.
            scheduledDayEnabled[day]=enabledDays!=null?enabledDays.optBoolean(day,false):(scheduleEnabled&&anyEnabled);
            // A day with no saved items gets one enabled 06:00 item with an empty audio name, so
            // every day card shows at least one schedule row.
            if(copy.length()==0){JSONObject item=new JSONObject();try{item.put("enabled",true);item.put("time","06:00");item.put("slot",0);item.put("audioName","");}catch(Exception ignored){}copy.put(item);} scheduledDays.put(copy);}
        // scheduleList is added to the form before rendering, and every later change re-renders
        // into this same container.
        scheduleList=new LinearLayout(activity); scheduleList.setOrientation(LinearLayout.VERTICAL); form.addView(scheduleList); renderSchedule();
    }
    /**
     * Discards all schedule views and rebuilds them from scheduledDays. State lives in the JSON
     * items and scheduledDayEnabled, not in the views, which is why add and delete only change the
     * data and then call this method again.
     */
    private void renderSchedule(){
        if(scheduleList==null)return; scheduleList.removeAllViews();
        // offset % 7 lists Senin (1) through Sabtu (6) first and Ahad (0) last, because offset 7
        // maps to day 0.
        for(int offset=1;offset<=7;offset++){ int day=offset%7; JSONArray items=scheduledDays.optJSONArray(day); if(items==null)continue;
            LinearLayout card=new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(12),dp(12),dp(12)); card.setBackground(bg(0xfff2f7f4,14)); LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(-1,-2); cardParams.bottomMargin=dp(10); scheduleList.addView(card,cardParams);
            LinearLayout headerRow=new LinearLayout(activity); headerRow.setGravity(Gravity.CENTER_VERTICAL); headerRow.addView(text(weekDays[day],17,0xff145d3c,true),new LinearLayout.LayoutParams(0,-2,1)); CheckBox dayEnabled=new CheckBox(activity); dayEnabled.setText("ON"); dayEnabled.setChecked(scheduledDayEnabled[day]); headerRow.addView(dayEnabled); card.addView(headerRow);
            // The day checkbox writes scheduledDayEnabled[day] immediately, and collectSettings
            // sends that array as dayEnabled.
            LinearLayout itemWrap=new LinearLayout(activity); itemWrap.setOrientation(LinearLayout.VERTICAL); card.addView(itemWrap); itemWrap.setVisibility(scheduledDayEnabled[day]?View.VISIBLE:View.GONE); dayEnabled.setOnCheckedChangeListener((b,c)->{scheduledDayEnabled[day]=c;itemWrap.setVisibility(c?View.VISIBLE:View.GONE);});
            // Items are edited in place through the captured item reference, so the time, file and
            // ON changes below need no separate read-back at save.
            for(int index=0;index<items.length();index++){ final JSONObject item=items.optJSONObject(index); if(item==null)continue; LinearLayout entry=new LinearLayout(activity); entry.setOrientation(LinearLayout.VERTICAL); entry.setPadding(0,dp(8),0,dp(8)); itemWrap.addView(entry);
                LinearLayout entryHead=new LinearLayout(activity); entryHead.setGravity(Gravity.CENTER_VERTICAL); entryHead.addView(text("Jadwal "+(index+1),14,0xff145d3c,true),new LinearLayout.LayoutParams(0,-2,1)); CheckBox itemEnabled=new CheckBox(activity); itemEnabled.setText("ON"); itemEnabled.setChecked(item.optBoolean("enabled",true)); entryHead.addView(itemEnabled); entry.addView(entryHead);
                LinearLayout entryBody=new LinearLayout(activity); entryBody.setOrientation(LinearLayout.HORIZONTAL); entryBody.setGravity(Gravity.CENTER_VERTICAL); Button clock=new Button(activity); clock.setAllCaps(false); clock.setText(item.optString("time","06:00")); entryBody.addView(clock,new LinearLayout.LayoutParams(0,dp(50),2));
                // The picker opens at the item's time, or at 06:00 when the string cannot be
                // parsed. substring(3,5) expects the HH:MM layout written by this picker.
                clock.setOnClickListener(v->{String current=item.optString("time","06:00"); int h=6,mi=0; try{h=Integer.parseInt(current.substring(0,2));mi=Integer.parseInt(current.substring(3,5));}catch(Exception ignored){} new TimePickerDialog(activity,(tp,hour,minute)->{String value=String.format(java.util.Locale.US,"%02d:%02d",hour,minute);try{item.put("time",value);}catch(Exception ignored){} clock.setText(value);},h,mi,true).show();});
                // Selecting position p above 0 writes tartilFiles[p-1] into the item. The
                // placeholder leaves the stored audioName unchanged. The key encodes day and
                // index, for example scheduled_1_0.
                Spinner fileSpinner=catalogSpinner("scheduled_"+day+"_"+index,item.optString("audioName","")); fileSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int pos,long id){try{if(pos>0&&pos<=tartilFiles.length)item.put("audioName",tartilFiles[pos-1]);}catch(Exception ignored){}}public void onNothingSelected(android.widget.AdapterView<?>p){}});
                LinearLayout.LayoutParams fileParams=new LinearLayout.LayoutParams(0,dp(50),3); fileParams.leftMargin=dp(8); entryBody.addView(fileSpinner,fileParams); entry.addView(entryBody); entryBody.setVisibility(itemEnabled.isChecked()?View.VISIBLE:View.GONE);
                itemEnabled.setOnCheckedChangeListener((b,c)->{try{item.put("enabled",c);}catch(Exception ignored){} entryBody.setVisibility(c?View.VISIBLE:View.GONE);});
                // Only the second and later items get a delete button, so the first item of a day
                // cannot be removed. Deleting builds a new array without that index, swaps it into
                // scheduledDays and re-renders.
                if(index>0){final int removeIndex=index;Button delete=new Button(activity);delete.setText("Hapus Jadwal");delete.setAllCaps(false);entry.addView(delete);delete.setOnClickListener(v->{JSONArray next=new JSONArray();for(int q=0;q<items.length();q++)if(q!=removeIndex)next.put(items.opt(q));try{scheduledDays.put(day,next);}catch(Exception ignored){}renderSchedule();});}
            }
            // Appends a default 06:00 item to the live day array while fewer than five exist. The
            // label shows the count before adding, for example "(3/5)".
            if(items.length()<5){Button add=new Button(activity);add.setText("+ Tambah Jadwal ("+items.length()+"/5)");add.setAllCaps(false);itemWrap.addView(add);add.setOnClickListener(v->{JSONObject item=new JSONObject();try{item.put("enabled",true);item.put("time","06:00");item.put("slot",0);item.put("audioName","");}catch(Exception ignored){}items.put(item);renderSchedule();});}
        }
    }

    /**
     * Maps the spinner's position to values at that index. A key without a spinner throws a
     * NullPointerException, so callers check choices.containsKey first, and values needs at least
     * as many entries as the spinner.
     */
    private String selected(String key,String[] values){ Spinner s=choices.get(key); return values[s.getSelectedItemPosition()]; }
    /**
     * Adds size, colour and font choices for one identity text under keySize, keyColor and
     * keyFont. Sizes run from 20 to 80 px, and a stored size outside that range is replaced by
     * defaultSize. For example, size 48 sits at position 28.
     */
    private void identityChoice(String key,String label,int defaultSize){
        String[] px=new String[61],pxLabels=new String[61]; for(int i=0;i<px.length;i++){px[i]=String.valueOf(20+i);pxLabels[i]=px[i]+" px";}
        int size=config.optInt(key+"Size",defaultSize); if(size<20||size>80)size=defaultSize;
        choice(key+"Size","Ukuran "+label,px,pxLabels,String.valueOf(size));
        choice(key+"Color","Warna "+label,COLORS,COLOR_LABELS,config.optString(key+"Color","default"));
        choice(key+"Font","Font "+label,FONTS,FONT_LABELS,config.optString(key+"Font","default"));
    }

    /**
     * Shows six preview cards. Tapping one highlights it, writes its value into the hidden
     * dashboardLayout field and reruns the layout-3 visibility rule. A stored layout not in the
     * list is shown and kept as "classic".
     */
    private void layoutChoices() {
        section("PILIH TEMA LAYOUT", "Preview menggunakan 6 gambar layout yang sudah disetujui. Sentuh gambar, lalu tekan SIMPAN PENGATURAN.");
        final String[] layouts = {"classic", "premium", "led", "layout4", "layout5", "layout6"};
        final String[] titles = {
                "LAYOUT 1 — BASMALLA CLASSIC",
                "LAYOUT 2 — MODERN PREMIUM",
                "LAYOUT 3 — BIRU PUTIH",
                "LAYOUT 4 — MODERN PUTIH BIRU",
                "LAYOUT 5 — GALERI PENUH",
                "LAYOUT 6 — PUTIH HIJAU EMAS"
        };
        final String[] descriptions = {
                "Tema utama Basmalla",
                "Tema modern Basmalla",
                "Jadwal vertikal & galeri besar",
                "Jam dan informasi kiri, galeri kanan",
                "Foto besar dengan jam di header",
                "Jam besar, jadwal horizontal, tanpa galeri"
        };
        final int[] previews = {
                R.drawable.layout_preview_1,
                R.drawable.layout_preview_2,
                R.drawable.layout_preview_3,
                R.drawable.layout_preview_4,
                R.drawable.layout_preview_5,
                R.drawable.layout_preview_6
        };
        final String current = config.optString("dashboardLayout", "classic");
        // A one-element array, so the click lambdas can record the current choice in a local they
        // capture.
        final String[] selectedHolder = {Arrays.asList(layouts).contains(current) ? current : "classic"};
        final ArrayList<LinearLayout> cards = new ArrayList<>();
        final ArrayList<TextView> statuses = new ArrayList<>();
        for (int i = 0; i < layouts.length; i++) {
            final String value = layouts[i];
            final LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(9), dp(9), dp(9), dp(9));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(12);
            form.addView(card, cardParams);
            ImageView preview = new ImageView(activity);
            preview.setImageResource(previews[i]);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setAdjustViewBounds(true);
            preview.setContentDescription("Preview " + titles[i]);
            preview.setBackground(bg(0xffe8f1ed, 10));
            card.addView(preview, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout meta = new LinearLayout(activity);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.setPadding(dp(5), dp(9), dp(5), dp(4));
            card.addView(meta);
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            meta.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            labels.addView(text(titles[i], 16, 0xff17472f, true));
            labels.addView(text(descriptions[i], 12, 0xff617a6b, false));
            TextView status = text("", 13, 0xff145c3b, true);
            meta.addView(status);
            cards.add(card);
            statuses.add(status);
            // Every card recolours all cards on each tap, so exactly one card shows "✓ DIPILIH"
            // afterwards.
            card.setOnClickListener(v -> {
                selectedHolder[0] = value;
                for (int c = 0; c < cards.size(); c++) {
                    boolean selectedCard = layouts[c].equals(value);
                    cards.get(c).setBackground(bg(selectedCard ? 0xffddf2e4 : 0xffffffff, 14));
                    statuses.get(c).setText(selectedCard ? "✓ DIPILIH" : "○");
                }
                // The hidden field is looked up when the card is tapped. It is created after this
                // loop, and build() has finished by the time any tap arrives.
                fields.get("dashboardLayout").setText(value);
                if (layout3VisibilityUpdate != null) layout3VisibilityUpdate.run();
            });
        }
        // collectSettings' generic field loop sends this hidden EditText as dashboardLayout. The
        // cards themselves carry no saved state.
        final EditText hidden = new EditText(activity);
        hidden.setText(selectedHolder[0]);
        hidden.setVisibility(View.GONE);
        form.addView(hidden, new LinearLayout.LayoutParams(1, 1));
        fields.put("dashboardLayout", hidden);
        // Applies the same highlight as a tap for the initially selected layout.
        for (int i = 0; i < cards.size(); i++) {
            boolean selectedCard = layouts[i].equals(selectedHolder[0]);
            cards.get(i).setBackground(bg(selectedCard ? 0xffddf2e4 : 0xffffffff, 14));
            statuses.get(i).setText(selectedCard ? "✓ DIPILIH" : "○");
        }
    }

    /**
     * Plain text field initialised from the config key, or empty when absent.
     */
    private void field(String k, String l){ add(k,l,config.optString(k,"")); }
    /**
     * Decimal number field defaulting to "0". The generic loop in collectSettings parses keys such
     * as fajr, isha, balance and lat with Double.parseDouble, so an empty value fails the save
     * with a NumberFormatException.
     */
    private void numeric(String k,String l){ add(k,l,config.optString(k,"0")).setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); }
    /**
     * Builds a titled card and makes it the new form, so following rows go inside it. On the four
     * shared-page titles cards are attached to sectionRoot as siblings. On other titles the card
     * is added to the current form, which nests each new section inside the previous one. An empty
     * description adds no note line.
     */
    private void section(String t,String d){
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); pad(row,16,14);
        row.setBackground(bg(title.equals("Iqomah")?0xffedf7f0:0xffffffff,16));
        row.addView(text(t,17,0xff145d3c,true));
        if(d!=null&&!d.isEmpty()){TextView note=text(d,12,0xff74867d,false); LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(-1,-2); np.topMargin=dp(4); row.addView(note,np);}
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(12);
        boolean addToSharedPage=(title.equals("Iqomah")||title.equals("Jadwal Sholat")||title.equals("LAYOUT")||title.equals("Tampilan"))&&sectionRoot!=null;
        if(addToSharedPage) sectionRoot.addView(row,p); else form.addView(row,p);
        form=row;
    }

    /**
     * Resets config and the key maps, builds the header with a back action that finishes the
     * activity, then builds the title-specific sections. The Save bar and setContentView come
     * last, so the early returns for missing audio data and the default dialog leave the current
     * screen unchanged.
     */
    private void build(final JSONObject j){
        config = j; fields.clear(); choices.clear(); layout3VisibilityUpdate=null;
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); AppBackground.apply(root);
        LinearLayout head=new LinearLayout(activity); head.setOrientation(LinearLayout.VERTICAL); pad(head,22,18); head.setBackgroundColor(0xff145c3b);
        TextView back=text("‹   "+title,22,0xffffffff,true); head.addView(back);
        head.addView(text("PENGATURAN BASMALLA TV",11,0xffd5ede0,false));
        back.setOnClickListener(v-> activity.finish());
        root.addView(head,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout info=new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL); pad(info,16,11); info.setBackground(bg(0xffe2f1e8,12));
        info.addView(text("●  Terhubung ke Basmalla TV",13,0xff166b45,true));
        info.addView(text("Pengaturan dibaca dari perangkat. Tekan Simpan untuk menerapkan perubahan.",12,0xff577366,false));
        form=new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); pad(form,16,14);
        LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,-2); ip.bottomMargin=dp(14); form.addView(info,ip);
        sectionRoot=form;

        switch(title){
            case "Identitas": { section("Informasi Masjid","Identitas yang tampil pada layar utama");field("name","Nama Masjid");identityChoice("name","Nama Masjid",48);field("address","Alamat Masjid");identityChoice("address","Alamat Masjid",28);break; }
            // After the layout cards, builds the gallery-content group. It is shown only for the
            // led, layout4 and layout5 layouts. Within it, mode 0 (gallery) hides the info
            // duration row, mode 1 (info) hides the photo duration row, and mode 2 shows both.
            case "LAYOUT": case "Tampilan": { layoutChoices(); section("KONTEN LAYOUT 3 / 4 / 5","Atur penayangan pada area galeri. Layout 4 tetap memiliki panel informasi tersendiri di sebelah kiri."); LinearLayout layout3Form=form;
                choice("layout3Content","Mode Konten",new String[]{"gallery","info","both"},new String[]{"Galeri Saja","Informasi Saja","Galeri & Informasi"},config.optString("layout3Content","gallery"));
                choice("layout3PhotoSeconds","Durasi Galeri Foto",new String[]{"10","15","20","30","45","60"},new String[]{"10 detik","15 detik","20 detik","30 detik","45 detik","60 detik"},String.valueOf(config.optInt("layout3PhotoSeconds",30)));
                choice("layout3InfoSeconds","Durasi Informasi Masjid",new String[]{"10","15","20","30","45","60"},new String[]{"10 detik","15 detik","20 detik","30 detik","45 detik","60 detik"},String.valueOf(config.optInt("layout3InfoSeconds",15)));
                // The parents of the two duration spinners are the rows built by choice(), so
                // hiding them hides both label and spinner.
                Spinner layout3Content=choices.get("layout3Content"); LinearLayout photoRow=(LinearLayout)choices.get("layout3PhotoSeconds").getParent(), infoRow=(LinearLayout)choices.get("layout3InfoSeconds").getParent();
                layout3VisibilityUpdate=()->{ String activeLayout=fields.get("dashboardLayout").getText().toString(); boolean visible="led".equals(activeLayout)||"layout4".equals(activeLayout)||"layout5".equals(activeLayout); layout3Form.setVisibility(visible?View.VISIBLE:View.GONE); if(!visible)return; int mode=layout3Content.getSelectedItemPosition(); photoRow.setVisibility(mode==1?View.GONE:View.VISIBLE); infoRow.setVisibility(mode==0?View.GONE:View.VISIBLE); };
                layout3Content.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>parent,View view,int position,long id){layout3VisibilityUpdate.run();}public void onNothingSelected(android.widget.AdapterView<?>parent){}});
                layout3VisibilityUpdate.run();
                break; }
            // The clock source spinner always starts at "internet" whatever was saved, while tz
            // and hijriOffset start from the config, defaulting to 7 and 0.
            case "Waktu": { section("Pengaturan Waktu","Zona waktu dan penyesuaian kalender");choice("tz","Zona Waktu",new String[]{"7","8","9"},new String[]{"WIB (UTC+7)","WITA (UTC+8)","WIT (UTC+9)"},String.valueOf(config.optInt("tz",7)));choice("hijriOffset","Koreksi Hijriyah",new String[]{"-2","-1","0","1","2"},new String[]{"-2 Hari","-1 Hari","Normal (0)","+1 Hari","+2 Hari"},String.valueOf(config.optInt("hijriOffset",0)));section("Sumber Waktu","Pilih sumber waktu untuk jam internal JWS Basmalla TV");choice("clockMode","Sumber Waktu",new String[]{"internet","phone","manual"},new String[]{"Otomatis (Android/Internet)","Sinkronisasi HP","Atur Manual"},"internet");
                // The manual panel's epoch resets to the current time every time this menu is
                // built.
                LinearLayout manualPanel=new LinearLayout(activity); manualPanel.setOrientation(LinearLayout.VERTICAL); manualPanel.setPadding(dp(10),dp(8),dp(10),dp(8)); manualPanel.setBackground(bg(0xfff2f7f4,12)); form.addView(manualPanel); manualEpoch=Calendar.getInstance().getTimeInMillis();
                Button pickDate=new Button(activity); pickDate.setAllCaps(false); pickDate.setText("Tanggal Manual: Pilih Tanggal"); manualPanel.addView(pickDate);
                // DatePickerDialog months are zero-based, so the label adds one: a picked month
                // index of 2 appears as "03". Hour and minute already in manualEpoch are kept.
                pickDate.setOnClickListener(v->{Calendar c=Calendar.getInstance();c.setTimeInMillis(manualEpoch);new DatePickerDialog(activity,(p,y,m,d)->{c.set(y,m,d);manualEpoch=c.getTimeInMillis();pickDate.setText(String.format(java.util.Locale.US,"Tanggal: %04d-%02d-%02d",y,m+1,d));},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();});
                Button pickTime=new Button(activity); pickTime.setAllCaps(false); pickTime.setText("Jam Manual: Pilih Jam"); manualPanel.addView(pickTime);
                // Seconds are zeroed so the sent epoch lands exactly on the picked minute.
                pickTime.setOnClickListener(v->{Calendar c=Calendar.getInstance();c.setTimeInMillis(manualEpoch);new TimePickerDialog(activity,(p,h,mi)->{c.set(Calendar.HOUR_OF_DAY,h);c.set(Calendar.MINUTE,mi);c.set(Calendar.SECOND,0);manualEpoch=c.getTimeInMillis();pickTime.setText(String.format(java.util.Locale.US,"Jam: %02d:%02d:00",h,mi));},c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),true).show();});
                Button syncNow=new Button(activity); syncNow.setAllCaps(false); syncNow.setText("Sinkronkan Sekarang dari HP"); form.addView(syncNow);
                // Sends phone mode with the current time immediately on its own thread, without
                // going through Save or collectSettings.
                syncNow.setOnClickListener(v->{try{JSONObject p=new JSONObject().put("clockMode","phone").put("clockEpochMs",System.currentTimeMillis());new Thread(()->{try{request("POST",p);toast("Berhasil dikirim");}catch(Exception e){toast("Gagal: "+e.getMessage());}}).start();}catch(Exception e){toast(e.getMessage());}});
                Spinner clockMode=choices.get("clockMode");
                // Position 2 (manual) shows the date/time panel and position 1 (phone) shows the
                // sync button, matching the values order in the clockMode choice.
                Runnable updateClockPanel=()->{int position=clockMode.getSelectedItemPosition(); manualPanel.setVisibility(position==2?View.VISIBLE:View.GONE); syncNow.setVisibility(position==1?View.VISIBLE:View.GONE);};
                clockMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>parent,View view,int position,long id){updateClockPanel.run();}public void onNothingSelected(android.widget.AdapterView<?>parent){}});
                updateClockPanel.run();
                break; }
            // Builds the extra-times toggles, the Subuh and Isya angles, and one offset choice per
            // prayer. Offset index i+30 holds minute i, with labels such as "+5 menit" and "-5
            // menit". A stored offset is clamped to ±30 first, so 45 shows +30.
            case "Jadwal Sholat": { section("TAMPILAN JADWAL TAMBAHAN","Imsak, Terbit, dan Dhuha tampil sejajar bersama lima waktu sholat. Layout horizontal tetap satu baris, Layout 3 tetap satu kolom.");JSONObject prayerExtras=config.optJSONObject("prayerExtras");if(prayerExtras==null)prayerExtras=new JSONObject();choice("extraImsak","Tampilkan Imsak",new String[]{"0","1"},new String[]{"OFF","ON"},prayerExtras.optBoolean("imsak",false)?"1":"0");choice("extraTerbit","Tampilkan Terbit",new String[]{"0","1"},new String[]{"OFF","ON"},prayerExtras.optBoolean("terbit",false)?"1":"0");choice("extraDhuha","Tampilkan Dhuha",new String[]{"0","1"},new String[]{"OFF","ON"},prayerExtras.optBoolean("dhuha",false)?"1":"0");section("Perhitungan Jadwal","Sudut Subuh dan Isya mengikuti pengaturan Basmalla TV");numeric("fajr","Sudut Subuh");numeric("isha","Sudut Isya");section("Koreksi Jadwal","");JSONArray off=config.optJSONArray("offsets"),fixed=config.optJSONArray("fixed");String[] offValues=new String[61],offLabels=new String[61];for(int i=-30;i<=30;i++){offValues[i+30]=String.valueOf(i);offLabels[i+30]=(i>0?"+":"")+i+" menit";}for(int i=0;i<5;i++){int value=Math.max(-30,Math.min(30,off==null?0:off.optInt(i)));choice("offset"+i,prayers[i],offValues,offLabels,String.valueOf(value));}
                // Fixed times use hidden fields fixed0 to fixed4 plus fridayFixed, and an empty
                // value means the computed time is used.
                section("Jadwal FIX","");for(int i=0;i<5;i++)fixedTimeChoice("fixed"+i,prayers[i],fixed==null?"":fixed.optString(i,""));fixedTimeChoice("fridayFixed","Jumat",config.optString("fridayFixed",""));
                section("PENGATURAN RAMADAN","Mode ON/OFF hanya mengubah informasi pada dashboard normal.");
                JSONObject ram=config.optJSONObject("ramadan");if(ram==null)ram=new JSONObject();choice("ramEnabled","Mode Ramadan",new String[]{"0","1"},new String[]{"OFF","ON"},ram.optBoolean("enabled")?"1":"0");choice("ramMode","Aktivasi Ramadan",new String[]{"auto","manual"},new String[]{"Otomatis (Kalender Hijriyah)","Manual (untuk pengujian)"},ram.optString("mode","auto"));
                // Countdown minutes run from 1 to 120. The stored value falls back from
                // imsakMinutes to minutes to 30 and is clamped, so 0 shows 1 and 200 shows 120.
                section("COUNTDOWN MENUJU IMSAK","Tetap menggunakan panel Sholat Berikutnya.");choice("ram_imsak","Countdown Imsak",new String[]{"0","1"},new String[]{"OFF","ON"},ram.optBoolean("imsak",true)?"1":"0");String[] minuteValues=ramDurationValues();String[] minuteLabels=new String[minuteValues.length];for(int i=0;i<minuteValues.length;i++)minuteLabels[i]=minuteValues[i]+" menit";choice("ramDuration_imsak","Durasi Countdown Imsak",minuteValues,minuteLabels,String.valueOf(Math.max(1,Math.min(120,ram.optInt("imsakMinutes",ram.optInt("minutes",30))))));
                section("COUNTDOWN MENUJU BERBUKA","Mengikuti waktu Maghrib tanpa mengganti layar TV.");choice("ram_iftar","Countdown Berbuka",new String[]{"0","1"},new String[]{"OFF","ON"},ram.optBoolean("iftar",true)?"1":"0");choice("ramDuration_iftar","Durasi Countdown Berbuka",minuteValues,minuteLabels,String.valueOf(Math.max(1,Math.min(120,ram.optInt("iftarMinutes",ram.optInt("minutes",30))))));
                break; }
            // Values are ordered ON first ("1" before "0"), unlike most toggles here. Staff fields
            // use the raw staff key as their label. Because this title is not a shared-page title,
            // each of the 30 nightly tarawih sections nests inside the previous card.
            case "Petugas Jumat": { section("Petugas Jumat","Informasi pelaksana sholat Jumat");choice("fridayPanelChoice","Tampilkan Petugas Jumat di Informasi Masjid",new String[]{"1","0"},new String[]{"ON","OFF"},config.optBoolean("fridayStaffPanelEnabled",true)?"1":"0");JSONObject fs=config.optJSONObject("fridayStaff");String[] staffKeys={"date","khatib","imam","muadzin","bilal"};for(String staffKey:staffKeys)add("staff_"+staffKey,staffKey,fs==null?"":fs.optString(staffKey));
                section("TARAWIH","Jadwal imam dan penceramah setiap malam Ramadan");JSONObject ram=config.optJSONObject("ramadan");if(ram==null)ram=new JSONObject();choice("ramShowTarawih","Tampilkan di Informasi Masjid",new String[]{"0","1"},new String[]{"OFF","ON"},ram.optBoolean("showTarawih",false)?"1":"0");JSONArray imams=ram.optJSONArray("imams"),speakers=ram.optJSONArray("speakers");for(int i=0;i<30;i++){section("Malam ke-"+(i+1),"");add("ramImam"+i,"Imam Tarawih",imams==null?"":imams.optString(i,""));add("ramSpeaker"+i,"Penceramah",speakers==null?"":speakers.optString(i,""));}
                break; }
            // Requires an audio rows array of exactly five entries. Otherwise it shows a toast and
            // returns before the screen is replaced. Each prayer row gets only a catalog file
            // spinner, and the Friday row follows.
            case "AUTO ADZAN": { JSONObject audioRoot=config.optJSONObject("audio"); JSONArray audioPrayers=audioRoot==null?null:audioRoot.optJSONArray("rows"); if(audioPrayers==null||audioPrayers.length()!=5){toast("Data audio belum tersedia");return;} section("Auto Adzan","Aktifkan dan pilih audio untuk setiap waktu sholat"); choice("audioEnabled","Audio otomatis",new String[]{"0","1"},new String[]{"OFF","ON"},audioRoot.optBoolean("enabled",true)?"1":"0"); for(int i=0;i<5;i++){JSONObject row=audioPrayers.optJSONObject(i); audioToggleRow("adzan"+i,"Adzan "+prayers[i],row.optBoolean("adzan",true),"adzanFile"+i,row.optInt("adzanSlot",i),null,0);} section("Adzan Jumat",""); audioToggleRow("fridayAdzan","Adzan Jumat",audioRoot.optBoolean("fridayAdzan",true),"fridayAdzanFile",audioRoot.optInt("fridayAdzanSlot",1),null,0); break; }
            // Each run of addCustomHoliday takes the saved entry at the current count, points form
            // at customRows so section() and the row helpers place their views there, and then
            // restores form. The date field is not editable and opens a picker seeded from a
            // strictly parsed YYYY-MM-DD, or today. After the fifth run the add button hides.
            case "HARI BESAR": { section("HARI BESAR","Tampilkan atau sembunyikan informasi hari besar pada dashboard TV."); choice("holidayEnabledChoice","Tayangan Hari Besar",new String[]{"1","0"},new String[]{"ON","OFF"},config.optBoolean("holidayEnabled",true)?"1":"0"); add("holidayDays","Durasi Hari Besar (hari)",String.valueOf(config.optInt("holidayDays",100))).setInputType(InputType.TYPE_CLASS_NUMBER); choice("holidayCategory","Pilihan Hari Besar",new String[]{"nasional","islam","all"},new String[]{"Hari Besar Nasional","Hari Besar Islam","Tampilkan Semua Hari Besar"},config.optString("holidayCategory","nasional")); section("HARI BESAR CUSTOM","Aktifkan untuk menambah hingga 5 hari besar sendiri."); JSONArray custom=config.optJSONArray("holidayCustom"); LinearLayout customRows=new LinearLayout(activity); customRows.setOrientation(LinearLayout.VERTICAL); form.addView(customRows,new LinearLayout.LayoutParams(-1,-2)); Button addHoliday=new Button(activity); addHoliday.setText("+ Tambah Hari Besar"); addHoliday.setAllCaps(false); addHoliday.setTextColor(0xff145c3b); addHoliday.setBackground(bg(0xffe5f2e9,12)); final int[] customCount={0}; final Runnable addCustomHoliday=()->{ if(customCount[0]>=5)return; JSONObject h=custom==null?null:custom.optJSONObject(customCount[0]); if(h==null)h=new JSONObject(); LinearLayout old=form; form=customRows; String p="hc"+customCount[0]; section("Hari Besar "+(customCount[0]+1),""); choice(p+"Enabled","Aktifkan Hari Besar "+(customCount[0]+1),new String[]{"1","0"},new String[]{"ON","OFF"},h.optBoolean("enabled",false)?"1":"0"); add(p+"Name","Nama Hari Besar",h.optString("name","")); EditText customDate=add(p+"Date","Pilih Tanggal",h.optString("date","")); customDate.setFocusable(false); customDate.setFocusableInTouchMode(false); customDate.setCursorVisible(false); customDate.setShowSoftInputOnFocus(false); customDate.setHint("Ketuk untuk memilih tanggal"); customDate.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.ic_menu_my_calendar,0); customDate.setCompoundDrawablePadding(dp(10)); customDate.setOnClickListener(v->{ Calendar c=Calendar.getInstance(); String raw=customDate.getText().toString().trim(); if(raw.matches("\\d{4}-\\d{2}-\\d{2}")){ try{ SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US); sdf.setLenient(false); Date d=sdf.parse(raw); if(d!=null)c.setTime(d); }catch(Exception ignored){} } new DatePickerDialog(activity,(dp1,year,month,day)->customDate.setText(String.format(java.util.Locale.US,"%04d-%02d-%02d",year,month+1,day)),c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show(); }); choice(p+"Repeat","Pengulangan",new String[]{"yearly","once"},new String[]{"Setiap Tahun","Sekali Saja"},h.optString("repeat","yearly")); form=old; addHoliday.setVisibility(++customCount[0]>=5?View.GONE:View.VISIBLE); };
                // A saved entry counts as used when it is enabled or has a name or a date. Only
                // the first five entries are checked.
                boolean hasCustom=false; if(custom!=null)for(int i=0;i<5;i++){JSONObject item=custom.optJSONObject(i); if(item!=null&&(item.optBoolean("enabled",false)||!item.optString("name","").isEmpty()||!item.optString("date","").isEmpty()))hasCustom=true;}
                // The master checkbox is inserted just above customRows. Rows are rendered up to
                // the highest used index, so with entries 0 and 3 filled, rows 0 to 3 appear,
                // including the blank ones between. Checking the box with no rows adds the first
                // row.
                CheckBox customEnabled=new CheckBox(activity); customEnabled.setText("Aktifkan Custom Hari Besar"); customEnabled.setTextSize(15); customEnabled.setChecked(hasCustom); form.addView(customEnabled,form.indexOfChild(customRows)); form.addView(addHoliday,new LinearLayout.LayoutParams(-1,dp(52))); addHoliday.setOnClickListener(v->addCustomHoliday.run()); customEnabled.setOnCheckedChangeListener((b,checked)->{customRows.setVisibility(checked?View.VISIBLE:View.GONE); addHoliday.setVisibility(checked&&customCount[0]<5?View.VISIBLE:View.GONE); if(checked&&customCount[0]==0)addCustomHoliday.run();}); if(hasCustom){int existing=0; if(custom!=null)for(int i=0;i<5;i++){JSONObject h=custom.optJSONObject(i); if(h!=null&&(h.optBoolean("enabled",false)||!h.optString("name","").isEmpty()||!h.optString("date","").isEmpty()))existing=i+1;} for(int i=0;i<existing;i++)addCustomHoliday.run();} else {customRows.setVisibility(View.GONE);addHoliday.setVisibility(View.GONE);} holidayCustomMaster=customEnabled; break; }
            // Same five-row guard as AUTO ADZAN. Each row also gets a minute spinner keyed before0
            // to before4, with a default of 15 minutes.
            case "TARTIL SEBELUM ADZAN": { JSONObject audioObject=config.optJSONObject("audio"); JSONArray tartilPrayers=audioObject==null?null:audioObject.optJSONArray("rows"); if(tartilPrayers==null||tartilPrayers.length()!=5){toast("Data audio belum tersedia");return;} section("Tartil Sebelum Adzan","Aktifkan, atur menit dan pilih audio setiap sholat"); for(int i=0;i<5;i++){JSONObject row=tartilPrayers.optJSONObject(i); audioToggleRow("tartil"+i,"Tartil "+prayers[i],row.optBoolean("tartil",false),"tartilFile"+i,row.optInt("tartilSlot",i),"before"+i,row.optInt("before",15));} break; }
            // Only the audio object is required here. The single Friday row reads fridayTartil,
            // fridayBefore and fridayTartilAudioName from its top level.
            case "TARTIL JUM'AT": { JSONObject audioObject=config.optJSONObject("audio"); if(audioObject==null){toast("Data audio belum tersedia");return;} section("Tartil Jumat","Khusus sebelum Adzan Jumat"); audioToggleRow("fridayTartil","Tartil Jumat",audioObject.optBoolean("fridayTartil",false),"fridayTartilFile",audioObject.optInt("fridayTartilSlot",1),"fridayBefore",audioObject.optInt("fridayBefore",15)); break; }
            case "TARTIL TERJADWAL": { scheduledUI(); break; }
            // 35 fields keyed imamD_P for seven days by five prayers, for example imam5_0 for
            // Jumat Subuh. A missing day row shows empty fields.
            case "Imam Sholat": { section("Jadwal Imam Mingguan","Tujuh hari, masing-masing lima waktu sholat");choice("imamPanelChoice","Tampilkan Imam Hari Ini di Informasi Masjid",new String[]{"1","0"},new String[]{"Aktif","Nonaktif"},config.optBoolean("imamPanelEnabled",true)?"1":"0");JSONArray imams=config.optJSONArray("imams");String[] days={"Ahad","Senin","Selasa","Rabu","Kamis","Jumat","Sabtu"};for(int day=0;day<7;day++){JSONArray row=imams==null?null:imams.optJSONArray(day);for(int prayer=0;prayer<5;prayer++)add("imam"+day+"_"+prayer,days[day]+" • "+prayers[prayer],row==null?"":row.optString(prayer));} break; }
            // Start and end are whole hours "00:00" to "23:00". A stored time that is not on the
            // hour, such as "22:30", matches nothing and shows "00:00".
            case "MODE MALAM": { section("Mode Malam","Latar hitam pekat dengan jam kecil. Tanpa pengaturan kecerahan."); JSONObject night=config.optJSONObject("nightMode"); choice("nightEnabledChoice","Aktifkan Mode Malam",new String[]{"0","1"},new String[]{"Nonaktif","Aktif"},night!=null&&night.optBoolean("enabled")?"1":"0"); choice("nightModeChoice","Mode Pengaktifan",new String[]{"auto","manual"},new String[]{"Otomatis (Terjadwal)","Manual"},night==null?"auto":night.optString("mode","auto")); choice("nightManualChoice","Mode Malam Manual",new String[]{"0","1"},new String[]{"Tidak Tampil","Tampilkan Sekarang"},night!=null&&night.optBoolean("manualActive")?"1":"0"); String[] times=new String[24],names=new String[24]; for(int i=0;i<24;i++){times[i]=String.format(java.util.Locale.US,"%02d:00",i);names[i]=times[i];} choice("nightStartChoice","Mulai",times,names,night==null?"22:00":night.optString("start","22:00")); choice("nightEndChoice","Selesai",times,names,night==null?"04:00":night.optString("end","04:00")); break; }
            // Streaming shows ON when either the stream or the youtube flag is set, and the source
            // shows YouTube only when youtube is set.
            case "LIVE STREAMING": { JSONObject live=config.optJSONObject("galleryMedia"); if(live==null)live=new JSONObject(); section("LIVE STREAMING","Streaming online di kotak media Basmalla TV. Saat aktif, foto dan video offline otomatis disembunyikan; jika gagal, media offline tampil kembali."); choice("gmStream","Live Streaming",new String[]{"1","0"},new String[]{"ON","OFF"},live.optBoolean("stream",false)||live.optBoolean("youtube",false)?"1":"0"); choice("gmLiveType","Sumber",new String[]{"youtube","stream"},new String[]{"YouTube / YouTube Live","URL Streaming HLS / MP4"},live.optBoolean("youtube",false)?"youtube":"stream"); add("gmYoutubeUrl","URL YouTube (HTTPS)",live.optString("youtubeUrl","")); add("gmStreamUrl","URL Streaming (HTTPS)",live.optString("streamUrl","")); choice("gmAudio","Audio Streaming",new String[]{"0","1"},new String[]{"OFF","ON"},live.optBoolean("audio",false)?"1":"0"); break; }
            case "VIDEO": { JSONObject video=config.optJSONObject("galleryMedia"); if(video==null)video=new JSONObject(); section("VIDEO","Video ditayangkan dalam kotak media TV. Gunakan URL MP4 HTTPS yang didukung perangkat."); choice("gmMp4","Video",new String[]{"1","0"},new String[]{"ON","OFF"},video.optBoolean("mp4",false)?"1":"0"); add("gmMp4Url","URL Video MP4 (HTTPS)",video.optString("mp4Url","")); choice("gmAudio","Audio Video",new String[]{"0","1"},new String[]{"OFF","ON"},video.optBoolean("audio",false)?"1":"0"); break; }
            // A stored duration not in the list shows "5 detik", which is the value that would
            // then be saved.
            case "GALERI FOTO MASJID": { JSONObject gallery=config.optJSONObject("galleryMedia"); if(gallery==null)gallery=new JSONObject(); section("GALERI FOTO MASJID","Khusus foto. Maksimal 10 foto; 5 foto bawaan. Pemilihan slot foto tetap tersedia pada Basmalla TV."); choice("gmPhoto","Galeri Foto",new String[]{"1","0"},new String[]{"ON","OFF"},gallery.optBoolean("photo",true)?"1":"0"); choice("gmDuration","Durasi Pergantian",new String[]{"5","10","15","20","30","60"},new String[]{"5 detik","10 detik","15 detik","20 detik","30 detik","60 detik"},String.valueOf(gallery.optInt("duration",30))); break; }
            // Needs exactly five audio rows, because iqomahUI indexes rows 0 to 4 without
            // checking. The buzzer card follows on the same shared page.
            case "Iqomah": { JSONObject audio = config.optJSONObject("audio"); JSONArray rows = audio == null ? null : audio.optJSONArray("rows"); if (rows == null || rows.length() != 5) { toast("Data audio belum tersedia"); return; } iqomahUI(audio, rows); buzzerUI(); break; }
            // Five date/amount pairs. A missing entry shows an empty date and amount "0".
            case "Infak Jumat": { section("Perolehan Infak Jumat","Tanggal YYYY-MM-DD dan nominal rupiah");JSONArray infak=config.optJSONArray("fridayInfak");for(int i=0;i<5;i++){JSONObject x=infak==null?null:infak.optJSONObject(i);add("infakDate"+i,"Tanggal Jumat "+(i+1),x==null?"":x.optString("date"));add("infakAmount"+i,"Nominal Jumat "+(i+1),x==null?"0":String.valueOf(x.optLong("amount")));}break; }
            case "Keuangan": { section("Laporan Keuangan","Informasi keuangan masjid");numeric("balance","Saldo awal");numeric("income","Pemasukan");numeric("expense","Pengeluaran");field("report","Laporan keuangan");break; }
            case "Running Text": {
                // The LengthFilter stops typing past 250 characters per message, and
                // collectSettings checks the length again at save.
                section("RUNNING TEXT — 14 PESAN","Maksimal 250 karakter per pesan. Pesan kosong dilewati; logo tetap menjadi pemisah.");
                choice("tickerEnabledChoice","Running Text",new String[]{"1","0"},new String[]{"ON","OFF"},config.optBoolean("tickerEnabled",true)?"1":"0");
                // Speed values run from slow to fast as decreasing numbers, and a stored speed not
                // in the list shows "Sangat Lambat".
                choice("tickerSpeedChoice","Kecepatan",new String[]{"30","22","15","10","7"},new String[]{"Sangat Lambat","Lambat","Normal","Cepat","Sangat Cepat"},String.valueOf(config.optInt("speed",15)));
                choice("tickerSizeChoice","Ukuran Font",new String[]{"32","36","40","42","46","50"},new String[]{"32 px","36 px","40 px","42 px","46 px","50 px"},String.valueOf(config.optInt("tickerSize",42)));
                choice("tickerColorChoice","Warna Teks",new String[]{"white","gold","yellow","green","blue","red"},new String[]{"Putih","Emas","Kuning","Hijau","Biru","Merah"},config.optString("tickerColor","white"));
                JSONArray ticker=config.optJSONArray("tickerMessages");
                for(int i=0;i<14;i++)add("ticker"+i,"Pesan "+(i+1),ticker==null?"":ticker.optString(i)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
                break; }
            // The mode spinner always starts at GPS. Latitude and longitude are editable only in
            // the region and manual modes, and the GMT and address displays are never editable.
            // The location state fields are seeded from the config so saving without a new lookup
            // resends the stored city, address and zone.
            case "Lokasi": {
                section("Metode Penentuan Lokasi","Pilih GPS HP, wilayah, atau koordinat manual");
                choice("locationMode","Metode Lokasi",new String[]{"gps","wilayah","manual"},new String[]{"GPS Otomatis HP","Pilih Wilayah","Koordinat Manual"},"gps");
                locationControls=new LinearLayout(activity); locationControls.setOrientation(LinearLayout.VERTICAL); form.addView(locationControls);
                LinearLayout gpsBox=new LinearLayout(activity); gpsBox.setOrientation(LinearLayout.VERTICAL); locationControls.addView(gpsBox);
                Button readGps=new Button(activity); readGps.setAllCaps(false); readGps.setText("Ambil Lokasi GPS HP"); gpsBox.addView(readGps); gpsBox.addView(gpsStatus=text("Tekan tombol untuk mengambil lokasi terbaru",12,0xff577366,false));
                LinearLayout regionBox=new LinearLayout(activity); regionBox.setOrientation(LinearLayout.VERTICAL); locationControls.addView(regionBox);
                regionProvince=locationField(regionBox,"Provinsi",""); regionCity=locationField(regionBox,"Kabupaten / Kota",""); regionDistrict=locationField(regionBox,"Kecamatan","");
                Button searchRegion=new Button(activity); searchRegion.setAllCaps(false); searchRegion.setText("Cari Koordinat Wilayah"); regionBox.addView(searchRegion); regionBox.addView(text("Pencarian nama wilayah memerlukan layanan Geocoder di HP dan mungkin internet. Periksa koordinat sebelum Simpan.",12,0xff577366,false));
                section("Informasi Lokasi","");
                numeric("lat","Latitude");numeric("lon","Longitude");add("gpsGmtDisplay","Zona Waktu / GMT","GMT+"+config.optInt("tz",7)).setEnabled(false);add("gpsAddressDisplay","Alamat Lengkap",config.optString("locationAddress","")).setEnabled(false);locationCity=config.optString("locationCity","");locationAddress=config.optString("locationAddress","");locationTz=config.optInt("tz",7);
                Spinner mode=choices.get("locationMode");
                // Position 0 shows the GPS box, position 1 shows the region box, and position 2
                // shows neither, leaving only the coordinate fields.
                Runnable updateLocationMode=()->{int selectedMode=mode.getSelectedItemPosition();gpsBox.setVisibility(selectedMode==0?View.VISIBLE:View.GONE);regionBox.setVisibility(selectedMode==1?View.VISIBLE:View.GONE);fields.get("lat").setEnabled(selectedMode!=0);fields.get("lon").setEnabled(selectedMode!=0);};
                mode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> parent,View view,int position,long id){updateLocationMode.run();}public void onNothingSelected(android.widget.AdapterView<?> parent){}});
                updateLocationMode.run();
                readGps.setOnClickListener(v->readGps(readGps)); searchRegion.setOnClickListener(v->findRegion(searchRegion)); break; }
            default: new AlertDialog.Builder(activity).setTitle(title).setMessage("Menu ini memerlukan integrasi khusus pada Basmalla TV dan belum tersedia dalam TEST9.").setPositiveButton("Tutup",null).show(); return;
        }
        // The ScrollView gets weight 1 and zero height, so it fills whatever space the header and
        // the Save bar leave.
        ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(sectionRoot); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout bottom=new LinearLayout(activity); bottom.setOrientation(LinearLayout.HORIZONTAL); pad(bottom,16,12); bottom.setBackgroundColor(0xffffffff);
        Button save=new Button(activity); save.setText("Simpan Pengaturan"); save.setAllCaps(false); save.setTextColor(0xffffffff); save.setBackground(bg(0xff145c3b,12)); bottom.addView(save,new LinearLayout.LayoutParams(-1,dp(52))); root.addView(bottom,new LinearLayout.LayoutParams(-1,-2));
        // setContentView replaces the whole screen, and only then is Save wired to save().
        activity.setContentView(root); save.setOnClickListener(v->save());
    }

    /**
     * Labelled single-line input added directly to parent. It is not registered in fields.
     */
    private EditText locationField(LinearLayout parent,String label,String value){
        parent.addView(text(label,13,0xff264e3e,true));
        EditText field=new EditText(activity); field.setSingleLine(true); field.setText(value); field.setTextSize(15); field.setBackground(bg(0xfff2f7f4,12)); field.setPadding(dp(12),dp(9),dp(12),dp(9)); parent.addView(field,new LinearLayout.LayoutParams(-1,-2)); return field;
    }
    /**
     * Rejects non-finite values and values beyond ±90 or ±180. Coordinates are written with seven
     * decimals in Locale.US so the decimal point always parses back with Double.parseDouble at
     * save. It then starts the address and zone lookup.
     */
    private void setCoordinates(double latitude,double longitude){
        if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||Math.abs(latitude)>90||Math.abs(longitude)>180){toast("Koordinat tidak valid");return;}
        fields.get("lat").setText(String.format(java.util.Locale.US,"%.7f",latitude)); fields.get("lon").setText(String.format(java.util.Locale.US,"%.7f",longitude)); resolveLocation(latitude,longitude);
    }
    /**
     * Chooses an Indonesian UTC offset from the admin-area name, checking the +8 and +9 name lists
     * before +7, and otherwise from longitude: at least 127 gives 9, at least 116 gives 8,
     * anything else gives 7. For example, longitude 110.4 with no address gives 7 and 120.0 gives
     * 8. A null admin area becomes the string "null", which matches nothing, so longitude decides.
     */
    private int zoneFromAddress(Address address,double longitude){
        String area=address==null?"":String.valueOf(address.getAdminArea()).toLowerCase(java.util.Locale.ROOT);
        if(area.contains("bali")||area.contains("nusa tenggara barat")||area.contains("nusa tenggara timur")||area.contains("sulawesi")||area.contains("kalimantan timur")||area.contains("kalimantan utara")||area.contains("kalimantan selatan"))return 8;
        if(area.contains("maluku")||area.contains("papua"))return 9;
        if(area.contains("sumatera")||area.contains("sumatra")||area.contains("jawa")||area.contains("jakarta")||area.contains("yogyakarta")||area.contains("banten")||area.contains("lampung")||area.contains("aceh")||area.contains("riau")||area.contains("jambi")||area.contains("bengkulu")||area.contains("bangka")||area.contains("kalimantan barat")||area.contains("kalimantan tengah"))return 7;
        return longitude>=127?9:(longitude>=116?8:7);
    }
    /**
     * Takes a new token, clears city and address and marks the lookup as running. A 15-second
     * timeout falls back to the longitude zone estimate and bumps the generation, so a slower
     * geocoder result is ignored. Otherwise the first geocoder result sets the city, address and
     * zone on the UI thread.
     */
    private void resolveLocation(final double latitude,final double longitude){
        final int token=++locationGeneration; locationCity="";locationAddress="";resolvingLocation=true;
        Handler timeout=new Handler(Looper.getMainLooper()); timeout.postDelayed(()->{ if(token!=locationGeneration||!resolvingLocation)return;
            locationGeneration++;resolvingLocation=false;locationTz=zoneFromAddress(null,longitude); fields.get("gpsGmtDisplay").setText("GMT+"+locationTz+" (perkiraan)"); fields.get("gpsAddressDisplay").setText("Alamat tidak tersedia");
            toast("Alamat belum ditemukan. Periksa zona waktu dan koordinat."); },15000);
        if(fields.containsKey("gpsGmtDisplay"))fields.get("gpsGmtDisplay").setText("Mencari zona waktu..."); if(fields.containsKey("gpsAddressDisplay"))fields.get("gpsAddressDisplay").setText("Mencari alamat...");
        // The geocoder runs on its own thread with an Indonesian locale. Any exception or empty
        // result leaves found null, which still produces a longitude-based zone.
        new Thread(()->{Address found=null;try{List<Address> list=new Geocoder(activity,new java.util.Locale("id","ID")).getFromLocation(latitude,longitude,1);if(list!=null&&!list.isEmpty())found=list.get(0);}catch(Exception ignored){}
            // The city prefers the sub-admin area, adding "Kab. ", and falls back to the locality,
            // adding "Kota ", unless the name already starts with "kab" or "kota". For example,
            // sub-admin "Sleman" becomes "Kab. Sleman", locality "Bandung" becomes "Kota Bandung",
            // and "Kota Bandung" stays as it is.
            final Address address=found;final int zone=zoneFromAddress(address,longitude);String city="",addressText="";if(address!=null){String sub=address.getSubAdminArea(),loc=address.getLocality(),chosen=sub!=null&&!sub.trim().isEmpty()?sub:loc;chosen=chosen==null?"":chosen.trim();city=chosen.isEmpty()||chosen.toLowerCase(java.util.Locale.ROOT).startsWith("kab")||chosen.toLowerCase(java.util.Locale.ROOT).startsWith("kota")?chosen:(sub!=null&&!sub.trim().isEmpty()?"Kab. ":"Kota ")+chosen;addressText=address.getAddressLine(0)==null?"":address.getAddressLine(0);}
            // The token check drops results from lookups replaced by a newer one or by the
            // timeout. Only a current result clears resolvingLocation and updates the shared
            // state.
            final String cityText=city,addressValue=addressText; activity.runOnUiThread(()->{ if(token!=locationGeneration)return;locationCity=cityText;locationAddress=addressValue;locationTz=zone;resolvingLocation=false;fields.get("gpsGmtDisplay").setText("GMT+"+zone+(zone==7?" (WIB)":zone==8?" (WITA)":" (WIT)"));fields.get("gpsAddressDisplay").setText(addressValue.isEmpty()?"Alamat tidak tersedia":addressValue);if(addressValue.isEmpty())toast("Koordinat berhasil, alamat tidak ditemukan. Periksa zona waktu.");});}).start();
    }
    /**
     * Without fine-location permission it requests both permissions with request code 831 and
     * returns, so the user must tap again. Otherwise it listens on every enabled provider and
     * accepts the first fix taken after the request, which ignores cached positions. It gives up
     * after 30 s, leaving the coordinates unchanged.
     */
    private void readGps(Button button){
        if(activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},831);toast("Izinkan lokasi, lalu tekan Ambil Lokasi GPS lagi");return;}
        try{ LocationManager manager=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE); if(manager==null){toast("Layanan lokasi tidak tersedia");return;}
            boolean gps=manager.isProviderEnabled(LocationManager.GPS_PROVIDER),network=manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); if(!gps&&!network){toast("Aktifkan layanan lokasi HP");return;}
            // requestTime uses the same clock as Location.getElapsedRealtimeNanos(), so the
            // freshness check compares like with like. The done flag lets only the first fix or
            // the timeout win.
            long requestTime=SystemClock.elapsedRealtimeNanos(); boolean[] done={false};
            button.setEnabled(false); button.setText("Mencari lokasi..."); gpsSearching=true; gpsStatus.setText("Menunggu pembacaan lokasi baru...");
            // The listener removes itself before reporting, so the second provider cannot deliver
            // another fix after one has been accepted.
            LocationListener listener=new LocationListener(){@Override public void onLocationChanged(Location location){ if(done[0]||location==null||location.getElapsedRealtimeNanos()<requestTime)return; done[0]=true; try{manager.removeUpdates(this);}catch(Exception ignored){} activity.runOnUiThread(()->{ button.setEnabled(true); button.setText("Ambil Lokasi GPS HP"); gpsSearching=false; gpsStatus.setText("Lokasi baru: "+(location.hasAccuracy()?String.format(java.util.Locale.US,"± %.0f m",location.getAccuracy()):"akurasi tidak tersedia")+" | "+new SimpleDateFormat("HH:mm:ss",java.util.Locale.US).format(new java.util.Date(location.getTime()))+" | "+location.getProvider()); setCoordinates(location.getLatitude(),location.getLongitude());});}
                @Override public void onStatusChanged(String provider,int status,Bundle extras){} @Override public void onProviderEnabled(String provider){} @Override public void onProviderDisabled(String provider){}};
            // Updates use zero minimum time and distance and are delivered on the main looper, so
            // the listener may touch views directly.
            if(network)manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,listener,Looper.getMainLooper()); if(gps)manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,listener,Looper.getMainLooper());
            // The timeout does nothing if a fix already arrived. Otherwise it unregisters the
            // listener, restores the button and clears gpsSearching so saving is allowed again.
            new Handler(Looper.getMainLooper()).postDelayed(()->{ if(done[0])return; done[0]=true; try{manager.removeUpdates(listener);}catch(Exception ignored){} gpsSearching=false; gpsStatus.setText("Lokasi baru belum ditemukan; koordinat lama tidak diubah"); button.setEnabled(true); button.setText("Ambil Lokasi GPS HP"); toast("Lokasi belum ditemukan. Coba di area terbuka atau pilih wilayah manual.");},30000);
        }catch(Exception e){gpsSearching=false;button.setEnabled(true);button.setText("Ambil Lokasi GPS HP");toast("GPS gagal: "+e.getMessage());}
    }
    /**
     * Builds the query as "district, city, province, Indonesia". Province and city are required,
     * while an empty district still leaves a leading ", ". The geocoder runs on a background
     * thread, and the first match is passed to setCoordinates.
     */
    private void findRegion(Button button){
        String query=regionDistrict.getText().toString().trim()+", "+regionCity.getText().toString().trim()+", "+regionProvince.getText().toString().trim()+", Indonesia";
        if(regionProvince.getText().toString().trim().isEmpty()||regionCity.getText().toString().trim().isEmpty()){toast("Isi Provinsi dan Kabupaten/Kota");return;}
        button.setEnabled(false); new Thread(()->{try{List<Address> list=new Geocoder(activity,new java.util.Locale("id","ID")).getFromLocationName(query,1);activity.runOnUiThread(()->{button.setEnabled(true);if(list==null||list.isEmpty())toast("Wilayah tidak ditemukan. Gunakan GPS atau koordinat manual.");else setCoordinates(list.get(0).getLatitude(),list.get(0).getLongitude());});}catch(Exception e){activity.runOnUiThread(()->{button.setEnabled(true);toast("Pencarian wilayah gagal: "+e.getMessage());});}}).start();
    }

    /**
     * Accepts empty or 00:00 to 23:59. "24:00", "7:05" and "07:5" are all rejected.
     */
    private boolean validFixedTime(String value){ return value.isEmpty()||value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"); }
    /**
     * Trimmed text of a registered field. A missing key throws a NullPointerException.
     */
    private String val(String k){return fields.get(k).getText().toString().trim();}
    /**
     * Parses an integer field and range-checks it. A non-numeric or empty value throws a
     * NumberFormatException, and the range message names the key, for example "holidayDays harus 1
     * sampai 3650".
     */
    private int bounded(String k,int min,int max){int n=Integer.parseInt(val(k));if(n<min||n>max)throw new IllegalArgumentException(k+" harus "+min+" sampai "+max);return n;}
    /**
     * Top-level shallow merge: each sent key replaces the stored value, so a sent nested object
     * such as audio replaces the stored one entirely.
     */
    private JSONObject mergeSaved(JSONObject target,JSONObject saved){try{java.util.Iterator<String> keys=saved.keys();while(keys.hasNext()){String key=keys.next();target.put(key,saved.get(key));}}catch(Exception ignored){}return target;}

    /**
     * 120 values "1" to "120", where index i holds i + 1. It must match the spinner built for the
     * Ramadan countdown durations.
     */
    private String[] ramDurationValues(){String[] values=new String[120];for(int i=0;i<values.length;i++)values[i]=String.valueOf(i+1);return values;}
    /**
     * Builds the partial settings object for the current menu. Each block is guarded by a key only
     * that menu registers. Validation failures throw IllegalArgumentException,
     * NumberFormatException or JSONException, which save() shows as a toast. Blocks run in order,
     * so the location block at the end can overwrite tz.
     */
    private JSONObject collectSettings() throws Exception {
        JSONObject s=new JSONObject();
        // Phone mode stamps the time at the moment of saving, and manual mode sends the epoch
        // assembled by the pickers.
        if(choices.containsKey("clockMode")){String mode=selected("clockMode",new String[]{"internet","phone","manual"});s.put("clockMode",mode);if(mode.equals("phone"))s.put("clockEpochMs",System.currentTimeMillis());if(mode.equals("manual"))s.put("clockEpochMs",manualEpoch);}
        if(choices.containsKey("tz")){s.put("tz",Integer.parseInt(selected("tz",new String[]{"7","8","9"})));s.put("hijriOffset",Integer.parseInt(selected("hijriOffset",new String[]{"-2","-1","0","1","2"})));}
        if(choices.containsKey("nameSize")){
            // Rebuilds the 20 to 80 px value list used by identityChoice so sizes map back by
            // position.
            String[] size=new String[61]; for(int i=0;i<size.length;i++)size[i]=String.valueOf(20+i);
            for(String id:new String[]{"name","address"}){s.put(id+"Size",Integer.parseInt(selected(id+"Size",size)));s.put(id+"Color",selected(id+"Color",COLORS));s.put(id+"Font",selected(id+"Font",FONTS));}
        }
        // Copies every field not covered by a dedicated block, skipping keys with the listed
        // prefixes. Keys in the numeric list are sent as doubles, for example lat "-6.2000000"
        // becomes -6.2, and everything else is sent as a trimmed string. Values here can be
        // replaced later in this method, as holidayDays is, or removed, as the GPS display keys
        // are.
        for(String k:fields.keySet()){
            if(k.startsWith("ram")||k.startsWith("offset")||k.startsWith("ticker")||k.startsWith("staff_")||k.startsWith("adzan")||k.startsWith("tartil")||k.startsWith("before")||k.startsWith("iqomah")||k.startsWith("ibadah")||k.startsWith("night")||k.startsWith("imam")||k.startsWith("infak")||k.startsWith("audio")||k.startsWith("buzz")||k.startsWith("shof")||k.startsWith("gm"))continue;
            if(Arrays.asList("tz","hijriOffset","nameSize","fajr","isha","speed","balance","income","expense","lat","lon").contains(k))s.put(k,Double.parseDouble(val(k)));else s.put(k,val(k));
        }
        // Duration values must list the same six entries as the spinners built in the
        // LAYOUT/Tampilan branch.
        if(choices.containsKey("layout3Content")){
            s.put("layout3Content",selected("layout3Content",new String[]{"gallery","info","both"}));
            for(String key:new String[]{"layout3PhotoSeconds","layout3InfoSeconds"})s.put(key,Integer.parseInt(selected(key,new String[]{"10","15","20","30","45","60"})));
        }
        if(choices.containsKey("imamPanelChoice"))s.put("imamPanelEnabled",selected("imamPanelChoice",new String[]{"1","0"}).equals("1"));
        if(choices.containsKey("fridayPanelChoice"))s.put("fridayStaffPanelEnabled",selected("fridayPanelChoice",new String[]{"1","0"}).equals("1"));
        // Rebuilds the 7×5 imam table in day-then-prayer order from the imamD_P fields.
        if(fields.containsKey("imam0_0")){JSONArray imams=new JSONArray();for(int d=0;d<7;d++){JSONArray row=new JSONArray();for(int p=0;p<5;p++)row.put(val("imam"+d+"_"+p));imams.put(row);}s.put("imams",imams);}
        // Every amount must parse as a non-negative long, so an empty amount blocks the save. Rows
        // with an empty date are dropped, and a non-empty date must look like YYYY-MM-DD.
        if(fields.containsKey("infakDate0")){
            JSONArray list=new JSONArray();
            for(int x=0;x<5;x++){String d=val("infakDate"+x);long amount=Long.parseLong(val("infakAmount"+x));if(amount<0)throw new IllegalArgumentException("Nominal infak tidak boleh negatif");if(!d.isEmpty()){if(!d.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))throw new IllegalArgumentException("Tanggal harus YYYY-MM-DD");list.put(new JSONObject().put("date",d).put("amount",amount));}}
            JSONArray previous=config.optJSONArray("fridayInfak");
            // Saved entries beyond the five shown are appended when their date does not appear in
            // the new list, so they are kept. For example, with six saved dates A to F, the result
            // is the five rows on screen followed by the old F.
            if(previous!=null)for(int i=5;i<previous.length();i++){JSONObject item=previous.optJSONObject(i);if(item==null)continue;String date=item.optString("date");boolean exists=false;for(int x=0;x<list.length();x++)if(date.equals(list.optJSONObject(x).optString("date")))exists=true;if(!exists)list.put(item);} 
            s.put("fridayInfak",list);
        }
        // Starts from a copy of the saved ramadan object and updates only the part this menu
        // shows: the mode and countdowns, or the tarawih list. The "ticker" and "activity" keys
        // are removed before sending.
        if(choices.containsKey("ramEnabled")||choices.containsKey("ramShowTarawih")){JSONObject previousRamadan=config.optJSONObject("ramadan");JSONObject r=previousRamadan==null?new JSONObject():new JSONObject(previousRamadan.toString());
            if(choices.containsKey("ramEnabled")){
                r.put("enabled",selected("ramEnabled",new String[]{"0","1"}).equals("1"));r.put("mode",selected("ramMode",new String[]{"auto","manual"}));
                for(String id:new String[]{"iftar","imsak"}){r.put(id,selected("ram_"+id,new String[]{"0","1"}).equals("1"));r.put(id+"Minutes",Integer.parseInt(selected("ramDuration_"+id,ramDurationValues())));}
            }
            if(choices.containsKey("ramShowTarawih")){r.put("showTarawih",selected("ramShowTarawih",new String[]{"0","1"}).equals("1"));JSONArray imams=new JSONArray(),speakers=new JSONArray();for(int x=0;x<30;x++){imams.put(val("ramImam"+x));speakers.put(val("ramSpeaker"+x));}r.put("imams",imams);r.put("speakers",speakers);}
            r.remove("ticker");r.remove("activity");s.put("ramadan",r);
        }
        // The extras, and the offsets read back through minuteValues() at the same indexes used to
        // build them. Each fixed time and the Friday fixed time must pass validFixedTime, or the
        // save stops with a message naming the prayer.
        if(choices.containsKey("extraImsak")){JSONObject extras=new JSONObject();extras.put("imsak","1".equals(selected("extraImsak",new String[]{"0","1"})));extras.put("terbit","1".equals(selected("extraTerbit",new String[]{"0","1"})));extras.put("dhuha","1".equals(selected("extraDhuha",new String[]{"0","1"})));s.put("prayerExtras",extras);}        if(choices.containsKey("offset0")){JSONArray offsets=new JSONArray(),fixed=new JSONArray();for(int x=0;x<5;x++){offsets.put(Integer.parseInt(selected("offset"+x,minuteValues())));String fixedValue=val("fixed"+x);if(!validFixedTime(fixedValue))throw new IllegalArgumentException("FIX "+prayers[x]+" harus HH:MM atau kosong");fixed.put(fixedValue);}String fridayFixed=val("fridayFixed");if(!validFixedTime(fridayFixed))throw new IllegalArgumentException("FIX Jumat harus HH:MM atau kosong");s.put("offsets",offsets);s.put("fixed",fixed);s.put("fridayFixed",fridayFixed);}
        // 14 trimmed messages, each at most 250 characters. The speed, size and colour value lists
        // repeat those in the Running Text branch and must stay in the same order.
        if(fields.containsKey("ticker0")){JSONArray list=new JSONArray();for(int x=0;x<14;x++){String message=val("ticker"+x).trim();if(message.length()>250)throw new IllegalArgumentException("Pesan "+(x+1)+" maksimal 250 karakter");list.put(message);}s.put("tickerMessages",list);s.put("tickerEnabled",selected("tickerEnabledChoice",new String[]{"1","0"}).equals("1"));s.put("speed",Integer.parseInt(selected("tickerSpeedChoice",new String[]{"30","22","15","10","7"})));s.put("tickerSize",Integer.parseInt(selected("tickerSizeChoice",new String[]{"32","36","40","42","46","50"})));s.put("tickerColor",selected("tickerColorChoice",new String[]{"white","gold","yellow","green","blue","red"}));}
        // Rebuilds the staff object from the five staff_ fields.
        if(fields.containsKey("staff_date")){JSONObject staff=new JSONObject();for(String key:new String[]{"date","khatib","imam","muadzin","bilal"})staff.put(key,val("staff_"+key));s.put("fridayStaff",staff);}
        // Night mode times come from whole-hour lists, and equal start and end hours are rejected,
        // for example "22:00" to "22:00".
        if(choices.containsKey("nightEnabledChoice")){JSONObject night=new JSONObject();night.put("enabled",selected("nightEnabledChoice",new String[]{"0","1"}).equals("1"));night.put("mode",selected("nightModeChoice",new String[]{"auto","manual"}));night.put("manualActive",selected("nightManualChoice",new String[]{"0","1"}).equals("1"));String[] nightHours=new String[24];for(int i=0;i<24;i++)nightHours[i]=String.format(java.util.Locale.US,"%02d:00",i);night.put("start",selected("nightStartChoice",nightHours));night.put("end",selected("nightEndChoice",nightHours));if(night.getString("start").equals(night.getString("end")))throw new IllegalArgumentException("Jam mulai dan selesai harus berbeda");s.put("nightMode",night);}
        // On the Iqomah page this copies the saved audio object and overwrites prepare, the Friday
        // iqomah and ibadah, and each row's iqomah and ibadah. For example, iqomah2 at position 10
        // maps to range(0,60)[10], which is 10, and ibadah0 at position 0 maps to range(1,30)[0],
        // which is 1.
        if(fields.containsKey("adzan0")||fields.containsKey("tartil0")||choices.containsKey("iqomah0")){JSONObject audio=new JSONObject(config.getJSONObject("audio").toString());if(fields.containsKey("audioEnabled")){audio.put("enabled",bounded("audioEnabled",0,1)==1);audio.put("prepare",bounded("audioPrepare",1,3600));}if(choices.containsKey("audioPrepareSeconds"))audio.put("prepare",Integer.parseInt(selected("audioPrepareSeconds",new String[]{"0","5","10","15","20","30","45","60","90","120"})));if(choices.containsKey("audioFriday")){audio.put("fridayIqomah",Integer.parseInt(selected("audioFriday",range(0,60))));audio.put("fridayIbadah",Integer.parseInt(selected("fridayIbadah",range(1,30))));}JSONArray rows=audio.getJSONArray("rows");for(int x=0;x<5;x++){JSONObject row=rows.getJSONObject(x);if(fields.containsKey("adzan0"))row.put("adzan",bounded("adzan"+x,0,1)==1);if(fields.containsKey("tartil0")){row.put("tartil",bounded("tartil"+x,0,1)==1);row.put("before",bounded("before"+x,0,120));}if(choices.containsKey("iqomah0")){row.put("iqomah",Integer.parseInt(selected("iqomah"+x,range(0,60))));row.put("ibadah",Integer.parseInt(selected("ibadah"+x,range(1,30))));}}s.put("audio",audio);}
        // For the audio menus this copies the saved audio object, writes each present ON switch,
        // and replaces an audio name only when a catalog file is picked, so the placeholder keeps
        // the stored name. Minute spinners are read by position, which equals minutes.
        if(!audioSwitches.isEmpty()){JSONObject audio=new JSONObject(config.getJSONObject("audio").toString());JSONArray rows=audio.getJSONArray("rows");if(choices.containsKey("audioEnabled"))audio.put("enabled",selected("audioEnabled",new String[]{"0","1"}).equals("1"));for(int x=0;x<5;x++){JSONObject row=rows.getJSONObject(x);if(audioSwitches.containsKey("adzan"+x)){row.put("adzan",audioSwitches.get("adzan"+x).isChecked());if(!tartilSelected("adzanFile"+x).isEmpty())row.put("adzanAudioName",tartilSelected("adzanFile"+x));}if(audioSwitches.containsKey("tartil"+x)){row.put("tartil",audioSwitches.get("tartil"+x).isChecked());if(!tartilSelected("tartilFile"+x).isEmpty())row.put("tartilAudioName",tartilSelected("tartilFile"+x));row.put("before",audioSelections.get("before"+x).getSelectedItemPosition());}}if(audioSwitches.containsKey("fridayAdzan")){audio.put("fridayAdzan",audioSwitches.get("fridayAdzan").isChecked());if(!tartilSelected("fridayAdzanFile").isEmpty())audio.put("fridayAdzanAudioName",tartilSelected("fridayAdzanFile"));}if(audioSwitches.containsKey("fridayTartil")){audio.put("fridayTartil",audioSwitches.get("fridayTartil").isChecked());if(!tartilSelected("fridayTartilFile").isEmpty())audio.put("fridayTartilAudioName",tartilSelected("fridayTartilFile"));audio.put("fridayBefore",audioSelections.get("fridayBefore").getSelectedItemPosition());}s.put("audio",audio);}
        // The overall enabled flag is true when at least one day is ON. Day items are sent exactly
        // as edited, including those on OFF days.
        if(scheduledDays!=null){JSONObject scheduled=new JSONObject();JSONArray dayEnabled=new JSONArray();boolean any=false;for(int day=0;day<7;day++){dayEnabled.put(scheduledDayEnabled[day]);if(scheduledDayEnabled[day])any=true;}scheduled.put("enabled",any);scheduled.put("dayEnabled",dayEnabled);scheduled.put("days",scheduledDays);s.put("scheduledTartil",scheduled);}
        // Copies the saved galleryMedia and always sets enabled true, mode "combined" and single
        // "photo". Live ON with source "stream" gives youtube false and stream true. Flags still
        // missing default to false except photo, which defaults to true; duration defaults to 30
        // and URLs to empty.
        if(choices.containsKey("gmPhoto")||choices.containsKey("gmMp4")||choices.containsKey("gmStream")){JSONObject previousMedia=config.optJSONObject("galleryMedia");JSONObject g=previousMedia==null?new JSONObject():new JSONObject(previousMedia.toString());g.put("enabled",true);g.put("mode","combined");g.put("single","photo");if(choices.containsKey("gmPhoto")){g.put("photo",selected("gmPhoto",new String[]{"1","0"}).equals("1"));g.put("duration",Integer.parseInt(selected("gmDuration",new String[]{"5","10","15","20","30","60"})));}if(choices.containsKey("gmMp4")){g.put("mp4",selected("gmMp4",new String[]{"1","0"}).equals("1"));g.put("mp4Url",val("gmMp4Url").trim());g.put("audio",selected("gmAudio",new String[]{"0","1"}).equals("1"));}if(choices.containsKey("gmStream")){boolean live=selected("gmStream",new String[]{"1","0"}).equals("1");boolean youtube=selected("gmLiveType",new String[]{"youtube","stream"}).equals("youtube");g.put("youtube",live&&youtube);g.put("stream",live&&!youtube);g.put("youtubeUrl",val("gmYoutubeUrl").trim());g.put("streamUrl",val("gmStreamUrl").trim());g.put("audio",selected("gmAudio",new String[]{"0","1"}).equals("1"));}for(String k:new String[]{"photo","mp4","youtube","stream","audio"})if(!g.has(k))g.put(k,k.equals("photo"));if(!g.has("duration"))g.put("duration",30);for(String k:new String[]{"mp4Url","youtubeUrl","streamUrl"})if(!g.has(k))g.put(k,"");s.put("galleryMedia",g);}
        if(choices.containsKey("holidayEnabledChoice"))s.put("holidayEnabled",selected("holidayEnabledChoice",new String[]{"1","0"}).equals("1"));
        // holidayDays must be an integer from 1 to 3650. This replaces the string the generic
        // field loop put under the same key.
        if(fields.containsKey("holidayDays"))s.put("holidayDays",bounded("holidayDays",1,3650));
        if(choices.containsKey("holidayCategory"))s.put("holidayCategory",selected("holidayCategory",new String[]{"nasional","islam","all"}));
        // Always sends five entries. Rows not rendered keep the saved item but disabled, or get a
        // blank yearly default. A rendered row is active only when both the master box and its own
        // choice are ON. Names are limited to 80 characters, dates must parse strictly, so month
        // 02 day 30 fails, and active rows need both name and date.
        if(holidayCustomMaster!=null){JSONArray custom=new JSONArray();JSONArray old=config.optJSONArray("holidayCustom");for(int h=0;h<5;h++){String p="hc"+h;if(!fields.containsKey(p+"Name")){JSONObject item=old==null?null:old.optJSONObject(h);custom.put(item==null?new JSONObject().put("enabled",false).put("name","").put("date","").put("repeat","yearly"):new JSONObject(item.toString()).put("enabled",false));continue;}boolean active=holidayCustomMaster.isChecked()&&selected(p+"Enabled",new String[]{"1","0"}).equals("1");String name=val(p+"Name").trim();String date=val(p+"Date").trim();String repeat=selected(p+"Repeat",new String[]{"yearly","once"});if(name.length()>80)throw new IllegalArgumentException("Nama Hari Besar "+(h+1)+" maksimal 80 karakter");if(!date.isEmpty()){if(!date.matches("\\d{4}-\\d{2}-\\d{2}"))throw new IllegalArgumentException("Tanggal Hari Besar "+(h+1)+" tidak valid");try{SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd",Locale.US);parser.setLenient(false);parser.parse(date);}catch(Exception e){throw new IllegalArgumentException("Tanggal Hari Besar "+(h+1)+" tidak valid");}}if(active&&(name.isEmpty()||date.isEmpty()))throw new IllegalArgumentException("Hari Besar "+(h+1)+" aktif harus punya nama dan tanggal");custom.put(new JSONObject().put("enabled",active).put("name",name).put("date",date).put("repeat",repeat));}s.put("holidayCustom",custom);}
        // Rebuilt with the same validation as the test button, so a volume outside 0 to 100 blocks
        // the save.
        if(choices.containsKey("buzzType"))s.put("buzzer",currentBuzzer());
        if(choices.containsKey("shofDuration")){JSONObject shof=new JSONObject();shof.put("duration",Integer.parseInt(selected("shofDuration",new String[]{"0","5","10","15","20","30","45","60","90","120"})));s.put("shof",shof);}
        // Saving is refused while a GPS read or address lookup is running. The display-only keys
        // added by the field loop are removed. A lookup zone from 7 to 9 overrides tz, and the
        // coordinates must be finite and within ±90 and ±180.
        if(fields.containsKey("lat")&&fields.containsKey("lon")){if(gpsSearching||resolvingLocation)throw new IllegalArgumentException("Tunggu informasi lokasi selesai dimuat");s.remove("gpsGmtDisplay");s.remove("gpsAddressDisplay");s.put("locationCity",locationCity);s.put("locationAddress",locationAddress);if(locationTz>=7&&locationTz<=9)s.put("tz",locationTz);double lat=Double.parseDouble(val("lat")),lon=Double.parseDouble(val("lon"));if(!(Double.isFinite(lat)&&Math.abs(lat)<=90)||!(Double.isFinite(lon)&&Math.abs(lon)<=180))throw new IllegalArgumentException("Koordinat di luar batas");}
        return s;
    }
    /**
     * Settings are collected on the UI thread, because they read views, and a validation error is
     * shown as "Periksa nilai". The POST runs on saveQueue, and only after the host confirms are
     * the sent keys merged into config on the UI thread.
     */
    private void save(){try{JSONObject settings=collectSettings();saveQueue.execute(()->{try{request("POST",settings);activity.runOnUiThread(()->{config=mergeSaved(config,settings);toast("Berhasil dikirim");});}catch(Exception error){toast("Gagal menyimpan: "+error.getMessage());}});}catch(Exception e){toast("Periksa nilai: "+e.getMessage());}}
}
