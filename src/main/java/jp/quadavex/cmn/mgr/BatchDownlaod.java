/*
 * Runs a bulk download of a title's resources in the background while a progress dialog shows
 * counts, kilobytes, elapsed time and speed. A confirmation dialog picks full or scenario-only
 * mode, and startDl shows the progress dialog and starts DlAsyncTask, which calls dlExec. dlExec
 * fetches parts in size-bounded batches, then walks each storage/target pair through SlotMgr and
 * StepExecuter. The UI and the worker share static state: cached lists, the nextParts and
 * nextStotar positions, the byte total and isCancel. Positions and total are saved through
 * PersistentMgr so that a stopped run resumes where it left off.
 */
package jp.quadavex.cmn.mgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.DownloadUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.Sd;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

public class BatchDownlaod {

    //実行キャンセルされた？
    private static boolean isCancel = true;

    //ダイアログ
    private static Dialog dialog = null;
    /**
     * Views of the progress dialog. apperProgress rebinds them each time it builds the dialog, and
     * statusChange and completed read them, so those two need apperProgress to have run first.
     */
    private static ProgressBar progressBar = null;
    private static ProgressBar progressBar2 = null;
    private static TextView textView = null;
    private static TextView textView2 = null;
    private static CheckBox checkbox = null;
    /**
     * Text for the dialog's first line: the output of progress(), or an error message built by the
     * download loops.
     */
    private static String status = null;

    //ストレージ:シナリオにへのポインタ
    private static String[] stotarAry = null;
    /**
     * Index into stotarAry, whose entries have the form "storage,target". It is restored from
     * PersistentMgr and saved back to it, so a later run resumes at that pair.
     */
    private static int nextStotar = 0;

    //パーツにへのポインタ
    private static ArrayList<String> partsList = null;
    /**
     * Index into partsList of the next part to consider. It is saved only after a whole batch has
     * downloaded, so a cancelled batch is fetched again on the next run.
     */
    private static int nextParts = 0;

    //ファイルリスト
    private static ArrayList<String> fileList = null;

    /**
     * Resets the dialog reference, the status text and the cached lists so the getters fetch fresh
     * data. startDl calls it only when no run is active.
     */
    public static void init() {
        Common.permitStrictModeAll();
        dialog = null;            //nullクリアしてGC
        status = "";
        releaseMemory();
    }

    //各リストのnullクリア
    static void releaseMemory() {
        // Clearing these makes getStotarAry and getPartsList rebuild their caches. fileList is
        // refilled only together with partsList.
        stotarAry = null;
        partsList = null;
        fileList = null;
    }

    /**
     * Builds the storage/target list once from the keys of GS.getHtSdFile(), keeping that map's
     * insertion order, and caches it. On failure it logs, records the state and returns null
     * without caching, so a later call tries again. Callers treat null as "cannot download".
     */
    public static synchronized String[] getStotarAry() {
        if (stotarAry == null) {
            try {
                LinkedHashMap<String, String> mapSdFile = GS.getHtSdFile(); //sd読み込み
                stotarAry = mapSdFile.keySet().toArray(new String[0]);
            } catch (Exception ex) {
                Common.ePrintStackTrace(ex);
                MyUncaughtExceptionHandler.saveState(ex);
                return null;
            }
        }
        return stotarAry;
    }

