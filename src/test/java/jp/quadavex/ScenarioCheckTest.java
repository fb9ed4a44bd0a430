/*
 * Serves a copy of the stub title without its start.sc scenario. The title still opens, but
 * starting a new game reaches the piece the server cannot give. The game screen must then show the
 * scenario error naming start.sc,*start.sc_start, with a Close button.
 */
package jp.quadavex;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** A scenario piece that the server answers with an error code fails the app's check. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioCheckTest extends AppRun {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aScenarioPieceThatFailsItsCheckShowsTheScenarioError() throws Exception {
        // The test title without its start scenario: the server answers that piece with 00001.
        Path from = new File("stubs/games/testgame").toPath(), to = tmp.getRoot().toPath().resolve("testgame");
        // Files.walk lists a folder before its contents, so Files.copy creates each folder before
        // copying the files into it. The first path is the source root itself, which relativizes
        // to an empty path and creates testgame.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        Files.delete(to.resolve("script/main/scenario/start.sc"));
        // The server is replaced before openTitle, so the title is opened from the stripped copy.
        server = d.serve(tmp.getRoot());

        openTitle();
        d.run("tap TitleMenuFpStart");
        d.run("tap はじめから");
        String screen = d.waitFor("SCENARIO ERROR", 20000);
        assertTrue(screen, screen.contains("== jp.quadavex.cmn.activity.GameMainActivity"));
        assertTrue(screen, screen.contains("SCENARIO ERROR\n    シナリオの読み込みに失敗しました。シナリオの内容を確認してください。\n    start.sc,*start.sc_start"));
        assertTrue(screen, screen.contains("[Close]"));
    }
}
