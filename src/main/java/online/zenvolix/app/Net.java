/*
 * Reads the stored data-saver mode and reports whether saving is active right now. In auto mode it
 * decides from the active network's metering, transport and estimated downstream bandwidth.
 * isNetError separately groups common connection failures, such as timeouts, unknown hosts and
 * dropped sockets.
 */
package online.zenvolix.app;

import android.content.SharedPreferences;

// فهم الشبكة + وضع توفير النت
public class Net {
    /**
     * Array indices match the stored mode: 0 is auto, 1 is always on, 2 is off.
     */
    public static final String[] LABELS = {
        "تلقائي (لما النت ضعيف أو بباقة)", "شغّال دايما", "مقفول"};

    public static int mode(SharedPreferences prefs) {
        // Returns 0 (auto) when no mode has been saved.
        return prefs.getInt("saver_mode", 0);
    }

    public static boolean isNetError(Exception e) {
        return e instanceof java.net.UnknownHostException
            || e instanceof java.net.SocketTimeoutException
            || e instanceof java.net.ConnectException
            || e instanceof java.net.SocketException
            || e instanceof java.io.EOFException;
    }

    // هل وضع توفير النت شغّال دلوقتي؟
    public static boolean saver(android.content.Context ctx, SharedPreferences prefs) {
        int mod = mode(prefs);
        if (mod == 1) return true;   // شغّال دايما
        if (mod == 2) return false;  // مقفول
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.Network active = cm.getActiveNetwork();
            if (active == null) return false;
            android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(active);
            if (nc == null) return false;
            boolean metered = !nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            int kbps = nc.getLinkDownstreamBandwidthKbps();
            // A bandwidth of 0 is treated as unknown and never counts as weak. A metered cellular
            // link at 2000 kbps is weak. Any link below 1000 kbps, Wi-Fi included, is weak.
            boolean weak = (metered && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                    && kbps > 0 && kbps < 3000) || (kbps > 0 && kbps < 1000);
            return weak;
        } catch (Exception e) {
            // Any failure while reading the network state leaves saving off.
            return false;
        }
    }
}
