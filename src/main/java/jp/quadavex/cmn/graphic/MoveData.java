/*
 * Animates one MagImage or MagText target through a path of keyframes by linear interpolation of
 * position, opacity, zoom and rotation. init reads the option map, wraps the target in a
 * MoveObject and records its starting values. next is then called once per step and runs a small
 * state machine: wait out the delay and start a loop, load the next keyframe with nextPath, then
 * step toward it with nextMove until it is reached. After the last keyframe the loop repeats until
 * its count is used up, and next then returns false.
 */
package jp.quadavex.cmn.graphic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import jp.quadavex.cmn.util.Common;

public class MoveData implements Serializable {

	//
	private static final long serialVersionUID = 1L;
	//
	boolean bNextLoop, bNextPath, bWithback;
	boolean bReset, bNorestore;
	String path, layerName;
	String[] pathAry;
	int delay, delayCount;
	int loopCount, loopCountExec;
	int moveCount, moveCountExec;
	int pathCountExec;
	MoveObject mo;
	//
	String moveName;
	//
	int orgX, orgY, orgOpa, orgZoom, orgZoomh, orgZoomv, orgRotate;
	/**
	 * Start values of the current keyframe segment, taken in nextPath.
	 */
	Integer fromX, fromY, fromOpa, fromZoom, fromZoomh, fromZoomv,
			fromRotate;
	/**
	 * Keyframe targets; null means the property is left untouched for this segment.
	 */
	Integer toX, toY, toOpa, toZoom, toZoomh, toZoomv, toRotate;
	/**
	 * Per-step increments, (to - from) / moveCount.
	 */
	Float moveX, moveY, moveOpa, moveZoom, moveZoomh,
			moveZoomv, moveRotate;
	HashMap<String, String> hmMove;

	/**
	 *
	 */
	MoveData(HashMap<String, String> hm) {
		hmMove = hm;
	}

	/**
	 *
	 */
	boolean init() {
		return init(-1);
	}

	/**
	 * A count of 0 or more replaces the map's count when computing moveCount; init() passes -1 so
	 * the map's own count is used. Returns false when there is no target or an option fails to
	 * parse.
	 */
	boolean init(int count) {

		boolean bRet = true;

		try {

			mo = createMoveObject(hmMove);
			if (mo.target == null) {
				bRet = false; // 対象がない
			} else {

				path = hmMove.get("path");
				delay = hmMove.get("delay") == null ? 0 : Integer.parseInt(hmMove
						.get("delay"));

				bWithback = hmMove.get("withback") == null ? false : hmMove.get(
						"withback").equals("true");
				// reset is true unless the value is exactly "false"; withback and norestore need
				// exactly "true".
				bReset = hmMove.get("reset") == null ? true : hmMove.get(
						"reset").equals("false") ? false : true;

				bNorestore = hmMove.get("norestore") == null ? false : hmMove
						.get("norestore").equals("true");
				moveName = hmMove.get("name") == null ? Double.toString(Math
						.random()) : hmMove.get("name");
				loopCount = hmMove.get("count") == null ? 1 : Integer.parseInt(hmMove
						.get("count"));
				moveCount = ImageMover.calcTransCount(hmMove.get("time"),
						ImageMover.timeMgrMove, count < 0 ? loopCount : count);
				// delayCount stays 0 without a delay, so the first nextLoop call starts the loop
				// at once.
				delayCount = delay == 0 ? 0 : ImageMover.calcTransCount(hmMove
						.get("delay"), ImageMover.timeMgrMove);
				// Keyframes are read from index 1 upward; index 0 is never used, which is why
				// pathCountExec starts at 1.
				pathAry = Common.splitToStringAry(path, "\\(");

				// Starting with bNextLoop set sends the first next call through nextLoop, which
				// handles the delay.
				bNextLoop = true;
				bNextPath = true;
				loopCountExec = 0;
				pathCountExec = 1;

				layerName = mo.getLayerName();
				keepOrg();
			}

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			Common.putLogWarning("MoveData", e.getMessage() + "\nht="
					+ hmMove.toString());
			return false;
		}

		return bRet;
	}

	/**
	 *
	 */
	void keepOrg() {

		orgX = mo.getPosX();
		orgY = mo.getPosY();
		orgOpa = mo.getOpacity();
		orgZoom = mo.getZoom();
		orgZoomh = mo.getZoomh();
		orgZoomv = mo.getZoomv();
		orgRotate = mo.getRotate();
	}

