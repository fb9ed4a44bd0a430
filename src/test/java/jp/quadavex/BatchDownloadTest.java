package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The batch download from the title's options, play afterwards without the server's files, and its kept resume point. */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest extends AppRun {

    @Test
    public void everythingIsFetchedOnceAndPlayAsksForNothingMore() throws Exception {
        openTitle();
        d.run("menu 一括ダウンロード");
        String screen = d.waitFor("[すべて]", 3000);
        assertTrue(screen, screen.contains("[シナリオのみ]"));
        d.run("tap すべて");
        screen = d.waitFor("[Completed]", 20000);
        assertTrue(screen, screen.contains("(progress 15/15)"));
        assertTrue(screen, screen.contains(" 15 /  15"));
        // Every media file of the title in one batch, and every scenario piece.
        assertTrue(server.log.toString(), server.log.contains("partsDL2.php fi:chara01,bi:bg01,bm:bgm01,se:se01,bm:title_bgm,bi:cg01,bi:title01"));
        assertEquals(8, requests("scenarioDL.php"));
        d.run("tap BatchDownloadCloseBtn");

        int seen = server.log.size();
        newGame();
        tapUntil(d, "- 左の道");
        d.run("tap 左の道");
        tapUntil(d, "== " + TITLE);
        List<String> after = new ArrayList<>(server.log.subList(seen, server.log.size()));
        for (String request : after) assertTrue(after.toString(), request.startsWith("ccode.php"));

        // A second batch download resumes from the kept point, the end: it fetches no file again.
        seen = server.log.size();
        d.waitFor("TOUCH START", 5000);
        d.run("menu 一括ダウンロード");
        d.run("tap すべて");
        screen = d.waitFor("[Completed]", 20000);
        assertTrue(screen, screen.contains("[Completed]"));
        String again = String.join("\n", server.log.subList(seen, server.log.size()));
        assertTrue(again, !again.contains("partsDL") && !again.contains("scenarioDL"));
    }

    /** Stopped half-way, it starts again where it stopped; with the box ticked it ends the app when done. */
    @Test
    public void aStoppedBatchResumesWhereItStoppedAndTheBoxEndsTheApp() throws Exception {
        openTitle();
        server.delay = 700;
        d.run("menu 一括ダウンロード");
        d.run("tap すべて");
        for (int i = 0; i < 200 && requests("scenarioDL.php") < 3; i++) d.settle(100);
        d.run("tap 中止");
        d.settle(2000);
        int first = requests("scenarioDL.php");
        assertTrue(server.log.toString(), first >= 3 && first < 8);

        d.run("menu 一括ダウンロード");
        d.run("tap すべて");
        d.waitFor("BatchDownloadCb", 5000);
        d.run("tap BatchDownloadCb");
        String screen = d.waitFor("home screen", 30000);
        assertTrue(screen, screen.startsWith("== (home screen: no activity of the app)"));
        // The pieces fetched before the stop, less the one it was on, are not fetched again.
        assertTrue(server.log.toString(), requests("scenarioDL.php") <= 9);
        assertTrue(server.log.toString(), requests("partsDL2.php") == 1);
    }
}
