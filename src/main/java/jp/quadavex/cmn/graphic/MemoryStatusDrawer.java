/*
 * Fills the debug system-info text with the process's PSS memory figures and the last jump target,
 * then asks for a repaint, all while Graphics2 is locked.
 */
package jp.quadavex.cmn.graphic;

import android.os.Debug;

import jp.quadavex.cmn.util.Common;

class MemoryStatusDrawer {

	public static void draw(MagText mtSystemInfo) {
		// Android reports these PSS values in kilobytes.
		Debug.MemoryInfo memoryInfo = DebugView.activityManager.getProcessMemoryInfo(new int[]{DebugView.pid})[0];
		try {
			Graphics2.lock();
			mtSystemInfo.clearText();
			// The format adds grouping separators with a minimum width of 3.
			mtSystemInfo.getLine()[0] = "dalvikPss:" + Common.stringFormat("%1$,3d", memoryInfo.dalvikPss);
			mtSystemInfo.getLine()[1] = "nativePss:" + Common.stringFormat("%1$,3d", memoryInfo.nativePss);
			mtSystemInfo.getLine()[2] = "otherPss:" + Common.stringFormat("%1$,3d", memoryInfo.otherPss);
			mtSystemInfo.getLine()[3] = "totalPss:" + Common.stringFormat("%1$,3d", memoryInfo.dalvikPss + memoryInfo.nativePss + memoryInfo.otherPss);
			try {
				mtSystemInfo.getLine()[4] = "jump:" + DebugView.gotoStoTar;
			} catch (Exception e) {
				mtSystemInfo.getLine()[4] = "jumping";
			}
			// Rows 0 to 4 are drawn, so mtSystemInfo needs at least five rows.
			mtSystemInfo.nline = 4;
			TextMgr.refreshText();
		} finally {
			Graphics2.unlock(false);
		}
	}
}