	/**
	 * Only properties the current segment animates are put back, and none at all when norestore is
	 * set.
	 */
	void restoreOrg() {

		if (!bNorestore) {
			if (toX != null) {
				mo.setPosX(orgX);
			}
			if (toY != null) {
				mo.setPosY(orgY);
			}
			if (toOpa != null) {
				mo.setOpacity(orgOpa);
			}
			if (toZoom != null) {
				mo.setZoom(orgZoom);
			}
			if (toZoomh != null) {
				mo.setZoomh(orgZoomh);
			}
			if (toZoomv != null) {
				mo.setZoomv(orgZoomv);
			}
			if (toRotate != null) {
				mo.setRotate(orgRotate);
			}
		}
	}

	/**
	 * moveCount 0 makes the next nextMove write the targets directly, and loopCount 0 ends the
	 * move at its next loop boundary. Clearing bNextLoop while a delay is still pending skips the
	 * rest of the wait.
	 */
	void stop() {
		if (delayCount > 0) {
			bNextLoop = false;
		}
		loopCount = 0;
		delayCount = 0;
		delay = 0;
		moveCount = 0; // 強制終了
	}

	/**
	 *
	 */
	boolean next(List<MoveData> listMd) {

		boolean bRet = false;

		try {

			if (layerName != null && !layerName.equals(mo.getLayerName())
					|| mo.getName().equals("") && !ImageMover.isTransNow()
					|| !mo.isVisible() && !ImageMover.isTransNow()) {
				listMd.remove(this);
			} else {
				//
				if (mo.target instanceof MagText) {
					ImageMover.bMoveMessageNow = true;
				}
				//
				if (bNextLoop) {
					if (loopCount > loopCountExec) {
						nextLoop();
						bRet = true;
					} else {
						bRet = false;
					}
				} else {

					// After the last keyframe it resets the path index and returns true without
					// moving, so the loop check happens on the following call.
					if (bNextPath) {
						bNextPath = false;
						if (pathAry.length > pathCountExec) {
							nextPath();
							pathCountExec++;
						} else {
							pathCountExec = 1;
							bNextLoop = true;
							return true;
						}
					}

					// Incremented before nextMove, so the first step after a keyframe is already
					// one increment from the start.
					moveCountExec++;
					nextMove();

					ImageMover.copyToShadowMoveElement(bWithback, this);
					bRet = true;
				}
			}

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}

		return bRet;
	}

	/**
	 *
	 */
	private void nextLoop() {

		// Post-decrement: with delayCount 3, three calls only refresh the originals and the fourth
		// starts the loop. That leaves delayCount at -1, so later loops start without delay.
		if (delayCount-- > 0) {
			keepOrg(); // ディレイ中はオリジナルデータを更新
		} else {
			restoreOrg(); // 復元
			loopCountExec++;
			bNextLoop = false;
			pathCountExec = 1;
			bNextPath = true;
		}
	}

