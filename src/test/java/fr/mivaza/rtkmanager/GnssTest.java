package fr.mivaza.rtkmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GnssReceiver;

@RunWith(RobolectricTestRunner.class)
public class GnssTest {

    private static final String ADDR = "00:11:22:33:44:55";
    private Page page;
    private BluetoothDevice device;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        device = a.getRemoteDevice(ADDR);
        page = new Page();
    }

    @After
    public void end() { page.app.pause().stop().destroy(); }

    private String data(String listener) throws Exception {
        JSONObject ev = page.next(listener, 10000);
        return new String(Base64.decode(ev.getJSONObject("data").getString("b64"), Base64.DEFAULT), "ISO-8859-1");
    }

    @Test
    public void classicStreamsTheReceiver() throws Exception {
        GnssReceiver rx = GnssReceiver.classic(device);
        String data = page.listen("RtkGnss", "data");
        JSONObject r = page.call("RtkGnss", "connect", "{\"kind\":\"classic\",\"id\":\"" + ADDR + "\"}");
        assertTrue(r.toString(), r.optBoolean("success"));
        assertTrue(data(data).contains("$GPGGA"));
        rx.stop();
    }

    @Test
    public void bleStreamsTheReceiver() throws Exception {
        GnssReceiver rx = GnssReceiver.ble(device);
        String data = page.listen("RtkGnss", "data");
        JSONObject r = page.call("RtkGnss", "connect", "{\"kind\":\"ble\",\"id\":\"" + ADDR + "\"}");
        assertTrue(r.toString(), r.optBoolean("success"));
        assertTrue(r.toString(), r.getJSONObject("data").getJSONArray("services").toString().contains("6e400001"));
        assertTrue(data(data).contains("$GPGGA"));
        rx.stop();
    }
}
