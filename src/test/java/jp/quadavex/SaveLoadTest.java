/*
 * Plays the test title up to its first choice, then goes back to the title and opens Load. Slot
 * #1, written by the scenario's save tag, shows a date and the last text shown. Tapping the slot
 * resumes at the choice with its question and both paths.
 */
package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scenario's [save] tag, then Load from the title resuming where the save was. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends AppRun {

    @Test
    public void loadingTheSlotThatSaveTagWroteResumesAtTheChoice() throws Exception {
        openTitle();
        newGame();
        String screen = tapUntil(d, "- 左の道");
        assertTrue(screen, screen.contains("- 左の道"));

        gameToTitle();
        screen = titleLoadList();
        // The date sits on the indented line under #1; only its first two characters are pinned.
        assertTrue(screen, screen.contains("- #1\n      - 20"));
        assertTrue(screen, screen.contains("効果音が鳴りました。"));
        d.run("tap #1");
        screen = d.waitFor("- 左の道", 20000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameMainActivity"));
        assertTrue(screen, screen.contains("[game text 0] どちらの道へ進みますか？"));
        assertTrue(screen, screen.contains("- 右の道"));
    }
}
