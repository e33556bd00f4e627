package fr.mivaza.rtkmanager;

import android.util.Log;

/** Journal de l'appli : chaque ligne va au journal d'Android. */
final class Journal {

    private Journal() {}

    static void log(String line) { Log.i("RtkManager", line); }
}
