/*
 * Holds tap-region interrupts keyed by buffer number and checks each tap release against them. On
 * a hit, the region's scenario steps are appended to the current slot and the executor's wait is
 * released. init must run before any other method, because the map starts out null. Regions are
 * tried in insertion order, and the first hit wins.
 */
package jp.quadavex.cmn.mgr;

import android.view.MotionEvent;

import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.InterruptData;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

public class InterruptMgr {

	// 割り込みMap
	public static LinkedHashMap<Integer, InterruptData> hmInterruptData;

	/**
	 * マネージャーを初期化
	 */
	public static void init() {
		hmInterruptData = new LinkedHashMap<Integer, InterruptData>();
	}

	/**
	 * ゲーム開始時に呼び出す
	 */
	public static void resetGame() {
		hmInterruptData.clear();
	}

	/**
	 * データ消去
	 * 
	 * @param int buf
	 */
	public static void clearInterruptData(int buf) {
		// A negative buf clears every region; otherwise only that buffer is removed.
		if (buf < 0) {
			hmInterruptData.clear();
		} else {
			hmInterruptData.remove(buf);
		}
	}

	/**
	 * タップ位置で割り込みが発生するか判定し、発生した場合は割り込みスクリプトを登録する
	 * 
	 * @param e タップイベント
	 * @return 割り込みが発生したか
	 */
	public static boolean isTapUpInterrupt( MotionEvent e) {

		boolean result = true;

		// 無効なら判定しない
		if (hmInterruptData.size() == 0) {
			// Taps are ignored with no regions, during a goto wait, when the current step contains
			// endwhile past its first character, or while an interrupt runs.
			result = false;
		} else if (StepExecuter.getWaitStatus() == CD.WAIT_GOTO) {
			result = false;
		} else if (StepExecuter.stepNow.indexOf("endwhile") > 0) {
			result = false;
		} else if (isInterruptExecuting()) { // 割り込み実行中
			result = false;

		} else {

			// アップポジションを取得
			int tDownX = (int)e.getX();
			int tDownY = (int)e.getY();
			
			// キャンバスの表示オフセットを算出
			int baseX = ((SM.DISPLAY_WIDTH - SM.CANVAS_WIDTH) / 2);
			// Offsets of the centered canvas: with a 1000-wide display and an 800-wide canvas,
			// baseX is 100, so a tap at x 350 lands at 250.
			int baseY = ((SM.DISPLAY_HEIGHT - SM.CANVAS_HEIGHT) / 2);

			// 割り込みスクリプトの実行をチェック
			result = false;
			Integer buf;
			InterruptData intrData;
			for (Iterator iterator = hmInterruptData.keySet().iterator(); iterator
					.hasNext();) {
				buf = (Integer) iterator.next();
				// A region is tested only if anytime is set or the executor waits for a click. Its
				// bounds are scaled by SM.convPos and compared strictly, so a tap on an edge
				// misses.
				intrData = hmInterruptData.get(buf);
				// anytimeが指定されていたら無条件実行
				if (intrData.anytime || StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP) {
					// 割り込み発生
					// 押された場所を取得
					if ((tDownX - baseX > SM.convPos(intrData.left) && tDownX
							- baseX < SM.convPos(intrData.left)
							+ SM.convPos(intrData.width))
							&& (tDownY - baseY > SM.convPos(intrData.top) && tDownY
									- baseY < SM.convPos(intrData.top)
									+ SM.convPos(intrData.height))) {

						// シナリオに割り込みスクリプトを登録
						Slot slot = SlotMgr.getCurrentSlot();
						// The interrupt pointer restarts at 0 before the steps are appended. [l]
						// is added only when the tap came during a click wait.
						slot.setPointerInterrupt(0);
						synchronized (hmInterruptData) {
							for (String step : intrData.listScenario) {
								slot.addStepToScenario(step);
							}
							if (StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP) {
								slot.addStepToScenario("[l]");
							}
						}

						// 割り込み待機を解除
						StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);

						// 処理終了
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * 割り込み実行中か
	 * 
	 * @return boolean
	 */
	public static boolean isInterruptExecuting() {
		// True while the slot's interrupt scenario is non-empty and its pointer lies from 0 to
		// size minus one.
		return SlotMgr.getCurrentSlot().getVecScenarioInterrup() != null
				&& SlotMgr.getCurrentSlot().getVecScenarioInterrup()
						.size() > 0
				&& SlotMgr.getCurrentSlot().getPointerInterrupt() < SlotMgr.getCurrentSlot()
						.getVecScenarioInterrup().size()
				&& SlotMgr.getCurrentSlot()
						.getPointerInterrupt() >= 0;
	}

	/**
	 * 割り込みを登録
	 * 
	 * @param int buf
	 * @param InterruptData
	 *            data
	 */
	public static void putHmInterruptData(int buf, InterruptData data) {
		hmInterruptData.put(buf, data);
	}

	/**
	 * @return the hmInterruptData
	 */
	public static LinkedHashMap<Integer, InterruptData> getHmInterruptData() {
		return hmInterruptData;
	}

	/**
	 * @param hmInterruptData the hmInterruptData to set
	 */
	public static void setHmInterruptData(
			LinkedHashMap<Integer, InterruptData> hmInterruptData) {
		InterruptMgr.hmInterruptData = hmInterruptData;
	}

}
