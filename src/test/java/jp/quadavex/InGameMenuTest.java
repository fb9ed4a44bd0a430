package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-game options menu: the text history, and saving to a slot. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest extends AppRun {

    @Test
    public void textHistoryAndSaveWithItsOverwriteQuestion() throws Exception {
        openTitle();
        String screen = newGame();
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));

        d.run("menu テキスト履歴");
        screen = d.waitFor("TextHistoryCloseIv", 3000);
        assertTrue(screen, screen.contains("テキスト履歴\n    ×\n    テストゲームを準備しました。\n    テストゲームへようこそ。"));
        d.run("tap TextHistoryCloseIv");

        d.run("menu Save");
        d.waitFor("SaveLoadGridview", 3000);
        d.run("tap #1");
        screen = d.waitFor("[toast] #1 Saved.", 3000);
        assertTrue(screen, screen.contains("[toast] #1 Saved."));

        d.run("menu Save");
        d.waitFor("SaveLoadGridview", 3000);
        d.run("tap #1");
        screen = d.waitFor("セーブデータを上書きしますか？", 3000);
        assertTrue(screen, screen.contains("セーブデータを上書きしますか？"));
    }
}
