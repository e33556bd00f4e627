/*
 * Opens a USB serial receiver as a GnssLink. The constructor picks a chip family from the vendor
 * id and finds a data interface with bulk endpoints both ways. It claims that interface, then
 * sends that family's control requests for baud rate, 8N1 framing and DTR/RTS. read() pulls bulk
 * packets with a short timeout and, for FTDI, compacts away per-packet status bytes. write() sends
 * in chunks under a lock, and close() releases the data interface and the connection.
 */
package fr.mivaza.rtkmanager;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Liaison série USB avec le récepteur : FTDI, CP210x, CH34x ou CDC-ACM, chaque puce
 * réglée par ses propres requêtes de contrôle.
 *
 * read() retire l'en-tête d'état que les FTDI placent en tête de chaque paquet.
 */
final class UsbSerialLink implements GnssLink {

    private final UsbDeviceConnection conn;
    private final UsbInterface data;
    private final UsbEndpoint in, out;
    /**
     * Set once from the vendor id. It drives both the configure() switch and whether read() strips
     * FTDI status bytes.
     */
    private final String chip;
    /**
     * One more than the data interface id. It is the index of every FTDI request, with the
     * divisor's second word placed above it.
     */
    private final int ftdiIndex;

    UsbSerialLink(UsbManager manager, UsbDevice dev, int baud) throws Exception {
        conn = manager.openDevice(dev);
        if (conn == null) throw new IllegalStateException("le téléphone refuse d'ouvrir le récepteur USB");

        int vid = dev.getVendorId();
        // Any vendor other than these three is driven as CDC-ACM.
        chip = vid == 0x0403 ? "FTDI" : vid == 0x10C4 ? "CP210x"
                : vid == 0x1A86 ? "CH34x" : "CDC";

        // Voie de données : la première interface avec un bulk dans chaque sens.
        // Une interface de classe COMM sert de voie de contrôle.
        UsbInterface dataIf = null; UsbEndpoint inEp = null, outEp = null;
        UsbInterface ctrlIf = null;
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface itf = dev.getInterface(i);
            // If several COMM-class interfaces exist, the last one seen is kept.
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) ctrlIf = itf;
            UsbEndpoint ein = null, eout = null;
            for (int j = 0; j < itf.getEndpointCount(); j++) {
                UsbEndpoint ep = itf.getEndpoint(j);
                // Non-IN bulk endpoints count as OUT. Within one interface, the last bulk endpoint
                // in each direction wins.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) ein = ep; else eout = ep;
            }
            // Only the first interface offering both a bulk IN and a bulk OUT becomes the data
            // path.
            if (ein != null && eout != null && dataIf == null) { dataIf = itf; inEp = ein; outEp = eout; }
        }
        if (dataIf == null) { conn.close(); throw new IllegalStateException("aucune voie de données sur ce récepteur USB"); }
        data = dataIf; in = inEp; out = outEp;

        // Claimed with force so a kernel driver holding it is detached. It is claimed only when it
        // differs from the data interface, which is claimed next.
        if (ctrlIf != null && ctrlIf != data) conn.claimInterface(ctrlIf, true);
        if (!conn.claimInterface(data, true)) { conn.close(); throw new IllegalStateException("récepteur USB occupé par une autre appli"); }

        ftdiIndex = data.getId() + 1;
        try { configure(baud, ctrlIf); } catch (Exception e) { conn.close(); throw e; }
    }

    private void configure(int baud, UsbInterface ctrlIf) throws Exception {
        switch (chip) {
            case "FTDI": {
                out(0x40, 0x00, 0x0000, ftdiIndex);                      // reset
                int[] dv = ftdiDivisor(baud);
                // Example: 460800 gives value 0x4006 and index (0x0000 << 8) | ftdiIndex.
                out(0x40, 0x03, dv[0], (dv[1] << 8) | ftdiIndex);
                out(0x40, 0x04, 0x0008, ftdiIndex);                      // 8N1
                out(0x40, 0x02, 0x0000, ftdiIndex);                      // flux off
                out(0x40, 0x01, 0x0303, ftdiIndex);                      // DTR RTS
                break;
            }
            case "CP210x": {
                int idx = data.getId();
                out(0x41, 0x00, 0x0001, idx);                            // enable
                // Sent directly because it carries a data stage that out() cannot send. 115200
                // travels as the four little-endian bytes 00 C2 01 00.
                conn.controlTransfer(0x41, 0x1E, 0, idx, le32(baud), 4, 1000); // baud
                out(0x41, 0x03, 0x0800, idx);                            // 8N1
                out(0x41, 0x07, 0x0303, idx);                            // DTR RTS
                break;
            }
            case "CH34x": {
                byte[] ver = new byte[8];                                // lecture de version
                // A bmRequestType of 0xC0 is a vendor request from device to host, reading up to 8
                // bytes into ver.
                conn.controlTransfer(0xC0, 0x5F, 0, 0, ver, 8, 1000);
                out(0x40, 0xA1, 0x0000, 0x0000);                         // init
                ch34xBaud(baud);
                out(0x40, 0x9A, 0x2518, 0x0050);
                out(0x40, 0xA1, 0x501F, 0xD90A);
                // The rate is programmed both before and after the two register writes above, in
                // this order.
                ch34xBaud(baud);
                out(0x40, 0xA4, 0x009F, 0x0000);                         // DTR RTS
                break;
            }
            default: {                                                   // CDC-ACM
                // 0x21 is a class request to an interface. 0x20 and 0x22 are the CDC
                // SET_LINE_CODING and SET_CONTROL_LINE_STATE requests, addressed to the COMM
                // interface, or to interface 0 when there is none.
                int idx = ctrlIf != null ? ctrlIf.getId() : 0;
                // The 7-byte line coding is the little-endian rate, then 0 for one stop bit, 0 for
                // no parity and 8 data bits. Value 3 on the next request sets DTR (bit 0) and RTS
                // (bit 1).
                byte[] line = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16),
                               (byte) (baud >> 24), 0, 0, 8};            // 8N1, 8 bits
                conn.controlTransfer(0x21, 0x20, 0, idx, line, 7, 1000);
                conn.controlTransfer(0x21, 0x22, 3, idx, null, 0, 1000); // DTR RTS
            }
        }
    }

    /** Diviseurs FTDI des débits connus ; 115200 pour tout autre débit. */
    private static int[] ftdiDivisor(int baud) {
        // Unlisted rates such as 115200 or 4800 silently get the default divisor. No error reaches
        // the caller.
        switch (baud) {
            case 460800: return new int[]{0x4006, 0x0000};
            case 230400: return new int[]{0x000D, 0x0000};
            case   9600: return new int[]{0x4138, 0x0000};
            case  19200: return new int[]{0x809C, 0x0000};
            case  38400: return new int[]{0xC04E, 0x0000};
            case  57600: return new int[]{0x0034, 0x0000};
            case 921600: return new int[]{0x8003, 0x0000};
            default: return new int[]{0x001A, 0x0000};
        }
    }

    /** Réglage du débit CH34x ; 115200 pour tout autre débit. */
    private void ch34xBaud(int b) throws Exception {
        int a, bb;
        switch (b) {
            case    57600: a = 0x9803; bb = 0x0010; break;
            case    38400: a = 0x6403; bb = 0x000A; break;
            case     9600: a = 0xB202; bb = 0x0013; break;
            case    19200: a = 0xD902; bb = 0x000D; break;
            // As with FTDI, any rate not listed gets these default values without complaint.
            default:       a = 0xCC03; bb = 0x0008;
        }
        // Each rate needs two register writes, the first carrying a and the second bb. A refused
        // write throws through out().
        out(0x40, 0x9A, 0x1312, a);
        out(0x40, 0x9A, 0x0F2C, bb);
    }

    private void out(int type, int request, int value, int index) throws Exception {
        // A negative result means the transfer failed or timed out after 1000 ms, and
        // configuration stops with an exception.
        if (conn.controlTransfer(type, request, value, index, null, 0, 1000) < 0)
            throw new IllegalStateException("réglage du port USB refusé (" + chip + ")");
    }

    /**
     * Splits v into four bytes, lowest byte first.
     */
    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    @Override public String describe() { return "USB · " + chip; }

    @Override
    public int read(byte[] buf) {
        // The 200 ms timeout lets the caller loop. A timeout or error returns 0 rather than a
        // negative count.
        int n = conn.bulkTransfer(in, buf, buf.length, 200);
        if (n <= 0) return Math.max(n, 0);
        if (!chip.equals("FTDI")) return n;
        // FTDI : deux octets d'état en tête de chaque paquet — on les retire sur place,
        // et l'on ne rend que les données
        int keep = 0, size = in.getMaxPacketSize();
        for (int off = 0; off < n; off += size) {
            int seg = Math.min(size, n - off);
            // In-place compaction is valid because keep never passes j.
            for (int j = off + 2; j < off + seg; j++) buf[keep++] = buf[j];
        }
        return keep;
    }

    @Override
    public synchronized void write(byte[] data) throws Exception {
        for (int off = 0; off < data.length; ) {
            // The bulkTransfer overload used here has no offset, so each chunk of at most 4096
            // bytes is copied to the start of a fresh array.
            int n = Math.min(data.length - off, 4096);
            byte[] seg = new byte[n];
            System.arraycopy(data, off, seg, 0, n);
            int sent = conn.bulkTransfer(out, seg, n, 1000);
            if (sent < 0) throw new IllegalStateException("écriture USB impossible");
            // Advances by what the device actually accepted, so a partial send is resent from the
            // right place.
            off += sent;
        }
    }

    @Override
    public void close() {
        // A failed release is ignored so the connection is still closed.
        try { conn.releaseInterface(data); } catch (Exception ignored) {}
        conn.close();
    }
}
