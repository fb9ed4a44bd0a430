/*
 * Runs the MoveData animations queued in ImageMover.listMove2Data as one named group, with a
 * shared delay and repeat count. The constructor takes over the queued list. init pushes the group
 * settings into each member. next advances every member once per call and, after all of them
 * finish, either restarts the group or returns false.
 */
package jp.quadavex.cmn.graphic;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import jp.quadavex.cmn.util.Common;

public class Move2Data implements Serializable {

	//
	private static final long serialVersionUID = 1L;
	//
	ArrayList<MoveData> listMove2Data;
	String move2Name;
	int delay, loopCount, loopCountExec;
	boolean bNextLoop = false;

	/**
	 *
	 */
	Move2Data(HashMap<String, String> hm) {

		try {

			// Takes the static queue and gives ImageMover a fresh one, so moves queued later go to
			// a new group, not this one.
			listMove2Data = ImageMover.listMove2Data;
			ImageMover.listMove2Data = new ArrayList<MoveData>();

			delay = hm.get("delay") != null ? Integer.parseInt(hm
					.get("delay")) : 0;
			move2Name = hm.get("name") == null ? Long
					.toString(SystemClock.uptimeMillis()) : hm.get("name");
			loopCount = hm.get("count") != null ? Integer.parseInt(hm
					.get("count")) : 1;

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			Common.putLogWarning("Move2Data", e.getMessage() + "\nht="
					+ hm.toString());
		}
	}

	/**
	 *
	 */
	boolean init() {

		try {

			// データ設定
			int i = listMove2Data.size();
			// Walks backward so removing a failed member does not shift entries still to visit.
			// Each member sees the group delay added to its own (group 30 and member "10" give
			// 40), and its map entry is then put back.
			while (i > 0) {
				MoveData md = listMove2Data.get(--i);
				String del = md.hmMove.get("delay");
				if (del != null) {
					md.hmMove.put("delay",
							Integer.toString(delay + Integer.parseInt(del)));
				} else {
					md.hmMove.put("delay", Integer.toString(delay));
				}
				md.hmMove.put("count", "1");
				if (!md.init(loopCount)) {
					listMove2Data.remove(md);
				}
				md.hmMove.put("delay", del);
			}
			// ディレイは一旦ゼロリセット
			delay = 0;

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			Common.putLogWarning("Move2Data#init", e.getMessage() + "\nht="
					+ listMove2Data.toString());
			return false;
		}
		return true;
	}

	void keepOrg() {
		for (MoveData md : listMove2Data) {
			md.keepOrg();
		}
	}

	void restoreOrg() {
		for (MoveData md : listMove2Data) {
			md.restoreOrg();
		}
	}

	/**
	 * loopCount 0 makes the restart check in next() end the group at the next finish.
	 */
	public void stop() {
		loopCount = 0;
		for (MoveData md : listMove2Data) {
			md.stop();
		}
	}

	/**
	 *
	 */
	public boolean next() {

		boolean bRet = false;

		try {

			// An empty or missing list returns false at once.
			if (listMove2Data == null || listMove2Data.size() == 0) {
				;
			} else if (bNextLoop) {

				// Counts a finished pass: with count 2 the first finish restarts the group, the
				// second returns false.
				if (loopCount <= ++loopCountExec || listMove2Data.size() == 0) {
					bRet = false;
				} else {
					restoreOrg();
					init();
					bNextLoop = false;
					bRet = true;
				}

			} else {

				boolean bFinish = true;
				int i = listMove2Data.size();

				while (i > 0) {
					MoveData md = listMove2Data.get(--i);
					if (md.next(listMove2Data)) {
						bFinish = false;
					}
				}

				if (bFinish) {
					bNextLoop = true;
				}

				bRet = true;
			}

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}

		return bRet;
	}

}
