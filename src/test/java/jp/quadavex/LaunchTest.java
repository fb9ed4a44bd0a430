package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.driver.Device;
import jp.quadavex.stub.GameServer;

/** Opening a title from a link or another app, through the launcher, to the title's menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String TITLE = "jp.quadavex.cmn.activity.TitleMenuActivity";
    private Device d;
    private GameServer server;

    @Before
    public void serve() throws Exception {
        // A fresh install: no bug report left by an earlier test of this run.
        ((File) ReflectionHelpers.getStaticField(MyUncaughtExceptionHandler.class, "BUG_REPORT_FILE")).delete();
        d = new Device();
        server = d.serve(new File("stubs/games"));
    }

    /** The first start's permission and licence, then the init scenario tapped through to the title menu. */
    static String toTitle(Device d) throws Exception {
        d.run("grant");
        d.run("tap 同意する");
        return tapUntil(d, "== " + TITLE);
    }

    /** Taps the game screen (or its swipe help) until the screen shows the text; the screen then. */
    static String tapUntil(Device d, String text) throws Exception {
        String screen = d.waitFor(text, 1000);
        for (int i = 0; i < 60 && !screen.contains(text); i++) {
            try {
                d.run(screen.contains("swipe_help") ? "tap swipe_help" : "tap GameMainFrameLayout");
            } catch (IllegalArgumentException gone) {
                // The screen moved on between looking and tapping.
            }
            screen = d.waitFor(text, 700);
        }
        return screen;
    }

    private Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("quadavex://open?" + query))
                .setComponent(new ComponentName("jp.quadavex.dlsite", "jp.quadavex.dlsite.MagLauncher"));
    }

    private int requests(String what) {
        int n = 0;
        synchronized (server.log) {
            for (String l : server.log) if (l.startsWith(what)) n++;
        }
        return n;
    }

    @Test
    public void linkOpensTheTitleMenuAndASecondLinkReadsTheScratchPadBack() throws Exception {
        d.run("link");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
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

    @Test
    public void anotherAppOpensTheTitleMenu() throws Exception {
        d.run("other");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
        assertEquals(1, requests("infoDL.php init.sc"));
    }

    @Test
    public void badArgumentsShowArgsInvalid() throws Exception {
        d.start(link("titleid=test01&name=x&path=testgame&sdcard="));
        d.run("grant");
        d.run("tap 同意する");
        String screen = d.waitFor("Args invalid", 5000);
        assertTrue(screen, screen.contains("Args invalid [30002]"));
        d.run("tap Close");

        d.start(link("code=AAAAAAAAAAAAAAAA12BBBBBBBBBBBBBBBBnotacode&titleid=test01&name=x&path=testgame&sdcard="));
        screen = d.waitFor("Args invalid", 5000);
        assertTrue(screen, screen.contains("Args invalid [30001]"));
        assertEquals(0, requests("ccode.php"));
    }

    @Test
    public void aVersionAboveTheAppsAsksForAnUpdate() throws Exception {
        d.start(link(server.link("testgame").substring("quadavex://open?".length()) + "&ver=2"));
        d.run("grant");
        d.run("tap 同意する");
        String screen = d.waitFor("アプリの更新が必要です", 5000);
        assertTrue(screen, screen.contains("アプリの更新が必要です"));
        assertTrue(screen, screen.contains("(req:2/app:1)"));
        assertEquals(0, requests("ccode.php"));
    }

    /** The first start of a title asks the server for its checksum before anything else; a refusal ends there. */
    @Test
    public void serverErrorCodesShowTheErrorScreen() throws Exception {
        String[][] cases = { { "00002", "Your Machine Not Target" }, { "99999", "Network Error / Server Error" } };
        for (String[] c : cases) {
            server.ccodeResult = c[0];
            d.run("link");
            if (c == cases[0]) {
                d.run("grant");
                d.run("tap 同意する");
            }
            String screen = d.waitFor("errorcode=", 20000);
            assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.ErrorViewActivity"));
            assertTrue(screen, screen.contains(c[1] + "\n    errorcode=" + c[0]));
            d.run("tap Close");
        }
        assertEquals(0, requests("infoDL.php"));
        // A title the server does not hold.
        server.ccodeResult = "00000";
        d.start(link(server.link("testgame").substring("quadavex://open?".length()).replace("titleid=test01", "titleid=other99")));
        String screen = d.waitFor("errorcode=", 20000);
        assertTrue(screen, screen.contains("Auth Failure\n    errorcode=10001"));
    }
}
