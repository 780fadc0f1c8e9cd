/*
 * Checks fetched order-tracking HTML for a verification gate that the server shows in place of the
 * order, and if one is found, replaces the current screen with it. A guest gate asks for the last
 * 4 phone digits and posts them with the page's CSRF token to the same page and code. The response
 * then decides the next step: the form again, a rate-limit message, or the caller's onOk. An
 * account gate only offers login or going back. Screens are built through a.ui and the post runs
 * through a.bg.
 */
package online.zenvolix.app;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class Gate {
    /**
     * Result codes of kind; NONE means the HTML is not a gate page.
     */
    public static final int NONE=0,GUEST=1,ACCOUNT=2;

    /**
     * The guest marker is checked first, so a page holding both markers counts as GUEST; null HTML
     * is NONE.
     */
    public static int kind(String html){
        if(html==null)return NONE;
        // صفحة ضيف: فيها حقل آخر 4 أرقام لتأكيد الطلب
        if(html.contains("name=\"og_last4\""))return GUEST;
        // صفحة حساب: فيها رسالة "الطلب ده تابع لحساب"
        if(html.contains("الطلب ده تابع لحساب"))return ACCOUNT;
        return NONE;
    }

    /**
     * Tries the exact "alert alert-error" class first, then any alert class containing "error";
     * returns the first div's inner text with tags stripped and trimmed, or null when neither
     * matches.
     */
    public static String error(String html){
        String e=Html.match("class=\"alert alert-error\"[^>]*>(.*?)</div>",html);
        if(e==null)e=Html.match("class=\"alert[^\"]*error[^\"]*\"[^>]*>(.*?)</div>",html);
        return e==null?null:Html.strip(e).trim();
    }

    // يطلع لو الصفحة دي بوابة — يعيد true عشان الشاشة تسكت
    public static boolean handle(MainActivity a,String html,String code,String page,Runnable onOk){
        int k=kind(html);
        if(k==NONE)return false;
        // The screen is queued through a.ui, so handle returns true before the gate is shown, and
        // the caller can invoke it off the UI thread.
        if(k==GUEST)a.ui(()->showGuest(a,html,code,page,onOk,null));
        else a.ui(()->showAccount(a));
        return true;
    }

    /**
     * Has no form; its only actions go to login or back to the track screen.
     */
    static void showAccount(MainActivity a){
        LinearLayout col=new LinearLayout(a);col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card=Ui.card(a);
        card.addView(Ui.tv(a,"الطلب ده تابع لحساب",18,Ui.TEXT,true));
        card.addView(Ui.tv(a,"تفاصيل الطلب بتظهر لصاحب الحساب بس. سجّل دخول بحسابك وافتح الطلب من \"طلباتي\".",14,Ui.MUTED,false),Ui.lp(-1,-2,0,Ui.dp(a,8),0,0));
        Button b=Ui.btn(a,"تسجيل الدخول");
        b.setOnClickListener(v->a.nav(()->AuthScreens.login(a)));
        card.addView(b,Ui.lp(-1,-2,0,Ui.dp(a,16),0,0));
        Button back=Ui.btnOutline(a,"رجوع");
        back.setOnClickListener(v->a.nav(()->TrackScreen.show(a,null)));
        card.addView(back,Ui.lp(-1,-2,0,Ui.dp(a,12),0,0));
        col.addView(card);
        LinearLayout shell=a.shell("تتبّع طلبك");
        shell.addView(a.wrap(col),new LinearLayout.LayoutParams(-1,0,1));
        a.setScreenDirect(shell);
    }

    /**
     * A non-null forcedError replaces the page's own alert; the rate-limit branch uses it to
     * redraw from the earlier page.
     */
    static void showGuest(MainActivity a,String html,String code,String page,Runnable onOk,String forcedError){
        // The token is read once per render; if the page has none, submitting shows a dialog
        // instead of posting.
        String csrf=Parser.csrf(html);
        String err=forcedError!=null?forcedError:error(html);
        LinearLayout col=new LinearLayout(a);col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card=Ui.card(a);
        card.addView(Ui.tv(a,"تأكيد صاحب الطلب",18,Ui.TEXT,true));
        card.addView(Ui.tv(a,"اكتب آخر 4 أرقام من رقم الموبايل المسجل في الطلب "+code+" عشان نفتحه.",14,Ui.MUTED,false),Ui.lp(-1,-2,0,Ui.dp(a,8),0,0));
        if(err!=null&&!err.isEmpty()){
            card.addView(Ui.tv(a,err,14,Ui.RED,true),Ui.lp(-1,-2,0,Ui.dp(a,12),0,0));
        }
        EditText last4=Ui.input(a,"آخر 4 أرقام",InputType.TYPE_CLASS_NUMBER);
        // The filter caps input at 4 digits, and the click check also rejects shorter input, so
        // exactly 4 are sent.
        last4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        card.addView(last4,Ui.lp(-1,-2,0,Ui.dp(a,12),0,0));
        Button go=Ui.btn(a,"متابعة");
        go.setOnClickListener(v->{
            String v4=last4.getText().toString().trim();
            if(v4.length()!=4){a.dialog("الأرقام ناقصة","اكتب آخر 4 أرقام بالظبط.");return;}
            if(csrf==null){a.dialog("الصفحة قديمة","ارجع وافتح الطلب تاني.");return;}
            // This blocks double submits. Only the exception path re-enables the button, because
            // every other outcome replaces the whole screen.
            go.setEnabled(false);
            a.bg(()->{
                try{
                    ArrayList<String[]> f=new ArrayList<>();
                    f.add(new String[]{"csrf_token",csrf});
                    f.add(new String[]{"og_last4",v4});
                    String html2=a.api.post("https://store.example/"+page+"?code="+code,f);
                    // If the guest form comes back, the digits were rejected. Redrawing from html2
                    // picks up its fresh token and the server's error text.
                    if(kind(html2)==GUEST){
                        a.ui(()->showGuest(a,html2,code,page,onOk,null));
                    }else if(html2.contains("محاولات كتير غلط")){
                        a.ui(()->showGuest(a,html,code,page,onOk,"محاولات كتير غلط. استنى حوالي 10 دقايق وحاول تاني."));
                    }else{
                        // Any other response counts as success; html2 is not passed on to onOk.
                        a.ui(onOk);
                    }
                }catch(Exception e){
                    a.ui(()->{go.setEnabled(true);a.dialog("مش قادرين نكمل",a.errText(e));});
                }
            });
        });
        card.addView(go,Ui.lp(-1,-2,0,Ui.dp(a,16),0,0));
        Button back=Ui.btnOutline(a,"رجوع");
        back.setOnClickListener(v->a.nav(()->TrackScreen.show(a,null)));
        card.addView(back,Ui.lp(-1,-2,0,Ui.dp(a,12),0,0));
        col.addView(card);
        LinearLayout shell=a.shell("تتبّع طلبك");
        shell.addView(a.wrap(col),new LinearLayout.LayoutParams(-1,0,1));
        a.setScreenDirect(shell);
    }
}
