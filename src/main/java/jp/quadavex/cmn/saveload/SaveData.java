/*
 * Captures a snapshot of the running scenario state so it can be serialized as a save.
 * createSaveData pulls values from the static managers and singletons: variables, call-return
 * stack, scenario position, interrupt data, image moves, playing BGM, video and looping SE, and
 * volumes. Fields assigned straight from a static field, such as VarMgr.htFVar and
 * SoundMgr.scenarioVolume, refer to that same object rather than a copy. The call-return stack is
 * flattened into one string by toCallRetsStringFrom, and toCallRetsStackFrom rebuilds it. When the
 * save happens during a pending goto, the position fields are rewritten so a load restarts at the
 * goto's target.
 */
package jp.quadavex.cmn.saveload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.Move2Data;
import jp.quadavex.cmn.graphic.MoveData;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.IfMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.HashMapVer;
import jp.quadavex.cmn.worker.InterruptData;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * セーブデータを保持するクラスです。
 *
 */
@SuppressWarnings("unused")
public class SaveData implements Serializable {
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * f変数
	 */
	HashMapVer vars;
	/**
	 * Mp変数
	 */
	HashMapVer varsMp;
	/**
	 * f変数リスト
	 */
	HashMap<String, Object> varsListMap;
	/**
	 * 呼出し元データ
	 */
	String callRets;
	/**
	 * 選択肢部分シナリオ
	 */
	public String paramT2;
	/**
	 * シナリオ実行時の現在の実行位置
	 */
	public int pointer;
	/**
	 * 割込時に保持した、割込復帰後に実行されるシナリオ行
	 */
	Vector<String> vecScenarioForWait;
	/**
	 * 割込時に保持した実行位置
	 */
	public int pointerInterrupt;
	/**
	 * wait/goto処理の状態
	 */
	public int waitStatus;
	/**
	 * 画像読込時のinSampleSize値
	 */
	int inSampleSize;
	/**
	 * 割込みのオプションや、実行を待機しているイベントの情報データ
	 */
	LinkedHashMap<Integer, InterruptData> hmInterruptData;
	/**
	 * 実行中のpos/move/image
	 */
	ArrayList<MoveData> listMoveRun;
	/**
	 * Running Move2Data entries from ImageMover, captured alongside listMoveRun.
	 */
	ArrayList<Move2Data> listMove2Run;
	/**
	 * 実行中のBGM情報
	 */
	HashMap<String, String> htExecParamBgm;
	/**
	 * 実行中のVIDEO情報
	 */
	HashMap<String, String> htExecParamVideo;
	/**
	 * 実行中のSE_LOOP情報
	 */
	List<HashMap<String, String>> listHtExecParamLoopSe;
	/**
	 * scenarioVolume配列
	 */
	int[] scenarioVolume;
	/**
	 * Graphicer
	 */
	Graphicer graphicer;
	/**
	 * textMgr
	 */
	TextMgr textMgr;
	/**
	 * ifMgr
	 */
	IfMgr ifMgr;
	/**
	 * セーブ日付
	 */
	int saveDate;
	/**
	 * セーブ日付
	 */
	String strSaveDate;

