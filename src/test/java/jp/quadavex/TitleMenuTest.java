package jp.quadavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title menu: its options as the title's ini says, Back to the library, the swipe help shown once. */
@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest extends AppRun {

    /** Taps the init scenario through to the title menu; whether the swipe help showed on the way. */
    private boolean tapToTitle() throws Exception {
        boolean help = false;
        String screen = d.waitFor("[game text 0]", 20000);
        for (int i = 0; i < 30 && !screen.contains("TOUCH START"); i++) {
            help |= screen.contains("swipe_help");
            d.run(screen.contains("swipe_help") ? "tap swipe_help" : "tap GameMainFrameLayout");
            screen = d.waitFor("TOUCH START", 1000);
        }
        assertTrue(screen, screen.contains("== " + TITLE));
        return help;
    }

    @Test
    public void optionsFollowTheIniAndBackAsksBeforeTheLibrary() throws Exception {
        // Branch 1 reads title_1.ini: CG list OFF, help ON2 (shown, disabled), no batch download.
        d.start(link("testgame", "&branch=1"));
        d.run("grant");
        d.run("tap 同意する");
        assertTrue("the swipe help shows on the first start", tapToTitle());

        d.run("menu");
        String screen = d.waitFor("expanded_menu", 3000);
        assertTrue(screen, screen.contains("- Settings\n      - 回想\n      - (off) Help\n"));
        assertFalse(screen, screen.contains("CG"));
        assertFalse(screen, screen.contains("一括ダウンロード"));
        assertFalse(screen, screen.contains("Debug Menu"));
        d.run("back");
        // The menu opens again after one of its items was used.
        d.run("menu 回想");
        screen = d.waitFor("SceneListCloseIv", 5000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.SceneListActivity"));
        d.run("back");
        d.waitFor("TOUCH START", 5000);
        d.run("menu Settings");
        screen = d.waitFor("SettingsCloseIv", 3000);
        assertTrue(screen, screen.contains("SettingsCloseIv"));
        d.run("tap SettingsCloseIv");

        d.run("back");
        screen = d.waitFor("ゲーム一覧に戻りますか？", 3000);
        assertTrue(screen, screen.contains("ゲーム一覧に戻りますか？"));
        d.run("tap No");
        screen = d.waitFor("TOUCH START", 3000);
        assertTrue(screen, screen.contains("== " + TITLE));
        screen = titleToLibrary();
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameListActivity"));

        d.run("tap GameListRL");
        assertFalse("the swipe help shows once", tapToTitle());
    }
}