    /**
     * 一括ダウンロード開始確認ダイアログ生成
     *
     * @param context
     */
    public void apperBatchDownload(Activity context) {
        // The positive button downloads parts and scenarios; the neutral button downloads
        // scenarios only. The mode goes into the static bScenarioOnly before startDl, because
        // getPartsList reads it when it first builds the lists.
        Common.getAlertDialogBuilder(context)
                .setMessage(context.getString(RR.getId("string.java_batch_downlaod_10")))
                .setPositiveButton(context.getString(RR.getId("string.java_batch_downlaod_20")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface ctx, int which) {
                        //回想もダウンロード
                        bScenarioOnly = false;
                        startDl(((Dialog) ctx).getContext());
                    }
                })
                .setNeutralButton(context.getString(RR.getId("string.java_batch_downlaod_30")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface ctx, int which) {
                        //シナリオだけダウンロード
                        bScenarioOnly = true;
                        startDl(((Dialog) ctx).getContext());
                    }
                })
                .create()
                .show();
    }

    /**
     * 一括ダウンロード進捗表示ダイアログ
     */
    private static void apperProgress(Context ctx) {
        // Builds a new progress dialog and points the static view fields at its widgets, replacing
        // any earlier ones. Both close controls only dismiss the dialog, and the dismiss listener
        // turns every dismissal into stopDl. stopDl dismisses only a showing dialog, so this pair
        // does not loop.
        LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
        View baitmap_view = inflater.inflate(RR.getId("layout.batch_download"), null);

        textView = (TextView) baitmap_view.findViewById(RR.getId("id.BatchDownloadTv"));
        textView2 = (TextView) baitmap_view.findViewById(RR.getId("id.BatchDownloadTv2"));
        progressBar = (ProgressBar) baitmap_view.findViewById(RR.getId("id.BatchDownloadPb"));
        progressBar2 = (ProgressBar) baitmap_view.findViewById(RR.getId("id.BatchDownloadPb2"));
        checkbox = (CheckBox) baitmap_view.findViewById(RR.getId("id.BatchDownloadCb"));

        dialog = new Dialog(ctx, RR.getId("style.Theme_CustomDialogBatchDownload"));
        dialog.setContentView(baitmap_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopDl();
            }
        });

        baitmap_view.findViewById(RR.getId("id.BatchDownloadCloseIv"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Common.vibration();
                        dialog.dismiss();
                    }
                });

        Button btn_close = (Button) baitmap_view.findViewById(RR.getId("id.BatchDownloadCloseBtn"));
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.vibration();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Always shows a fresh progress dialog. If a run is already active, it only clears isCancel:
     * the running loops poll isCancel and the static dialog, which now points at the new one, so
     * they keep reporting to it. Otherwise it resets the retry budget, byte total and timers, then
     * starts DlAsyncTask.
     */
    private void startDl(final Context ctx) {
        // A run still in progress keeps the lists that it reads.
        if (!isThreadBatchDownloadRun()) {
            init();
        }
        apperProgress(ctx);

        if (isThreadBatchDownloadRun()) {
            isCancel = false;
            return;
        }

        // リトライカウント指定
        retryCount = 10;

        dlSpeed = "";
        totalFileSize = 0;
        // startTime anchors the elapsed clock, and timeBefore anchors the first speed sample in
        // elapseTime.
        startTime = timeBefore = System.currentTimeMillis();
        (new DlAsyncTask()).execute(new Integer[]{retryCount});
    }

    /**
     * Set and cleared by the worker around dlExec; volatile so the UI thread sees the change. It
     * is still false while the lists are being fetched, before dlExec starts.
     */
    private static volatile boolean isDownloadRunnableRunning = false;

    public static boolean isThreadBatchDownloadRun() {
        return isDownloadRunnableRunning;
    }

    private static Runnable threadBatchDownload = null;

    /**
     * Fetches the storage and parts lists off the UI thread and asks for the error dialog if
     * either cannot be had. Otherwise it runs the download on the task's background thread.
     */
    private static class DlAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            //リストが取得できない場合は中断する
            if (getStotarAry() == null || BatchDownlaod.getPartsList() == null) {
                stopDl();
                // Asks for the error dialog by broadcast rather than building it on this
                // background thread.
                MessageBroadcastReceiver.sendMessage(CD.DIALOG_BATCH_DOWNLOAD_ERROR); //ダウンロード不可アラートダイアログ表示依頼
                return null;
            }

            final int retries = integers[0];

            // The Runnable is called directly, not handed to a Thread, so the running flag covers
            // all of dlExec on this same thread.
            threadBatchDownload = new Runnable() {
                public void run() {
                    isDownloadRunnableRunning = true; //thread開始

                    dlExec(retries); //ダウンロード実行

                    isDownloadRunnableRunning = false; //thread終了
                }
            };
            threadBatchDownload.run(); //ダウンロード開始

            return null;
        }
    }

    //ストレージ単位でダウンロードする
    private static void dlExec(int retries) {

        // Does nothing unless the progress dialog is showing. It first reads back the saved
        // positions and byte total, treating an empty saved value as zero. If both positions are
        // already past their lists, it reports completion at once. Parts go before scenarios, and
        // an Exception from either becomes an error status plus a dialog refresh.
        if (dialog.isShowing()) {

            argsTitleDigetstStart = GS.argsTitleDigetst; //ゲームが変更されたら別処理に分岐

            if (!PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_STOTAR).equals("")) {
                nextStotar = Integer.parseInt(PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_STOTAR));
            } else {
                nextStotar = 0;
            }
            if (!PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_PARTS).equals("")) {
                nextParts = Integer.parseInt(PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_PARTS));
            } else {
                nextParts = 0;
            }

            if (!PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE).equals("")) {
                totalFileSizeBefore = Long.parseLong(PersistentMgr.getEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE));
                // totalFileSizeBefore starts equal to the total, so the first speed sample in
                // elapseTime counts only bytes from this run.
                totalFileSize = totalFileSizeBefore;
            } else {
                totalFileSizeBefore = 0;
                totalFileSize = 0;
            }

            if (nextStotar >= getStotarAry().length && nextParts >= getPartsList().size()) {
                completed();
                return;
            }

            TextMgr.addConsoleBufferSp("BatchDownlaod", "dlExec()#Start");
            status = progress(); //進捗率
            // Cleared only now: isCancel starts true and every stopDl sets it, so without this the
            // loops below would exit immediately.
            isCancel = false;

            try {
                //パーツを先にダウンロードする
                dlExecParts(retries);
                dlExecScenario(retries);
            } catch (Exception ex) {
                status = CustomApplication.getStaticContext().getString(RR.getId("string.java_batch_downlaod_40")) + "\n" + ex.toString() + "\n" + CustomApplication.getStaticContext().getString(RR.getId("string.java_batch_downlaod_50")) + "\n";
                errorHasOccured();
                Common.ePrintStackTrace(ex);
            } finally {
                TextMgr.addConsoleBufferSp("BatchDownlaod", "dlExec()#End " + progress());
            }
        }
    }

    //一定容量が存在するdlpartファイルを指定してまとめてダウンロードする
    private static void dlExecParts(int retries) throws Exception {
        // Runs dlExecPartsBody and flushes the saved values after every attempt. An Exception goes
        // up to dlExec. An OutOfMemoryError triggers a garbage collection and a recursive retry.
        // Any other Throwable ends the parts phase quietly, so the scenario phase still runs.
        while (true) {
            try {
                dlExecPartsBody(retries);
                break; //正常ループ終了
            } catch (Exception e) {
                throw e;
            } catch (OutOfMemoryError e) {
                TextMgr.addConsoleBufferSp("BatchDownload", "#dlExecParts(). OOM has occured!");
                System.gc();
                dlExecParts(retries);
                Common.ePrintStackTrace(e);
                break; //リカバリループ終了
            } catch (Throwable e) {
                TextMgr.addConsoleBufferSp("BatchDownload",
                        "#dlExecParts(). Throwable has throwed!");
                break; //正常ループ終了
            } finally {
                PersistentMgr.flush();
            }
        }
    }

    //一定容量が存在するdlpartファイルを指定してまとめてダウンロードする:本体
    private static void dlExecPartsBody(int retries) throws Throwable {

        //1.パーツリストを順番になめながら、合計1.5[mb]超えるまでループ
        //htPartsBatch:まとめてダウンロードするパーツリスト
        //htPartsSingle:単品ダウンロードするパーツリスト
        HashMap<String, String> htPartsBatch = new HashMap<String, String>();
        // The inner loop checks the limit before each add, so the part that crosses 1,572,864
        // bytes is still included. Sizes 1,000,000, 500,000 and 200,000 all land in one batch of
        // 1,700,000.
        HashMap<String, String> htPartsSingle = new HashMap<String, String>();

        ArrayList<String> partsList = getPartsList();

        if (partsList == null) {
            return;
        }

        while (nextParts < partsList.size() && !isCancel && isGameNotChange() && dialog.isShowing()) {
            // Sets the scenario position back to 0 whenever a parts batch starts, so a scenario
            // phase that follows begins at the first storage.
            nextStotar = 0;

            htPartsBatch.clear();
            htPartsSingle.clear();

            //1.5Mバイト
            final int belowFileSize_1_5M = 1024 * 1024 + 512 * 1024;

            //最大容量を超えないように調整
            int volumeSum = 0;

            while (nextParts < partsList.size() && !isCancel && isGameNotChange()
                    && volumeSum <= belowFileSize_1_5M) {
                // Entries have the form kind + ":" + server item. Splitting on "," and then ":"
                // gives the kind in partFn[0] and the file name in partFn[1].
                String fnInfo = partsList.get(nextParts);

                // [dir]:[filename].[ext],[volume]
                String[] partFn = Common.splitToStringAry(
                        Common.splitToStringAry(fnInfo, ",")[0], ":");
                String size = Common.splitToStringAry(fnInfo, ",")[1];

                // Advanced before the filter, so skipped parts still count toward progress.
                nextParts++;

                // fileListに含まれないファイルはスキップする
                if (!fileList.contains(Common.removeExtension(partFn[1]).toLowerCase())
                        && !fileList.contains(Common.replaceString(
                        Common.removeExtension(partFn[1]), "_m", "").toLowerCase())) {
                    // A part is kept only if fileList holds its lowercase name without extension,
                    // either as is or with "_m" replaced by nothing. For example, "Foo_m.png"
                    // matches "foo".
                    continue;
                }

                // bm指定でogg以外のファイルはvdとして扱う
                if (partFn[0].equals(CD.PARTS_TYPE_BGM) && partFn[1].indexOf(".ogg") < 0) {
                    partFn[0] = CD.PARTS_TYPE_VIDEO;
                }

                // The key is the name without extension, then CD.DELIM, then the kind, so one name
                // under two kinds gives two entries. The value is the kind, after any correction
                // above.
                htPartsBatch.put(Common.removeExtension(partFn[1]) + CD.DELIM + partFn[0],
                        partFn[0]);

                // Adds the size given in the list, not the size actually downloaded; this sum is
                // also what goes into totalFileSize.
                volumeSum += Integer.parseInt(size);

            }//parts-while

            // A cancelled batch is neither counted nor saved.
            if (isCancel) {
                return;
            }

            //2.単品ダウンロードリスト・まとめてダウンロードリストを実行
            while (!isCancel && isGameNotChange()) {
                try {
                    MyUncaughtExceptionHandler.free =
                            "BatchDownload#dlExecPartsBody. " + nextParts + "/" + partsList.size();
                    // htPartsSingle is cleared before each batch and passed to the single-file
                    // download after dlPartsExec has had it. Any Exception retries the whole batch
                    // after a network dialog and a five-second pause. There is no retry limit; it
                    // stops only on success, cancellation or a title change.
                    Slot.dlPartsExec(htPartsBatch, htPartsSingle); //まとめてダウンロード

                    // 単品ダウンロード
                    Slot.dlSingleFileExec(htPartsSingle, null, retries);
                    break;
                } catch (Exception ex) {
                    Common.ePrintStackTrace(ex);
                    if (isCancel) {
                        break;
                    } else { //リトライ
                        MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_NETWORK_ANAVAILABLE); //リトライダイアログ表示
                        SystemClock.sleep(5000);
                    }
                }
            }//loop

            if (isCancel) {
                break;
            }

            // Reached only after the batch succeeded. Position and total are not saved once the
            // title has changed.
            totalFileSize += volumeSum;

            status = progress(); //進捗率

            if (isGameNotChange()) {
                PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_PARTS, Integer.toString(nextParts), false);
                PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE, Long.toString(totalFileSize), false);
            }
        }//while
    }

    /**
     * Title digest captured when dlExec begins.
     */
    private static String argsTitleDigetstStart = null;

    /**
     * Also acts as a cancel trigger: a mismatch calls stopDl, so later isCancel checks end the
     * loops too. It needs dlExec to have set argsTitleDigetstStart.
     */
    private static boolean isGameNotChange() {
        if (argsTitleDigetstStart.equals(GS.argsTitleDigetst)) {
            return true;
        } else {
            stopDl();
            return false;
        }
    }

    //ファイルリストデータの保持フィールド
    static synchronized ArrayList<String> getFileList() {

        // fileList has no loader of its own; getPartsList fills it together with partsList.
        if (fileList == null) {
            getPartsList(); //fileListはpartsListの取得のついでに取得する
        }

        return fileList;
    }

    //パーツリストキャッシュ
    static synchronized ArrayList<String> getPartsList() {
        // In scenario-only mode both lists are empty, so the parts phase does nothing and totals
        // count only storages. On an Exception it returns null. If dlPartsList is what threw,
        // partsList stays null and the next call downloads again.
        if (partsList == null) {
            try {
                partsList = bScenarioOnly ? new ArrayList<>() : dlPartsList();
                fileList = bScenarioOnly ? new ArrayList<>() : dlFileList();
            } catch (Exception ex) {
                Common.ePrintStackTrace(ex);
                return null;
            }
        }
        return partsList;
    }

    //シナリオだけダウンロードするか
    public static boolean bScenarioOnly = false;

    //パーツリストを取得する
    public static ArrayList<String> dlPartsList() throws Exception {
        // Queries the batch info endpoint once per kind, and a null response leaves that kind out.
        // Each response is decoded as Shift_JIS and split on CD.DELIM, and every non-empty item
        // becomes "kind:item".
        ArrayList<String> partsList = new ArrayList<String>();

        String[] kindAry = {CD.PARTS_TYPE_BG_IMAGE, CD.PARTS_TYPE_BGM, CD.PARTS_TYPE_FG_IMAGE, CD.PARTS_TYPE_SE, CD.PARTS_TYPE_RULE};
        for (String kind : kindAry) {
            String sin = Common.makeUrl(CD.PHP_BATCH_INFO, kind, "");
            byte[] bytes = DownloadUtil.download(sin, CD.DOWNLOAD_MODE_TEXT);
            if (bytes != null) {
                String buffer = new String(bytes, "SJIS");
                String[] bins = Common.splitToStringAry(buffer, CD.DELIM);
                for (String bin : bins) {
                    if (!bin.equals("")) {
                        partsList.add(kind + ":" + bin);
                    }
                }
            }
        }

        return partsList;
    }

    public static ArrayList<String> dlFileList() throws Exception {

        ArrayList<String> fileList = new ArrayList<String>();

        // Uses only the second CRLF-separated line of fileList.tbl. Each comma-separated entry
        // there loses its first two characters and is lowercased, so "abfoo" becomes "foo".
        // Entries shorter than three characters are only logged.
        String sin = Common.makeUrl(CD.PHP_INFO_DL, "fileList.tbl", "sc");
        byte[] bytes = DownloadUtil.download(sin, CD.DOWNLOAD_MODE_TEXT);
        if (bytes != null) {
            String buffer = new String(bytes, "SJIS");
            String[] bins = Common.splitToStringAry(buffer, CD.CRLF);
            bins = Common.splitToStringAry(bins[1], ",");
            for (String bin : bins) {
                if (!bin.equals("")) {
                    if (bin.length() < 3) {
                        Common.putLogWarning("BatchDownload", "dlFileList().\n"
                                + "Invalid! fileList.tbl include '" + bin + "'\n"
                                + "カンマを含んだ不正な形式のファイル名がシナリオ内に存在する可能性があります。");
                    } else {
                        //先頭2文字を削除
                        fileList.add(bin.substring(2, bin.length()).toLowerCase());
                    }
                }
            }
        }

        return fileList;
    }

    //ストレージ単位で一括ダウンロードする
    private static void dlExecScenario(int retries) throws Exception {
        // Same recovery pattern as dlExecParts; SlotMgr.flushMap runs only after the body returns
        // normally.
        while (true) {
            try {
                dlExecScenarioBody(retries);
                SlotMgr.flushMap();
                break; //正常ループ終了
            } catch (Exception e) {
                throw e;
            } catch (OutOfMemoryError e) {
                TextMgr.addConsoleBufferSp("BatchDownload", "#dlExecScenario(). OOM has occured!");
                System.gc();
                dlExecScenario(retries);
                Common.ePrintStackTrace(e);
                break; //リカバリループ終了
            } catch (Throwable e) {
                TextMgr.addConsoleBufferSp("BatchDownload",
                        "#dlExecScenario(). Throwable has throwed!");
                break; //正常ループ終了
            } finally {
                PersistentMgr.flush();
            }
        }
    }

    //ストレージ単位で一括ダウンロードする:本体
    private static void dlExecScenarioBody(int retries) throws Throwable {

        // Puts SlotMgr into batch mode. For each storage/target pair it sets the goto labels,
        // calls SlotMgr.slotToNotComplete, waits for the slot's download thread, and checks that
        // the scenario file is on storage.
        SlotMgr.bBatchDl = true; //一括ダウンロードモード

        stotarAry = getStotarAry();

        String nextSto = "";
        String nextTar = "";

        //ストレージを先頭からLoop
        scenarioLoop:
        while (nextStotar < stotarAry.length && !isCancel && dialog.isShowing()) {

            nextSto = Common.splitToStringAry(stotarAry[nextStotar], ",")[0];
            nextTar = Common.splitToStringAry(stotarAry[nextStotar], ",")[1];

            StepExecuter.setGotoLabelStorage(nextSto);
            StepExecuter.setGotoLabelTarget(nextTar);

            SlotMgr.slotToNotComplete();

            status = progress(); //進捗率

            //パラメータt2に依存する分岐シナリオをダウンロードする:末端のシナリオ
            while (!isCancel && isGameNotChange()) {

                // Waits in five-second steps while SlotMgr reports a download in progress.
                if (SlotMgr.isDlRun()) {
                    SystemClock.sleep(5000);
                    continue;
                }

                // When this returns null, the loop reaches its final break without a retry, and
                // nextStotar then advances.
                if (SlotMgr.timerExpiredFromSE(0) != null) {
                    MyUncaughtExceptionHandler.free = "BatchDownload#dlExecScenarioBody. "
                            + SlotMgr.getCurrentSlot().getParamT2() + ","
                            + SlotMgr.getCurrentSlot().getPointer() + ","
                            + nextStotar;

                    //スレッドが終了するまで待つ
                    SlotMgr.threaDlRundJoin();

                    if (isCancel) {
                        break;
                    }

                    // A missing or empty scenario file counts as failure.
                    if (!isReadFromSd(SlotMgr.makeParamT2())) {
                        // エラーが起きても何度かリトライする
                        if (CustomApplication.getRequestCount() == 0 && retryCount > 0) {
                            // retryCount is a single budget for the whole run, set to 10 by
                            // startDl, not a per-storage count; each retry replays the same
                            // target. Once it is spent, or if CustomApplication.getRequestCount()
                            // is not 0, a failure ends the storage loop. nextStotar is not
                            // advanced, so the next run restarts at this pair.
                            retryCount--;
                            //同じスロットを再ダウンロードする
                            StepExecuter.setGotoLabelTarget(nextTar);
                            SlotMgr.slotToNotComplete();

                            System.gc();
                            continue;
                        } else {

                            //分岐シナリオのダウンロードに失敗しました。
                            if (CustomApplication.getRequestCount() == 0
                                    && !isCancel) {
                                // The error text is set only when getRequestCount() is 0 and the
                                // run was not cancelled.
                                status = CustomApplication.getStaticContext()
                                        .getString(RR.getId("string.java_batch_downlaod_70"))
                                        + "\n" + CustomApplication.getStaticContext()
                                        .getString(RR.getId(
                                                "string.java_batch_downlaod_80")) + "\n"
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId("string.java_src_30"))
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId(
                                                "string.java_batch_downlaod_90")) + "\n"
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId("string.java_src_30"))
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId(
                                                "string.java_batch_downlaod_100")) + "\n"
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId("string.java_src_30"))
                                        + CustomApplication.getStaticContext()
                                        .getString(RR.getId("string.java_batch_downlaod_110"));

                                errorHasOccured();
                            }

                            //ストレージのループごと終了する
                            break scenarioLoop;
                        }
                    } else {
                        //シナリオダウンロードに成功

                        //ダウンロードサイズ
                        totalFileSize += SlotMgr.getCurrentSlot().getTotalFileSize();

                        status = progress(); //進捗率

                        Vector<String> vecScenario = SlotMgr.getCurrentSlot().getVecScenario();

                        String endOfStep = "";

                        //末尾から空行と終端マークを飛ばして最後のステップを探す
                        int pointer = vecScenario.size();
                        // Walks back from the end, past empty entries and CD.END_MARK, to the last
                        // real step. An empty vector leaves endOfStep empty.
                        while ((endOfStep == null || endOfStep.equals("")
                                || endOfStep.equals(CD.END_MARK)
                                || endOfStep.length() == 0) && pointer > 0) {
                            endOfStep = vecScenario.elementAt(--pointer);
                        }

                        //次へ!
                        SlotMgr.shiftSlot();

                        // The last step decides what follows. A result containing "auto_label_" is
                        // followed as an automatic choice: its second comma field becomes the new
                        // target and the same storage continues.
                        String recipeRest = StepExecuter.gotoStep(endOfStep, null);

                        // 遷移先ラベルがauto_label_を含んでいたら自動選択肢として処理する。
                        if (recipeRest != null && recipeRest.contains("auto_label_")) {
                            nextTar = Common.splitToStringAry(recipeRest, ",")[1];
                            StepExecuter.setGotoLabelTarget(nextTar);
                            continue;
                        }
                    }

                }

                // Any path that neither retries nor follows an automatic label ends this pair.
                break;
            }//scenario-while

            if (isCancel) {
                break;
            }

            // nextStotar advances and is saved only while the title is unchanged.
            if (isGameNotChange()) {
                nextStotar++;
                PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_STOTAR, Integer.toString(nextStotar), false);

                PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE, Long.toString(totalFileSize), false);
            }

        }//loop

        // Leftover parts are fetched, and completion is declared only when every storage was
        // reached.
        if (isGameNotChange() && !isCancel) {
            //残りのパーツをダウンロード
            if (nextParts < (getPartsList() != null ? getPartsList().size() : 0)) {
                dlExecParts(retries);
            }

            //全ファイル正常にダウンロードされた場合
            if (nextStotar >= stotarAry.length) {
                completed();
            }
        }

    }

    /**
     * Asks for a dialog refresh and returns "done / total  KB[KB]", each number grouped and padded
     * to width 3. With 43 items done of 110 and 524,288 bytes, it gives " 43 / 110  512[KB]".
     * Scenario-only mode counts only storages as done, and any Exception yields "".
     */
    private static String progress() {
        try {
            MessageBroadcastReceiver.sendMessage(CD.DIALOG_BATCH_DOWNLOAD);
            return Common.stringFormat("%1$,3d",
                    bScenarioOnly ? nextStotar : nextStotar + nextParts) + " / "
                    + Common.stringFormat("%1$,3d", getLastTotal()) + "  "
                    + Common.stringFormat("%1$,3d", totalFileSize / 1024) + "[KB]";
        } catch (Exception ex) {
            Common.ePrintStackTrace(ex);
        }
        return "";
    }

    /**
     * Null lists count as empty, so the total is storages plus parts and never fails.
     */
    private static int getLastTotal() {
        String[] ary = getStotarAry();
        ArrayList<String> partsList = getPartsList();

        if (ary == null) {
            ary = new String[0];
        }

        if (partsList == null) {
            partsList = new ArrayList<String>();
        }

        return ary.length + partsList.size();
    }

    // ダウンロードリトライカウント
    private static int retryCount;

    //ダウンロード済みサイズ
    private static long totalFileSize;

    /**
     * Byte total at the previous speed sample.
     */
    private static long totalFileSizeBefore;

    //経過時間
    private static long startTime;

    /**
     * Time of the previous speed sample.
     */
    private static long timeBefore;

    /**
     * Last computed speed suffix; it is kept unchanged between samples when no bytes arrive.
     */
    private static String dlSpeed;

    /**
     * Sets the flag that every download loop polls, and closes the dialog if it is open. The
     * dismiss listener calls back here, by which time isShowing is false.
     */
    public static void stopDl() {
        isCancel = true;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Copies the counters and status into the dialog's views. Once both positions reach the ends
     * of their lists, it hides the second bar, clears the speed and marks the time line completed.
     */
    public static void statusChange() {
        //プログレスバーの件数をセット
        progressBar.setMax(getLastTotal());
        progressBar
                .setProgress(bScenarioOnly ? nextStotar : nextStotar + nextParts);
        //テキストの件数をセット
        textView.setText(status);
        textView2.setText(elapseTime());

        if (nextStotar >= getStotarAry().length && nextParts >= getPartsList().size()) {
            totalFileSizeBefore = totalFileSize;
            dlSpeed = "";
            progressBar2.setVisibility(View.INVISIBLE);
            textView2.setText(String.format("%s [Completed]", elapseTime()));
        }
    }

    /**
     * Splits elapsed seconds into h:m:s, so 3,725 s gives 01:02:05. Speed is new bytes times 8
     * divided by milliseconds since the last sample, which gives kilobits per second: 250,000
     * bytes in 2,000 ms gives 1,000[Kb/s]. A new sample is taken only when the total has grown.
     */
    private static String elapseTime() {
        long current = System.currentTimeMillis();
        long elapse = ((current - startTime) / 1000);
        long hour = elapse / 3600;
        long minute = (elapse - hour * 3600) / 60;
        long second = elapse - hour * 3600 - minute * 60;

        if (totalFileSize > 0 && totalFileSize > totalFileSizeBefore) {
            dlSpeed = "  "
                    + Common.stringFormat("%1$,3d",
                    (totalFileSize - totalFileSizeBefore) * 8 / (current - timeBefore))
                    + "[Kb/s]";
            timeBefore = current;
            totalFileSizeBefore = totalFileSize;
        }

        return (Common.stringFormat("%02d", hour) + ":")
                + Common.stringFormat("%02d", minute) + ":"
                + Common.stringFormat("%02d", second) + dlSpeed;
    }

    //Sdに読み込めるか？
    private static boolean isReadFromSd(String paramT2) {

        // True only when a storage file name exists for paramT2 and the file at CD.DN_SDF + "_s" +
        // that name reads back non-empty. Any Exception counts as not readable.
        try {
            String sdf = Slot.sdFileName(paramT2);
            if (sdf != null) {
                byte[] scenarioBytes = Sd.getInstance().fileRead(CD.DN_SDF + "_s" + sdf);
                if (scenarioBytes == null || scenarioBytes.length == 0) {
                    return false;
                }
                return true;
            }

        } catch (Exception ex) {
            Common.ePrintStackTrace(ex);
        }

        return false;
    }

    //ダウンロード失敗時に表示するダイアログボックスの表示メソッド
    public static void showAlertDialogDownloadError() {
        // Built on GS.ma, so it needs that activity; all texts except the button come from string
        // resources.
        Common.getAlertDialogBuilder(GS.ma)
                .setCancelable(true)
                .setTitle(CustomApplication.getStaticContext()
                        .getString(RR.getId("string.java_batch_downlaod_120")))
                .setMessage(CustomApplication.getStaticContext()
                        .getString(RR.getId("string.java_batch_downlaod_130")) + "\n"
                        + CustomApplication.getStaticContext()
                        .getString(RR.getId("string.java_batch_downlaod_140")))
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    /**
     * Sends the same refresh message as progress(); callers put the error text into status first.
     */
    private static void errorHasOccured() {
        MessageBroadcastReceiver.sendMessage(CD.DIALOG_BATCH_DOWNLOAD);
    }

    /**
     * Publishes final progress. If the dialog's checkbox is ticked, it ends the process through
     * GS.killProcess instead of refreshing the dialog. It needs apperProgress to have bound
     * checkbox.
     */
    public static void completed() {
        status = progress(); //進捗率

        if (checkbox.isChecked()) {
            GS.killProcess();
        } else {
            MessageBroadcastReceiver.sendMessage(CD.DIALOG_BATCH_DOWNLOAD);
        }
    }

}
