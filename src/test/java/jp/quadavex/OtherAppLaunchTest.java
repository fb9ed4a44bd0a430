package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app opening a title with its arguments as String extras. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppLaunchTest extends AppRun {

    @Test
    public void anotherAppOpensTheTitleMenu() throws Exception {
        d.run("other");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
        assertEquals(1, requests("infoDL.php init.sc"));
    }
}
