/*
 * Checks that Back during play offers a suspend-save and returns to the library. After the title
 * is reopened from the library, its Continue then restores the left game, both its text and its
 * images.
 */
package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back in the game saves the continue slot and leaves; the title's Continue resumes there. */
@RunWith(RobolectricTestRunner.class)
public class ContinueTest extends AppRun {

    @Test
    public void continueResumesWhereTheGameWasLeft() throws Exception {
        openTitle();
        newGame();
        d.run("back");
        // Back in the game asks first rather than leaving at once.
        String screen = d.waitFor("中断セーブして戻る", 3000);
        assertTrue(screen, screen.contains("ゲームを中断してゲーム一覧に戻りますか？"));
        d.run("tap 中断セーブして戻る");
        screen = d.waitFor("GameListRL", 5000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameListActivity"));

        d.run("tap GameListRL");
        // The library row reopens the title through its start scenario, so the screen is tapped
        // until the touch prompt shows.
        screen = tapUntil(d, "TOUCH START");
        assertTrue(screen, screen.contains("== " + TITLE));
        d.run("tap TitleMenuFpStart");
        d.run("tap つづきから");
        screen = d.waitFor("[game text 0] テストゲームへようこそ。", 20000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameMainActivity"));
        // The image layers are checked too, so the restore covers the screen state and not just
        // the text.
        assertTrue(screen, screen.contains("[game images] base=bg01 0=chara01"));
    }
}
