/*
 * Turns gesture callbacks into changes of StepExecuter state. These cover click-wait release, auto
 * and skip modes, quick save, hiding the message window and stopping sound or effects. While a
 * selection is pending (WAIT_SELECT), touches go to SelectMgr instead and taps or flings do
 * nothing. Long press starts skipping and sets bLongClickNow, and the following ACTION_UP undoes
 * it through skipOffLongTouch.
 */
package jp.quadavex.cmn.worker;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;

public class GameMainTouch {

	private static final int FLING_DIRECTION_DOWN = 1;
	private static final int FLING_DIRECTION_LEFT = 3;
	private static final int FLING_DIRECTION_NONE = -1;
	private static final int FLING_DIRECTION_RIGHT = 2;
	private static final int FLING_DIRECTION_UP = 0;

	/**
	 * Reset to NONE by taps and most flings, and set to DOWN after a quick-save fling.
	 */
	private static int keepFlingDirection = FLING_DIRECTION_NONE;


	//■LongClick：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onLongClick(View v) {
		// A long press also releases a pending click wait, so skipping proceeds at once.
		if (StepExecuter.getWaitStatus() != CD.WAIT_SELECT) {
			StepExecuter.bLongClickNow = true;
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
			StepExecuter.breakTimeSkipOn();
			if(StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP){
				StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);
			}

