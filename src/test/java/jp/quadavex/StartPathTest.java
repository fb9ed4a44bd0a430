/*
 * Drives the icon launch directly through Robolectric activity controllers and shadows. The
 * launcher shows a rationale before asking for storage permission, then shows the agreement.
 * Agreeing finishes the launcher and starts MagMain, which starts GameListActivity, and a later
 * launch shows no dialog. Denying or disagreeing finishes the launcher with nothing started. The
 * helpers idle the main looper before reading a dialog and after each click, so queued dialog work
 * has run.
 */
package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.quadavex.cmn.MagLauncher;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.activity.GameListActivity;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * The intent the home screen sends for the app icon, naming the launcher class in the
     * jp.quadavex.dlsite package.
     */
    private static Intent iconIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.quadavex.dlsite", "jp.quadavex.dlsite.MagLauncher");
    }

    /**
     * Idles the main looper first so a dialog shown from a posted task exists. It then requires
     * the newest dialog to be showing and casts it to the support AlertDialog.
     */
    private static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return (AlertDialog) d;
    }

    /**
     * which is a DialogInterface.BUTTON_ constant; idling afterwards lets the click's effects,
     * such as the next dialog or finishing, run before the caller asserts.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Looks up an app string by its resource name, so expected texts come from the app's resources
     * instead of copied literals.
     */
    private static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "string", "jp.quadavex.dlsite"));
    }

    /**
     * setup drives the launcher through create, start and resume, as a real launch would.
     */
    private MagLauncher launch() {
        return Robolectric.buildActivity(jp.quadavex.dlsite.MagLauncher.class, iconIntent()).setup().get();
    }

    /**
     * Checks the rationale text and that its positive button requests WRITE_EXTERNAL_STORAGE. It
     * then delivers the answer by calling onRequestPermissionsResult directly with the launcher's
     * request code.
     */
    private void answerPermission(MagLauncher launcher, boolean grant) {
        AlertDialog rationale = latestAlert();
        assertEquals(string("java_mag_launcher_10"), message(rationale));
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(launcher).getNextStartedActivity(); // the system's permission screen
        // Granting in the shadow application too makes later permission checks agree with the
        // result passed below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launcher.onRequestPermissionsResult(MagLauncher.PERMISSION_READ_STATE,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void permissionDeniedEndsTheLauncher() {
        MagLauncher launcher = launch();
        answerPermission(launcher, false);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void eulaAgreeLeadsToTheLibraryAndIsRemembered() {
        MagLauncher launcher = launch();
        answerPermission(launcher, true);
        AlertDialog eula = latestAlert();
        assertTrue(message(eula).contains("ノベルプレイヤー"));
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
        Intent toMain = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MagMain.class.getName(), toMain.getComponent().getClassName());

        // Robolectric records started activities without launching them, so each recorded intent
        // is built into its activity by hand.
        MagMain main = Robolectric.buildActivity(MagMain.class, toMain).setup().get();
        Intent toList = shadowOf(main).getNextStartedActivity();
        assertEquals(GameListActivity.class.getName(), toList.getComponent().getClassName());
        Robolectric.buildActivity(GameListActivity.class, toList).setup();
        // The title id comes from the appcompat library, because the dialog is the support
        // AlertDialog.
        TextView title = latestAlert().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(string("java_game_list_activity_40"), title.getText().toString());

        // A second launch from the icon goes straight on, with no dialog.
        ShadowDialog.reset();
        MagLauncher again = launch();
        // With the dialog record reset, a null here means this second launch showed no dialog at
        // all, since the permission and the agreement carry over within the test.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        assertEquals(MagMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eulaDisagreeEndsTheLauncher() {
        MagLauncher launcher = launch();
        answerPermission(launcher, true);
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Disagreeing must leave no PK_EULA key in the PK_EULA preferences.
        assertFalse(launcher.getSharedPreferences("PK_EULA", 0).contains("PK_EULA"));
    }
}
