/*
 * Runs the scenario script on one background thread. startTimer starts a loop that calls
 * timerExpired repeatedly; each pass asks the current slot for its next step and hands it to
 * executeStep. executeStep sends each step to one of four paths: jump or call handling, label
 * handling, a tag method found by reflection as "exec" plus the capitalised tag name, or text
 * display. The shared static fields waitStatus, bExecNoWait and bNowLinkStepExec decide whether a
 * pass may run a step, and flags raised from other threads (save, back key, rotate, skip and
 * others) are handled one per pass first. The call-return stack exists only after resetGame or
 * setStackCallReturn has run, so one of them must come before any call or return step.
 */
package jp.quadavex.cmn.worker;

import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.graphic.DebugView;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.IfMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.SM;

/**
 * ゲーム全体の動作を処理するクラス<br>
 */
public class StepExecuter {

	// スレッド待ち関係の変数
	private static final int WAIT_THREAD_FROM_TRANS = 1;
	/**
	 * Values passed to waitThread; each one picks the single ImageMover or SoundMgr check that
	 * decides whether the timer thread parks.
	 */
	private static final int WAIT_THREAD_FROM_QUAKE = 2;
	private static final int WAIT_THREAD_FROM_MOVE  = 3;
	private static final int WAIT_THREAD_FROM_ZOOM  = 4;
	private static final int WAIT_THREAD_FROM_ANIM  = 5;
	private static final int WAIT_THREAD_FROM_SE    = 6;
	private static final int WAIT_THREAD_FROM_BGM   = 7;
	private static final int WAIT_THREAD_FROM_VIDEO = 8;
	private static final int WAIT_THREAD_FROM_MOVE2 = 9;

	/**
	 * The step loop thread, and also the monitor that waitThread waits on and that startTimer and
	 * restartThread notify, so nothing parks or wakes while it is null.
	 */
	public static Thread threadTimer;

	/**
	 * Loop condition of the timer thread; stopTimer clears it, and the loop then exits once the
	 * current timerExpired call returns.
	 */
	private static volatile boolean mDone;

	/**
	 * Kind of media wait in progress, set by the w* tag methods before they park and reset to
	 * CD.EXEC_TYPE_NONE afterwards or by restartThread.
	 */
	public static int waitExecType;
	/**
	 * Layer or move names that the last [wt], [wm] or [wm2] waits on; waitThread reads them again
	 * inside its lock.
	 */
	public static String waitTransLayer;
	public static String waitMoveName;
	public static String waitMove2Name;

	// 現在実行中のステップ全体
	public static String stepNow;

	/**
	 * Grows by one per quick save; breakTimeExec maps it to slot (count % 3) + 1, so a count of 4
	 * gives slot 2 and the slots rotate 1, 2, 3.
	 */
	public static int quickSaveCount;

	// ステップ実行中のフラグ
	public static boolean bCanIStopSe = false;
	public static boolean bCanIStopVideo = false;
	/**
	 * Sound buffer of the last [ws] wait; waitThread tests it, and breakTimeBackKeyClicked stops
	 * the sound on that buffer.
	 */
	static int wsBuf = 0;
	/**
	 * Read in each 10 ms slice of execWait, where it ends the wait only if the tag also had
	 * canskip=true.
	 */
	static boolean bCanIStopWait = false;

	// 自動スキップ機能関連
	public static boolean bCanISkipFadeBgm = false;	// スキップ時にfadebgmを飛ばすフラグ
	public static boolean bCanISkipMedia = false;	// スキップ時に待たずに次ステップにいくフラグ

	// 暫定的にここに書いている命令無視フラグ
	private static boolean bExecNoWait = true;	// 直後だけ実行されない命令
	/**
	 * Set by [nowait] and cleared by [endnowait]; while it is set, execText jumps each text to its
	 * end before drawing.
	 */
	public static boolean bNowaitText = false;

	// 無効なタグを記録する配列
	private static Vector<String> vecInvalidTag = new Vector<String>();

	// 進むボタンが押されたときのトリガー
	static boolean bStepByStepNext = false;
	/**
	 * Reset to true by init.
	 */
	public static boolean bConsoleStepNext = true;

	// ラベルジャンプ処理関係の変数
	// Volatile, as are mDone and bBreakTime: the UI thread changes them (a tap ends a wait) while
	// the timer thread polls them in a loop.
	private static volatile int waitStatus;
	/**
	 * Pending jump destination: storage, label and optional firstlabel, filled by the jump branch
	 * of executeStep and read while execGoto searches for the label.
	 */
	private static String gotoLabelTarget;
	private static String gotoLabelFirstLabel;
	private static String gotoLabelStorage;
	private static boolean bTimerStoped = false;	// Paint()なしでもフラグの処理とかできる用

	// リンクタグ実行中かどうかフラグ
	public static boolean bNowLinkStepExec = false;
	/**
	 * While bNowLinkStepExec is true, execText appends each text here; [endlink] then adds the
	 * whole string as one choice label.
	 */
	private static String selectText = "";// テキストを入れておくバッファ

	// 再生中のスレッドを中断させたい時用フラグ
	public static boolean bLongClickNow = false;

	// 割り込み定義実行中かどうかのフラグ
	private static boolean bNowInterruptStepExec = false;
	// 割り込み定義ステップを入れるバッファ
	private static InterruptData interruptData;


	// ------------------------------------------------------------
	// 最速割込処理用フラグ群

	// Tag音鳴らす＆[p]跳ばすような時間のかかるステップなど全て一時中断するフラグ
	private static volatile boolean bBreakTime = false;
	// Saveボタン押されたタイミング
	private static boolean bSaveClicked = false;
	// BackKeyが押されたタイミングフラグ
	private static boolean bBackKeyClicked = false;
	// Rotateが呼ばれたタイミングフラグ
	private static boolean bRotateClicked = false;
	// QuickSave(自動SAVE)を行うタイミングフラグ
	private static boolean bQuickSave = false;
	// ウィンドウを非表示にするタイミングフラグ
	private static boolean bHideText = false;
	// メモリ不足発生時の処理を行うタイミングフラグ
	private static boolean bOOM = false;
	/**
	 * Level recorded by breakOOMOccured along with the bOOM flag.
	 */
	public static int levelOOM = 0;
	// skipOnOff()を呼ぶタイミングフラグ
	private static boolean bSkipOn = false;
	// skipOnOff()を呼ぶタイミングフラグ
	private static boolean bSkipOff = false;
	// ---------------------------------------------------------------

	// while文系(If文はIfMgr内でカウント)
	private static int whileLevel;

	// call時の戻り先スタック
	private static Stack<String> stackCallReturn;

	// 最後のセーブ時間
	private static long autoSaveTime;

	// リフレクションで取得するための、ダミーのインスタンス
	private static StepExecuter stepExForReflection = new StepExecuter();

	// GameMainインスタンス
	public static GameMainActivity gameMain;

	/**
	 * 起動処理
	 */
	public static void startTimer() {
		// The normal start does not override a load: startTimer(false) does nothing while
		// SaveLoadMgr reports its load thread running.
		startTimer(false);
	}
	private static void startTimer(boolean bForce) {
		// Only paint(true) passes bForce, which lets the loop start even while a load is running.
		TextMgr.addConsoleBufferSp("StepExecuter", "startTimer()");

		// Nothing starts while the game activity is hidden, because the loop condition would end
		// the new thread at once.
		if (GameMainActivity.isVisible() && (bForce || !SaveLoadMgr.isThreadLoadRun())) {
			// Set before the alive check, so that a loop that is still alive keeps going instead
			// of leaving after its current pass.
			mDone = true;
			bTimerStoped = false;

			// A live thread may be parked in waitThread, so it is woken instead of a second loop
			// being created.
			if (isRunningNow()) {
				TextMgr.addConsoleBufferSp("StepExecuter", "startTimer() Not Start New Thread(). Already Running.");

				// notify needs the monitor of threadTimer to be held, hence the synchronized
				// block.
				synchronized (threadTimer) {
					threadTimer.notify();
				}

			} else {

				threadTimer = new Thread(new Runnable() {
					@Override
					public void run() {
						// The loop also ends when the activity is hidden or threadTimer is
						// cleared; a later startTimer then sees a dead thread and creates a fresh
						// one.
						while (mDone && threadTimer != null && GameMainActivity.isVisible()) {
							timerExpired();
						}
					}
				}, "StepExTimer");

				threadTimer.start();
			}
		} else {
			TextMgr.addConsoleBufferSp("StepExecuter", "startTimer() not Start");
		}
	}

	/**
	 * Ends the loop after its current pass; with bRestartThreadTimer the thread is also notified,
	 * so one parked in waitThread returns and then sees mDone false.
	 */
	public static void stopTimer(boolean bRestartThreadTimer) {
		TextMgr.addConsoleBufferSp("StepExecuter", "stopTimer()");

		// bTimerStoped also releases the debug step-by-step wait in executeStep.
		bTimerStoped = true;
		mDone = false;
		if (bRestartThreadTimer) {
			restartThread();// threadTimerが死ぬ時の起爆剤
		}
	}

	public static boolean isRunningNow() {
		// True only while a loop thread exists and has not finished run().
		return threadTimer != null && threadTimer.isAlive();
	}

	/**
	 * threadが終了するまで待つ
	 */
	public static void timerThreadJoin() {
		// Polls every 10 ms instead of calling Thread.join, and also stops waiting once GS.ma is
		// null.
		while (isRunningNow() && GS.ma != null) {
			SystemClock.sleep(10);
		}
	}

	/**
	 * 指定された処理が終わるまでタイマースレッドを待たせる<br>
	 * @param from 待たせたい処理が何かを表す定数
	 */
	private static void waitThread(int from) {

		// Without a thread there is no monitor, so the call returns at once.
		if (threadTimer != null) {
			synchronized (threadTimer) {
				try {
					// The check runs again while the monitor is held, and only the branch that
					// matches from can park the thread. The wait has no timeout and is not
					// repeated, so the thread resumes on the first notify from restartThread,
					// startTimer or stopTimer(true), whatever the media state is then.
					if ((from == WAIT_THREAD_FROM_TRANS && ImageMover.isTransNow(waitTransLayer))
					 || (from == WAIT_THREAD_FROM_QUAKE && ImageMover.isQuakeNow())
					 || (from == WAIT_THREAD_FROM_MOVE  && ImageMover.isMoveNow(waitMoveName))
					 || (from == WAIT_THREAD_FROM_ZOOM  && ImageMover.isZoomNow())
					 || (from == WAIT_THREAD_FROM_ANIM  && ImageMover.isAnimNow())
					 || (from == WAIT_THREAD_FROM_MOVE2 && ImageMover.isMove2Now(waitMove2Name))
					 || (from == WAIT_THREAD_FROM_SE    && SoundMgr.isPlay(wsBuf))
					 || (from == WAIT_THREAD_FROM_BGM   && SoundMgr.isFadeNow(SoundMgr.portNumberBgm))
					 || (from == WAIT_THREAD_FROM_VIDEO && SoundMgr.isPlayVideo())) {

						threadTimer.wait();
					}
				} catch (Exception e) { Common.ePrintStackTrace(e); }
			}
		}
	}

