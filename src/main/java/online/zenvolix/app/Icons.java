/*
 * Draws single-colour line icons on a Canvas at a size given in dp. paths holds every drawing on a
 * 24-unit grid scaled by sz/24, and both IconView (a live view) and drawable (a bitmap snapshot)
 * call it with a rounded stroke paint. badge draws its own filled circle with either an alert mark
 * or a right-pointing triangle. Names not listed in paths draw nothing.
 */
package online.zenvolix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

// أيقونات خطية مرسومة على canvas بلون واحد
public class Icons {

    // أيقونة كـ View
    public static View view(Context c,String name,int color,float dp){
        // The dp size is converted to pixels once; the view always measures to that square.
        return new IconView(c,name,color,Ui.dp(c,dp));
    }

    // شارة دائرية فيها علامة تنبيه لو الاسم alert، وإلا سهم
    public static View badge(Context c,String name,int bg,int fg,float dp){
        final int sz=Ui.dp(c,dp);
        // This view ignores the parent's measure specs and always reports sz by sz.
        View v=new View(c){
            // One paint is created per view and reused on every draw.
            final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onMeasure(int w,int h){setMeasuredDimension(sz,sz);}
            @Override protected void onDraw(Canvas cv){
                float cx=sz/2f;
                p.setStyle(Paint.Style.FILL);p.setColor(bg);
                cv.drawCircle(cx,cx,cx,p);
                p.setColor(fg);
                // The mark is a rounded bar from 22% to 60% of the height, 12% of the size wide,
                // with a dot at 75%. For sz=48 the bar is 5.76px wide, spans y 10.56 to 28.8, and
                // the dot has a radius of about 3.9 at y 36.
                if("alert".equals(name)){
                    float sw=sz*0.12f;
                    cv.drawRoundRect(new RectF(cx-sw/2,sz*0.22f,cx+sw/2,sz*0.6f),sw/2,sw/2,p);
                    cv.drawCircle(cx,sz*0.75f,sw*0.68f,p);
                }else{
                    // A filled triangle with its tip at 70% across and mid-height, so it points
                    // right.
                    Path chev=new Path();
                    chev.moveTo(sz*0.4f,sz*0.28f);
                    chev.lineTo(sz*0.7f,cx);
                    chev.lineTo(sz*0.4f,sz*0.72f);
                    chev.close();
                    cv.drawPath(chev,p);
                }
            }
        };
        // The badge is decorative and hidden from accessibility services.
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return v;
    }

