/*
 * Manages numbered save slots for the game. It snapshots the running state into SaveData objects
 * and writes each one to storage with a per-slot summary string and a thumbnail. It restores them
 * later on a dedicated load thread. A shared static array of summary strings is the record of
 * which slots hold data: index 0 is the autosave, 1 to 3 are quick saves, 4 to 103 are regular
 * slots, 104 is a special slot and 105 is an in-memory rotation snapshot. Each save to storage
 * rewrites that array and each existence check reads it. Serialized snapshots taken in advance at
 * choices and for autosave are preferred over a fresh snapshot when saving, and all snapshot
 * caches are dropped once load() finishes. A grid dialog lists the slots for saving, loading and
 * deleting, keeping thumbnails in a soft-reference map that is emptied when the dialog closes.
 */
package jp.quadavex.cmn.saveload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DataClearMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.IfMgr;
import jp.quadavex.cmn.mgr.InterruptMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * セーブ、ロード関連クラス的なもの.
 * 
 */
public class SaveLoadMgr {
	/** セーブ用の配列. 既セーブ判定に使う(値xxがnullなら、セーブデータxxは無し). */
	protected static String[] saveDataAry;
	/** セーブ/ロードリストのモード. */
	protected static int modeSaveLoad;
	/** ロードするセーブデータの位置. */
	public static int loadPosition;
	/** 回転の都度復帰用のセーブデーター. */
	public static SaveData cacheForRotate;
	/** セーブ画像用のスクショ. */
	public static Bitmap screenshot;
	/** ロード専用スレッド. */
	private static Thread threadLoad;
	/** ロードのリトライ回数. */
	private static int loadRetryCount;
	/** セーブ画像用キャッシュ. */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	/** セーブ画像が存在しない場合に表示する画像. */
	private static Bitmap noSave;

	/** クイックセーブの数. */
	public static final int QUICK_SAVE_COUNT = 3;
	/** セーブできる総数. */
	public static final int SAVE_COUNT = 104;
	/** セーブ/ロードリストで選択したセーブ位置. */
	private static int savePosition;
	/** 選択肢用のセーブデータキャッシュ. */
	private static byte[] cacheForSelect;
	/** 自動セーブ用のセーブデータキャッシュ. */
	private static byte[] cacheForAuto;
	/** セーブ/ロードリストのダイアログ. */
	private static Dialog dialogSaveLoad;

	/**
	 * Discards the choice, autosave and rotation snapshots, then reloads the slot summaries, so
	 * isAlreadySave afterwards reflects what is on storage.
	 */
	public static void init() {
		clearCache();
		readSavedata();
	}

	/**
	 * セーブデータを全部削除する.
	 * 
	 * @throws Exception エラー
	 */
	public static void clearSavedata() throws Exception {
		// Removes the whole save directory, then re-reads the summary array so isAlreadySave
		// reflects the deletion; if that read throws, readSavedata substitutes an empty array.
		DataClearMgr.deleteFilesFromSd(CD.DN_SAVE_DATA);
		readSavedata();
	}

	/**
	 * セーブデータの各情報を読み込む.
	 */
	private static void readSavedata() {
		try {
			// The stored object is the whole summary array; any failure here is caught below and
			// replaced by an empty array of SAVE_COUNT + 2 = 106 entries, one per slot index 0 to
			// 105, so every slot then reads as unused.
			saveDataAry = (String[]) FileUtil.readObjectFromSd(CD.DN_SAVE_DATA + CD.FN_SAVE_ARY);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			saveDataAry = new String[SAVE_COUNT + 2];
		}
	}