	/**
	 * moveの終了通知からスレッドへ復帰させる場合はこれ
	 */
	public static void restartThread() {
		// Wakes a thread parked in waitThread and clears waitExecType under the same lock, so the
		// w* method that was waiting sees the wait type already reset.
		if (threadTimer != null) {
			synchronized (threadTimer) {
				threadTimer.notify();
				waitExecType = CD.EXEC_TYPE_NONE;
			}
		}
	}

	/**
	 * ゲームを始める前の設定処理群<br>
	 */
	public static void init() {
		// ステップ実行中のフラグ
		bBackKeyClicked = false;
		bCanISkipFadeBgm = false;
		bCanISkipMedia = false;
		bCanIStopSe = false;
		bCanIStopVideo = false;
		bCanIStopWait = false;

		// 直後だけ実行されない命令
		bExecNoWait = true;
		bNowaitText = false;

		bNowLinkStepExec = false;

		// Drops every queued break-time request, so nothing raised before init runs after it.
		breakTimeToOff();

		// 進むボタンが押されたときのトリガー
		bStepByStepNext = false;
		bConsoleStepNext = true;
		bTimerStoped = false;// Paint()なしでもフラグの処理とかできる用

		selectText = "";// テキストを入れておくバッファ

		// The invalid-tag record starts empty for each game.
		vecInvalidTag.clear();
		wsBuf = 0;

		// Quick saves start again from slot 1.
		quickSaveCount = 0;

		// たぶん入ってこないが、一応処理しておく
		bLongClickNow = false;
	}
	/**
	 * Clears all request flags and bBreakTime together, plus GS.bHideTextNow, so breakTimeExec has
	 * nothing left to handle.
	 */
	private static void breakTimeToOff() {
		// ---------------------------------------------------------------
		// 最速割込処理用フラグ群
		// Tag音鳴らす＆[p]跳ばすような時間のかかるステップなど全て一時中断するフラグ
		bBreakTime = false;
		// Saveボタン押されたタイミング
		bSaveClicked = false;
		// BackKeyが押されたタイミングフラグ
		bBackKeyClicked = false;
		// Rotateが呼ばれたタイミングフラグ
		bRotateClicked = false;
		// QuickSave(自動SAVE)を行うタイミングフラグ
		bQuickSave = false;
		// ウィンドウを非表示にするタイミングフラグ
		bHideText = false;
		// メモリ不足発生時の処理を行うタイミングフラグ
		bOOM = false;
		// skipOnOff()を呼ぶタイミングフラグ
		bSkipOn = false;
		// skipOnOff()を呼ぶタイミングフラグ
		bSkipOff = false;
		// ---------------------------------------------------------------
		GS.bHideTextNow = false;
	}

	/**
	 * ゲームのデータロード等は行わず、初期化して最初から開始する<br>
	 */
	public static void resetGame() {
		// A long touch that was still active is turned off before the state is reset.
		GameMainTouch.skipOffLongTouch();

		// Starting in WAIT_GOTO makes the next loop pass go through execGoto before any step runs.
		setWaitStatus(CD.WAIT_GOTO); // ラベル移動待ち
		bNowInterruptStepExec = false;
		bNowaitText = false;
		// A fresh return stack, so addresses from earlier calls are dropped.
		setStackCallReturn(new Stack<String>());

		breakTimeToOff();

		setGotoLabelStorage(null);
		setGotoLabelTarget(null);
		setGotoLabelFirstLabel(null);

		// Restarts the six-minute auto-save interval that execLabel measures.
		autoSaveTime = System.currentTimeMillis();
		// Nesting counters restart at zero, matching the IfMgr reset that non-automatic jumps do.
		whileLevel = 0;
	}

	/**
	 * ゲームのメイン処理を行う<br>
	 */
	public static void paint(boolean bForce) {
		// Painting only makes sure the step loop is running; bForce is passed through to
		// startTimer.
		startTimer(bForce);
	}

	/**
	 * ステップを実行<br>
	 * タイマースレッドから繰り返し呼ばれる<br>
	 */
	private static void timerExpired() {
		try {
			// SlotMgr.timerExpiredFromSE(2000) runs on every pass, except when the start source is
			// CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC.
			if (!GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
				SlotMgr.timerExpiredFromSE(2000);
			}

			// 次のステップを実行できない場合は待機
			if ((!bNowLinkStepExec && !bExecNoWait || waitStatus == CD.WAIT_GOTO || bBreakTime)
			&& !executeTimer()) {
				// ★ビジーループを避けるために待っておく
				if (SlotMgr.slots[SlotMgr.slots.length - 1].status == CD.SLOT_STATUS_COMPLETED
						|| SlotMgr.isDlRun()) {
					SystemClock.sleep(200);
				}
				return;
			}


			// -------------------------------------------------
			// ★重要ステップ実行！

			if (GS.bModeDebug && DebugMgr.bMemoryInfo) {
				DebugView.drawMemoryStatus();
			}

			// nextStep is told whether an interrupt definition is being recorded; an empty string
			// means there is no step to run in this pass.
			String step = SlotMgr.getCurrentSlot().nextStep(bNowInterruptStepExec);
			if (!step.equals("")) {
				// Set back to true before every step; text, [s], [waitclick], [returntitle] and
				// execGoto set it false again when the loop should pause.
				bExecNoWait = true;
				executeStep(step);
			}

			// ステップ実行終わり
			// -------------------------------------------------

		} catch (Exception e) {
			// Exceptions outside executeStep's own handler, for example from executeTimer or
			// nextStep, are recorded for the error screen and stop the application.
			String msg = "SE#timerExpired," + e.getClass() + ", " +e.getMessage();
			Common.ePrintStackTrace(e, msg);

			ErrorViewActivity.setError(msg, null);
			GS.stopApplication(e);
		}
	}

	private static boolean executeTimer() throws Exception {
		// When a break request is pending and no goto is waiting, this call handles one request
		// and then returns false, so no step runs in this pass.
		if (bBreakTime && waitStatus != CD.WAIT_GOTO) {

			breakTimeExec();

		} else {

			// WaitStatus:7/8 の間は何もしない
			if (waitStatus == CD.WAIT_SELECT || waitStatus == CD.WAIT_CONFIRM) { return false; }

			// アニメーション等の調整を行う
			Graphicer.timerExpiredFromSE();

			// ラベル移動する場合
			if (waitStatus == CD.WAIT_GOTO) {
				// Only a jump whose target Common.isAutoLabel rejects resets IfMgr and whileLevel;
				// a jump to an automatic label keeps the current nesting.
				if(!Common.isAutoLabel(gotoLabelTarget)) {
					// sfvarで If情報保存・復元を実装した場合、ここでIfの情報をリセットする
					IfMgr.getInstance().reset();
					whileLevel = 0;
				}
				// If the label cannot be found yet, the status stays WAIT_GOTO and the next pass
				// tries again.
				if (!execGoto()) { return false; }
			}

			// テキストの描画更新
			if (waitStatus == CD.WAIT_GO_CONTINUE) {
				// WAIT_GO_CONTINUE draws the text once and then turns into a plain click wait.
				setWaitStatus(CD.WAIT_CLICK_NEXT_STEP);
				TextMgr.getInstance().drawText();

			// クリック待ちでなければ次のステップへ
			} else if (waitStatus != CD.WAIT_CLICK_NEXT_STEP) {
				// Any status other than a click wait lets timerExpired run the next step in this
				// pass.
				return true;// リターン
			}
		}

		return false;
	}

	/**
	 * ステップを解析して実行<br>
	 */
	public static void executeStep(String step) {
		stepNow = step;

		// Records the slot file, pointer and step text, so the uncaught-exception handler can
		// report the last step.
		MyUncaughtExceptionHandler.free =
				"lastExecuteStep=「"
				+SlotMgr.getCurrentSlot().getParamT2() + "," + SlotMgr.getCurrentSlot().getPointer() + ","
				+step+"」";

		try {
			if (step == null || step.length() < 1) { return; }
			// In debug step-by-step mode the thread sleeps in 100 ms slices until the next button,
			// stopTimer or a long press releases it.
			if (GS.bModeDebug && DebugMgr.bStepByStep) {
				bStepByStepNext = false;
				DebugView.drawStepByStep(stepNow);

				//　進むボタンが押されるまで待つ
				while (!bStepByStepNext && !bTimerStoped && !bLongClickNow) {
					Thread.sleep(100);
				}
			}

			// 飛び先があればゴー
			String jumpTarget = gotoStep(step, SlotMgr.getCurrentSlot());

			// 割込定義中か
			if (bNowInterruptStepExec
			&& !Common.isAutoLabel(jumpTarget)
			&& !isStep(step, "endinterrupt")) {

				if (isStep(step, "call")) {
					Common.putLogWarning("StepExecuter", "割込み定義にcallは使えません!");
				} else {
					interruptData.listScenario.add(step);
				}
				if (GS.bModeDebug) { DebugView.drawConsole("《Interrupt》"+step); }
				return;
			}

			// if文関連か
			// ★if系はコンソールで、処理済だった場合にステップ実行+1回分しないようにさせる為、
			// コンソール描画処理を分ける
			if (isStep(step, "if")
			|| isStep(step, "elsif")
			|| isStep(step, "else")
			|| isStep(step, "endif")) {

				// The if-family always goes to IfMgr, even inside a false branch, so that nesting
				// stays counted; these steps then return without running anything else.
				boolean bDrawed = false;

				// ★if系の外部解析に必要な処理
				if (GS.bModeDebug && !IfMgr.getInstance().isInWork(step) && !isStep(step, "endif")) {
					DebugView.drawConsole("《NotWork》"+step);
					bDrawed = true;
				}

				IfMgr.getInstance().exec(step);

				if (GS.bModeDebug && !bDrawed) {
					if (!IfMgr.getInstance().isInWork(step) && isStep(step, "endif")) {
						DebugView.drawConsole("《NotWork》"+step);
					} else {
						DebugView.drawConsole(step);
					}
				}
				return;
			}

			// if無効の場合
			if (!IfMgr.getInstance().isInWork(step)) {
				if (GS.bModeDebug) { DebugView.drawConsole("《NotWork》"+step); }
				return;
			}

			if (GS.bModeDebug) {
				DebugView.drawConsole(step);
			}

			// 飛び先があれば、次step実行はすっとばされる
			if (jumpTarget != null) {
				// Tag parameters, read for firstlabel and, on a call, for retStorage and
				// retTarget.
				HashMap<String, String> ht = separateValue(step);

				// 指定ラベルまでループ飛ばし
				setWaitStatus(CD.WAIT_GOTO);
				// The jump target has the form "storage,label"; for example "a.ks,*start" gives
				// storage a.ks and target *start. Because of the WAIT_GOTO set just above, the
				// following passes call execGoto until it finds the label.
				gotoLabelStorage = Common.splitToStringAry(jumpTarget, ",")[0];
				gotoLabelTarget = Common.splitToStringAry(jumpTarget, ",")[1];
				gotoLabelFirstLabel = (ht.get("firstlabel") != null) ? ht.get("firstlabel") : null;

				// コンソールにジャンプ先表示
				if (GS.bCanIChangeToDebug && gotoLabelTarget.indexOf("auto_label_") < 0) {
					DebugView.gotoStoTar = gotoLabelStorage+","+gotoLabelTarget;
				}

				// コール関連
				if (isStep(step, "call")) {
					// The return address is "retStorage,firstLabel,retTarget", where firstLabel is
					// the part before '|' of element 1 of the current scenario. [return] pops it
					// and rebuilds an @jump step from the three parts.
					String firstLabel = Common.splitToStringAry(SlotMgr.getCurrentSlot().getVecScenario().elementAt(1), "\\|")[0];
					String retStotar = ht.get("retStorage") +","+ firstLabel +","+ ht.get("retTarget");
					stackCallReturn.push(retStotar);

					// Ifの状態を保存しておく
					if (IfMgr.getInstance().isIfExecNow()) {
						// The If state is saved in VarMgr.htFVar under the return label; execLabel
						// restores and removes it when that call_return_label_ label runs.
						VarMgr.htFVar.put(ht.get("retTarget"), IfMgr.getInstance().serialize());
					}
				}


			} else if (labelStep(step) != null) {
				// Lines that start with '*' are labels.
				execLabel(step);
			} else {
				// デフォルトでexecTextが実行される
				String mae1 = step.substring(0, 1);
				String mae3 = (step.length() >= 3) ? step.substring(0, 3) : "";
				String mae4 = (step.length() >= 4) ? step.substring(0, 4) : "";

				// Steps starting with '[' or '@' are tags, except those starting with [l], [p],
				// [r] or [emb, which go to execText. So "[l]" takes the text path and "[image
				// storage=a]" the tag path.
				if ((mae1.equals("[") || mae1.equals("@"))
						&& (!mae3.equals("[l]") && !mae3.equals("[p]") && !mae3.equals("[r]"))
						&& !mae4.equals("[emb")) {

					executeTag(step);

				} else {

					execText(step);
				}
			}
		} catch (Exception e) {
			// A failing step, including a tag whose method threw, is only logged as a warning, and
			// the loop carries on with the next step.
			Common.ePrintStackTrace(e);
			String msg = "EXEC_FAILURE!!　"+step+
					","+ e.getClass()+", "+ e.getCause()+
					"\nfile="+SlotMgr.getCurrentSlot().getParamT2()+", point="+SlotMgr.getCurrentSlot().getPointer();
			Common.putLogWarning("StepExecuter", msg);
		}
	}

