/*
 * Runs timed screen effects (transitions, quakes, moves, zooms and layer animations) on a fixed
 * pool of reusable worker threads, and shares their progress through static flags, counters and
 * run lists. A starter such as trans, move, quake, zoom or animstart prepares the effect data,
 * then selectThread picks a pool slot and either starts a new MediaThread or wakes a waiting one,
 * after raising the per-kind run counters. Each worker runs the matching *Run loop. Its finally
 * block then lowers the counters, refreshes the display, may resume StepExecuter, clears its
 * parameter map and waits to be restarted. The stop* methods raise a static stop flag and poll
 * until the matching counter or list empties. init must run first, with THREAD_COUNT already set
 * to a non-negative size, because it creates the pool array and the run lists.
 */
package jp.quadavex.cmn.graphic;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

public class ImageMover {
	
	/**
	 * Lower bound for calcTransCount and adjustCount, so a short or badly timed effect still draws
	 * at least three steps.
	 */
	private static final int MINIMAN_TRANS_COUNT = 3;
	
	/**
	 * moveRun clears this before and after each frame; if it is true once a frame's entries have
	 * been stepped, that frame also refreshes the text layers.
	 */
	public static boolean bMoveMessageNow = false;
	
	/**
	 * Worker loops read these flags every frame. bStopQuake, bStopZoom and bStopAnim are cleared
	 * only by quake, zoom and animstart, so after a stop they stay raised until the next start.
	 */
	private static boolean bStopMove = false;		// 停止フラグ
	private static boolean bStopTrans = false;
	private static boolean bStopQuake = false;
	private static boolean bStopZoom = false;
	private static boolean bStopAnim = false;
	private static boolean bStopMove2 = false;	// オブジェクトごとの移動停止
	/**
	 * Ends the outer loop of every MediaThread once its current wait returns; resetCount clears it
	 * again.
	 */
	public static boolean bStopThread = false;
	/**
	 * An empty name or layer means "stop every entry"; otherwise only entries whose name or layer
	 * matches are stopped.
	 */
	private static String stopMoveName = "";
	private static String stopMove2Name = "";
	private static String stopTransLayer = "";
	
	/**
	 * Pool slots indexed by nextI; a slot stays null until it is first used.
	 */
	private static MediaThread[] mediaThreads;
	public static int THREAD_COUNT = -1;
	/**
	 * Round-robin cursor: selectThread starts scanning here and leaves it one past the slot it
	 * dispatched to.
	 */
	private static int nextI = 0;

	/**
	 * Number of dispatched jobs of each kind that have not yet finished; runCountMedia counts all
	 * kinds together, and MOVE and MOVE2 share runCountMove.
	 */
	private static int runCountTrans = 0;
	private static int runCountMove = 0;
	private static int runCountQuake = 0;
	private static int runCountZoom = 0;
	private static int runCountAnim = 0;
	private static int runCountMedia = 0;
	// Worker threads and the caller change the counters at once, so each change holds this lock.
	private static final Object runCountLock = new Object();

	/**
	 * Repetitions for animRun. animRun takes the value and sets it to -1, so a later positive
	 * value from animopt tells the running loop to restart its count.
	 */
	private static int loopCount;
	/**
	 * When true, the next animRun iteration plays every sequence in listPassLayer once; otherwise
	 * only the last sequence repeats.
	 */
	private static boolean bResetAnim = false;
	private static boolean bRemainAnim = false;
	/**
	 * Milliseconds each animation frame stays visible; zero or less means no pause.
	 */
	public static int animInterval;
	
	/**
	 * Set on each quake frame to +max, -max or 0 on each axis, and reset to 0 when the quake ends.
	 */
	static int shiftH;			// 揺らし処理でのシフト幅
    static int shiftV;
	private static MagImage endLayer;	// アニメーション終了後に表示されるレイヤー
	private static ArrayList<MagImage[]> listPassLayer;	// A->B->Fの場合、[AB], [BF]の2つの配列を格納
	
	/**
	 * Active moves, newest at index 0; moveRun steps from the end of the list towards the front.
	 */
	static ArrayList<MoveData> listMoveRun;
	static ArrayList<Move2Data> listMove2Run;
	static ArrayList<MoveData> listMove2Data;	//MOVE2継続用
	/**
	 * Active transitions. Adding an entry and the worker removing its last entry both lock on this
	 * list.
	 */
	static ArrayList<TransData> listTransRun;
	
	public static int transCount;
	/**
	 * Each manager holds an average of milliseconds per frame, which calcTransCount divides into a
	 * duration to get a frame count. Zoom and scroll transitions use timeMgrCross.
	 */
	static TimeManager timeMgrCross = new TimeManager();
	static TimeManager timeMgrUniv = new TimeManager();		// ユニバーサルエフェクトデータ
	static TimeManager timeMgrMove = new TimeManager();
	
