package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's licence check (ExternalAuthActivity) for a title sold through a store: always refused here. */
@RunWith(RobolectricTestRunner.class)
public class StoreAuthTest extends AppRun {

    @Test
    public void theStoreTitleIsRefusedAndCloseEndsTheApp() throws Exception {
        d.run("link");
        toTitle(d);
        String screen = openStoreTitle("");
        assertTrue(screen, screen.contains("== jp.quadavex.ind.ExternalAuthActivity"));
        assertTrue(screen, screen.contains("エラーコード:dloe10001"));
        assertTrue(server.log.toString(), server.log.contains("auth test02,pass01"));
        d.run("tap Close");
        screen = d.waitFor("home screen", 5000);
        assertTrue(screen, screen.startsWith("== (home screen: no activity of the app)"));
        // No argument lets it past: offline play (auth=FALSE) is refused the same way.
        screen = openStoreTitle("&auth=FALSE");
        assertTrue(screen, screen.contains("認証失敗!"));
        assertFalse(screen, screen.contains("TOUCH START"));
    }
}