	/**
	 * 割込みフラグに応じた処理を実行する<br>
	 * Saveボタンとか<br>
	 */
	private static void breakTimeExec() {

		// Saveボタンが押された時
		if (bSaveClicked) {

			// Each call handles only the first raised flag, in this order: save, quick save, back
			// key, rotate, hide text, out of memory, skip on, skip off. Several requests therefore
			// take several passes.
			MessageBroadcastReceiver.getInstance().getGameMainInterface().saveClicked();
			bSaveClicked = false;

		} else if (bQuickSave) {

			// クイックセーブはスロット1〜3を順番に使う
			autoSave(((quickSaveCount++)%3)+1);
			bQuickSave = false;

		// BackKeyが押された時
		} else if (bBackKeyClicked) {

			// とりあえずすぐPopupを出す
			MessageBroadcastReceiver.getInstance().getGameMainInterface().backKeyClicked();

			bBackKeyClicked = false;
		} else if (bRotateClicked) {

			GameMainActivity.rotateMonitor();

			bRotateClicked = false;
		} else if (bHideText) {

			TextMgr.hideMessageWindow();
			bHideText = false;

		} else if (bOOM) {

			MessageBroadcastReceiver.getInstance().getGameMainInterface().oom();
			bOOM = false;

		} else if (bSkipOn) {
			// Skip-on request: turns skip on when it is off; when it is already on and a long
			// press is active, it only calls SM.imageLevelDownBySkipOn.
			if (!isSkipModeNow()) {
				skipOnOff();
			} else if (bLongClickNow) {
				SM.imageLevelDownBySkipOn();
			}
			bSkipOn = false;

		} else if (bSkipOff) {
			// Skip-off request mirrors it: turns skip off when it is on; otherwise, if no long
			// press is active, it calls SM.imageLevelRestoreBySkipOff(true).
			if (isSkipModeNow()) {
				skipOnOff(true);
			} else if (!bLongClickNow) {
				SM.imageLevelRestoreBySkipOff(true);
			}
			bSkipOff = false;

		} else {
			// bBreakTime is cleared only here, in a pass where no request flag is left.
			bBreakTime = false;
		}
	}

	/**
	 * タグの実行を解析するメソッドを取得し、実行する<br>
	 */
	private static void executeTag(String step) throws Exception {

		// タグを取得
		String tag;
		// The tag name is the text after '[' or '@' up to the first space; for the bracket form
		// the last character is dropped first. Example: "[playse storage=a]" gives "playse", which
		// becomes "Playse", so execPlayse runs.
		if (step.substring(0, 1).equals("[")) {
			tag = step.substring(1, step.length() - 1);
		} else {
			tag = step.substring(1, step.length());
		}
		tag = Common.splitToStringAry(tag, " ")[0];
		// A one-letter tag such as [s] becomes "S" and reaches execS.
		if (tag.length() > 1) {
			tag = tag.substring(0, 1).toUpperCase() + tag.substring(1);
		} else {
			tag = tag.toUpperCase();
		}

		// TAG(名前)に該当するメソッドを取得して実行
		try {
			// getDeclaredMethod finds private exec methods too, but only ones taking a single
			// String. They are static, so the dummy instance is ignored. Exceptions thrown inside
			// the tag method arrive wrapped in InvocationTargetException and reach executeStep's
			// handler.
			Method me = StepExecuter.class.getDeclaredMethod("exec"+tag, new Class[]{String.class});
			me.invoke(stepExForReflection, step);

		} catch (NoSuchMethodException e) {
			// Tags without a method are ignored; the warning appears only in debug mode.
			if (GS.bModeDebug) {
				Common.putLogWarning("StepExecuter", "TAG("+tag.toLowerCase()
						+") not implemented\n"
						+step);
			}
			return;
		}
	}

	/**
	 * [eof]の処理を行う。何もしない。<br>
	 * @param step  <br>
	 */
	private static void execEof(String step) {
		// TAG特殊のため、何もしない
	}
	/**
	 * [bof]の処理を行う。何もしない。<br>
	 * @param vars  <br>
	 */
	private static void execBof(String vars) {
		// TAG特殊のため、何もしない
	}

	/**
	 * [download]の処理を行う。何もしない。<br>
	 * @param vars  <br>
	 */
	private static void execDownload(String vars) {
		// TAG特殊のため、何もしない
	}
	/**
	 * [pausebgm]の処理を行う。BGMを停止する。<br>
	 * @param vars  <br>
	 */
	private static void execPausebgm(String vars) {
		// Delegates to execStopbgm, which calls SoundMgr.stopBgm.
		execStopbgm(vars);
	}

	/**
	 * [cancelautomode]の処理を行う。<br>
	 * @param vars  <br>
	 */
	private static void execCancelautomode(String vars) {
		execAutooff();
	}

	/**
	 * [cancelskip]の処理を行う。<br>
	 * @param vars  <br>
	 */
	private static void execCancelskip(String vars) {
		// [cancelskip] and [skipoff] both use the boolean overload with bShowFace true.
		execSkipoff(true);
	}

	/**
	 * [skipoff]の処理を行う。<br>
	 * @param vars  <br>
	 */
	private static void execSkipoff(String vars) {
		execSkipoff(true);
	}
	/**
	 * [debug]の処理を行う。デバッグモードをONにする。<br>
	 * @param vars  <br>
	 */
	private static void execDebug(String vars) {
		// The String argument is ignored; only the boolean overload does the work.
		execDebug(true);
	}

	/**
	 * [debugoff]の処理を行う。デバッグモードをOFFにする。<br>
	 * @param vars  <br>
	 */
	private static void execDebugoff(String vars) {
		execDebug(false);
	}
	/**
	 * [debugmail]の処理を行う。<br>
	 * ＜[debugmail] [debugmail mail=""]＞<br>
	 * @param vars  <br>
	 */
	private static void execDebugmail(String vars) {
		// Only in debug mode; a missing or empty mail value keeps the previous address.
		if (GS.bModeDebug) {
			HashMap<String, String> ht = separateValue(vars);
			if (ht.get("mail") != null && !ht.get("mail").equals("")) {
				DebugMgr.debugMailadr = ht.get("mail");
			}
		}
	}

	/**
	 * [debugdialog]の処理を行う。<br>
	 * ＜[debugdialog] [debugdialog exp=""]＞<br>
	 * @param vars  <br>
	 */
	private static void execDebugdialog(String vars) {
		if (GS.bModeDebug) {
			HashMap<String, String> ht = separateValue(vars);
			// The exp value is wrapped in double quotes before VarMgr.emb expands it; if exp is
			// absent, the text null is used.
			Common.putLogWarning("StepExcecuter", "[Debugdialog]\n"+VarMgr.emb("\""+ht.get("exp")+"\""));
		}
	}

