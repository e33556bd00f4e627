package fr.mivaza.rtkmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.getcapacitor.JSArray;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Liaison Bluetooth basse consommation : les octets du récepteur arrivent par la caractéristique
 * qui notifie, ceux qu'on lui envoie partent par la caractéristique inscriptible.
 */
@SuppressWarnings({"MissingPermission", "deprecation"})
final class BleLink implements GnssLink {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MORCEAU = 20; // charge utile d'une écriture GATT sans MTU négociée

    private final String address;
    private final LinkedBlockingQueue<byte[]> recu = new LinkedBlockingQueue<>();
    private final Semaphore etape = new Semaphore(0);
    private final BluetoothGatt gatt;
    private final JSArray services = new JSArray();
    private BluetoothGattCharacteristic ecriture;
    private volatile boolean connecte;

    BleLink(Context ctx, BluetoothDevice device) throws Exception {
        address = device.getAddress();
        gatt = device.connectGatt(ctx, false, new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                connecte = state == BluetoothProfile.STATE_CONNECTED;
                etape.release();
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { etape.release(); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { etape.release(); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { etape.release(); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { recu.add(c.getValue()); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { recu.add(v); }
        });
        try {
            attendre("connexion");
            if (!connecte) throw new IllegalStateException("connexion BLE refusée");
            if (!gatt.discoverServices()) throw new IllegalStateException("services BLE illisibles");
            attendre("services");
            BluetoothGattCharacteristic notif = null;
            for (BluetoothGattService s : gatt.getServices()) {
                services.put(s.getUuid().toString());
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notif == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) notif = c;
                    if (ecriture == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) ecriture = c;
                }
            }
            if (notif == null) throw new IllegalStateException("aucune caractéristique BLE qui notifie");
            gatt.setCharacteristicNotification(notif, true);
            BluetoothGattDescriptor d = notif.getDescriptor(CCCD);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(d)) attendre("notifications");
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void attendre(String quoi) throws Exception {
        if (!etape.tryAcquire(15, TimeUnit.SECONDS)) throw new IllegalStateException("BLE sans réponse (" + quoi + ")");
    }

    /** Les services trouvés sur l'appareil, pour la page. */
    JSArray services() { return services; }

    @Override public String describe() { return "BLE · " + address; }

    @Override public int read(byte[] buf) throws Exception {
        byte[] b = recu.poll(200, TimeUnit.MILLISECONDS);
        if (b == null) return connecte ? 0 : -1;
        int n = Math.min(b.length, buf.length);
        System.arraycopy(b, 0, buf, 0, n);
        return n;
    }

    @Override public synchronized void write(byte[] data) throws Exception {
        if (ecriture == null) throw new IllegalStateException("aucune caractéristique BLE inscriptible");
        for (int off = 0; off < data.length; off += MORCEAU) {
            byte[] seg = new byte[Math.min(MORCEAU, data.length - off)];
            System.arraycopy(data, off, seg, 0, seg.length);
            ecriture.setValue(seg);
            if (!gatt.writeCharacteristic(ecriture)) throw new IllegalStateException("écriture BLE refusée");
            attendre("écriture");
        }
    }

    @Override public void close() {
        connecte = false;
        gatt.disconnect();
        gatt.close();
    }
}
