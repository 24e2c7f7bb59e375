/*
 * Static styling helpers that build rounded, green-themed views for an Activity. bg produces the
 * rounded fills used by header, styleButton and styleCard, and sizes go through dp.
 */
package id.telnevio.basmallacontroller;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MediaTheme {
    static final int GREEN=0xFF145C3B;
    static final int DARK=0xFF12482F;
    static final int MINT=0xFFE6F3EA;
    static final int WHITE=0xFFFFFFFF;
    static final int MUTED=0xFF617568;

    /**
     * Converts dp to pixels with rounding, e.g. 16 at density 2 gives 32.
     */
    static int dp(Activity a,int value){ return (int)(value*a.getResources().getDisplayMetrics().density+.5f); }
    static GradientDrawable bg(Activity a,int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(a,radius)); return d; }
    static TextView text(Activity a,String s,int sp,int color,boolean bold){ TextView t=new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold)t.setTypeface(null,Typeface.BOLD); return t; }
    /**
     * Adds a full-width green title block to root, with a 16dp bottom margin separating it from
     * the next view.
     */
    static void header(Activity a,LinearLayout root,String title,String subtitle){
        LinearLayout h=new LinearLayout(a);
        h.setOrientation(LinearLayout.VERTICAL);
        h.setPadding(dp(a,17),dp(a,15),dp(a,17),dp(a,17));
        h.setBackground(bg(a,GREEN,16));
        h.addView(text(a,title,21,WHITE,true));
        TextView sub=text(a,subtitle,12,0xFFDBF0E4,false);
        sub.setPadding(0,dp(a,4),0,0);
        h.addView(sub);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);
        lp.bottomMargin=dp(a,16);
        root.addView(h,lp);
    }
    /**
     * A primary button gets white text on green; otherwise it gets green text on mint. Both have a
     * 46dp minimum height.
     */
    static void styleButton(Activity a,Button b,boolean primary){
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setTypeface(null,Typeface.BOLD);
        b.setTextColor(primary?WHITE:GREEN);
        b.setBackground(bg(a,primary?GREEN:MINT,12));
        b.setMinHeight(dp(a,46));
    }
    static void styleCard(Activity a,LinearLayout card){ card.setBackground(bg(a,WHITE,16)); card.setPadding(dp(a,13),dp(a,14),dp(a,13),dp(a,14)); }
    static void gap(Activity a,LinearLayout root,int h){ root.addView(new View(a), new LinearLayout.LayoutParams(1,dp(a,h))); }
}
