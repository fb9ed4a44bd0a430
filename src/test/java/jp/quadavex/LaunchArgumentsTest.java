package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch arguments that the app refuses before it asks the server anything; the update gate's No and Yes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchArgumentsTest extends AppRun {

    @Test
    public void badArgumentsAndANewerVersionStopBeforeTheServer() throws Exception {
        d.start(link("titleid=test01&name=x&path=testgame&sdcard="));
        d.run("grant");
        d.run("tap 同意する");
        String screen = d.waitFor("Args invalid", 5000);
        assertTrue(screen, screen.contains("Args invalid [30002]"));
        d.run("tap Close");

        d.start(link("code=AAAAAAAAAAAAAAAA12BBBBBBBBBBBBBBBBnotacode&titleid=test01&name=x&path=testgame&sdcard="));
        screen = d.waitFor("Args invalid", 5000);
        assertTrue(screen, screen.contains("Args invalid [30001]"));
        d.run("tap Close");

        // A title asking for a newer app than this one.
        d.start(link("testgame", "&ver=2"));
        screen = d.waitFor("アプリの更新が必要です", 5000);
        assertTrue(screen, screen.contains("アプリの更新が必要です"));
        assertTrue(screen, screen.contains("(req:2/app:1)"));
        assertEquals(0, requests("ccode.php"));
        // No ends the app; Yes downloads the update for the installer.
        d.run("tap No");
        screen = d.waitFor("home screen", 5000);
        assertTrue(screen, screen.contains("== (home screen: no activity of the app)"));
        d.start(link("testgame", "&ver=2"));
        d.waitFor("アプリの更新が必要です", 5000);
        d.run("tap Yes");
        for (int i = 0; i < 50 && requests("quadavex.apk") == 0; i++) d.settle(100);
        d.settle(500);
        Intent install = d.outside.get(d.outside.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://jp.quadavex.dlsite.fileprovider/"));
    }
}
