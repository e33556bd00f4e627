package fr.mivaza.rtkmanager;

import static fr.mivaza.rtkmanager.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** RtkBox sur une vraie ligne série : un pseudo-terminal de socat sous /dev, l'autre bout tenu ici. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final String port = "/dev/ttyUSB9" + ProcessHandle.current().pid() % 1000;
    private File other;
    private Process socat;
    private Page page;

    @Before
    public void start() throws Exception {
        other = new File(tmp.getRoot(), "boitier");
        socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "pty,link=" + other + ",raw,echo=0").start();
        for (int i = 0; i < 50 && !(new File(port).exists() && other.exists()); i++) Page.sleep(100);
        page = new Page();
    }

    @After
    public void end() {
        page.app.pause().stop().destroy();
        socat.destroy();
    }

    private String open(String path, int baud) {
        return "{\"path\":\"" + path + "\",\"baud\":" + baud + "}";
    }

    @Test
    public void listOpenWriteReadCloseAndLose() throws Exception {
        JSONArray ports = page.call("RtkBox", "listPorts", "{}").getJSONObject("data").getJSONArray("ports");
        JSONObject found = null;
        for (int i = 0; i < ports.length(); i++) if (ports.getJSONObject(i).getString("path").equals(port)) found = ports.getJSONObject(i);
        assertTrue(ports.toString(), found != null && found.getBoolean("read") && found.getBoolean("write"));

        assertEquals("Boîtier non ouvert.", error(page.call("RtkBox", "write", "{\"text\":\"x\"}")));
        assertEquals("Port invalide.", error(page.call("RtkBox", "open", open("/dev/../etc/passwd", 115200))));
        assertEquals("Débit non prévu.", error(page.call("RtkBox", "open", open(port, 4800))));

        String data = page.listen("RtkBox", "data");
        String lost = page.listen("RtkBox", "lost");
        assertEquals(port, page.call("RtkBox", "open", open(port, 115200)).getJSONObject("data").getString("path"));
        try (FileOutputStream out = new FileOutputStream(other); FileInputStream in = new FileInputStream(other)) {
            out.write("$GPGGA,été\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("$GPGGA,été\r\n", page.next(data, 5000).getJSONObject("data").getString("text"));
            assertTrue(page.call("RtkBox", "write", "{\"text\":\"PING\\r\\n\"}").optBoolean("success"));
            byte[] buf = new byte[6];
            int n = 0;
            while (n < 6) n += in.read(buf, n, 6 - n);
            assertEquals("PING\r\n", new String(buf, StandardCharsets.ISO_8859_1));
        }
        assertTrue(page.call("RtkBox", "closePort", "{}").optBoolean("success"));
        assertEquals("Boîtier non ouvert.", error(page.call("RtkBox", "write", "{\"text\":\"x\"}")));

        page.call("RtkBox", "open", open(port, 9600));
        socat.destroy(); // le boîtier débranché
        page.next(lost, 5000);
    }
}
