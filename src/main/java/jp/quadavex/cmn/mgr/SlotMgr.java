/*
 * Schedules background downloads of scenario storages into an array of Slot objects in which
 * slots[0] is always the current slot. timerExpiredFromSE takes the first incomplete slot and a
 * jump target that no completed slot holds yet, then starts that slot's download. The target is
 * found among completed slots' scenario lines, pending buttons, a pending goto label or the
 * call-return stack. dlStorage and dlTarget carry the chosen target to makeParamT2, which builds
 * the "storage,label" key. shiftSlot rotates the array when play moves on, and the label and jump
 * maps are cached on SD and written by flushMap.
 */
package jp.quadavex.cmn.mgr;

import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

public class SlotMgr {
	/**
	 * File count in the sound-effect area at which a "se_" directory is created.
	 */
	private static final int SE_DIR_FILE_COUNT_LIMIT = 21500;
	private static String dlTarget = null;
	private static String dlStorage = null;
	/**
	 * The slot count is total * ratio / 100: 20 slots at ratio 150 gives 30.
	 */
	private static int totalSlotNumber = 20;
	private static int slotNumberRatio = 100; //デバイス毎のスロット比、100%が標準
	private static LinkedHashMap<String, HashMap<String, String>> mapMpLabel;
	private static LinkedHashMap<String, Vector<String>> mapScenarioJump;
	public static boolean bBatchDl = false;
	public static boolean bNowDownload = false; //ダウンロード中か判断するフラグ
	public static boolean bFlushMapPlease = false; // mapMpLabel の flush が必要かどうかのフラグです
	public static String passedParamT2;
	public static Slot[] slots;
	/**
	 * -1 means not counted yet; isSeLimitOver triggers a recount lazily.
	 */
	private static int seDirFileCount;
	public static Thread dlRunThread; // 現在ＤＬ中のスレッド
	private static final String PATH_MAP_MP_LABEL = CD.DN_SDF + CD.FN_SLOTMGR_PARAMT2;
	private static final String PATH_MAP_SCENARIO_JUMP = CD.DN_SDF + CD.FN_SLOTMGR_SCENARIO_JUMP;

	/**
	 * Time of the last accepted timer tick, used to throttle scanning.
	 */
	private static long downloadTimeBefore = System.currentTimeMillis();

	public static void init() {
		seDirFileCount = -1;
		dlTarget = null;
		dlStorage = null;
		bBatchDl = false;
		bNowDownload = false;
		bFlushMapPlease = false;
		passedParamT2 = "";

		// init recreates every slot and discards any previous slot state.
		slots = new Slot[slotCount()];
		for (int i=0; i<slotCount(); i++) {
			slots[i] = new Slot();
		}
		try {
			if (FileUtil.isExistAtSd(PATH_MAP_MP_LABEL)) {
				mapMpLabel = (LinkedHashMap<String, HashMap<String, String>>)FileUtil.readObjectFromSd(PATH_MAP_MP_LABEL);
				// Both maps are read only when the label-map file exists; if either read throws,
				// the catch resets both maps to empty.
				mapScenarioJump = (LinkedHashMap<String, Vector<String>>)FileUtil.readObjectFromSd(PATH_MAP_SCENARIO_JUMP);
			}else {
				mapMpLabel = new LinkedHashMap<String, HashMap<String, String>>();
				mapScenarioJump = new LinkedHashMap<String, Vector<String>>();
			}
		}catch (Exception e) { Common.ePrintStackTrace(e); mapMpLabel = new LinkedHashMap<String, HashMap<String, String>>(); mapScenarioJump = new LinkedHashMap<String, Vector<String>>(); }
	}

