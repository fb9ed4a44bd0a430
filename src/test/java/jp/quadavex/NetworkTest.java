/*
 * Stops the stub server answering before a new game starts, which must raise the network dialog
 * with Yes and No. Once the server answers again, Yes goes on to the game's first text.
 */
package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server stops answering in play: the network dialog, and Yes going on once it answers again. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppRun {

    @Test
    public void theNetworkDialogShowsAndYesGoesOnOnceTheServerAnswers() throws Exception {
        openTitle();
        server.answering = false;
        d.run("tap TitleMenuFpStart");
        d.run("tap はじめから");
        String screen = d.waitFor("Network Is Unavailable", 90000);
        assertTrue(screen, screen.contains("Network Is Unavailable"));
        assertTrue(screen, screen.contains("[Yes]"));
        assertTrue(screen, screen.contains("[No]"));

        // Answering is turned back on before Yes is tapped, since that is the point the test says
        // play goes on from.
        server.answering = true;
        d.run("tap Yes");
        screen = d.waitFor("[game text 0] テストゲームへようこそ。", 60000);
        assertTrue(screen, screen.contains("[game text 0] テストゲームへようこそ。"));
    }
}
