package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import android.content.Intent;
import jp.quadavex.driver.Device;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app opening a title with its arguments as String extras, and with none. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppLaunchTest extends AppRun {

    @Test
    public void anotherAppOpensTheTitleMenu() throws Exception {
        d.run("other");
        String screen = toTitle(d);
        assertTrue(screen, screen.contains("== " + TITLE));
        assertEquals(1, requests("infoDL.php init.sc"));
        // Another app that gives no arguments at all does not crash the app.
        d.start(Device.otherAppIntent(server, server.paths().get(0)).replaceExtras((android.os.Bundle) null));
        screen = d.waitFor("Args invalid", 10000);
        assertTrue(screen, screen.contains("Args invalid [30002]"));
    }
}