	/** mapMpLabel と mapScenarioJump を同時に flush します */
	public static void flushMap() {
		flushMapMpLabel();
		flushMapScenarioJump();
	}
	private static void flushMapMpLabel() {
		try {
			FileUtil.writeObjectToSd(mapMpLabel, PATH_MAP_MP_LABEL);
		}catch (Exception e) { Common.ePrintStackTrace(e); mapMpLabel = new LinkedHashMap<String, HashMap<String, String>>(); }
	}
	private static void flushMapScenarioJump() {
		try {
			FileUtil.writeObjectToSd(mapScenarioJump, PATH_MAP_SCENARIO_JUMP);
		}catch (Exception e) { Common.ePrintStackTrace(e); mapScenarioJump = new LinkedHashMap<String, Vector<String>>(); }
	}
	/**
	 * The now-empty maps are also written to SD.
	 */
	public static void clearMap() { mapMpLabel.clear(); mapScenarioJump.clear(); flushMap(); }

	/** ゲームのリセット */
	public static void resetGame() {
		bBatchDl = false;
		passedParamT2 = "";
	}

	/** 制限時間経過。全てのスロットの次の指定を行う。 */
	public static Thread timerExpiredFromSE(long interval) {
		Thread dlThread = null;
		Slot dlSlot = null;

		try {
			// Proceeds if any of the first three slots is incomplete, the interval has passed, or
			// a selection is awaited; otherwise the tick is skipped. With interval 1000 and the
			// last tick 1500 ms ago, it proceeds even when all slots are complete. This check
			// needs at least three slots.
			if (slots[0].status != CD.SLOT_STATUS_COMPLETED ||
				slots[1].status != CD.SLOT_STATUS_COMPLETED ||
				slots[2].status != CD.SLOT_STATUS_COMPLETED ||
				((System.currentTimeMillis() - downloadTimeBefore) > interval) ||
				StepExecuter.getWaitStatus() == CD.WAIT_SELECT)
			{
				downloadTimeBefore = System.currentTimeMillis();
			}else{
				return null;
			}

			// Nothing to start while the last slot is complete or a download is still running.
			if (slots[slots.length-1].status == CD.SLOT_STATUS_COMPLETED || isDlRun()) {
				return null;
			}

			// 未完了スロットの先頭を取得
			for (int i = 0; i < slots.length; i++) {
				if (slots[i].status != CD.SLOT_STATUS_COMPLETED) {
					dlSlot = slots[i];
					break;
				}
			}
			// dlRunThread is read after dlStart, so the returned thread is whatever dlStart left
			// there; the result is null when no target was found.
			if (dlSlot != null && searchDownloadTarget() && !isDlRun()) {
				dlSlot.dlStart();
				dlThread = dlRunThread;
			}
		}catch (Exception e) {
			Common.ePrintStackTrace(e);
			// Any failure records an error screen entry and stops the application.
			ErrorViewActivity.setError("SLOT_MGR ERROR", null);
			GS.stopApplication(e);
		}
		return dlThread;
	}

	public static boolean isDlRun() {
		try {
			if (dlRunThread != null) {
				// A download counts as running if the flag is set or the thread is alive; if no
				// thread was ever set, the result is false.
				return (bNowDownload || dlRunThread.isAlive());
			}
		}catch (Exception e) { Common.ePrintStackTrace(e); }
		return false;
	}
	public static void threaDlRundJoin() {
		// Busy-waits in 10 ms steps and also stops once GS.ma becomes null.
		while (isDlRun() && GS.ma != null) {
			SystemClock.sleep(10);
		}
	}

