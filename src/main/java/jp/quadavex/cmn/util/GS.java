/*
 * Holds the process-wide state of the game player in static fields and runs the launch sequence
 * that fills it. argsSetting checks the launch arguments in mapArgs, derives the title digest and
 * base URL from the encoded "code" argument, and saves the title record through GameListMgr. init
 * then builds the scenario cipher from that digest, initializes the managers and ends with
 * resetGame. getCheckSum asks the server using a hashed device id, and failures go through
 * stopApplication and showFatalErrorView on the shared activity ma. Order matters: ma, phoneDigest
 * and mapArgs must be set before argsSetting, and argsSetting must succeed before init.
 */
package jp.quadavex.cmn.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.exception.ServerErrorException;
import jp.quadavex.cmn.graphic.DebugView;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.BatchDownlaod;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.GameListMgr;
import jp.quadavex.cmn.mgr.IfMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.StorageMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.worker.HashMapVer;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;
import jp.quadavex.cmn.worker.UserFile;

/**
 * Every member is static and the class is abstract, so it is used as a global holder and not
 * instantiated.
 */
public abstract class GS {

//  bStopApplication はアプリケーションレベルでの停止フラグです。
    public static boolean bStopApplication = false;

    public static int launchFrom;

    /**
     * Taken from the fourth response line in getCheckSum; init resets it to null.
     */
    public static String machineParams = null;
    /**
     * First response line of the check request, split on commas; element 0 is the status code and
     * element 3, when present and non-empty, replaces the base URL.
     */
    public static String[] ccodeResult;

    //  アプリケーション
    public static String packageName;
    public static String applicationLabel;
    public static int versionCode;
    public static String versionName;
    public static String phoneInfo;
    public static String monitorSize;
    public static DisplayMetrics metrics;
    public static String locale = "";
    /**
     * Current activity used for intents, preferences, the content resolver and orientation; most
     * methods here dereference it without a null check.
     */
    public static Activity ma;
    // グローバルアイテム
    public static String phoneDigest;
    public static String userAgent;

    /**
     * Launch arguments; argsSetting may swap in the stored map for a known title and then writes
     * it back through GameListMgr.
     */
    public static LinkedHashMap<String, String> mapArgs;
    public static String argsTitleName;        //タイトル名
    public static String argsBaseUrlOrg;    //初期値のurl
    public static String argsBaseUrl;        //URL
    public static String argsUrlToSite = "void"; //外部URL
    public static String argsForceAccess = "TRUE";    //権限
    public static String argsVerUpUrl = "";    //バージョンアップURL
    public static String argsTitleId;    //書籍ID
    public static String argsTitleDigetst;    //書籍ダイジェスト
    public static String argsVersionCode;    //バージョンコード
    public static String argsBranchCode;    //ブランチコード
    /**
     * Cached by getCheckSum; null means the server has not been asked since the last init.
     */
    public static String checkSum = null;

    /**
     * Set by argsSetting whenever it returns false, with an error number or the exception text.
     */
    public static String errMsgLaunch = "";

