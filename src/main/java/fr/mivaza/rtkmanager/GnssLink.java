package fr.mivaza.rtkmanager;

/** Liaison avec le récepteur GNSS, quel que soit le câble ou la radio. */
interface GnssLink {
    String describe();

    /** Octets lus dans buf ; 0 si rien pour l'instant, -1 quand la liaison est finie. */
    int read(byte[] buf) throws Exception;

    void write(byte[] data) throws Exception;

    void close();
}
