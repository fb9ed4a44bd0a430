/*
 * Drives the in-game options menu on a new game. The first test opens the text history and help,
 * then saves to slot #1. A second tap on #1 asks before overwriting, and a long press deletes
 * after asking, with No keeping the save. The second test hides the text and brings it back with a
 * fling up. It rotates the screen and leaves to the title. Each step waits for its screen before
 * the next tap, as the dialogs open asynchronously.
 */
package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-game options menu: the text history, help, saving to a slot and deleting it, the game-operation dialog. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest extends AppRun {

    @Test
    public void textHistoryAndSaveWithItsOverwriteQuestion() throws Exception {
        openTitle();
        String screen = newGame();
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));

        d.run("menu テキスト履歴");
        screen = d.waitFor("TextHistoryCloseIv", 3000);
        // The history lists earlier text before the current line, oldest first, after the title
        // and the close mark "×".
        assertTrue(screen, screen.contains("テキスト履歴\n    ×\n    テストゲームを準備しました。\n    テストゲームへようこそ。"));
        d.run("tap TextHistoryCloseIv");
        d.run("menu Help");
        screen = d.waitFor("HelpCloseIv", 3000);
        assertTrue(screen, screen.contains("■基本操作"));
        d.run("tap HelpCloseIv");

        d.run("menu Save");
        d.waitFor("SaveLoadGridview", 3000);
        // Slot #1 is empty, so a tap saves at once with no question.
        d.run("tap #1");
        screen = d.waitFor("[toast] #1 Saved.", 3000);
        assertTrue(screen, screen.contains("[toast] #1 Saved."));

        d.run("menu Save");
        d.waitFor("SaveLoadGridview", 3000);
        // The same slot now holds data, so the tap asks before overwriting.
        d.run("tap #1");
        screen = d.waitFor("セーブデータを上書きしますか？", 3000);
        assertTrue(screen, screen.contains("セーブデータを上書きしますか？"));
        // CANCEL leaves the save from above in place.
        d.run("tap CANCEL");

        // A long press deletes a used slot, after asking; No keeps it.
        d.run("menu Save");
        d.waitFor("SaveLoadGridview", 3000);
        d.run("longtap #1");
        screen = d.waitFor("#1を削除しますか？", 3000);
        assertTrue(screen, screen.contains("#1を削除しますか？"));
        d.run("tap No");
        screen = d.waitFor("SaveLoadGridview", 3000);
        // The date prefix "20" shows the slot still holds the save after No.
        assertTrue(screen, screen.contains("- #1\n      - 20"));
        d.run("longtap #1");
        d.waitFor("#1を削除しますか？", 3000);
        d.run("tap Yes");
        screen = d.waitFor("SaveLoadGridview", 3000);
        // After Yes the slot shows the empty placeholder again.
        assertTrue(screen, screen.contains("- #1\n      - ----/--/-- --:--\n      - NO DATA"));
    }

    /** The game-operation dialog: hide the text and show it again, rotate, and leave to the title. */
    @Test
    public void gameOperationHidesTheTextRotatesAndLeavesToTheTitle() throws Exception {
        openTitle();
        newGame();
        d.run("menu ゲーム操作");
        d.waitFor("GameOpeHideTextBtn", 3000);
        d.run("tap テキストを隠す");
        String screen = d.waitFor("[game text hidden]", 3000);
        assertTrue(screen, screen.contains("[game text hidden]"));
        // A fling up shows the hidden text again, still at the same line.
        d.run("fling up");
        screen = d.waitFor("[game text 0]", 3000);
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));

        d.run("menu ゲーム操作");
        d.waitFor("GameOpeRotateBtn", 3000);
        d.run("tap 画面回転");
        screen = d.waitFor("[orientation] portrait", 5000);
        assertTrue(screen, screen.contains("[orientation] portrait"));
        // Rotation recreates the game screen, so the text is waited for again. The activity must
        // still be the game one, showing the same line, so play survived the rotation.
        screen = d.waitFor("[game text 0] テストゲームへようこそ。", 10000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameMainActivity"));
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));

        // The game-operation dialog's Title button must end on the title menu.
        screen = gameToTitle();
        assertTrue(screen, screen.contains("== " + TITLE));
    }
}
