/*
 * Serves two JS calls, and neither keeps state between calls. One starts an app whose package is
 * listed in ALLOWED, or opens its store page when it cannot be launched. The other reports the
 * active network's transport, whether the system validated it for internet use, and the cellular
 * signal level.
 */
package fr.mivaza.rtkmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// =============================================================================
// Lancer le logiciel de prise de main à distance, ou ouvrir sa page
// d'installation s'il est absent ; et décrire l'état du réseau.
// =============================================================================
@CapacitorPlugin(name = "RtkSupport")
public class RtkSupportPlugin extends Plugin {

    /**
     * openApp compares package names with equals, so any other string, even a prefix of one of
     * these, is rejected.
     */
    private static final String[] ALLOWED = {
        "com.anydesk.anydeskandroid",
        "com.teamviewer.quicksupport.market"
    };

    @PluginMethod
    public void openApp(PluginCall call) {
        String pkg = call.getString("package", "");
        boolean ok = false;
        for (String known : ALLOWED) {
            if (known.equals(pkg)) ok = true;
        }
        if (!ok) {
            call.reject("Application non prévue.");
            return;
        }
        JSObject out = new JSObject();
        // A null launch intent means the package is not installed or has no launcher entry. Either
        // way, the store page is opened instead.
        Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(launch);
            Journal.log("assistance : " + pkg + " ouvert");
            out.put("opened", true);
            call.resolve(out);
            return;
        }
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(store);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same page is opened as a web link. opened
            // is false on both paths.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        Journal.log("assistance : " + pkg + " absent, page d'installation ouverte");
        out.put("opened", false);
        call.resolve(out);
    }

    @PluginMethod
    public void network(PluginCall call) {
        JSObject out = new JSObject();
        String kind = "none";
        boolean internet = false;
        ConnectivityManager cm = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        SignalStrength sig = null;
        // From API 23 the active network's capabilities are read; older systems fall back to the
        // deprecated NetworkInfo.
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (caps != null) {
                // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
                // counts as wifi.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) kind = "wifi";
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) kind = "mobile";
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) kind = "ethernet";
                else kind = "other";
                // internet is true only when the system has validated the connection, not merely
                // when it is connected.
                internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } else if (cm != null) {
            @SuppressWarnings("deprecation")
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                kind = ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                    : (ni.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other");
                // On older systems, any connected network is taken as having internet, and
                // ethernet is reported as other.
                internet = true;
            }
        }
        // Stays -1 below API 28 or when no signal strength is available. Otherwise getLevel gives
        // 0 to 4.
        int level = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelephonyManager tm = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) sig = tm.getSignalStrength();
            if (sig != null) level = sig.getLevel();
        }
        out.put("kind", kind);
        out.put("internet", internet);
        out.put("level", level);
        call.resolve(out);
    }
}