    /**
     * Key source for domainFromCode, which cuts a 24-character window out of it at the offset
     * carried in the code.
     */
    private static String keyForCode = "7IUTRoYFkiKPFsDtaYmVpbI3rOqaQo6Sj+htBo%eheFEgW1hNN1hKzI7F?Czl=OL6u8?=Fl8/3cwuO/S6f@GdkBRQx2lt&sO%TRDXNipEcTG7f*8q9vbMg7$#OJs=ZaqF@$9SKZ58b1rgZ5%-8ap4Caupp-47e!nO6_7I-XBOVS*NWPzjQJOF28m2#vdtTX2A4r5_oeLbYMG//-B%DiW0oc&AUs6AIBIM=r5bhAxgJG7q-PyfVpXwc0bNFZU%ybMozKS99GMU1Qv9YRJUw_a$oPt!ALF.s_Z@+em?2Z&rrJdo7IEO_BF-I16Y1HZ_w_=DbegO6Gf.L_sRlzK_%UT7PI2OB0E*eEG%zSo*I?MDZi*gnFzO2BcDqa8khrYTr8dtql!FHOW4$FpO4A-3t@FnKKYBzUnT-vjTSrmEB8GqjF1AQzVGV3aQy2uk=a?EVUpG9kM%9R0MMU.9uWuhYEDU@FfsN!WSUAlz_7-J9JHOW!5r@UZhIgxFTYs.WnphFOna0zeQN.fXHE0tmV9w9hIDz#gtA=boa3efIO25P7RR7q0&qP2a!-K$=osZvk_rF&x7@$Ge.W*$soxk3ODfH7?qS1zgRr@TqXCMtn3cyl?Ake$wkg!LP+/Fg#1H%10+7K#?*m7NzykdwnnxPUX2BIn=fi&2$*I$v3bGcB/*8rVsATvJ0j3&OObT-IjmjPsnMzF4H*e1I22r8F=&S@dbL$Ft$RuHCxSd*E!HIMeG8Gtf=LwH_o?HnMu-$vf2N$X6Ynhs-gnzmXpx7itrm.ve2jEw6uaP&a3rgRZ7VFIxN+&J7hZoQ0Maa/pvAw&YUAkJ6/48mB.JFN=UwMBTKEUeGfXI#_Wev%?WW8qkJm_mLw&#n8N45cbAuZ=E8$oiEcJSYg2zwzMZZGB+F?EZ?0yzh1EFZGEx$nG=RSi9t1cC/wW-Ls$$OKwcJAzw2biMVIWF$S4ym6?Qd813LEnzu#3RXx?RfXd#zfbXH@TA%!!4Ysl";

    private static void createCode() throws Exception {
    }

