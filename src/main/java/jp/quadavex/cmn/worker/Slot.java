/*
 * Runs one scenario slot. A background thread started by dlStart() builds the T2 parameter and
 * takes the scenario from a cached label/jump map, from an encrypted file on SD, or from a web
 * download, then fetches the part files the steps refer to and sets status to 4 when the slot is
 * ready. On the game side, current() resets the step pointers and nextStep() hands out steps one
 * at a time from the interrupt vector or the main vector, replacing variables and applying cond.
 * searchLabel() resolves a pending goto inside this slot or asks SlotMgr to shift to the next
 * slot. The download counters and the progress text are static, so every slot and the batch
 * download share them.
 */
package jp.quadavex.cmn.worker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.exception.MyException;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.BatchDownlaod;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.IfMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.TheAudio;
import jp.quadavex.cmn.sound.TheVideo;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.DownloadUtil;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.Sd;

/**
 * シナリオ実行枠 Slotは、シナリオファイル１つとの対応関係にあります。
 */
public class Slot implements Runnable {

    /**
     * シナリオを一時的に保持する
     */
    private Vector<String> vecScenario;

    /**
     * 割り込み実行用のステップ
     */
    private Vector<String> vecScenarioInterrupt;

    /**
     * シナリオ内のラベル情報を保持する
     */
    public HashMap<String, String> hmLabel;

    /**
     * 先頭行からのステップ位置
     */
    private int pointer;

    /**
     * 割り込みステップ実行用、ステップ位置
     */
    private int pointerInterrupt;

    /**
     * シナリオのストレージ名
     */
    private String scenarioStorage = ""; // ステップ実行用

    /**
     * シナリオ取得用パラメータ
     */
    private String paramT2 = ""; // ダウンロード実行用

    /**
     * SD保存用ファイル名
     */
    private String sdFileName = ""; // バックアップ時のファイル名

    /**
     * ダウンロードステータス
     */
    public byte status;

    /**
     * Slotの実行状態
     */
    private byte bCurrent = 0;

    /**
     * Reset to false by dlStart and outOfCurrent; nothing in this class sets it to true, and it is
     * public for other classes.
     */
    public boolean bAlreadySearch = false;

    /**
     * ダウンロード総数
     */
    private static int allCount;

    /**
     * ダウンロード完了数
     */
    private static int compCount;

    /**
     * 現在のダウンロードバイト数
     */
    private static int dlcompSize;

    /**
     * 全部分ダウンロードバイト数
     */
    private static int totalSize;

    /**
     * プログレスバーのメッセージ
     */
    public static String pbText;

    /**
     * NextStep失敗リトライカウント
     */
    private int nextStepRetryCount;

    /**
     * nextStepExecute waits one second per attempt, so an unreadable scenario is retried up to
     * three times before the SD read error dialog is sent; dlStart and the failure path both
     * restore the count to this value.
     */
    private static final int NEXT_STEP_RETRY_MAX = 3;

    /**
     * シナリオファイルサイズ
     */
    private int scenarioFileSize;

    /**
     * シナリオバージョンコード
     */
    private int phpVersionCode;

    /**
     * デバッグ用 テキスト表示フラグ
     */
    private transient boolean bPutText;

    public Slot() {
        super();
        // Only the interrupt vector is created here. vecScenario and hmLabel stay null until a
        // load fills them, and outOfCurrent relies on this vector existing when it calls
        // removeAllElements.
        vecScenarioInterrupt = new Vector<String>();
    }

    /**
     * スロットチェンジ 割り込み実行中は実行されない
     */
    public boolean searchLabel() throws Exception {
        boolean bJump = false;
        // When the goto target is not in this slot, the slot moves on unless it is still
        // downloading. A completed slot is first reset to status 0 so that it no longer counts as
        // waiting.
        if (!isExistJumpLable()) {
            // ジャンプ先が現在のスロットにないので次のスロットに移動
            if (status != CD.SLOT_STATUS_SCENARIO_DL && status != CD.SLOT_STATUS_PARTS_DL) {
                if (status == CD.SLOT_STATUS_COMPLETED) { // 待機値クリア
                    status = 0;
                }
                SlotMgr.shiftSlot();
            }
        }
        else {
            if (status == CD.SLOT_STATUS_COMPLETED) {
                String target = StepExecuter.getGotoLabelTarget();
                // hmLabel maps each label to its step index held as a decimal string. A label at
                // index 12 sets pointer to 12, so the next nextStep returns that label step
                // itself.
                pointer = Integer.parseInt(hmLabel.get(target));
                bJump = true;
            }
        }
        return bJump;
    }

    /**
     * ※移動ステップチェック
     *
     * @return (boolean) 現在のスロットにジャンプ先があればtrue
     */
    private boolean isExistJumpLable() {
        String target = StepExecuter.getGotoLabelTarget();
        String storage = StepExecuter.getGotoLabelStorage();
        // The target is here when no storage was given (null or empty) or the storage equals this
        // slot's scenarioStorage, and the label name is also a key of hmLabel.
        return (!(storage != null && !storage.equals("")) || scenarioStorage.equals(storage)) // シナリオ違い
                && target != null && hmLabel.containsKey(target);
    }

    /**
     * 現在実行スロットへセット
     *
     * @return (boolean) カレントかどうか
     */
    public boolean current() {
        // This local variable shadows the byte field. The field is set to 1 only when SlotMgr's
        // current slot is this object.
        boolean bCurrent = true;
        if (!SlotMgr.getCurrentSlot().equals(this)) {
            bCurrent = false;
        }
        else {
            this.bCurrent = 1;
            // Index 0 is the first line of the received text, which checkScenario parses as the
            // header, so execution starts at index 1.
            pointer = 1; // 位置
            // -1 marks that no interrupt step is in progress; nextStepExecute also sets it back to
            // -1 when the interrupt vector runs out.
            pointerInterrupt = -1; // 割り込み位置リセット
        }
        return bCurrent;
    }

    /**
     * Slotを未使用にする
     */
    public void outOfCurrent() {
        // Drops the scenario and label references. A later nextStep on this slot finds firstLabel
        // null and tries readFromSd, which still works because sdFileName is kept.
        bCurrent = 0;
        setStatus(CD.SLOT_STATUS_EMPTY);
        vecScenario = null; // シナリオデータ参照クリア
        vecScenarioInterrupt.removeAllElements(); // インタラプト分岐
        bAlreadySearch = false;
        hmLabel = null; // ラベルデータ部参照クリア
    }

