package fr.mivaza.rtkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** RtkSupport (assistance, réseau) et, côté RtkGnss, l'anti-veille et le dernier plantage. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @After
    public void end() { page.app.pause().stop().destroy(); }

    private JSONObject data(String plugin, String method, String options) { return Page.ok(page.call(plugin, method, options)); }

    @Test
    public void openAppLaunchesOrOpensTheStore() throws Exception {
        page = new Page();
        assertEquals("Application non prévue.", Page.error(page.call("RtkSupport", "openApp", "{\"package\":\"com.exemple.autre\"}")));

        PackageInfo anydesk = new PackageInfo();
        anydesk.packageName = "com.anydesk.anydeskandroid";
        shadowOf(app.getPackageManager()).installPackage(anydesk);
        ComponentName main = new ComponentName(anydesk.packageName, anydesk.packageName + ".Principale");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertTrue(data("RtkSupport", "openApp", "{\"package\":\"com.anydesk.anydeskandroid\"}").getBoolean("opened"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        assertFalse(data("RtkSupport", "openApp", "{\"package\":\"com.teamviewer.quicksupport.market\"}").getBoolean("opened"));
        assertEquals("market://details?id=com.teamviewer.quicksupport.market", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkTellsKindInternetAndSignal() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        SignalStrength lte = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
            new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
            new CellSignalStrengthLte(-60, -90, -10, 100, 10, 1), new CellSignalStrengthNr());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(lte);
        page = new Page();
        JSONObject net = data("RtkSupport", "network", "{}");
        assertEquals("wifi", net.getString("kind"));
        assertTrue(net.getBoolean("internet"));
        assertEquals(lte.getLevel(), net.getInt("level"));
        assertTrue(net.getInt("level") > 0);

        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals("other", data("RtkSupport", "network", "{}").getString("kind"));
        shadowOf(cm).clearAllNetworks();
        net = data("RtkSupport", "network", "{}");
        assertEquals("none", net.getString("kind"));
        assertFalse(net.getBoolean("internet"));
    }

    @Test
    public void keepAwakeSetsAndClearsTheFlag() {
        page = new Page();
        for (boolean on : new boolean[]{true, false}) {
            data("RtkGnss", "keepAwake", "{\"on\":" + on + "}");
            page.until(5000, () -> on == ((page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        }
    }

    @Test
    public void lastCrashIsRecordedThenReadOnce() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            page = new Page();
            Thread crash = new Thread(() -> { throw new IllegalStateException("boum"); }, "lecture");
            crash.start();
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("boum", handedOn[0].getMessage());
        String text = data("RtkGnss", "lastCrash", "{}").getString("text");
        assertTrue(text, text.contains("« lecture »") && text.contains("IllegalStateException: boum"));
        assertFalse(data("RtkGnss", "lastCrash", "{}").has("text"));
    }
}
