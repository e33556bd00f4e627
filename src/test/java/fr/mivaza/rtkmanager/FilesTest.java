package fr.mivaza.rtkmanager;

import static fr.mivaza.rtkmanager.Page.error;
import static fr.mivaza.rtkmanager.Page.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import stubs.FolderDocuments;

/** RtkFiles sur un dossier choisi, derrière le fournisseur de documents qui tient lieu du téléphone. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private Uri tree;
    private Page page;
    private Intent asked;

    @Before
    public void start() throws Exception {
        page = new Page();
        folder = tmp.newFolder("terrain");
        tree = FolderDocuments.install(page.activity, folder);
    }

    @After
    public void end() { page.app.pause().stop().destroy(); }

    private static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

    /** Le sélecteur ouvert par l'appel, puis la réponse de l'utilisateur. */
    private JSONObject pick(String method, String options, int result, Uri answer, String action) {
        String id = page.send("RtkFiles", method, options);
        ShadowActivity a = shadowOf(page.activity);
        page.until(5000, () -> a.peekNextStartedActivityForResult() != null);
        asked = a.getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        a.receiveResult(asked, result, answer == null ? null : new Intent().setData(answer));
        return page.next(id, 5000);
    }

    @Test
    public void pickFolderKeepsTheGrant() throws Exception {
        JSONObject dir = ok(pick("pickFolder", "{}", Activity.RESULT_OK, tree, Intent.ACTION_OPEN_DOCUMENT_TREE));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        assertEquals(grants, asked.getFlags() & grants);
        assertEquals("terrain", dir.getString("name"));
        assertTrue(dir.getBoolean("dir"));
        assertEquals(tree, page.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Aucun dossier choisi.", error(pick("pickFolder", "{}", Activity.RESULT_CANCELED, null, Intent.ACTION_OPEN_DOCUMENT_TREE)));
    }

    @Test
    public void mkdirWriteListAndRead() throws Exception {
        String root = "\"" + tree + "\"";
        assertEquals("Dossier « releves » introuvable.", error(page.call("RtkFiles", "mkdir", "{\"parent\":" + root + ",\"name\":\"releves\"}")));
        JSONObject sub = ok(page.call("RtkFiles", "mkdir", "{\"parent\":" + root + ",\"name\":\"releves\",\"create\":true}"));
        assertTrue(new File(folder, "releves").isDirectory());
        assertEquals(sub.toString(), ok(page.call("RtkFiles", "mkdir", "{\"parent\":" + root + ",\"name\":\"releves\"}")).toString());

        String parent = "\"" + sub.getString("uri") + "\"";
        ok(page.call("RtkFiles", "write", "{\"parent\":" + parent + ",\"name\":\"point.csv\",\"data\":\"" + b64("longue ligne") + "\"}"));
        JSONObject f = ok(page.call("RtkFiles", "write", "{\"parent\":" + parent + ",\"name\":\"point.csv\",\"data\":\"" + b64("court") + "\"}"));
        assertArrayEquals("court".getBytes(), Files.readAllBytes(new File(folder, "releves/point.csv").toPath()));
        assertTrue(error(page.call("RtkFiles", "write", "{\"parent\":" + parent + ",\"name\":\"x\",\"data\":\"A\"}"))
            .startsWith("Écriture de « x » impossible"));

        JSONArray entries = ok(page.call("RtkFiles", "list", "{\"uri\":" + root + "}")).getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("releves", entries.getJSONObject(0).getString("name"));
        entries = ok(page.call("RtkFiles", "list", "{\"uri\":" + parent + "}")).getJSONArray("entries");
        assertEquals(2, entries.length());
        String missing = DocumentsContract.buildDocumentUriUsingTree(tree, "./absent").toString();
        assertEquals("Dossier introuvable.", error(page.call("RtkFiles", "list", "{\"uri\":\"" + missing + "\"}")));

        assertEquals(b64("court"), ok(page.call("RtkFiles", "read", "{\"uri\":\"" + f.getString("uri") + "\"}")).getString("data"));
        assertEquals(b64("court"), ok(page.call("RtkFiles", "read", "{\"parent\":" + parent + ",\"name\":\"point.csv\"}")).getString("data"));
        assertEquals("Lecture impossible : fichier introuvable",
            error(page.call("RtkFiles", "read", "{\"parent\":" + parent + ",\"name\":\"absent.csv\"}")));
    }

    @Test
    public void saveFileWritesWhereTheUserChose() throws Exception {
        Uri doc = DocumentsContract.createDocument(page.activity.getContentResolver(),
            DocumentsContract.buildDocumentUriUsingTree(tree, "."), "text/csv", "export.csv");
        String options = "{\"name\":\"export.csv\",\"mime\":\"text/csv\",\"data\":\"" + b64("a;b") + "\"}";
        assertTrue(ok(pick("saveFile", options, Activity.RESULT_OK, doc, Intent.ACTION_CREATE_DOCUMENT)).getBoolean("saved"));
        assertEquals("export.csv", asked.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/csv", asked.getType());
        assertArrayEquals("a;b".getBytes(), Files.readAllBytes(new File(folder, "export.csv").toPath()));
        assertFalse(ok(pick("saveFile", options, Activity.RESULT_CANCELED, null, Intent.ACTION_CREATE_DOCUMENT)).getBoolean("saved"));
    }
}
