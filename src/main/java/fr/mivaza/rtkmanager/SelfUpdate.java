/*
 * Keeps a downloaded update apk and a text mark holding its version code in a cache subfolder,
 * then installs it without a tap when the phone allows it. waiting() checks the mark against the
 * installed version and wipes the files when the mark is missing, unreadable or no longer newer.
 * markReady() writes the mark. applyIfWaiting() defers while RtkGnssPlugin.busy() and only logs
 * when a silent install isn't possible. Otherwise it streams the apk into a PackageInstaller
 * session whose result comes back to Status, which forgets a refused apk so it is not retried
 * forever, and marks one that Android wants touched so the touch path takes it.
 */
package fr.mivaza.rtkmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Auto-mise à jour de l'app, sans toucher là où c'est permis.
 */
final class SelfUpdate {

    private SelfUpdate() {}

    /** Dossier de passage de l'apk et de la marque de mise de côté — dans le cache. */
    static File dir(Context c) { return new File(c.getCacheDir(), "mise-a-jour"); }
    static File apk(Context c) { return new File(dir(c), "RTK-Manager.apk"); }
    private static File ready(Context c) { return new File(dir(c), "prete.txt"); }
    /** Marque posée quand Android a demandé un toucher pour l'apk prêt. */
    private static File touch(Context c) { return new File(dir(c), "toucher.txt"); }

    /** Ce téléphone sait-il poser l'apk sans toucher, dès qu'on le lui demande ? */
    static boolean silent(Context c) {
        // setRequireUserAction, used below, only exists from API 31. canRequestPackageInstalls()
        // tells whether this app currently holds the right to request installs. Once Android has
        // asked for a touch, the apk waiting goes by the touch path.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && c.getPackageManager().canRequestPackageInstalls()
                && !touch(c).exists();
    }

    /** Version de l'appli posée. */
    static long installed(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode needs API 28, so older phones fall back to the int versionCode.
            // On any failure 0 is returned, so any positive ready version then counts as newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    // ----- le tiroir « prêt » : une version, un apk, posés dans le cache -----

    /** La version de l'apk prêt ; 0 s'il n'y en a pas (la marque périmée est effacée). */
    static long waiting(Context c) {
        try {
            long v;
            try (BufferedReader r = new BufferedReader(new FileReader(ready(c)))) {
                // An empty mark makes readLine() return null and the trim throws, which lands in
                // the catch and clears the folder like a missing mark.
                v = Long.parseLong(r.readLine().trim());
            }
            // Example: a mark of 42 with 41 installed and the apk present returns 42. Once 42 is
            // installed, the same mark falls through and is erased.
            if (v > installed(c) && apk(c).isFile()) return v;
        } catch (Exception ignored) {}
        forget(c);                  // rien, ou périmé : on lave tout
        return 0;
    }

    /**
     * Only writes the mark. Nothing here creates dir(c), so the folder must already exist or
     * FileWriter throws to the caller.
     */
    static void markReady(Context c, long version) throws Exception {
        try (FileWriter w = new FileWriter(ready(c))) { w.write(String.valueOf(version)); }
    }

    /**
     * Every delete runs even when a file is absent, because File.delete just returns false.
     */
    static void forget(Context c) {
        ready(c).delete();
        apk(c).delete();
        touch(c).delete();
    }

    /** Installe sans toucher l'apk prêt, si rien n'occupe le récepteur et si le téléphone le permet. */
    static void applyIfWaiting(Context c) {
        try {
            long version = waiting(c);
            if (version == 0) return;
            // Pas d'installation pendant que le récepteur ou les corrections tournent.
            if (RtkGnssPlugin.busy()) {
                Journal.log("mise à jour : prête (" + version + "), attendue — récepteur ou corrections en cours");
                return;
            }
            if (!silent(c)) {
                Journal.log("mise à jour : prête (" + version + "), à installer d'un toucher (Android "
                        + Build.VERSION.RELEASE + ")");
                return;
            }
            Journal.log("mise à jour : installation sans toucher de la version " + version);
            PackageInstaller packager = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to this app's own package name, so it can only update this app.
            params.setAppPackageName(c.getPackageName());
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int sessionId = packager.createSession(params);
            try (PackageInstaller.Session session = packager.openSession(sessionId)) {
                File file = apk(c);
                try (InputStream in = new FileInputStream(file)) {
                    // The whole apk goes into one split named base.apk, with its size given up
                    // front as the length hint.
                    try (OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buf = new byte[64 * 1024]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        // Flushes the written bytes to the session's storage before commit reads
                        // them.
                        session.fsync(out);
                    }
                }
                // Explicit intent to Status, limited to this package. The installer fills
                // EXTRA_STATUS into it, which needs FLAG_MUTABLE. Using sessionId as request code
                // gives each session its own PendingIntent.
                Intent cb = new Intent(c, Status.class).setPackage(c.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(c, sessionId, cb,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pi.getIntentSender());
            }
        } catch (Throwable t) {
            // Any failure, errors included, is only logged. The ready files stay, so the next call
            // tries again.
            Journal.log("mise à jour : installation sans toucher impossible " + t);
        }
    }

    /** Le compte rendu d'Android à l'issue de la session. */
    public static final class Status extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // A missing status extra reads as STATUS_FAILURE and so falls into the branch that
            // forgets the apk.
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Journal.log("mise à jour : installée");
                // le tiroir se vide à la première ouverture (installed() > marque)
            } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Le tiroir reste plein, marqué : à la prochaine ouverture, c'est le chemin du
                // toucher qui s'en charge.
                try { touch(c).createNewFile(); } catch (Exception ignored) {}
                Journal.log("mise à jour : Android demande un toucher (" + msg
                        + "), proposée à la prochaine ouverture");
            } else {
                Journal.log("mise à jour : refusée par Android (" + status + ", " + msg + ")");
                forget(c); // pas de boucle : l'apk refusé est oublié
            }
        }
    }
}
