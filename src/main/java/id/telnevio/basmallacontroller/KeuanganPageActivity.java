/*
 * Builds a screen for viewing and editing a mosque's finance settings on a remote Basmalla TV over
 * HTTP. onCreate takes the host from the intent and calls load, which fetches the config on a
 * background thread; render then rebuilds every view on the UI thread from cfg and entries. There
 * are three sections: display switches that each post one key, Friday infak amounts for the chosen
 * month, and the cash report. Saves post partial JSON, then reload. The editInfak and editReport
 * flags decide whether a section shows rows or inputs, and year and month pick the month shown.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeuanganPageActivity extends Activity {
    LinearLayout body;
    JSONObject cfg, friday;
    String host;
    final int GREEN = 0xFF145C3B, SOFT = 0xFFEDF7F0, GOLD = 0xFFE9C66A;
    final String[] days = {"Ahad","Senin","Selasa","Rabu","Kamis","Jumat","Sabtu"};
    final String[] prayers = {"Subuh","Dzuhur","Ashar","Maghrib","Isya"};
    final String[] roles = {"Khatib","Imam","Muadzin","Bilal"};
    final String[] keys = {"khatib","imam","muadzin","bilal"};
    int year, month, day = 1;
    boolean editingImam = false, editingFriday = false;
    /**
     * amountInputs is filled only while render runs in infak edit mode, and the save handler reads
     * it then. slots is rebuilt by buildSlots on every render, and load replaces entries.
     */
    EditText[] imamInputs = new EditText[5], staffInputs = new EditText[4]; String chosenFridayDate = ""; JSONArray entries = new JSONArray(); boolean editInfak=false; boolean editReport=false; EditText balanceInput, incomeInput, expenseInput, reportInput; EditText[] amountInputs=new EditText[4]; ArrayList<String> slots=new ArrayList<>();

    /**
     * Rounds to the nearest pixel, e.g. 14 at density 2.75 gives 38.5 + 0.5, which truncates to
     * 39.
     */
    int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    GradientDrawable bg(int c){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(14)); return d; }
    TextView text(String s,int sp,boolean bold,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold) t.setTypeface(null,Typeface.BOLD); return t; }
    LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    void padding(View v,int d){ v.setPadding(dp(d),dp(d),dp(d),dp(d)); }
    void gap(LinearLayout l,int h){ l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    void label(LinearLayout l, String s){ l.addView(text(s,13,true,GREEN)); gap(l,5); }
    EditText input(LinearLayout l,String lab,String value){ label(l,lab); EditText e=new EditText(this); e.setSingleLine(true); e.setText(value); e.setTextSize(16); e.setTextColor(GREEN); padding(e,11); e.setBackground(bg(Color.WHITE)); l.addView(e,new LinearLayout.LayoutParams(-1,-2)); gap(l,12); return e; }
    Button button(String s,int color){ Button b=new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setAllCaps(false); b.setBackground(bg(color)); return b; }
    void toast(final String s){ runOnUiThread(()->Toast.makeText(this,s,Toast.LENGTH_LONG).show()); }
    // Responses are capped at 500000 bytes.
    JSONObject request(String method, JSONObject body) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+":8765/api/config").openConnection(); c.setConnectTimeout(5000); c.setReadTimeout(6000); c.setRequestMethod(method); String p=getSharedPreferences("controller_pair",MODE_PRIVATE).getString("pin",""); c.setRequestProperty("X-Basmalla-Pin",p); if(body!=null){c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes("UTF-8"));}} int code=c.getResponseCode(); InputStream in=code<400?c.getInputStream():c.getErrorStream(); ByteArrayOutputStream b=new ByteArrayOutputStream(); byte[] data=new byte[4096]; int n; while((n=in.read(data))!=-1){b.write(data,0,n); if(b.size()>500000)throw new IOException("Respons terlalu besar");} c.disconnect(); JSONObject j=new JSONObject(b.toString("UTF-8")); if(code>=400)throw new IOException(j.optString("error","HTTP "+code)); return j; }
    /**
     * Returns -1 for empty or non-integer text (e.g. "1.5"), so callers treat any negative result
     * as invalid; a typed "-5" is rejected by the same check.
     */
    long amount(String s){ try{return Long.parseLong(s.trim());}catch(Exception e){return -1;} }
    /**
     * Uses Indonesian grouping, so 1500000 becomes "Rp 1.500.000".
     */
    String money(long v){ return "Rp "+NumberFormat.getIntegerInstance(new Locale("id","ID")).format(v); }
    /**
     * Reorders yyyy-MM-dd into dd-MM-yyyy; a string without exactly three dash-separated parts is
     * returned unchanged.
     */
    String showDate(String iso){String[] p=iso.split("-"); return p.length==3?p[2]+"-"+p[1]+"-"+p[0]:iso;}
    /**
     * Takes the first entry whose date matches and falls back to 0, so an unrecorded Friday shows
     * and diffs as zero.
     */
    long oldAmount(String date){ for(int i=0;i<entries.length();i++){JSONObject o=entries.optJSONObject(i); if(o!=null&&date.equals(o.optString("date")))return o.optLong("amount",0);} return 0;}
    // Collects every Friday of the selected month as yyyy-MM-dd.
    void buildSlots(){slots.clear(); java.util.Calendar c=new java.util.GregorianCalendar(year,month,1); int max=c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); for(int d=1;d<=max;d++){c.set(java.util.Calendar.DATE,d); if(c.get(java.util.Calendar.DAY_OF_WEEK)==java.util.Calendar.FRIDAY) slots.add(String.format(Locale.US,"%04d-%02d-%02d",year,month+1,d));}}

    /**
     * Finishes at once when no host was passed. Calendar months are 0-based, which is why render
     * indexes month names with month directly and buildSlots writes month+1.
     */
    @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); TouchFeedback.install(this); getWindow().setStatusBarColor(GREEN); getWindow().setNavigationBarColor(GREEN); host=getIntent().getStringExtra("host"); if(host==null||host.isEmpty()){finish();return;} java.util.Calendar now=java.util.Calendar.getInstance(); year=now.get(java.util.Calendar.YEAR); month=now.get(java.util.Calendar.MONTH); ScrollView s=new ScrollView(this); s.setFillViewport(true); body=column(); padding(body,15); s.addView(body); setContentView(s); load();}
    /**
     * Every setContentView call is routed through BasmallaFooter.show instead of the superclass.
     */
    @Override public void setContentView(View v){BasmallaFooter.show(this,v);} 

    /**
     * The request runs off the main thread. If fridayInfak is absent, entries becomes an empty
     * array. On failure only a toast appears, cfg keeps its old value, and nothing is rendered.
     */
    void load(){ new Thread(()->{try{JSONObject c=request("GET",null); runOnUiThread(()->{cfg=c; entries=cfg.optJSONArray("fridayInfak"); if(entries==null)entries=new JSONArray(); render();});}catch(Exception e){toast("Gagal membaca Basmalla TV: "+e.getMessage());}}).start(); }
    /**
     * On success both edit flags are cleared before reloading, so the refreshed view comes from
     * server data in read-only mode.
     */
    void save(JSONObject c){ new Thread(()->{try{request("POST",c);runOnUiThread(()->{toast("Berhasil dikirim"); editInfak=false; editReport=false; load();});}catch(Exception e){toast("Gagal menyimpan: "+e.getMessage());}}).start(); }
    LinearLayout section(String title, String sub){ LinearLayout l=column(); padding(l,14); l.setBackground(bg(SOFT)); body.addView(l,new LinearLayout.LayoutParams(-1,-2)); l.addView(text(title,20,true,GREEN)); l.addView(text(sub,12,false,0xFF50745F)); gap(l,14); return l; }
    void row(LinearLayout l,String label,String value){ LinearLayout r=column(); padding(r,12); r.setBackground(bg(Color.WHITE)); r.addView(text(label,12,false,0xFF50745F)); r.addView(text(value,16,true,GREEN)); l.addView(r); gap(l,8); }
    /**
     * Posts only the switched key and disables the switch while waiting. Success reloads, which
     * re-renders a fresh switch. On failure the listener is detached before reverting the checked
     * state, so the revert does not post again.
     */
    void addFinanceSwitch(LinearLayout l,String title,String key,boolean checked){ Switch sw=new Switch(this); sw.setText(title); sw.setTextSize(15); sw.setTextColor(GREEN); sw.setPadding(dp(4),dp(9),dp(4),dp(9)); sw.setChecked(checked); l.addView(sw,new LinearLayout.LayoutParams(-1,-2)); sw.setOnCheckedChangeListener((buttonView,value)->{
        sw.setEnabled(false);
        try{JSONObject body=new JSONObject(); body.put(key,value); new Thread(()->{
            try{request("POST",body); runOnUiThread(()->{toast("Berhasil dikirim"); load();});}
            catch(Exception e){runOnUiThread(()->{sw.setOnCheckedChangeListener(null); sw.setChecked(!value); sw.setEnabled(true); toast("Gagal mengirim: "+e.getMessage()); render();});}
        }).start();}catch(Exception e){sw.setEnabled(true); toast(e.getMessage());}
    }); }


    /**
     * Each panel reads as on when its key is missing from the config.
     */
    void renderVisibility(){
        LinearLayout l=section("Pengaturan Tampilan Keuangan","ON/OFF hanya menyembunyikan panel di TV; semua data tetap tersimpan.");
        addFinanceSwitch(l,"Tampilkan Informasi Keuangan","financePanelEnabled",cfg.optBoolean("financePanelEnabled",true));
        addFinanceSwitch(l,"Tampilkan Infak Jumat","fridayInfakPanelEnabled",cfg.optBoolean("fridayInfakPanelEnabled",true));
        addFinanceSwitch(l,"Tampilkan Laporan Keuangan Masjid","financeReportPanelEnabled",cfg.optBoolean("financeReportPanelEnabled",true));
        l.addView(text("Jika Informasi Keuangan OFF, kedua tayangan keuangan disembunyikan tanpa mengubah pilihan masing-masing.",12,false,0xFF50745F));
    }
    /**
     * Clears and rebuilds the whole page, so any values typed but not saved are discarded whenever
     * render runs, e.g. on month navigation.
     */
    void render(){ body.removeAllViews(); LinearLayout h=column(); padding(h,16); h.setBackground(bg(GREEN)); h.addView(text("KEUANGAN MASJID",22,true,Color.WHITE)); h.addView(text("Basmalla Remote",12,false,0xFFE1F3E8)); body.addView(h); gap(body,16); renderVisibility(); gap(body,16); renderInfak(); gap(body,18); renderReport(); gap(body,20); }

    /**
     * Only the first four Fridays of the month are editable. A fifth one is shown read-only, but
     * it is counted in the total.
     */
    void renderInfak(){
        buildSlots();
        LinearLayout i=section("1. Perolehan Infak Jumat","Jumat 1–4 dan total otomatis");
        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); Button prev=button("‹",GREEN), next=button("›",GREEN);
        TextView ml=text(new java.text.DateFormatSymbols(new Locale("id","ID")).getMonths()[month]+" "+year,17,true,GREEN); ml.setGravity(Gravity.CENTER);
        nav.addView(prev,new LinearLayout.LayoutParams(dp(50),dp(45))); nav.addView(ml,new LinearLayout.LayoutParams(0,dp(45),1)); nav.addView(next,new LinearLayout.LayoutParams(dp(50),dp(45))); i.addView(nav);
        // Month wraps across years, e.g. going back from January (0) sets month 11 of the previous
        // year. Navigating also leaves infak edit mode.
        prev.setOnClickListener(v->{month--;if(month<0){month=11;year--;}editInfak=false;render();}); next.setOnClickListener(v->{month++;if(month>11){month=0;year++;}editInfak=false;render();}); gap(i,12);
        long total=0;
        // In edit mode each input is prefilled with the stored amount. Otherwise a formatted row
        // is shown, and either way the amount is added to total.
        for(int j=0;j<4&&j<slots.size();j++){String d=slots.get(j); long a=oldAmount(d); total+=a; if(editInfak){amountInputs[j]=input(i,"Jumat "+(j+1)+" • "+showDate(d)+" (Rp)",String.valueOf(a)); amountInputs[j].setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);} else row(i,"Jumat "+(j+1)+" • "+showDate(d),money(a));}
        // The fifth Friday's entry is never replaced by a save, because the save logic only swaps
        // dates among the first four slots.
        if(slots.size()>4){row(i,"Jumat 5 • "+showDate(slots.get(4))+" (dipertahankan)",money(oldAmount(slots.get(4)))); total+=oldAmount(slots.get(4));}
        row(i,"TOTAL INFAK JUMAT",money(total));
        // Saving keeps every entry not dated on one of the first four Fridays and writes the typed
        // values for those four. It also shifts income by the summed differences: raising one
        // Friday from 100000 to 150000 adds 50000. Any negative or non-numeric input aborts the
        // whole save.
        if(!editInfak){Button e=button("EDIT PEROLEHAN INFAK",GREEN);i.addView(e);e.setOnClickListener(v->{editInfak=true;render();});}
        else{Button s=button("SIMPAN",GREEN);i.addView(s);s.setOnClickListener(v->{try{JSONArray keep=new JSONArray(); for(int k=0;k<entries.length();k++){JSONObject o=entries.optJSONObject(k); if(o!=null){boolean main=false; for(int x=0;x<4&&x<slots.size();x++) if(slots.get(x).equals(o.optString("date")))main=true; if(!main)keep.put(o);}} long diff=0; for(int k=0;k<4&&k<slots.size();k++){long val=amount(amountInputs[k].getText().toString()); if(val<0){toast("Nominal Jumat "+(k+1)+" harus angka bulat positif atau nol");return;} diff+=val-oldAmount(slots.get(k)); keep.put(new JSONObject().put("date",slots.get(k)).put("amount",val));} save(new JSONObject().put("fridayInfak",keep).put("income",cfg.optLong("income",0)+diff));}catch(Exception e){toast("Data infak tidak valid: "+e.getMessage());}});}
    }

    /**
     * Saldo Akhir is derived as balance + income − expense, e.g. 1000000 + 500000 − 200000 =
     * 1300000. Saving requires all three amounts to be non-negative integers, and it trims the
     * report text.
     */
    void renderReport(){
        LinearLayout r=section("2. Laporan Keuangan Masjid","Ringkasan kas masjid");
        long b=cfg.optLong("balance",0),ip=cfg.optLong("income",0),ex=cfg.optLong("expense",0);
        if(!editReport){row(r,"Saldo Awal",money(b));row(r,"Pemasukan",money(ip));row(r,"Pengeluaran",money(ex));row(r,"Saldo Akhir",money(b+ip-ex));String rp=cfg.optString("report","");if(!rp.isEmpty())row(r,"Keterangan Laporan",rp);Button e=button("EDIT LAPORAN KEUANGAN",GREEN);r.addView(e);e.setOnClickListener(v->{editReport=true;render();});}
        else{balanceInput=input(r,"Saldo Awal (Rp)",String.valueOf(b));incomeInput=input(r,"Pemasukan (Rp)",String.valueOf(ip));expenseInput=input(r,"Pengeluaran (Rp)",String.valueOf(ex));EditText[] nums={balanceInput,incomeInput,expenseInput};for(EditText n:nums)n.setInputType(InputType.TYPE_CLASS_NUMBER);reportInput=input(r,"Keterangan Laporan",cfg.optString("report",""));Button s=button("SIMPAN",GREEN);r.addView(s);s.setOnClickListener(v->{long nb=amount(balanceInput.getText().toString()),ni=amount(incomeInput.getText().toString()),ne=amount(expenseInput.getText().toString()); if(nb<0||ni<0||ne<0)toast("Nominal harus angka bulat positif atau nol");else try{save(new JSONObject().put("balance",nb).put("income",ni).put("expense",ne).put("report",reportInput.getText().toString().trim()));}catch(Exception ex2){toast(ex2.getMessage());}});}
    }
}