	/**
	 *
	 */
	void nextPath() {

		// Turns a keyframe such as "100 200 255)" into fields by making spaces commas and dropping
		// ")". Slots are x, y, opacity, zoom, zoomh, zoomv, rotate; the first three are read
		// without a length check.
		String[] nextPosAry = Common.splitToStringAry(Common.replaceString(
				pathAry[pathCountExec].replace(' ', ','), ")", ""), ",");

		if (!nextPosAry[0].trim().equals("")) {
			// An add or sub prefix makes x relative to the current position: current 100 and
			// "add50" give 150.
			if (nextPosAry[0].trim().indexOf("add") == 0) {
				toX = Integer.valueOf(mo.getPosX()
						+ Integer.parseInt(nextPosAry[0].trim().substring(3)));
			} else if (nextPosAry[0].trim().indexOf("sub") == 0) {
				toX = Integer.valueOf(mo.getPosX()
						- Integer.parseInt(nextPosAry[0].trim().substring(3)));
			} else if (mo.target instanceof MagImage) {
				// For images Graphicer.posX may resolve the slot itself; -999 from it means
				// falling back to a plain number.
				toX = Graphicer.posX((MagImage) mo.target, nextPosAry[0]);
				if (toX == -999) {
					toX = Integer.parseInt(nextPosAry[0]);
				}
			} else {
				toX = Integer.parseInt(nextPosAry[0]);
			}
		} else {
			toX = bReset ? mo.getPosX() : null;
		}
		if (!nextPosAry[1].trim().equals("")) {
			if (nextPosAry[1].trim().indexOf("add") == 0) {
				toY = Integer.valueOf(mo.getPosY()
						+ Integer.parseInt(nextPosAry[1].trim().substring(3)));
			} else if (nextPosAry[1].trim().indexOf("sub") == 0) {
				toY = Integer.valueOf(mo.getPosY()
						- Integer.parseInt(nextPosAry[1].trim().substring(3)));
			} else {
				toY = Integer.parseInt(nextPosAry[1]);
			}
		} else {
			toY = bReset ? mo.getPosY() : null;
		}
		if (!nextPosAry[2].trim().equals("")) {
			toOpa = Integer.parseInt(nextPosAry[2]);
		} else {
			toOpa = bReset ? mo.getOpacity() : null;
		}
		if (nextPosAry.length > 3 && !nextPosAry[3].trim().equals("")) {
			toZoom = Integer.parseInt(nextPosAry[3]);
		} else {
			toZoom = bReset ? mo.getZoom() : null;
		}
		if (nextPosAry.length > 4 && !nextPosAry[4].trim().equals("")) {
			toZoomh = Integer.parseInt(nextPosAry[4]);
		} else {
			toZoomh = bReset ? mo.getZoomh() : null;
		}
		if (nextPosAry.length > 5 && !nextPosAry[5].trim().equals("")) {
			toZoomv = Integer.parseInt(nextPosAry[5]);
		} else {
			toZoomv = bReset ? mo.getZoomv() : null;
		}

		if (nextPosAry.length > 6 && !nextPosAry[6].trim().equals("")) {
			if (nextPosAry[6].trim().indexOf("add") == 0) {
				toRotate = Integer.valueOf(mo.getRotate()
						+ Integer.parseInt(nextPosAry[6].trim().substring(3)));
			} else if (nextPosAry[6].trim().indexOf("sub") == 0) {
				toRotate = Integer.valueOf(mo.getRotate()
						- Integer.parseInt(nextPosAry[6].trim().substring(3)));
			} else {
				toRotate = Integer.parseInt(nextPosAry[6]);
			}
		} else {
			toRotate = bReset ? mo.getRotate() : null;
		}

		fromX = mo.getPosX();
		fromY = mo.getPosY();
		fromOpa = mo.getOpacity();
		fromZoom = mo.getZoom();
		fromZoomh = mo.getZoomh();
		fromZoomv = mo.getZoomv();
		fromRotate = mo.getRotate();

		// Dividing by moveCount spreads the change evenly: from 100 to 150 over 10 steps gives 5.0
		// per step.
		moveCountExec = 0;
		moveX = toX != null ? (float) (toX - fromX) / (float) moveCount : null;
		moveY = toY != null ? (float) (toY - fromY) / (float) moveCount : null;
		moveOpa = toOpa != null ? (float) (toOpa - fromOpa) / (float) moveCount
				: null;
		//
		moveZoom = toZoom != null ? (float) (toZoom - fromZoom)
				/ (float) moveCount : null;
		moveZoomh = toZoomh != null ? (float) (toZoomh - fromZoomh)
				/ (float) moveCount : null;
		moveZoomv = toZoomv != null ? (float) (toZoomv - fromZoomv)
				/ (float) moveCount : null;
		moveRotate = toRotate != null ? (float) (toRotate - fromRotate)
				/ (float) moveCount : null;
	}

	/**
	 *
	 */
	void nextMove() {

		// Steps 1 to moveCount-1 interpolate and truncate to int. At step moveCount the exact
		// target is written and the next keyframe is requested. With from 100, step 5.0 and
		// moveCount 10 this gives 105 to 145, then 150.
		if (moveCount > moveCountExec) {
			if (toX != null) {
				mo.setPosX((int) (fromX + moveX * moveCountExec));
			}
			if (toY != null) {
				mo.setPosY((int) (fromY + moveY * moveCountExec));
			}
			if (toOpa != null) {
				mo.setOpacity((int) (fromOpa + moveOpa * moveCountExec));
			}
			if (toZoom != null) {
				mo.setZoom((int) (fromZoom + moveZoom * moveCountExec));
			}
			if (toZoomh != null) {
				mo.setZoomh((int) (fromZoomh + moveZoomh * moveCountExec));
			}
			if (toZoomv != null) {
				mo.setZoomv((int) (fromZoomv + moveZoomv * moveCountExec));
			}
			if (toRotate != null) {
				mo.setRotate((int) (fromRotate + moveRotate * moveCountExec));
			}
		} else {
			bNextPath = true;
			if (toX != null) {
				mo.setPosX(toX);
			}
			if (toY != null) {
				mo.setPosY(toY);
			}
			if (toOpa != null) {
				mo.setOpacity(toOpa);
			}
			if (toZoom != null) {
				mo.setZoom(toZoom);
			}
			if (toZoomh != null) {
				mo.setZoomh(toZoomh);
			}
			if (toZoomv != null) {
				mo.setZoomv(toZoomv);
			}
			if (toRotate != null) {
				mo.setRotate(toRotate);
			}
		}
	}

