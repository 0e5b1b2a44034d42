/*
 * Starts a Central without a licence over a fresh folder and follows the Reindex Store link of its
 * store page. It checks that the link leads to a confirmation form under the Central's panels
 * rather than to a reindex.
 */
package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Reindex Store command of the Central's store page, on a Central started without a licence
 * over its default store.
 */
public class StationCentralStoreReindexTest
{
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static StationProcess s_station;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        s_station = StationProcess.startCentral(s_folder.newFolder("central"));
    }

    @AfterClass
    public static void stopCentral() throws Exception
    {
        if (s_station != null)
        {
            s_station.stop();
        }
    }

    @Test
    public void storePageReindexLinkAsksBeforeReindexing() throws Exception
    {
        Client client = new Client();
        String storeUrl = s_station.url("/pages/central/store.page");
        String store = client.get(storeUrl).text();
        // The href is taken from the page, not hard-coded, and resolved against the store page's
        // URL, so a relative link still works.
        Matcher link = Pattern.compile("<A href=\"([^\"]*)\">Reindex Store</A>").matcher(store);
        assertTrue(store, link.find());
        Response page = client.get(new URL(new URL(storeUrl), link.group(1)).toString());
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("Are you sure you want to reindex the Store now?"));
        // The form posts back to storeReindex.page with a hidden confirm=Yes; the test never
        // submits it, so the store is not reindexed.
        assertTrue(text, text.contains("<FORM name=\"Confirm\" method=\"POST\" action=\"storeReindex.page\">"));
        assertTrue(text, text.contains("<INPUT type=\"hidden\" name=\"confirm\" value=\"Yes\">"));
        assertTrue(text, text.contains("Apollo Central"));
    }
}
