package fr.mivaza.rtkmanager;

import static fr.mivaza.rtkmanager.Page.error;
import static fr.mivaza.rtkmanager.Page.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Mise à jour : le serveur est un HTTPS local (certificat auto-signé), vendor.example pointant ici. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static HttpsServer server;
    private static final byte[] APK = new byte[700 * 1024];
    private static final AtomicInteger hits = new AtomicInteger();
    private static String sha, base;
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @BeforeClass
    public static void startServer() throws Exception {
        File ks = new File(tmp.getRoot(), "serveur.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
            "-storepass", "secret", "-alias", "serveur", "-keyalg", "RSA", "-dname", "CN=vendor.example", "-validity", "2",
            "-ext", "SAN=dns:vendor.example,dns:app.vendor.example").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
        sha = hex.toString();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            hits.incrementAndGet();
            x.sendResponseHeaders(x.getRequestURI().getPath().endsWith(".apk") ? 200 : 404, APK.length);
            try (OutputStream o = x.getResponseBody()) { o.write(APK); }
        });
        server.start();
        base = "https://vendor.example:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() { server.stop(0); }

    @Before
    public void start() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        page = new Page();
    }

    private String update(String path, String digest) { return "{\"url\":\"" + base + path + "\",\"sha256\":\"" + digest + "\",\"versionCode\":2}"; }

    @Test
    public void appInfoTellsVersionAndAndroid() throws Exception {
        JSONObject info = ok(page.call("RtkFiles", "appInfo", "{}"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("fr.mivaza.rtkmanager", info.getString("packageName"));
        assertFalse(info.getBoolean("silent"));
        assertEquals(35, info.getInt("android"));
    }

    @Test
    public void installUpdateChecksThenOpensTheInstaller() throws Exception {
        assertEquals("Adresse de mise à jour refusée.", error(page.call("RtkFiles", "installUpdate", update("/autre/rtk.apk", sha))));
        assertEquals("Adresse de mise à jour refusée.", error(page.call("RtkFiles", "installUpdate", update("/android/rtk.apk", "abc"))));
        assertEquals("permission", ok(page.call("RtkFiles", "installUpdate", update("/android/rtk.apk", sha))).getString("state"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:fr.mivaza.rtkmanager", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String bad = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
        assertEquals("Fichier abîmé pendant le téléchargement : réessayez.", error(page.call("RtkFiles", "installUpdate", update("/android/rtk.apk", bad))));
        assertFalse(SelfUpdate.apk(app).exists());

        String progress = page.listen("RtkFiles", "updateProgress");
        assertEquals("installing", ok(page.call("RtkFiles", "installUpdate", update("/android/rtk.apk", sha))).getString("state"));
        assertEquals(APK.length, page.next(progress, 5000).getJSONObject("data").getInt("total"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content://fr.mivaza.rtkmanager.fileprovider/mise-a-jour/RTK-Manager.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length, SelfUpdate.apk(app).length());
    }

    @Test
    public void prepareUpdateWaitsForTheCloseThenInstalls() throws Exception {
        assertEquals("Mise à jour refusée.", error(page.call("RtkFiles", "prepareUpdate", update("/android/rtk.apk", sha).replace(":2}", ":1}"))));
        assertEquals("touch", ok(page.call("RtkFiles", "prepareUpdate", update("/android/rtk.apk", sha))).getString("state"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        int before = hits.get();
        assertEquals("ready", ok(page.call("RtkFiles", "prepareUpdate", update("/android/rtk.apk", sha))).getString("state"));
        assertEquals(before, hits.get()); // déjà prête : pas de second téléchargement
        assertEquals(2, SelfUpdate.waiting(app));

        page.app.pause().stop().destroy(); // fermeture : installation sans toucher
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        ShadowPackageInstaller shadow = shadowOf(installer);
        shadow.setSessionFails(session.getSessionId());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, SelfUpdate.waiting(app)); // refusée : oubliée
        assertFalse(SelfUpdate.apk(app).exists());

        // Android demande un toucher : l'ouverture suivante passe par le toucher, sans nouvelle session.
        page = new Page();
        assertEquals("ready", ok(page.call("RtkFiles", "prepareUpdate", update("/android/rtk.apk", sha))).getString("state"));
        app.sendBroadcast(new Intent(app, SelfUpdate.Status.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("touch", ok(page.call("RtkFiles", "prepareUpdate", update("/android/rtk.apk", sha))).getString("state"));
        page.app.pause().stop().destroy();
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void allowSelfUpdateOpensTheSettingOnlyWhenNeeded() throws Exception {
        assertEquals("permission", ok(page.call("RtkFiles", "allowSelfUpdate", "{}")).getString("state"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("allowed", ok(page.call("RtkFiles", "allowSelfUpdate", "{}")).getString("state"));
    }
}
