/*
 * Builds the home statistics row and trust cards. The box is filled at once from a cached string
 * in prefs, then the home page is fetched in the background and the cache is refreshed. encode
 * turns the page into lines of "value|label", with stats before a "#" line and trust items after
 * it, and fill parses the same format back into views. When a new encoding differs from the cache,
 * it is saved and the box is rebuilt in place.
 */
package online.zenvolix.app;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// قسم الإحصائيات وعناصر الثقة اللي بتظهر في الرئيسية
public class HomeExtras {

    public static LinearLayout view(MainActivity a){
        LinearLayout box=new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // On first run the default is empty, so fill adds nothing until the fetch finishes.
        String cached=a.prefs.getString("home_extras","");
        fill(a,box,cached);
        a.bg(()->{
            try{
                String html=a.api.get("https://store.example/");
                String data=encode(html);
                // An empty encoding is never stored, so a failed parse keeps the old cache. An
                // unchanged one causes no redraw.
                if(!data.isEmpty()&&!data.equals(a.prefs.getString("home_extras",""))){
                    a.prefs.edit().putString("home_extras",data).apply();
                    a.ui(()->{box.removeAllViews();fill(a,box,data);});
                }
            }catch(Exception ignore){}
        });
        return box;
    }

    // ضغطهم في سطور "نص|نص": الإحصائيات قبل سطر # وعناصر الثقة بعده
    static String encode(String html){
        StringBuilder sb=new StringBuilder();
        // At most 4 stats are kept; c counts only entries that have both a value and a label.
        Matcher m=Pattern.compile("(?s)<div><b[^>]*>(.*?)</b><span>(.*?)</span></div>").matcher(html);
        int c=0;
        while(m.find()&&c<4){
            String num=Html.strip(m.group(1)),lab=Html.strip(m.group(2));
            // A data-count attribute in the matched block overrides the visible number;
            // data-count="1200" gives "1200" whatever the bold text says.
            Matcher dc=Pattern.compile("data-count=\"(\\d+)\"").matcher(m.group(0));
            if(dc.find())num=dc.group(1);
            if(!num.isEmpty()&&!lab.isEmpty()){sb.append(num).append('|').append(lab).append('\n');c++;}
        }
        // The separator is always written, even with no stats, so fill can tell the two groups
        // apart.
        sb.append("#\n");
        Matcher r=Pattern.compile("(?s)<span class=\"v18-trust-txt\"><b>(.*?)</b><small>(.*?)</small>").matcher(html);
        while(r.find()){
            sb.append(Html.strip(r.group(1))).append('|').append(Html.strip(r.group(2))).append('\n');
        }
        String out=sb.toString();
        // With no stats and no trust items the output is just "#\n", which has no '|', so "" is
        // returned and nothing is cached.
        if(c==0&&!out.contains("|"))return"";
        return out;
    }

    static void fill(MainActivity a,LinearLayout box,String data){
        if(data==null||data.isEmpty())return;
        java.util.ArrayList<String[]> stats=new java.util.ArrayList<>();
        java.util.ArrayList<String[]> trust=new java.util.ArrayList<>();
        boolean after=false;
        for(String line:data.split("\n")){
            if(line.equals("#")){after=true;continue;}
            // Limit 2 keeps any later '|' inside the label; lines without a '|' are dropped.
            String[] p=line.split("\\|",2);
            if(p.length==2)(after?trust:stats).add(p);
        }
        if(!stats.isEmpty()){
            LinearLayout row=new LinearLayout(a);
            for(int i=0;i<stats.size();i++){
                LinearLayout st=new LinearLayout(a);
                st.setOrientation(LinearLayout.VERTICAL);
                st.setGravity(Gravity.CENTER);
                st.setBackground(Ui.round(Color.WHITE,Ui.dp(a,18)));
                st.setPadding(Ui.dp(a,4),Ui.dp(a,12),Ui.dp(a,4),Ui.dp(a,12));
                TextView n=Ui.tv(a,stats.get(i)[0],18,Ui.PURPLE,true);
                n.setGravity(Gravity.CENTER);
                st.addView(n);
                TextView l=Ui.tv(a,stats.get(i)[1],11,Ui.MUTED,false);
                l.setGravity(Gravity.CENTER);
                st.addView(l,Ui.lp(-1,-2,0,Ui.dp(a,4),0,0));
                // Zero width with weight 1 gives each stat an equal share of the row; the margin
                // goes only between tiles.
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);
                if(i>0)lp.setMarginStart(Ui.dp(a,12));
                row.addView(st,lp);
            }
            box.addView(row,Ui.lp(-1,-2,0,Ui.dp(a,12),0,Ui.dp(a,12)));
        }
        for(String[] s:trust){
            LinearLayout vc=Ui.card(a);
            vc.addView(Ui.tv(a,s[0],15,Ui.TEXT,true));
            vc.addView(Ui.tv(a,s[1],13,Ui.MUTED,false),Ui.lp(-1,-2,0,Ui.dp(a,4),0,0));
            box.addView(vc);
        }
    }
}
