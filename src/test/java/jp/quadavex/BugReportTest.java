package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.driver.Device;

/** An uncaught exception is kept as a bug report; the next library or title screen offers to send it. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest extends AppRun {

    private void crash(String message) throws Exception {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    @Test
    public void aCrashIsReportedToTheServerOrDeletedWhenDeclined() throws Exception {
        File report = ReflectionHelpers.getStaticField(MyUncaughtExceptionHandler.class, "BUG_REPORT_FILE");
        d.run("link");
        toTitle(d);
        crash("the first crash");
        assertTrue(report.isFile());

        // The library offers to send it; sending posts it to the bug-report URL.
        titleToLibrary();
        String screen = d.waitFor("不具合の報告", 5000);
        assertTrue(screen, screen.contains("前回の起動中にエラーが発生しました。"));
        d.run("tap 送信する");
        for (int i = 0; i < 50 && Device.reports.bugReports.isEmpty(); i++) d.settle(100);
        assertEquals(1, Device.reports.bugReports.size());
        assertTrue(Device.reports.bugReports.get(0), Device.reports.bugReports.get(0).contains("the+first+crash"));
        d.settle(500);
        assertFalse(report.exists());

        // The title screen offers it too; declining deletes it unsent.
        crash("the second crash");
        d.run("tap GameListRL");
        screen = tapUntil(d, "不具合の報告");
        assertTrue(screen, screen.contains("不具合の報告"));
        d.run("tap 送信しない");
        assertFalse(report.exists());
        assertEquals(1, Device.reports.bugReports.size());
    }
}