    /**
     * シナリオのDLを別スレッドで開始する.
     */
    public void dlStart() throws Exception {
        try {
            // Joins any earlier download thread so that only one slot downloads at a time, since
            // the counters reset below are static and shared.
            SlotMgr.threaDlRundJoin(); // 前のダウンロードスレッドの終了を待つ
            SlotMgr.bNowDownload = true;
            // A fresh map is required because dlStartRun calls hmLabel.clear() when the map cache
            // misses, and outOfCurrent leaves the field null.
            hmLabel = new HashMap<String, String>();
            allCount = 0;
            compCount = 0; // カウンタ リセット
            dlcompSize = 0;
            totalSize = 0;
            pbText = "";
            status = 0;
            bAlreadySearch = false;
            scenarioFileSize = 0;
            nextStepRetryCount = NEXT_STEP_RETRY_MAX;
            phpVersionCode = -1;
            // Status becomes 2 just before the thread starts. dlPartsRun later sets 3, a finished
            // load sets 4, and isAvailableScenario can drop it back to 0.
            status = 2;
            // run() executes on this thread. Its handle is published in SlotMgr.dlRunThread so
            // that the next dlStart can join it.
            Thread t = new Thread(this, "SlotDlThread");
            SlotMgr.dlRunThread = t;
            t.start();
        }
        catch (Exception e) {
            // If the thread could not be started, both flags are rolled back before rethrowing, so
            // SlotMgr never waits on a thread that never ran.
            SlotMgr.bNowDownload = false;
            SlotMgr.dlRunThread = null;
            throw e;
        }
    }

    /**
     * スレッド開始
     */
    @Override
    public void run() {
        try {
            // Every outcome reaches the finally block, which clears bNowDownload and the thread
            // handle whether the load succeeded, failed or ran out of memory.
            dlStartRun();
        }
        catch (Exception e) {
            String errMsg = "Slot#dlStartRun," + paramT2;
            // Only an ordinary exception removes the cached map for this parameter, so the next
            // attempt rebuilds it instead of reusing a map from a broken load.
            SlotMgr.mapMpLabelRemove(paramT2); // 異常なMapは削除
            Common.ePrintStackTrace(e, errMsg);
        }
        catch (OutOfMemoryError e) {
            TextMgr.addConsoleBufferSp(this, "OOM has occured!");
            // Memory errors and other throwables are logged, GC is requested and the thread ends
            // without rethrowing.
            System.gc();
            Common.ePrintStackTrace(e);
        }
        catch (Throwable e) {
            TextMgr.addConsoleBufferSp(this, "Throwable has throwed!");
            System.gc();
            Common.ePrintStackTrace(e);
        }
        finally {
            TextMgr.addConsoleBufferSp(this, "run.finish# " + paramT2);
            SlotMgr.bNowDownload = false;
            SlotMgr.dlRunThread = null;
        }
    }