	/**
	 *
	 */
	MoveObject createMoveObject(HashMap<String, String> hm) throws Exception {

		MoveObject mo = new MoveObject();

		// A layer such as "message0" picks the face text at the index in its eighth character; any
		// other layer is looked up as an image. A map without a layer throws, and init reports
		// that as false.
		if (hm.get("layer").indexOf("message") == 0) {
			int msglay = Integer.parseInt(hm.get("layer").substring(7, 8));
			mo.target = TextMgr.getInstance().getFaceTexts()[msglay];
		} else {
			mo.target = Graphicer.getInstance().magImageFromHt(hm, true, true);
		}

		return mo;
	}

	/**
	 * Gives MagImage and MagText one set of getters and setters. Text targets support only
	 * position and background opacity; for them zoom reads 100, rotate reads 0 and the other
	 * setters do nothing. A target of neither type reads as 0, empty or invisible.
	 */
	class MoveObject implements Serializable {

		//
		private static final long serialVersionUID = 1L;
		//
		public Object target;

		public boolean isVisible() {
			return target instanceof MagImage ? ((MagImage) target).bVisible
					: target instanceof MagText ? ((MagText) target).bVisible
							: false;
		}

		/**
		 * Text targets report "messages" plus their layer for both name and layer name.
		 */
		public String getName() {
			return target instanceof MagImage ? ((MagImage) target).name
					: target instanceof MagText ? "messages"
							+ ((MagText) target).layer : "";
		}

		public String getLayerName() {
			return target instanceof MagImage ? ((MagImage) target).layerName
					: target instanceof MagText ? "messages"
							+ ((MagText) target).layer : "";
		}

		public void setLayerName(String layerName) {
			if (target instanceof MagImage) {
				((MagImage) target).layerName = layerName;
			}
		}

		public int getPosX() {
			return target instanceof MagImage ? ((MagImage) target).posX
					: target instanceof MagText ? ((MagText) target).posX : 0;
		}

		public void setPosX(int posX) {
			if (target instanceof MagImage) {
				((MagImage) target).posX = posX;
			} else if (target instanceof MagText) {
				((MagText) target).posX = posX;
			}
		}

		public int getPosY() {
			return target instanceof MagImage ? ((MagImage) target).posY
					: target instanceof MagText ? ((MagText) target).posY : 0;
		}

		public void setPosY(int posY) {
			if (target instanceof MagImage) {
				((MagImage) target).posY = posY;
			} else if (target instanceof MagText) {
				((MagText) target).posY = posY;
			}
		}

		public int getOpacity() {
			return target instanceof MagImage ? ((MagImage) target).opacity
					: target instanceof MagText ? ((MagText) target).opacityBack
							: 0;
		}

		/**
		 * For a text target the new opacity is stored, then paintBackImageSetting is called.
		 */
		public void setOpacity(int opacity) {
			if (target instanceof MagImage) {
				((MagImage) target).opacity = opacity;
			} else if (target instanceof MagText) {
				((MagText) target).opacityBack = opacity;
				((MagText) target).paintBackImageSetting();
			}
		}

		public int getZoom() {
			return target instanceof MagImage ? ((MagImage) target).zoom : 100;
		}

		public void setZoom(int zoom) {
			if (target instanceof MagImage) {
				((MagImage) target).zoom = zoom;
			}
		}

		public int getZoomh() {
			return target instanceof MagImage ? ((MagImage) target).zoomh
					: 100;
		}

		public void setZoomh(int zoomh) {
			if (target instanceof MagImage) {
				((MagImage) target).zoomh = zoomh;
			}
		}

		public int getZoomv() {
			return target instanceof MagImage ? ((MagImage) target).zoomv
					: 100;
		}

		public void setZoomv(int zoomv) {
			if (target instanceof MagImage) {
				((MagImage) target).zoomv = zoomv;
			}
		}

		public int getRotate() {
			return target instanceof MagImage ? ((MagImage) target).rotate : 0;
		}

		public void setRotate(int rotate) {
			if (target instanceof MagImage) {
				((MagImage) target).rotate = rotate;
			}
		}
	}
}
