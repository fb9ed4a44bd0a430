/*
 * Static debug overlay built from two lazily created MagText objects: system info on layer 99 and
 * a console sized SM.SCALE_ORG_WIDTH by SCALE_ORG_HEIGHT on layer 999. init() fetches the
 * ActivityManager and pid and drops both texts so they are rebuilt on next use. drawMemoryStatus()
 * is throttled and gated by debug flags; drawConsole() always records the step in TextMgr's
 * console buffer, and when the console is enabled may wait for StepExecuter before drawing the
 * text under a Graphics2 lock.
 */
package jp.quadavex.cmn.graphic;

import android.app.ActivityManager;
import android.content.Context;

import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

public class DebugView {
	
	/**
	 * システムデバッグ情報用
	 */
	public static MagText mtSystemInfo;
	
	/**
	 * コンソール用
	 */
	public static MagText mtConsole;
	/**
	 * pid
	 */
	public static int pid;
	/**
	 * ActivityManager
	 */
	public static ActivityManager activityManager;
	public static String gotoStoTar;
	/**
	 * TIMER_INTERVAL_CLICK_ICON 秒に一回表示
	 */
	private static long timerTimeBefore;
	/**
	 * 開始時処理
	 */
	public static void init() {
		
		activityManager = (ActivityManager)GS.ma.getSystemService(Context.ACTIVITY_SERVICE);
		pid = android.os.Process.myPid();
		mtSystemInfo = null;
		mtConsole = null;
	}
	/**
	 * デバグ時のみ。
	 * システムメモリ情報を大体TIMER_INTERVAL_CLICK_ICON秒に1回表示する
	 */
	public static void drawMemoryStatus() {
		if (!GS.bModeDebug || !DebugMgr.bMemoryInfo) {
			return;
		}
		// timerTimeBefore starts at 0, so the first call draws; after that a draw happens only
		// when more than CD.TIMER_INTERVAL_CLICK_ICON ms have passed since the last one, and other
		// calls return at once.
		if ((System.currentTimeMillis() - timerTimeBefore) > CD.TIMER_INTERVAL_CLICK_ICON) {
			timerTimeBefore = System.currentTimeMillis();
		} else {	
			return;
		}
		if (mtSystemInfo == null) {
			createMtSystemInfo();
		}
		MemoryStatusDrawer.draw(mtSystemInfo);
	}

	public static void drawStepByStep(final String step) {

		if (mtSystemInfo == null) {
			createMtSystemInfo();
		}
		mtSystemInfo.clearText();
		mtSystemInfo.getLine()[0] = step;
		mtSystemInfo.nline = 0;
		mtSystemInfo.opacityText = 125;
		TextMgr.refreshText();
	}

	/**
	 * コンソール描画メソッド
	 * 
	 * @param step
	 */
	public static void drawConsole(final String step) {

		// Steps matching isNextStepLPR are neither buffered nor drawn.
		if(MagText.isNextStepLPR(step)) {
			
			return;
		}
		TextMgr.addConsoleBuffer("StepExecuter", step);
		if(!DebugMgr.bConsole) {
			
			return;
		}
		if (mtConsole == null) {
			
			createMtConsole();
		}
		try {
			
			// Polls every 10 ms; it waits only while auto or skip mode is on and bConsoleStepNext
			// is false, and leaves the loop straight away in normal mode.
			while (true) {
				
				if (StepExecuter.bConsoleStepNext) {
					
					break;
				}
				if (!(StepExecuter.isAutoModeNow() || StepExecuter.isSkipModeNow())) {
					
					break;
				}
				Thread.sleep(10);
			}
			mtConsole.addText("[r]" + step);//コンソール用改行コードを追加
			mtConsole.drawText();
			// This outer lock makes clear()'s own lock and unlock nest inside it, so the canvas is
			// posted once, by the unlock in finally, after textToSv runs.
			Graphics2.lock();
			
			Graphics2.clear();
			
			mtConsole.textToSv(255, false);
			
		} catch (Exception e) {
			
			Common.ePrintStackTrace(e);
		} finally {

            try {

                Graphics2.unlock(false);

            } catch (Exception e) {

                Common.ePrintStackTrace(e);
            }
        }
	}

	/**
	 * mtSystemInfo作成メソッド
	 */
	private static void createMtSystemInfo() {

		mtSystemInfo = new MagText();
		
		mtSystemInfo.bVisible = true;
		mtSystemInfo.layer = 99;
		mtSystemInfo.height = 280;
		mtSystemInfo.width = 800;
		mtSystemInfo.shadowColorR = 0;
		mtSystemInfo.shadowColorG = 0;
		mtSystemInfo.shadowColorB = 0;
		mtSystemInfo.colorR = 0;
		mtSystemInfo.colorG = 0;
		mtSystemInfo.colorB = 0;
		mtSystemInfo.opacityBack = 0;

		mtSystemInfo.fontSizeRatio = 1.5F;
		mtSystemInfo.fontSizeRatio = 1.0F;

		mtSystemInfo.init();
		mtSystemInfo.yLine = 5;

		
	}

	public static MagText getMtSystemInfo() {
		if (mtSystemInfo == null) {
			
			createMtSystemInfo();
		}
		return mtSystemInfo;
	}

	/**
	 * コンソール作成メソッド
	 */
	private static void createMtConsole() {

		mtConsole = new MagText();
		
		mtConsole.bVisible = true;
		mtConsole.layer = 999;
		mtConsole.height = SM.SCALE_ORG_HEIGHT;
		mtConsole.width = SM.SCALE_ORG_WIDTH;
		mtConsole.opacityText = 95;
		mtConsole.opacityBack = 222;
		mtConsole.colorR = 0;
		mtConsole.colorG = 0;
		mtConsole.colorB = 0;
		mtConsole.fontSizeRatio = 1.0F;
		mtConsole.init();
	}

	public static MagText getMtConsole() {

		if (mtConsole == null) {
			
			createMtConsole();
		}
		return mtConsole;
	}
}
