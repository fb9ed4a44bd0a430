/*
 * Manages the sound ports, video playback and volume fades for the scenario engine through static
 * state. init builds one TheAudio per port. The last index is BGM and the others are SE, with
 * per-port scenario and chara volume multipliers that start at 100. The effective volume is the
 * settings BGM volume, or the chara volume for SE, times the scenario volume / 100. flushVolume
 * pushes it to every playing port. fade queues a FadeData into listFadeRun, and one background
 * thread in fadeRun advances all fades until the list empties. listFadeRun is created only in
 * resetGame, so that must run before fade, isFadeNow or playSound on a busy port. Video calls are
 * passed to one TheVideo.
 */
package jp.quadavex.cmn.sound;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * オーディオを管理するクラスです。
 *
 */
public class SoundMgr {
	/**
	 * 初期ポート数
	 */
	private static final int PORT_COUNT_DEFAULT = 4;

	/**
	 * ポート数
	 */
	private static int portCount = PORT_COUNT_DEFAULT;

	/** 変数省略用true */
	private static final boolean LOOP_TRUE = true;
	/** 変数省略用false */
	private static final boolean LOOP_FALSE = false;
	
	/**
	 * BGMの対象ポート番号
	 */
	public static int portNumberBgm;
	
	/**
	 * Videoオリジナルプレイヤー
	 */
	private static TheVideo theVideo;
	
	/**
	 * Audioオリジナルプレイヤー
	 */
	public static TheAudio[] theAudio;
	
	/**
	 * Scenario音量※${system.bgmvolume}には影響を与えない。
	 * ポート毎の動的な音量の変動を表す配列。
	 */
	public static int[] scenarioVolume;

	/**
	 * Charaボイス音量※${system.bgmvolume}には影響を与えない。
	 * ポート毎の動的な音量の変動を表す配列。
	 * playコマンドでの「vol」引数により操作する。
	 */
	private static int[] charaVolume;

	/**
	 * 実行中のフェードのリスト
	 */
	private static List<FadeData> listFadeRun;
	
	/**
	 * bgmHtPlay（現在再生されているもの）
	 */
	private static HashMap<String, String> htExecParamBgm;

	/**
	 * 現在再生されているVIDEOのパラメータ
	 */
	static HashMap<String, String> htExecParamVideo;

	/**
	 * 再開用に保持するSEのパラメータ
	 */
	private static HashMap<String, String> htReplaySe;

	/**
	 * 初期化し必要なデータを確保します。
	 */
	public static void init() {
		// With the default of 4 ports, index 3 is BGM and indexes 0 to 2 are SE.
		portNumberBgm = portCount - 1;
		theVideo = new TheVideo();
		theAudio = new TheAudio[portCount];
		scenarioVolume = new int[portCount];
		charaVolume = new int[portCount];
		for (int port=0; port < portCount; port++) {
			theAudio[port] = new TheAudio();
			// execType is what onCompletion and fadeRun compare with StepExecuter.waitExecType to
			// resume a script waiting on this port.
			theAudio[port].execType = CD.EXEC_TYPE_SOUND_PORT[port];
			scenarioVolume[port] = 100;
			charaVolume[port] = 100;
		}
	}
	
	/**
	 * 再生中のメディアを停止し、フェードリストを初期化します。
	 */
	public static void resetGame() {

		stopMedia();
		stopSeAll();	//SEの停止
		listFadeRun = new ArrayList<FadeData>();
	}

	/**
	 * ポート数を再設定します。
	 * @param ht
	 * 
	 */
	public static void resetPortCount(HashMap<String, String> ht) throws Exception {
		// The count covers SE ports only and is capped at 10, plus one for BGM. For example, count
		// 15 becomes 10, giving portCount 11 with BGM at index 10. init then replaces every player
		// and resets every volume to 100. Without "count", nothing changes.
		if (ht.get("count") != null) {
			int count = Integer.parseInt(ht.get("count"));
			if (count > 10) {
				count = 10;
			}
			portCount = count + 1;//SE＋BGM
			init();
		}
	}