    /**
     * Returns true once the arguments are checked and the title record is saved; every failure
     * path sets errMsgLaunch and returns false, including any exception thrown inside.
     */
    public static boolean argsSetting(String action){
        try{
            createCode();

            // Both "code" and "titleid" are required; a missing one fails with 30002 before
            // anything is stored.
            if(mapArgs.get("code") == null || mapArgs.get("titleid") == null) {
                errMsgLaunch = "Args invalid [30002]\n" + action + "\n" + mapArgs.toString();
                return false;
            }
            argsTitleId = mapArgs.get("titleid");
            // The digest mixes the title id, the code and the phone digest, so one title gets a
            // different digest on another device.
            argsTitleDigetst = Digest.titleDigest(
                    argsTitleId,
                    mapArgs.get("code"),
                    GS.phoneDigest);
            // Version defaults to "1" and branch to "0" when the launch arguments omit them.
            argsVersionCode = "1";
            if(mapArgs.get("ver") != null) {
                argsVersionCode = mapArgs.get("ver");
            }
            argsBranchCode = "0";
            if(mapArgs.get("branch") != null) {
                argsBranchCode = mapArgs.get("branch");
            }

            // For a known title the stored map replaces the launch map, so later reads of "code",
            // "path" and "branch" come from storage; only "ver" is taken from this launch.
            if(GameListMgr.getMapArgs(GS.argsTitleDigetst) != null) {
                mapArgs = GameListMgr.getMapArgs(GS.argsTitleDigetst);
                mapArgs.put("ver", argsVersionCode);
                // Makes sure the stored record always has an "sdcard" key, empty when absent.
                if(!mapArgs.containsKey("sdcard")) {
                    mapArgs.put("sdcard", "");
                }
            }

            GS.argsBaseUrl = GS.domainFromCode(GS.mapArgs.get("code"));
            // An empty result means the code failed decryption or its hash checks.
            if(GS.argsBaseUrl.equals("")) {
                errMsgLaunch = "Args invalid [30001]\n" + action + "\n" + mapArgs.toString();
                return false;
            }
            // Rewrites one fixed host inside the decoded domain to a different host name.
            if(GS.argsBaseUrl.indexOf("203.0.113.24")>=0) {
                GS.argsBaseUrl = Common.replaceString(GS.argsBaseUrl, "203.0.113.24", "shop.example");
            }
            try {
                // A missing "name" makes decode throw, which the outer catch turns into a false
                // result.
                GS.argsTitleName = URLDecoder.decode(GS.mapArgs.get("name"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                GS.argsTitleName = GS.mapArgs.get("name");
            }
            GS.argsBaseUrl = GS.argsBaseUrl + "/"
                    + (GS.mapArgs.get("path")!=null?GS.mapArgs.get("path"):"")
                    + "/script/main/";
            GS.argsUrlToSite = GS.mapArgs.get("url") != null ? GS.mapArgs.get("url") : "";
            // Only the value FALSE, in any letter case, turns access off; a missing or other value
            // gives "TRUE".
            GS.argsForceAccess = GS.mapArgs.get("auth") != null
                    && GS.mapArgs.get("auth").toUpperCase().equals("FALSE")
                    ? "FALSE" : "TRUE";
            GS.argsVerUpUrl = GS.mapArgs.get("vup") != null ? GS.mapArgs.get("vup") : "";

            // Keeps the URL built from the code, because getCheckSum may later overwrite
            // argsBaseUrl with a server-supplied one.
            GS.argsBaseUrlOrg = GS.argsBaseUrl;
            boolean bBackupToo = false;

            // INITIALIZE_FLG のON条件は ブランチコードが上がった場合です。
            String argsBranchCodeOld = "0";
            // After the swap above this reads the stored branch; for a new title it reads the
            // launch value, so the comparison below cannot fire.
            if(GS.mapArgs.get("branch") != null) {
                argsBranchCodeOld = GS.mapArgs.get("branch");
            }
            // First launch of this title: create the common directory, stamp the install date and
            // key, and flush with a backup as well.
            if(GameListMgr.getMapArgs(GS.argsTitleDigetst) == null) {
                FileUtil.makeDirToSystem(CD.DN_COMMON, CD.ROOT_TARGET_APP);
                GS.mapArgs.put("installDate", Integer.toString(Common.todayUTC()));
                GS.mapArgs.put("key", GS.argsTitleDigetst);
                bBackupToo = true;
            } else {
                // Example: stored branch "2" and launch branch "3" gives 3 > 2, so the new branch
                // is saved, the intent is marked for replacement and the initialize flag is
                // written; a non-numeric branch throws and fails the call.
                if(Integer.parseInt(GS.argsBranchCode) > Integer.parseInt(argsBranchCodeOld)) {
                    GS.mapArgs.put("branch", GS.argsBranchCode);
                    GS.ma.getIntent().putExtra("status2", CD.EXTRA_STATUS_TITLE_INI_REPLACE);
                    if(!GS.initializeFlgOn()) {
                        throw new Exception("initializeFlgOn failure");
                    }
                }
            }
            // Updated on every successful launch and persisted with the record.
            GS.mapArgs.put("lastPlayDate", Integer.toString(Common.todayUTC()));
            GameListMgr.putGameArgsMap(GS.argsTitleDigetst, GS.mapArgs);
            GameListMgr.flush(bBackupToo);
        }catch(Exception e){
            Common.ePrintStackTrace(e);
            errMsgLaunch = e.toString();
            return false;
        }

        return true;
    }

    /**
     * Returns the decrypted domain, or "" on any check failure or exception. After every '%'
     * becomes '=', the layout is 16 hash characters, a decimal offset, 16 more hash characters,
     * then the encrypted domain. Example: "AAAAAAAAAAAAAAAA12BBBBBBBBBBBBBBBBxyz" gives offset 12,
     * second hash of 16 B's, ciphertext "xyz", and a key of keyForCode characters 12 to 35.
     */
    private static String domainFromCode(String code){
        String domain = "";
        try {
            code = Common.replaceString(code, "%", "=");
            String h = code.substring(0, 16);
            int iPosEnd = 0;
            // Finds the first non-digit after position 16; if there is none, iPosEnd stays 0 and
            // the substring below throws, giving "".
            for(int i=16;i<code.length();i++){
                String c = code.substring(i, i+1);
                if(!c.matches("[0-9]")) {
                    iPosEnd = i;
                    break;
                }
            }
            int iPos = Integer.parseInt(code.substring(16, iPosEnd));
            String h2 = code.substring(iPosEnd, iPosEnd + 16);
            String domainEnc = code.substring(iPosEnd + 16, code.length());
            String key = keyForCode.substring(iPos, iPos+24);
            domain = Crypt.decryptDESede(domainEnc, key);

            // The first hash must match a digest over the ciphertext, the decrypted domain and the
            // key's hex digest, so changing any part of the code rejects it.
            String h1 = Crypt.mD5Digest(domainEnc + domain + Crypt.mD5Digest32Hex(key));
            if(!h.equals(h1)) {
                return "";
            }
            // The second hash must equal a digest of the first hash, tying the two halves
            // together.
            h = Crypt.mD5Digest(h, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            if(!h2.equals(h)) {
                return "";
            }
        }catch(Exception e){
            Common.ePrintStackTrace(e);
            domain = "";
        }
        return domain;
    }

    /**
     * Soft reference so the bitmap can be dropped under memory pressure; getTitleImage reloads it
     * when that happens.
     */
    private static SoftReference<Bitmap> titleImage;

    public static boolean bHideTextNow = false;
    public static boolean bModeDebug = false;
    public static boolean bModeDebugSp = false;
    public static boolean bMyPhone = false;
    public static boolean bCanIChangeToDebug = false;

    public static boolean bSkipNow = false;

    /**
     * Scenario key and cipher, rebuilt by init from the title digest.
     */
    public static SecretKey scenarioSkey;
    public static Cipher scenarioCipher;

    /**
     * Synchronized so two inits cannot interleave; it clears the flags, builds the cipher, then
     * initializes the managers in a fixed order. Any exception records a MAIN_INIT error and calls
     * stopApplication.
     */
    public static synchronized void init(){
        TextMgr.addConsoleBufferSp("GS", "init()");
        try{
            checkSum = null;
            machineParams = null;
            bHideTextNow = false;
            bCanIChangeToDebug = false;
            bSkipNow = false;
            titleImage = null;
            ccodeResult = null;

            bStopApplication = false;

            DebugMgr.init();

            MyUncaughtExceptionHandler.free = "";

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            // First 24 characters of the 32-character hex digest of the title digest, taken as
            // ISO-8859-1 bytes, form the 24-byte DESede key, so argsSetting must have set
            // argsTitleDigetst first.
            DESedeKeySpec sksSpec = new DESedeKeySpec(Crypt.mD5Digest32Hex(GS.argsTitleDigetst).substring(0, 24).getBytes("ISO-8859-1"));
            GS.scenarioSkey = keyFactory.generateSecret(sksSpec);
            GS.scenarioCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            VarMgr.init();

            PersistentMgr.init();
            // Reads VarMgr.htSfVar, so it runs after VarMgr.init and PersistentMgr.init.
            titleIniSystemVar();

            Graphics.init();
            TextMgr.init();

            ImageMover.init();
            Graphicer.init();
            DebugView.init();
            SceneListMgr.init();
            SelectMgr.init();
            IfMgr.init();

            CgListMgr.init();
            SlotMgr.init();
            StorageMgr.init();
            SaveLoadMgr.init();
            SoundMgr.init();
            ScrachPadUtil.init();
            StepExecuter.init();
            ErrorViewActivity.init();

            GameListMgr.init();
            UserFile.clear();
            SettingMgr.init();

            InterruptMgr.init();
            // Runs last, since it calls into the managers initialized above.
            GS.resetGame();
        }catch(Exception e){
            Common.ePrintStackTrace(e);
            ErrorViewActivity.setError("MAIN_INIT", null);
            GS.stopApplication(e);
        }

    }

    //  システム変数から表示基準などを読み込む
    public static void titleIniSystemVar() {
        // Each base becomes center only when its value is exactly "center"; a missing or other
        // value gives left or top. Numeric values go through Integer.parseInt, so a non-number
        // throws out of this method.
        HashMapVer htSf = VarMgr.htSfVar;

        if(htSf.get("sf.quadavex_canvas_x_base") != null && htSf.get("sf.quadavex_canvas_x_base").equals("center")) {
            SM.CANVAS_X_BASE = CD.CANVAS_X_BASE_CENTER;
        } else {
            SM.CANVAS_X_BASE = CD.CANVAS_X_BASE_LEFT;
        }
        if(htSf.get("sf.quadavex_canvas_y_base") != null && htSf.get("sf.quadavex_canvas_y_base").equals("center")) {
            SM.CANVAS_Y_BASE = CD.CANVAS_Y_BASE_CENTER;
        } else {
            SM.CANVAS_Y_BASE = CD.CANVAS_Y_BASE_TOP;
        }
        if(htSf.get("sf.quadavex_image_x_base") != null && htSf.get("sf.quadavex_image_x_base").equals("center")) {
            SM.IMAGE_X_BASE = CD.IMAGE_X_BASE_CENTER;
        } else {
            SM.IMAGE_X_BASE = CD.IMAGE_X_BASE_LEFT;
        }
        if(htSf.get("sf.quadavex_image_y_base") != null && htSf.get("sf.quadavex_image_y_base").equals("center")) {
            SM.IMAGE_Y_BASE = CD.IMAGE_Y_BASE_CENTER;
        } else {
            SM.IMAGE_Y_BASE = CD.IMAGE_Y_BASE_TOP;
        }

        if(htSf.get("sf.quadavex_image_max_size") != null) {
            SM.IMAGE_MAX_SIZE = Integer.parseInt(htSf.get("sf.quadavex_image_max_size"));
        } else {
            SM.IMAGE_MAX_SIZE = CD.IMAGE_MAX_SIZE_DEFAULT;
        }

        if(htSf.get("sf.quadavex_media_thread_max_count") != null) {
            ImageMover.THREAD_COUNT = Integer.parseInt(htSf.get("sf.quadavex_media_thread_max_count"));
        } else {
            // Default of 5 media threads when the system variable is absent.
            ImageMover.THREAD_COUNT = 5;
        }
    }

    public static LinkedHashMap<String, String> mapArgsLast;

    public static boolean initializeFlgOn() {
        // Drops the cached title image so it is decoded again after reinitialization.
        titleImage = null;
        try{
            //  初期化フラグを Seek位置に書き込み
            ScrachPadUtil.writeIntToScratchPad(new Position(StorageMgr.getInstance().getPosCommonImg()), -1);
        } catch(Exception e) {
            Common.ePrintStackTrace(e);
            return false;
        }

        return true;
    }

    /**
     * Sets the stop flag at once, then logs, stops and joins the step timer on a new thread, so
     * the caller does not wait for the join. A ServerErrorException skips the error screen because
     * getCheckSum has already shown one; a null or other exception saves state and shows error
     * 90001.
     */
    public static void stopApplication(final Exception e){
        bStopApplication = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(e != null) {
                        String msg = "stopApplication#" + e.getClass() + ", " + e.getMessage();
                        Common.putLogError("GS", msg);
                    }

                    StepExecuter.stopTimer(true);
                    StepExecuter.timerThreadJoin();
                }catch(Exception e){
                    Common.ePrintStackTrace(e);
                }finally {
                    if(!(e instanceof ServerErrorException)) {
                        MyUncaughtExceptionHandler.saveState(e, "stopApplication() called. application downed.");
                        ErrorViewActivity.setError("Application Fatal Error", "90001");
                        GS.showFatalErrorView();
                    }
                }
            }
        }).start();
    }

    public static void showFatalErrorView() {
        // Does nothing when no activity is set; CLEAR_TOP removes activities above an existing
        // error view.
        if(GS.ma != null) {
            Intent intent = new Intent(GS.ma, ErrorViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GS.ma.startActivity(intent);
        }
    }

    public static void killProcess(){
        TextMgr.addConsoleBufferSp("GS", "killProcess()");
        // Stopping downloads and the timer is kept in its own try, so a failure there still lets
        // MagMain be restarted below.
        try {
            BatchDownlaod.stopDl();
            StepExecuter.stopTimer(true);
        }catch(Exception e){
            Common.ePrintStackTrace(e);
        }
        try{
            Intent intent = new Intent(GS.ma, MagMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // MagMain gets the process-kill status and is hidden from the recent-apps list.
            intent.putExtra("status", CD.EXTRA_STATUS_PROCESS_KILL);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            GS.ma.startActivity(intent);
        }catch(Exception e){
            Common.ePrintStackTrace(e);
        }
    }

    public static synchronized String getCheckSum() throws Exception {
        return getCheckSum(true);
    }

    public static synchronized String getCheckSum(boolean bReturnCheckSum) throws Exception {
        if(GS.checkSum != null && bReturnCheckSum) {
            return bReturnCheckSum ? GS.checkSum : "";
        }

        String phoneId = createPhoneId();
        // An optional "cb" argument is appended to the phone id after a comma.
        if(mapArgs.get("cb") != null) {
            phoneId = phoneId + "," + mapArgs.get("cb");
        }
        byte[] bData = DownloadUtil.download(Common.makeUrl(1, phoneId, ""), 1);
        String str = null;
        Vector<String> vecData = null;

        if (bData != null){
            // The response is decoded as Shift_JIS and split on CRLF; no data shows the error view
            // and throws ServerErrorException.
            str = new String(bData, "SJIS");
            vecData = Common.split(str, "\r\n");
        }
        if (str == null){
            ErrorViewActivity.setError("Server Can Not Access", null);
            GS.showFatalErrorView();
            throw new ServerErrorException();
        }
        GS.ccodeResult = Common.splitToStringAry(vecData.elementAt(0), ",");
        // "00000" is success; "00002" and "10001" get their own messages, and any other status
        // gets the generic network message.
        if(!GS.ccodeResult[0].equals("00000")) {
            String msg = "";
            if(ccodeResult[0].equals("00002")) {
                msg = "Your Machine Not Target";
            } else if(ccodeResult[0].equals("10001")) {
                msg = "Auth Failure";
            } else {
                msg = "Network Error / Server Error";
            }
            ErrorViewActivity.setError(msg, ccodeResult[0]);
            // A status of exactly 22 letters, digits or parentheses is also saved as crash state.
            if(ccodeResult[0].matches("[0-9a-zA-Z\\(\\)]{22}")) {
                MyUncaughtExceptionHandler.saveState(new Exception(GS.ccodeResult[0]));
            }

            GS.showFatalErrorView();
            throw new ServerErrorException();
        }
        // The checksum and machine parameters are stored even when the caller asked for the sd
        // table instead.
        GS.checkSum = vecData.elementAt(1);
        GS.machineParams = vecData.elementAt(3);

        MessageBroadcastReceiver.sendMessage(8);

        // The first successful check date is recorded once and never overwritten.
        if(!mapArgs.containsKey("ccodeDate")) {
            mapArgs.put("ccodeDate", Integer.toString(Common.todayUTC()));
            GameListMgr.putGameArgsMap(argsTitleDigetst, mapArgs);
            GameListMgr.flush(false);
        }

        // The sd-table request returns here, before any base URL override.
        if(!bReturnCheckSum) {
            return vecData.elementAt(4);
        }

        if(GS.ccodeResult.length > 3 && !GS.ccodeResult[3].equals("")) {
            GS.argsBaseUrl = GS.ccodeResult[3]
                        + (GS.mapArgs.get("path")!=null?GS.mapArgs.get("path"):"")
                        + "/script/main/";
        }
        return bReturnCheckSum ? GS.checkSum : "";
    }

    @SuppressLint("MissingPermission")
    private static String createPhoneId() throws Exception {
        String androidId = null;
        String phoneIMEI = null;
        String phoneNumber = null;
        String SimId = null;
        String S_SN = null;

        String wac = GS.mapArgs.get("code");

        androidId = Settings.Secure.getString(GS.ma.getContentResolver(), Settings.Secure.ANDROID_ID);

        String phoneId = (phoneInfoString(androidId) == null?"void":Crypt.mD5DigestBaes64(      androidId       + "1209mdsarew98ew" + wac)) + ":"
                + (phoneInfoString(phoneIMEI) == null?"void":Crypt.mD5DigestBaes64(         phoneIMEI       + "209dsalkmdsadsadsd82" + wac)) + ":"
                + (phoneInfoString(phoneNumber) == null?"void":Crypt.mD5DigestBaes64(       phoneNumber     + "2398nsadf98ml32q9ds" + wac)) + ":"
                + (phoneInfoString(SimId) == null?"void":Crypt.mD5DigestBaes64(             SimId           + "222fdi8mfdsai8as" + wac)) + ":"
                + (phoneInfoString(S_SN) == null?"void":Crypt.mD5DigestBaes64(              S_SN            + "0932mjfds98salsaai" + wac));

        phoneId += "," + GS.versionName;

        return phoneId;
    }

    public static String createTelephonyId(String str) throws Exception {
        // Keeps one id per install in the "telephonyInfo" preferences; once stored, later calls
        // return it and ignore str.
        SharedPreferences pref = GS.ma.getSharedPreferences("telephonyInfo", 0);
        String telephonyId = pref.getString("telephonyId", "");
        if(telephonyId.equals("")) {
            if(str == null) {
                // With no input the id is a random double as text; commit writes it synchronously.
                telephonyId = Double.toString(Math.random());
            } else {
                telephonyId = str;
            }
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("telephonyId", telephonyId);
            ed.commit();
        }

        return telephonyId;
    }

    /**
     * Returns null for null, empty, or a string of one repeated character such as "0000"; "0001"
     * is returned unchanged.
     */
    private static String phoneInfoString(String str) {
        if(str == null || str.equals("")) {
            str = null;
        } else {
            String strTop = str.substring(0, 1);
            boolean bSame = true;
            for(int i=0; i<str.length(); i++) {
                if(str.substring(i, i+1).equals(strTop)) {

                } else {
                    bSame = false;
                    break;
                }
            }
            if(bSame) {
                str = null;
            }
        }
        return str;
    }

    //  sd.tbl　sdの中身を取得。
    private static LinkedHashMap<String, String> makeHtSdFile(String sdfile) throws Exception {
        // Records are split on ".!!." and fields on "!..!"; the first field is the key and the
        // value is Slot.sdFileName of it. Empty records are skipped and insertion order is kept.
        // Example: "a!..!x.!!.b!..!y" gives keys a then b.
        LinkedHashMap<String, String> mpSdFile = new LinkedHashMap<>();
        String[] arySd = Common.splitToStringAry(sdfile, "\\.!!\\.");
        for (String aArySd : arySd) {
            if (!aArySd.equals("")) {
                String key = Common.splitToStringAry(aArySd, "!\\.\\.!")[0];
                mpSdFile.put(key, Slot.sdFileName(key));
            }
        }

        return mpSdFile;
    }

    public static LinkedHashMap<String, String> getHtSdFile() throws Exception {
        // Uses the stored table when the file has data; otherwise fetches it once from the server,
        // writes it as Shift_JIS and parses it.
        byte[] bytesSdfile = Sd.getInstance().fileRead(CD.SDFILE_NAME);
        if(bytesSdfile == null || bytesSdfile.length <= 0) {
            String sdFile = getCheckSum(false);
            Sd.getInstance().fileWrite(CD.SDFILE_NAME, sdFile.getBytes("SJIS"));
            return makeHtSdFile(sdFile);
        }
        return makeHtSdFile(new String(bytesSdfile, "SJIS"));
    }

    public static void resetGame() {
        // Selection, graphics and texture state are always reset, and skip is turned off outside
        // debug mode, even when the rotation cache keeps the rest.
        TextMgr.addConsoleBufferSp("GS", "resetGame()");

        SelectMgr.init();
        Graphics.resetGame();
        TextMgr.resetImage();
        Graphicer.getInstance().resetTexture();
        Graphics.clearTexAlreadyBind();

        if (!bModeDebug){
            StepExecuter.execSkipoff(false);
        }

        // 回転用キャッシュがある場合はゲーム状態を保持する
        if(SaveLoadMgr.cacheForRotate == null) {
            TextMgr.addConsoleBufferSp("GS", "resetGame()_2");
            if (!bModeDebug){
                StepExecuter.execAutooff();
            }
            ImageMover.resetGame();
            SoundMgr.resetGame();
            SlotMgr.slotToNotComplete();
            SlotMgr.resetGame();
            StepExecuter.resetGame();
            VarMgr.clearvar();

            SceneListMgr.modeFromSceneList(false);

            TextMgr.resetGame();
            TextMgr.clearTextAll();
            Graphicer.getInstance().clearImage();
            Graphicer.getInstance().bShowWaitClick = false;

            IfMgr.getInstance().reset();
            SaveLoadMgr.clearCache();

            DebugMgr.resetGame();
            InterruptMgr.resetGame();
        }

    }

    public static String getVerify(){
        return "";
    }

    /**
     * Decodes the title image again when the reference is null, cleared or recycled, running
     * System.gc first. A missing file stores a null bitmap, so the next call retries. Out of
     * memory shows an error message and stops the application.
     */
    public static Bitmap getTitleImage() {
        Bitmap bmp = null;
        try {
            if(titleImage == null || titleImage.get() == null || titleImage.get().isRecycled()) {
                System.gc();

                String fn = Digest.filePathDigest(CD.DN_USER_FILE + "titleImg");
                bmp = BitmapFactory.decodeFile(FileUtil.gameBaseDirSd() + fn, Graphics.options);
                titleImage = new SoftReference<>(bmp);
            }
            bmp = titleImage.get();
        } catch(Exception e) {
            Common.ePrintStackTrace(e);
            bmp = null;
        } catch(OutOfMemoryError e) {
            TextMgr.addConsoleBufferSp("GS", "getTitleImage() OOM_LEVEL_OOM has occured!");
            ErrorViewActivity.setError(CustomApplication.getStaticContext().getString(RR.getId("string.java_g_s_10")) + "\n" + CustomApplication.getStaticContext().getString(RR.getId("string.java_g_s_20")), null);
            Common.ePrintStackTrace(e);
            GS.stopApplication(null);
            bmp = null;
        }
        return bmp;
    }

    /**
     * Forces the next getTitleImage call to decode the file again.
     */
    public static void titleImageToNull() {
        titleImage = null;
    }

    public static void gotoLabelToFake() {
        // Sends the step executor to the CD.GOTO_FAKE_LABEL target.
        StepExecuter.setGotoLabelTarget(CD.GOTO_FAKE_LABEL);
    }

    public static void userAgentSet() {
        // A temporary WebView supplies the default user-agent string and is destroyed at the end.
        WebView webView = new WebView(GS.ma);
        WebSettings webSettings = webView.getSettings();
        // 画面の短辺からモニターサイズ区分を決める
        int size = Math.min(GS.metrics.widthPixels, GS.metrics.heightPixels);
        if(size < 480) {
            GS.monitorSize = CD.MONITOR_SIZE_SMALL;
        } else if(size < 600) {
            GS.monitorSize = CD.MONITOR_SIZE_MIDDLE;
        } else {
            GS.monitorSize = CD.MONITOR_SIZE_LARGE;
        }
        String machineProp = GS.metrics.density + "," + GS.metrics.densityDpi + "," + GS.metrics.scaledDensity + ","
                + GS.metrics.widthPixels + "," + GS.metrics.heightPixels + "," + GS.metrics.xdpi + "," + GS.metrics.ydpi + ","
                + GS.monitorSize;
        // The agent string joins the WebView agent and the display metrics with the marker
        // "!{}!Android", so metrics must be set before this call.
        GS.userAgent = "Android " + webSettings.getUserAgentString() + "!{}!Android" + machineProp;
        webView.destroy();
    }

    public static void orientationFix() {
        // When not in landscape, portrait is chosen if the rotate-monitor title setting,
        // upper-cased, equals CD.ON or debug mode is on; otherwise, and always when in landscape,
        // sensor landscape. The choice is copied to GameMainActivity.screenOrientation.
        Configuration config = GS.ma.getResources().getConfiguration();
        if(config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR).toUpperCase().equals(CD.ON) || bModeDebugSp) {
                // 縦画面
                GS.ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                GameMainActivity.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                // オリエンテーションを横に
                GS.ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                GameMainActivity.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
        } else {
            // 画面の向きを横固定
            GS.ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            GameMainActivity.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
    }

    public static void execCommonScenario() throws Exception {
        // Without an activity nothing happens; otherwise it waits in 100 ms steps for any running
        // load thread before resetting the game.
        if(GS.ma == null) {
            return;
        }

        while(SaveLoadMgr.isThreadLoadRun()) {
            SystemClock.sleep(100);
        }

        GS.resetGame();

        // Slot 0 gets the init scenario lines, then two appended tags make it wait for a click in
        // help mode and return to the title after the scenario ends.
        Slot slot = SlotMgr.slots[0];
        slot.setStatus(CD.SLOT_STATUS_COMPLETED);
        slot.setVecScenario(Common.split(StorageMgr.getInstance().getInitScenario(), "\r\n"));
        SlotMgr.currentToTop(0);
        slot.getVecScenario().add("[waitclick mode=showhelp]");
        slot.getVecScenario().add("[returntitle]");
        StepExecuter.setWaitStatus(0);
        // GameMainActivity starts in init-scenario mode, and CLEAR_TOP removes activities above
        // it.
        Intent intent = new Intent(GS.ma, GameMainActivity.class);
        intent.putExtra("startFrom", CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC);
        intent.putExtra("startMode", CD.START_MODE_INIT_SC);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GS.ma.startActivity(intent);
    }

    public static String getMachineParams() {
        return machineParams;
    }

    public static void setMachineParams(String machineParmas){
        GS.machineParams = machineParmas;
    }

}