	public static void init(){
		
		timeMgrCross.init();
		// An empty stored value falls back to the default; a stored "40" gives 40 ms per frame, so
		// a 1500 ms crossfade gets 37 frames.
		timeMgrCross.averageTime = (!PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_CROSS).equals("") ? Integer.parseInt(PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_CROSS)) : 50);
		timeMgrUniv.init();
		timeMgrUniv.averageTime = (!PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_UNIV).equals("") ? Integer.parseInt(PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_UNIV)) : 100);
		timeMgrMove.init();
		timeMgrMove.averageTime = (!PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_MOVE).equals("") ? Integer.parseInt(PersistentMgr.getEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_MOVE)) : 25);

		// With THREAD_COUNT still at -1 this line throws NegativeArraySizeException, so the size
		// must be set before init.
		mediaThreads = new MediaThread[THREAD_COUNT];
		
		listMoveRun = new ArrayList<MoveData>();
		listMove2Run = new ArrayList<Move2Data>();
		listMove2Data = new ArrayList<MoveData>();
		listTransRun = new ArrayList<TransData>();
		
		// Also clears bStopThread, so a new pool can run after stopThread.
		resetCount();
	}
	
	/**
	 * Drops queued effects only; running workers and the run counters are left as they are.
	 */
	public static void resetGame(){
		listMoveRun.clear();
		listMove2Run.clear();
		listMove2Data.clear();
		listTransRun.clear();
	}
	
	public static void resetCount(){
		runCountTrans = 0;
		runCountMove = 0;
		runCountQuake = 0;
		runCountZoom = 0;
		runCountAnim = 0;
		runCountMedia = 0;
		bStopThread = false;
	}
	
	/**
	 * Stops and drains every effect first, then raises bStopThread and notifies each existing
	 * worker. A worker waiting at the end of its job wakes, sees the flag and leaves run.
	 */
	public static synchronized void stopThread(){
		stopMedia();
		bStopThread = true;
		for (int i = 0; i < THREAD_COUNT; i++) {
			if (mediaThreads[i] != null) {
				mediaThreads[i].restart();
			}
		}
	}

	/**
	 * Raises every stop flag (each stop* call also polls on its own), then polls every 50 ms until
	 * no per-kind counter is above zero. Being synchronized on the class, it never interleaves
	 * with stopThread or stopMediaBySkip.
	 */
	public static synchronized void stopMedia(){
		stoptrans("");
		stopquake();
		stopmove("");
		stopzoom();
		stopanim();
		stopmove2("");
		
		// 停止完了を待つ
		while(isMediaNow()){
			SystemClock.sleep(50);
		}
	}

	/**
	 * Same as stopMedia but leaves moves running, which is why it waits on isMediaNowBySkip, which
	 * ignores the move counter.
	 */
	public static synchronized void stopMediaBySkip(){
		stoptrans("");
		stopquake();
		stopzoom();
		stopanim();
		
		// 停止完了を待つ
		while(isMediaNowBySkip()){
			SystemClock.sleep(50);
		}
	}

	/**
	 * Scans slots from nextI. A null or TERMINATED slot gets a new thread. A WAITING slot is given
	 * the new job and woken. Any other state, including TIMED_WAITING while a worker sleeps
	 * between frames, is skipped. After one dispatch it advances nextI and returns. If the scan
	 * reaches the end it restarts from slot 0, first sleeping 500 ms if this call examined every
	 * slot. For example, with THREAD_COUNT 3, nextI 1 and slots 1 and 2 busy, two slots are
	 * examined, so it retries from 0 without sleeping.
	 */
	public static void selectThread(int execType, HashMap<String, String> ht) {
		TextMgr.addConsoleBufferSp("ImageMover", "execType=" + execType);
		// This local count of examined slots is separate from the static loopCount used by the
		// animation.
		int loopCount = 0;
		while (nextI < THREAD_COUNT) {
			loopCount++;
			if (mediaThreads[nextI] != null) {
				Thread.State state = mediaThreads[nextI].getState();
				TextMgr.addConsoleBufferSp("ImageMover", "selectThread() #" + nextI + ".state=" + state.toString());
				
				// Only checked for non-null slots: once runCountMedia reaches the pool size, each
				// existing slot is skipped and the scan keeps retrying.
				if (runCountMedia >= THREAD_COUNT) {
					nextI++;
					continue;
				} else if (state == Thread.State.TERMINATED) {
					// スレッド終了済み->生成
					createMediaThread(execType, ht);
				} else if (state == Thread.State.WAITING) {
					// スレッドWAITING->スタート
					TextMgr.addConsoleBufferSp("ImageMover", "selectThread().restart() #" + nextI + " " + state.toString());
					mediaThreads[nextI].execType = execType;
					mediaThreads[nextI].ht = ht;
					mediaThreads[nextI].number = nextI;
					try {
						// Counting before notify makes isXNow report the job as running before the
						// worker has woken.
						runCountUp(execType);	// 再開時にも加算が必要
						mediaThreads[nextI].restart();
					} catch (Exception e) {
						runCountDown(execType);	// 失敗時の引き戻し
						Common.ePrintStackTrace(e);
					}
				} else {
					// スレッド動作中
					nextI++;
					continue;
				}
			} else {
				// スレッドなし->生成
				createMediaThread(execType, ht);
			}
			
			nextI++;
			return;
		}
		
		if (loopCount == THREAD_COUNT) {
			// すべてのスレッドが実行中。
			SystemClock.sleep(500);
		}
		nextI = 0;
		// Recurses until some slot frees up; each full pass over busy slots costs 500 ms.
		selectThread(execType, ht);
	}

	/**
	 * The counter is raised before start, so the decrement in the worker's finally block has a
	 * matching increment; if construction or start throws, the count is rolled back.
	 */
	private static void createMediaThread(int execType, HashMap<String, String> ht) {
		// スレッドなし
		TextMgr.addConsoleBufferSp("ImageMover", "selectThread().new() #" + nextI);
		try {
			runCountUp(execType);
			mediaThreads[nextI] = new MediaThread(execType, ht, nextI);
			mediaThreads[nextI].start();
		} catch (Exception e) {
			runCountDown(execType);	// 失敗時の引き戻し
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * Refreshes the display before counting: render is suppressed while a transition is listed,
	 * otherwise the face is shown. An execType matching no kind raises only runCountMedia.
	 */
	private static void runCountUp(int execType) {
		if(ImageMover.isTransNow("")) {
			Graphics.requestNoRender();
		} else {
			Graphicer.showFace(true);
		}
		
		synchronized (runCountLock) {
			if (execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE || execType == CD.EXEC_TYPE_TRANSITION_SCROLL || execType == CD.EXEC_TYPE_TRANSITION_UNIVERSAL) {
				runCountTrans++;
			} else if (execType == CD.EXEC_TYPE_QUAKE) {
				runCountQuake++;
			} else if (execType == CD.EXEC_TYPE_MOVE || execType == CD.EXEC_TYPE_MOVE2) {
				runCountMove++;
			} else if (execType == CD.EXEC_TYPE_ZOOM) {
				runCountZoom++;
			} else if (execType == CD.EXEC_TYPE_ANIM) {
				runCountAnim++;
			}
			runCountMedia++;
		}
	}

	/**
	 * Mirrors runCountUp. Each counter is clamped at zero, so an extra decrement, such as a
	 * rollback after a failed start, cannot make it negative.
	 */
	private static void runCountDown(int execType) {
		synchronized (runCountLock) {
			if (execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE || execType == CD.EXEC_TYPE_TRANSITION_SCROLL || execType == CD.EXEC_TYPE_TRANSITION_UNIVERSAL) {
				runCountTrans--;if(runCountTrans<0)runCountTrans=0;
			} else if (execType == CD.EXEC_TYPE_QUAKE) {
				runCountQuake--;if(runCountQuake<0)runCountQuake=0;
			} else if (execType == CD.EXEC_TYPE_MOVE || execType == CD.EXEC_TYPE_MOVE2) {
				runCountMove--;if(runCountMove<0)runCountMove=0;
			} else if (execType == CD.EXEC_TYPE_ZOOM) {
				runCountZoom--;if(runCountZoom<0)runCountZoom=0;
			} else if (execType == CD.EXEC_TYPE_ANIM) {
				runCountAnim--;if(runCountAnim<0)runCountAnim=0;
			}
			runCountMedia--;if(runCountMedia<0)runCountMedia=0;
		}
	}

	/**
	 * Reusable worker: it runs one job, then waits on its own monitor until restart. selectThread
	 * rewrites execType, ht and number before restarting it.
	 */
	private static class MediaThread extends Thread {
		int execType;
		HashMap<String, String> ht;
		int number;
		
		private MediaThread(int execType, HashMap<String, String> ht, int number) {
			super("MediaThread #" + nextI);
			this.execType = execType;
			this.ht = ht;
			this.number = number;
		}
		
		/**
		 * Wakes the thread from the wait at the end of run; notify needs this object's monitor,
		 * hence synchronized.
		 */
		public synchronized void restart() {
			notify();
		}
		
		@Override
		public void run() {
			TextMgr.addConsoleBufferSp("ImageMover", "MediaThread#run().#" + number + " started execType=" + execType);
			while (!bStopThread) {
				try {
					if (isExecTypeTrans(execType)) {
						transRun(ht, execType);
					} else if (execType == CD.EXEC_TYPE_QUAKE) {
						quakeRun(ht);
					} else if (execType == CD.EXEC_TYPE_MOVE || execType == CD.EXEC_TYPE_MOVE2) {
						// moveRun returns the kind of the last entry it stepped, so the restart
						// check in finally tests that kind.
						execType = moveRun(execType);
					} else if (execType == CD.EXEC_TYPE_ZOOM) {
						zoomRun(ht);
					} else if (execType == CD.EXEC_TYPE_ANIM) {
						animRun();
					}
				} catch (Exception e) {
					Common.ePrintStackTrace(e);
					Common.putLogWarning("ImageMover", e.getMessage() + "\nht=" + (ht == null ? "" : ht.toString()));
				} finally {
					try {
						// Runs after success or failure: lower the count, refresh the display,
						// resume StepExecuter if it waits for this kind, then clear the parameters
						// and wait for the next job.
						runCountDown(execType);
						if (isTransNow("")) {
							Graphics.requestNoRender();
						} else {
							Graphicer.showFace(true);
						}
						if (isRestartStepEx(execType)) {
							StepExecuter.restartThread();
						}
						// Clears the caller's own map object, since it is stored without being
						// copied.
						ht.clear();
						synchronized (this) {
							wait();
						}
					} catch (Exception e) {
						// Any failure in this bookkeeping stops every worker, because bStopThread
						// is static, and resumes StepExecuter so the script is not left blocked.
						bStopThread = true;
						StepExecuter.restartThread();
						Common.ePrintStackTrace(e);
					}
				}
			}
			TextMgr.addConsoleBufferSp("ImageMover", "MediaThread#run().#" + number + " stoped");
		}
	}
	
	/**
	 * 指定処理実行後にStepExecuterに復帰するか。
	 */
	private static boolean isRestartStepEx(int execType) {
		// True when StepExecuter waits for this kind and nothing of that kind is still running;
		// for transitions and moves, only the awaited layer or name must be idle. All three
		// transition kinds match the waiting kind TRANSITION.
		return (isExecTypeTrans(execType) && (StepExecuter.waitExecType == CD.EXEC_TYPE_TRANSITION && !ImageMover.isTransNow(StepExecuter.waitTransLayer))
				|| (execType == CD.EXEC_TYPE_MOVE && StepExecuter.waitExecType == CD.EXEC_TYPE_MOVE && !ImageMover.isMoveNow(StepExecuter.waitMoveName))
				|| (execType == CD.EXEC_TYPE_ZOOM && StepExecuter.waitExecType == CD.EXEC_TYPE_ZOOM && !ImageMover.isZoomNow())
				|| (execType == CD.EXEC_TYPE_ANIM && StepExecuter.waitExecType == CD.EXEC_TYPE_ANIM && !ImageMover.isAnimNow())
				|| (execType == CD.EXEC_TYPE_MOVE2 && StepExecuter.waitExecType == CD.EXEC_TYPE_MOVE2 && !ImageMover.isMove2Now(StepExecuter.waitMove2Name))
				|| (execType == CD.EXEC_TYPE_QUAKE && StepExecuter.waitExecType == CD.EXEC_TYPE_QUAKE && !ImageMover.isQuakeNow())
		);
	}

	private static boolean isExecTypeTrans(int execType) {
		return (execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE || execType == CD.EXEC_TYPE_TRANSITION_SCROLL || execType == CD.EXEC_TYPE_TRANSITION_UNIVERSAL);
	}
	
	/**
	 * Leaves out moves, matching stopMediaBySkip.
	 */
	public static boolean isMediaNowBySkip() {
		return (isTransNow() || isQuakeNow() || isZoomNow() || isAnimNow());
	}
	public static boolean isMediaNow() {
		return (isTransNow() || isMoveOrMove2Now() || isQuakeNow() || isZoomNow() || isAnimNow());
	}
	public static boolean isTransNow() {
		return (runCountTrans > 0);
	}
	/**
	 * Reads the run list rather than the counter. A null or empty layer asks whether any
	 * transition is listed; otherwise it asks whether one is listed on that layer. Any exception
	 * from the scan is logged and saved, and the answer is false.
	 */
	public static boolean isTransNow(String layer) {
		try{
			if(((layer==null || layer.equals("")) && listTransRun.size()>0) ){
				return true;
			}
			if(layer!=null && !layer.equals("")){
				for(TransData td:listTransRun){
					if(td.getTransLayer().equals(layer))return true;
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			MyUncaughtExceptionHandler.saveState(e);
		}
		return false;
	}
	public static boolean isMoveOrMove2Now() {
		return (runCountMove > 0);	// 実際の判断としては listMoveRun.size() > 0 などを使用すべき。
	}
	/**
	 * name must not be null; "" asks whether any move is listed.
	 */
	public static boolean isMoveNow(String name) {
		try{
			if((name.equals("") && listMoveRun.size()>0) ){
				return true;
			}
			if(!name.equals("")){
				for(MoveData md:listMoveRun){
					if(md.moveName.equals(name))return true;
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			MyUncaughtExceptionHandler.saveState(e);
		}
		return false;
	}
	public static boolean isMove2Now(String name) {
		try{
			if((name.equals("") && listMove2Run.size()>0) ){
				return true;
			}
			if(!name.equals("")){
				for(Move2Data m2d:listMove2Run){
					if(m2d.move2Name.equals(name))return true;
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			MyUncaughtExceptionHandler.saveState(e);
		}
		return false;
	}
	public static boolean isQuakeNow() {
		return (runCountQuake > 0);
	}
	public static boolean isZoomNow() {
		return (runCountZoom > 0);
	}
	public static boolean isAnimNow() {
		return (runCountAnim > 0);
	}
	
	/**
	 * A "scroll" method gives a scroll transition. "universal" gives a universal one only when the
	 * setting enables it. Anything else, or no method, gives a crossfade. If init returns false,
	 * nothing happens.
	 */
	protected static void trans(HashMap<String, String> ht){
		TransData td;
		if(ht.get("method") != null){
			if(ht.get("method").equals("scroll")){
				td = new TransDataScroll(ht, CD.EXEC_TYPE_TRANSITION_SCROLL);
			}else if(ht.get("method").equals("universal") && SettingMgr.isUniversalEffect()){
				td = new TransDataUniv(ht, CD.EXEC_TYPE_TRANSITION_UNIVERSAL);
			}else{
				td = new TransDataCross(ht, CD.EXEC_TYPE_TRANSITION_CROSSFADE);
			}
		}else{
			td = new TransDataCross(ht, CD.EXEC_TYPE_TRANSITION_CROSSFADE);
		}
		if(td.init()){
			bStopTrans = false;
			stopTransLayer = "";
			// In skip mode, or for a single-step transition with no delay (transCount 1, delay 0),
			// the result is copied to the face at once and no worker is used.
			if(StepExecuter.isSkipModeNow() || (td.getTransCount() <= 1 && td.getDelayCount() <= 0)
			){
				if(ImageMover.isTransNow("")) {
					Graphics.requestNoRender();
				} else {
					Graphicer.showFace(true);
				}
				copyAtTransFinished(td);
				if(ImageMover.isTransNow("")) {
					Graphics.requestNoRender();
				} else {
					Graphicer.showFace(true);
				}
			}else{
				if(td.getExecType() == 3 || td.isTransAllLayers()){
					// 全レイヤー指定の場合は、以前の処理を終わらせる。
					stoptrans("");
					// Polls every 10 ms until no transition worker is counted, so the new
					// transition never overlaps an older one.
					while(isTransNow()){
						SystemClock.sleep(10);
					}
				}
				// Sampled before adding. If a transition was already listed, the worker stepping
				// listTransRun picks up the new entry, so no second thread is started.
				// Both happen under the list's lock, as the worker's removal of its last entry does,
				// so the entry is never left listed with no worker.
				boolean bTransTreadNow;
				synchronized (listTransRun) {
					bTransTreadNow = isTransNow("");
					listTransRun.add(td);
				}
				// Only when nothing was listed; otherwise the running worker steps the new entry.
				if(!bTransTreadNow){
					selectThread(td.getExecType(), ht);
				}
			}
		}
	}
	
	/**
	 * Steps every listed transition once per frame until the list is empty. A finished entry has
	 * its result copied to the face, is removed, and may resume StepExecuter. Frame count and
	 * elapsed time then update the universal average, or the crossfade average for crossfade and
	 * scroll.
	 */
	private static void transRun(HashMap<String, String> htExecParamTrans, int execType) throws Exception {
		long startTimeMove = System.currentTimeMillis();
		int transShowCount = 0;
		try{
			l1:
			while(listTransRun.size()>0){
				// Walking from the end keeps remove(i) from shifting entries that are still to be
				// visited.
				for(int i=listTransRun.size();i>0;){
					TransData td = listTransRun.get(--i);
					// While stoptrans waits, entries on its layer (all entries when the layer is
					// empty) are stopped before they are stepped.
					if(bStopTrans && (stopTransLayer=="" || stopTransLayer.equals(td.getTransLayer()))) td.stop();	// 強制終了
					if (!td.next()) {
						// なくなった。
						copyAtTransFinished(td);
						synchronized (listTransRun) {
							listTransRun.remove(i);
							// Leaving here skips the wake-up check below; the worker's finally
							// block performs it after lowering the counter.
							if(listTransRun.size()<1) break l1;
						}
						if(isRestartStepEx(td.getExecType())){
							StepExecuter.restartThread();
						}
					}
				}
				// Crossfade redraws the face. Scroll renders only when the OpenGL show list has at
				// least one entry, and universal only when it has more than one.
				if(execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE) {
					Graphicer.showFace(true);
				} else if(execType == CD.EXEC_TYPE_TRANSITION_SCROLL && Graphics.sizeListShowOpengl()>0
						|| execType == CD.EXEC_TYPE_TRANSITION_UNIVERSAL && Graphics.sizeListShowOpengl()>1){
					Graphics.requestRender(true);
				}
				transShowCount++;
			}
			// Reached only on normal exit, so a failed run does not skew the average.
			updateAverageTime(startTimeMove, transShowCount, (execType == CD.EXEC_TYPE_TRANSITION_UNIVERSAL) ? timeMgrUniv : timeMgrCross);
		} catch (Exception e) {
			// Emptying the list on failure lets stoptrans waiters and isTransNow("") callers see
			// the transition as ended.
			listTransRun.clear();
			throw e;
		}finally{
			Graphicer.showFace(true);
		}
	}
	
	/**
	 * Snapshot of what the face shows once a transition finishes. A null inBackImage or
	 * inForeImages leaves that part of the face unchanged.
	 */
	public static class InTrans {
		MagImage inBackImage;
		MagImage[] inForeImages;
		MagText[] inTexts;
	}
	
	/**
	 * Starts from the current face and replaces parts with the back page according to "layer",
	 * "children" and "message". A crossfade on one non-base layer takes only that layer's text or
	 * image; a crossfade on base with children=false takes only the background. Every other case
	 * copies the face, then swaps in back-page parts.
	 */
	static void inSetting(final HashMap<String, String> htExecParamTrans, int execType, InTrans it){
		TextMgr tm = TextMgr.getInstance();
		Graphicer g = Graphicer.getInstance();

		it.inTexts = new MagText[tm.getFaceTexts().length];	// 他で使いまわさない
		// Copies references to the text objects into a new array, so later changes to that array
		// do not touch TextMgr's own array.
		System.arraycopy(tm.getFaceTexts(), 0, it.inTexts, 0, it.inTexts.length);
		if(execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE && htExecParamTrans.get("layer") != null && !htExecParamTrans.get("layer").equals("base")){
			if(htExecParamTrans.get("layer").equals("message")){	// メッセージレイヤーの転送
				it.inTexts[tm.getCurrentLayer()] = tm.getShadowTexts()[tm.getCurrentLayer()];
				return;
			}else if(htExecParamTrans.get("layer").indexOf("message")==0){	// メッセージレイヤーの転送
				// "message" is seven characters long, so character 7 is the layer digit:
				// "message2" gives 2. Only one digit is read, so "message12" gives 1.
				int msglay = Integer.parseInt(htExecParamTrans.get("layer").substring(7,8));
				it.inTexts[msglay] = tm.getShadowTexts()[msglay];
				return;
			}
			
			// A one-element array holding the back-page image of that layer (null if the lookup
			// fails); copyAtTransFinished reads index 0 in this case.
			it.inForeImages = new MagImage[1];
			MagImage mi = g.magImageFromHt(new HashMap<String,String>(){
				{put("page", "back"); put("layer", htExecParamTrans.get("layer"));}
			}, true, true);
			it.inForeImages[0] = mi;
			return;
		}else if(execType == CD.EXEC_TYPE_TRANSITION_CROSSFADE && (htExecParamTrans.get("layer") != null && htExecParamTrans.get("layer").equals("base")
				&& htExecParamTrans.get("children") != null && htExecParamTrans.get("children").equals("false") )
				){
			it.inBackImage = g.getShadowBackImage();	// 背景のみ転送
			return;
		}
		
		it.inBackImage = g.getFaceBackImage();
		it.inForeImages = new MagImage[g.getFaceForeImages().length];
		System.arraycopy(g.getFaceForeImages(), 0, it.inForeImages, 0, it.inForeImages.length);
		
		// -1 means base, -2 means a message layer, and zero or more is a foreground layer index.
		int layer = -1;
		if (htExecParamTrans.get("layer") != null) {
			if(htExecParamTrans.get("layer").equals("base")){
				layer = -1;
			}else if(htExecParamTrans.get("layer").equals("message")){
				it.inTexts[tm.getCurrentLayer()] = tm.getShadowTexts()[tm.getCurrentLayer()];
				layer = -2;
			}else if(htExecParamTrans.get("layer").indexOf("message")==0){
				int msglay = Integer.parseInt(htExecParamTrans.get("layer").substring(7,8));
				it.inTexts[msglay] = tm.getShadowTexts()[msglay];
				layer = -2;
			}else{
				// 前景・説明文画像の場合は、背景はそのままで前景を更新する
				MagImage mi = g.magImageFromHt(new HashMap<String,String>(){
					{put("page", "back"); put("layer", htExecParamTrans.get("layer"));}
				}, true, true);
				if(mi != null){
					layer = mi.layerNumber;
					it.inForeImages[layer] = g.getShadowForeImages()[layer];
				}
			}
		}
		// Base layer: the background always comes from the back page. Unless children=false, every
		// foreground layer does too, and so does every text layer, except for scroll or when
		// message=false.
		if(layer == -1){
			it.inBackImage = g.getShadowBackImage();
			if(htExecParamTrans.get("children") == null
					|| htExecParamTrans.get("children") != null && !htExecParamTrans.get("children").equals("false")
				){
				for (int i = 0; i < it.inForeImages.length; i++) {
					it.inForeImages[i] = g.getShadowForeImages()[i];
				}
				if(execType != CD.EXEC_TYPE_TRANSITION_SCROLL && 
						(htExecParamTrans.get("message") == null ||
							!htExecParamTrans.get("message").equals("false"))
					){
					for (int i = 0; i < tm.getFaceTexts().length; i++) {
						it.inTexts[i] = tm.getShadowTexts()[i];
					}
				}
			}
		}
	}

	/**
	 * Applies the snapshot to the face: the background if set; every image layer when all layers
	 * transition, otherwise the single layer named by the transition, reset through init when its
	 * snapshot is null; and then every text layer.
	 */
	private static void copyAtTransFinished(TransData td) {
		InTrans inTrans = td.getInTrans();
		TextMgr tm = TextMgr.getInstance();
		Graphicer g = Graphicer.getInstance();

		if(inTrans.inBackImage != null) g.getFaceBackImage().copyToMeFrom(inTrans.inBackImage, true);

		if(td.isTransAllLayers()){
			for (int i = 0; i < g.nImageLayer; i++) {
				g.getFaceForeImages()[i].copyToMeFrom(inTrans.inForeImages[i], true);
			}
		}else if(inTrans.inForeImages != null){
			MagImage mi = g.magImageFromHt(new HashMap<String, String>(){
				{put("layer", td.getTransLayer());}
				}
			);
			if(inTrans.inForeImages[0] == null){
				mi.init();
			}else{
				mi.copyToMeFrom(inTrans.inForeImages[0], true);
			}
		}
		
		for (int i = 0; i < tm.getNTextLayer(); i++) {
			tm.getFaceTexts()[i].copyToMeFrom(inTrans.inTexts[i]);
		}
	}
	
	static int adjustCount(int tCount, int time, long startTime, int count){
		// ミリ秒計測し、誤差が4%を超えていたら補正
		long assume = (time * count / tCount);
		if( assume >= 1){
			long elaps = System.currentTimeMillis() - startTime;
			if(Math.abs(assume - elaps) * 100 / assume > 4){
				if(assume < elaps){
					tCount--;	// 遅いので
				}else{
					tCount++; //　早いので
				}
			}
			// The floor applies only when assume is at least 1; otherwise tCount comes back
			// unchanged.
			if(tCount < MINIMAN_TRANS_COUNT)tCount = MINIMAN_TRANS_COUNT;
		}
		return tCount;
	}
	
	static int calcTransCount(String strTime, TimeManager mgr) {
		return calcTransCount(strTime, mgr, 1);
	}
	static int calcTransCount(String strTime, TimeManager mgr, int loopCount) {
		int time = (strTime != null ? Integer.parseInt(strTime) : 1500);	// Zoomのデフォルトはここ.
		int count;
		// Skip mode on a single loop, or a zero time, gives 0 frames, meaning apply the result at
		// once.
		if ((StepExecuter.isSkipModeNow() && loopCount<=1)
				|| time == 0) {
			// 1回展開する。
			count = 0;
		} else {
			// The fallback of 50 is written back into the manager.
			if (mgr.averageTime <= 0) {
				// 初回不明のときは20fpsと想定。
				mgr.averageTime = 50;
			}
			// Example: 1500 ms / 50 ms = 30 frames; 100 ms / 50 ms = 2, raised to 3.
			count = time / mgr.averageTime;
			if(count < MINIMAN_TRANS_COUNT)count = MINIMAN_TRANS_COUNT;
		}
		return count;
	}
	/**
	 * Keeps a running average over every run so far: total elapsed / total frames. Example: 100
	 * frames in 5000 ms, plus a run of 20 frames in 1200 ms, gives 6200/120 = 51.
	 */
	private static void updateAverageTime(long start, int count, TimeManager mgr) {
		if(count<1)return;	// 処理なしの場合は無視
		mgr.count += count;
		mgr.elapseSum += (System.currentTimeMillis() - start);
		mgr.averageTime = (int)(mgr.elapseSum / mgr.count);
		// Never stored below 1, so calcTransCount never divides by zero.
		if (mgr.averageTime <= 0) mgr.averageTime = 1;
	}
	
	public static int getAvarageTimeCross() {
		return timeMgrCross.averageTime;
	}
	public static int getAvarageTimeUniv() {
		return timeMgrUniv.averageTime;
	}
	public static int getAvarageTimeMove() {
		return timeMgrMove.averageTime;
	}
	
	/**
	 * Waits, polling every 10 ms, until no listed transition matches the layer ("" means any),
	 * then lowers the flag again.
	 */
	protected static void stoptrans(String layer){
		stopTransLayer = layer;
		bStopTrans = true;
		while(isTransNow(layer)){
			SystemClock.sleep(10);
		}
		bStopTrans = false;
	}
		
	

	protected static void quake(HashMap<String, String> ht) {
		bStopQuake = false;
		selectThread(CD.EXEC_TYPE_QUAKE, ht);
	}
	/**
	 * "time" is required; parseInt throws when it is missing. Each 25 ms frame picks each axis
	 * offset from +max, -max or 0. The loop ends on a stop or when the wall-clock elapsed time
	 * reaches time; skip mode sets time to 0, so no frame runs.
	 */
	private static void quakeRun(HashMap<String, String> htExecParamQuake){
		Graphicer g = Graphicer.getInstance();
		// "time" => "5000", "hmax" => "10", "vmax" => "10"
		int time = Integer.parseInt(htExecParamQuake.get("time"));
		int hmax = 5;
		int vmax = 5;
		if(htExecParamQuake.get("hmax") != null)hmax = Integer.parseInt(htExecParamQuake.get("hmax"));
		if(htExecParamQuake.get("vmax") != null)vmax = Integer.parseInt(htExecParamQuake.get("vmax"));
		if(StepExecuter.isSkipModeNow()){
			// 揺れも終了
			time = 0;
		}
		MagImage miQuakeBack = new MagImage();
		int span = 25;		// 40fps
		Random rnd = new Random();
		long start = System.currentTimeMillis();
		int quakeElapse = 0;
		while(time > quakeElapse && !bStopQuake){
			shiftH = 0;
			shiftV = 0;
			int n = rnd.nextInt();
			// n%3 keeps the sign of n, so a negative n gives 0, -1 or -2, and only 0 matches.
			if(n%3 == 0)
				shiftV = vmax;
			else if(n%3 == 1)
				shiftV = -vmax;
			n = rnd.nextInt();
			if(n%3 == 0)
				shiftH = hmax;
			else if(n%3 == 1)
				shiftH = -hmax;

			// While a transition is listed, nothing is drawn, but the quake's clock keeps running.
			if(!isTransNow("")){
				miQuakeBack.copyToMeFrom(g.getFaceBackImage(), false);
				miQuakeBack.index = -1000;
				g.imageToGraphics(miQuakeBack, 255, 5, 0, 0, 0);
				Graphicer.showFace(shiftV, shiftH, true);
			}
			SystemClock.sleep(span);
			quakeElapse = (int)(System.currentTimeMillis() - start);
		}
		shiftH = 0;
		shiftV = 0;
	}
	
	/**
	 * The new move goes to the front of the list. If no move or move2 entry was listed beforehand,
	 * it is started here: in skip mode with a single loop, moveRun runs on the calling thread
	 * without touching the counters; otherwise a worker is dispatched. If entries were listed, the
	 * running worker picks it up.
	 */
	protected static void move(HashMap<String, String> ht) throws Exception {
		MoveData md = new MoveData(ht);
		if(md.init()){
			bStopMove = false;
			stopMoveName = "";

			boolean bMoveTreadNow = isMoveNow("") || isMove2Now("");
			listMoveRun.add(0, md);	// 最優先
			if(!bMoveTreadNow){
				if(StepExecuter.isSkipModeNow() && md.loopCount<=1) {
					// 1回展開する。
					moveRun(CD.EXEC_TYPE_MOVE);
				}else {
					// スレッドが作成されていない
					selectThread(CD.EXEC_TYPE_MOVE, ht);
				}
			}
		}
	}
	
	/**
	 * Only stores the definition at the front of listMove2Data; move2Go starts the motion.
	 */
	protected static void move2(HashMap<String, String> ht) {
		MoveData md = new MoveData(ht);
		listMove2Data.add(0, md);
	}
	
	/**
	 * Does nothing unless move2 has queued a definition; otherwise it starts motion the same way
	 * as move, sharing move's worker.
	 */
	protected static void move2Go(HashMap<String, String> ht) throws Exception {
		if(listMove2Data.size()==0)	return;
		
		bStopMove2 = false;
		stopMove2Name = "";
		Move2Data m2d = new Move2Data(ht);
		m2d.init();
		m2d.keepOrg();	// ループの場合に次回用に取っておく
		
		boolean bMoveTreadNow = isMoveNow("") || isMove2Now("");
    	listMove2Run.add(0, m2d);
    	if(!bMoveTreadNow){
			if(StepExecuter.isSkipModeNow() && m2d.loopCount<=1) {
				// 1回展開する。
				moveRun(CD.EXEC_TYPE_MOVE2);
			}else {
				// スレッドが作成されていない
				selectThread(CD.EXEC_TYPE_MOVE2, ht);
			}
    		
    	}
		
	}
	
	/**
	 * Each pass steps every move from the last index to the first, then every move2, removing
	 * those that finish; the loop ends when both lists are empty. During a transition or quake it
	 * asks for no render, since those effects redraw the face themselves.
	 */
	private static int moveRun(int execType) throws Exception {
		long startTimeMove = System.currentTimeMillis();
		int moveShowCount = 0;
		int lastExecType = 0;
		bMoveMessageNow = false;
		try{
			l1:
			while(listMoveRun.size()>0 || listMove2Run.size()>0){
				// forは使わない（削除してforが完了しないとかで）
				int i = listMoveRun.size();
				while(i>0){
					lastExecType = CD.EXEC_TYPE_MOVE;
					MoveData md = listMoveRun.get(--i);
					if(bStopMove && (stopMoveName=="" || stopMoveName.equals(md.moveName))) md.stop();	// 強制終了
					// next receives the list itself, so the entry is removed by object, and only
					// if it is still present.
					if (!md.next(listMoveRun)) {
						// なくなった。
						if(listMoveRun.contains(md))listMoveRun.remove(md);
						if(listMoveRun.size()+listMove2Run.size()<1) break l1;
						// StepExecuter resumes only once no remaining entry has the same name.
						if(!isMoveNow(md.moveName) && isRestartStepEx(CD.EXEC_TYPE_MOVE)){
							StepExecuter.restartThread();
						}
					} 
				}
				i = listMove2Run.size();
				while(i>0){
					lastExecType = CD.EXEC_TYPE_MOVE2;
					Move2Data m2d = listMove2Run.get(--i);
					if(bStopMove2 && (stopMove2Name=="" || stopMove2Name.equals(m2d.move2Name))) m2d.stop();	// 強制終了
					if (!m2d.next()) {
						// なくなった。
						listMove2Run.remove(i);
						if(listMoveRun.size()+listMove2Run.size()<1) break l1;
						if(!isMove2Now(m2d.move2Name) && isRestartStepEx(CD.EXEC_TYPE_MOVE2)){
							StepExecuter.restartThread();
						}
					}
				}
				
				if(isTransNow("") || isQuakeNow()){
					Graphics.requestNoRender();
				}else{
					Graphicer.showFace(true);
				}
				if(bMoveMessageNow){
					TextMgr.refreshText(true);
				}
				moveShowCount++;
				bMoveMessageNow = false;
			}
			updateAverageTime(startTimeMove, moveShowCount, timeMgrMove);
		}catch (Exception e) {
			// Emptying both lists on failure ends stopmove and stopmove2 waiters.
			listMoveRun.clear();
			listMove2Run.clear();
			throw e;
		}finally{
			bMoveMessageNow = false;
		}
		return lastExecType;
	}
	
	/**
	 * Mirrors onto the back-page layer of the same name only those properties the move changes
	 * (non-null to* fields), leaving the rest untouched; bWithback forces the copy. Nothing
	 * happens when the layer has no back-page image.
	 */
	static final void copyToShadowMoveElement(boolean bWithback, MoveData md) {
		// 移動中の要素のレイヤーが転送中ならば、裏画面にコピーする
		if (md.mo.target instanceof MagImage && (isTransNow("base") || isTransNow(md.mo.getLayerName()) || bWithback)) {
			MagImage face = (MagImage)md.mo.target;
			MagImage shadow = Graphicer.getInstance().magImageFromHt(new HashMap<String, String>() {{
				put("page", "back"); put("layer", face.layerName);
			}}, true, true);
			if(shadow != null){
				if (md.toX != null)
					shadow.posX = face.posX;
				if (md.toY != null)
					shadow.posY = face.posY;
				if (md.toOpa != null)
					shadow.opacity = face.opacity;
				if (md.toZoom != null)
					shadow.zoom = face.zoom;
				if(md.toZoomh != null)
					shadow.zoomh = face.zoomh;
				if(md.toZoomv != null)
					shadow.zoomv = face.zoomv;
				if(md.toRotate != null)
					shadow.rotate = face.rotate;
			}
		}
	}

	protected static void zoom(HashMap<String, String> ht) throws Exception {
		bStopZoom = false;
		selectThread(CD.EXEC_TYPE_ZOOM, ht);
	}
	/**
	 * "dx", "dy", "dwidth" and "dheight" are required. It moves the face background's view
	 * rectangle and opacity from their current values towards the targets, renders each frame, and
	 * lets adjustCount retune the frame count. The targets are assigned exactly at the end, even
	 * after a stop.
	 */
	private static void zoomRun(HashMap<String, String> htExecParamMove) throws Exception {
        /*
         "dx" => "100",
         "dy" => "100",
         "dwidth" => "800",
         "dheight" => "600",
        "time" => "5000",
         */
        Graphicer g = Graphicer.getInstance();
        MagImage mag = g.getFaceBackImage();

        int dx = Integer.parseInt(htExecParamMove.get("dx"));
        int dy = Integer.parseInt(htExecParamMove.get("dy"));
        int dwidth = Integer.parseInt(htExecParamMove.get("dwidth"));
        int dheight = Integer.parseInt(htExecParamMove.get("dheight"));
        final int time = (htExecParamMove.get("time")==null ? 1500 : Integer.parseInt(htExecParamMove.get("time")));
        final int opacity = (htExecParamMove.get("opacity")==null ? mag.opacity : Integer.parseInt(htExecParamMove.get("opacity")));
        // Shares the crossfade timing average.
        int tCount = calcTransCount(htExecParamMove.get("time"), timeMgrCross);
        
        final int fromX = mag.viewX;
        final int fromY = mag.viewY;
        final int fromWidth = mag.viewWidth;
        final int fromHeight = mag.viewHeight;
        final int fromOpacity = mag.opacity;
        
        mag.posX = 0;
        mag.posY = 0;
        mag.bmpWidth = SM.CANVAS_WIDTH * 65536 / SM.IMAGE_RATIO;
        mag.bmpHeight = SM.CANVAS_HEIGHT * 65536 / SM.IMAGE_RATIO;
        
        int i = 1;
		// スクロール変数設定
        dx = SM.convSize(dx / Graphics.options.inSampleSize);
        dy = SM.convSize(dy / Graphics.options.inSampleSize);
        dwidth = SM.convSize(dwidth / Graphics.options.inSampleSize);
        dheight = SM.convSize(dheight / Graphics.options.inSampleSize);
        long startTime = System.currentTimeMillis();
        // Step 0 is the current view and the last step is the assignment after the loop, so this
        // loop draws steps 1 to tCount-1.
        for(; i < tCount && !bStopZoom; i++){
	    	// スクロール変数
	    	float moveXperOnce = (float)(dx - fromX) / tCount ;
	    	float moveYperOnce = (float)(dy - fromY) / tCount ;
	    	float moveWidthperOnce = (float)(dwidth - fromWidth) / tCount ;
	    	float moveHeightperOnce = (float)(dheight - fromHeight) / tCount ;
	    	// α変数
	    	float moveOpacity = (float) (opacity - fromOpacity) / tCount;
	    	mag.viewX = (int) (fromX + i * moveXperOnce);
	    	mag.viewY = (int) (fromY + i * moveYperOnce);
	    	mag.viewWidth = (int) (fromWidth + i * moveWidthperOnce);
	    	mag.viewHeight = (int) (fromHeight + i * moveHeightperOnce);
	    	mag.opacity = (int) (fromOpacity + i * moveOpacity);
	    	
	    	// 画像再現・反映処理
	    	g.imageToGraphics(mag, 255, CD.PUT_IMAGE_TYPE_BI);

	    	// 描画
	    	Graphics.requestRender(true);
	    	tCount = adjustCount(tCount, time, startTime, i);
        }
        updateAverageTime(startTime, i, timeMgrCross);
        // 最後まで完了してるはず。
    	mag.viewX = dx;
    	mag.viewY = dy;
    	mag.viewWidth = dwidth;
    	mag.viewHeight = dheight;
    	mag.opacity = opacity;
	}
	
	/**
	 * Raising bResetAnim makes the first iteration play every sequence once. The old sequences are
	 * cleared before animopt rebuilds them.
	 */
	protected static void animstart(HashMap<String, String> ht) throws Exception {
		bStopAnim = false;
		bResetAnim = true;
		animInterval = (ht.get("interval")==null ? 50 : Integer.parseInt(ht.get("interval")));
		// Defaults to 999 repetitions. animopt replaces it only when loop is given.
		loopCount = (ht.get("loop")==null ? 999 : Integer.parseInt(ht.get("loop")));
		if(listPassLayer!=null)listPassLayer.clear();
		animopt(ht);
		selectThread(CD.EXEC_TYPE_ANIM, ht);
	}
	
	/**
	 * May be called while the animation runs: the interval applies to the next frame. Sequences,
	 * endlayer, remain and loop are rebuilt only when clayer or passlayer is given, and bResetAnim
	 * then makes the running loop replay all sequences.
	 */
	protected static void animopt(HashMap<String, String> ht){
		if(ht.get("interval")!= null){
			animInterval = Integer.parseInt(ht.get("interval"));
		}
		
		if(ht.get("clayer") != null || ht.get("passlayer") != null){
			Graphicer g = Graphicer.getInstance();
			HashMap<String, String> workHm = new HashMap<String, String>();
			workHm.put("page", "fore");

			// 終了時に表示させるレイヤーを特定
			endLayer = null;
			if(ht.get("endlayer") != null){
				workHm.put("layer", ht.get("endlayer"));
				MagImage mi = g.magImageFromHt(workHm, true, true);
				if(mi != null){
					endLayer = mi;
				}
			}
			// 終了時に最後を残すか？
			bRemainAnim = (ht.get("remain")!=null && ht.get("remain").equals("true"));
			// 繰り返し回数
			loopCount = (ht.get("loop")==null ? loopCount : Integer.parseInt(ht.get("loop")));
			
			ArrayList<MagImage[]> list = new ArrayList<MagImage[]>();
			// clayer N gives one sequence made of the first N face foreground layers.
			if(ht.get("clayer")!=null && ht.get("passlayer")==null){
				int clayer = Integer.parseInt(ht.get("clayer"));
				MagImage[] ary = new MagImage[clayer];
				for(int i=0; i<ary.length; i++){
					ary[i] = g.getFaceForeImages()[i];
				}
				list.add(ary);
			}else if(ht.get("passlayer")!=null){
				// Example: "(a,b)(b,f)" splits on ")" into "(a,b", "(b,f" and "". After the "(" is
				// removed, that gives sequences [a,b] and [b,f]; the empty part is skipped. A name
				// that cannot be resolved leaves a null slot.
				String[] layers = Common.splitToStringAry(ht.get("passlayer"), "\\)");
				for(String lay : layers){
					lay = Common.replaceString(lay, "(", "");
					if(lay.trim().equals("")) continue;
					String[] sAry = Common.splitToStringAry(lay, ",");
					MagImage[] ary = new MagImage[sAry.length];
					for(int i=0; i<ary.length; i++){
						workHm.put("layer", sAry[i]);
						MagImage mi = g.magImageFromHt(workHm, true, true);
						if(mi != null){
							ary[i] = mi;
						}
					}
					list.add(ary);
				}
			}
			listPassLayer = list;
			bResetAnim = true;
		}

	}
	
	/**
	 * Plays frames by showing an image for animInterval ms and then hiding it. Once the
	 * all-sequences pass has run, each iteration repeats only the last sequence. Play stops after
	 * loop iterations or on bStopAnim. At the end every frame is hidden, then the last shown frame
	 * is kept (remain) or endLayer is shown.
	 */
	private static void animRun(){
		MagImage lastMi = null;
		int loop = loopCount;
		loopCount = -1;
		for(int i=0; i< loop && !bStopAnim; i++){
			try{
				if(bResetAnim){
					// A positive loopCount here came from animopt, so counting restarts, with this
					// replay counted as iteration 0.
					if(loopCount>0) {i=0; loop=loopCount;
					}

		    		for(int j = 0; j < listPassLayer.size() && !bStopAnim && bResetAnim; j++){
			    		for(MagImage mi : listPassLayer.get(j)){
			    			mi.setBVisible(true);
			    			if(isTransNow() || isQuakeNow() || isMoveOrMove2Now()){
								Graphics.requestNoRender();
							}else{
								Graphicer.showFace(true);
							}

							lastMi = mi;
			    			if(animInterval > 0){
			                    SystemClock.sleep(animInterval);
			    			}
			    			mi.setBVisible(false);
			    		}
		    		}
					bResetAnim = false;
				}else{
					MagImage[] ary = listPassLayer.get(listPassLayer.size()-1);
		    		// !bResetAnim lets animopt cut the sequence short, so the next iteration
		    		// replays everything.
		    		for(int j = 0; j < ary.length && !bStopAnim && !bResetAnim; j++){
		    			ary[j].setBVisible(true);

						if(isTransNow("") || isQuakeNow() || isMoveOrMove2Now()){
							Graphics.requestNoRender();
						}else{
							Graphicer.showFace(true);
						}

						lastMi = ary[j];
						if(animInterval > 0){
		                    SystemClock.sleep(animInterval);
						}
		    			ary[j].setBVisible(false);
		    		}
				}
				
				
	    	} catch (Exception e) {
	    		// A failure ends only the current iteration; the loop continues with the next.
	    		Common.ePrintStackTrace(e);
			}
		}
		
		// 終了
		for(MagImage[] ary : listPassLayer){
			for(MagImage mi : ary){
				if(mi != null) mi.setBVisible(false);
			}
		}
		if(bRemainAnim && lastMi != null){
			lastMi.setBVisible(true);
		}else if(endLayer != null){
			endLayer.setBVisible(true);
		}
	}

	/**
	 * "" waits for every move; otherwise it waits only for moves with that name, polling every 10
	 * ms, and then lowers the flag.
	 */
	protected static void stopmove(String name){
		stopMoveName = name;
		bStopMove = true;
		while(isMoveNow(name)){
			SystemClock.sleep(10);
		}
		bStopMove = false;
	}
	
	protected static void stopmove2(String name){
		stopMove2Name = name;
		bStopMove2 = true;
		while(isMove2Now(name)){
			SystemClock.sleep(10);
		}
		bStopMove2 = false;
	}
	
	/**
	 * Polls the counter; the flag is left raised until the next quake clears it.
	 */
	protected static void stopquake(){
		bStopQuake = true;
		while(isQuakeNow()){
			SystemClock.sleep(10);
		}
	}
	
	protected static void stopzoom(){
		bStopZoom = true;
		while(isZoomNow()){
			SystemClock.sleep(10);
		}
	}
	
	protected static void stopanim(){
		bStopAnim = true;
		while(isAnimNow()){
			SystemClock.sleep(10);
		}
	}
	
	public static ArrayList<MoveData> getListMoveRun() {
		return listMoveRun;
	}
	/**
	 * Replaces the list object that move, moveRun and isMoveNow all use.
	 */
	public static void setListMoveRun(ArrayList<MoveData> listMoveRun) {
		ImageMover.listMoveRun = listMoveRun;
	}
	public static ArrayList<Move2Data> getListMove2Run() {
		return listMove2Run;
	}
	public static void setListMove2Run(ArrayList<Move2Data> listMove2Run) {
		ImageMover.listMove2Run = listMove2Run;
	}

}
