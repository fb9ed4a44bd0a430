/*
 * Walks the library from a fresh start. The first icon launch, after the permission grant and the
 * agreement, shows the empty list. One title opened from a link and one from the store then fill
 * it. The test then checks the long-press menu, both sort orders, the delete box that needs its
 * tick, About, and Back out to the home screen. Each step waits for a view name or a text in the
 * screen dump before asserting on it.
 */
package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library of opened titles: listed, sorted, deleted with the tick, About, Back. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppRun {

    @Test
    public void titlesAreListedSortedDeletedWithTheTickAndBackEndsTheApp() throws Exception {
        d.run("icon");
        d.run("grant");
        d.run("tap 同意する");
        String screen = d.waitFor("ゲームがありません", 5000);
        assertTrue(screen, screen.contains("登録されているゲームはありません。"));
        d.run("tap Close");
        // startsWith pins that the dump's heading is the home screen, not merely that the words
        // appear somewhere in it.
        assertTrue(d.waitFor("home screen", 3000).startsWith("== (home screen"));

        d.run("link");
        tapUntil(d, "TOUCH START");
        d.settle(1000);
        openStoreTitle("");
        d.run("tap Close");
        d.waitFor("home screen", 5000);
        d.settle(1000);
        d.run("icon");
        screen = d.waitFor("GameListRowBtnDelete", 5000);
        assertTrue(screen, screen.contains("- テストゲーム"));
        assertTrue(screen, screen.contains("- ストアのゲーム"));
        // A long press on a row opens the options menu and starts no title.
        d.run("longtap テストゲーム");
        d.settle(2000);
        screen = d.waitFor("最終プレイ日順に並べる", 3000);
        // The dump begins with the front activity, so this shows the long press left the list in
        // front instead of starting the title.
        assertTrue(screen, screen.startsWith("== jp.quadavex.cmn.activity.GameListActivity"));
        assertTrue(screen, screen.contains("最終プレイ日順に並べる"));
        d.run("back");
        // The test title played again, from its link.
        d.settle(1000);
        d.run("link");
        screen = tapUntil(d, "TOUCH START");
        assertTrue(screen, screen.contains("== " + TITLE));
        titleToLibrary();

        // Each sort lists the newest first: installed last, played last.
        d.run("menu インストール日順に並べる");
        d.settle(1500);
        screen = d.waitFor("GameListRowBtnDelete", 5000);
        // Position in the dump is list order: the store title, installed after the test title,
        // must come first under install date.
        assertTrue(screen, screen.indexOf("- ストアのゲーム") < screen.indexOf("- テストゲーム"));
        d.run("menu 最終プレイ日順に並べる");
        d.settle(1500);
        screen = d.waitFor("GameListRowBtnDelete", 5000);
        // Playing the test title again just before moved it ahead of the store title under
        // last-played order.
        assertTrue(screen, screen.indexOf("- テストゲーム") < screen.indexOf("- ストアのゲーム"));

        // Delete asks with a box; without the tick nothing goes. The store title is listed first again.
        d.run("menu インストール日順に並べる");
        d.settle(1500);
        d.run("tap 削除");
        screen = d.waitFor("GliGameDeleteCb", 3000);
        assertTrue(screen, screen.contains("ストアのゲーム"));
        d.run("tap 削除する");
        screen = d.waitFor("GameListRowBtnDelete", 5000);
        // Confirming with the box unticked leaves the store title listed.
        assertTrue(screen, screen.contains("- ストアのゲーム"));
        d.run("tap 削除");
        d.waitFor("GliGameDeleteCb", 3000);
        // Ticking the box first is what lets the confirm remove the store title while the test
        // title stays.
        d.run("tap GliGameDeleteCb");
        d.run("tap 削除する");
        d.settle(2000);
        screen = d.waitFor("GameListRowBtnDelete", 5000);
        assertFalse(screen, screen.contains("ストアのゲーム"));
        assertTrue(screen, screen.contains("- テストゲーム"));

        d.run("menu Infomation");
        screen = d.waitFor("AboutBtn", 3000);
        assertTrue(screen, screen.contains("(image AboutTitleIv"));
        assertTrue(screen, screen.contains("ノベルプレイヤー 1.0.0"));
        d.run("tap AboutBtn");
        d.run("back");
        screen = d.waitFor("home screen", 3000);
        // Back from the library leaves no activity of the app in front.
        assertTrue(screen, screen.startsWith("== (home screen: no activity of the app)"));
    }
}
