/*
 * Plain mutable data holders for the app's tracking, payment, order and service pages. Every list
 * field starts empty rather than null, and the String[] rows have no fixed layout given here. Doc
 * and Field also carry defaults, so those values are set even when nothing assigns them.
 */
package online.zenvolix.app;

import java.util.ArrayList;

public class Models {

    // تفاصيل صفحة التتبع
    public static class TrackPage {
        public boolean notFound;
        public String code, status, payLink, stageColor;
        public boolean canRate;
        public long createdMs; // وقت الإنشاء
        public ArrayList<String[]> details = new ArrayList<>();
        public ArrayList<String[]> steps = new ArrayList<>();
        public ArrayList<String[]> images = new ArrayList<>();
        public ArrayList<Doc> docs = new ArrayList<>();
        public ArrayList<String[]> stageImages = new ArrayList<>();
    }

    public static class Doc {
        public String title, state, note;
        public boolean canUpload;
        public String accept, action, csrf;
        public String orderCode, requestId;
        /**
         * Holds the form field name the uploaded file is sent under. It defaults to doc_file.
         */
        public String fileField = "doc_file";
    }

    // صفحة الدفع: الطرق، بيانات الاستقبال، والمبلغ
    public static class PayPage {
        public String orderCode, csrf;
        public String amount;
        public ArrayList<String[]> methods = new ArrayList<>();
        public ArrayList<String[]> targets = new ArrayList<>();
    }

    // صفحة الأوردر: تفاصيل الخدمة والفورم
    public static class OrderPage {
        public String serviceName, serviceId, serviceDesc, videoId, notice, csrf;
        public boolean needsLogin, hasForm, priceAfterReview;
        public Fee fee;
        public ArrayList<Field> fields = new ArrayList<>();
    }

    public static class Fee {
        public boolean calc;
        public double percent, fixed;
        /**
         * These use boxed Double so null can mean the value is absent, unlike percent and fixed,
         * which default to 0.
         */
        public Double max, min;
        public Double price; // سعر ثابت
        /**
         * The two labels come with default text and can be replaced per page.
         */
        public String label = "المبلغ المطلوب (ج.م)";
        public String recipientLabel = "الرقم أو الحساب اللي هيستلم عليه الفلوس";
    }

    public static class Field {
        public String type, id, name, label, hint, placeholder, notice,
                accept, showKey;
        public boolean required;
        /**
         * Starts as an empty string, so reading a value that was never set gives "" and not null.
         */
        public String value = "";
        public ArrayList<String> showValues = new ArrayList<>();
        public ArrayList<String[]> options = new ArrayList<>();
    }

    public static class Service {
        public String name, desc, badge, rating, icon, link;
        public boolean disabled;
        public ArrayList<String[]> badges = new ArrayList<>();
    }
}