	/**
	 * ボリューム調整・更新を行います。
	 */
	public static void flushVolume() {
		// Only playing ports are updated. New values reach an idle port when playSound next starts
		// it.
		for (int port=0; port < portCount; port++) {
			if (theAudio[port].isPlay()) {
				if (port == portNumberBgm) {
					theAudio[port].setVolume(bgmVolume());
				} else {
					theAudio[port].setVolume(seVolume(port));
				}
			}
		}
	}
	
	/**
	 * BGMを再生します。
	 * @param ht
	 * 
	 */
	public static void playBgm(HashMap<String, String> ht) throws Exception {
		boolean playSuccess = false;
		// Tries up to three times. A 500 ms sleep on the calling thread follows every failure, the
		// last one included, so a missing file blocks for about 1.5 seconds.
		for (int retry=2; retry>=0; retry--) {
			playSuccess = playSound(portNumberBgm, ht, LOOP_TRUE, bgmVolume());
			if (!playSuccess) {
				SystemClock.sleep(500);
			} else {
				break;
			}
		}
		if (playSuccess) {
			// Only a successful play replaces the stored BGM parameters, so resumebgm keeps using
			// the previous ones after a failure.
			htExecParamBgm = ht;
		}
	}


	/**
	 * サウンドエフェクトを再生します。
	 * @param ht
	 * 
	 */
	public static void playSe(HashMap<String, String> ht) throws Exception {
		int port = bufFromHt(ht);
		int volume;
		if (ht.get("vol") != null) {
			// The "vol" value becomes the port's chara multiplier. For example, vol 50 with
			// scenario volume 80 gives 50*80/100 = 40.
			charaVolume[port] = Integer.parseInt(ht.get("vol"));
		} else {
			charaVolume[port] = 100;
		}
		volume = seVolume(port);
		boolean playSuccess = playSound(port, ht, LOOP_FALSE, volume);
		if (playSuccess) {
			// Only the most recent successful SE call is remembered for replaySe.
			htReplaySe = ht;
		}
	}