    /**
     * スレッド開始
     *
     * @throws Throwable
     */
    private void dlStartRun() throws Throwable {

        // シナリオ取得用パラメータを作成
        paramT2 = SlotMgr.makeParamT2();
        TextMgr.addConsoleBufferSp(this, "dlStartRun# " + paramT2);
        // sdFileName is the MD5 hex of paramT2, so each distinct parameter string has its own
        // encrypted file on SD.
        sdFileName = Slot.sdFileName(paramT2);
        String scenario = null;
        boolean bExistScenarioAtSd = false;
        boolean bDownloadParts = true;
        if (SlotMgr.bBatchDl) {
            bDownloadParts = false; // バッチDLの場合はパーツDLをスキップ
        }
        if (!DebugMgr.bForceDL) { // デバッグ用: 常にWebから取得
            // まずはMapデータから取得を試みる
            HashMap<String, String> hmMpLabel = SlotMgr.mapMpLabelGet(paramT2);
            Vector<String> vecScenairoJumpStep = SlotMgr.mapScenarioJumpGet(paramT2);
            // The cache is used only when both the label map and the jump vector exist and the
            // label map is non-empty. vecScenario then holds only the cached jump and link steps,
            // parts are not downloaded, and bExistScenarioAtSd keeps the scenario from being
            // written back to SD.
            if (hmMpLabel != null && vecScenairoJumpStep != null && hmMpLabel.size() > 0) {
                pbText = "Loading...\n\n";
                MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_UPDATE);
                TextMgr.addConsoleBufferSp(this, "ReadFromMap# " + paramT2);
                hmLabel = hmMpLabel;
                // Storage is the text before the first comma; a parameter starting with
                // "start.sc," gives "start.sc".
                scenarioStorage = Common.splitToStringAry(paramT2, ",")[0]; // シナリオストレージをセット
                vecScenario = vecScenairoJumpStep;
                bExistScenarioAtSd = true;
                bDownloadParts = false;
            }
            else {
                // SDからシナリオの読み込みを試みる
                hmLabel.clear();
                // readFromSd fills vecScenario through scenarioSet. On success the labels are
                // rebuilt and the map is cached under paramT2.
                if (readFromSd() != null) {
                    bExistScenarioAtSd = true;
                    mpLabelSetting();
                    SlotMgr.mapMpLabelPut(paramT2, hmLabel);
                }
            }
        }
        if (!bExistScenarioAtSd) {
            TextMgr.addConsoleBufferSp(this, "ReadFromWeb# " + paramT2);
            // Webからシナリオテキスト取得
            int volume = 1572864;
            Pattern p = Pattern.compile("_dlpower_([0-9])_\\.");
            Matcher m = p.matcher(paramT2);
            if (m.find()) {
                volume = 1572864 * Integer.parseInt(m.group(1));
            }
            String Url = Common.makeUrl(CD.PHP_SCENARIO_DL, paramT2, Integer.toString(volume));
            // A parameter containing the fake goto label returns before anything is downloaded,
            // and the URL built above goes unused.
            if (paramT2.indexOf(CD.GOTO_FAKE_LABEL) >= 0) { // 終了FakeStep
                return;
            }
            pbMessage();
            byte[] b = DownloadUtil.download(Url, CD.DOWNLOAD_MODE_TEXT);
            if (b != null) {
                // The server text is decoded as Shift_JIS and trimmed before it is split into
                // steps.
                scenario = (new String(b, "SJIS")).trim();
            }
            if (DebugMgr.bControlStep && DebugMgr.bAutoRun) {
                scenario = autoRunScenarioSet(scenario);
            }
            scenarioFileSize = b.length;
            // scenarioSet splits the text and validates its header. On failure checkScenario has
            // already logged or shown the error, so the thread just ends.
            if (!scenarioSet(Url, scenario)) {
                return;
            }
            // ラベル配列設定
            mpLabelSetting();
            // Checked again after the download, because the goto target or the visible screen may
            // have changed meanwhile; status has then been reset to 0.
            if (!isAvailableScenario()) {
                return; // スレッド停止
            }
            // 最終ステップが「endmark」かどうかチェック
            if (phpVersionCode > 7 && !vecScenario.elementAt(vecScenario.size() - 1).trim().equals(CD.END_MARK)) {
                return;
            }
        }
        // シーンリストでのシナリオ再生の場合
        if (SceneListMgr.isScenePlayNow() && paramT2.indexOf("start.sc,") == 0) {
            fromSceneList();
        }
        // シナリオパーツDL
        if (!DebugMgr.bControlStep && bDownloadParts) {
            // Parts are collected from whichever vecScenario is loaded now, after a possible
            // scene-list rewrite.
            Vector<String> vecFiles = createPartsVecFrom(vecScenario);
            dlPartsRun(vecFiles);
        }
        if (isAvailableScenario()) {
            // SD設定ON時のみ書き込み 同時に暗号化
            if (SettingMgr.isSdBindingScenario() && !bExistScenarioAtSd) {
                writeScenarioToSd(scenario);
            }
            // Status 4 is set only after the parts download, and only while the scenario is still
            // available.
            status = 4;
        }
    }

    /**
     * 自動実行用に制御ステップ・画像ステップ・リンク内のステップのみ残す
     */
    private String autoRunScenarioSet(String scenario) {
        String[] stepArray = Common.splitToStringAry(scenario, CD.CRLF);
        String newScenario = stepArray[0];
        boolean bLinkNow = false;
        for (int i = 1; i < stepArray.length; i++) {
            if (isControleStep(stepArray[i]) || isStepEqualTag(stepArray[i], "[image ") || stepArray[i].equals(CD.END_MARK)
                    || bLinkNow) {
                newScenario += CD.CRLF + stepArray[i];
            }
            if (isStepEqualTag(stepArray[i], "[link ")) {
                bLinkNow = true;
            }
            else if (isStepEqualTag(stepArray[i], "[s ") || stepArray[i].equals("[s]")) {
                bLinkNow = false;
            }
        }
        return newScenario;
    }

    /**
     * シーンリスト再生時、最後のjump/callをシーン先へのjumpに差し替え、不要なステップを除く
     */
    private void fromSceneList() {
        // With no label at index 1, the scenario is read from SD again before it is edited.
        boolean bLabelCanUse = firstLabel() != null;
        if (!bLabelCanUse) {
            readFromSd(); // あらためてシナリオセット
        }
        boolean bAlready = false;
        // Walks from the end so that removals never shift indices still to be visited, and it
        // never reaches index 0. Only the last jump or call is kept, and it is replaced unless it
        // names an auto label. Earlier jumps and calls fall through to the later branches and are
        // deleted unless they contain eval. Steps that contain eval or begin with * are kept.
        for (int i = vecScenario.size(); i > 1; i--) { // 先頭のステップはそのまま残す
            String step = vecScenario.elementAt(i - 1);
            if ((step.indexOf("jump") == 1 || step.indexOf("call") == 1) && !bAlready) {
                bAlready = true; // 末尾から最初に見つかったjump/callのみ差し替える
                // True when "auto_label_" does not appear, since a step starting with [ or @
                // cannot contain it at index 0.
                if (step.indexOf("auto_label_") <= 0) {
                    // 自動ラベル以外
                    String reStep = "@jump storage=" + VarMgr.htFVar.get("f.sceneStorage") + " target="
                            + VarMgr.htFVar.get("f.sceneTarget");
                    vecScenario.remove(i - 1);
                    vecScenario.add(i - 1, reStep);
                }
            }
            else if (step.indexOf("eval") >= 0) {
                // evalを含むステップは除去しない
            }
            else if (step.indexOf("*") == 0) {
                // ラベルステップも除去しない
            }
            else {
                // その他は削除
                vecScenario.remove(i - 1);
            }
        }
        // A jump to f.sceneStorage and f.sceneTarget is always appended, so play reaches the scene
        // even when no jump or call was replaced.
        String gotoStep = "@jump storage=" + VarMgr.htFVar.get("f.sceneStorage") + " target="
                + VarMgr.htFVar.get("f.sceneTarget");
        vecScenario.add(gotoStep);
    }

    /**
     * シナリオからダウンロード対象のパーツファイル情報を集める
     */
    private Vector<String> createPartsVecFrom(Vector<String> vecScenario) throws Exception {
        // Each entry is a file-name/part-type string from StepExecuter.pickupFile, joined by
        // CD.DELIM. Duplicates and names containing & are skipped.
        String fnInfo;
        Vector<String> vecFiles = new Vector<String>();
        for (int i = 0; i < vecScenario.size(); i++) {
            String step = vecScenario.elementAt(i);
            fnInfo = StepExecuter.pickupFile(step);
            if (fnInfo != null && !vecFiles.contains(fnInfo) && fnInfo.indexOf("&") < 0) {
                vecFiles.addElement(fnInfo);
            }
            // 差分imageプリロード追加
            if (isStepEqualTag(step, "[image ")) {
                // The image step is passed again with "[layopt " in front, and any file pickupFile
                // returns for that form is added under the same rules.
                fnInfo = StepExecuter.pickupFile("[layopt " + step);
                if (fnInfo != null && !vecFiles.contains(fnInfo) && fnInfo.indexOf("&") < 0) {
                    vecFiles.addElement(fnInfo);
                }
            }
        }
        return vecFiles;
    }

    /**
     * シナリオをセットする
     */
    private boolean scenarioSet(String Url, String scenario) {
        // vecScenario is replaced even when the check fails, so the boolean result decides whether
        // the steps are usable.
        vecScenario = Common.split(scenario, CD.CRLF);
        return checkScenario(Url, scenario);
    }

    /**
     * シナリオを暗号化してSDカードに書き込む
     */
    private void writeScenarioToSd(String scenario) throws Exception {
        // The file name is DN_SDF, then "_s" and the MD5 name, with "_ca" added in auto-run debug
        // so that reduced scenarios use a separate file. The Shift_JIS bytes are encrypted with
        // triple DES, and readFromSd uses the same name and keys.
        if (sdFileName != null) {
            // 自動実行デバッグ時は識別子を付加
            Sd.getInstance().fileWrite(CD.DN_SDF + "_s" + sdFileName + (DebugMgr.bControlStep && DebugMgr.bAutoRun ? "_ca" : ""),
                    Crypt.encryptDESede(scenario.getBytes("SJIS"), GS.scenarioSkey, GS.scenarioCipher));
            // 作った後にマップも作る
            SlotMgr.mapMpLabelPut(paramT2, hmLabel);
        }
    }

    /**
     * シナリオ部分をSDカードから読み込む スレッド上から呼び出し
     */
    private byte[] readFromSd() {
        // Returns the encrypted bytes on success. It returns null when there is no file name, when
        // the file is missing or empty, or when any throwable occurs, which is logged and saved
        // via saveState. The decrypted text replaces vecScenario and scenarioStorage through
        // scenarioSet, with paramT2 passed in the URL slot.
        byte[] b = null;
        try {
            if (sdFileName == null) {
                return null;
            }
            // シナリオ部分読み出し
            b = Sd.getInstance().fileRead(CD.DN_SDF + "_s" + sdFileName + (DebugMgr.bControlStep && DebugMgr.bAutoRun ? "_ca" : ""));
            if (b != null && b.length != 0) {
                TextMgr.addConsoleBufferSp(this, "ReadFromSd# " + paramT2);
                String scenario = null;
                scenario = new String(Crypt.decryptDESede(b, GS.scenarioSkey, GS.scenarioCipher), "SJIS");
                scenarioSet(paramT2, scenario);
            }
            else {
                return null;
            }
        }
        catch (Throwable e) {
            Common.ePrintStackTrace(e);
            MyUncaughtExceptionHandler.saveState(e);
            b = null;
        }
        finally {
            // Normalizes an empty array to null, so callers only ever test for null.
            if (b == null || b.length == 0) {
                b = null;
            }
        }
        return b;
    }

    /**
     * パーツがあるSD内のパスを返す. パーツ種別/ファイル名
     *
     * @param filename ファイル名
     * @return 該当ファイルへのパス
     */
    public static String partsFilePathAtSd(String filename, String part) {
        // Video shares the BGM folder in this relative path, and dlPartsExec rewrites the folder
        // back when saving video. The result is part type, separator, file name.
        if (part.equals(CD.PARTS_TYPE_VIDEO)) {
            // ビデオの場合は、bmフォルダのパス
            part = CD.PARTS_TYPE_BGM;
        }
        return new StringBuilder(part).append(File.separator).append(filename).toString();
    }

    /**
     * paramT2からSD保存用のファイル名(MD5)を作る
     */
    public static String sdFileName(String paramT2) throws Exception {
        // 32-character MD5 hex of the whole parameter string.
        return Crypt.mD5Digest32Hex(paramT2);
    }

    /**
     * パーツファイルをダウンロードする
     *
     * @param vecFiles パーツファイル情報
     */
    private void dlPartsRun(Vector<String> vecFiles) throws Throwable {
        // Status 3 marks the parts stage for isDownloadNow and searchLabel.
        status = 3;
        String fnInfo;
        String fn;
        String part;
        HashMap<String, String> htPartsBatch = new HashMap<String, String>();
        HashMap<String, String> htPartsSingle = new HashMap<String, String>();
        for (int i = 0; i < vecFiles.size(); i++) {
            fnInfo = vecFiles.elementAt(i);
            // Splitting on CD.DELIM gives the file name first and the part type second.
            fn = Common.splitToStringAry(fnInfo, CD.DELIM)[0];
            part = Common.splitToStringAry(fnInfo, CD.DELIM)[1];
            htPartsBatch.put(fnInfo, part);
            // For a foreground image not yet on SD, a second key derived from the same name is
            // queued with the same type.
            if (part.equals(CD.PARTS_TYPE_FG_IMAGE)
                    && !FileUtil.isExistAtSd(Slot.partsFilePathAtSd(fn, part))) {
                htPartsBatch.put(fn + "_m!{}!" + part, part);
            }
        }

        if (htPartsBatch.size() > 0) {
            // allCount counts every queued key, including files that dlPartsExec will then skip as
            // already present.
            allCount = htPartsBatch.size();
            pbMessage();
            Slot.dlPartsExec(htPartsBatch, htPartsSingle);
            if (isAvailableScenario()) {
                Slot.dlSingleFileExec(htPartsSingle, this, 3);
            }
        }
    }

    /**
     * パーツを一括ダウンロードしてSDに書き込む. 一括で取得できなかったものはhtPartsSingleに入れる
     */
    public static void dlPartsExec(HashMap<String, String> htPartsBatch, HashMap<String, String> htPartsSingle) throws Throwable {
        String fnInfo;
        String fn;
        String part;
        byte[] fileBytes;
        String filePath;

        if (htPartsBatch.size() > 0) {
            dlcompSize = 0;
            totalSize = 0;
            // Starting at 1 makes the progress show "1 / N" at once. Each file already on SD adds
            // one, so 5 keys with 2 present leave compCount at 3 before the request.
            compCount = 1; // DL即開始を装う
            StringBuilder parts = new StringBuilder();
            // Keys are copied to an array so that entries can be removed from the map inside the
            // loop.
            String[] keys = htPartsBatch.keySet().toArray(new String[0]);
            for (String fnInfoKey : keys) {
                fn = Common.splitToStringAry(fnInfoKey, CD.DELIM)[0];
                part = Common.splitToStringAry(fnInfoKey, CD.DELIM)[1];
                // A file is requested only when it is absent from SD. For a sound effect while the
                // SE limit is exceeded, it must also be absent from the se_ folder.
                if (!FileUtil.isExistAtSd(Slot.partsFilePathAtSd(fn, part))
                        && (!part.equals(CD.PARTS_TYPE_SE) || !SlotMgr.isSeLimitOver() || !FileUtil.isExistAtSd(Slot.partsFilePathAtSd(fn,
                                "se_")))) {
                    // SD上に無いファイルのみダウンロード対象 (SE上限超過時はse_側も確認)
                    parts.append(part).append(":").append(fn).append(",");
                }
                else {
                    // すでにファイルが存在する場合はダウンロード不要
                    fnInfo = fnInfoKey;
                    TextMgr.addConsoleBufferSp("Slot", "DL-NoNeed." + fn + ":" + Slot.partsFilePathAtSd(fn, part));
                    pbMessage(3);
                    compCount++;
                    htPartsBatch.remove(fnInfo);
                }
            }
            if (!parts.toString().equals("")) {
                pbMessage();
                String url = Common.makeUrl(CD.PHP_PARTS_DL2, new StringBuilder(parts.substring(0, parts.length() - 1))
                        .toString(), "");

                // DL実行
                fileBytes = DownloadUtil.download(url, CD.DOWNLOAD_MODE_BINARY);

                // The response is a series of records, each a 10-character ASCII decimal length
                // followed by that many bytes. Records are matched to the remaining keys by
                // position, so they must come back in the order of the request.
                if (fileBytes != null) {
                    int ptr = 0;
                    // Decremented once because the loop increments the count before each record.
                    compCount--;
                    String[] fileKeys = htPartsBatch.keySet().toArray(new String[0]);
                    // Stops when the keys run out or the buffer has been fully consumed.
                    fnitr: for (int i = 0; i < fileKeys.length && fileBytes.length > ptr; i++) {
                        compCount++;
                        pbMessage(0);
                        fnInfo = fileKeys[i];
                        fn = Common.splitToStringAry(fnInfo, CD.DELIM)[0];
                        part = Common.splitToStringAry(fnInfo, CD.DELIM)[1];
                        // binary size part
                        byte[] b = new byte[10];
                        System.arraycopy(fileBytes, ptr, b, 0, 10);
                        ptr += 10;
                        String lenstr = new String(b, "ASCII"); // (0,10)
                        // A blank length consumes no data bytes, so the next record starts right
                        // after it.
                        if (lenstr.trim().equals("")) {
                            continue;
                        }
                        else if (Integer.parseInt(lenstr) == 0) {
                            continue fnitr;
                        }
                        else if (Integer.parseInt(lenstr) < 0) {
                            // 負のサイズが送られた場合は単独DL扱いにする
                            htPartsSingle.put(fnInfo + CD.DELIM
                                    // サイズ情報を付加
                                    + lenstr, part);
                            compCount--;
                        }
                        else {
                            // For example, with ptr 0 and length text "0000000100", bytes 10 to
                            // 109 are written and ptr becomes 110.
                            int len = Integer.parseInt(lenstr);
                            b = new byte[len];
                            System.arraycopy(fileBytes, ptr, b, 0, len);
                            ptr += len;
                            if (part.equals(CD.PARTS_TYPE_SE) && SlotMgr.isSeLimitOver()) {
                                // Sound effects beyond the SE limit are written to the sub folder
                                // instead.
                                part = CD.PARTS_TYPE_SE_SUB; // パスの分岐
                            }
                            // Names with a ".." segment are skipped after their bytes were
                            // consumed, so later records stay aligned.
                            if (!isInPartsDir(fn)) {
                                continue fnitr;
                            }
                            filePath = Slot.partsFilePathAtSd(fn, part);
                            // partsFilePathAtSd mapped video to the BGM folder, so that folder
                            // name is swapped back before writing.
                            if (part.equals(CD.PARTS_TYPE_VIDEO)) {
                                // ビデオはvdフォルダに保存
                                filePath = Common.replaceString(filePath, CD.PARTS_TYPE_BGM, CD.PARTS_TYPE_VIDEO);
                            }
                            FileUtil.writeToSd(b, filePath);
                        }
                    }
                    // Resets the SE file count after the writes, since files may have been added
                    // to the SE folders.
                    SlotMgr.seDirFileCountReset(); // SE最大数カウント変更
                }
            }
        }
    }

    /**
     * 一括DLで取得できなかったファイルを個別にダウンロードする.
     */
    public static void dlSingleFileExec(HashMap<String, String> htPartsSingle, Slot slot, int retryCount) throws Throwable {
        int size;
        String url;
        String fnInfo;
        String fn;
        String part;

        // Each key carries name, type and the negative size from the batch response; the batch
        // path never adds an entry that lacks this third field.
        if (htPartsSingle.size() > 0) {
            String[] keys = htPartsSingle.keySet().toArray(new String[0]);
            for (String fnInfoKey : keys) {
                compCount++;
                fnInfo = fnInfoKey;
                dlcompSize = 0; // カウンタ リセット
                totalSize = 0; // カウンタ リセット
                pbMessage();
                fn = Common.splitToStringAry(fnInfo, CD.DELIM)[0];
                part = Common.splitToStringAry(fnInfo, CD.DELIM)[1];

                if (!isInPartsDir(fn)) {
                    continue;
                }
                // A size text of "-000012345" parses as -12345, so totalSize becomes 12345; -1
                // leaves totalSize at 0.
                size = Integer.parseInt(Common.splitToStringAry(fnInfo, CD.DELIM)[2]);
                if (size == -1) {
                    totalSize = 0;
                }
                else {
                    totalSize = -1 * size;
                    pbMessage();
                }
                url = Common.makeUrl(CD.PHP_PARTS_DL, part, fn, "0");

                // DL実行 リトライ可
                DownloadUtil.download(url, 2, Slot.partsFilePathAtSd(fn, part), retryCount);
                // 書き出し完了後にSDカード上のファイル情報を渡す
                if (MagImage.isPatchFile(Slot.partsFilePathAtSd(fn, part))) {
                    // パッチの場合はそれらしいファイルを追加する
                    MagImage.addPatch(Slot.filePath(fn, part));
                }
                else if (part.equals(CD.PARTS_TYPE_VIDEO)) {
                    // 動画の場合はbmのパスを渡す
                    TheVideo.addPatch(Slot.filePath(fn, CD.PARTS_TYPE_BGM));
                }
                else if (TheAudio.isPatchFile(Slot.partsFilePathAtSd(fn, part))) {
                    TheAudio.addPatch(Slot.filePath(fn, part));
                }
                pbMessage();
                // Stops when the slot's scenario is no longer available. Static callers that pass
                // a null slot always run through every file.
                if (slot != null && !slot.isAvailableScenario()) {
                    // ダウンロードキャンセル
                    return;
                }
            }
        }
    }

    /**
     * ファイル名がパーツフォルダの外を指していないかチェック
     *
     * @return 上位フォルダへの参照を含まなければtrue
     */
    private static boolean isInPartsDir(String fn) {
        // Rejects null and any name with a segment equal to "..", splitting on both slash kinds.
        // "bg/../x.png" fails, while "bg/..x.png" passes.
        if (fn == null) {
            return false;
        }
        for (String name : fn.split("[/\\\\]")) {
            if (name.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * ダウンロードしたデータが有効かチェック
     *
     * @return 有効ならtrue
     */
    private boolean isAvailableScenario() {
        boolean bReadable = true;
        // Outside batch mode there are three unavailable cases, since && binds tighter than ||.
        // These are: no slot is complete and this slot lacks the goto target; the target is the
        // fake label; or the game screen is hidden and no batch download thread runs. In batch
        // mode the result is always true.
        if (!SlotMgr.bBatchDl && (SlotMgr.completeSlotCount() == 0 && !isExistJumpLable() || StepExecuter.getGotoLabelTarget() != null
                && StepExecuter.getGotoLabelTarget().equals(CD.GOTO_FAKE_LABEL) || !GameMainActivity.isVisible()
                && !BatchDownlaod.isThreadBatchDownloadRun())) {
            TextMgr.addConsoleBufferSp(this, "Scenario not available. " + paramT2 + ", compSlot=" + SlotMgr.completeSlotCount()
                    + ", isExistJumpLable=" + isExistJumpLable() + ", getGotoLabelTarget=" + StepExecuter.getGotoLabelTarget());
            // Status 0 keeps the slot from being treated as ready.
            status = 0;
            bReadable = false;
        }
        return bReadable;
    }

    /**
     * 一括DL時には何もしない
     */
    private static void pbMessage() {
        pbMessage(0);
    }

    /**
     * Builds text such as "Downloading...\n[ 3 / 10 ]\n", or "[ --/-- ]" when allCount is 0. It
     * does nothing in batch mode and broadcasts only while the wait screen is shown. A positive
     * time, used on the skip path of dlPartsExec, adds a 5 ms sleep.
     */
    private static void pbMessage(int time) {
        if (!SlotMgr.bBatchDl) {
            String s = "Downloading...\n";
            if (allCount > 0) {
                s += "[ " + compCount + " / " + allCount + " ]\n";
            }
            else {
                s += "[ --/-- ]\n";
            }
            pbText = s;
            if (Graphicer.isBShowWaitDownloadPlease()) {
                MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_UPDATE);
            }
            if (time > 0) {
                SystemClock.sleep(5);
            }
        }
    }

    /**
     * シナリオにエラーが無いかどうかをチェックする
     *
     * @param scenario サーバから取得されたシナリオテキスト
     * @return シナリオに問題なければtrue
     */
    private boolean checkScenario(String Url, String scenario) {
        boolean bSuccess = false;
        String result = "";
        if (scenario != null) {
            try {
                // The text is split at argsTitleId followed by CRLF. The header fields separated
                // by ':' are result code, storage, an unused field, version and MD5 of the body.
                // For example, fields 00000, start.sc, x, 9 and a 32-hex digest set storage to
                // start.sc and the version to 9.
                String[] strHb = Common.splitToStringAry(scenario, GS.argsTitleId + "\\\r\\\n");
                String[] response = Common.splitToStringAry(strHb[0], ":");
                result = response[0];
                scenarioStorage = new String(response[1]);
                if (response.length > 3 && response[3].matches("^[0-9]+$")) {
                    phpVersionCode = Integer.parseInt(response[3]);
                }
                if (response.length > 4 && response[4].matches("^[0-9a-fA-F]{32}$")) {
                    // A digest mismatch returns false at once, skipping the save and the error
                    // dialog below; the check is bypassed in step-control debug.
                    if (!Crypt.mD5Digest32Hex(strHb[1]).equals(response[4]) && !DebugMgr.bControlStep) {
                        // 機種依存文字を使用してる可能性
                        Common.putLogWarning(
                                this,
                                "Slot#checkScenario. MD5 not match" + "\n" + Crypt.mD5Digest32Hex(strHb[1]) + "  vs  " + response[4]
                                        + "\n機種依存文字を使用してる可能性があります。" + "\n↓↓↓↓↓" + "\n" + scenario);
                        return bSuccess;
                    }
                }
                // Only the result code "00000" is accepted; any other code, null text or parse
                // exception reaches the error path below.
                if (result.equals("00000")) {
                    return true;
                }
            }
            catch (Exception e) {
                Common.ePrintStackTrace(e);
            }
        }
        // エラー時はセーブデータを作成
        try {
            // Before reporting, the game state is saved to save number 104.
            SaveLoadMgr.save(104);
        }
        catch (Exception e) {
            Common.ePrintStackTrace(e);
        }
        Common.putLogWarning(this, "Slot#checkScenario failure. " + scenario);
        Exception e1 = new Exception("Slot#checkScenario failure. " + scenario + paramT2);
        String msg = "SYSTEM ERROR HAS OCCURED" + "[r]" + "CODE=EC-01001," + result;
        // Debug builds add the URL, log it and wait 3 seconds without showing a dialog.
        if (GS.bModeDebug) {
            msg += "[r]" + Url;
            Common.putLogWarning(this, msg);
            SystemClock.sleep(3000);
        }
        else {
            String errMessage;
            // シナリオエラー
            if (result.matches("[0-9]{5}")) {
                errMessage = "SCENARIO ERROR" + "\n"
                        + CustomApplication.getStaticContext().getString(RR.getId("string.java_slot_10"))
                        + CustomApplication.getStaticContext().getString(RR.getId("string.java_slot_20")) + "\n" + paramT2;
                MyUncaughtExceptionHandler.saveState(e1);
            }
            // 通信エラー
            else {
                errMessage = "NETWORK ERROR" + "\n"
                        + CustomApplication.getStaticContext().getString(RR.getId("string.java_slot_30"));
            }
            // The step timer is stopped before the warning dialog is broadcast.
            StepExecuter.stopTimer(false);
            GameMainActivity.setWarnningMsg(errMessage);
            MessageBroadcastReceiver.sendMessage(CD.DIALOG_WARNNING);
        }
        return bSuccess;
    }

    /**
     * ラベル位置とジャンプステップの一覧を作る
     */
    private void mpLabelSetting() {
        // Skipped in scenario-only batch mode, and also when labels exist and a jump vector is
        // already cached for paramT2. Each label maps to its index as a decimal string, and every
        // step that gotoStep or linkStep recognises is copied into the jump vector cached per
        // paramT2.
        if ((!SlotMgr.bBatchDl || !BatchDownlaod.bScenarioOnly)
                && (hmLabel == null || hmLabel.size() <= 0 || SlotMgr.mapScenarioJumpGet(paramT2) == null)) {
            hmLabel = new HashMap<String, String>();
            Vector<String> vecScenairoJump = new Vector<String>();
            String step;
            for (int i = 0; i < vecScenario.size(); i++) {
                step = vecScenario.elementAt(i);
                // ラベル配列設定
                String label = StepExecuter.labelStep(step);
                if (label != null) { // null形のオブジェクトは設定されない
                    // 行番号を文字列で保持
                    hmLabel.put(new String(label), Integer.toString(i));
                }
                if (StepExecuter.gotoStep(step, this) != null || StepExecuter.linkStep(step, this) != null) {
                    vecScenairoJump.add(new String(step));
                }
            }
            SlotMgr.mapScenarioJumpPut(paramT2, vecScenairoJump);
        }
    }

    /**
     * 実行中のSLOT変化に備えてシンクロナイズ
     */
    public String nextStep(boolean bInterruptStep) throws Exception {
        // Locks on InterruptMgr's data so that the slot and interrupt state cannot change while a
        // step is read and the pointer advanced. The retry path re-enters through nextStep, which
        // Java monitors allow.
        synchronized (InterruptMgr.hmInterruptData) {
            return nextStepExecute(bInterruptStep);
        }
    }

    /**
     * 次のステップを取得する
     */
    private String nextStepExecute(boolean bInterruptStep) throws Exception {
        String step = null;
        // シナリオが失われている場合はSDから読み直す
        if (firstLabel() != null || GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC) || readFromSd() != null) {
            try {
                if (InterruptMgr.isInterruptExecuting()) {
                    step = vecScenarioInterrupt.elementAt(pointerInterrupt);
                    pointerInterrupt++;
                    // With two interrupt steps and pointerInterrupt 0, the first call returns step
                    // 0. The second returns step 1, reaches 2 and clears the vector, leaving -1.
                    if (pointerInterrupt >= vecScenarioInterrupt.size()) {
                        vecScenarioInterrupt.clear();
                        pointerInterrupt = -1;
                    }
                }
                else {
                    // On the first step of a scenario, the previous one is recorded as passed.
                    // Skip mode is turned off on entering an unread scenario, except during a long
                    // click, auto run or when skipping unread text is allowed.
                    if (pointer == 1) {
                        SceneListMgr.passedScenario(SlotMgr.passedParamT2); // シナリオ通過済記録
                        SlotMgr.passedParamT2 = paramT2;
                        // 未読のシナリオに入った場合はスキップモードをオフにする
                        if (StepExecuter.isSkipModeNow() && !StepExecuter.bLongClickNow && !DebugMgr.bAutoRun
                                && !SceneListMgr.isPassedScenario(paramT2) && !SettingMgr.isSkipNotYet()) {
                            StepExecuter.execSkipoff(true);
                        }
                    }
                    step = vecScenario.elementAt(pointer);
                    pointer++;
                }

                step = new String(step);

                // Interrupt steps are returned as given, without variable replacement or cond.
                if (!bInterruptStep) {
                    // 前後の空白を除き、ステップ中の変数を置換
                    step = VarMgr.replaceVar(step.trim());
                    if (!VarMgr.cond(step)) { // cond=trueのみ実行
                        TextMgr.addConsoleBufferSp(this, "[cond=false]:" + step);
                        // The pointer has already advanced, so a false cond skips the step by
                        // returning an empty string.
                        return "";
                    }
                }

                // ステップ制御デバッグ時
                if (DebugMgr.bControlStep && step.length() > 1) {
                    // pointer is 2 right after the slot's first step, so text display restarts
                    // there.
                    if (pointer == 2) {
                        bPutText = true; // 新しいスロットの始まり 先頭リセット
                    }
                    // controleStepから除外すべきステップ
                    if (!isControleStep(step) && (step.indexOf("[") == 0)) {
                        // 画像差分確認用シオリ
                        if (isStepEqualTag(step, "[image ")) {
                            String storage = StepExecuter.separateValue(step).get("storage");
                            CgListMgr.checkShiori(storage);
                        }
                        step = "";
                    }
                    else {
                        // jumpやcallはコントロールステップ どこに飛ぶのか見えるように
                        if ((isStepEqualTag(step, "[jump") && step.indexOf("*auto_label_") < 0) || isStepEqualTag(step, "[call")) {
                            StepExecuter.execPosition("@position layer=message0 page=fore visible=true opacity=200 color=000000 left=0 top=0 width=800 height=600");
                            StepExecuter.execCurrent("@current layer=message0 withback=false page=fore");
                            StepExecuter.execText((!IfMgr.getInstance().isInWork(step) ? "《NotWork》" : "→") + step + "[r]");
                        }
                        // Polls every 10 ms until the console allows the next step.
                        while (!StepExecuter.bConsoleStepNext) { // コンソールからの命令待ち
                            Thread.sleep(10);
                        }
                        // Only the first text line after the slot starts, or any line during a
                        // link, is shown. Lines without "emb" are cut to 26 characters plus "...",
                        // so a 40-character line shows its first 26 characters, "..." and [r].
                        if (!step.substring(0, 1).equals("[") && !step.substring(0, 1).equals("*")) {
                            // テキストステップ
                            if (!bPutText && !StepExecuter.bNowLinkStepExec) {
                                step = "";
                            }
                            else {
                                // テキストは長ければ一部を残して...として表示させ[r]を付加
                                if (step.indexOf("emb") < 0) {
                                    // emb以外は26文字で切る
                                    step = step.substring(0, (step.length() > 26 ? 26 : step.length())) + "...";
                                }
                                step += "[r]";
                                bPutText = false;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                String msg = "Slot#nextStep," + e.getClass() + ", " + e.getMessage() + ",wt=" + StepExecuter.getWaitStatus() + ", "
                        + paramT2;
                Common.ePrintStackTrace(e, msg);
                Common.putLogWarning(this, "Slot#nextStep, " + e.toString() + ", step=" + step);
                // Only an index overrun stops the application, after the pointer, the step count,
                // the first step and the last ten steps are recorded. For other exceptions, the
                // method returns whatever step held when the exception was thrown.
                if (e instanceof ArrayIndexOutOfBoundsException) {
                    // エラー情報を記録してアプリを停止する
                    ErrorViewActivity.setError("SLOT_NEXT_STEP " + pointer + "/" + vecScenario.size(), null);
                    MyUncaughtExceptionHandler.free += ",\r\n ErrorSlot=" + paramT2 + ",\r\n isInWork="
                            + IfMgr.getInstance().isInWork("") + ",\r\n WaitStatus=" + StepExecuter.getWaitStatus() + ",\r\n GotoLabel="
                            + StepExecuter.getGotoLabelStorage() + "," + StepExecuter.getGotoLabelTarget() + ",\r\n StepCount="
                            + vecScenario.size() + ":" + sdFileName + ",\r\n firstStep="
                            + (vecScenario.size() > 0 ? vecScenario.elementAt(0) : "vecScenario.size()=0");

                    for (int sete = vecScenario.size(); sete > 0; sete--) {
                        // Keeps the last ten entries; with 25 steps, sete runs from 25 to 16 and
                        // appends elements 24 to 15.
                        if (sete > vecScenario.size() - 10) {
                            MyUncaughtExceptionHandler.free += ",\r\n fromLastStep=" + vecScenario.elementAt(sete - 1);
                        }
                    }
                    GS.stopApplication(e);
                }
            }
        }
        else {
            // シナリオが読めない場合は時間を置いて再度試す
            if (nextStepRetryCount > 0) {
                // Waits one second and retries through nextStep, using up one of the retries set
                // in dlStart.
                SystemClock.sleep(1000);
                nextStepRetryCount--;
                step = nextStep(bInterruptStep);
            }
            else {
                // After the retries are used up, the counter is restored, the SD read error dialog
                // is requested, the timer is stopped and the state is saved.
                nextStepRetryCount = NEXT_STEP_RETRY_MAX;
                MessageBroadcastReceiver.sendMessage(CD.DIALOG_SD_READ_ERROR);
                StepExecuter.stopTimer(false);
                MyUncaughtExceptionHandler.saveState(new MyException(
                        "Slot#nextStep readFromSd() is null. maybe I/O Exception occured at SD."));
                step = ""; // リトライしても読めないので空にして終了
            }
        }
        return step;
    }

    /**
     * デバッグ用メソッド
     */
    private boolean isControleStep(String step) {
        // Prefix tests on the step. "[s]" must match exactly, while "[s " needs a following space.
        // Any step counts while a link step is executing.
        return isStepEqualTag(step, "[if") || isStepEqualTag(step, "[elsif") || isStepEqualTag(step, "[else")
                || isStepEqualTag(step, "[endif") || isStepEqualTag(step, "[link") || isStepEqualTag(step, "[endlink")
                || step.equals("[s]") || isStepEqualTag(step, "[s ") || isStepEqualTag(step, "[eval")
                || isStepEqualTag(step, "[call") || isStepEqualTag(step, "[return") || isStepEqualTag(step, "[returntitle")
                || isStepEqualTag(step, "[jump") || isStepEqualTag(step, "[while") || isStepEqualTag(step, "[endwhile")
                || isStepEqualTag(step, "[breakwhile") || isStepEqualTag(step, "[laycount")
                || isStepEqualTag(step, "[debugdialog") || isStepEqualTag(step, "*") || StepExecuter.bNowLinkStepExec;
    }

    /**
     * 最初のラベルを返す
     *
     * @return ラベル、無ければnull
     */
    private String firstLabel() {
        String label = null;
        // Index 1 is checked because index 0 holds the header. The result is null when the vector
        // is null or has fewer than two entries.
        if (vecScenario != null && vecScenario.size() >= 2) {
            String step = vecScenario.elementAt(1);
            label = StepExecuter.labelStep(step);
        }
        return label;
    }

    /**
     * 直前のステップを渡す
     */
    public String stepBack() {
        String backStep;

        // Works only on a completed slot; otherwise a placeholder text is returned.
        if (status != CD.SLOT_STATUS_COMPLETED) {
            backStep = "SLOT NOT COMPLETE!!";
        }
        else {
            if (InterruptMgr.isInterruptExecuting()) {
                if (pointerInterrupt > 0) {
                    pointerInterrupt--;
                }
                backStep = vecScenarioInterrupt.elementAt(pointerInterrupt);
            }
            else {
                if (pointer > 1) {
                    // The pointer stays at 1 or above, so the header is never returned. With
                    // pointer 5, the call returns element 4, and the next nextStep returns element
                    // 4 again.
                    pointer--;
                }
                backStep = vecScenario.elementAt(pointer);
            }
        }
        return backStep;
    }

    public boolean isCurrent() {
        // 1 is set only by current() or setBCurrent, and outOfCurrent sets 0.
        return bCurrent == 1;
    }

    /**
     * ちょうどこのスロットでDL中かどうかチェック
     *
     * @return DL中ならtrue
     */
    public boolean isDownloadNow() {
        return status == CD.SLOT_STATUS_SCENARIO_DL || status == CD.SLOT_STATUS_PARTS_DL;
    }

    /**
     * 割り込み実行用のステップを追加
     *
     * @param step
     */
    public void addStepToScenario(String step) {
        // Appended steps are handed out by nextStepExecute while InterruptMgr reports an interrupt
        // in progress.
        vecScenarioInterrupt.addElement(step);
    }

    /**
     * ステータスが分からなくても使用できるファイルパス(絶対)を取得
     *
     * @return ファイルパス
     */
    public static String filePath(String fn, String part) {
        // The absolute path is the SD game base directory plus a digest of one of three things.
        // These are the bare name when part is null, the user-file directory plus the name when
        // the game started from the main init scenario, or otherwise the relative parts path.
        String filePath = FileUtil.gameBaseDirSd();
        if (part == null) {
            filePath += Digest.filePathDigest(fn);
        }
        else if (GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
            filePath += Digest.filePathDigest(CD.DN_USER_FILE + fn);
        }
        else if (part != null) {
            filePath += Digest.filePathDigest(partsFilePathAtSd(fn, part));
        }
        return filePath;
    }

    /**
     * 何ページ何行目をやっているのか。Debug用
     *
     * @return (String)
     */
    public String nowPosition() {
        // Gives the parameter and the step index, for example "start.sc,…+12".
        return paramT2 + "+" + pointer;
    }

    /**
     * SDカードから読み込んだシナリオが、おかしくて解読できなかったばあいにダイアログを出力
     *
     * @param c
     */
    public static void showSdReadErrorDialog(Context c) {
        // The dialog cannot be cancelled. The positive button restarts the step timer that the
        // failure path stopped. The negative button saves to 104, points the goto at the fake
        // label and kills the process.
        Common.getAlertDialogBuilder(c, Common.ALERT_TYPES.ALERT).setCancelable(false)
                .setTitle(c.getString(RR.getId("string.java_slot_40")))
                .setMessage(c.getString(RR.getId("string.java_slot_50")) + "\n" + c.getString(RR.getId("string.java_slot_60")))
                .setPositiveButton(c.getString(RR.getId("string.java_slot_70")), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StepExecuter.startTimer();
                    }
                }).setNegativeButton(c.getString(RR.getId("string.java_slot_80")), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveLoadMgr.save(104);
                        GS.gotoLabelToFake();
                        GS.killProcess();
                    }
                }).create().show();
    }

    /**
     * ステップが指定のタグで始まるかチェック
     *
     * @param step
     * @param cmp
     * @return 前方一致ならtrue
     */
    private boolean isStepEqualTag(String step, String cmp) {
        // 前方一致
        return step.indexOf(cmp) == 0;
    }

    /**
     * パーツ合計サイズを設定
     *
     * @param totalSize
     */
    public static void setTotalSize(int totalSize) {
        // pbMessage shows only counts, so setting a size here just refreshes the progress text.
        Slot.totalSize = totalSize;
        pbMessage();
    }

    public static void setDlcompSize(int dlcompSize) {
        // Also only triggers a refresh of the shared progress text.
        Slot.dlcompSize = dlcompSize;
        pbMessage();
    }

    public void setBCurrent(byte current) {
        // Any value other than 1 makes isCurrent false.
        bCurrent = current;
    }

    public void setStatus(byte status) {
        // Status values 2, 3 and 4 are also set directly by the download code.
        this.status = status;
    }

    public Vector<String> getVecScenario() {
        // Returns the live vector, which fromSceneList may edit in place.
        return vecScenario;
    }

    public String getScenarioStorage() {
        return scenarioStorage;
    }

    public int getPointer() {
        return pointer;
    }

    public int getPointerInterrupt() {
        return pointerInterrupt;
    }

    public void setVecScenario(Vector<String> vecScenario) {
        // Callers that replace the steps should also keep pointer and hmLabel consistent with the
        // new vector.
        this.vecScenario = vecScenario;
    }

    public void setVecScenarioInterrupt(Vector<String> vecScenario) {
        // Must not be given null, because outOfCurrent and addStepToScenario use this vector
        // directly.
        vecScenarioInterrupt = vecScenario;
    }

    public Vector<String> getVecScenarioInterrup() {
        return vecScenarioInterrupt;
    }

    public int getTotalFileSize() {
        // Set only by a web download and reset to 0 by dlStart, so a map or SD load reports 0.
        return scenarioFileSize;
    }

    public String getParamT2() {
        // Empty until the download thread builds it in dlStartRun.
        return paramT2;
    }

    public void setPointer(int pointer) {
        // An index into vecScenario, where 1 is the first step after the header.
        this.pointer = pointer;
    }

    public void setPointerInterrupt(int pointerInterrupt) {
        // -1 means no interrupt step is pending.
        this.pointerInterrupt = pointerInterrupt;
    }

}
