/*
 * Checks and records acceptance of the license terms in private shared preferences, and shows the
 * terms dialog. isAlreadyAgree also stores the app label in GS.applicationLabel, which apper then
 * inserts between the two message strings, so apper calls it first. Accepting writes "1", restarts
 * MagMain and finishes the current activity; declining only finishes it. Once the terms have been
 * accepted, the dialog only offers Close.
 */
package jp.quadavex.cmn.mgr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;

/**
 * EULA表示
 * 
 */
public class EulaMgr {
    
    private final static String PREF_KEY = "PK_EULA";
    /**
     * Both strings are resolved when the class initializes through GS.ma, so GS.ma must already be
     * set before this class is first used.
     */
    private static final String text1 = GS.ma.getString(RR.getId("string.java_eula_mgr_000"));
    private static final String text2 = GS.ma.getString(RR.getId("string.java_eula_mgr_001"));
    
    /**
     * EULAに同意されているかどうかを調べる
     * @return true:同意をしている false:同意をしていない
     */
    public static boolean isAlreadyAgree() {
        
        // アプリケーション名（ラベル）の取得
        try {
            PackageManager pm = GS.ma.getPackageManager();
            // If the lookup fails, it is logged and GS.applicationLabel keeps its previous value.
            GS.applicationLabel = (String) pm.getApplicationLabel(pm.getApplicationInfo(GS.ma.getPackageName(), 0));
        }catch(PackageManager.NameNotFoundException e){ Common.ePrintStackTrace(e);
        }
        
        // すでに同意がなされているか
        SharedPreferences pref = GS.ma.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // A missing key defaults to an empty string, so only a stored "1" counts as agreement.
        return pref != null && pref.getString(PREF_KEY, "").equals("1");
    }
    
    /**
     * EULAの表示
     */
    public static void apper() {
        
        boolean bAlreadyAgree = isAlreadyAgree();
        
        // 規約の表示
        AlertDialog.Builder builder = Common.getAlertDialogBuilder(GS.ma, Common.ALERT_TYPES.INFO)
            .setTitle(GS.ma.getString(RR.getId("string.java_eula_mgr_270"))).setIcon(android.R.drawable.ic_dialog_info).setMessage(text1 + GS.applicationLabel + text2);
        // After an earlier agreement the dialog can be dismissed freely; otherwise it is not
        // cancelable, so the user has to choose one of the two buttons.
        if (bAlreadyAgree) {
            // 前回の同意時
            builder.setNegativeButton("Close", null).setCancelable(true);
        }else {
            // 今回表示時
            // 「はい」ボタン
            builder.setPositiveButton(GS.ma.getString(RR.getId("string.java_eula_mgr_280")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    
                    // 規約に同意したことを記録
                    SharedPreferences pref = GS.ma.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(PREF_KEY, "1");
                    // commit writes synchronously, so the flag is stored before the restarted
                    // MagMain checks it.
                    editor.commit();
                    
                    // 再起動
                    Intent intent = new Intent(GS.ma, MagMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GS.ma.startActivity(intent);
                    
                    GS.ma.finish();
                }
            })
            
            // いいえボタン
            .setNegativeButton(GS.ma.getString(RR.getId("string.java_eula_mgr_290")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining records nothing, so the terms are shown again on the next launch.
                    GS.ma.finish();
                }
            })
            .setCancelable(false);
        }
        
        builder.create().show();
    }
    
}
