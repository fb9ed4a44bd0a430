package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing the test title from its title menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppRun {

    @Before
    public void openTheTitle() throws Exception {
        openTitle();
    }

    private String tapUntil(String text) throws Exception {
        String screen = tapUntil(d, text);
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    @Test
    public void startPlaysTheChosenBranchAndReturnsToTheTitle() throws Exception {
        String screen = newGame();
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));
        assertTrue(screen, screen.contains("[game images] base=bg01 0=chara01"));
        // The BGM played again during its fade-out starts at the set level, not the faded one.
        assertTrue(screen, screen.contains("[sound playing] port 3 bm/bgm01 volume 0.50"));
        screen = tapUntil("- 左の道");
        d.run("tap 左の道");
        // The condition reads a variable that an eval set from a comparison.
        screen = tapUntil("左の道を通ってきました。");
        assertTrue(screen, !screen.contains("右の道を通ってきました"));
        screen = tapUntil("一枚絵を見つけました。");
        assertTrue(screen, screen.contains("base=cg01"));
        tapUntil("== " + TITLE);

        // The CG and the scene are unlocked in their lists.
        d.waitFor("TOUCH START", 5000);
        d.run("menu CG");
        screen = d.waitFor("CgListGridview", 5000);
        assertTrue(screen, screen.contains("(image CgListItemIv 100x75)"));
        d.run("back");
        d.waitFor("TOUCH START", 5000);
        d.run("menu 回想");
        screen = d.waitFor("SceneListCloseIv", 5000);
        assertTrue(screen, screen.contains("思い出の場面"));
        d.run("back");

        // A second run: the other branch and its condition.
        d.waitFor("TOUCH START", 5000);
        newGame();
        tapUntil("- 右の道");
        d.run("tap 右の道");
        screen = tapUntil("右の道を通ってきました。");
        assertTrue(screen, !screen.contains("左の道を通ってきました"));
        tapUntil("== " + TITLE);

        // A third: the text read before now skips.
        d.waitFor("TOUCH START", 5000);
        newGame();
        d.run("fling left");
        screen = d.waitFor("- 右の道", 10000);
        assertTrue(screen, screen.contains("Skip"));
        assertTrue(screen, screen.contains("- 右の道"));
    }

    /** The title's Load button reaches the save/load list through the app's message receiver. */
    @Test
    public void titleLoadButtonOpensTheLoadList() throws Exception {
        String screen = titleLoadList();
        assertTrue(screen, screen.contains("Load"));
        assertTrue(screen, screen.contains("オートセーブ"));
    }
}
