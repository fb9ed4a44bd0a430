package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings from the title and from the game, its help, the shop notice, the BGM volume and a user variable that play uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    @Test
    public void aUserVariableSetAtTheTitleIsKeptAndReadByTheScenario() throws Exception {
        // The server's shop notice: the title shows it, a tap opens its page, Settings can hide it.
        server.ccodeResult = "00000,<b>新作のお知らせ</b>,http://shop.example/new";
        String screen = openTitle();
        assertTrue(screen, screen.contains("新作のお知らせ"));
        d.run("tap 新作のお知らせ");
        assertTrue(d.outside.toString(), d.outside.get(d.outside.size() - 1).getDataString().equals("http://shop.example/new"));
        d.run("menu Settings");
        screen = d.waitFor("SettingsCloseIv", 3000);
        for (String row : new String[] {"\n    画質\n", "ショップ情報", "画像: 画面に合わせる", "メモリ不足メッセージ", "[データ削除]", "[バージョンアップ]", "[セーブデータのバックアップ]"}) {
            assertTrue(row + "\n" + screen, screen.contains(row));
        }
        d.run("tap 語り: あり");
        d.run("tap 語り: なし");
        d.run("tap ショップ情報: 表示する");
        d.run("tap ショップ情報: 表示しない");
        d.run("slide BGM 2");
        screen = d.screen();
        assertTrue(screen, screen.contains("[sound playing] port 3 bm/titleBgm volume 0.20"));
        // Its help closes it, which keeps the setting as the close button does.
        d.run("tap SettingsHelpIv");
        screen = d.waitFor("HelpCloseIv", 3000);
        assertTrue(screen, screen.contains("・保存先 /"));
        assertFalse(screen, screen.contains("%s"));
        d.run("tap HelpCloseIv");

        // Leave to the library and open the title again: the setting is kept.
        titleToLibrary();
        d.run("tap GameListRL");
        screen = tapUntil(d, "TOUCH START");
        assertFalse(screen, screen.contains("新作のお知らせ"));
        screen = newGame();
        assertTrue(screen, screen.contains("[sound playing] port 3 bm/bgm01 volume 0.20"));
        d.run("menu Settings");
        screen = d.waitFor("SettingsCloseIv", 3000);
        assertTrue(screen, screen.contains("- 語り: なし"));
        for (String row : new String[] {"\n    画質\n", "ショップ情報", "画像: 画面に合わせる", "メモリ不足メッセージ", "[データ削除]", "[バージョンアップ]"}) {
            assertFalse(row + "\n" + screen, screen.contains(row));
        }
        d.run("tap SettingsCloseIv");

        // The scenario's [if exp="sf.voice == 1"] now skips the narrator's line.
        tapUntil(d, "- 左の道");
        d.run("tap 左の道");
        tapUntil(d, "左の道を通ってきました。");
        d.run("menu テキスト履歴");
        screen = d.waitFor("TextHistoryCloseIv", 3000);
        assertTrue(screen, screen.contains("寄り道をしました。"));
        assertFalse(screen, screen.contains("語り手"));
    }
}
