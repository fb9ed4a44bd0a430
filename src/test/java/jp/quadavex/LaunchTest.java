/*
 * Opens the title from a link twice. The first run reaches the title menu with its back image and
 * title BGM after one title.ini and one parts download. The second lands on the game's main
 * activity and is tapped back to the title, with no new title.ini request and one init.sc request.
 */
package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a title from a link, through the launcher, to the title's menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppRun {

    @Test
    public void linkOpensTheTitleMenuAndASecondLinkReadsTheScratchPadBack() throws Exception {
        d.run("link");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
        // (?s) lets the dots run across the dump's newlines, and \d+x\d+ accepts any size, so only
        // the image's presence is pinned.
        assertTrue(screen, screen.matches("(?s).*\\(image ImgTitleMenuBack \\d+x\\d+\\).*"));
        assertTrue(screen, screen.contains("[sound playing] port 3 bm/titleBgm"));
        assertEquals(1, requests("infoDL.php title.ini"));
        assertEquals(1, requests("partsDL.php bi,title01"));

        d.run("link");
        d.waitFor("== jp.quadavex.cmn.activity.GameMainActivity", 20000);
        screen = tapUntil(d, "== " + TITLE);
        assertTrue(screen, screen.contains("== " + TITLE));
        assertEquals("title.ini is not asked for again", 1, requests("infoDL.php title.ini"));
        assertEquals(1, requests("infoDL.php init.sc"));
    }
}
