package fr.mivaza.rtkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import stubs.GnssReceiver;

/** Le client NTRIP contre un vrai caster : str2str (rtklib), base BASE, compte user:pass. */
@RunWith(RobolectricTestRunner.class)
public class NtripTest {

    private static Process caster;
    private static int port, source;
    private Page page;

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @BeforeClass
    public static void startCaster() throws Exception {
        port = freePort();
        source = freePort();
        // La base lit ses corrections sur un port TCP, et renvoie là ce que les clients lui envoient (-b 1).
        caster = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + source, "-out",
            "ntripc://user:pass@:" + port + "/BASE", "-b", "1").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Page.sleep(100); }
        }
    }

    @AfterClass
    public static void stopCaster() { caster.destroy(); }

    @Before
    public void start() { page = new Page(); }

    @After
    public void end() { page.app.pause().stop().destroy(); }

    private String options(String pass) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"mount\":\"BASE\",\"user\":\"user\",\"pass\":\"" + pass + "\"}";
    }

    private String state(String listener) throws Exception {
        return page.next(listener, 10000).getJSONObject("data").getString("state");
    }

    @Test
    public void sourcetableReadsTheCastersTable() throws Exception {
        JSONObject r = page.call("RtkGnss", "sourcetable", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        String text = r.getJSONObject("data").getString("text");
        assertTrue(text, text.contains("STR;BASE;") && text.contains("ENDSOURCETABLE"));

        r = page.call("RtkGnss", "sourcetable", "{\"host\":\"127.0.0.1\",\"port\":" + freePort() + "}");
        assertTrue(r.getJSONObject("error").getString("message").startsWith("Liste des bases indisponible"));
    }

    @Test
    public void correctionsReachTheReceiverAndGgaTheCaster() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        GnssReceiver rx = GnssReceiver.classic(a.getRemoteDevice("00:11:22:33:44:55"));
        assertTrue(page.call("RtkGnss", "connect", "{\"kind\":\"classic\",\"id\":\"00:11:22:33:44:55\"}").optBoolean("success"));

        String ntrip = page.listen("RtkGnss", "ntrip");
        page.call("RtkGnss", "ntripStart", options("pass"));
        assertTrue(RtkGnssPlugin.busy());
        assertEquals("connexion", state(ntrip));
        assertEquals("ok", state(ntrip));
        byte[] rtcm = {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD7, 0x00, 0x03};
        try (Socket base = new Socket("127.0.0.1", source)) {
            base.getOutputStream().write(rtcm);
            page.until(10000, () -> Arrays.equals(rtcm, rx.received()));

            page.call("RtkGnss", "ntripGga", "{\"sentence\":\"" + GnssReceiver.GGA.trim() + "\"}");
            base.setSoTimeout(10000);
            InputStream up = base.getInputStream();
            StringBuilder got = new StringBuilder();
            while (!got.toString().contains("\r\n")) got.append((char) up.read());
            assertEquals(GnssReceiver.GGA, got.toString());
        }
        assertTrue(ShadowLog.getLogsForTag("RtkManager").stream()
            .anyMatch(l -> l.msg.startsWith("position : RTK fixe · 08 satellites")));
        rx.stop();
    }

    @Test
    public void refusedLoginOrMountRetriesUntilStopped() throws Exception {
        String ntrip = page.listen("RtkGnss", "ntrip");
        page.call("RtkGnss", "ntripStart", options("mauvais"));
        assertEquals("connexion", state(ntrip));
        JSONObject err = page.next(ntrip, 10000).getJSONObject("data");
        assertEquals("erreur", err.getString("state"));
        assertTrue(err.getString("message"), err.getString("message").contains("401"));
        long t = System.currentTimeMillis();
        assertEquals("connexion", state(ntrip));
        assertTrue(System.currentTimeMillis() - t > 4000);
        assertEquals("erreur", state(ntrip));

        page.call("RtkGnss", "ntripStart", options("pass").replace("BASE", "INCONNUE"));
        assertEquals("connexion", state(ntrip));
        assertEquals("erreur", state(ntrip));
        page.call("RtkGnss", "ntripStop", "{}");
        assertFalse(RtkGnssPlugin.busy());
        JSONObject late = null;
        try { late = page.next(ntrip, 6000); } catch (AssertionError expected) {} // plus de nouvel essai
        assertEquals(null, late);
    }
}
