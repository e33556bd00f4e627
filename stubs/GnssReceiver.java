/*
 * Stand-in for the GNSS receiver (not part of the app), over Robolectric's Bluetooth and USB
 * shadows: like a receiver, it sends an NMEA GGA sentence ten times a second and takes every byte
 * written to it (the RTCM corrections), kept for the tests in received(). Over USB it is a serial
 * chip (FTDI, CP210x, CH34x or CDC-ACM by its vendor id) that talks only once its line is set, by
 * that chip's control requests, to the rate of the receiver; an FTDI puts its two status bytes in
 * front of each 64-byte packet. Usb is the UsbDeviceConnection shadow that carries it.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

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

    private volatile java.io.Closeable wire;

    /** Switched off: it stops talking, and a Bluetooth line ends. */
    public void stop() throws Exception {
        on = false;
        if (wire != null) wire.close();
    }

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
        java.io.PipedOutputStream feeder = s.getInputStreamFeeder();
        r.wire = feeder;
        // As on a phone, a read still waiting once the app closes its socket fails: the receiver
        // drops the line (its writer ends) without closing it.
        r.talk("récepteur SPP", new java.io.FilterOutputStream(feeder) {
            @Override public void write(byte[] b) throws java.io.IOException {
                if ("CLOSED".equals(ReflectionHelpers.getField(s, "state").toString())) throw new java.io.IOException("ligne coupée");
                feeder.write(b);
            }
        });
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

    // ---------- USB ----------

    private static volatile GnssReceiver attached;
    private int vid, rate, line;

    /** Plugs a receiver talking at rate in; with permission, the app may open it at once. */
    public static GnssReceiver usb(int vid, int rate, boolean permission) {
        GnssReceiver r = new GnssReceiver();
        r.vid = vid;
        r.rate = rate;
        boolean cdc = vid != 0x0403 && vid != 0x10C4 && vid != 0x1A86;
        UsbInterface data = new UsbInterface(cdc ? 1 : 0, 0, "données", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{ new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration conf = new UsbConfiguration(1, "gnss", 0, 50);
        UsbInterface comm = new UsbInterface(0, 0, "contrôle", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[]{ new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
        // CDC-ACM: a COMM interface before the data one.
        conf.setInterfaces(cdc ? new UsbInterface[]{ comm, data } : new UsbInterface[]{ data });
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, 0x6015, 0, 0, 0, "Mivaza", "GNSS",
            "1.0", new UsbConfiguration[]{ conf }, null, false, false, false, false, false)
            .build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ShadowUsbManager shadow = Shadow.extract(um);
        shadow.addOrUpdateUsbDevice(dev, permission);
        attached = r;
        return r;
    }

    /** The line rate that a control request sets, by chip family; 0 for other requests. */
    private int rateOf(int type, int request, int value, int index, byte[] b) {
        if (vid == 0x0403 && request == 0x03) {            // FTDI: 3 MHz over an eighths divisor
            int[] eighths = {0, 4, 2, 1, 3, 5, 6, 7};
            int d = (value & 0x3FFF) * 8 + eighths[(value >> 14) | (((index >> 8) & 1) << 2)];
            return d == 0 ? 0 : 24000000 / d;
        }
        if (vid == 0x10C4 && request == 0x1E) return le(b, 0);     // CP210x: the rate itself
        if (vid == 0x1A86 && request == 0x9A && value == 0x1312) {  // CH34x: divisor and prescaler
            return 6000000 / ((256 - (index >> 8)) * (1 << (3 * (3 - (index & 3)))));
        }
        if (type == 0x21 && request == 0x20) return le(b, 0);      // CDC-ACM line coding
        return 0;
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    /** The connection the app gets from UsbManager.openDevice, wired to the receiver plugged in. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb {
        @Implementation protected boolean claimInterface(UsbInterface i, boolean force) { return true; }

        @Implementation protected boolean releaseInterface(UsbInterface i) { return true; }

        @Implementation protected void close() {}

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] b, int n, int timeout) {
            GnssReceiver r = attached;
            int set = r.rateOf(type, request, value, index, b);
            if (set > 0) r.line = set;
            return n;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int n, int timeout) throws InterruptedException {
            GnssReceiver r = attached;
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) { r.take(b, 0, n); return n; }
            boolean ftdi = r.vid == 0x0403;
            // A line off the receiver's rate by more than 3 % carries nothing readable.
            if (!r.on || Math.abs(r.line - r.rate) * 100 > r.rate * 3) { Thread.sleep(timeout); return ftdi ? 2 : 0; }
            Thread.sleep(100);
            byte[] gga = GGA.getBytes(StandardCharsets.US_ASCII);
            int k = 0;
            for (int i = 0; i < gga.length && k < n; i++) {
                if (ftdi && k % 64 == 0) { b[k++] = 0x01; b[k++] = 0x60; }
                b[k++] = gga[i];
            }
            return k;
        }
    }
}
