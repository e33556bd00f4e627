/*
 * Gives the web layer access to a GNSS receiver over USB serial, BLE or classic Bluetooth through
 * Capacitor plugin methods, and runs an NTRIP client that forwards corrections to that receiver.
 * The listing and scan methods return device ids. connect then opens one link, and a reader thread
 * streams its bytes to JavaScript as base64 "data" events until the link is replaced or closed.
 * The volatile field link is the shared state: write, the reader loop and the NTRIP relay all read
 * it, while connectNow, disconnectNow and handleOnDestroy replace it. ntripStart runs a
 * reconnecting socket thread that reports "ntrip" events, and ntripGga sends positions back up
 * that same socket.
 */
package fr.mivaza.rtkmanager;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Pont Java entre le web et le récepteur GNSS (USB, Bluetooth classique, BLE), plus le client
 * NTRIP en socket qui relaie les corrections vers le récepteur.
 */
@CapacitorPlugin(
    name = "RtkGnss",
    permissions = {
        @Permission(strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, alias = "bt"),
        @Permission(strings = { Manifest.permission.ACCESS_FINE_LOCATION }, alias = "loc")
    }
)
public class RtkGnssPlugin extends Plugin {

    // Action string of the one-shot broadcast that carries the user's answer to the USB permission
    // dialog; askUsb both registers for it and targets it, so the two must stay equal.
    private static final String USB_PERMISSION = "fr.mivaza.rtkmanager.USB_PERMISSION";
    // Ordre des essais de vitesse quand aucune n'est imposée.
    private static final int[] BAUDS = { 115200, 38400, 9600, 230400, 460800, 57600 };

    /** Instance vivante du plugin. */
    private static volatile RtkGnssPlugin current;

    /** Vrai si le plugin tient un récepteur ou les corrections. */
    static boolean busy() {
        // Reads the volatile field once into a local so the null check and the field reads below
        // use the same instance.
        RtkGnssPlugin p = current;
        // True when a receiver link is open or an NTRIP session has been started and not stopped,
        // even if that session is only waiting to reconnect.
        return p != null && (p.link != null || p.ntripOn);
    }

    @Override
    public void load() {
        // Publishes this instance for busy(); it is set when Capacitor loads the plugin.
        current = this;
    }

    // The single open receiver link, or null. It is volatile because the reader thread, the NTRIP
    // thread and plugin calls all read it, and the reader loop stops as soon as it no longer
    // points to its own link.
    private volatile GnssLink link;
    // Thread started by start() for the current link; each new connection starts a new one.
    private volatile Thread reader;