	/**
	 * セーブデータを一つ削除する.
	 * 
	 * @param idx delete savedata idx.
	 */
	private static void deleteSavedata(int idx) {
		// Only the summary entry is cleared and the array rewritten; the slot's SaveData and
		// thumbnail files stay on storage, but isAlreadySave now returns false, so the list shows
		// the slot as empty and load() refuses it. A failed write is only logged.
		saveDataAry[idx] = null;
		try {
			FileUtil.writeObjectToSd(saveDataAry, CD.DN_SAVE_DATA + CD.FN_SAVE_ARY);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * セーブを実行する.
	 * 
	 * @param hm パラメータ.
	 * @throws Exception 例外.
	 */
	public synchronized static void save(HashMap<String, String> hm) throws Exception {
		// A missing "place" parameter does nothing; a value other than "auto" must be an integer
		// or parseInt throws NumberFormatException to the caller.
		String place = hm.get("place");
		if (place != null) {
			// For example place "1" is shifted to slot 4, which the list shows as "#1".
			if (place.equals("auto")) {
				StepExecuter.autoSave(0);
			} else {
				// シナリオから指定されたセーブ位置はクイックセーブ分ずらす
				save(Integer.parseInt(place) + QUICK_SAVE_COUNT);
			}
		}
	}

	/**
	 * セーブを実行する(マネージャの外から呼ぶ用).
	 * 
	 * @param idx セーブスロット位置.
	 * @return セーブ成功したらtrueを返す.
	 */
	public synchronized static boolean save(int idx) {
		// Stays false unless one of the branches below succeeds.
		boolean ret = false;
		// While the game screen is hidden, only slot 104 and the rotation slot 105 may be saved;
		// any other slot returns false at once.
		if (!GameMainActivity.isVisible() && idx != 104 && idx != 105) {
			return false;
		}

		// Nothing is written while a load runs; the one case reported as success is slot 104 while
		// the load is reading slot 104 itself.
		if (isThreadLoadRun()) {
			if (idx == 104 && loadPosition == 104) {
				// ロード中の位置と同じセーブ
				ret = true;
			} else {
				TextMgr.addConsoleBufferSp("SaveLoadMgr", "Not Save. Because now Loading. idx=" + idx);
			}
		} else {
			// A hidden message window is restored before any snapshot below is taken.
			if (GS.bHideTextNow) {
				TextMgr.restoreMessageWindow();
			}

			// キャッシュあればソレを使う（選択肢呼出し時にキャッシュ済み）
			if (isKeepCacheForSelect()) {
				// Source priority: the choice snapshot is used for any slot, the autosave snapshot
				// only for slot 0, and otherwise the current state is captured now.
				ret = saveExec(idx, getCacheForSelect());
			} else if (idx == 0 && isKeepCacheForAuto()) {
				// 0番セーブ（オートセーブ）かつキャッシュ済みならソレを使う
				ret = saveExec(idx, getCacheForAuto());
			} else {
				// まだキャッシュがない、または0番セーブ以外
				SaveData sd = new SaveData();
				sd.createSaveData();
				ret = saveExec(idx, sd);
			}
		}
		return ret;
	}

	/**
	 * セーブを実行する(実処理).
	 * 
	 * @param idx セーブスロット位置.
	 * @param sd セーブデータ.
	 */
	private static boolean saveExec(int idx, SaveData sd) {
		// Any exception in the steps below is logged and turns into false; writes already done by
		// then are not undone.
		try {
			// Slot 105 never reaches storage: the snapshot is only kept in cacheForRotate, which
			// load() and loadExecute() check.
			if (idx == 105) {
				cacheForRotate = sd;
				// 移動中リストをリセットする
				ImageMover.setListMoveRun(new ArrayList<>());
				ImageMover.setListMove2Run(new ArrayList<>());
			} else {
				GameMainActivity.flushCgList();

				// セーブデータ情報 0:セーブ日時, 1:テキスト
				StringBuilder s = new StringBuilder(sd.strSaveDate + CD.DELIM);
				// デバッグモードならデバッグ情報も保存する.
				if (GS.bModeDebug || GS.bModeDebugSp) {
					// Debug mode adds the current UTC date and time and the current slot's
					// getParamT2 value, ending with a newline, ahead of the text.
					s.append("DEBUG:" + Common.fromUtcToYYYYMMDD(Common.todayUTC()) + " "
							+ Common.fromUtcToHHMMSS(Common.todayUTC()) + ", " + SlotMgr.getCurrentSlot().getParamT2() + "\n");
				}
				// At a choice point the summary starts with a fixed resource label; when the first
				// area entry is empty each link is wrapped in two resource strings, otherwise the
				// message text is used with control codes removed.
				if (isKeepCacheForSelect()) {
					s.append(CustomApplication.getStaticContext().getString(RR.getId("string.java_save_load_mgr_10")));
					// 選択肢のエリア指定が無ければ選択肢の文言を並べる
					if (SelectMgr.getVecAreas().size()>0 && SelectMgr.getVecAreas().get(0).equals("")) {
						Enumeration<String> enm = SelectMgr.getVecLinks().elements();
						while (enm.hasMoreElements()) {
							s.append(CustomApplication.getStaticContext().getString(RR.getId("string.java_src_10")) + enm.nextElement() + GS.ma.getString(RR.getId("string.java_src_20")));
						}
					} else {
						s.append(Common.deleteControlCode(sd.textMgr.getTextForSavedata()));
					}
				} else {
					s.append(Common.deleteControlCode(sd.textMgr.getTextForSavedata()));
				}
				// A null summary array is replaced by an empty one of 106 entries before the slot
				// entry is written.
				if (saveDataAry == null) {
					saveDataAry = new String[SAVE_COUNT + 2];
				}
				// The summary is date + CD.DELIM + text; showSaveLoadList splits it on the same
				// delimiter, showing element 0 as the date and element 1 as the text.
				saveDataAry[idx] = s.toString();

				// Thumbnails are written only for slots 1 to 103, under the slot number plus "_",
				// which cacheSetImage reads back; slots 0 and 104 get none. Slots 1 to 3 toast
				// "QuickSave#n"; higher slots toast the user number, e.g. slot 7 gives "#4
				// Saved.", suppressed during auto-run.
				if (idx > 0 && idx < SAVE_COUNT) {
					keepSaveScreen();
					byte[] saveImageTiny = Common.bmp2data(screenshot, Bitmap.CompressFormat.PNG, 80);
					// Without encoded bytes the thumbnail file is skipped, and cacheSetImage later
					// falls back to its placeholder image.
					if (saveImageTiny != null) {
						FileUtil.writeToSd(saveImageTiny, CD.DN_SAVE_DATA + idx + "_");
					}
					// トースト通知
					if (idx > 0 && idx <= QUICK_SAVE_COUNT) {
						MessageBroadcastReceiver.makeToast("QuickSave#" + idx, Toast.LENGTH_SHORT);
					} else if (idx > QUICK_SAVE_COUNT && !DebugMgr.bAutoRun) {
						MessageBroadcastReceiver.makeToast("#" + (idx - QUICK_SAVE_COUNT) + " Saved.", Toast.LENGTH_SHORT);
					}
				} else if (idx == 104) {
					MessageBroadcastReceiver.makeToast(CustomApplication.getStaticContext().getString(RR.getId("string.java_save_load_mgr_20")),
							Toast.LENGTH_SHORT);
				}

				// セーブデータ自体のセーブ
				FileUtil.writeObjectToSd(sd, CD.DN_SAVE_DATA + idx);
				// The snapshot file is written first, then the summary array; only the array entry
				// makes the slot count as saved.
				FileUtil.writeObjectToSd(saveDataAry, CD.DN_SAVE_DATA + CD.FN_SAVE_ARY);
				Graphics.recycleMe(screenshot);
				TextMgr.addConsoleBufferSp("SaveLoadMgr", "Save Success. idx=" + idx);

				// After each successful storage save the autosave snapshot is dropped, so
				// saveAutosave does nothing until keepCacheForAuto runs again.
				cacheForAuto = null;
			}
			return true;
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}

		return false;
	}

	/**
	 * セーブ画像に使う画像を取得する.
	 */
	private static void keepSaveScreen() {
		// The previous screenshot is recycled, then a new one is sought in order: the CG-mode
		// thumbnail of the current background, the "_thum" thumbnail of a visible, non-transparent
		// foreground image, a redrawn screen, and finally the title image.
		Graphics.recycleMe(screenshot);
		try {
			Graphicer g = Graphicer.getInstance();
			// The CG table is keyed by the lower-cased background name; no entry means the
			// foreground images are searched instead.
			CgListMgr.CgItem cgItem = (CgListMgr.CgItem) CgListMgr.getHmCgItem().get(g.getFaceBackImage().name.toLowerCase());

			String f;
			byte[] ba;
			// If a CG item names a thumbnail whose file is absent, the foreground images are not
			// tried; the redraw fallback below covers that case.
			if (cgItem != null && cgItem.thum != null && !cgItem.thum.equals("")) {
				// まずはCGモードのサムネファイル
				f = Slot.partsFilePathAtSd(cgItem.thum, CD.PARTS_TYPE_BG_IMAGE);
				if (FileUtil.isExistAtSd(f)) {
					ba = FileUtil.readFromSd(f);
					screenshot = BitmapFactory.decodeByteArray(ba, 0, ba.length, Graphics.options);
				}
			} else {
				// CGのサムネが無ければ、表示中の前景画像のサムネで代替
				MagImage[] faceForeImages = g.getFaceForeImages();
				// The first foreground image whose thumbnail file exists is used and the loop
				// stops.
				for (MagImage mi : faceForeImages) {
					if (mi.bVisible && mi.opacity != 0) {
						f = Slot.partsFilePathAtSd(mi.name + "_thum", CD.PARTS_TYPE_BG_IMAGE);
						if (FileUtil.isExistAtSd(f)) {
							ba = FileUtil.readFromSd(f);
							screenshot = BitmapFactory.decodeByteArray(ba, 0, ba.length, Graphics.options);
							break;
						}
					}
				}
			}

			// それでも画像が無い場合、画面を描画して取得 → それも無ければタイトル画像
			if (screenshot == null || screenshot.isRecycled()) {
				// The flag is set before showFace(true), and screenshot is checked again after the
				// redraw before falling back to the title image.
				Graphics.bGetScreenshot = true;
				Graphicer.showFace(true);
				if (screenshot == null || screenshot.isRecycled()) {
					screenshot = GS.getTitleImage();
				}
			}

			// Scales the image so its height matches CD.SAVE_IMAGE_HEIGHT, the same height
			// cacheSetImage uses for list thumbnails.
			float ratio = CD.SAVE_IMAGE_HEIGHT / screenshot.getHeight();
			screenshot = Graphics.resizeBitmap(screenshot, ratio);
		} catch (OutOfMemoryError oe) {
			// On OutOfMemoryError screenshot is set to null after requesting garbage collection;
			// other exceptions leave whatever screenshot was reached.
			TextMgr.addConsoleBufferSp("SaveLoadMgr", "OOM has occured!");
			System.gc();
			screenshot = null;
			Common.ePrintStackTrace(oe);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * ロード時の諸処理.
	 * 
	 * @return ロードの結果.
	 */
	private static boolean load() {
		try {
			// Runs before every path, so a failed load still leaves the game state reset.
			GS.resetGame();
			// A scene-list start ignores save data: the scene's storage and target from the
			// launching intent go into f.sceneStorage and f.sceneTarget, and execution jumps to
			// the start scenario label.
			if (GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_SCENE_LIST)) {
				SceneListMgr.modeFromSceneList(true);
				// シーンリストから渡された開始位置を変数に入れる
				Intent intent = GS.ma.getIntent();
				String storage = intent.getExtras().getString("storage");
				String target = intent.getExtras().getString("target");
				VarMgr.htFVar.put("f.sceneStorage", storage);
				VarMgr.htFVar.put("f.sceneTarget", target);
				TextMgr.loadObject();
				Graphicer.getInstance().loadObject();
				StepExecuter.setGotoLabelStorage(CD.START_SCENARIO_FILE);
				StepExecuter.setGotoLabelTarget(CD.START_LABEL);
				return true;
			} else if (loadPosition == -1) {
				// loadPosition -1 starts from the beginning with fresh text and graphics state and
				// reads no file.
				TextMgr.loadObject();
				Graphicer.getInstance().loadObject();
				StepExecuter.setGotoLabelStorage(CD.START_SCENARIO_FILE);
				StepExecuter.setGotoLabelTarget(CD.START_LABEL);
				return true;
			} else {
				SaveData sd;
				// The rotation snapshot takes priority over the slot file; otherwise the slot must
				// be listed in the summary array or load returns false.
				if (cacheForRotate != null) {
					// 回転時に保持したセーブデータを使う
					sd = cacheForRotate;
				} else {
					if (isAlreadySave(loadPosition)) {
						sd = (SaveData) FileUtil.readObjectFromSd(CD.DN_SAVE_DATA + loadPosition);
					} else {
						return false;
					}
				}

				return loadFromSavedata(sd);
			}
		} catch (Exception e) {
			// The finally block clears all snapshot caches on every outcome, but only after
			// loadFromSavedata has returned, which matters because that method reads
			// cacheForRotate to decide whether to download the scenario.
			Common.ePrintStackTrace(e);
		} finally {
			// ロード完了したら不要になるのでcacheClear
			clearCache();
		}
		return false;
	}

	/**
	 * セーブデータからロードする実処理.
	 * 
	 * @param sd セーブデータ.
	 * @return ロード成功したらtrue.
	 * @throws Exception エラー.
	 */
	public static boolean loadFromSavedata(SaveData sd) throws Exception {
		// Restores graphics with its sample size, text, IfMgr, interrupts and image movers when
		// present, the three variable tables, the call stack and the wait status, in that order.
		Graphicer.setInstance(sd.graphicer);
		Graphicer.getInstance().loadObject();
		Graphicer.getInstance().adjustInSampleSize(sd.inSampleSize);
		TextMgr.setInstance(sd.textMgr);
		TextMgr.loadObject();
		IfMgr.setInstance(sd.ifMgr);
		if (sd.hmInterruptData != null) {
			InterruptMgr.setHmInterruptData(sd.hmInterruptData);
		}
		if (sd.listMoveRun != null) {
			ImageMover.setListMoveRun(sd.listMoveRun);
		}
		if (sd.listMove2Run != null) {
			ImageMover.setListMove2Run(sd.listMove2Run);
		}
		VarMgr.htFVar = sd.vars;
		VarMgr.htMpVar = sd.varsMp;
		VarMgr.htFVarListMap = sd.varsListMap;
		StepExecuter.setStackCallReturn(SaveData.toCallRetsStackFrom(sd.callRets));
		StepExecuter.setWaitStatus(sd.waitStatus);

		try {
			// Sound and video resume only while the game screen is visible; a failure here is
			// logged and does not fail the load.
			if (GameMainActivity.isVisible()) {
				if (sd.scenarioVolume != null) {
					SoundMgr.scenarioVolume = sd.scenarioVolume;
				}
				if (sd.htExecParamBgm != null) {
					SoundMgr.playBgm(sd.htExecParamBgm);
				}
				if (sd.htExecParamVideo != null) {
					SoundMgr.playVideo(sd.htExecParamVideo);
				}
				for (int i = 0; sd.listHtExecParamLoopSe != null && i < sd.listHtExecParamLoopSe.size(); i++) {
					SoundMgr.playSe(sd.listHtExecParamLoopSe.get(i));
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}

		// paramT2 holds storage and target separated by a comma; e.g. "scene1,label2" gives
		// storage "scene1" and target "label2".
		String dlStorage = Common.splitToStringAry(sd.paramT2, ",")[0];
		String dlTarget = Common.splitToStringAry(sd.paramT2, ",")[1];
		StepExecuter.setGotoLabelStorage(dlStorage);
		StepExecuter.setGotoLabelTarget(dlTarget);

		SlotMgr.passedParamT2 = sd.paramT2;
		// A rotation restore reuses the scenario already in memory; a real load sets the download
		// target, starts the slot's download and blocks until it ends.
		if (cacheForRotate == null) {
			SlotMgr.setDlStorage(dlStorage);
			SlotMgr.setDlTarget(dlTarget);
			SlotMgr.getCurrentSlot().setPointer(sd.pointer);
			SlotMgr.getCurrentSlot().setPointerInterrupt(sd.pointerInterrupt);
			SlotMgr.getCurrentSlot().setVecScenarioInterrupt(sd.vecScenarioForWait);
			SlotMgr.getCurrentSlot().dlStart();
			// DL完了待ち
			SlotMgr.threaDlRundJoin();
			// Status 4 is the only status accepted after the download; any other fails the load if
			// the app is stopping or the screen is hidden, and otherwise retries.
			if (4 != SlotMgr.getCurrentSlot().status) {
				if (GS.bStopApplication) {
					return false;
				}
				if (!GameMainActivity.isVisible()) {
					return false;// ロード失敗と同じ扱い
				}
				// 3回までリトライする
				if (loadRetryCount++ < 3) {
					SystemClock.sleep(3 * 1000);
					return load();
				} else {
					return false;
				}
			}
		}

		// Pointers are set again on both paths, so a rotation restore, which skips the block
		// above, still receives them.
		SlotMgr.getCurrentSlot().setPointer(sd.pointer);
		SlotMgr.getCurrentSlot().setPointerInterrupt(sd.pointerInterrupt);
		SlotMgr.getCurrentSlot().setVecScenarioInterrupt(sd.vecScenarioForWait);

		Graphicer.showFace(true);
		TextMgr.refreshText();
		// 移動中の画像があれば移動を再開する
		if (ImageMover.isMoveNow("") || ImageMover.isMove2Now("")) {
			ImageMover.selectThread(5, new HashMap<>());
		}

		TextMgr.addConsoleBufferSp("SaveLoadMgr", "Load Success. idx=" + loadPosition);

		return true;
	}

	/** キャッシュ保存(選択肢用). */
	public static void keepCacheForSelect() {
		// Stores a serialized snapshot that save(int) prefers for any slot until clearCache runs;
		// a failed serialization stores null, which reads as no cache.
		cacheForSelect = keepCache();
	}

	/** キャッシュ保存(自動セーブ用). */
	public static void keepCacheForAuto() {
		// Slot 0 uses this snapshot when no choice snapshot exists; saveExec drops it after each
		// successful storage save.
		cacheForAuto = keepCache();
	}

	/** キャッシュ保存. */
	public static byte[] keepCache() {
		SaveData sd = new SaveData();
		sd.createSaveData();
		// ポインタ位置を一つ戻しておく.
		sd.vecScenarioForWait = new Vector<>();
		// Both the main and the interrupt pointer are stepped back, and the wait list is emptied,
		// before serializing.
		sd.pointer--;
		sd.pointerInterrupt--;
		byte[] ret = null;
		try {
			// A serialization failure is only logged and returns null, so the matching cache reads
			// as empty.
			ret = FileUtil.writeBytesFromObject(sd);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		return ret;
	}

	/** キャッシュクリア. */
	public static void clearCache() {
		// Clearing cacheForRotate also means the next load reads the slot file and runs the
		// download step.
		cacheForSelect = null;
		cacheForRotate = null;
		cacheForAuto = null;
	}

	/**
	 * キャッシュ存在有無.
	 * 
	 * @return キャッシュ存在有無.
	 */
	public static boolean isKeepCacheForSelect() {
		return cacheForSelect != null;
	}

	/**
	 * キャッシュからセーブデータクラスを生成する.
	 * 
	 * @return キャッシュからセーブデータを生成する.
	 */
	public static SaveData getCacheForSelect() {
		SaveData sd = null;
		if (cacheForSelect == null) {
			sd = null;
		} else {
			try {
				// Deserializes the cached bytes on each call; a failure is logged and yields null.
				sd = (SaveData) FileUtil.writeObjectFromBytes(cacheForSelect);
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
				sd = null;
			}
		}
		return sd;
	}

	/**
	 * キャッシュ存在有無.
	 * 
	 * @return キャッシュ存在の有無.
	 */
	public static boolean isKeepCacheForAuto() {
		return cacheForAuto != null;
	}

	/**
	 * キャッシュからセーブデータクラスを生成する.
	 * 
	 * @return キャッシュからセーブデータを生成する.
	 */
	public static SaveData getCacheForAuto() {
		SaveData sd = null;
		if (cacheForAuto == null) {
			sd = null;
		} else {
			try {
				// Same as the choice cache: bytes are deserialized per call and failure yields
				// null.
				sd = (SaveData) FileUtil.writeObjectFromBytes(cacheForAuto);
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
				sd = null;
			}
		}
		return sd;
	}

	/**
	 * 自動セーブを行う. 自動セーブ用のキャッシュがある場合のみ.
	 */
	public static void saveAutosave() {
		// Writes slot 0 only when an autosave snapshot is pending; save(0) still prefers a choice
		// snapshot if one exists.
		if (SaveLoadMgr.isKeepCacheForAuto()) {
			SaveLoadMgr.save(0);
		}
	}

	/** 既にセーブデータが存在するかどうか. */
	public static boolean isAlreadySave(int idx) {
		// A slot counts as saved only when its summary entry is non-null; a null array or an index
		// past the end gives false.
		if (saveDataAry != null && idx < saveDataAry.length && saveDataAry[idx] != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * セーブ/ロードリストを開く.
	 * 
	 * @param what セーブ/ロードのモード.
	 */
	public static void showSaveLoadList(int what) {
		// Flushing a pending autosave first means slot 0 in the list shows current data.
		saveAutosave();
		modeSaveLoad = what;

		LayoutInflater layoutInflater = LayoutInflater.from(CustomApplication.getStaticContext());
		View v = layoutInflater.inflate(RR.getId("layout.save_load"), null);
		TextView tvTitle = (TextView) v.findViewById(RR.getId("id.SaveLoadGvTitleTv"));
		dialogSaveLoad = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogSaveLoad"));
		dialogSaveLoad.setContentView(v);

		ArrayList<LinkedHashMap<String, Object>> data = new ArrayList<LinkedHashMap<String, Object>>();
		// Rows cover slots 0 to 103, so slots 104 and 105 never appear. In save mode (102) slots 0
		// to 3 are skipped and grid position p stands for slot p + 4; in load mode the position
		// equals the slot index.
		for (int i = 0; i < SaveLoadMgr.SAVE_COUNT; i++) {
			// セーブ時はオートセーブとクイックセーブを表示しない
			if (what == 102 && i <= SaveLoadMgr.QUICK_SAVE_COUNT) {
				continue;
			}
			LinkedHashMap<String, Object> ht = new LinkedHashMap<String, Object>();

			// Slot 0 takes a resource label, 1 to 3 show "QuickSave#n", and later slots count from
			// 1, so slot 4 is "#1" and slot 103 is "#100".
			if (i == 0) {
				ht.put("number", GS.ma.getString(RR.getId("string.java_save_load_mgr_50")));
			} else if (i <= SaveLoadMgr.QUICK_SAVE_COUNT) {
				ht.put("number", "QuickSave#" + i);
			} else {
				ht.put("number", "#" + (i - SaveLoadMgr.QUICK_SAVE_COUNT));
			}

			// saveDataAry[セーブ位置] = "セーブ日時 + !{}! + セーブデータ情報"
			if (!SaveLoadMgr.isAlreadySave(i)) {
				ht.put("date", "----/--/-- --:--");
				ht.put("text", GS.ma.getString(RR.getId("string.java_save_load_mgr_40")));
			} else {
				ht.put("date", Common.splitToStringAry(SaveLoadMgr.saveDataAry[i], CD.DELIM)[0]);
				ht.put("text", Common.splitToStringAry(SaveLoadMgr.saveDataAry[i], CD.DELIM)[1]);
			}
			data.add(ht);
		}
		GridView gridview = (GridView) v.findViewById(RR.getId("id.SaveLoadGridview"));
		SaveLoadItemAdapter adapter = new SaveLoadItemAdapter(GS.ma, RR.getId("layout.save_load_item"), data);
		gridview.setAdapter(adapter);
		gridview.setScrollingCacheEnabled(false);

		if (what == 102) {
			// Save モード
			tvTitle.setText("Save");
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
					// Grid position 0 maps to slot 4 ("#1"); savePosition is kept in a static
					// field because showConfirmUpdateSave reads it when OK is pressed.
					Common.vibration();
					// オートセーブとクイックセーブの分を足す
					savePosition = position + QUICK_SAVE_COUNT + 1;
					if (isAlreadySave(savePosition)) {
						// 既存データの場合はアラート出して再確認
						showConfirmUpdateSave(view.getContext());
					} else {
						// 新しい場合はそのまま保存実行
						save(savePosition);
						dialogSaveLoad.dismiss();
						StepExecuter.startTimer();
					}
				}
			});
		} else {
			// Load モード
			tvTitle.setText("Load");
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
					Common.vibration();
					// Taps on empty slots are ignored. From the title screen loadPosition is set
					// and the game starts in load mode; from the game screen the slot index goes
					// to restartGameMain.
					if (isAlreadySave(position)) {
						dialogSaveLoad.dismiss();
						if (GS.ma instanceof TitleMenuActivity) {
							loadPosition = position;
							TitleMenuActivity.gameStartFromLoad((TitleMenuActivity) GS.ma);
						} else {
							GameMainActivity.restartGameMain(position);
						}
					}
				}
			});
		}
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				showConfirmDelete(position, view.getContext());
				return true;
			}
		});
		dialogSaveLoad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// ゲーム画面からの場合はシナリオ再開
				if (GS.ma instanceof GameMainActivity) {
					// The timer restarts only when the list was opened from the game screen.
					StepExecuter.startTimer();
				}
			}
		});
		// Each dismissal, whether after a save, load, delete or cancel, empties the thumbnail
		// cache.
		dialogSaveLoad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 画像キャッシュクリア
				cacheClear();
			}
		});

		View cancel = v.findViewById(RR.getId("id.SaveLoadCloseIv"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.vibration();
				// Cancelling fires the cancel listener and also dismisses, so the dismiss listener
				// runs too.
				dialogSaveLoad.cancel();
			}
		});

		dialogSaveLoad.show();
	}

	/**
	 * セーブ/ロードリストの長押しでの削除を確認する.
	 * 
	 * @param position リスト上の位置.
	 * @param context コンテキスト.
	 */
	private static void showConfirmDelete(int position, Context context) {
		// Save mode shifts the grid position by 4 to the real slot, matching the save click
		// handler; in load mode the position is already the slot index.
		if (modeSaveLoad == 102) {
			// セーブ時はオートセーブとクイックセーブの分ずらす
			position += QUICK_SAVE_COUNT + 1;
		}

		String idxString;
		if (position == 0) {
			idxString = context.getString(RR.getId("string.java_save_load_mgr_50"));
		} else if (position < QUICK_SAVE_COUNT + 1) {
			idxString = "QuickSave#" + position;
		} else {
			idxString = "#" + (position - QUICK_SAVE_COUNT);
		}
		final int idx = position;
		// Empty slots show no dialog. On Yes the list closes, the summary entry is removed and
		// modeSaveLoad is broadcast.
		if (isAlreadySave(idx)) {
			AlertDialog.Builder adb = Common.getAlertDialogBuilder(context);
			adb.setMessage(idxString + context.getString(RR.getId("string.java_save_load_mgr_60")));
			adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					dialogSaveLoad.dismiss();
					deleteSavedata(idx);
					MessageBroadcastReceiver.sendMessage(modeSaveLoad);
				}
			});
			adb.setNeutralButton("No", null);
			adb.setCancelable(true);
			final AlertDialog alert = adb.create();
			alert.show();
		}
	}

	/**
	 * ロード用にゲーム画面を起動する.
	 */
	public static void loadActiveyStart() {
		// Opens the game screen with start-from-title and load-mode extras;
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing game screen.
		Intent intent = new Intent(GS.ma, GameMainActivity.class);
		intent.putExtra("startFrom", CD.EXTRA_START_FROM_TITLE_MENU);
		intent.putExtra("startMode", CD.START_MODE_LOAD);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		GS.ma.startActivity(intent);
	}

	/**
	 * ロード処理をスレッドで開始する.
	 */
	public static void loadExecute() {
		TextMgr.addConsoleBufferSp("SaveLoadMgr", "loadExecute(). pos=" + loadPosition);
		// 回転時はダウンロード表示を出さない
		if (cacheForRotate == null) {
			// The waiting indicator turned on here is turned off by the load thread.
			Graphicer.setBShowWaitDownloadPlease(true);
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_ON);
		}
	
		// While the game wait thread runs the request is dropped and the indicator just turned on
		// is left as it is.
		if (GameMainActivity.isThreadGameWaitRun()) {
			TextMgr.addConsoleBufferSp("SaveLoadMgr", "Skip load-request. Because wait-thread is exist.");
		} else {
			GS.gotoLabelToFake();
			// Any earlier load thread is finished first, so at most one load thread is started at
			// a time.
			threadLoadJoin();
			
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_SELECT_LISTVIEW_OFF);
	
			threadLoad = new Thread(new Runnable() {
				@Override
				public void run() {
					loadRetryCount = 0;
					// If the scenario is already running no load is performed and only the
					// indicator is cleared.
					if (StepExecuter.isRunningNow()) {
						Graphicer.setBShowWaitDownloadPlease(false);
						MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_OFF);
					} else {
						boolean result = load();
						// When a game wait thread started meanwhile, the result is not reported
						// and the indicator is left on.
						if (!GameMainActivity.isThreadGameWaitRun()) {
							Graphicer.setBShowWaitDownloadPlease(false);
							MessageBroadcastReceiver.sendMessage(CD.MESSAGE_NOW_LOADING_OFF);
							if (result) {
								StepExecuter.paint(true);
							} else {
								TextMgr.addConsoleBufferSp("SaveLoadMgr", "Load failure. #" + loadPosition);
								if (GameMainActivity.isVisible()) {
									// The failure label uses a resource string for slot 104, the
									// user number for slots above 3 (loadPosition 10 gives "#7")
									// and the raw index otherwise; the title menu is then shown.
									String s = loadPosition == 104 ? CustomApplication.getStaticContext().getString(RR.getId("string.java_save_load_mgr_70"))
											: loadPosition > QUICK_SAVE_COUNT ? "#" + (loadPosition - QUICK_SAVE_COUNT) : "#" + loadPosition;
										MessageBroadcastReceiver.makeToast(s + CustomApplication.getStaticContext().getString(RR.getId("string.java_save_load_mgr_80")),
												Toast.LENGTH_LONG);
										Common.showTitleMenu();
								}
							}
						}
					}
				}
			}, "LoadLuncher");
			threadLoad.start();
		}
	}

	/**
	 * ロード用のthreadJoin処理.
	 */
	private static void threadLoadJoin() {
		if (isThreadLoadRun()) {
			try {
				// The current game start thread is marked as the wait thread during the join, then
				// polled every 10 ms until the load thread ends or GS.ma becomes null; the finally
				// block clears both thread fields and threadLoad on every outcome.
				GameMainActivity.threadGameWait = GameMainActivity.threadGameStart;
				// ロードスレッドの終了を待つ
				while (isThreadLoadRun() && GS.ma != null) {
					SystemClock.sleep(10);
				}
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
			} finally {
				GameMainActivity.threadGameStart = null;
				GameMainActivity.threadGameWait = null;
				threadLoad = null;
			}
		}
	}

	/**
	 * ロード専用スレッドの生存確認.
	 * 
	 * @return ロードスレッドの生死.
	 */
	public static boolean isThreadLoadRun() {
		if (threadLoad != null && threadLoad.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 既に存在する位置へのセーブの場合にコールされる確認ダイアログ.
	 * 
	 * @param context コンテキスト.
	 */
	public static void showConfirmUpdateSave(Context context) {
		AlertDialog.Builder adb = Common.getAlertDialogBuilder(context);
		adb.setMessage(context.getString(RR.getId("string.java_save_load_mgr_90")));
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// Writes to the slot that the grid click handler stored in savePosition.
				save(savePosition);
				dialogSaveLoad.dismiss();
				StepExecuter.startTimer();
			}
		});
		adb.setNeutralButton("CANCEL", null);
		adb.setCancelable(true);
		final AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * セーブデータのバックアップ/復元を選ぶダイアログ.
	 * 
	 * @param context コンテキスト.
	 */
	public static void showConfirmBkupSaveData(Context context) {
		// The backup target lies under the app base directory in a folder keyed by
		// GS.argsTitleDigetst; the source is the game's save directory under its digest-mapped
		// name.
		final String dest = FileUtil.appBaseDirSd() + CD.DN_DATA_BKUP + GS.argsTitleDigetst + File.separator + CD.DN_SAVE_DATA_BKUP;
		AlertDialog.Builder adb = Common.getAlertDialogBuilder(context);
		adb.setMessage(context.getString(RR.getId("string.java_save_load_mgr_100")) + "\n" + dest);
		adb.setPositiveButton(context.getString(RR.getId("string.java_save_load_mgr_110")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Backup copies the save directory to dest; errors are only logged.
					String src = FileUtil.gameBaseDirSd() + Digest.filePathDigest(CD.DN_SAVE_DATA);
					FileUtil.copyDirectory(new File(src), new File(dest), true);
				} catch (IOException e) {
					Common.ePrintStackTrace(e);
				}
			}
		});

		adb.setNeutralButton(context.getString(RR.getId("string.java_save_load_mgr_120")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				try {
					String src = FileUtil.gameBaseDirSd() + Digest.filePathDigest(CD.DN_SAVE_DATA);
					// Restore copies the other way and re-reads the summary array, so restored
					// slots are listed without a restart.
					FileUtil.copyDirectory(new File(dest), new File(src), true);

					SaveLoadMgr.readSavedata();
				} catch (IOException e) {
					Common.ePrintStackTrace(e);
				}
			}
		});

		adb.setNegativeButton("Cancel", null);
		adb.setCancelable(true);
		final AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * セーブデータ情報の配列を初期化する.
	 */
	public static void clearSaveDataAry() {
		// Replaces only the in-memory summary array with 106 empty entries; the stored array is
		// unchanged until the next save or delete rewrites it.
		saveDataAry = new String[SAVE_COUNT + 2];
	}

	/**
	 * Imageを取得する.
	 * 
	 * @param key セーブデータ番号.
	 * @return セーブの背景画像.
	 */
	public static Bitmap cacheGetImage(String key) {
		// On a miss cacheSetImage fills the entry and the method calls itself again to return it.
		if (cacheHasImage(key)) {
			return cache.get(key).get();
		} else {
			cacheSetImage(key);
			return cacheGetImage(key);
		}
	}

	/**
	 * キャッシュに画像をセットする.
	 * 
	 * @param key セーブデータ番号.
	 */
	public static void cacheSetImage(String key) {
		Bitmap bm;
		// The key must be a slot number string or parseInt throws NumberFormatException. Empty
		// slots share one no_save bitmap, decoded again only when it is missing or recycled.
		if (!isAlreadySave(Integer.parseInt(key))) {
			if (noSave == null || noSave.isRecycled()) {
				noSave = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_save"));
			}
			bm = noSave;
		} else {
			// Reads the thumbnail that saveExec wrote under the slot number plus "_"; decodeFile
			// returns null if the file is missing or unreadable.
			bm = BitmapFactory.decodeFile(FileUtil.gameBaseDirSd() + Digest.filePathDigest(CD.DN_SAVE_DATA + key + "_"));
		}

		// no_picture
		if (bm == null || Integer.parseInt(key) == 0) {
			// A missing thumbnail, and slot 0 in all cases, falls back to the no_picture image.
			bm = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_picture"));
		}
		// Scaled to SAVE_IMAGE_HEIGHT and held through a SoftReference, so memory pressure can
		// free it; cacheHasImage then reports a miss.
		float ratio = CD.SAVE_IMAGE_HEIGHT / bm.getHeight();
		bm = Graphics.resizeBitmap(bm, ratio);
		cache.put(key, new SoftReference<Bitmap>(bm));
	}

	/**
	 * キャッシュ有無を調べる.
	 * 
	 * @param key セーブデータ番号.
	 * @return 有無の結果.
	 */
	public static boolean cacheHasImage(String key) {
		// A hit needs an entry, a live referent and a bitmap that is not recycled; any failure
		// makes cacheGetImage rebuild the entry.
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref == null) {
			return false;
		}
		if (ref.get() == null) {
			return false;
		}
		if (ref.get().isRecycled()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * キャッシュをクリアする.
	 */
	public static void cacheClear() {
		// noSave is dropped as well, so the next list decodes it again.
		cache.clear();
		noSave = null;
	}
}