	/**
	 * 再開用サウンドエフェクトを再生します。
	 */
	public static void replaySe() {
		try {
			if (htReplaySe != null) {
				int buf = SoundMgr.bufFromHt(htReplaySe);
				// Replays only if that SE's port is idle, so a sound still playing is not
				// restarted.
				if (!SoundMgr.isPlay(buf)) {
					SoundMgr.playSe(htReplaySe);
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * サウンドを再生します。
	 * @param port ポート
	 * @param ht マップ
	 * @param defaultLoop ループ
	 * @param volume ボリューム
	 * @return true 成功／ false 失敗
	 */
	private static boolean playSound(int port, HashMap<String, String> ht, boolean defaultLoop, int volume) throws Exception {
		boolean playSuccess;
		TheAudio audio = theAudio[port];
		try {
			// A busy port is stopped first. Any fade on it then ends on its next tick, because
			// FadeData.next ends when the port is not playing. The loop waits for that, so a BGM
			// zero-stop restore has happened before the volume is read again.
			if (audio.isPlay()) {
				audio.stop();
				String msg = "Duplicate PlaySound.!" +
					"\nbuf=" + port + ", storage=" + ht.get("storage");
				TextMgr.addConsoleBufferSp("SoundMgr", msg);
				while (isFadeNow(port)) {
					SystemClock.sleep(FadeData.INTERVAL);
				}
				// A BGM fade-out restores the level once it ends, so the BGM volume taken before
				// the stop is taken again.
				if (port == portNumberBgm) {
					volume = bgmVolume();
				}
			}
			if (ht.get("storage") != null) {
				String fn = ht.get("storage");
				
				//SE上限超過時、SDに無ければ se_ を使う
				String part = (port == portNumberBgm) ? CD.PARTS_TYPE_BGM : CD.PARTS_TYPE_SE;
				if (part.equals(CD.PARTS_TYPE_SE) && SlotMgr.isSeLimitOver() && !FileUtil.isExistAtSd(Slot.partsFilePathAtSd(fn, part))) {
					part = CD.PARTS_TYPE_SE_SUB;
				}

				String path = Slot.filePath(fn, part);
				// Only the exact strings "true" and "false" override looping. Anything else uses
				// the default, which is true for BGM and false for SE.
				if (ht.get("loop") == null) {
					audio.setLooping(defaultLoop);
				} else if (ht.get("loop").equals("false")) {
					audio.setLooping(LOOP_FALSE);
				} else if (ht.get("loop").equals("true")) {
					audio.setLooping(LOOP_TRUE);
				} else {
					audio.setLooping(defaultLoop);
				}
				audio.partFn = part + "/" + fn;
				audio.setVolume(volume);
				audio.start(path);
				// The parameter map is kept on the player after it starts. SaveData reads it for
				// looping SE, and onCompletion's callers rely on the player's own state.
				audio.hmExecParam = ht;
				playSuccess = true;
			} else {
				// Without "storage", nothing is played and the player is left as it is. For BGM
				// this still triggers playBgm's three retries.
				playSuccess = false;
			}
		} catch (Exception e) {
			// The failure is reported through onCompletion so a script waiting on this port's exec
			// type is restarted rather than left waiting.
			audio.setPlay(false);
			Common.putLogWarning("SoundMgr", "Can't play BGM/SOUND.\n" + ht.get("storage"));
			Common.ePrintStackTrace(e);
			onCompletion(audio, audio.execType);
			playSuccess = false;
		}
		return playSuccess;
	}
	
	/**
	 * VIDEOを再生します。
	 * @param ht マップ
	 * @throws Exception 例外処理
	 */
	public static void playVideo(HashMap<String, String> ht) throws Exception {
		if (ht.get("volume") == null) {
			// Writes the current BGM volume into the caller's map when no volume is given.
			ht.put("volume", Integer.toString(bgmVolume()));
		}
		theVideo.playVideo(ht);
	}

	/**
	 * Videoの再生処理を実行します。
	 */
	public static void playVideoExec() {
		theVideo.playVideoExec();
	}

	/**
	 * Video完了フラグを設定します。
	 */
	public static void finishVideoExec() {
		theVideo.finishVideo();
	}

	/**
	 * GLViewにVideoを渡します。
	 */
	public static void finishVideoGlviewComeonExec() {
		theVideo.glViewComeon();
	}

	/**
	 * GLViewからキーイベントを受け取り 再生を開始します。
	 */
	public static void startVideoExec() {
		theVideo.startVideo();
	}

	/**
	 * すべてのサウンドエフェクトを停止します。
	 */
	public static void stopSeAll() {
		// Stops every port except the last, which is the BGM port.
		for (int i=0; i<portCount - 1; i++) {
			if (theAudio[i].isPlay()) {
				theAudio[i].stop();
			}
		}
	}
	
	/**
	 * BGMとVIDEOを停止します。
	 */
	public static void stopMedia() {
		closeVideo();
		stopBgm();
	}

	/**
	 * BGMを停止します。
	 */
	public static void stopBgm() {
		// Guards against calls before init has created the players.
		if (theAudio != null && theAudio.length != 0) {
			if (theAudio[portNumberBgm].isPlay()) {
				theAudio[portNumberBgm].stop();
			}
		}
	}

	/**
	 * すべてのサウンドを停止します。
	 */
	public static void stopAllSounds() {
		if (theAudio != null && theAudio.length != 0) {
			for (TheAudio audio : theAudio) {
				if (audio != null && audio.isPlay()) {
					audio.stop();
				}
			}
		}
	}

	/**
	 * Videoを閉じます。
	 */
	public static void closeVideo() {
		theVideo.bRemain = false;
		stopVideo();
	}
	/**
	 * Videoを停止します。
	 */
	public static void stopVideo() {
		theVideo.stopVideo();
	}

	/**
	 * サウンドを停止します。
	 * @param ht マップ
	 */
	public static void stopSe(HashMap<String, String> ht) {
		int port = bufFromHt(ht);
		stopSe(port);
	}

	/**
	 * サウンドを停止します。
	 * @param port ポート
	 */
	public static void stopSe(int port) {
		if (isPlay(port)) {
			theAudio[port].stop();
		}
	}

	/**
	 * BGMをフェードアウトします。
	 * @param hm マップ
	 */
	public static void fadeoutbgm(HashMap<String, String> hm) {
		// A missing or "0" time stops the BGM at once without a fade. Otherwise the target is
		// forced to 0 on the BGM port, and zerostop's default of true makes FadeData stop it at
		// the end. The caller's map is modified.
		if (hm.get("time") == null || hm.get("time").equals("0")) {
			stopBgm();
			return;
		}
		hm.put("volume", "0");
		hm.put("buf", Integer.toString(portNumberBgm));
		fade(hm);
	}
	/**
	 * BGMをフェードします。
	 * @param hm マップ
	 */
	public static void fadebgm(HashMap<String, String> hm) {
		// Forcing zerostop to false means a fade down to 0 leaves the BGM playing silently.
		hm.put("zerostop", "false");
		hm.put("buf", Integer.toString(portNumberBgm));
		fade(hm);
	}
	/**
	 * 音量をフェードさせます。
	 * @param hm マップ
	 */
	public static void fade(HashMap<String, String> hm) {
		FadeData fd = new FadeData(hm);
		// The init result is not checked. A map that fails to parse can still reach the branches
		// below with whatever fields were set.
		fd.init();
		// A zero time sets the volume directly through bgmopt or seopt. seopt maps the port with
		// bufFromHt, which clamps out-of-range ports to 0.
		if (fd.time == 0) {//時間0なら即座に音量を設定する
			if (fd.port == portNumberBgm) {
				bgmopt(hm);
			} else {
				seopt(hm);
			}
		} else if (isPlay(fd.port)) {
			// The fade map replaces the stored BGM parameters and inherits their storage, so
			// resumebgm can replay the same file after, for example, a fade-out.
			if (fd.port == portNumberBgm && htExecParamBgm!= null) {
				if (htExecParamBgm.get("storage") != null) {
					hm.put("storage", htExecParamBgm.get("storage")); //再開用にstorageを引き継ぐ
				}
				htExecParamBgm = hm;
			}
			synchronized (listFadeRun) {
				listFadeRun.add(fd);
				// A thread is started only when this fade is the only entry. Otherwise the thread
				// already running picks it up on its next tick.
				if (listFadeRun.size() <= 1) {
					new Thread(new Runnable(){
						public void run() {
							fadeRun();
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * フェードを開始更新します。
	 */
	private static void fadeRun() {
		try {
			while (listFadeRun.size() > 0) {
				synchronized (listFadeRun) {
					// Walks from the end so removing a finished fade does not skip the entries
					// before it.
					int i = listFadeRun.size();
					while (i > 0) {
						FadeData fd = listFadeRun.get(--i);
						if (!fd.next()) {
							if (listFadeRun.contains(fd))
								listFadeRun.remove(fd);
							// When a fade ends on a port whose exec type the script is waiting
							// for, the script is restarted.
							if (StepExecuter.waitExecType
							== theAudio[fd.port].execType) {
								StepExecuter.restartThread();
							}
						}
					}
					// Applies all the scenario volumes changed this tick in one pass.
					SoundMgr.flushVolume();
					// Returns while holding the lock once the list is empty, so a later fade()
					// starts a new thread.
					if (listFadeRun.size() < 1)
						return;
				}
				SystemClock.sleep(FadeData.INTERVAL);
			}
		} catch (Exception e) {
			// On any exception all pending fades are dropped, so their ports keep whatever volume
			// they had reached.
			listFadeRun.clear();
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * 指定ポートがフェード中かどうか。
	 * @param port ポート
	 * @return boolean
	 */
	public static boolean isFadeNow(int port) {
		boolean rtn = false;
		synchronized (listFadeRun) {
			for (FadeData fade : listFadeRun) {
				if (fade.port == port) {
					rtn = true;
					break;
				}
			}
		}
		return rtn;
	}

	/**
	 * 音声が再生されているかどうか。
	 * @param port ポート
	 * @return 結果
	 */
	public static boolean isPlay(int port) {
		return theAudio[port].isPlay();
	}

	/**
	 * 映像が再生されているかどうか。
	 * @return 結果
	 */
	public static boolean isPlayVideo() {
		return theVideo.isPlaying();
	}
	
	/**
	 * 停止中のBGMを再開させます。
	 */
	public static void resumebgm() {
		try {
			// Replays the stored BGM parameters only when the BGM port is silent.
			if (htExecParamBgm != null && !isPlay(portNumberBgm)) //停止中で存在するなら、
				playBgm(htExecParamBgm);                        //データを使い回す
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * BGM音量を設定します。
	 * @param ht マップ
	 */
	public static void bgmopt(HashMap<String, String> ht) {
		if (ht.get("volume") != null) {
			int volume = Integer.parseInt(ht.get("volume"));
			scenarioVolume[portNumberBgm] = volume;
			flushVolume();
		}
	}
	/**
	 * SE音量を設定します。
	 * @param ht マップ
	 */
	public static void seopt(HashMap<String, String> ht) {
		if (ht.get("volume") != null) {
			int port = bufFromHt(ht);
			int volume = Integer.parseInt(ht.get("volume"));
			scenarioVolume[port] = volume;
			flushVolume();
		}
	}

	/**
	 * パラメータのbufからポート番号を取得します。
	 * @param ht マップ
	 * @return 結果
	 */
	public static int bufFromHt(HashMap<String, String> ht) {
		int port = 0;
		if (ht.get("buf") != null) {
			port = Integer.parseInt(ht.get("buf"));
			// Valid SE ports are 0 to portCount-2. Anything higher, including the BGM port, falls
			// back to 0. For example, with 4 ports, buf "3" maps to 0. A negative value is not
			// clamped, and a non-number throws.
			if (port > portCount - 2) {
				port = 0;
			}
		}
		return port;
	}

	/**
	 * BGMのボリュームを取得します。
	 */
	private static int bgmVolume() {
		// Integer arithmetic truncates. For example, a setting of 80 and a scenario volume of 50
		// give 80*50/100 = 40.
		return SettingMgr.getBgmVolume() * scenarioVolume[portNumberBgm] / 100;
	}
	/**
	 * SEのボリュームを取得します。
	 * @param port ポート番号
	 */
	private static int seVolume(int port) {
		// The settings volume is not part of this result. An SE is scaled only by its chara and
		// scenario multipliers.
		return charaVolume[port] * scenarioVolume[port] / 100;
	}

	/**
	 * 再生された音源のobj化されたデータを更新します。
	 * @param audio OnCompletionListener
	 * @param execType Exec Type
	 */
	public static void onCompletion(MediaPlayer.OnCompletionListener audio, int execType) {
		TextMgr.addConsoleBufferSp("SoundMgr", "onCompletion()" + audio + ", execType=" + execType);
		// Resumes a script waiting on this player's exec type before anything else.
		if (StepExecuter.waitExecType == execType) {
			StepExecuter.restartThread();
		}
		if (audio instanceof TheAudio) {
			TheAudio au = (TheAudio)audio;
			try {
				for (String key: au.listPlayedAudio) {
					au.patch(key);
				}
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
			}
			// The list is cleared even if a patch call threw, so each played key is handled at
			// most once.
			au.listPlayedAudio.clear();
		}
	}

	/**
	 * 現在再生されているBGM情報の取得
	 */
	public static HashMap<String, String> getHtExecParamBgm() {
		return htExecParamBgm;
	}

	/**
	 * 現在再生されているVIDEO情報の取得
	 */
	public static HashMap<String, String> getHtExecParamVideo() {
		return htExecParamVideo;
	}

	/**
	 * Videoに渡します。
	 */
	public static void setVideoView(VideoView videoView) {
		theVideo.setVideo(videoView);
	}
}
