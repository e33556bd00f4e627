package fr.mivaza.rtkmanager;

import static fr.mivaza.rtkmanager.Page.error;
import static fr.mivaza.rtkmanager.Page.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubs.GnssReceiver;

/** RtkGnss et le récepteur : accès, listes, recherches, connexions USB et Bluetooth, envoi. */
@RunWith(RobolectricTestRunner.class)
public class GnssTest {

    private static final String ADDR = "00:11:22:33:44:55";
    private static final String[] BT = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        page = new Page();
    }

    @After
    public void end() { page.app.pause().stop().destroy(); }

    private String text(JSONObject event) throws Exception {
        return new String(Base64.decode(event.getJSONObject("data").getString("b64"), Base64.DEFAULT), "ISO-8859-1");
    }

    @Test
    public void requestAccessGivesAndroidsAnswer() {
        ShadowActivity a = shadowOf(page.activity);
        for (boolean yes : new boolean[]{false, true}) {
            String id = page.send("RtkGnss", "requestAccess", "{}");
            page.call("RtkSupport", "network", "{}"); // le fil des plugins a fait la demande
            ShadowActivity.PermissionsRequest asked = a.getLastRequestedPermission();
            assertEquals(new HashSet<>(Arrays.asList(BT)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
            if (yes) shadowOf(app).grantPermissions(BT);
            int r = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Android rend la réponse à l'activité comme ceci.
            ReflectionHelpers.callInstanceMethod(Activity.class, page.activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{r, r})));
            assertEquals(yes, ok(page.next(id, 5000)).optBoolean("granted"));
        }
    }

    @Test
    public void listShowsUsbAndPairedDevices() throws Exception {
        shadowOf(app).grantPermissions(BT);
        GnssReceiver.usb(0x0403, 38400, true);
        shadowOf(device).setName("RTK-Base");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        JSONObject out = ok(page.call("RtkGnss", "list", "{}"));
        JSONObject usb = out.getJSONArray("usb").getJSONObject(0);
        assertEquals("GNSS · Mivaza (0403:6015)", usb.getString("name"));
        assertEquals(0x0403, usb.getInt("vid"));
        assertEquals("RTK-Base", out.getJSONArray("bluetooth").getJSONObject(0).getString("name"));
        assertTrue(out.getBoolean("bluetoothOn"));

        shadowOf(adapter).setEnabled(false);
        out = ok(page.call("RtkGnss", "list", "{}"));
        assertEquals(0, out.getJSONArray("bluetooth").length());
        assertFalse(out.getBoolean("bluetoothOn"));
    }

    @Test
    public void scanBleKeepsNamedDevicesOnce() throws Exception {
        shadowOf(app).grantPermissions(BT);
        shadowOf(device).setName("RTK-BLE");
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        for (BluetoothDevice d : new BluetoothDevice[]{device, nameless, device})
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -60, 0));
        JSONArray found = ok(page.call("RtkGnss", "scanBle", "{\"seconds\":0.2}")).getJSONArray("devices");
        assertEquals(1, found.length());
        assertEquals("RTK-BLE", found.getJSONObject(0).getString("name"));
    }

    @Test
    public void scanClassicEndsOnTheWantedName() throws Exception {
        shadowOf(app).grantPermissions(BT);
        String id = page.send("RtkGnss", "scanClassic", "{\"seconds\":60,\"stopOn\":\"^rtk\"}");
        page.until(5000, adapter::isDiscovering);
        for (String name : new String[]{"Casque", "RTK-Base"}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name));
        }
        JSONArray found = ok(page.next(id, 5000)).getJSONArray("devices");
        assertEquals("RTK-Base", found.getJSONObject(0).getString("name"));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void usbAsksPermissionFindsTheRateAndRelaysBothWays() throws Exception {
        GnssReceiver rx = GnssReceiver.usb(0x0403, 38400, false);
        String data = page.listen("RtkGnss", "data");
        assertEquals("Aucun récepteur connecté.", error(page.call("RtkGnss", "write", "{\"b64\":\"AQI=\"}")));
        String id = page.send("RtkGnss", "connect", "{\"kind\":\"usb\",\"id\":\"/dev/bus/usb/001/002\"}");
        Intent answer = new Intent("fr.mivaza.rtkmanager.USB_PERMISSION").setPackage(app.getPackageName());
        page.until(5000, () -> !shadowOf(app).getReceiversForIntent(answer).isEmpty());
        UsbManager um = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        um.grantPermission(um.getDeviceList().values().iterator().next());
        app.sendBroadcast(answer);
        JSONObject out = ok(page.next(id, 15000));
        assertEquals(38400, out.getInt("baud"));
        assertEquals("USB · FTDI · 38400 bauds", out.getString("link"));
        String got = text(page.next(data, 5000));
        assertTrue(got, got.startsWith(GnssReceiver.GGA));

        ok(page.call("RtkGnss", "write", "{\"b64\":\"" + Base64.encodeToString(new byte[]{(byte) 0xD3, 0, 1}, Base64.NO_WRAP) + "\"}"));
        assertArrayEquals(new byte[]{(byte) 0xD3, 0, 1}, rx.received());
        ok(page.call("RtkGnss", "disconnect", "{}"));
        assertFalse(RtkGnssPlugin.busy());
    }

    @Test
    public void usbRefusedOrSilentIsRejected() throws Exception {
        GnssReceiver.usb(0x10C4, 38400, false);
        String id = page.send("RtkGnss", "connect", "{\"kind\":\"usb\",\"id\":\"/dev/bus/usb/001/002\"}");
        Intent answer = new Intent("fr.mivaza.rtkmanager.USB_PERMISSION").setPackage(app.getPackageName());
        page.until(5000, () -> !shadowOf(app).getReceiversForIntent(answer).isEmpty());
        app.sendBroadcast(answer);
        assertEquals("Accès au récepteur USB refusé.", error(page.next(id, 5000)));

        GnssReceiver.usb(0x2341, 4800, true);
        assertEquals("Le récepteur USB ne parle à aucune vitesse connue (9600 à 460800 bauds).",
            error(page.call("RtkGnss", "connect", "{\"kind\":\"usb\",\"id\":\"/dev/bus/usb/001/002\"}")));
    }

    @Test
    public void classicStreamsTheReceiverUntilItCloses() throws Exception {
        shadowOf(app).grantPermissions(BT);
        GnssReceiver rx = GnssReceiver.classic(device);
        String data = page.listen("RtkGnss", "data");
        String closed = page.listen("RtkGnss", "closed");
        ok(page.call("RtkGnss", "connect", "{\"kind\":\"classic\",\"id\":\"" + ADDR + "\"}"));
        assertTrue(text(page.next(data, 10000)).contains(GnssReceiver.GGA));
        rx.stop();
        page.next(closed, 5000);
    }

    @Test
    public void disconnectIsNotTakenForALostLine() throws Exception {
        shadowOf(app).grantPermissions(BT);
        GnssReceiver.classic(device);
        String data = page.listen("RtkGnss", "data");
        String closed = page.listen("RtkGnss", "closed");
        ok(page.call("RtkGnss", "connect", "{\"kind\":\"classic\",\"id\":\"" + ADDR + "\"}"));
        page.next(data, 10000);
        ok(page.call("RtkGnss", "disconnect", "{}"));
        // La lecture en attente échoue avec la liaison fermée : rien à signaler à la page.
        assertThrows(AssertionError.class, () -> page.next(closed, 5000));
    }

    @Test
    public void bleStreamsTheReceiverAndTakesWrites() throws Exception {
        shadowOf(app).grantPermissions(BT);
        GnssReceiver rx = GnssReceiver.ble(device);
        String data = page.listen("RtkGnss", "data");
        JSONObject out = ok(page.call("RtkGnss", "connect", "{\"kind\":\"ble\",\"id\":\"" + ADDR + "\"}"));
        assertEquals("6e400001-b5a3-f393-e0a9-e50e24dcca9e", out.getJSONArray("services").getString(0));
        assertTrue(text(page.next(data, 10000)).contains("$GPGGA"));
        byte[] rtcm = new byte[50];
        rtcm[0] = (byte) 0xD3;
        ok(page.call("RtkGnss", "write", "{\"b64\":\"" + Base64.encodeToString(rtcm, Base64.NO_WRAP) + "\"}"));
        assertArrayEquals(rtcm, rx.received());
        rx.stop();
    }
}