	/** ダウンロード対象の検索・指定を行う。 */
	private static boolean searchDownloadTarget() {
		// Cleared first, so a search that finds nothing leaves no stale target for makeParamT2.
		dlTarget = null;
		dlStorage = null;
		Vector<String> vecJumpLink = new Vector<String>();
		try {
			// 完了かつ未検索のスロットからジャンプ先を検索する
			for (int i=0; i<slots.length; i++) {
				// Each completed slot is scanned until bAlreadySearch marks it as fully searched.
				if (slots[i].status == CD.SLOT_STATUS_COMPLETED && !slots[i].bAlreadySearch) {
					vecJumpLink.removeAllElements();

					//カレントを取得しているかの判断
					if (SlotMgr.getCurrentSlot() == slots[i]) {

						// ボタン情報の取得
						if (SelectMgr.getVecTargets().size() > 0) {
							addVecJumpTargetAtCurrentSlot(vecJumpLink);
						}

					}

					// 始点の検索ポインタの取得
					int start = SlotMgr.getCurrentSlot() == slots[i] ? slots[i].getPointer() : 0;

					// 終点の検索ポインタの取得
					int end = slots[i].getVecScenario() != null ? slots[i].getVecScenario().size() : 0;

					//  条件で抜きだし
					addVecJumpTargetAtCompSlot(vecJumpLink, slots[i], start, end);

					// ダウンロード対象か判断する
					if (chooseDownloadTarget(vecJumpLink)) { return true; }

					//シーンの最後まで検索したので、このスロットは調べないように
					if (start < end) {
						// An empty range leaves the slot unmarked, so it is scanned again on a
						// later tick.
						slots[i].bAlreadySearch = true;
					}
				}
			}
			// gotoLabel 待ちのラベルからの検索を行う。
			if (StepExecuter.getGotoLabelStorage() != null && StepExecuter.getGotoLabelTarget() != null) {
				// 絞り込みラベルの場合は代表ラベルとする
				dlStorage = StepExecuter.getGotoLabelStorage();
				dlTarget = StepExecuter.getGotoLabelTarget();
				// When a first label exists, it replaces the target as the representative label.
				if (StepExecuter.getGotoLabelFirstLabel() != null) {
	    			dlTarget = StepExecuter.getGotoLabelFirstLabel();
				}

				// Returns false when a completed slot already holds the goto label; otherwise the
				// method falls through to true.
				if (isAlreadyDownloadTarget(dlStorage, dlTarget)) { return false; }
			} else {
				// スタック戻り分の検索を行う
				Stack<String> stack = StepExecuter.getStackCallReturn();
				vecJumpLink.removeAllElements();
				// Entries are added from the top of the stack down, so the most recent return
				// point is checked first.
				for (int j=stack.size(); j>0; j--) {
					vecJumpLink.add(stack.get(j-1));
				}

				// ダウンロード対象か判断する
				if (!chooseDownloadTarget(vecJumpLink)) {
					return false;
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e, "SlotMgr#searchDownloadTarget failure. "+ dlTarget);
			ErrorViewActivity.setError("SLOT_MGR_DL_SEARCH " + dlTarget, null);
			GS.stopApplication(e);
			return false;
		}

		return true;
	}

	/** ダウンロード対象か判断する */
	private static boolean chooseDownloadTarget(Vector<String> vecJumpLinkParam) {
		// The first link not yet held by a completed slot wins, so the vector's order sets the
		// priority.
		for (int i=0; i<vecJumpLinkParam.size(); i++) {
			// ジャンプ先のストレージとラベルの取得
			String[] strArry = Common.splitToStringAry(vecJumpLinkParam.get(i), ",");

			// 現在DL分からの判断を行う
			if (!isAlreadyDownloadTarget(strArry[0], strArry[1])) {
				dlStorage = strArry[0];
				dlTarget = strArry[1];
				return true;
			}
		}
		return false;
	}

	/** 完了スロットのシナリオからジャンプ先を抜き出す */
	private static void addVecJumpTargetAtCompSlot(Vector<String> vecJumpLink,
			Slot execSlot, int start, int end) {
		// For each line, precedence is: a goto target, then a link target if SelectMgr accepts it,
		// then, for a plain return (not returntitle), the top of the call stack.
		for (int i=start; i<end; i++) {
			// ラインの取得
			String line = execSlot.getVecScenario().elementAt(i);
			// gotoStepのジャンプ先ラベルの取得(Storageは現スロットのもの）
			String linkTarget = StepExecuter.gotoStep(line, execSlot);
			// その他のジャンプ先ラベルの取得
			if (linkTarget == null) {
				linkTarget = StepExecuter.linkStep(line, execSlot);

				// ボタン等ジャンプ先ラベルがダウンロード対象でなければ return を調べる
				if (linkTarget == null || !SelectMgr.isDlTarget(linkTarget)) {
					linkTarget = null;
					// returnStepのジャンプ先ラベルの取得(returnTitleは除く）
					if (StepExecuter.isStep(line, "return") &&
					   !StepExecuter.isStep(line, "returntitle")) {
						if(!StepExecuter.getStackCallReturn().empty()) {
							linkTarget = StepExecuter.getStackCallReturn().peek();
						}
					}
				}
			}
			// 情報の登録
			if (linkTarget != null) { vecJumpLink.addElement(linkTarget); }
		}
	}
	private static void addVecJumpTargetAtCurrentSlot(Vector<String> vecJumpLink) {
		for (String link : SelectMgr.getVecTargets().toArray(new String[0])) {
			// 空のジャンプ先とダミーリンクは除く
			if (!link.equals(",") && !link.equals("fakelink,fakelink") && SelectMgr.isDlTarget(link)) {
				vecJumpLink.addElement(link);
			}
		}
	}

	/** 既にダウンロードする対象のタスクになっているか判断する */
	private static boolean isAlreadyDownloadTarget(String storage, String target) {
		for (int k=0; k<slots.length; k++) {
			// 完了スロットにラベルが存在しているか判断する
			if (slots[k].status == CD.SLOT_STATUS_COMPLETED) {
				try {
					// An empty storage matches any slot holding the label; otherwise the slot's
					// storage must also match.
					if (slots[k].hmLabel.get(target) != null) {
						// ストレージの情報があるときは合致しているかの確認を行う
						if (storage.equals("") || slots[k].getScenarioStorage().equals(storage)) {
							return true;
						}
					}
				} catch (Exception e) { Common.ePrintStackTrace(e); }
			}
		}
		return false;
	}

	/** ラベル検索を行う。 */
	public static boolean searchLabel() throws Exception {
		// Each pass asks getCurrentSlot; the loop runs at most slots.length times and stops as
		// soon as that slot is incomplete or finds the label.
		if (completeSlotCount()>0) {
			for (int i=0; i<slots.length; i++) {
				Slot current = getCurrentSlot();
				if (current.status != CD.SLOT_STATUS_COMPLETED) {
					return false;
				}
				if(current.searchLabel()) {
					return true;
				}
			}
		}
		return false;
	}

	/** スロットのカレント処理を行う */
	public static void shiftSlot() throws Exception{
		for (int i=0; i<slotCount(); i++) {
			// Clears every current flag before rotating.
			slots[i].setBCurrent((byte) 0);
		}

		// The old head gives up current first; after currentToTop(1), the next slot sits at index
		// 0 and is made current.
		slots[0].outOfCurrent();
		currentToTop(1);
		slots[0].current();
	}

	/** スロットのカレントスワップ処理を行う */
	public static void currentToTop(int current) throws Exception{
		Slot[] tmpSlotAry = new Slot[slotCount()];
		for (int i=0; i<slotCount(); i++) {
			// Rotates left by current: with 4 slots and current 1, the new order is 1,2,3,0, so
			// the old head moves to the end.
			tmpSlotAry[i] = slots[current % slotCount()];
			current++;
		}
		slots = tmpSlotAry;
	}

	/** 完了スロット数を取得する */
	public static int completeSlotCount(){
		int complete = 0;
		for (Slot slot : slots) {
			if (slot.status == CD.SLOT_STATUS_COMPLETED) {
				complete++;
			}
		}
		return complete;
	}

	/** 全てのスロットのカレント状態をはずし、0番目をカレントにする */
	public static void slotToNotComplete(){
		for (int i=0; i<slotCount(); i++) {
			slots[i].outOfCurrent();
		}
		try {
			slots[0].current();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/** パラメータの情報を作成する */
	public static String makeParamT2() throws Exception {
		// Throws only when both values are null; a single null becomes an empty part of the key.
		if (dlStorage == null && dlTarget == null) {
			throw new Exception("Slot#makeParamT2 failure. target is null.");
		}
		Pattern srchPtn = Pattern.compile("_noseparate\\.");
		Matcher srchMatcher = srchPtn.matcher(dlStorage == null ? "" : dlStorage);
		// For a storage containing "_noseparate.", the label is forced to "*" + storage +
		// "_start", so storage "x_noseparate.ks" gives "*x_noseparate.ks_start".
		if (srchMatcher.find()) {
			dlTarget = "*"+ dlStorage +"_start";
		}
		String paramT2 = (dlStorage == null ? "" : dlStorage)+","+(dlTarget == null ? "" : dlTarget);
		return paramT2;
	}

	/** スロット数は当メソッドを通して取得する */
	private static int slotCount() { return totalSlotNumber * slotNumberRatio / 100; }

	/** ラベルマップの情報を削除する */
	public static void mapMpLabelRemove(String remoKey) {
		mapMpLabel.remove(remoKey);
	}

	/** ラベルマップの情報を取得する */
	public static HashMap<String, String> mapMpLabelGet(String paramT2) {
		return mapMpLabel.get(paramT2);
	}

	/** ラベルマップの情報を設定する */
	public static void mapMpLabelPut(String paramT2, HashMap<String, String> mapMpLabelValue) {
		// Skipped only during a batch download in scenario-only mode.
		if (!bBatchDl || !BatchDownlaod.bScenarioOnly) {
			mapMpLabel.put(paramT2, mapMpLabelValue);
			// The dirty flag is not set during a batch download or step control, so those changes
			// reach SD only through a later flush.
			if (!SlotMgr.bBatchDl && !DebugMgr.bControlStep) { SlotMgr.bFlushMapPlease = true; }
		}
	}

	/** シナリオラベルの情報を取得する */
	public static Vector<String> mapScenarioJumpGet(String paramT2) {
		return mapScenarioJump.get(paramT2);
	}

	/** シナリオラベルの情報を設定する */
	public static void mapScenarioJumpPut(String paramT2, Vector<String> scenarioLabel) {
		mapScenarioJump.put(paramT2, scenarioLabel);
		if (!SlotMgr.bBatchDl && !DebugMgr.bControlStep) { SlotMgr.bFlushMapPlease = true; }
	}

	/**
	 * SEの保持件数を確認し、リミットをオーバーしているかの判断
	 * @return boolean SE件数リミット超過かの判断
	 */
	public static boolean isSeLimitOver() throws Exception {
		// Counts lazily on first use.
		if (seDirFileCount < 0) { seDirFileCountReset(); }
		return (seDirFileCount >= SE_DIR_FILE_COUNT_LIMIT);
	}

	/**
	 * SE件数リミットの保持数をリセット（再カウント）
	 * リミットを超えた時点で se_ ディレクトリを作成する
	 */
	public static void seDirFileCountReset() throws Exception {
		int oldlistSize = seDirFileCount;

		seDirFileCount = FileUtil.countFilesAtSd(CD.PARTS_TYPE_SE);
		// The directory is created only when the count crosses the limit; the first count from -1
		// counts as a crossing if it is already at or above the limit.
		if (oldlistSize < SE_DIR_FILE_COUNT_LIMIT && seDirFileCount >= SE_DIR_FILE_COUNT_LIMIT) {
			FileUtil.makeDirToSd("se_"+ File.separator);
		}
	}

	/**
	 * The current slot is always the head of the array, and shiftSlot rotates the array to change
	 * it.
	 */
	public static Slot getCurrentSlot() { return slots[0]; }

	public static void setDlTarget(String dlTarget) { SlotMgr.dlTarget = dlTarget; }
	public static void setDlStorage(String dlStorage) { SlotMgr.dlStorage = dlStorage; }
	/**
	 * Changing the ratio reruns init, which rebuilds every slot and resets the download state.
	 */
	public static void setSlotNumberRatio(int slotNumberRatio) { SlotMgr.slotNumberRatio = slotNumberRatio; init(); }
}