    private BluetoothAdapter adapter() {
        android.bluetooth.BluetoothManager m =
            (android.bluetooth.BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the device has no Bluetooth service, and every caller treats that like
        // Bluetooth being off.
        return m == null ? null : m.getAdapter();
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // From Android 12 (API S) onward, scanning and connecting need the runtime Bluetooth
        // permissions; older versions gate discovery behind fine location, so the alias depends on
        // the running SDK.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bt" : "loc";
        // Resolves at once with granted true to skip the system dialog when the permission is
        // already held.
        if (getPermissionState(alias) == PermissionState.GRANTED) { call.resolve(granted(true)); return; }
        // The result comes back through accessResult, named here by its method name, so renaming
        // that method breaks the flow.
        requestPermissionForAlias(alias, call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bt" : "loc";
        // Re-reads the permission state after the dialog and picks the alias the same way as
        // requestAccess.
        call.resolve(granted(getPermissionState(alias) == PermissionState.GRANTED));
    }

    // Builds the { granted } object returned by both permission paths.
    private static JSObject granted(boolean g) { JSObject o = new JSObject(); o.put("granted", g); return o; }

    // ---------- Liste des appareils ----------

    /** USB + appareils Bluetooth appariés. */
    @PluginMethod
    public void list(PluginCall call) {
        JSObject out = new JSObject();

        JSArray usb = new JSArray();
        // USB entries use the system device name as id; connectNow looks the device up again with
        // that same id.
        UsbManager um = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : um.getDeviceList().values()) {
            JSObject o = new JSObject();
            o.put("id", d.getDeviceName());
            String nom = "Récepteur USB";
            // The product and manufacturer names may be unavailable or may throw, so any failure
            // keeps the generic label.
            try { if (d.getProductName() != null) nom = d.getProductName() + (d.getManufacturerName() != null ? " · " + d.getManufacturerName() : ""); } catch (Throwable ignore) {}
            // Appends vendor and product ids as four uppercase hex digits, for example vendor
            // 0x1546 and product 0x01A9 give " (1546:01A9)".
            o.put("name", nom + String.format(" (%04X:%04X)", d.getVendorId(), d.getProductId()));
            o.put("vid", d.getVendorId());
            o.put("pid", d.getProductId());
            usb.put(o);
        }
        out.put("usb", usb);

        JSArray bt = new JSArray();
        BluetoothAdapter a = adapter();
        // Paired devices are only listed while the adapter is on; otherwise the bluetooth array
        // stays empty.
        if (a != null && a.isEnabled()) {
            try {
                // A SecurityException from a missing permission leaves the list empty or partial,
                // and the call still resolves.
                for (BluetoothDevice d : a.getBondedDevices()) {
                    JSObject o = new JSObject();
                    o.put("id", d.getAddress());
                    o.put("name", d.getName() == null ? d.getAddress() : d.getName());
                    // Raw Android device type constant (classic, LE, dual or unknown).
                    o.put("type", d.getType());
                    bt.put(o);
                }
            } catch (SecurityException ignore) {}
        }
        out.put("bluetooth", bt);
        // Lets the web side tell "Bluetooth off" apart from "no paired devices".
        out.put("bluetoothOn", a != null && a.isEnabled());
        call.resolve(out);
    }

    /** Scan BLE pendant quelques secondes (6 par défaut) ; seuls les appareils nommés sont gardés. */
    @PluginMethod
    public void scanBle(PluginCall call) {
        final BluetoothAdapter a = adapter();
        // Rejects early when no LE scanner is available, because the scan cannot start without
        // one.
        if (a == null || !a.isEnabled() || a.getBluetoothLeScanner() == null) {
            call.reject("Bluetooth éteint."); return;
        }
        // Keyed by address, so repeated advertisements from one device keep only the latest RSSI
        // and name. Insertion order keeps the first-seen order in the result.
        final Map<String, JSObject> vus = new LinkedHashMap<>();
        final ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) {
                BluetoothDevice d = r.getDevice();
                // Takes the cached device name first, then the name in the advertisement record;
                // devices that give neither are skipped.
                String nom = d.getName() != null ? d.getName() : (r.getScanRecord() != null ? r.getScanRecord().getDeviceName() : null);
                if (nom == null) return;
                JSObject o = new JSObject();
                o.put("id", d.getAddress());
                o.put("name", nom);
                o.put("rssi", r.getRssi());
                vus.put(d.getAddress(), o);
            }
        };
        // Starts an unfiltered LE scan; results arrive on the callback until the delayed task
        // below stops it.
        a.getBluetoothLeScanner().startScan(cb);
        // The seconds argument is converted to milliseconds and truncated, for example 2.5 gives
        // 2500 and the default gives 6000.
        int millisecondes = (int) (call.getDouble("seconds", 6.0) * 1000);
        // The delay is posted on the WebView's main-thread handler; when it fires, the scan is
        // stopped and the call resolves with whatever was collected.
        getBridge().executeOnMainThread(() -> getBridge().getWebView().postDelayed(() -> {
            // Stopping can fail if Bluetooth was turned off in the meantime; the call still
            // resolves.
            try { a.getBluetoothLeScanner().stopScan(cb); } catch (Exception ignore) {}
            JSArray arr = new JSArray();
            for (JSObject o : vus.values()) arr.put(o);
            JSObject out = new JSObject();
            out.put("devices", arr);
            call.resolve(out);
        }, millisecondes));
    }

    /**
     * Recherche Bluetooth CLASSIQUE (10 secondes par défaut), arrêtée plus tôt si un appareil
     * trouvé a un nom qui répond au motif stopOn.
     */
    @PluginMethod
    @SuppressWarnings("MissingPermission")
    public void scanClassic(PluginCall call) {
        final BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { call.reject("Bluetooth éteint."); return; }
        // Captured once, so the same context that registered the receiver also unregisters it.
        final Context ctx = getContext();
        // Si l'utilisateur le donne, on ferme la fenêtre dès qu'un appareil répond à ce motif.
        final String gabarit = call.getString("stopOn");
        // Compiled case-insensitively and matched with find, so a pattern of "rtk" stops the
        // search on a device named "My-RTK-01". A pattern that does not compile throws before any
        // receiver is registered.
        final Pattern arret = (gabarit != null && !gabarit.isEmpty())
            ? Pattern.compile(gabarit, Pattern.CASE_INSENSITIVE) : null;
        final Map<String, JSObject> vus = new LinkedHashMap<>();
        // Guard that lets only the first of the three endings run: discovery finished, a stopOn
        // match, or the timeout.
        final AtomicBoolean fini = new AtomicBoolean(false);
        // One-element holder so the rendu lambda, created first, can unregister the receiver
        // assigned after it.
        final BroadcastReceiver[] box = new BroadcastReceiver[1];

        // Une seule sortie, quel que soit le chemin.
        final Runnable rendu = () -> {
            // compareAndSet makes any later call a no-op, so the call is resolved once and the
            // receiver is unregistered once.
            if (!fini.compareAndSet(false, true)) return;
            // Cancelling also covers the stopOn and timeout endings, where discovery would
            // otherwise keep running.
            try { a.cancelDiscovery(); } catch (Exception ignore) {}
            try { ctx.unregisterReceiver(box[0]); } catch (Exception ignore) {}
            JSArray arr = new JSArray();
            for (JSObject o : vus.values()) arr.put(o);
            JSObject out = new JSObject();
            out.put("devices", arr);
            Journal.log("récepteur : recherche Bluetooth, " + vus.size() + " appareil(s) vu(s)");
            call.resolve(out);
        };

        box[0] = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The system's discovery-finished broadcast ends the search early, before the
                // timeout.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(i.getAction())) { rendu.run(); return; }
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null) return;
                String nom = i.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // Le nom de l'intent d'abord, sinon celui de l'appareil.
                if (nom == null) { try { nom = d.getName(); } catch (Exception ignore) {} }
                // Nameless devices are skipped, which also keeps them from triggering the stopOn
                // pattern.
                if (nom == null || nom.trim().isEmpty()) return;
                JSObject o = new JSObject();
                o.put("id", d.getAddress());
                o.put("name", nom);
                o.put("type", d.getType()); // 1 Classic, 2 BLE, 3 double
                o.put("paired", d.getBondState() == BluetoothDevice.BOND_BONDED);
                // When the broadcast carries no signal strength, Short.MIN_VALUE (-32768) is
                // reported instead.
                o.put("rssi", i.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                // Keyed by address, so a device reported twice keeps one entry with its latest
                // data.
                vus.put(d.getAddress(), o);
                if (arret != null && arret.matcher(nom).find()) { rendu.run(); }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            // Registered before discovery starts so the first ACTION_FOUND broadcasts are not
            // missed. The receiver is exported because these actions are sent by the system.
            ContextCompat.registerReceiver(ctx, box[0], f, ContextCompat.RECEIVER_EXPORTED);
            // Cancels a discovery already in progress so the new one starts a fresh inquiry.
            if (a.isDiscovering()) a.cancelDiscovery();
            // startDiscovery returns false when Android refuses, for example with the adapter
            // turning off. The guard is raised so nothing else resolves this already rejected
            // call.
            if (!a.startDiscovery()) {
                fini.set(true);
                try { ctx.unregisterReceiver(box[0]); } catch (Exception ignore) {}
                call.reject("Recherche Bluetooth refusée par Android.");
                return;
            }
        } catch (Throwable t) {
            // La garde levée empêche la fin programmée de résoudre après ce rejet.
            fini.set(true);
            try { ctx.unregisterReceiver(box[0]); } catch (Exception ignore) {}
            call.reject("Recherche Bluetooth impossible : " + t);
            return;
        }
        // Default window is 10000 ms; a value of 3 gives 3000 ms.
        int millisecondes = (int) (call.getDouble("seconds", 10.0) * 1000);
        // The timeout goes through the same rendu, so it does nothing if the search already ended.
        getBridge().executeOnMainThread(() -> getBridge().getWebView().postDelayed(rendu, millisecondes));
    }

    // ---------- Connexion au récepteur ----------

    /**
     * kind : "usb", "ble", ou autre pour le Bluetooth classique.
     *
     * Résolu dès que la connexion est établie et la lecture lancée.
     */
    @PluginMethod
    public void connect(final PluginCall call) {
        // Logs the raw arguments with the same defaults connectNow applies: kind usb and baud 0.
        Journal.log("récepteur : connexion demandée (" + call.getString("kind", "usb") + ", "
            + call.getString("id") + ", " + call.getInt("baud", 0) + " bauds)");
        try {
            // Only failures thrown on this thread reach the catch below; the worker threads
            // started by connectNow reject the call themselves.
            connectNow(call);
        } catch (Throwable t) {
            // Toute erreur imprévue rejette l'appel plutôt que de le laisser sans réponse.
            Journal.log("récepteur : connexion impossible " + t);
            call.reject("Connexion impossible : " + t);
        }
    }

    private void connectNow(final PluginCall call) {
            String kind = call.getString("kind", "usb");
            String id = call.getString("id");
            int baud = call.getInt("baud", 0);
            // Closes any previous link first. Nulling link makes the old reader loop exit and
            // keeps it from sending "closed" for a link that was replaced on purpose.
            disconnectNow();

            if ("usb".equals(kind)) {
                final UsbManager um = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                // The id is the USB device name returned by list(). It is missing when the
                // receiver was unplugged or got a new name after reconnecting.
                final UsbDevice dev = id == null ? null : um.getDeviceList().get(id);
                if (dev == null) { Journal.log("récepteur : USB introuvable"); call.reject("Récepteur USB introuvable : rebranchez-le."); return; }
                // Without permission the flow continues asynchronously in askUsb, which opens the
                // port only after the user accepts.
                if (!um.hasPermission(dev)) {
                    Journal.log("récepteur : demande d'autorisation USB");
                    askUsb(um, dev, call, baud); return;
                }
                // Opening and baud probing block for seconds, so they run off the plugin thread,
                // and the call is resolved or rejected from there.
                new Thread(() -> {
                    try { openUsb(um, dev, baud, call); }
                    catch (Throwable t) { call.reject("Connexion USB impossible : " + t); }
                }).start();
                return;
            }

            BluetoothAdapter a = adapter();
            if (a == null || !a.isEnabled()) { call.reject("Allumez le Bluetooth du téléphone."); return; }
            // The id must be a MAC address. A malformed one makes getRemoteDevice throw, and
            // connect's catch rejects the call.
            final BluetoothDevice device = a.getRemoteDevice(id);
            new Thread(() -> {
                try {
                    // Stops any discovery still running, which would otherwise compete with the
                    // connection being opened.
                    a.cancelDiscovery();
                    // Both link constructors open the connection and block until it is ready,
                    // which is why they run on this worker thread.
                    GnssLink l = "ble".equals(kind)
                        ? new BleLink(getContext(), device)
                        : new BtClassicLink(device);
                    JSObject out = new JSObject();
                    out.put("link", l.describe());
                    // For BLE, the discovered services are returned so the web side can see what
                    // the device exposes.
                    if (l instanceof BleLink) out.put("services", ((BleLink) l).services());
                    // start is called before resolve so reading is already under way when the web
                    // side gets the answer.
                    start(l);
                    call.resolve(out);
                } catch (Throwable t) { call.reject("Connexion impossible : " + t); }
            }).start();
        }

    @SuppressWarnings("UnspecifiedRegisterReceiverFlag")
    private void askUsb(final UsbManager um, final UsbDevice dev, final PluginCall call, final int baud) {
        final Context ctx = getContext();
        // One-shot receiver: it unregisters itself before checking the result, so a later
        // broadcast on the same action is not handled twice.
        final BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                try { ctx.unregisterReceiver(this); } catch (Exception ignore) {}
                Journal.log("récepteur : autorisation USB " + (um.hasPermission(dev) ? "accordée" : "refusée"));
                // Permission is checked on the manager rather than read from the intent, so the
                // answer does not depend on the extras the system filled in.
                if (!um.hasPermission(dev)) { call.reject("Accès au récepteur USB refusé."); return; }
                new Thread(() -> {
                    try { openUsb(um, dev, baud, call); }
                    catch (Throwable t) { call.reject("Connexion USB impossible : " + t); }
                }).start();
            }
        };
        // Not exported, because the broadcast comes back through this app's own PendingIntent.
        ContextCompat.registerReceiver(ctx, rcv, new IntentFilter(USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // From Android 12 (API S) a PendingIntent must declare whether it is mutable, and it must
        // be mutable here because the system adds the device and the result to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            // The intent is limited to this package so only this app receives the permission
            // answer.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(USB_PERMISSION).setPackage(ctx.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | flags);
            um.requestPermission(dev, pi);
        } catch (Throwable t) {
            // When the request cannot be made, the receiver is removed so it does not stay
            // registered waiting for an answer that will never come.
            try { ctx.unregisterReceiver(rcv); } catch (Exception ignore) {}
            call.reject("Demande d'accès USB impossible : " + t);
        }
    }

    /** Connecte et choisit la vitesse toute seule, sauf si un débit est imposé. */
    private void openUsb(UsbManager um, UsbDevice dev, int force, PluginCall call) {
        // A forced baud rate is tried alone; otherwise the BAUDS order is followed, so a silent
        // receiver can take about six probes of 1.6 s each before failing.
        int[] essais = force > 0 ? new int[]{ force } : BAUDS;
        Exception derniere = null;
        for (int b : essais) {
            UsbSerialLink l = null;
            try {
                Journal.log("récepteur : essai à " + b + " bauds");
                // Each attempt opens its own port at the baud rate being tried, and that port is
                // closed before the next attempt.
                l = new UsbSerialLink(um, dev, b);
                // Avec le débit imposé, on fait confiance sans vérifier.
                if (essais.length > 1 && !talks(l)) {
                    Journal.log("récepteur : rien de lisible à " + b + " bauds");
                    // A port that opened but gave nothing recognisable is closed and the next rate
                    // is tried.
                    l.close(); continue;
                }
                Journal.log("récepteur : connecté (" + l.describe() + ", " + b + " bauds)");
                JSObject out = new JSObject();
                // The web side gets the rate that worked and can pass it back later as baud to
                // skip probing.
                out.put("link", l.describe() + " · " + b + " bauds");
                out.put("baud", b);
                // The probing link becomes the live link, so the bytes read during probing are not
                // replayed to the web side.
                start(l);
                call.resolve(out); return;
            } catch (Throwable t) { if (l != null) l.close(); Journal.log("récepteur : échec à " + b + " bauds " + t); derniere = new Exception(t.toString()); }
        }
        Journal.log("récepteur : aucune vitesse ne marche");
        // derniere holds only the last thrown failure. When every rate opened but stayed silent it
        // is null, and the generic message is returned.
        call.reject(derniere == null
            ? "Le récepteur USB ne parle à aucune vitesse connue (9600 à 460800 bauds)."
            : "Connexion USB impossible : " + derniere.getMessage());
    }

    /** Le récepteur envoie-t-il du NMEA, de l'UBX ou des trames « # » à ce débit ? */
    private static boolean talks(GnssLink l) throws Exception {
        // A read filling the buffer may push the total a little past 4096 before the loop stops.
        byte[] buf = new byte[4096];
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        // Listens for at most 1600 ms or until 4096 bytes arrive, whichever comes first.
        long securite = System.currentTimeMillis() + 1600;
        while (System.currentTimeMillis() < securite && got.size() < 4096) {
            int n = l.read(buf);
            if (n > 0) got.write(buf, 0, n);
        }
        // ISO-8859-1 maps each byte to exactly one character, so binary frame markers can be
        // searched as text without decoding errors.
        String s = new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
        // Any NMEA talker starting "$G" or "$P", any "#" or the two-byte sequence "µb" counts as a
        // live receiver, even when it appears only once.
        return s.contains("$G") || s.contains("$P") || s.contains("#") || s.contains("µb");
    }

    private void start(final GnssLink l) {
        // Set before the thread starts, because the loop below checks link == l on its first pass.
        this.link = l;
        this.reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            java.io.ByteArrayOutputStream pend = new java.io.ByteArrayOutputStream();
            long dernier = System.currentTimeMillis();
            long total = 0;
            long vu = 0;
            Journal.log("récepteur : lecture lancée");
            try {
                // The loop runs until disconnectNow or a new connection replaces link. It notices
                // the change only after the current read returns.
                while (link == l) {
                    int n = l.read(buf);
                    // A negative count means end of stream and leads to the normal "closed" path
                    // below.
                    if (n < 0) break;
                    if (n > 0) { pend.write(buf, 0, n); total += n; }
                    // The first log comes with the first bytes; later ones come each time more
                    // than 200000 new bytes have arrived since the last log.
                    if (total - vu > 200000 || (vu == 0 && total > 0)) { Journal.log("récepteur : " + total + " octets reçus"); vu = total; }
                    boolean assezAncien = System.currentTimeMillis() - dernier > 100;
                    // Batches bytes into one "data" event at least 100 ms after the previous one,
                    // or sooner once more than 16384 bytes are pending. For example, 300 bytes
                    // received every 20 ms leave as one event of about 1800 bytes.
                    if (pend.size() > 0 && (assezAncien || pend.size() > 16384)) {
                        JSObject ev = new JSObject();
                        ev.put("b64", Base64.encodeToString(pend.toByteArray(), Base64.NO_WRAP));
                        notifyListeners("data", ev);
                        // The timer restarts only when something is sent, so the first bytes after
                        // a quiet gap go out on the next loop pass.
                        pend.reset(); dernier = System.currentTimeMillis();
                    }
                }
            } catch (Throwable t) {
                Journal.log("récepteur : lecture coupée " + t);
                JSObject ev = new JSObject();
                ev.put("message", t.toString());
                // A read error is announced only if this link is still current; errors from
                // closing a replaced link stay silent.
                if (link == l) notifyListeners("closed", ev);
                return;
            }
            Journal.log("récepteur : lecture arrêtée (" + total + " octets en tout)");
            // Bytes still pending when the loop ends are not sent.
            if (link == l) notifyListeners("closed", new JSObject());
        });
        reader.start();
    }

    /** Envoi d'octets (en base64) au récepteur. */
    @PluginMethod
    public void write(PluginCall call) {
        // Read once so a concurrent disconnect cannot null the link between the check and the
        // write.
        GnssLink l = link;
        if (l == null) { call.reject("Aucun récepteur connecté."); return; }
        try {
            // A missing b64 argument decodes to an empty array, which is passed to the link as is.
            byte[] trame = Base64.decode(call.getString("b64", ""), Base64.DEFAULT);
            l.write(trame);
            call.resolve();
        } catch (Exception e) { call.reject("Envoi impossible : " + e.getMessage()); }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnectNow(); call.resolve();
    }

    private void disconnectNow() {
        // The link is taken and link is nulled before it is closed, so the reader loop sees the
        // change and does not report "closed" for this deliberate stop.
        GnssLink l = this.link;
        if (l != null) Journal.log("récepteur : déconnexion");
        this.link = null;
        if (l != null) l.close();
    }

    /** La liste des bases (table des sources) du caster NTRIP, lue directement en socket. */
    @PluginMethod
    public void sourcetable(PluginCall call) {
        // Without a host argument, the caster address given as the default here is used, on the
        // usual NTRIP port 2101.
        final String host = call.getString("host", "caster.centipede.fr");
        final int port = call.getInt("port", 2101);
        new Thread(() -> {
            // The socket is opened on a worker thread, and try-with-resources closes it on every
            // path.
            try (Socket s = new Socket()) {
                // Connecting times out after 10 s and each read after 15 s; a timeout rejects the
                // call with its message.
                s.connect(new java.net.InetSocketAddress(host, port), 10000);
                s.setSoTimeout(15000);
                // An NTRIP 1 request for the root path makes the caster answer with its source
                // table instead of a data stream.
                s.getOutputStream().write(("GET / HTTP/1.0\r\n"
                    + "User-Agent: NTRIP RTKManager/1.1\r\nNtrip-Version: Ntrip/1.0\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
                InputStream in = s.getInputStream();
                java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // read returns -1 when the caster closes the connection, which ends the loop with
                // whatever arrived.
                while ((n = in.read(buf)) > 0) {
                    all.write(buf, 0, n);
                    // On s'arrête dès que la table est complète, sans attendre la fermeture.
                    if (all.toString("ISO-8859-1").contains("ENDSOURCETABLE")) break;
                }
                JSObject out = new JSObject();
                // The table is returned as raw text, headers included, and the web side parses it.
                out.put("text", all.toString("ISO-8859-1"));
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Liste des bases indisponible : " + e.getMessage());
            }
        }).start();
    }

    // ---------- Client NTRIP ----------

    private volatile Thread ntrip;
    // Socket of the current NTRIP connection, published so ntripGga can write to it and
    // ntripStopNow can close it to unblock a waiting read.
    private volatile Socket ntripSocket;
    // Reported through busy(); set for the whole session, including the pauses between reconnects.
    private volatile boolean ntripOn;
    // Bytes received from the caster since ntripStart; included in every "ntrip" event and in the
    // log lines.
    private volatile long ntripBytes;
    // Stop flag of the current session. ntripStart replaces it with a new object each time, so an
    // old thread keeps seeing its own flag and cannot be revived by a restart.
    private volatile AtomicBoolean ntripRun = new AtomicBoolean(false);

    @PluginMethod
    public void ntripStart(final PluginCall call) {
        // Only one session runs at a time: the previous thread is stopped before the new flag is
        // created.
        ntripStopNow();
        final String host = call.getString("host", "caster.centipede.fr");
        final int port = call.getInt("port", 2101);
        final String mount = call.getString("mount", "");
        final String user = call.getString("user", "centipede");
        final String pass = call.getString("pass", "centipede");
        ntripOn = true;
        // The thread captures this local rather than the field, so each session only ever checks
        // its own flag.
        final AtomicBoolean run = ntripRun = new AtomicBoolean(true);
        ntripBytes = 0;
        Journal.log("corrections : base « " + mount + " » sur " + host + ":" + port);

        ntrip = new Thread(() -> {
            // Basic authentication value, base64 of user:pass, computed once and reused on every
            // reconnect.
            String auth = Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // Each loop pass is one connection attempt. Errors go to the catch, then the thread
            // waits 5 s and tries again until stopped.
            while (run.get()) {
                try (Socket s = new Socket()) {
                    // Published before connecting so ntripStopNow can close the socket even while
                    // the connection is still being made.
                    ntripSocket = s;
                    event("connexion", null);
                    s.connect(new java.net.InetSocketAddress(host, port), 10000);
                    // A caster that sends nothing for 30 s causes a read timeout, which counts as
                    // a drop and leads to a reconnect.
                    s.setSoTimeout(30000);
                    OutputStream o = s.getOutputStream();
                    o.write(("GET /" + mount + " HTTP/1.0\r\n"
                        + "User-Agent: NTRIP RTKManager/1.1\r\nAuthorization: Basic " + auth + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));

                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    // Only the first read is treated as the reply header, and only its first 64
                    // characters are checked.
                    int n = in.read(buf);
                    String entete = n > 0 ? new String(buf, 0, Math.min(n, 64), StandardCharsets.ISO_8859_1) : "";
                    // Une base inconnue rend la table des sources (« SOURCETABLE 200 OK ») : c'est un refus.
                    if (!entete.contains("200") || entete.startsWith("SOURCETABLE")) throw new IllegalStateException("base « " + mount + " » refusée par le serveur (" + entete.split("\r\n")[0] + ")");
                    // The "ok" event confirms the caster accepted the mount point before any
                    // correction bytes arrive.
                    event("ok", null);
                    Journal.log("corrections : reçues de « " + mount + " »");

                    // Si jamais le serveur a collé des octets de RTCM derrière les en-têtes.
                    int fin = entete.indexOf("\r\n\r\n");
                    // Leftover data is forwarded only if the blank line ending the header lies
                    // within those 64 characters. With "ICY 200 OK\r\n\r\n" and a first read of
                    // 100 bytes, fin is 10 and the last 86 bytes are relayed.
                    if (fin >= 0 && n > fin + 4) relay(buf, fin + 4, n - fin - 4);

                    long dernier = System.currentTimeMillis();
                    // The flag is checked again before each read; when stopping, closing the
                    // socket ends a blocked read with an exception.
                    while (run.get() && (n = in.read(buf)) > 0) {
                        relay(buf, 0, n);
                        // Repeats "ok" at most every 2 s while data flows, so the web side sees
                        // the byte count grow without one event per packet.
                        if (System.currentTimeMillis() - dernier > 2000) { event("ok", null); dernier = System.currentTimeMillis(); }
                    }
                } catch (Exception e) {
                    // Errors caused by the stop itself stay silent; only drops while the session
                    // should keep running are reported and logged.
                    if (run.get()) { event("erreur", e.getMessage()); Journal.log("corrections : coupure " + e.getMessage() + " (" + ntripBytes + " octets relayés)"); }
                }
                if (!run.get()) break;
                // Waits 5 s between connections; the interrupt from ntripStopNow ends the wait and
                // the thread at once.
                try { Thread.sleep(5000); } catch (InterruptedException ie) { return; }
            }
        });
        ntrip.start();
        call.resolve();
    }

    private void relay(byte[] buf, int off, int len) throws Exception {
        // Counted even with no receiver connected, so the total shows what the caster sent, not
        // what reached the receiver.
        ntripBytes += len;
        GnssLink l = link;
        // Without a link the corrections are dropped rather than buffered.
        if (l == null) return;
        // Copies just the slice [off, off+len), because the link's write takes a whole array.
        byte[] rtcm = new byte[len];
        System.arraycopy(buf, off, rtcm, 0, len);
        l.write(rtcm);
    }

    private void event(String etat, String message) {
        JSObject ev = new JSObject();
        // The state is one of connexion, ok or erreur, as sent by the NTRIP thread.
        ev.put("state", etat);
        ev.put("bytes", ntripBytes);
        if (message != null) ev.put("message", message);
        notifyListeners("ntrip", ev);
    }

    /** Position GGA de l'utilisateur → dans la socket, vers le serveur NTRIP. */
    @PluginMethod
    public void ntripGga(PluginCall call) {
        // Qualité de la position (champ 6) et nombre de satellites (champ 7) pour le journal.
        String gga = call.getString("sentence", "");
        // NMEA fields are split on commas, so index 0 is the sentence id, 6 the fix quality and 7
        // the satellite count. The length check makes sure both exist before they are read.
        String[] f = gga.split(",");
        if (f.length > 8) {
            String qualite = f[6];
            // Maps the GGA fix-quality codes defined by NMEA 0183; any other value, 0 included, is
            // logged as having no position.
            String etat = "4".equals(qualite) ? "RTK fixe"
                : "5".equals(qualite) ? "RTK flottant"
                : "2".equals(qualite) ? "différentiel"
                : "1".equals(qualite) ? "autonome" : "sans position";
            Journal.log("position : " + etat + " · " + f[7] + " satellites · corrections relayées " + ntripBytes + " octets");
        }
        Socket s = ntripSocket;
        if (s != null) {
            // Sends the sentence with CRLF to the caster, which can use it to pick or compute
            // corrections near the user. Failures are ignored because the NTRIP thread detects and
            // handles drops itself.
            try { if (s.isConnected()) s.getOutputStream().write((gga + "\r\n").getBytes(StandardCharsets.ISO_8859_1)); }
            catch (Exception ignore) {}
        }
        // Resolves even without an NTRIP session, so the web side can send positions at any time.
        call.resolve();
    }

    @PluginMethod
    public void ntripStop(PluginCall call) { ntripStopNow(); call.resolve(); }

    private void ntripStopNow() {
        // The state goes down first so busy() reports free at once, before the thread has actually
        // ended.
        ntripOn = false;
        ntripRun.set(false);
        Thread old = ntrip;
        // The interrupt wakes the thread if it is in its 5 s wait between reconnects.
        if (old != null) old.interrupt();
        Socket s = ntripSocket;
        // Closing the socket ends a blocked connect or read with an exception, which the thread
        // ignores because its flag is now false.
        if (s != null) { try { s.close(); } catch (Exception ignore) {} }
    }

    // ---------- État du pont ----------

    /** Anti-veille : garde l'écran allumé ou le laisse s'éteindre. */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing on argument means keep awake; only an explicit false clears the flag.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        // Window flags must be changed on the UI thread; the call resolves without waiting for
        // that change.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    /** Dernier plantage enregistré (vide si aucun depuis la dernière lecture). */
    @PluginMethod
    public void lastCrash(PluginCall call) {
        // Crash report file in the app's private files directory.
        File f = new File(getContext().getFilesDir(), "plantage.txt");
        JSObject out = new JSObject();
        if (f.exists()) {
            try {
                // Reads at most the first 20000 bytes. A single read may return fewer, and an
                // empty file gives -1, which the Math.max below turns into an empty text.
                byte[] b = new byte[(int) Math.min(f.length(), 20000)];
                try (java.io.FileInputStream s = new java.io.FileInputStream(f)) {
                    int n = s.read(b);
                    out.put("text", new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8));
                }
            } catch (Exception e) { out.put("text", "plantage illisible : " + e.getMessage()); }
            // Deleted even when reading failed, so the same crash is never reported twice.
            f.delete(); // lu une seule fois
        }
        call.resolve(out);
    }

    @Override
    protected void handleOnDestroy() {
        // Stops corrections before dropping the link, so nothing is relayed to a receiver that is
        // being closed.
        ntripStopNow();
        disconnectNow();
    }
}
