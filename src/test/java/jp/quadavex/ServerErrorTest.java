package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server refusing a title's first start. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest extends AppRun {

    /** The first start of a title asks the server for its checksum before anything else; a refusal ends there. */
    @Test
    public void serverErrorCodesShowTheErrorScreen() throws Exception {
        String[][] cases = { { "00002", "Your Machine Not Target" }, { "99999", "Network Error / Server Error" } };
        for (String[] c : cases) {
            server.ccodeResult = c[0];
            d.run("link");
            if (c == cases[0]) {
                d.run("grant");
                d.run("tap 同意する");
            }
            String screen = d.waitFor("errorcode=", 20000);
            assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.ErrorViewActivity"));
            assertTrue(screen, screen.contains(c[1] + "\n    errorcode=" + c[0]));
            d.run("tap Close");
        }
        assertEquals(0, requests("infoDL.php"));
        // A title the server does not hold.
        server.ccodeResult = "00000";
        d.start(link(server.link("testgame").substring("quadavex://open?".length()).replace("titleid=test01", "titleid=other99")));
        String screen = d.waitFor("errorcode=", 20000);
        assertTrue(screen, screen.contains("Auth Failure\n    errorcode=10001"));
    }
}
