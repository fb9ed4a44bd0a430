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
        // A fresh start with the store title: its one-line init scenario reaches the licence check.
        d.start(link("webstore.js.deploy.shop-auth.example", ""));
        d.run("grant");
        d.run("tap 同意する");
        // The swipe help is read for a while before it is tapped away, as a person would.
        d.waitFor("swipe_help", 20000);
        d.settle(3000);
        String screen = tapUntil(d, "認証失敗!");
        assertTrue(screen, screen.contains("== jp.quadavex.ind.ExternalAuthActivity"));
        assertTrue(screen, screen.contains("エラーコード:dloe10001"));
        assertTrue(server.log.toString(), server.log.contains("auth test02,pass01"));
        d.run("tap Close");
        screen = d.waitFor("home screen", 5000);
        assertTrue(screen, screen.startsWith("== (home screen: no activity of the app)"));
        // After the test title was played and left for the library, the refusal still ends the app.
        d.run("link");
        tapUntil(d, "== " + TITLE);
        titleToLibrary();
        openStoreTitle("");
        d.run("tap Close");
        screen = d.waitFor("home screen", 5000);
        assertTrue(screen, screen.startsWith("== (home screen: no activity of the app)"));
        // No argument lets it past: offline play (auth=FALSE) is refused the same way.
        screen = openStoreTitle("&auth=FALSE");
        assertTrue(screen, screen.contains("認証失敗!"));
        assertFalse(screen, screen.contains("TOUCH START"));
    }
}
