package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app update from Settings: the package handed to the installer, and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class VerUpTest extends AppRun {

    @Test
    public void theDownloadedPackageGoesToTheInstallerAndAFailedDownloadSaysSo() throws Exception {
        openTitle();
        d.run("menu Settings");
        d.run("tap バージョンアップ");
        String screen = d.waitFor("最新版をダウンロードしますか？", 3000);
        assertTrue(screen, screen.contains("「ノベルプレイヤー」の最新版をダウンロードしますか？"));
        d.run("tap Yes");
        // The download runs in the background, so this polls about every 100 ms for up to 50
        // passes, stopping as soon as the first install intent appears.
        for (int i = 0; i < 50 && installs() == 0; i++) d.settle(100);
        assertEquals(1, requests("quadavex.apk"));
        assertEquals(1, installs());
        Intent install = d.outside.get(d.outside.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://jp.quadavex.dlsite.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        server.answering = false;
        d.waitFor("TOUCH START", 3000);
        d.run("menu Settings");
        d.run("tap バージョンアップ");
        d.waitFor("最新版をダウンロードしますか？", 3000);
        d.run("tap Yes");
        screen = d.waitFor("ダウンロード失敗", 40000);
        assertTrue(screen, screen.contains("ダウンロード失敗\n    アプリのダウンロードに失敗しました。"));
        // The failed download must not have sent another intent to the installer, so the count
        // stays at the one from the first round.
        assertEquals(1, installs());
    }

    private int installs() {
        int n = 0;
        // Only ACTION_VIEW intents count as installs, so other intents the app sends outside do
        // not change the number.
        for (Intent i : d.outside) if (Intent.ACTION_VIEW.equals(i.getAction())) n++;
        return n;
    }
}
