package fr.mivaza.rtkmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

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
        long end = System.currentTimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            for (JSONObject a : answers) if (id.equals(a.optString("callbackId"))) { answers.remove(a); return a; }
            if (!main.isIdle()) main.runOneTask(); else sleep(5);
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != last && js.startsWith("window.Capacitor.fromNative(")) {
                try { answers.add(new JSONObject(js.substring(28, js.length() - 1))); } catch (Exception e) { throw new AssertionError(e); }
            }
            last = js;
        }
        fail("pas de réponse pour " + id);
        return null;
    }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); } }
}
