/*
 * Runs one volume fade on one sound port. init reads time, buf, volume and zerostop from the
 * parameter map and records the port's current scenario volume and the start time. next is then
 * called repeatedly by SoundMgr's fade thread, about every INTERVAL ms. Each call writes a
 * linearly interpolated volume into SoundMgr.scenarioVolume and returns false once the fade has
 * ended.
 */
package jp.quadavex.cmn.sound;

import java.util.HashMap;

import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * 対象の音量をフェードする処理を実装するクラス
 *
 */
public class FadeData {
	/**
	 * フェード実行インターバル
	 */
	public static final int INTERVAL = 100;

	/**
	 * HashMap
	 */
	HashMap<String, String> hmFade;

	/**
	 * 対象のSound番号
	 */
	int port;

	/**
	 * 開始時間
	 */
	long startTime;

	/**
	 * 変動時間
	 */
	int time;

	/**
	 * 開始ボリューム
	 */
	int startVolume;

	/**
	 * 終端ボリューム
	 */
	int finishVolume;

	/**
	 * フェード前のボリューム
	 */
	int orgVolume;

	/**
	 * 0ボリュームで停止するか
	 */
	boolean bZerostop;

	/**
	 * コンストラクタ
	 * @param hm ハッシュマップ
	 */
	FadeData(HashMap<String, String> hm) {
		this.hmFade = hm;
	}

	/**
	 * 初期化を行います。
	 * @return 成否
	 */
	boolean init() {
		try {
			// Missing keys default to time 0, port 0 and target volume 0. zerostop is true unless
			// its value is exactly "false". A number that fails to parse goes to the catch, and
			// fields parsed before it keep their values.
			time = (hmFade.get("time") == null) ? 0 : Integer.parseInt(hmFade.get("time"));
			port = hmFade.get("buf") == null ? 0 : Integer.parseInt(hmFade.get("buf"));
			finishVolume = hmFade.get("volume") == null ? 0 : Integer.parseInt(hmFade.get("volume"));
			bZerostop
			= hmFade.get("zerostop") == null ? true : !(hmFade.get("zerostop").equals("false"));

			// The fade starts from the port's current scenario volume. orgVolume keeps it so a BGM
			// stopped at zero can be put back to this level. A port outside the array throws, and
			// init returns false.
			orgVolume = startVolume = SoundMgr.scenarioVolume[port];
			startTime = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			Common.putLogWarning("FadeData", e.getMessage() + "\nht=" + hmFade.toString());
		}
		return false;
	}
	
	/**
	 * 次の音量に変更します。
	 * @return true フェード継続／false フェード終了
	 */
	boolean next() {
		try {
			// The product is computed in long because of the millisecond difference. For example,
			// start 100, finish 0, time 1000 ms and 300 ms elapsed give -100*300/1000 = -30, so
			// the next volume is 70. If time is 0 the division throws and next returns false
			// through the catch.
			int incrVolume = (int)((finishVolume - startVolume) * (System.currentTimeMillis() - startTime) / time);
			int nextVolume = startVolume + incrVolume;
			// The fade ends when the value has reached or passed the target in its direction of
			// travel, when there is no change to make, when skip mode is on, or when the port is
			// no longer playing. The volume then snaps to finishVolume.
			if ((nextVolume <= finishVolume && finishVolume < startVolume)
				|| (nextVolume >= finishVolume && finishVolume > startVolume)
				|| finishVolume-startVolume == 0
				|| StepExecuter.isSkipModeNow()
				|| !SoundMgr.isPlay(port)
			) {
				SoundMgr.scenarioVolume[port] = finishVolume;
				// Fading to 0 with zerostop stops the player. For the BGM port the scenario volume
				// is also restored to its pre-fade level, so the next BGM is not silent.
				if (bZerostop && finishVolume == 0) {
					if (SoundMgr.theAudio[port].isPlay())	SoundMgr.theAudio[port].stop();
					if (port == SoundMgr.portNumberBgm) {
						SoundMgr.scenarioVolume[port] = orgVolume;
					}
				}
			} else {
				SoundMgr.scenarioVolume[port] = nextVolume;
				return true;
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		return false;
	}
}
