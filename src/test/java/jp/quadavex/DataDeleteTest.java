package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saves' backup and restore; data delete of the images, which play downloads again; re-initialise. */
@RunWith(RobolectricTestRunner.class)
public class DataDeleteTest extends AppRun {

    @Test
    public void theSavesBackupAndTheImagesBoxWhichPlayDownloadsAgain() throws Exception {
        openTitle();
        newGame();
        tapUntil(d, "- 左の道");
        gameToTitle();
        // The game saves as it closes (autosave): a delete run at once would race it.
        d.settle(3000);

        d.run("menu Settings");
        d.run("tap セーブデータのバックアップ");
        d.waitFor("[バックアップ]", 3000);
        d.run("tap バックアップ");

        // The save deleted from the load list, then brought back by the backup.
        titleLoadList();
        d.run("longtap #1");
        d.waitFor("#1を削除しますか？", 3000);
        d.run("tap Yes");
        String screen = d.waitFor("SaveLoadGridview", 5000);
        assertTrue(screen, screen.contains("- #1\n      - ----/--/-- --:--\n      - NO DATA"));
        d.run("tap SaveLoadCloseIv");
        d.run("menu Settings");
        d.run("tap セーブデータのバックアップ");
        d.waitFor("[復元]", 3000);
        d.run("tap 復元");
        screen = titleLoadList();
        assertTrue(screen, screen.contains("- #1\n      - 20"));
        d.run("tap SaveLoadCloseIv");

        d.run("menu Settings");
        d.run("tap データ削除");
        d.waitFor("DcExecBtn", 3000);
        d.run("tap 画像データ");
        d.run("tap 削除実行");
        d.settle(4000);

        // The images come from the server again (those the engine still holds in memory need not), the sound does not.
        int seen = server.log.size();
        newGame();
        tapUntil(d, "- 左の道");
        String after = String.join("\n", server.log.subList(seen, server.log.size()));
        assertTrue(after, after.contains("bi:bg01") || after.contains("fi:chara01"));
        assertFalse(after, after.contains("bm:bgm01"));
        assertFalse(after, after.contains("scenarioDL.php"));

        // Re-initialise: the title is opened again from its server.
        gameToTitle();
        d.settle(3000);
        int inis = requests("infoDL.php title.ini");
        d.run("menu Settings");
        d.run("tap データ削除");
        d.waitFor("DcExecBtn", 3000);
        d.run("tap 初期化（タイトルを再取得）");
        d.run("tap 削除実行");
        String screen2 = tapUntil(d, "== " + TITLE);
        assertTrue(screen2, screen2.contains("== " + TITLE));
        assertTrue(server.log.toString(), requests("infoDL.php title.ini") > inis);
    }
}