	/**
	 * 上記のデータを構築します。
	 */
	public void createSaveData() {
		//セーブ日付を取得
		saveDate = Common.todayUTC();
		// Builds a display string from the same UTC value: the formatted day, a space, then the
		// hour and minute.
		strSaveDate = Common.fromUtcToYYYYMMDD(saveDate) + " " + Common.fromUtcToHHMM(saveDate);

		// textMgr
		graphicer = Graphicer.getInstance();
		textMgr = TextMgr.getInstance();
		ifMgr = IfMgr.getInstance();

		// 選択肢部分シナリオ
		paramT2 = SlotMgr.getCurrentSlot().getParamT2();

		// f変数マップ
		vars = VarMgr.htFVar;
		// Plain assignments keep references to the VarMgr maps, so later changes to those maps
		// before serialization appear in the save.
		varsMp = VarMgr.htMpVar;
		varsListMap = VarMgr.htFVarListMap;

		// stackCallReturn
		callRets = toCallRetsStringFrom(StepExecuter.getStackCallReturn());
	
		// シナリオ現在の実行位置
		pointer = SlotMgr.getCurrentSlot().getPointer();
		// 割込時の実行位置
		pointerInterrupt = SlotMgr.getCurrentSlot().getPointerInterrupt();

		// 割込復帰後に実行すべき、割込に実行されるシナリオ
		vecScenarioForWait = SlotMgr.getCurrentSlot().getVecScenarioInterrup();
		// Read so the goto check at the end of this method can tell whether the save happened
		// while a goto was pending.
		waitStatus = StepExecuter.getWaitStatus();

		inSampleSize = SM.inSampleSizeOrg;

		// 登録されている割込み、タイマーイベント
		hmInterruptData = InterruptMgr.getHmInterruptData();

		// 実行中のpos/z/imagemove
		listMoveRun = ImageMover.getListMoveRun();
		listMove2Run = ImageMover.getListMove2Run();

		// 実行中のBGM情報
		if (SoundMgr.isPlay(SoundMgr.portNumberBgm)) {
			// Parameters are stored only while the BGM port is playing; null records that no BGM
			// was running.
			htExecParamBgm = SoundMgr.getHtExecParamBgm();
		} else {
			htExecParamBgm = null;
		}
		// 実行中のVIDEO情報
		if (SoundMgr.isPlayVideo()) {
			htExecParamVideo = SoundMgr.getHtExecParamVideo();
		} else {
			htExecParamVideo = null;
		}
		// 実行中のSE_LOOP情報
		listHtExecParamLoopSe = new ArrayList<HashMap<String,String>>();
		// The bound length-1 leaves out the last port, which SoundMgr.init assigns to BGM. Only SE
		// ports that are both playing and looping are kept, through the parameter map each player
		// stored when it started.
		for (int port=0; port < SoundMgr.theAudio.length-1; port++) {
			if (SoundMgr.theAudio[port].isPlay() && SoundMgr.theAudio[port].isLooping()) {
				listHtExecParamLoopSe.add(SoundMgr.theAudio[port].hmExecParam);
			}
		}
		// scenarioVolume配列
		scenarioVolume = SoundMgr.scenarioVolume;

		//goto待機中のセーブでは、飛び先から再開するデータにする
		try {
			// If a goto is waiting and both its storage and label are set, paramT2 is replaced
			// with SlotMgr.makeParamT2(), the pending interrupt lines are cleared and pointer is
			// reset to 1. A load then runs from the start of that scenario text instead of the
			// wait point. Any exception is only logged, and the other captured fields stay as they
			// are.
			if (waitStatus == CD.WAIT_GOTO && StepExecuter.getGotoLabelStorage() != null && StepExecuter.getGotoLabelTarget() != null) {
				paramT2 = SlotMgr.makeParamT2();
				vecScenarioForWait.clear();
				pointer = 1;
				TextMgr.addConsoleBufferSp(this, "Save while WAIT_GOTO. goto="+paramT2);
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * 呼出し元スタックを文字列に変換します。
	 */
	public static String toCallRetsStringFrom(Stack<String> stack) {
		// An empty stack gives "". A null stack throws at stack.size().
		String strStackString = "";
		if (stack.size() != 0) {
			// Joins the elements from bottom to top with SEPRATOR between them, none before the
			// first. For example, a stack holding a, b and c becomes "a", SEPRATOR, "b", SEPRATOR,
			// "c".
			for (int i=0; i<stack.size(); i++) {
				if (i > 0) {
					strStackString += SEPRATOR;
				}
				strStackString += stack.elementAt(i);
			}
		}
		return strStackString;
	}

	/**
	 * Shared by both conversion methods, so the join and the split always use the same delimiter.
	 */
	final static String SEPRATOR = CD.DELIM;

	/**
	 * 呼出し文字列データをスタックに変換します。
	 */
	public static Stack<String> toCallRetsStackFrom(String strStackString) {
		Stack<String> stackCallReturn = new Stack<String>();
		// A null or empty string yields an empty stack rather than a stack holding one empty
		// element.
		if (strStackString != null && strStackString.length() != 0) {
			Enumeration<String> enm = Common.split(strStackString, SEPRATOR).elements();
			while (enm.hasMoreElements()) {
				// Pushing in split order puts the first piece at the bottom, matching the
				// bottom-to-top order toCallRetsStringFrom wrote.
				stackCallReturn.push(enm.nextElement());
			}
		}
		return stackCallReturn;
	}
}
