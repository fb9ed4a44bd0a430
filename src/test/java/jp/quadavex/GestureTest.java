/*
 * Plays the game screen's flings in order. Left asks for skip, which is refused on unread text.
 * Down quick-saves to the next slot each time. Right starts auto mode, which reaches the choice by
 * itself. The load list then shows the two quick saves and an empty third slot, and loading the
 * first returns to the opening text.
 */
package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's flings: skip refused on unread text, quick saves in turn, auto mode; a quick save loaded. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest extends AppRun {

    @Test
    public void flingsQuickSaveInTurnAutoPlaysAndTheQuickSaveLoads() throws Exception {
        openTitle();
        newGame();
        d.run("fling left");
        String screen = d.waitFor("[toast]", 3000);
        // The first text has not been read before, so the skip is refused with a toast.
        assertTrue(screen, screen.contains("[toast] 未読のテキストはスキップできません"));
        // The skip mode indicator must not appear either.
        assertFalse(screen, screen.contains("Skip"));

        d.run("fling down");
        screen = d.waitFor("[toast] QuickSave#1", 3000);
        assertTrue(screen, screen.contains("[toast] QuickSave#1"));
        // Advancing one text makes the second quick save hold a later point than the first.
        d.run("tap GameMainFrameLayout");
        d.waitFor("効果音が鳴りました。", 5000);
        // A second fling down writes QuickSave#2 rather than overwriting #1.
        d.run("fling down");
        screen = d.waitFor("[toast] QuickSave#2", 3000);
        assertTrue(screen, screen.contains("[toast] QuickSave#2"));

        // Auto mode reaches the choice with no tap.
        d.run("fling right");
        screen = d.waitFor("- 左の道", 20000);
        assertTrue(screen, screen.contains("Auto"));
        assertTrue(screen, screen.contains("- 左の道"));

        d.run("menu Load");
        screen = d.waitFor("SaveLoadGridview", 3000);
        // "20" is the start of the saved year, so the slot has a date rather than the empty
        // placeholder.
        assertTrue(screen, screen.contains("- QuickSave#1\n      - 20"));
        assertTrue(screen, screen.contains("- QuickSave#2\n      - 20"));
        assertTrue(screen, screen.contains("- QuickSave#3\n      - ----/--/-- --:--\n      - NO DATA"));
        // An empty slot loads nothing: the list stays.
        d.run("tap QuickSave#3");
        // The wait only pauses for a second; the check is that the list is still on screen.
        screen = d.waitFor("- 右の道", 1000);
        assertTrue(screen, screen.contains("SaveLoadGridview"));
        d.run("tap QuickSave#1");
        screen = d.waitFor("[game text 0] テストゲームへようこそ。", 20000);
        // The trailing newline makes the opening line the whole text shown.
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。\n"));
        // The choice reached in auto mode is gone after the load.
        assertFalse(screen, screen.contains("- 左の道"));
    }
}
