/*
 * Downloads an updated APK and hands it to the system installer, and builds the dialogs that lead
 * there. verup shows a non-cancelable spinner on GS.ma and runs verupExec on a new thread, which
 * derives the URL from GS.argsBaseUrlOrg, writes the bytes under the default base directory and
 * starts an install view. Whether it succeeds or fails, the spinner is dismissed and the base
 * directory is switched back to the game's. Failure is reported by a broadcast message.
 * showAlertDialog2 and showAlertDialog3 start verup from Yes; showAlertDialog and the No of
 * showAlertDialog3 end the process.
 */
package jp.quadavex.cmn.mgr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.DownloadUtil;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;

/**
 * バージョンアップマネージャ
 *
 */
public class VerUpMgr {
    
	/**
	 * Shared between verup, which creates it, and the worker thread's finally block, which
	 * dismisses it.
	 */
	private static ProgressDialog dialog;

    /** APKファイル名 */
    public static String apkFn = "quadavex.apk";
    
    /**
     * APKのダウンロードを開始する
     *
     */
    public static void verup() {
        
        // The spinner cannot be cancelled, so the user waits until verupExec finishes either way.
        dialog = new ProgressDialog(GS.ma, RR.getId("style.Theme_AppCompat_Light_Dialog"));
        dialog.setMessage("Downloading, please wait...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        
        new Thread(new Runnable() {
            
        	@Override
        	public void run() {
        		
        		verupExec();
            }
        }).start();
    }

    private static void verupExec() {
    	
    	try {
    		
    	    // E.g. a base URL ending in "script/main/" becomes one ending in "bin/quadavex.apk?".
    	    String binUri = Common.replaceString(GS.argsBaseUrlOrg, "script/main/", "bin/") + apkFn + "?";
    	    byte[] buffer = DownloadUtil.download(binUri, CD.DOWNLOAD_MODE_BINARY);
    		if (buffer == null || buffer.length == 0) {
    			
    			// A null or empty download is treated as a failure and goes to the catch.
    			throw new Exception();
    		}

            // The base directory is switched to the default before writing and restored in
            // finally, so the APK path below resolves under the default directory.
            FileUtil.appBaseDirSdToDefault();
    		FileUtil.writeToSd(buffer, apkFn, CD.ROOT_TARGET_APP);
    		
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The grant flags let the installer read a content Uri; before Android N a file Uri is
            // used, from N on a FileProvider Uri with authority package name plus ".fileprovider",
            // both built from the digested file name.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                    		Uri.fromFile(new File(FileUtil.appBaseDirSd() + Digest.filePathDigest(apkFn)))
                            : FileProvider.getUriForFile(
                            		GS.ma, GS.ma.getPackageName() + ".fileprovider", new File(FileUtil.appBaseDirSd() + Digest.filePathDigest(apkFn))),
                        "application/vnd.android.package-archive");
    		
            GS.ma.startActivity(intent);
            
    	} catch (Exception e) {
            // Any failure, including the empty download, is sent as a message instead of being
            // shown from this worker thread.
            MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_VERUP_FAILURE);
    	} finally {
    		
    		if (dialog != null) {
    		    
    		    dialog.dismiss();
    		}
    		
            // Runs after success or failure so later file access uses the game's directory again.
            FileUtil.appBaseDirSdByGame(GS.mapArgs);
    	}
    }

    /**
     * APK再起動要求ダイアログを出す。
     *
     */
    public static void showAlertDialog() {

        // Non-cancelable; its only button ends the process.
        Common.getAlertDialogBuilder(GS.ma, Common.ALERT_TYPES.ALERT)
                .setCancelable(false)
                .setTitle(GS.ma.getString(RR.getId("string.java_ver_up_mgr_10")))
                .setMessage(GS.ma.getString(RR.getId("string.java_ver_up_mgr_20")) + GS.ma.getString(RR.getId("string.java_ver_up_mgr_30")))
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		
                    	GS.killProcess();
                    }
                })
                .create()
                .show();
    }

    /**
     * APKダウンロード要求ダイアログを出す。
     *
     */
    public static void showAlertDialog2() {
        
    	// Cancelable; Yes starts the download, No only closes.
    	Common.getAlertDialogBuilder(GS.ma, Common.ALERT_TYPES.INFO)
                .setCancelable(true)
                .setTitle(GS.ma.getString(RR.getId("string.java_ver_up_mgr_40")))
                .setMessage(GS.ma.getString(RR.getId("string.java_src_10")) + GS.applicationLabel
                	+ GS.ma.getString(RR.getId("string.java_ver_up_mgr_50")))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                        
                		verup();
                    }
                })
                .setNegativeButton("No", null)
                .create()
                .show();
    }

    /**
     * APKダウンロード要求ダイアログを作る。
     *
     */
    public static Dialog showAlertDialog3() {
        
    	// Returned unshown for the caller to display; the message includes the required and
    	// installed version codes, and No ends the process.
    	return Common.getAlertDialogBuilder(GS.ma, Common.ALERT_TYPES.ALERT)
                .setCancelable(false)
                .setTitle(GS.ma.getString(RR.getId("string.java_ver_up_mgr_60")))
                .setMessage(GS.ma.getString(RR.getId("string.java_ver_up_mgr_70")) + 
                	GS.applicationLabel + GS.ma.getString(RR.getId("string.java_ver_up_mgr_80")) +
                    GS.ma.getString(RR.getId("string.java_src_10")) + GS.argsTitleName +
                    GS.ma.getString(RR.getId("string.java_ver_up_mgr_90")) + "\n\n" + GS.ma.getString(RR.getId("string.java_ver_up_mgr_100"))
                    + "\n(req:" + GS.argsVersionCode + "/app:" + GS.versionCode + ")")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		
                        verup();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                        
                		GS.killProcess();
                    }
                })
                .create();
    }
}