    // نفس الأيقونة لكن Drawable
    public static Drawable drawable(Context c,String name,int color,float dp){
        int sz=Ui.dp(c,dp);
        // The bitmap starts transparent. Its size and colour are fixed when it is made, so a
        // change needs a new drawable.
        Bitmap b=Bitmap.createBitmap(sz,sz,Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(b);
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        paths(cv,p,name,sz);
        return new BitmapDrawable(c.getResources(),b);
    }

    // رسم الأيقونة على الإحداثيات الأصلية (viewBox 24×24) مضروبة في السكيل
    static void paths(Canvas cv,Paint p,String name,int sz){
        // For example, 24dp at density 2 gives sz 48, so u is 2 and the stroke is 3.8px.
        float u=sz/24f;
        p.setStrokeWidth(1.9f*u);
        // The name must be non-null, because a switch on a null String throws
        // NullPointerException; unmatched names fall through and draw nothing.
        switch(name){
            case "home":{
                // The roof and the walls are open paths, so the house has no bottom-edge gap at
                // the roof join.
                float mx=12*u,bot=20*u;
                Path roof=new Path();
                roof.moveTo(4*u,11.5f*u);roof.lineTo(mx,4*u);roof.lineTo(20*u,11.5f*u);
                cv.drawPath(roof,p);
                Path body=new Path();
                body.moveTo(6.5f*u,10.5f*u);body.lineTo(6.5f*u,bot);body.lineTo(17.5f*u,bot);body.lineTo(17.5f*u,10.5f*u);
                cv.drawPath(body,p);
                break;}
            case "bag":{
                cv.drawRoundRect(new RectF(4*u,8*u,20*u,20*u),3.5f*u,3.5f*u,p);
                Path handle=new Path();
                // The handle is one cubic arc rising from the bag's top edge.
                handle.moveTo(8.5f*u,10*u);handle.cubicTo(8.5f*u,5.5f*u,15.5f*u,5.5f*u,15.5f*u,10*u);
                cv.drawPath(handle,p);
                break;}
            case "receipt":{
                // ورقة فيها تلات سطور
                RectF doc=new RectF(6*u,3.5f*u,18*u,20.5f*u);
                cv.drawRoundRect(doc,2*u,2*u,p);
                // Three short lines across the sheet, spaced 3.5 units apart.
                for(float y:new float[]{9f,12.5f,16f})cv.drawLine(9.5f*u,y*u,14.5f*u,y*u,p);
                break;}
            case "bell":{
                Path b=new Path();
                // The bell outline is closed across its base. The line below extends past it, and
                // the circle is the clapper.
                b.moveTo(6*u,16.5f*u);b.lineTo(6*u,11*u);b.cubicTo(6*u,6.5f*u,8.5f*u,4.5f*u,12*u,4.5f*u);
                b.cubicTo(15.5f*u,4.5f*u,18*u,6.5f*u,18*u,11*u);b.lineTo(18*u,16.5f*u);b.close();
                cv.drawPath(b,p);
                cv.drawLine(4.5f*u,16.5f*u,19.5f*u,16.5f*u,p);
                cv.drawCircle(12*u,19.8f*u,1.4f*u,p);
                break;}
            case "check":{
                Path c=new Path();
                c.moveTo(5*u,12.5f*u);c.lineTo(9.5f*u,17*u);c.lineTo(19*u,7.5f*u);
                cv.drawPath(c,p);
                break;}
            case "search":{
                cv.drawCircle(10.5f*u,10.5f*u,6*u,p);
                cv.drawLine(15*u,15*u,20*u,20*u,p);
                break;}
            case "copy":{
                cv.drawRoundRect(new RectF(9*u,9*u,20*u,20*u),3*u,3*u,p);
                Path c=new Path();
                // Only the left and top edges of the back sheet are drawn, so it looks hidden
                // behind the front square.
                c.moveTo(6*u,15*u);c.lineTo(6*u,6.5f*u);c.cubicTo(6*u,4.5f*u,7*u,4*u,8.5f*u,4*u);c.lineTo(15*u,4*u);
                cv.drawPath(c,p);
                break;}
            case "person":{
                cv.drawCircle(12*u,8*u,3.6f*u,p);
                Path b=new Path();
                b.moveTo(5*u,20*u);b.cubicTo(5*u,14.5f*u,19*u,14.5f*u,19*u,20*u);
                cv.drawPath(b,p);
                break;}
            case "chevron":{
                Path c=new Path();
                c.moveTo(7*u,10*u);c.lineTo(12*u,15*u);c.lineTo(17*u,10*u);
                cv.drawPath(c,p);
                break;}
            case "send":{
                Path s=new Path();
                s.moveTo(4.5f*u,11.5f*u);s.lineTo(19.5f*u,4.5f*u);s.lineTo(13.5f*u,19.5f*u);
                s.lineTo(11.2f*u,13.2f*u);s.close();
                cv.drawPath(s,p);
                cv.drawLine(11.2f*u,13.2f*u,19.5f*u,4.5f*u,p);
                break;}
            case "arrow_back":{
                Path a=new Path();
                a.moveTo(4.5f*u,12*u);a.lineTo(19.5f*u,12*u);
                a.moveTo(13*u,5.5f*u);a.lineTo(19.5f*u,12*u);a.lineTo(13*u,18.5f*u);
                cv.drawPath(a,p);
                break;}
            case "refresh":{
                // The arc starts at 20 degrees and sweeps 290, leaving a 70-degree gap where the
                // arrowhead sits.
                cv.drawArc(new RectF(5*u,5*u,19*u,19*u),20,290,false,p);
                Path a=new Path();
                a.moveTo(17.2f*u,2.8f*u);a.lineTo(17.2f*u,7.2f*u);a.lineTo(12.8f*u,7.2f*u);
                cv.drawPath(a,p);
                break;}
        }
    }

    // الـ View القابل للرسم
    static class IconView extends View{
        /**
         * The fields are fixed at construction; the colour lives only in the paint.
         */
        final String name;final int sz;final Paint p;
        IconView(Context c,String name,int color,int sz){
            super(c);this.name=name;this.sz=sz;
            p=new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(color);
        }
        @Override protected void onMeasure(int w,int h){setMeasuredDimension(sz,sz);}
        /**
         * The drawing is redone on each draw call, so it follows the view's canvas and stays sharp
         * at its measured size.
         */
        @Override protected void onDraw(Canvas c){paths(c,p,name,sz);}
    }
}
