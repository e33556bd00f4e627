package fr.mivaza.rtkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le démarrage : MainActivity, le vrai pont Capacitor et ses quatre plugins. Lancé seul, il montre une réponse. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsTheBridgeWithTheFourPlugins() {
        Page page = new Page();
        for (String p : new String[]{"RtkGnss", "RtkFiles", "RtkBox", "RtkSupport"})
            assertNotNull(p, page.activity.getBridge().getPlugin(p));
        JSONObject r = page.call("RtkSupport", "network", "{}");
        System.out.println("RtkSupport.network -> " + r);
        assertTrue(r.optBoolean("success"));
        assertEquals("mobile", r.optJSONObject("data").optString("kind"));
    }
}
