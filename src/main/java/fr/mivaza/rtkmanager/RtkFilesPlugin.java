/*
 * Gives the JS layer folder access through the Storage Access Framework and handles app updates. A
 * folder is picked once through the system picker and its tree URI is returned as the uri of an
 * entry. Later list, mkdir, write and read calls pass that string back, and file bytes cross the
 * bridge as Base64. Updates go first through allowed, which checks the address and expected
 * SHA-256, then through download, which streams the APK to disk while hashing it and throws on a
 * mismatch. installUpdate then opens the system installer at once, while prepareUpdate only
 * records the version as ready.
 */
package fr.mivaza.rtkmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

// =============================================================================
// Accès au disque, et mise à jour de l'appli.
//
// L'appli accède aux dossiers via l'API SAF d'Android. L'utilisateur choisit le
// dossier une fois, et Android retient ce droit d'un redémarrage à l'autre.
//
// La seconde partie télécharge et installe les nouvelles versions de l'appli.
// Le téléchargement est vérifié avant toute installation.
// =============================================================================
@CapacitorPlugin(name = "RtkFiles")
public class RtkFilesPlugin extends Plugin {

    /**
     * Read and write grant flags, used both when asking the picker and when making the grant
     * persist.
     */
    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @PluginMethod
    public void pickFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The result comes back in folderPicked, named here by string, so renaming that method
        // breaks this call.
        startActivityForResult(call, intent, "folderPicked");
    }

    @ActivityCallback
    private void folderPicked(PluginCall call, ActivityResult result) {
        // Without the saved call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("Aucun dossier choisi.");
            return;
        }
        Uri uri = data.getData();
        // C'est ce qui fait tenir le droit d'un redémarrage à l'autre.
        try {
            getContext().getContentResolver().takePersistableUriPermission(uri, RW);
        } catch (SecurityException ignored) {}
        DocumentFile dir = DocumentFile.fromTreeUri(getContext(), uri);
        if (dir == null) {
            call.reject("Dossier illisible.");
            return;
        }
        call.resolve(entry(dir));
    }

    @PluginMethod
    public void list(PluginCall call) {
        // folder returns null for a missing uri, one that resolves to nothing, or one that is not
        // a directory. All three are reported as not found.
        DocumentFile dir = folder(call.getString("uri"));
        if (dir == null) {
            call.reject("Dossier introuvable.");
            return;
        }
        JSArray entries = new JSArray();
        for (DocumentFile f : dir.listFiles()) entries.put(entry(f));
        JSObject out = new JSObject();
        out.put("entries", entries);
        call.resolve(out);
    }

    @PluginMethod
    public void mkdir(PluginCall call) {
        DocumentFile dir = folder(call.getString("parent"));
        String name = call.getString("name");
        if (dir == null || name == null) {
            call.reject("Dossier introuvable.");
            return;
        }
        // An existing directory of that name is returned as is, whatever create says. Otherwise
        // create decides whether it is made.
        DocumentFile created = dir.findFile(name);
        if (created != null && created.isDirectory()) {
            call.resolve(entry(created));
            return;
        }
        // getBoolean may give null, hence the equals test. create defaults to false, so by default
        // mkdir only looks up.
        boolean create = Boolean.TRUE.equals(call.getBoolean("create", false));
        if (!create) {
            call.reject("Dossier « " + name + " » introuvable.");
            return;
        }
        created = dir.createDirectory(name);
        if (created == null) {
            call.reject("Impossible de créer le dossier « " + name + " ».");
            return;
        }
        call.resolve(entry(created));
    }

    @PluginMethod
    public void write(PluginCall call) {
        DocumentFile dir = folder(call.getString("parent"));
        String name = call.getString("name");
        String b64 = call.getString("data", "");
        if (dir == null || name == null) {
            call.reject("Dossier introuvable.");
            return;
        }
        try {
            DocumentFile file = dir.findFile(name);
            // An existing file of that name is overwritten; a missing one is created with a
            // generic binary type.
            if (file == null) file = dir.createFile("application/octet-stream", name);
            if (file == null) throw new IllegalStateException("création refusée");
            // Malformed Base64 makes decode throw, and the catch below reports it as a write
            // failure.
            writeBytes(file.getUri(), Base64.decode(b64, Base64.DEFAULT));
            call.resolve(entry(file));
        } catch (Exception e) {
            call.reject("Écriture de « " + name + " » impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        String uriStr = call.getString("uri");
        try {
            Uri uri;
            // A direct uri takes precedence over parent and name. Without it, the file is looked
            // up by name in the parent, and a missing parent or file ends in the not-found
            // rejection.
            if (uriStr != null) {
                uri = Uri.parse(uriStr);
            } else {
                DocumentFile dir = folder(call.getString("parent"));
                DocumentFile file = dir == null ? null : dir.findFile(call.getString("name", ""));
                if (file == null) throw new IllegalStateException("fichier introuvable");
                uri = file.getUri();
            }
            byte[] bytes = readBytes(uri);
            JSObject out = new JSObject();
            // NO_WRAP keeps the Base64 on one line, without the breaks that DEFAULT would insert.
            out.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Lecture impossible : " + e.getMessage());
        }
    }

    // Permet d'enregistrer un fichier à un endroit que l'utilisateur choisit.
    @PluginMethod
    public void saveFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "export"));
        // The data to save is not put on the intent. It stays on the saved call and is read back
        // in filePicked.
        startActivityForResult(call, intent, "filePicked");
    }

    @ActivityCallback
    private void filePicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        // Cancelling is not an error: it resolves with saved false. Only a write failure rejects.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            JSObject out = new JSObject();
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        try {
            writeBytes(data.getData(), Base64.decode(call.getString("data", ""), Base64.DEFAULT));
            JSObject out = new JSObject();
            out.put("saved", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Enregistrement impossible : " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Mise à jour de l'appli.
    // -------------------------------------------------------------------------

    @PluginMethod
    public void appInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject out = new JSObject();
            // getLongVersionCode exists from API 28. Below that, the int versionCode is used,
            // widened to long.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
            out.put("versionCode", code);
            out.put("versionName", info.versionName);
            out.put("packageName", getContext().getPackageName());
            out.put("selfUpdate", true);
            out.put("silent", SelfUpdate.silent(getContext()));
            out.put("android", Build.VERSION.SDK_INT);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Version inconnue : " + e.getMessage());
        }
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        String url = call.getString("url", "");
        String sha = call.getString("sha256", "");
        // The address and checksum are checked before anything else, including the permission
        // prompt.
        if (!allowed(url, sha)) {
            call.reject("Adresse de mise à jour refusée.");
            return;
        }
        // Sans autorisation d'installer, on la demande d'abord.
        if (askInstallPermission()) {
            // permission means only the settings screen was opened and nothing was downloaded. The
            // caller must call installUpdate again once installs are allowed.
            JSObject out = new JSObject();
            out.put("state", "permission");
            call.resolve(out);
            return;
        }
        // Network and file work runs on a separate thread, and the call is answered from there.
        new Thread(() -> {
            try {
                File apk = download(url, sha);
                Uri fileUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Journal.log("mise à jour : téléchargée (" + apk.length() + " octets), installateur ouvert");
                getContext().startActivity(install);
                JSObject out = new JSObject();
                out.put("state", "installing");
                call.resolve(out);
            } catch (Exception e) {
                Journal.log("mise à jour : échec " + e.getMessage());
                // A checksum mismatch arrives as SecurityException and its message is passed on
                // unchanged. Other failures get the download prefix.
                call.reject(e instanceof SecurityException
                    ? e.getMessage() : "Téléchargement impossible : " + e.getMessage());
            }
        }).start();
    }

    // Téléchargé puis posé en attente, sans interface ; l'installation se fait à
    // la prochaine fermeture.
    @PluginMethod
    public void prepareUpdate(PluginCall call) {
        String url = call.getString("url", "");
        String sha = call.getString("sha256", "");
        // Un petit nombre arrive du JSON en Integer, que getLong ne lit pas.
        long code = call.getData().optLong("versionCode", 0L);
        // A missing versionCode reads as 0, so it is rejected along with any version not above
        // SelfUpdate.installed.
        if (!allowed(url, sha) || code <= SelfUpdate.installed(getContext())) {
            call.reject("Mise à jour refusée.");
            return;
        }
        new Thread(() -> {
            try {
                // If this version is already recorded as waiting, nothing is downloaded again and
                // only the state is reported.
                if (SelfUpdate.waiting(getContext()) != code) {
                    download(url, sha);
                    SelfUpdate.markReady(getContext(), code);
                    Journal.log("mise à jour : version " + code
                        + " téléchargée, installée à la prochaine fermeture");
                }
                JSObject out = new JSObject();
                out.put("state", SelfUpdate.silent(getContext()) ? "ready" : "touch");
                call.resolve(out);
            } catch (Exception e) {
                Journal.log("mise à jour : préparation impossible " + e.getMessage());
                call.reject("Téléchargement impossible : " + e.getMessage());
            }
        }).start();
    }

    // Ouvre directement l'autorisation d'installer, pour ne pas la chercher parmi
    // les réglages.
    @PluginMethod
    public void allowSelfUpdate(PluginCall call) {
        JSObject out = new JSObject();
        // permission when the settings screen was opened; allowed when installs are already
        // permitted or the system is below API 26.
        out.put("state", askInstallPermission() ? "permission" : "allowed");
        call.resolve(out);
    }

    /**
     * Returns true only after opening this app's unknown-sources settings screen. Below API 26
     * that per-app permission does not exist, so it returns false.
     */
    private boolean askInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Journal.log("mise à jour : autorisation d'installer demandée");
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(settings);
            return true;
        }
        return false;
    }

    // D'où peut venir un APK, et rien d'autre. Un téléchargement qui n'arriverait
    // pas d'ici ne sera jamais proposé à l'installation.
    private static boolean allowed(String url, String sha) {
        // A null url is parsed as an empty string, which has no scheme or host and so fails every
        // test below.
        Uri uri = Uri.parse(url == null ? "" : url);
        String path = uri.getPath();
        boolean site = "vendor.example".equals(uri.getHost())
            && path != null && path.startsWith("/android/");
        boolean app = "app.vendor.example".equals(uri.getHost())
            && path != null && path.startsWith("/atelier/") && path.endsWith(".apk");
        // https and a lowercase 64-digit hex checksum are both required. An uppercase digest, or
        // an http link to an accepted host, is refused.
        return ("https".equals(uri.getScheme())) && (site || app)
            && sha != null && sha.matches("[0-9a-f]{64}");
    }

    /**
     * Writes into the single file from SelfUpdate.apk, truncating it, so each download replaces
     * the previous one. The file is returned only if its SHA-256 matches.
     */
    private File download(String url, String sha256) throws Exception {
        File dir = SelfUpdate.dir(getContext());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("dossier indisponible");
        }
        File target = SelfUpdate.apk(getContext());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Redirects are not followed. A 301 or 302 fails below with serveur and its code instead
        // of reaching another host.
        conn.setInstanceFollowRedirects(false);
        if (conn.getResponseCode() != 200) throw new IllegalStateException("serveur " + conn.getResponseCode());
        // -1 when the server sends no length, and that value is then sent as total in every
        // progress event.
        long total = conn.getContentLength();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            long done = 0, told = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                done += n;
                // On n'informe la page que tous les 256 Kio environ.
                if (done - told > 256 * 1024) {
                    // With 64 KiB reads, done is 262144 after four full reads, which is not above
                    // the threshold. The first event comes after the fifth, at 327680.
                    told = done;
                    JSObject progress = new JSObject();
                    progress.put("done", done);
                    progress.put("total", total);
                    notifyListeners("updateProgress", progress);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving the 64-character
        // form that allowed requires, so equals compares them directly.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(sha256)) {
            SelfUpdate.forget(getContext());
            Journal.log("mise à jour : empreinte différente, fichier écarté");
            throw new SecurityException("Fichier abîmé pendant le téléchargement : réessayez.");
        }
        return target;
    }

    private DocumentFile folder(String uri) {
        if (uri == null) return null;
        DocumentFile dir = DocumentFile.fromTreeUri(getContext(), Uri.parse(uri));
        // A tree URI that resolves to a file or to nothing gives null, and callers treat both as a
        // missing folder.
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /**
     * Result shape shared by the picker, list, mkdir and write. uri is the string callers pass
     * back, and name can be null if the provider gives none.
     */
    private static JSObject entry(DocumentFile f) {
        JSObject o = new JSObject();
        o.put("uri", f.getUri().toString());
        o.put("name", f.getName());
        o.put("dir", f.isDirectory());
        return o;
    }

    private void writeBytes(Uri uri, byte[] bytes) throws Exception {
        // Mode wt opens for writing and truncates, so shorter new content leaves none of the old
        // bytes behind.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IllegalStateException("flux indisponible");
            out.write(bytes);
        }
    }

    /**
     * The whole file is held in memory before read Base64-encodes it.
     */
    private byte[] readBytes(Uri uri) throws Exception {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("flux indisponible");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toByteArray();
        }
    }
}
