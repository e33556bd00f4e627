package fr.mivaza.rtkmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Ce que fait la page web : appels de plugins par l'interface « androidBridge », réponses par fromNative. */
final class Page {

    final ActivityController<MainActivity> app;
    final MainActivity activity;
    private final MessageHandler bridge;
    private final ShadowWebView web;
    private final List<JSONObject> answers = new ArrayList<>();
    private String last;
    private int n;

    Page() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        web = shadowOf(activity.getBridge().getWebView());
        bridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
    }

    /** Les données d'un appel résolu. */
    static JSONObject ok(JSONObject r) {
        assertTrue(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("data");
    }

    /** Le message d'un appel rejeté. */
    static String error(JSONObject r) {
        assertFalse(r.toString(), r.optBoolean("success"));
        return r.optJSONObject("error").optString("message");
    }

    /** Envoie l'appel ; rend son callbackId. */
    String send(String plugin, String method, String options) {
        String id = "c" + (++n);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** L'appel et sa réponse : {success, data} ou {success:false, error}. */
    JSONObject call(String plugin, String method, String options) { return next(send(plugin, method, options), 20000); }

    /** Les événements arrivent sous le callbackId de addListener. */
    String listen(String plugin, String event) {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** La prochaine réponse pour ce callbackId. */
    JSONObject next(String id, long ms) {
        JSONObject[] found = new JSONObject[1];
        until(ms, () -> {
            for (JSONObject a : answers) if (id.equals(a.optString("callbackId"))) { answers.remove(a); found[0] = a; return true; }
            return false;
        });
        return found[0];
    }

    /** Fait tourner le fil principal (horloge comprise) jusqu'à ce que la condition tienne. */
    void until(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("délai dépassé");
            if (!main.isIdle()) main.runOneTask(); else { sleep(5); ShadowSystemClock.advanceBy(Duration.ofMillis(5)); }
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != last && js.startsWith("window.Capacitor.fromNative(")) {
                try { answers.add(new JSONObject(js.substring(28, js.length() - 1))); } catch (Exception e) { throw new AssertionError(e); }
            }
            last = js;
        }
    }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); } }
}