			MessageBroadcastReceiver.makeToast(
					CustomApplication.getStaticContext().getString(RR.getId("string.java_game_main_touch_10"))
					);

		}
	}

	//■onTouch：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onTouch(View v, MotionEvent event) {
		//■action_up
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 長押しによる早送りを解除
			skipOffLongTouch();
			if (StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {

				//■選択肢選択（クリック後）：●●●●●●●●●●●●●●●●●●●●●●●●●
				SelectMgr.onTouch(v, event);

			}
		}
		//■action_move
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {

				//■選択肢選択（クリック後）：●●●●●●●●●●●●●●●●●●●●●●●●●
				SelectMgr.onTouch(v, event);

			}
		}
	}

	/**
	 * Only acts when a long press started the skip, so a plain finger lift leaves a skip turned on
	 * by other means alone.
	 */
	public static void skipOffLongTouch() {
		if (StepExecuter.bLongClickNow) {
			StepExecuter.breakTimeSkipOff();
			StepExecuter.bLongClickNow = false;

			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
		}
	}

	//■onDoubleTap：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onDoubleTap(MotionEvent e) {
		// Double tap only ever turns auto mode off.
		if (StepExecuter.isAutoModeNow()) {
			StepExecuter.autoOnOff();
		}
	}

	//■onSingleTapUp：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onSingleTapUp(MotionEvent e) {
		// Nothing assigns msg here, so the toast at the end is not shown from this method.
		String msg = "";
		StepExecuter.bLongClickNow = false;

		keepFlingDirection = FLING_DIRECTION_NONE;

		// 選択肢の選択待ちの場合は押しても進まない
		if (StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {
			return;
		}

		// 割り込みでTapUpしたときは進まない
		if (InterruptMgr.isTapUpInterrupt(e)) {
			return;
		}

		//	表示中のToastを消去する
		MessageBroadcastReceiver.toastCancel();

		if (GS.bHideTextNow) {
			TextMgr.restoreMessageWindow();
		}

		if (StepExecuter.isAutoModeNow()) {
			StepExecuter.autoOnOff();
		}

		StepExecuter.bCanIStopWait = true;

		if (GS.bModeDebug) {
			StepExecuter.bStepByStepNext = true;
			StepExecuter.bConsoleStepNext = !StepExecuter.bConsoleStepNext;
		}

		// One tap either finishes the text still being typed or, when text is done and a click is
		// awaited, releases the wait. It does not do both.
		if (TextMgr.getInstance().isWorking()) {
			TextMgr.getInstance().skipText();
		} else {
			if(StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP){
				clickCancel();
			}
		}

		if (StepExecuter.bCanIStopSe) {
			SoundMgr.stopSe(StepExecuter.wsBuf);
			StepExecuter.bCanIStopSe = false;
		}

		if (StepExecuter.bCanISkipFadeBgm) {
			SoundMgr.stopBgm();
			StepExecuter.bCanISkipFadeBgm = false;
		}

		if (StepExecuter.bCanIStopVideo) {
			SoundMgr.stopVideo();
			StepExecuter.bCanIStopVideo = false;
		}

		// 演出待ちを中断する
		if (StepExecuter.bCanISkipMedia) {
			StepExecuter.bCanISkipMedia = false;
			if (StepExecuter.waitExecType == CD.EXEC_TYPE_TRANSITION) {
				StepExecuter.execStoptrans(StepExecuter.waitTransLayer.equals("") ?
						"[]" : "[stoptrans layer=" + StepExecuter.waitTransLayer + "]");
			} else if (StepExecuter.waitExecType == CD.EXEC_TYPE_MOVE) {
				StepExecuter.execStopmove(StepExecuter.waitMoveName.equals("") ?
						"[]" : "[stopmove name=" + StepExecuter.waitMoveName + "]");
			} else if (StepExecuter.waitExecType == CD.EXEC_TYPE_ZOOM) {
				StepExecuter.execStopzoom(null);
			} else if (StepExecuter.waitExecType == CD.EXEC_TYPE_QUAKE) {
				StepExecuter.execStopquake(null);
			} else if (StepExecuter.waitExecType == CD.EXEC_TYPE_ANIM) {
				StepExecuter.execAnimstop(null);
			} else if (StepExecuter.waitExecType == CD.EXEC_TYPE_MOVE2) {
				StepExecuter.execStopmove2(StepExecuter.waitMove2Name.equals("") ?
						"[]" : "[stopmove2 name=" + StepExecuter.waitMove2Name + "]");
			}
		}

		if (!msg.equals("")) {
			MessageBroadcastReceiver.makeToast(msg, Toast.LENGTH_SHORT);
		}
	}

	public static void clickCancel() {
		// Text not yet finished moves to WAIT_GO_CONTINUE so it completes first. Otherwise the
		// wait is cleared.
		if (!TextMgr.getInstance().isFinish()) {
			// クリック待ち中でも、テキストを完了していないときはテキストを完了させる
			StepExecuter.setWaitStatus(CD.WAIT_GO_CONTINUE);
		} else {
			StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);
		}
		Graphicer.getInstance().bShowWaitClick = false;
	}

	//■onDown：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onDown(MotionEvent e) {
		if (StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {
			SelectMgr.onDown(e);
		} else {
			//バイブレーション
			Common.vibration();

			// スキップ中に画面を触ったらスキップの進行を止める
			if (StepExecuter.isSkipModeNow()) {
				StepExecuter.breakTimeSkipOff();
			}
		}
	}

	//■onFling：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void onFling(
			MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Android can report a fling without a start event. It is ignored here.
		if (e1 == null) {
			return;
		}

		String msg = "";

		int startX = (int)e1.getX();
		int startY = (int)e1.getY();
		// 左端で右フリックされたらオプションを表示
		// 下端で上フリックされたらオプションを表示
		if ((Math.abs(velocityX) > Math.abs(velocityY) && velocityX > 0
				&& startX < (GS.metrics.widthPixels * 0.05)
				|| Math.abs(velocityX) < Math.abs(velocityY) && velocityY < 0
				&& startY > (GS.metrics.heightPixels * 0.95)) ) {
			MessageBroadcastReceiver.getInstance().getGameMainInterface().openOptionsMenu();
			return;
		}


		if (StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {
			// 選択中はフリック不可
			return;
		}

		MessageBroadcastReceiver.toastCancel();

		// 左右調査
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			// テキストを消してるときはスキップもオートも不可
			if (GS.bHideTextNow) {
				return;
			}
			// 右フリック時、オートモードにする。
			if (velocityX > 0) {
				StepExecuter.autoOnOff();

				keepFlingDirection = FLING_DIRECTION_NONE;
			}
			// 左フリック時、スキップモードにする。
			else {
				// 非スキップモードの時だけ発動する
				if (!StepExecuter.isSkipModeNow()) {
					StepExecuter.breakTimeSkipOn();

					keepFlingDirection = FLING_DIRECTION_NONE;
				} else {
					keepFlingDirection = FLING_DIRECTION_NONE;
				}
			}
		}
		// 上下調査
		else {
			// 下フリックならクイックセーブ
			if (velocityY > 0) {
				// クイックセーブ
				quickSave();

				keepFlingDirection = FLING_DIRECTION_DOWN;

			//	デバッグモード時は現在のスロット情報を表示
				if (GS.bModeDebug) {
					msg = "【DEBUG】\n" + SlotMgr.getCurrentSlot().getParamT2();
				}
			}
			// 上フリックならオプションメニュー（メッセージ非表示中は台詞を再表示）
			else {
				if (GS.bHideTextNow) {
					TextMgr.restoreMessageWindow();

					keepFlingDirection = FLING_DIRECTION_NONE;
				} else {
					if (GS.ma != null) {
						GS.ma.openOptionsMenu();
					}
				}
			}
		}

		if (!msg.equals("")) {
			MessageBroadcastReceiver.makeToast(msg, Toast.LENGTH_SHORT);
		}
	}

	//■クイックセーブ：●●●●●●●●●●●●●●●●●●●●●●●●●
	private static void quickSave() {
		StepExecuter.breakTimeQuickSave();

		// 表示中のテキストを完了させる
		TextMgr.getInstance().skipText();
	}

	//■hideText：●●●●●●●●●●●●●●●●●●●●●●●●●
	public static void hideText() {
		// テキストを一時的に消す
		if (!GS.bHideTextNow) {
			if (StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP) {
				TextMgr tm = TextMgr.getInstance();
				boolean bVisible = false;
				for (int i = 0; i < tm.getNTextLayer(); i++) {
					if (tm.getFaceTexts()[i].isBVisible()) {
						bVisible = true;
						break;
					}
				}
				if (bVisible) {
					TextMgr.getInstance().skipText();
					GS.bHideTextNow = true;
					StepExecuter.breakTimeHideText();
					StepExecuter.restartThread();
				}
			}
		}
	}

}
