/*
 * Stand-in for the GNSS receiver (not part of the app), over Robolectric's Bluetooth shadows: like
 * a receiver, it sends an NMEA GGA sentence ten times a second and takes every byte written to it
 * (the RTCM corrections), kept for the tests in received().
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class GnssReceiver {

    /** NMEA: the checksum is the XOR of the characters between '$' and '*'. */
    public static String nmea(String body) {
        int x = 0;
        for (char c : body.toCharArray()) x ^= c;
        return String.format("$%s*%02X\r\n", body, x);
    }

    public static final String GGA = nmea("GPGGA,123519,4807.038,N,01131.000,E,4,08,0.9,545.4,M,46.9,M,,");

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean on = true;

    /** What was written to the receiver so far. */
    public synchronized byte[] received() { return received.toByteArray(); }

    private synchronized void take(byte[] b, int off, int n) { received.write(b, off, n); }

    public void stop() { on = false; }

    private void talk(String name, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                while (on) { out.write(GGA.getBytes(StandardCharsets.US_ASCII)); out.flush(); Thread.sleep(100); }
            } catch (Exception ignored) {}
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Bluetooth classic: the serial-port socket that the app opens on this device. */
    public static GnssReceiver classic(BluetoothDevice device) throws Exception {
        GnssReceiver r = new GnssReceiver();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
        ShadowBluetoothSocket s = Shadow.extract(socket);
        r.talk("récepteur SPP", s.getInputStreamFeeder());
        InputStream sink = s.getOutputStreamSink();
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try { for (int n; r.on && (n = sink.read(buf)) > 0; ) r.take(buf, 0, n); } catch (Exception ignored) {}
        }, "récepteur SPP entrée");
        t.setDaemon(true);
        t.start();
        return r;
    }

    /** BLE: a UART-like service, one characteristic that notifies, one that takes writes. */
    public static GnssReceiver ble(BluetoothDevice device) {
        GnssReceiver r = new GnssReceiver();
        ShadowBluetoothDevice d = Shadow.extract(device);
        d.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = Shadow.extract(gatt);
            BluetoothGattService svc = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            svc.addCharacteristic(tx);
            svc.addCharacteristic(rx);
            g.addDiscoverableService(svc);
            BluetoothGattCallback app = g.getGattCallback();
            g.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt x, int status, int state) { app.onConnectionStateChange(x, status, state); }
                @Override public void onServicesDiscovered(BluetoothGatt x, int status) { app.onServicesDiscovered(x, status); }
                @Override public void onDescriptorWrite(BluetoothGatt x, BluetoothGattDescriptor desc, int status) {
                    app.onDescriptorWrite(x, desc, status);
                    if (!Arrays.equals(desc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                    // Notifications on: the sentences go out in 20-byte notifications.
                    r.talk("récepteur BLE", new OutputStream() {
                        @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
                        @Override public void write(byte[] b, int off, int n) {
                            for (int i = off; i < off + n; i += 20)
                                app.onCharacteristicChanged(x, tx, Arrays.copyOfRange(b, i, Math.min(off + n, i + 20)));
                        }
                    });
                }
                @Override public void onCharacteristicWrite(BluetoothGatt x, BluetoothGattCharacteristic c, int status) {
                    byte[] v = c.getValue();
                    r.take(v, 0, v.length);
                    app.onCharacteristicWrite(x, c, status);
                }
            });
            g.notifyConnection(device.getAddress());
        });
        return r;
    }
}
