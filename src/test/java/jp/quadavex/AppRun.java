package jp.quadavex;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.driver.Device;
import jp.quadavex.stub.GameServer;

/**
 * One run of the app with the game server's stand-in serving the test titles: each test class that
 * extends this is one run (pom.xml forks a JVM for each, as the engine keeps its state in statics),
 * started through the launcher as a person would.
 */
public abstract class AppRun {

    static final String TITLE = "jp.quadavex.cmn.activity.TitleMenuActivity";
    Device d;
    GameServer server;

    @Before
    public void serve() throws Exception {
        // A fresh install: no bug report left by an earlier test of this run.
        ((File) ReflectionHelpers.getStaticField(MyUncaughtExceptionHandler.class, "BUG_REPORT_FILE")).delete();
        d = new Device();
        server = d.serve(new File("stubs/games"));
    }

    /** The test title opened from its link, on a first start, to its title menu. */
    String openTitle() throws Exception {
        d.run("link");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
        return d.waitFor("TOUCH START", 5000);
    }

    /** Start in the title's start dialog: a new game, waited for until its first text shows; the screen then. */
    String newGame() throws Exception {
        d.run("tap TitleMenuFpStart");
        d.run("tap はじめから");
        return d.waitFor("[game text 0] テストゲームへようこそ。", 20000);
    }

    /** The game-operation dialog's Title, to the title menu; the screen then. */
    String gameToTitle() throws Exception {
        d.run("menu ゲーム操作");
        d.waitFor("GameOpeTitleMenuBtn", 3000);
        d.run("tap タイトルへ");
        return d.waitFor("TOUCH START", 10000);
    }

    /** The title's start dialog, its Load, to the load list; the screen then. */
    String titleLoadList() throws Exception {
        d.run("tap TitleMenuFpStart");
        d.run("tap ロード");
        return d.waitFor("SaveLoadGridview", 5000);
    }

    /** Back on the title menu and Yes to its question, to the library; the screen then. */
    String titleToLibrary() throws Exception {
        d.run("back");
        d.waitFor("ゲーム一覧に戻りますか？", 3000);
        d.run("tap Yes");
        return d.waitFor("GameListRL", 5000);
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

    /** A title's own link from the server, with more arguments after it. */
    Intent link(String path, String extra) throws Exception {
        return link(server.link(path).substring("quadavex://open?".length()) + extra);
    }

    /** The store title from its link (with the given extra arguments) to its licence check's answer. */
    String openStoreTitle(String extra) throws Exception {
        d.start(link("webstore.js.deploy.shop-auth.example", extra));
        return tapUntil(d, "認証失敗!");
    }

    static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("quadavex://open?" + query))
                .setComponent(new ComponentName("jp.quadavex.dlsite", "jp.quadavex.dlsite.MagLauncher"));
    }

    int requests(String what) {
        int n = 0;
        synchronized (server.log) {
            for (String l : server.log) if (l.startsWith(what)) n++;
        }
        return n;
    }

}
