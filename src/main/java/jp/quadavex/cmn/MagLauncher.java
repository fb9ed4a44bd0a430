/*
 * Entry activity that saves the launching intent for MagMain, then gates startup on storage write
 * permission and EULA acceptance. checkPermissions shows a non-cancelable explanation dialog and
 * then asks for WRITE_EXTERNAL_STORAGE if it is missing. onRequestPermissionsResult runs the
 * checks again on a grant and closes the launcher on a denial. With permission held, checkEula
 * either opens MagMain and finishes, or hands off to EulaMgr to show the agreement.
 */
package jp.quadavex.cmn;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.EulaMgr;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;

public class MagLauncher extends Activity{
    /**
     * Request code used for every permission request here; onRequestPermissionsResult does not
     * compare it.
     */
    public static final int PERMISSION_READ_STATE = 1200;

    @Override
    public void onCreate( Bundle savedInstanceState ){
        TextMgr.addConsoleBufferSp(this, "onCreate()");
        super.onCreate( savedInstanceState );
        // Android requires window features to be requested before any content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        FileUtil.init(this);

        // Saved into MagMain's static field before the permission and EULA steps, so it outlives
        // this activity.
        MagMain.intentFrom = getIntent();
        checkPermissions();
    }


    /**
     * EULA（規約）のチェック。
     */
    private void checkEula(){
        if( EulaMgr.isAlreadyAgree() == true ){
            /** はじめに呼び出されるActivityを起動 */
            Intent intent = new Intent(this, MagMain.class);
            // If MagMain is already in the task, activities above it are closed instead of
            // stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            // Removes the launcher from the back stack, so Back from MagMain does not return here.
            finish();
        }else{
            EulaMgr.apper();
        }
    }

    /**
     * パーミッションのチェック。
     */
    private void checkPermissions(){
        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ){
            // Returns at once; checkEula is reached only after the grant comes back through
            // onRequestPermissionsResult.
            checkPermissionsExec( Manifest.permission.WRITE_EXTERNAL_STORAGE, true );

            return;
        }
        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ){
        }

        checkEula();
    }

    /**
     * パーミッションの要求をチェック。
     */
    private void checkPermissionsExec( final String state, boolean bOpenDialog ){
        // False asks the system directly without the explanation dialog; within this class only
        // true is passed.
        if( !bOpenDialog ){
            ActivityCompat.requestPermissions( this, new String[]{
                    state
            }, PERMISSION_READ_STATE );
            return;
        }
        AlertDialog.Builder builder = Common.getAlertDialogBuilder( this, Common.ALERT_TYPES.INFO )
                .setTitle( GS.applicationLabel ).setMessage( getString( RR.getId( "string.java_mag_launcher_10" ) ) );
        builder.setPositiveButton( getString( RR.getId( "string.java_mag_launcher_20" ) ),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick( DialogInterface dialog, int which ){
                        ActivityCompat.requestPermissions( MagLauncher.this, new String[]{
                                state
                        }, PERMISSION_READ_STATE );
                    }
                } );
        // Without cancel and with only a positive button, the dialog can be left only by going on
        // to the system prompt.
        builder.setCancelable( false );
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ){
        // Only the first entry is read because each request asks for one permission; a denial or
        // an empty result finishes the launcher.
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
            // Runs the checks again; with storage now granted, control falls through to checkEula.
            checkPermissions();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy(){
        TextMgr.addConsoleBufferSp(this, "onDestroy()");
        super.onDestroy();
    }
}
