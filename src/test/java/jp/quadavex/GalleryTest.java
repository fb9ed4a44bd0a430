package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CG gallery and viewer, the scene replay and the debug tools, before and after a play. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppRun {

    /** The title's secret sequence, its first n taps: top, bottom, then the corners in turn. */
    private static final float[][] SECRET = {{0.5f, 0.1f}, {0.5f, 0.1f}, {0.5f, 0.9f}, {0.5f, 0.9f},
        {0.1f, 0.1f}, {0.9f, 0.1f}, {0.1f, 0.1f}, {0.9f, 0.1f},
        {0.1f, 0.9f}, {0.9f, 0.9f}, {0.1f, 0.9f}, {0.9f, 0.9f}, {0.1f, 0.9f}, {0.9f, 0.9f}};

    private void secretTaps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            d.run("touch " + SECRET[i][0] + " " + SECRET[i][1]);
            // Two taps on one spot are a double tap, which opens the options menu.
            d.settle(350);
        }
    }

    private void playTheLeftBranch() throws Exception {
        newGame();
        tapUntil(d, "- 左の道");
        d.run("tap 左の道");
        tapUntil(d, "== " + TITLE);
        d.waitFor("TOUCH START", 5000);
    }

    @Test
    public void theCgSeenInPlayIsCheckedKeptAndShownInTheViewer() throws Exception {
        openTitle();
        // Locked before play: a tap opens nothing.
        d.run("menu CG");
        d.waitFor("CgListGridview", 5000);
        d.run("tap CgListItemIv");
        String screen = d.waitFor("CgViewCloseIv", 1000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.CgListActivity"));
        d.run("back");
        d.waitFor("TOUCH START", 5000);
        playTheLeftBranch();

        d.run("menu CG");
        d.waitFor("CgListGridview", 5000);
        d.run("tap CgListTitleTv");
        screen = d.waitFor("すべてチェック", 3000);
        assertTrue(screen, screen.contains("- [x] "));
        d.run("tap CgListUnCheckTv");
        // Back leaves the check mode first, then the list.
        d.run("back");
        d.run("back");
        // The unchecked CG stays unchecked, and a tap on it opens no viewer.
        d.waitFor("TOUCH START", 5000);
        d.run("menu CG");
        d.waitFor("CgListGridview", 5000);
        d.run("tap CgListItemIv");
        screen = d.waitFor("CgViewCloseIv", 1000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.CgListActivity"));
        d.run("tap CgListTitleTv");
        screen = d.waitFor("すべてチェック", 3000);
        assertTrue(screen, screen.contains("- [ ] "));
        d.run("tap CgListCheckTv");
        d.run("tap CgListTitleTv");
        d.run("tap CgListItemIv");
        screen = d.waitFor("CgViewCloseIv", 3000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.CgViewActivity"));
        assertTrue(screen, screen.contains("(image CgViewImg 548x411)"));

        d.run("fling down");
        screen = d.waitFor("[toast]", 2000);
        assertTrue(screen, screen.contains("[toast] 自動再生の間隔: 1.5秒"));
        d.run("fling up");
        screen = d.waitFor("[toast]", 2000);
        assertTrue(screen, screen.contains("[toast] 自動再生の間隔: 2.0秒"));
        d.run("tap CgViewFL");
        screen = d.waitFor("[toast]", 2000);
        assertTrue(screen, screen.contains("[toast] 自動再生を停止しました"));

        d.run("menu 切り替え効果");
        d.waitFor("フェード", 3000);
        d.run("tap フェード");
        d.run("tap OK");
        d.run("tap CgViewCloseIv");
        d.waitFor("CgListGridview", 3000);
        d.run("tap CgListItemIv");
        screen = d.waitFor("CgViewCloseIv", 3000);
        assertTrue("the fade choice is kept\n" + screen, screen.contains("(image CgViewFadeImg 548x411)"));
    }

    @Test
    public void theSceneReplaysAndTheSecretTapsOpenTheDebugTools() throws Exception {
        openTitle();
        d.run("menu 回想");
        String screen = d.waitFor("SceneListListview", 5000);
        assertTrue(screen, screen.contains("- #1 ？？？"));
        d.run("back");
        d.waitFor("TOUCH START", 5000);
        playTheLeftBranch();

        // A wrong tap restarts the count: thirteen right taps and one wrong one open nothing.
        secretTaps(13);
        d.run("touch 0.5 0.5");
        d.settle(350);
        d.run("menu");
        screen = d.waitFor("expanded_menu", 3000);
        assertFalse(screen, screen.contains("Debug Menu"));
        d.run("back");
        secretTaps(14);
        screen = d.waitFor("bModeDebugSp On", 2000);
        assertTrue(screen, screen.contains("[toast] bModeDebugSp On"));
        d.run("menu Debug Menu");
        d.waitFor("DbgVarInfoBtn", 3000);
        d.run("tap Variables");
        screen = d.waitFor("f.route", 3000);
        assertTrue(screen, screen.contains("f.route = 2"));
        d.run("back");
        d.run("tap Text history");
        screen = d.waitFor("TextHistoryCloseIv", 3000);
        assertTrue(screen, screen.contains("左の道を選びました。"));
        d.run("tap TextHistoryCloseIv");
        // The debug dialog's Scene button opens the scene list.
        d.run("menu Debug Menu");
        d.waitFor("DbgSceneBtn", 3000);
        d.run("tap Scene");
        screen = d.waitFor("SceneListListview", 5000);
        // In debug mode the row also names its label.
        assertTrue(screen, screen.contains("- #1 思い出の場面 DEBUG:main.sc,*scene1"));
        d.run("tap #1 思い出の場面 DEBUG:main.sc,*scene1");
        screen = d.waitFor("[game text 0] 一枚絵を見つけました。", 20000);
        assertTrue(screen, screen.contains("base=cg01"));
        screen = tapUntil(d, "== " + TITLE);
        assertTrue(screen, screen.contains("== " + TITLE));
    }
}
