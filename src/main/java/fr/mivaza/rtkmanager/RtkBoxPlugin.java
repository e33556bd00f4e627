/*
 * Bridges one serial port to the JS layer. Ports are found by name prefix under /dev. open checks
 * the requested path and speed, closes any previous port, sets up the line with stty, and starts a
 * reader thread that turns incoming bytes into data events; write sends text the other way. The
 * plugin calls and the reader thread share in, out and running, and the reader stops once running
 * is cleared or in no longer holds the stream it started with.
 */
package fr.mivaza.rtkmanager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

// =============================================================================
// Pont série vers le boîtier.
//
// Liste les ports série de /dev, en ouvre un au débit demandé (réglé par stty),
// puis transmet ce qui arrive à la couche JS, et ce qu'elle envoie au port, en
// texte ISO-8859-1.
// =============================================================================
@CapacitorPlugin(name = "RtkBox")
public class RtkBoxPlugin extends Plugin {

    private static final String[] PREFIXES = {"ttyS", "ttyHSL", "ttyCH9344USB", "ttyUSB", "ttyACM", "ttyMT"};
    /**
     * open accepts only these speeds. Any other value is rejected before the current port is
     * touched.
     */
    private static final int[] BAUDS = {9600, 19200, 38400, 57600, 115200, 230400, 460800};

    /**
     * Current port streams, null while no port is open. The reader thread compares in with the
     * stream it captured to tell whether it is still the current reader.
     */
    private InputStream in;
    private OutputStream out;
    private Thread reader;
    private volatile boolean running;

    @PluginMethod
    public void listPorts(PluginCall call) {
        JSArray ports = new JSArray();
        File dev = new File("/dev");
        File[] files = dev.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                boolean ok = false;
                for (String p : PREFIXES) {
                    if (name.startsWith(p)) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) continue;
                JSObject port = new JSObject();
                port.put("path", f.getAbsolutePath());
                port.put("read", f.canRead());
                port.put("write", f.canWrite());
                ports.put(port);
            }
        }
        JSObject out = new JSObject();
        out.put("ports", ports);
        call.resolve(out);
    }

    /**
     * The checks run before close, so a bad path or speed leaves the current port open. Past the
     * checks, the old port is closed even if the new one then fails.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String path = call.getString("path", "");
        int baud = call.getInt("baud", 115200);
        // Only tty followed by letters and digits passes. /dev/ttyUSB0 is accepted; /dev/tty/../x
        // is rejected.
        if (!path.matches("^/dev/tty[A-Za-z0-9]+$")) {
            call.reject("Port invalide.");
            return;
        }
        boolean known = false;
        for (int b : BAUDS) {
            if (b == baud) known = true;
        }
        if (!known) {
            call.reject("Débit non prévu.");
            return;
        }
        close();
        File port = new File(path);
        if (!port.canRead() || !port.canWrite()) {
            call.reject("Android ne laisse pas l'appli ouvrir " + path + " (droits du port).");
            return;
        }
        String tty = "";
        try {
            // Sets the chosen speed, raw mode without echo, 8 data bits, one stop bit and no
            // parity. stderr is merged so error text is captured below.
            Process p = new ProcessBuilder("stty", "-F", path, String.valueOf(baud), "raw", "-echo", "cs8", "-cstopb", "-parenb")
                .redirectErrorStream(true).start();
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroy();
            byte[] buf = new byte[512];
            int n = p.getInputStream().read(buf);
            // Les tubes de stty sont refermés tout de suite, sans attendre le ramasse-miettes.
            p.getInputStream().close();
            p.getOutputStream().close();
            // Only one read of at most 512 bytes is taken, and its trimmed text is returned as
            // stty. A stty failure does not stop the port from opening.
            if (n > 0) tty = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            tty = e.getMessage();
        }
        try {
            in = new FileInputStream(port);
            out = new FileOutputStream(port);
        } catch (Exception e) {
            close();
            call.reject("Ouverture impossible : " + e.getMessage());
            return;
        }
        // running and in must be set before the thread starts, or readLoop would fail its loop
        // test at once.
        running = true;
        reader = new Thread(this::readLoop, "boitier");
        reader.start();
        Journal.log("boîtier : " + path + " ouvert à " + baud + (tty.isEmpty() ? "" : " (stty : " + tty + ")"));

        JSObject out = new JSObject();
        out.put("path", path);
        out.put("stty", tty);
        call.resolve(out);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String data = call.getString("text", "");
        OutputStream o = out;
        if (o == null) {
            call.reject("Boîtier non ouvert.");
            return;
        }
        try {
            // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte, so bytes carried as
            // text reach the port unchanged. Other characters become a question mark.
            o.write(data.getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
            call.resolve();
        } catch (Exception e) {
            call.reject("Écriture impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void closePort(PluginCall call) {
        close();
        call.resolve();
    }

    /**
     * This runs on the reader thread until close clears running, another port replaces its
     * stream, or the stream ends.
     */
    private void readLoop() {
        // Captured once. When open installs a new stream, in stops matching port and this old loop
        // ends.
        InputStream port = in;
        byte[] buf = new byte[2048];
        while (running && in == port) {
            try {
                int n = port.read(buf);
                if (n < 0) break;
                if (n == 0) continue;
                JSObject ev = new JSObject();
                ev.put("text", new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                notifyListeners("data", ev);
            } catch (Exception e) {
                // Closing the stream makes a blocked read throw. Because running is then false or
                // in has changed, that exception raises no lost event.
                if (running && in == port) {
                    JSObject ev = new JSObject();
                    ev.put("why", e.getMessage());
                    notifyListeners("lost", ev);
                    Journal.log("boîtier : lecture interrompue (" + e.getMessage() + ")");
                }
                break;
            }
        }
    }

    private void close() {
        running = false;
        try {
            if (in != null) in.close();
        } catch (Exception ignored) {}
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {}
        in = null;
        out = null;
        reader = null;
    }

    @Override
    protected void handleOnDestroy() {
        close();
    }
}