	/**
	 * [soundopt]の処理を行う。<br>
	 * @param vars　ステップ <br>
	 */
	private static void execSoundopt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		SoundMgr.resetPortCount(ht);
	}

	/**
	 * [return]の処理を行う。<br>
	 * @param step　ステップ <br>
	 */
	private static void execReturn(String step) throws Exception {
		// Pops the address that executeStep's call branch pushed and runs it as a jump; for
		// example "b.ks,*first,*ret" becomes "@jump storage=b.ks firstlabel=*first target=*ret".
		// An empty stack throws EmptyStackException, which executeStep logs.
		String stotar = stackCallReturn.pop();
		String jumpStep = "@jump storage="+Common.splitToStringAry(stotar, ",")[0]+" firstlabel="+Common.splitToStringAry(stotar, ",")[1]+" target="+Common.splitToStringAry(stotar, ",")[2];
		// Going through executeStep again lets the normal jump path set WAIT_GOTO and the target
		// fields.
		executeStep(jumpStep);
	}

	///////////////////////////////
	// 以下、タグ処理用メソッド群 //
	///////////////////////////////

	/**
	 * デバッグモードを変更する<br>
	 * @param onOff デバッグON/OFFを切り替えるフラグ
	 */
	public static void execDebug(boolean onOff) {
		// Switches only when the mode actually changes; GS.bCanIChangeToDebug is set to true in
		// every case.
		if (onOff && !GS.bModeDebug) {
			DebugMgr.onDebug();

		} else if (!onOff && GS.bModeDebug) {
			DebugMgr.offDebug();
		}
		GS.bCanIChangeToDebug = true;
	}

	/**
	 * [skipoffdebug]の処理を行う。<br>
	 * @param vars
	 */
	private static void execSkipoffdebug(String vars) {

		// デバッグ時のみスキップを解除。
		if (GS.bModeDebug && isSkipModeNow() && !DebugMgr.bAutoRun) {
			skipOnOff();
		}
	}

	/**
	 * [save]の処理を行う。<br>
	 * @param vars
	 */
	private static void execSave(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		SaveLoadMgr.save(ht);
	}

	/**
	 * [skipoff]の処理を行う。<br>
	 * @param bShowFace
	 */
	public static void execSkipoff(boolean bShowFace) {
		// Does nothing while DebugMgr.bAutoRun is on, so an automatic debug run is not taken out
		// of skip mode.
		if (isSkipModeNow() && !DebugMgr.bAutoRun) {
			skipOnOff(bShowFace);
		}
	}

	/**
	 * [autooff]の処理を行う。<br>
	 * オートモードがオンの場合、オートモードをオフにする<br>
	 */
	public static void execAutooff() {
		// The same bAutoRun guard as execSkipoff, applied to auto mode.
		if (isAutoModeNow() && !DebugMgr.bAutoRun) {
			autoOnOff();
		}
	}

	/**
	 * [nowait]の処理を行う。<br>
	 * @param vars
	 */
	public static void execNowait(String vars) {
		bNowaitText = true;
	}

	/**
	 * [endnowait]の処理を行う。<br>
	 * @param vars
	 */
	public static void execEndnowait(String vars) {
		bNowaitText = false;
	}

	/**
	 * [returntitle]の処理を行う。<br>
	 * @param vars
	 */
	public static void execReturntitle(String vars) {
		// The loop is stopped and a parked thread woken first, so no further step runs once this
		// tag is handled.
		bExecNoWait = false;
		stopTimer(true);

		// During debug step control without auto run, the slot steps back one step and a click
		// wait is set, and a debug dialog is requested instead of going to the title.
		if (DebugMgr.bControlStep && !DebugMgr.bAutoRun) {
			SlotMgr.getCurrentSlot().stepBack();
			setWaitStatus(CD.WAIT_CLICK_NEXT_STEP);
			bExecNoWait = false;

			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_RETURNTITLE_ONDEBUG);
			return;
		}

		// Otherwise the scenario is marked passed, the title menu opens, and only then does the
		// activity finish, so the activity below it (MagMain, which finishes when it comes back to
		// the front) is never resumed in between.
		// タイトルメニューにジャンプさせたい
		SceneListMgr.passedScenario(SlotMgr.passedParamT2);
		Common.showTitleMenu();
		gameMain.finish();
	}

	/**
	 * [while]の処理を行う。<br>
	 * @param vars
	 */
	private static void execWhile(String vars) throws Exception {
		// Incremented every time the loop head runs; execEndwhile lowers it again before stepping
		// back onto this tag.
		whileLevel++;

		// 条件式がfalseの場合は、[endwhile]の次まで飛ばす。
		if (!VarMgr.evalIf(vars)) {
			Slot slot = SlotMgr.getCurrentSlot();

			String s;
			// When the condition fails, steps are read ahead, counting nested while and endwhile,
			// until the level drops back below this loop. The pointer then sits after the matching
			// [endwhile]. Example: starting at 0, this tag makes 1 and myLevel is 0; a nested
			// while makes 2, its endwhile 1, and the matching endwhile 0, which stops the scan.
			int myLevel = whileLevel-1;
			while (true) {
				s = slot.nextStep(false);

				if (isStep(s, "while")) { whileLevel++; }
				if (isStep(s, "endwhile")) { whileLevel--; }

				if (whileLevel == myLevel) {
					break;
				}
			}
		}
	}

	/**
	 * [endwhile]の処理を行う。対応する[while]まで戻る。<br>
	 * @param vars
	 */
	private static void execEndwhile(String vars) throws Exception {

		Slot slot = SlotMgr.getCurrentSlot();

		String s;
		// The scan stops when the matching [while] is met, because that lowers the level to
		// myLevel; the next nextStep then returns that [while], which evaluates its condition
		// again.
		int myLevel = whileLevel-1;

		synchronized(InterruptMgr.hmInterruptData) {
			// The result of this first stepBack is not counted; counting starts with the step
			// before it.
			slot.stepBack();

			while (true) {
				s = slot.stepBack();

				if (isStep(s, "while")) { whileLevel--; }
				if (isStep(s, "endwhile")) { whileLevel++; }

				if (whileLevel == myLevel) {
					break;
				}
			}
		}
	}

	/**
	 * [breakwhile]の処理を行う。<br>
	 * @param vars
	 */
	private static void execBreakwhile(String vars) throws Exception {

		Slot slot = SlotMgr.getCurrentSlot();

		String s;
		// Same forward scan as a failed [while]: the pointer ends after the matching [endwhile],
		// with whileLevel one lower than inside the loop.
		int myLevel = whileLevel-1;

		while (true) {
			s = slot.nextStep(false);

			if (isStep(s, "while")) { whileLevel++; }
			if (isStep(s, "endwhile")) { whileLevel--; }

			if (whileLevel == myLevel) {
				break;
			}
		}
	}

	/**
	 * [animstop]の処理を行う。<br>
	 * @param vars
	 */
	public static void execAnimstop(String vars) {
		Graphicer.stopanim();
	}

	/**
	 * [animstart]の命令を処理します。<br>
	 * @param vars
	 */
	private static void execAnimstart(String vars) throws Exception {
		// In skip mode no animation is started at all.
		if (!isSkipModeNow()) {
			HashMap<String, String> ht = separateValue(vars);
			Graphicer.anim(ht);
		}
	}

	/**
	 * [wa]の処理を行う。アニメーションが終了するまで待つ。<br>
	 * @param vars
	 */
	private static void execWa(String vars) throws Exception {
		// タッチ割込み用のフラグ
		waitExecType = CD.EXEC_TYPE_ANIM;

		// bCanISkipMedia holds the canskip setting only while this wait lasts; it is cleared again
		// when the wait ends.
		HashMap<String, String> ht = separateValue(vars);
		if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
			bCanISkipMedia = true;
		} else {
			bCanISkipMedia = false;
		}

		// 終了通知までスレッドの処理を待つ
		if (ImageMover.isAnimNow()) {
			waitThread(WAIT_THREAD_FROM_ANIM);
		}

		bCanISkipMedia = false;
		// タッチ割込み用
		waitExecType = CD.EXEC_TYPE_NONE;
	}


	/**
	 * [animopt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execAnimopt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		Graphicer.animopt(ht);
	}

	/**
	 * [interrupt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execInterrupt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);

		// 割込み定義情報クラスに値を入れる
		interruptData = new InterruptData();
		// buf is required: without it, Integer.parseInt throws and executeStep logs the step as
		// failed.
		interruptData.buf = Integer.parseInt(ht.get("buf"));
		// left, top, width, height and anytime are optional; unset ones keep InterruptData's
		// initial values.
		if (ht.get("left") != null) { interruptData.left = Integer.parseInt(ht.get("left")); }
		if (ht.get("top") != null) { interruptData.top = Integer.parseInt(ht.get("top")); }
		if (ht.get("width") != null) { interruptData.width = Integer.parseInt(ht.get("width")); }
		if (ht.get("height") != null) { interruptData.height = Integer.parseInt(ht.get("height")); }
		if (ht.get("anytime") != null && ht.get("anytime").equals("true")) { interruptData.anytime = true; }

		// 以降のステップは[endinterrupt]まで割込み定義として保持
		bNowInterruptStepExec = true;

		// Paired with SaveLoadMgr.clearCache in execEndinterrupt.
		SaveLoadMgr.keepCacheForSelect();
	}

	/**
	 * [endinterrupt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execEndinterrupt(String vars) throws Exception {
		// Recording stops first; then the collected steps are stored under buf and the buffer is
		// dropped, so the next [interrupt] starts a new InterruptData.
		bNowInterruptStepExec = false;
		InterruptMgr.putHmInterruptData(interruptData.buf, interruptData);
		interruptData = null;

		SaveLoadMgr.clearCache();
	}

	/**
	 * [clearinterrupt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execClearinterrupt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		// Without buf, InterruptMgr.clearInterruptData receives -1; otherwise it receives the
		// given buffer number.
		if (ht.get("buf") == null) {
			InterruptMgr.clearInterruptData(-1);
		} else {
			InterruptMgr.clearInterruptData(Integer.parseInt(ht.get("buf")));
		}
	}

	/**
	 * [zoom]の処理を行う。<br>
	 * @param vars
	 */
	private static void execZoom(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		Graphicer.zoom(ht);
	}

	/**
	 * [resumebgm] の処理を行う。<br>
	 * 停止している BGM を再開させます。<br>
	 * @param vars
	 */
	private static void execResumebgm(String vars) {
		SoundMgr.resumebgm();
	}

	/**
	 * [bgmopt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execBgmopt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		SoundMgr.bgmopt(ht);
	}

	/**
	 * [seopt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execSeopt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		SoundMgr.seopt(ht);
	}

	/**
	 * [stopquake]の処理を行う。<br>
	 * @param vars
	 */
	static void execStopquake(String vars) {
		Graphicer.stopquake();
	}

	/**
	 * [forelay]の処理を行う。<br>
	 * @param vars
	 */
	private static void execForelay(String vars) {
		HashMap<String, String> ht = separateValue(vars);

		// Graphics and text are both copied from shadow to face before the face is shown.
		Graphicer.getInstance().copyFromShadowToFace(ht);
		TextMgr.getInstance().copyFromShadowToFace(ht);

		Graphicer.showFace(true);
	}

	/**
	 * [stopmove] の処理を行う。<br>
	 * @param vars
	 */
	static void execStopmove(String vars) {
		HashMap<String, String> ht = separateValue(vars);

		// A missing name is passed as an empty string.
		Graphicer.stopmove((ht.get("name") != null) ? ht.get("name") : "");
	}

	/**
	 * [stopmove2] の処理を行う。<br>
	 * @param vars
	 */
	static void execStopmove2(String vars) {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.stopmove2((ht.get("name") != null) ? ht.get("name") : "");
	}

	/**
	 * [stopzoom] の処理を行う。<br>
	 * @param vars
	 */
	static void execStopzoom(String vars) {

		Graphicer.stopzoom();

	}

	/**
	 * [move]の処理を行う。<br>
	 * @param vars
	 */
	private static void execMove(String vars) throws Exception {

		HashMap<String, String> ht = separateValue(vars);
		Graphicer.move(ht);

	}
	/**
	 * [move2]の処理を行う。<br>
	 * @param vars
	 */
	private static void execMove2(String vars) throws Exception {

		HashMap<String, String> ht = separateValue(vars);
		Graphicer.move2(ht);
	}
	/**
	 * [move2go]の処理を行う。<br>
	 * @param vars
	 */
	private static void execMove2go(String vars) throws Exception {

		HashMap<String, String> ht = separateValue(vars);
		Graphicer.move2Go(ht);
	}
	/**
	 * [slide]の処理を行う。<br>
	 * @param vars
	 */
	private static void execSlide(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		Graphicer.slide(ht);
	}
	/**
	 * [font]の処理を行う。<br>
	 * @param vars
	 */
	private static void execFont(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		TextMgr.getInstance().font(ht);
	}
	/**
	 * [clearmpvar]の処理を行う。<br>
	 * @param vars
	 */
	private static void execClearmpvar(String vars) {
		VarMgr.clearmpvar();
	}
	/**
	 * [clearvar]の処理を行う。<br>
	 * @param vars
	 */
	private static void execClearvar(String vars) {
		VarMgr.clearvar();
	}
	/**
	 * [clearsfvar]の処理を行う。<br>
	 * @param vars
	 */
	private static void execClearsfvar(String vars) {
		VarMgr.clearsfvar();
	}
	/**
	 * [eval]の処理を行う。<br>
	 * ＜[eval] [eval exp=""]＞<br>
	 * @param vars
	 */
	private static void execEval(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);
		if (ht.get("exp") != null) { VarMgr.eval(ht.get("exp")); }
	}
	/**
	 * [waitclick]の処理を行う。<br>
	 * ＜[waitclick] [waitclick mode=""]＞<br>
	 * @param vars
	 */
	static void execWaitclick(String vars) {
		HashMap<String, String> ht = separateValue(vars);

		// mode=showhelp first turns skip (without showing the face) and auto off. It then asks for
		// the swipe help, unless that help has already been seen, in which case no click wait is
		// set.
		if (ht.get("mode") != null && ht.get("mode").equals("showhelp")) {

			// オートとスキップをオフに
			execSkipoff(false);
			execAutooff();

			// スワイプヘルプのウィンドウを出したい
			if (MessageBroadcastReceiver.getInstance().getGameMainInterface().isSeenSwipeHelp()) {
				return;

			}
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_SWIPE_HELP_ON);


		} else if (isSkipModeNow() || isAutoModeNow()) {
			return;
		}

		// Waits for a click and stops the loop from running the next step straight away.
		setWaitStatus(CD.WAIT_CLICK_NEXT_STEP);
		bExecNoWait = false;
	}

	/**
	 * [stoptrans]の処理を行う。<br>
	 */
	static void execStoptrans(String vars) {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.stoptrans((ht.get("layer") != null) ? ht.get("layer") : "");
	}

	/**
	 * [fadebgm]の処理を行う。<br>
	 */
	private static void execFadebgm(String vars) throws Exception {

		HashMap<String, String> ht = separateValue(vars);
		SoundMgr.fadebgm(ht);

	}

	/**
	 * [fadese]の処理を行う。<br>
	 */
	private static void execFadese(String vars) throws Exception {

		HashMap<String, String> ht = separateValue(vars);
		SoundMgr.fade(ht);

	}

	/**
	 * [fadeoutbgm]の処理を行う。<br>
	 * スキップ中はBGMを停止する<br>
	 */
	private static void execFadeoutbgm(String vars) {
		if (isSkipModeNow()) {
			// In skip mode the BGM is stopped at once instead of faded.
			execStopbgm(vars);
		} else {
			HashMap<String, String> ht = separateValue(vars);
			SoundMgr.fadeoutbgm(ht);
		}
	}

	/**
	 * [wait]の処理を行う。<br>
	 */
	private static void execWait(String vars) throws Exception {
		// Skipped entirely in skip mode and in debug step-by-step mode.
		if (!isSkipModeNow() && !DebugMgr.bStepByStep) {
			HashMap<String, String> ht = separateValue(vars);
			bCanIStopWait = false;//タッチ割込み維持用


			int sleepTime  = 10;
			// time is in milliseconds and is cut into 10 ms slices by integer division: 1005 gives
			// 100 slices (1000 ms), and any value under 10 gives none. A missing time throws, and
			// the step is logged as failed.
			int count = Integer.parseInt(ht.get("time")) / sleepTime;
			boolean bCanskip = false;
			if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
				bCanskip = true;
			}
			for (int i=0;i<count; i++ ) {
				// A slice ends the wait early if skip starts, or if bCanIStopWait is set and the
				// tag had canskip=true.
				if (bCanIStopWait && bCanskip) { break; }

				if (isSkipModeNow()) { break; }
				Thread.sleep(sleepTime);
			}
		}
	}

	/**
	 * [layopt]の処理を行う。<br>
	 * @param vars
	 */
	private static void execLayopt(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.getInstance().layopt(ht);
	}

	/**
	 * [copylay]の処理を行う。<br>
	 * @param vars
	 */
	private static void execCopylay(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.getInstance().copylay(ht);
	}

	/**
	 * [laycount]の処理を行う。<br>
	 * @param vars
	 */
	private static void execLaycount(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.getInstance().laycount(ht);
		TextMgr.getInstance().laycount(ht);

	}

	/**
	 * [quake]の処理を行う。<br>
	 * @param vars
	 */
	private static void execQuake(String vars) throws Exception {
		HashMap<String, String> ht = separateValue(vars);

		Graphicer.quake(ht);
	}

	/**
	 * [link]の処理を行う。<br>
	 * @param step
	 */
	private static void execLink(String step) throws Exception {
		// Opens a link block: execText now collects text into selectText, and the timer gate runs
		// steps without pausing until [s] clears this flag.
		bNowLinkStepExec = true;

		HashMap<String, String> ht;
		selectText = "";// テキストを入れておくバッファをクリア

		// Each [link] adds one entry to each of the target, exp, exec and area lists, with an
		// empty string when a value is missing, so that index i in every list belongs to the same
		// choice.
		SelectMgr.getVecTargets().addElement(
				pickUpLabel(step, SlotMgr.getCurrentSlot()));// ジャンプ先を入れておくバッファ

		ht = separateValue(step);
		if (ht.get("exp") != null) {
			SelectMgr.getVecExps().addElement(ht.get("exp"));// 条件を入れておくバッファ
		} else {
			SelectMgr.getVecExps().addElement("");
		}

		if (ht.get("exec") != null) {
			SelectMgr.getVecExeces().addElement(ht.get("exec"));// 実行を入れておくバッファ
		} else {
			SelectMgr.getVecExeces().addElement("");
		}

		// エリアを入れておくバッファ、leftが指定されていない場合は空文字
		if (ht.get("left") != null) {
			// The area is "left,top,width,height,layer"; only the presence of left decides whether
			// it is stored.
			SelectMgr.getVecAreas().addElement(
					ht.get("left")+","+ht.get("top")+","
					+ht.get("width")+","+ht.get("height")+","+ht.get("layer"));
		} else {
			SelectMgr.getVecAreas().addElement("");
		}

		if (ht.get("frame") != null) { SelectMgr.frameSetting(ht.get("frame")); }
		// Gravity starts at CENTER for every link; gravityv adds TOP or BOTTOM and gravityh adds
		// LEFT or RIGHT, and any other value leaves that axis unchanged.
		SelectMgr.gravity = Gravity.CENTER;
		if (ht.get("gravityv") != null) {
			if (ht.get("gravityv").equals("top")) {
				SelectMgr.gravity |= Gravity.TOP;
			} else if (ht.get("gravityv").equals("bottom")) {
				SelectMgr.gravity |= Gravity.BOTTOM;
			}
		}
		if (ht.get("gravityh") != null) {
			if (ht.get("gravityh").equals("left")) {
				SelectMgr.gravity |= Gravity.LEFT;
			} else if (ht.get("gravityh").equals("right")) {
				SelectMgr.gravity |= Gravity.RIGHT;
			}
		}
		// 縁取り
		if (ht.get("border") != null) {

			// Outline width of the first face text: the border value, or canvas height / 200 + 1,
			// so a height of 720 gives 4.
			TextMgr.getInstance().getFaceTexts()[0].paintText.setStrokeWidth(
					Integer.parseInt(ht.get("border")));
		} else {
			TextMgr.getInstance().getFaceTexts()[0].paintText.setStrokeWidth(SM.CANVAS_HEIGHT/200+1);
		}

		// シングルクリックで選択するか
		if (ht.get("single") != null) {
			SelectMgr.bSingleClick = ht.get("single").equals("true");
		} else {
			SelectMgr.bSingleClick = false;
		}

		// The cache is kept once per link block; later links find it already kept.
		if (!SaveLoadMgr.isKeepCacheForSelect()) {
			SaveLoadMgr.keepCacheForSelect();
		}
	}

	/**
	 * [endlink]の処理を行う。<br>
	 * @param step
	 */
	private static void execEndlink(String step) {
		// テキストを入れておくバッファ
		SelectMgr.getVecLinks().addElement(selectText);
	}

	/**
	 * [s]の処理を行う。<br>
	 * @param step
	 */
	public static void execS(String step) {
		HashMap<String, String> ht = separateValue(step);

		// The choice is shown only if [endlink] added at least one label; keep=true saves the
		// selection data, and otherwise bKeepSelect is cleared.
		if (SelectMgr.getVecLinks().size() > 0) {
			setWaitStatus(CD.WAIT_SELECT);

			if (ht.get("keep") != null && ht.get("keep").equals("true")) {
				SelectMgr.keepSelectData();
			} else {
				SelectMgr.bKeepSelect = false;
			}
			SelectMgr.showSelect(ht);

			if (GS.bModeDebug) {
				if (DebugMgr.bAutoRun) { SelectMgr.autoSelect(); }

				// シナリオ選択中のオートシナリオ選択の処理
				String flg = VarMgr.htTfVar.get("tf.debugSceneListNextSceneAuto");
				// In debug mode, a scene played from the scene list picks automatically when
				// tf.debugSceneListNextSceneAuto is "1".
				if (SceneListMgr.isScenePlayNow() && flg != null && flg.equals("1")) {
					SelectMgr.sceneListAutoSelect();
				}
			}

		} else {
			Common.putLogWarning("StepExecuter", "linkタグがないのに[s]が発生しています。\n大丈夫ですか？\n"+SlotMgr.getCurrentSlot().getParamT2());
		}

		// Both lines run whether or not there were links, so the link block always closes here and
		// the loop pauses.
		bExecNoWait = false;
		bNowLinkStepExec = false;
	}


	/**
	 * [position]の実行を行う。<br>
	 * @param step
	 */
	public static void execPosition(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		TextMgr.getInstance().position(ht);
	}


	/**
	 * [current]の実行を行う。<br>
	 * @param step
	 */
	public static void execCurrent(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		TextMgr.getInstance().changeCurrent(ht);
	}

	/**
	 * [ws]の実行を行い、再生音鳴らし終わるまでwaitする。<br>
	 * @param step
	 */
	private static void execWs(String step) throws Exception {
		// In skip mode the sound is stopped instead of waited for.
		if (isSkipModeNow()) {
			execStopse(step);

		} else {
			HashMap<String, String> ht = separateValue(step);
			if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
				bCanIStopSe = true;
			} else {
				bCanIStopSe = false;
			}
			// The buffer is chosen from the tag; waitThread and the back-key handler both read
			// wsBuf, and waitExecType indexes CD.EXEC_TYPE_SOUND_PORT with it.
			wsBuf = SoundMgr.bufFromHt(ht);

			// タッチ割込み用のフラグ
			waitExecType = CD.EXEC_TYPE_SOUND_PORT[wsBuf];


			if (SoundMgr.isPlay(wsBuf)) {
				waitThread(WAIT_THREAD_FROM_SE);
			}

			bCanIStopSe = false;

			// タッチ割込み用の初期化
			waitExecType = CD.EXEC_TYPE_NONE;

		}
	}

	/**
	 * [wb]の実行を行い、BGMのフェードの終了まで待つ。<br>
	 * @param step
	 */
	private static void execWb(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);
		if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
			bCanISkipFadeBgm = true;
		} else {
			bCanISkipFadeBgm = false;
		}

		// タッチ割込み用のフラグ
		waitExecType = CD.EXEC_TYPE_SOUND_PORT[SoundMgr.portNumberBgm];


		// Parks only while the BGM port is fading; bCanISkipFadeBgm holds canskip for that time.
		if (SoundMgr.isFadeNow(SoundMgr.portNumberBgm)) {
			waitThread(WAIT_THREAD_FROM_BGM);
		}

		bCanISkipFadeBgm = false;

		// タッチ割込み用の初期化
		waitExecType = CD.EXEC_TYPE_NONE;
	}

	/**
	 * [wv]の実行を行い、videoが終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWv(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		// In skip mode the video is stopped instead of waited for.
		if (isSkipModeNow() ) {
			SoundMgr.stopVideo();
		} else {
			if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
				bCanIStopVideo = true;
			} else {
				bCanIStopVideo = false;
			}

			// タッチ割込み用のフラグ
			waitExecType = WAIT_THREAD_FROM_VIDEO;


			if (SoundMgr.isPlayVideo()) {
				waitThread(WAIT_THREAD_FROM_VIDEO);
			}

			bCanIStopVideo = false;

			// タッチ割込み用の初期化
			waitExecType = CD.EXEC_TYPE_NONE;

		}
	}

	/**
	 * [stopse]の実行を行う。<br>
	 * @param step
	 */
	private static void execStopse(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);
		SoundMgr.stopSe(ht);
	}

	/**
	 * [playse]の実行を行う。<br>
	 * @param step
	 */
	private static void execPlayse(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);
		// The per-character volume from the settings is used: 0 plays nothing, and in skip mode
		// only loop=true sounds start. It is written into vol, replacing any vol given in the tag.
		int volume = SettingMgr.getCharaVolume(ht.get("chara"));

		if (volume == 0) { return; }
		if (isSkipModeNow()
				&& (ht.get("loop") == null || ht.get("loop").equals("false"))) {
			return;
		}

		ht.put("vol", Integer.toString(volume));
		SoundMgr.playSe(ht);
	}

	/**
	 * [stopbgm]の実行を行う。<br>
	 * @param step
	 */
	private static void execStopbgm(String step) {
		SoundMgr.stopBgm();
	}

	/**
	 * [playbgm]の実行を行う。<br>
	 * @param step
	 */
	public static void execPlaybgm(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);
		// A BGM volume of 0 in the settings skips playback.
		if (SettingMgr.getBgmVolume() == 0) { return; }

		SoundMgr.playBgm(ht);
	}

	/**
	 * [stopvideo]の処理を行う。<br>
	 * @param step
	 */
	private static void execStopvideo(String step) {
		SoundMgr.stopVideo();
		// The loop ends early as soon as isPlayVideo reports false.
		for (int i=0; i<50 && SoundMgr.isPlayVideo(); i++) { SystemClock.sleep(20); }
		// 20msec * 50回* = 1秒
	}

	/**
	 * [playvideo]の処理を行います<br>
	 * スキップ中はskipoff=falseの場合のみ再生する<br>
	 * @param step
	 */
	private static void execPlayvideo(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		if ((ht.get("skipoff") != null && ht.get("skipoff").equals("false"))
				|| !isSkipModeNow()) {
			SoundMgr.playVideo(ht);
		} else {
			SoundMgr.stopVideo();
		}
	}

	/**
	 * [closevideo]の処理を行う。<br>
	 * @param step
	 */
	private static void execClosevideo(String step) throws Exception {
		SoundMgr.closeVideo();
	}

	/**
	 * [backlay]の命令を行い、表レイヤを裏レイヤにコピーする。<br>
	 * @param step
	 */
	private static void execBacklay(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().copyFromFaceToShadow(ht);
		TextMgr.getInstance().copyFromFaceToShadow(ht);
	}

	/**
	 * [wt]の実行を行い、transが終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWt(String step) throws Exception {
		// タッチ割込み用のフラグ
		waitExecType = CD.EXEC_TYPE_TRANSITION;

		HashMap<String, String> ht = separateValue(step);
		if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
			bCanISkipMedia = true;
		} else {
			bCanISkipMedia = false;
		}

		//　待つレイヤ名
		waitTransLayer = (ht.get("layer") != null) ? ht.get("layer") : "";

		// 終了通知までスレッドの処理を待つ
		if (ImageMover.isTransNow(waitTransLayer)) {
			// Parks only if the named layer is still in a transition when checked.
			waitThread(WAIT_THREAD_FROM_TRANS);
		}
		bCanISkipMedia = false;

		// タッチ割込み用の初期化
		waitExecType = CD.EXEC_TYPE_NONE;
	}

	/**
	 * [wq]の実行を行い、Quakeが終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWq(String step) throws Exception {
		// タッチ割込み用のフラグ
		waitExecType = CD.EXEC_TYPE_QUAKE;

		HashMap<String, String> ht = separateValue(step);
		if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
			bCanISkipMedia = true;
		} else {
			bCanISkipMedia = false;
		}

		// 終了通知までスレッドの処理を待つ
		if (ImageMover.isQuakeNow()) {
			// Parks only while a quake is running.
			waitThread(WAIT_THREAD_FROM_QUAKE);
		}
		bCanISkipMedia = false;

		// タッチ割込み用の初期化
		waitExecType = CD.EXEC_TYPE_NONE;

	}

	/**
	 * [wz]の実行を行い、Zoomが終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWz(String step) throws Exception {
		// タッチ割込み用のフラグ
		waitExecType = CD.EXEC_TYPE_ZOOM;

		HashMap<String, String> ht = separateValue(step);
		if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
			bCanISkipMedia = true;
		} else {
			bCanISkipMedia = false;
		}

		// 終了通知までスレッドの処理を待つ
		if (ImageMover.isZoomNow()) {
			// Parks only while a zoom is running.
			waitThread(WAIT_THREAD_FROM_ZOOM);
		}
		bCanISkipMedia = false;

		// タッチ割込み用の初期化
		waitExecType = CD.EXEC_TYPE_NONE;
	}

	/**
	 * [wm]の実行を行い、Moveが終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWm(String step) throws Exception {
		if (isSkipModeNow()) {
			// In skip mode the move is stopped instead of waited for, using the same name
			// parameter.
			execStopmove(step);

		} else {
			// タッチ割込み用のフラグ
			waitExecType = CD.EXEC_TYPE_MOVE;


			HashMap<String, String> ht = separateValue(step);
			if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
				bCanISkipMedia = true;
			} else {
				bCanISkipMedia = false;
			}

			//　moveタグ実行で name をつけたもののみwait
			waitMoveName = (ht.get("name") != null) ? ht.get("name") : "";

			// 終了通知までスレッドの処理を待つ
			if (ImageMover.isMoveNow(waitMoveName)) {
				waitThread(WAIT_THREAD_FROM_MOVE);
			}
			bCanISkipMedia = false;

			// タッチ割込み用の初期化
			waitExecType = CD.EXEC_TYPE_NONE;
		}
	}

	/**
	 * [wm2]の実行を行い、Move2が終了するまで待つ。<br>
	 * @param step
	 */
	private static void execWm2(String step) throws Exception {
		if (isSkipModeNow()) {
			// In skip mode the move2 is stopped instead of waited for, using the same name
			// parameter.
			execStopmove2(step);

		} else {
			// タッチ割込み用のフラグ
			waitExecType = CD.EXEC_TYPE_MOVE2;


			HashMap<String, String> ht = separateValue(step);
			if (ht.get("canskip") != null && ht.get("canskip").equals("true")) {
				bCanISkipMedia = true;
			} else {
				bCanISkipMedia = false;
			}

			//　move2タグ実行で name をつけたもののみwait
			waitMove2Name = (ht.get("name") != null) ? ht.get("name") : "";

			// 終了通知までスレッドの処理を待つ
			if (ImageMover.isMove2Now(waitMove2Name)) {
				waitThread(WAIT_THREAD_FROM_MOVE2);
			}
			bCanISkipMedia = false;

			// タッチ割込み用の初期化
			waitExecType = CD.EXEC_TYPE_NONE;
		}
	}

	/**
	 * [trans]の処理を行う。<br>
	 * @param step
	 */
	private static void execTrans(String step) {
		HashMap<String, String> ht = separateValue(step);
		Graphicer.trans(ht);
	}

	/**
	 * [cm]の処理を行う。<br>
	 * @param vars
	 */
	private static void execCm(String vars) {
		TextMgr.clearTextAll();
		TextMgr.refreshText();
	}

	/**
	 * [ct]の処理を行う。<br>
	 * @param vars
	 */
	private static void execCt(String vars) {
		TextMgr.getInstance().clearAllCt();
	}

	/**
	 * [er]の処理を行う。<br>
	 * @param v
	 */
	private static void execEr(String v) throws Exception {
		TextMgr.clearCurrent();
		TextMgr.refreshText();
	}

	/**
	 * [clickimage]の命令を処理する。<br>
	 * @param step
	 */
	private static void execClickimage(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		TextMgr.clickImage(ht);
	}

	/**
	 * [label]の処理を行う。<br>
	 * @param step
	 */
	private static void execLabel(String step) throws Exception {
		// The step is "label|..."; ary[0] is the label name including its leading '*'.
		String[] ary = Common.splitToStringAry(step, "\\|");

		// call/return復帰処理の場合
		if (ary[0].indexOf("call_return_label_") > 0 && VarMgr.htFVar.get(ary[0]) != null) {
			IfMgr.getInstance().openMe(VarMgr.htFVar.remove(ary[0]));
		}

		// Auto-save, debug saves and bookmark updates do not happen while a scene from the scene
		// list is playing.
		if (!SceneListMgr.isScenePlayNow()) {
			// 6分以上経っていれば自動Save
			if (step.indexOf(CD.START_SCENARIO_FILE) < 0) {
				// 1000 * 60 * 6 = 360000 ms: more than six minutes since autoSaveTime triggers
				// autoSave(0), which resets that time. Labels containing CD.START_SCENARIO_FILE
				// never trigger it.
				if ( System.currentTimeMillis() - autoSaveTime > 1000 * 60 * 6) {
					autoSave(0);
				}
			}

			// デバッグ用のセーブ
			if (GS.bModeDebug) { DebugMgr.pushDebugSave(); }

			// 自動ラベルでないなら、しおり更新
			if (ary[0].indexOf("auto_label_") <= 0) {
				// A label such as "*auto_label_3" has the marker at index 1, so it counts as
				// automatic and the bookmark is not updated; a marker that is missing (-1) lets
				// the update run.
				SceneListMgr.checkShiori(ary[0]);
			}
		}
	}

	/**
	 * [threadtext]の処理を行う。<br>
	 * 別スレッドでテキストを表示する<br>
	 */
	public static void execThreadtext(String step) throws Exception {
		// The text is shown from a separate thread, concurrently with the timer. execText is
		// static synchronized, so it never overlaps other text calls.
		// The step is "[threadtext TEXT]" or "@threadtext TEXT"; only the bracket form has a closing
		// character to drop.
		final String text = step.substring("[threadtext ".length(), step.length() - (step.startsWith("[") ? 1 : 0));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions on this thread are only printed; they never reach timerExpired's
					// handler.
					execText(text);
				} catch (Exception e) {
					Common.ePrintStackTrace(e);
				}
			}
		}).start();

	}

	/**
	 * テキストの表示処理を行う。<br>
	 * @param step
	 */
	public static synchronized void execText(String step) throws Exception {

		if (step.equals("")) { return; }

		// Embedded expressions are expanded before the text is collected or shown.
		String s = TextMgr.execEmb(step);

		// リンク定義中の場合
		if (bNowLinkStepExec) {
			// Inside a link block the text becomes the choice label, without control codes, and is
			// not drawn. With DebugMgr.bConsole set, text is neither drawn nor collected.
			selectText += Common.deleteControlCode(s);

		} else if (!DebugMgr.bConsole) {
			// クリ待ち入れる条件 -----
			// スキップモードじゃない場合
			// autoモードじゃない場合
			if (!isSkipModeNow() && !isAutoModeNow() && getWaitStatus() != CD.WAIT_GOTO) { setWaitStatus(CD.WAIT_CLICK_NEXT_STEP); }

			TextMgr.getInstance().addText(s);

			if (bNowaitText) {
				TextMgr.getInstance().skipText();
			}

			TextMgr.getInstance().drawText();

			// Any status other than WAIT_NO_WAIT, such as the click wait just set, stops the next
			// step from running straight after the text.
			if (waitStatus != CD.WAIT_NO_WAIT) { bExecNoWait = false; }
		}
	}

	/**
	 * [freeimage]の処理を行う。<br>
	 * @param step
	 */
	private static void execFreeimage(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().freeImage(ht);
	}

	/**
	 * [freeforeimages]の処理を行う。<br>
	 * @param step
	 */
	private static void execFreeforeimages(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().freeForeImages(ht);
	}

	/**
	 * [image]の処理を行う。<br>
	 * @param step
	 */
	private static void execImage(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().putImage(ht, step);


		// Cgモード用のしおり更新チェック
		String fn = ht.get("storage");
		// The storage name of every image shown is passed to the CG list bookmark check.
		CgListMgr.checkShiori(fn);
	}

	/**
	 * [screenshot]の処理を行う。<br>
	 * @param step
	 */
	private static void execScreenshot(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().screenShot(ht);
	}

	/**
	 * [foreimages]の処理を行う。<br>
	 * @param step
	 */
	private static void execForeimages(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);

		Graphicer.getInstance().putForeimages(ht, step);
	}

	/**
	 * [pimage]の処理を行う。<br>
	 * number指定がある場合は数値描画を行う<br>
	 * @param step
	 */
	private static void execPimage(String step) throws Exception {
		HashMap<String, String> ht = separateValue(step);
		// fnInfo carries pickupFile's result; for example "[pimage storage=a layer=base]" gives
		// "a!{}!bi".
		ht.put("fnInfo", pickupFile(step));

		// A number parameter switches to digit drawing instead of a single image.
		if (ht.get("number") != null) {
			Graphicer.getInstance().putNumberImage(ht);
		} else {
			Graphicer.getInstance().putImageP(ht);
		}
	}

	/**
	 * タグステップなのかどうかをチェックするメソッド
	 * @param step 評価ステップ
	 * @param method 評価基準メソッド名
	 */
	public static boolean isStep(String step, String method) {
		// Appending a space lets a bare tag match: after the name comes ']' or a space. So "if"
		// matches "[if exp=x]", "[if]" and "@if", but not "[ifx]". The name is placed into the
		// pattern as it is.
		return (step+" ").matches("^[\\[@]"+method+"[\\] ].*");
	}

	/**
	 * goto実行処理するためのメソッド<br>
	 * ラベルが見つからなければfalseを返す<br>
	 */
	private static boolean execGoto() throws Exception {
		bExecNoWait = false;

		// On success the target is cleared and the status set to WAIT_NO_WAIT, so executeTimer
		// returns true and the step after the label runs in this same pass. The loading display is
		// updated and the slot's interrupt step list is emptied.
		if (SlotMgr.searchLabel()) {
			gotoLabelTarget = null;
			gotoLabelStorage = null;
			setWaitStatus(CD.WAIT_NO_WAIT);// Waitフラグ解除
			Graphicer.setBShowWaitDownloadPlease(false);
			pbLoadingNowOnOff();// ラベルへ飛べたらLoading画面消す
			SlotMgr.getCurrentSlot().getVecScenarioInterrup().removeAllElements();

		} else {
			// When the label is missing, no slot is complete and nothing loading is shown, a
			// helper thread waits up to 10 × 100 ms. If the download-wait flag is still set after
			// that second, it turns the loading display on.
			if (SlotMgr.completeSlotCount() <= 0
			&& !MessageBroadcastReceiver.getInstance().getGameMainInterface().isLoadingVisible()
			&& !Graphicer.isBShowWaitDownloadPlease()) {

				Graphicer.setBShowWaitDownloadPlease(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						int i, time = 10;
						for (i=0; i<time; i++) {
							SystemClock.sleep(100);
							if (!Graphicer.isBShowWaitDownloadPlease()) {
								break;
							}
						}
						if (i == time) {
							pbLoadingNowOnOff();
						}
					}
				}).start();
			}
			// false keeps WAIT_GOTO, so the next pass searches again.
			return false;
		}

		return true;
	}

	/**
	 * データを自動セーブするためのメソッド<br>
	 * @param quickSaveNo 通常セーブ(0)かクイックセーブ(1 or 2 or 3)か
	 */
	public static void autoSave(int quickSaveNo) {
		// 0 keeps an auto-save cache, and 1 to 3 save straight to that quick-save slot; either way
		// the six-minute interval in execLabel starts again.
		if (quickSaveNo == 0) {
			SaveLoadMgr.keepCacheForAuto();
		} else {
			// クイックセーブ
			SaveLoadMgr.save(quickSaveNo);
		}
		autoSaveTime = System.currentTimeMillis();
	}

	/**
	 * 対象のステップからラベルを抜き出すメソッド<br>
	 */
	public static String labelStep(String step) {
		// Returns the part before the first '|' for lines starting with '*', so "*start|title"
		// gives "*start"; empty steps and non-labels give null.
		return (step.length() > 0 && step.substring(0, 1).equals("*"))? Common.splitToStringAry(step, "\\|")[0] :null;
	}

	/**
	 * 差分区切りのあるファイル取得用のstep文字列を解析するメソッド<br>
	 */
	public static String pickupFile(String step) throws Exception {
		String fn = null;

		// Only these tags, with at least one parameter after the name, give a result. The
		// "download " prefix is removed, so "[download image storage=a layer=base]" is handled as
		// an image tag. Parameter warnings are turned off here.
		if (step.matches("^[\\[@](image|pimage|playse|playbgm|playvideo|trans|download|foreimages|position|layopt) .+")) {
			step = Common.replaceString(step, "download ", "");
			HashMap<String, String> ht = separateValue(step, false);

			if (isStep(step, "image") || isStep(step, "pimage")) {
				if (ht.get("layer") == null) { return null; }
				// The result is the file name, then "!{}!", then a code chosen by the tag and, for
				// images, by whether layer is base; an image tag without layer gives null.
				fn = ht.get("layer").equals("base")? ht.get("storage")+"!{}!bi" : ht.get("storage")+"!{}!fi";

			} else if (isStep(step, "playvideo")) {
				fn = ht.get("storage")+"!{}!vd";
			} else if (isStep(step, "playbgm") || isStep(step, "fadeinbgm")) {
				fn = ht.get("storage")+"!{}!bm";
			} else if (isStep(step, "playse") || isStep(step, "fadeinse")) {
				fn = ht.get("storage")+"!{}!se";

			} else if (isStep(step, "trans") && ht.get("rule") != null) {
				// trans, position and layopt give a result only when rule, frame or mask is
				// present; otherwise the method returns null.
				fn = ht.get("rule")+"!{}!rl";
			} else if (isStep(step, "foreimages")) {
				fn = ht.get("storage")+"!{}!fi";

			} else if (isStep(step, "position") && ht.get("frame") != null) {
				fn = ht.get("frame")+"!{}!bi";
			} else if (isStep(step, "layopt") && ht.get("mask") != null) {
				fn = ht.get("mask")+"!{}!fi";

			}
		}
		return fn;
	}

	/**
	 * goTo処理で飛び先を取得する処理を行うメソッド<br>
	 * [jump][call]の判定を行う<br>
	 */
	public static String gotoStep(String step, Slot slot) {
		String stotar = null;

		// Only "jump " or "call " right after the first character counts. pickUpLabel's "," for an
		// unusable target becomes null, so the step is not treated as a jump.
		if (step.indexOf("jump ") == 1 || step.indexOf("call ") ==  1) {
			stotar = pickUpLabel(step, slot);
			stotar = stotar.equals(",")? null : stotar;
		}

		return stotar;
	}

	/**
	 * リンク移動処理で飛び先を取得する処理を行うメソッド<br>
	 * リンク先を取得する場合=>[link]の判定を行う<br>
	 */
	public static String linkStep(String step, Slot slot) {
		String stotar = null;

		if (step.indexOf("[link") == 0 || step.indexOf("@link") == 0) {
			stotar = pickUpLabel(step, slot);
			// Also returns null for the pair "fakelink,fakelink".
			stotar = stotar.equals(",") || stotar.equals("fakelink,fakelink")? null : stotar;
		}

		return stotar;
	}

	/**
	 * targetとstorageの文字列から取得する<br>
	 * ただし、取得出来なければNullは返さず、","を返す<br>
	 */
	public static String pickUpLabel(String step, Slot slot) {
		String stotar;
		String storage = "";
		HashMap<String, String> ht = separateValue(step);

		// Returns "storage,target", or "," when neither is given or either contains '&'. A missing
		// storage falls back to the slot's scenario storage (empty when slot is null). A missing
		// target becomes "*" + storage + "_start", so storage=b.ks alone gives "b.ks,*b.ks_start".
		if (ht.get("target") == null && ht.get("storage") == null) {
			stotar = ",";
		} else if ((ht.get("target") != null && ht.get("target").indexOf("&") >= 0)
				|| (ht.get("storage") != null && ht.get("storage").indexOf("&") >= 0)) {
			stotar = ",";
		} else {
			if (ht.get("storage") != null) {
				storage = ht.get("storage");
			} else if (slot != null) {
				storage = slot.getScenarioStorage();
			}

			String target = (ht.get("target") != null)? ht.get("target") : "*"+ht.get("storage")+"_start";

			stotar = storage+","+target;
		}
		return stotar;
	}

	/**
	 * パーツ毎に分解して、左辺と右辺に分け、HashMapに<br>
	 * 突っ込むようなメソッド<br>
	 * "で囲まれた値にも対応<br>
	 */
	public static HashMap<String, String> separateValue(String step) {
		// Warns about malformed parameters.
		return separateValue(step, true);
	}
	public static HashMap<String, String> separateValue(String step, boolean bPutWarn) {
		HashMap<String, String> ht = new HashMap<String, String>();

		// 先頭が「[」なら末尾の「]」を削る
		if (step.substring(0, 1).equals("[")) {
			// For the bracket form the last character is dropped.
			step = step.substring(0, step.length()-1);
		}

		// 特殊文字変換
		String replace1 = "aCdUfS9Ix5";
		String replace2 = "cgotujBG5P";
		boolean bDcInclude = false;
		// indexOf(...) > 0: a quote as the very first character does not start this processing.
		if (step.indexOf("\"") > 0) {
			bDcInclude = true;
			boolean bdq = false;
			// Scanning from the end keeps the positions still to visit valid while one character
			// is being replaced by a longer marker.
			for (int i=step.length(); i>0; i--) {
				String s = step.substring(i-1, i);
				if (s.equals("\"")) {
					if (!bdq) {
						bdq = true;
					} else {
						bdq = false;
					}
				} else if (s.equals(" ") && bdq) {
					step = step.substring(0, i-1)+replace1+step.substring(i);
				} else if (s.equals("=") && bdq) {
					step = step.substring(0, i-1)+replace2+step.substring(i);
				}
			}
			step = Common.replaceString(step, "\"", "");
		}

		String[] vAry = Common.splitToStringAry(step, " ");
		for (int i=0; i<vAry.length; i++) {
			String[] ary = Common.splitToStringAry(vAry[i], "=");

			// Parts without '=' are not stored. A warning is logged, when bPutWarn is set, unless
			// the part is empty, a tag head starting with '[' or '@', a label starting with '*',
			// or ")".
			if (ary.length <= 1) {
				if (!ary[0].equals("")
						&& !ary[0].substring(0, 1).equals("[")
						&& !ary[0].substring(0, 1).equals("@")
						&& !ary[0].substring(0, 1).equals("*")
						&& !ary[0].equals(")") && bPutWarn) {

					Common.putLogWarning("StepExecuter", "タグの記述が不正です？ key="+ary[0]+"\nline="+step);
				}
				continue;
			}

			// 特殊文字もどす
			if (bDcInclude) {
				ary[1] = Common.replaceString(ary[1], replace1, " ");
				ary[1] = Common.replaceString(ary[1], replace2, "=");
			}

			// Blank values only trigger a warning, and the literal value null is dropped, so
			// ht.get returns null for both; a repeated key overwrites the earlier value.
			if (ary[1].trim().equals("")) {
				if (bPutWarn) {
					Common.putLogWarning("StepExecuter", "タグの記述が不正かも？ key="+ary[0]+"\nline="+step);
				}
			} else if (!ary[1].equals("null")) {
				ht.put(ary[0], ary[1]);
			}
		}

		return ht;
	}

	/**
	 * オートモードのON/OFFを行う。<br>
	 * この命令はパッケージ内の外部処理でも使う<br>
	 */
	static void autoOnOff() {
		// オートOFF→ON
		if (!isAutoModeNow()) {
			// Turning auto on also turns skip off, then lifts a pending click wait through
			// skipControle.
			VarMgr.htKagVar.put("kag.autoMode", "1");

			// スキップならスキップを解除
			if (isSkipModeNow()) { skipOnOff(); }

			skipControle();

		// ON→OFF
		} else {
			VarMgr.htKagVar.put("kag.autoMode", "0");
			// Turning auto off clears the click-wait indicator flag.
			Graphicer.getInstance().bShowWaitClick = false;
		}

		// Both directions notify the UI with CD.MESSAGE_AUTO_SKIP.
		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
	}

	/**
	 * スキップモードのON/OFFを行う。<br>
	 * この命令はパッケージ内の外部処理でも使う<br>
	 */
	static void skipOnOff() {
		skipOnOff(true);
	}
	static void skipOnOff(boolean bShowFace) {
		// スキップOFF→ON
		if (!isSkipModeNow()) {

			// Skip starts only if SettingMgr.isSkipNotYet() is true, during a debug auto run or
			// special debug mode, or if the current scenario file was already passed. Otherwise a
			// toast is shown and the mode stays off.
			if (SettingMgr.isSkipNotYet() || DebugMgr.bAutoRun || GS.bModeDebugSp
					|| SceneListMgr.isPassedScenario(SlotMgr.getCurrentSlot().getParamT2())) {

				// Turning skip on forces auto off in the same map and lifts a pending click wait.
				VarMgr.htKagVar.put("kag.skipMode", "3");
				VarMgr.htKagVar.put("kag.autoMode", "0");//オート解除
				GS.bSkipNow = true;

				SM.imageLevelDownBySkipOn();

				skipControle();

			// 未読スキップOFFの場合
			} else {
				MessageBroadcastReceiver.makeToast(
						CustomApplication.getStaticContext().getString(RR.getId("string.java_step_executer_10")), Toast.LENGTH_SHORT);
			}

		// ON→OFF
		} else {
			VarMgr.htKagVar.put("kag.skipMode", "0");
			GS.bSkipNow = false;

			// bShowFace is passed on to the image-level restore.
			SM.imageLevelRestoreBySkipOff(bShowFace);
		}

		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
	}

	/**
	 * スキップモードで文字列がチラつくので調整用<br>
	 */
	private static void skipControle() {
		// スキップ状態かつクリック待ちの場合スキップ解除
		if ((isSkipModeNow() || isAutoModeNow()) && waitStatus == CD.WAIT_CLICK_NEXT_STEP) { setWaitStatus(CD.WAIT_NO_WAIT); }
	}

	/**
	 * オートモードが有効か<br>
	 * @return isAutoModeNow
	 */
	public static boolean isAutoModeNow() {
		// Requires kag.autoMode to be present in VarMgr.htKagVar; its value "1" means on.
		return VarMgr.htKagVar.get("kag.autoMode").equals("1");
	}

	/**
	 * スキップモードが有効か<br>
	 * @return isSkipModeNow
	 */
	public static boolean isSkipModeNow() {
		// A long press counts as skip mode even when GS.bSkipNow is false.
		return bLongClickNow || GS.bSkipNow;
	}

	/**
	 * プログレス表示のon/off<br>
	 * MessageBroadcastReceiverで画面に反映させる<br>
	 */
	public static void pbLoadingNowOnOff() {
		// Mirrors the download-wait flag: set means loading on, cleared means loading off.
		if (Graphicer.isBShowWaitDownloadPlease()) {
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_ON);

		} else {
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_OFF);
		}
	}


	// 最速スキップに対応する必要のある処理

	/**
	 * セーブボタンが押されたタイミングフラグを立てる<br>
	 *
	 */
	public static void breakTimeSaveClicked() {
		// Saveボタン押されたタイミング
		bSaveClicked = true;
		// Each breakTime method raises its own flag and bBreakTime; the timer thread acts on them
		// in breakTimeExec on a later pass, but not while a goto is pending.
		bBreakTime = true;
	}

	/**
	 * バックキー押されたタイミングフラグを立てる<br>
	 *
	 */
	public static void breakTimeBackKeyClicked() {
		bBackKeyClicked = true;
		bBreakTime = true;

		// 表示中のテキストを飛ばし、再生中のSEを停止する
		TextMgr.getInstance().skipText();
		SoundMgr.stopSe(wsBuf);
	}

	/**
	 * 画面回転のタイミングのフラグを立てる<br>
	 *
	 */
	public static void breakTimeRotateClicked() {
		// Rotateのチェック
		bRotateClicked = true;
		bBreakTime = true;

	}

	/**
	 * クイックセーブのタイミングフラグを立てる<br>
	 *
	 */
	public static void breakTimeQuickSave() {
		bQuickSave = true;
		bBreakTime = true;
	}

	/**
	 * テキストウィンドウ非表示のタイミングフラグを立てる<br>
	 *
	 */
	public static void breakTimeHideText() {
		bHideText = true;
		bBreakTime = true;
	}


	/**
	 * メモリ不足発生時の処理のタイミングフラグを立てる(levelを渡す)<br>
	 *
	 */
	public static void breakOOMOccured(int level) {
		bOOM = true;
		bBreakTime = true;
		// The level is stored together with the flag, for the out-of-memory handling that
		// breakTimeExec starts.
		levelOOM = level;
	}

	/**
	 * skipOnが叩かれたタイミングを取得<br>
	 *
	 */
	public static void breakTimeSkipOn() {
		bSkipOn = true;
		bBreakTime = true;
	}
	/**
	 * skipOffが叩かれたタイミングを取得<br>
	 *
	 */
	public static void breakTimeSkipOff() {
		bSkipOff = true;
		bBreakTime = true;
	}

	/**
	 * Waitフラグ状態をセット<br>
	 */
	public static void setWaitStatus(int waitStatus) {
		// Written from several threads; the field is volatile, so the timer loop sees the change
		// on its next check.
		StepExecuter.waitStatus = waitStatus;
	}

	/**
	 * 次のターゲットを取得<br>
	 */
	public static String getGotoLabelTarget() {
		return gotoLabelTarget;
	}
	/**
	 * 次のターゲットをセット<br>
	 */
	public static void setGotoLabelTarget(String gotoLabel) {
		gotoLabelTarget = gotoLabel;
	}

	/**
	 * ジャンプ時に指定されたfirstlabelを退避させている変数<br>
	 */
	public static String getGotoLabelFirstLabel() {
		return gotoLabelFirstLabel;
	}
	/**
	 * ジャンプ時に指定されたfirstlabelを退避させている変数<br>
	 */
	public static void setGotoLabelFirstLabel(String gotoLabelFirstLabel) {
		StepExecuter.gotoLabelFirstLabel = gotoLabelFirstLabel;
	}

	/**
	 * 次のターゲットのストレージを取得<br>
	 */
	public static String getGotoLabelStorage() {
		return gotoLabelStorage;
	}
	/**
	 * 次のターゲットのストレージをセット<br>
	 */
	public static void setGotoLabelStorage(String gotoLabelStorage) {
		StepExecuter.gotoLabelStorage = gotoLabelStorage;
	}

	/**
	 * 飛び先のStack情報をセット<br>
	 */
	public static void setStackCallReturn(Stack<String> stackCallReturn) {
		StepExecuter.stackCallReturn = stackCallReturn;
	}
	/**
	 * 現時点での飛び先のStack情報を取得<br>
	 */
	public static Stack<String> getStackCallReturn() {
		return stackCallReturn;
	}

	public static void setGameMain(GameMainActivity mainAct) {
		// Must be set before [returntitle] runs, since that tag finishes this activity.
		gameMain = mainAct;
	}

	public static int getWaitStatus() {
		return waitStatus;
	}
}
