/*
 * Keeps the scene list used for album playback, the record of passed scenarios, and thumbnail
 * images for the list screen. checkShiori marks an entry keyed "storage,label" as reached and sets
 * bFlushListPlease, after which a caller runs flushList to write both collections to their SD
 * paths. load(index) splits an entry's key back into storage and target and starts
 * GameMainActivity in load mode. Thumbnails are built per index, resized to the grid width and
 * held through soft references, so memory pressure can drop them and they are rebuilt on the next
 * request.
 */
package jp.quadavex.cmn.mgr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.SceneListActivity;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.worker.Slot;

public class SceneListMgr {
	/**
	 * Kept in insertion order, so the positional indexes used by load, isAvailableIndex and
	 * cacheSetImage always resolve to the same entry for an unchanged map.
	 */
	private static LinkedHashMap<String, SceneItem> hmSceneItem; // 再生可能なシーンリスト
	/**
	 * Read from SD on first use by getListPassedScenario; null means not loaded yet. Holds MD5
	 * digests of storage names, not the names themselves.
	 */
	private static ArrayList<String> listPassedScenario; // 通過したシーンリスト
	private static Bitmap noAvailable;
	/**
	 * Keyed by the index string; the key "-1" holds the shared not-available image.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	public static int nextSceneIndexForDebug = 0;
	/**
	 * Set whenever either collection changes; nothing in this class clears it.
	 */
	public static boolean bFlushListPlease = false; // flushList() の実行が必要かどうかのフラグ
	private static final String PATH = CD.DN_USER_FILE + CD.FN_SCENE_LIST;
	private static final String PATH_LIST_PASSED_SCENARIO = CD.DN_USER_FILE + CD.FN_PASSED_SCENARIO;

	/** 初期化 */
	public static void init() {
		if (hmSceneItem != null) {
			hmSceneItem.clear();
		}else {
			hmSceneItem = new LinkedHashMap<String, SceneItem>();
		}
		listPassedScenario = null;
	}

	/** timing ready でシーンリストが有効となるようにします。 */
	public static void checkShiori(String pop) throws Exception {
		// The key has the form "storage,label": storage "a.ks" and pop "*s1" give "a.ks,*s1",
		// which must equal the key under which the entry was stored.
		String ssStotar = SlotMgr.getCurrentSlot().getScenarioStorage() + "," + pop;

		if (hmSceneItem.containsKey(ssStotar)) {
			SceneItem item = hmSceneItem.get(ssStotar);
			// Only the first arrival marks the list dirty, so repeated visits cause no extra
			// writes.
			if (!item.value) {
				item.value = true;
				// Stored on the item so load can later split it back into storage and target.
				item.stotar = ssStotar;
				bFlushListPlease = true;
			}
		}
	}

	/** アルバムモード */
	public static void load(int sceneIndex) {
		// The values are copied to an array on every call; sceneIndex is a position in insertion
		// order and must be below size().
		SceneItem si = (SceneItem)hmSceneItem.values().toArray()[sceneIndex];
		String storage = Common.splitToStringAry(si.stotar, ",")[0];
		String target = Common.splitToStringAry(si.stotar, ",")[1];
		if (GS.bModeDebug) {
			MessageBroadcastReceiver.makeToast("DEBUG\n" +
					"["+(sceneIndex+1)+"/"+hmSceneItem.size()+"] "+storage+", "+target, Toast.LENGTH_LONG);
			// Lets a debug caller move on to the following scene.
			nextSceneIndexForDebug = sceneIndex+1;
		}
		Intent intent = new Intent(GS.ma, GameMainActivity.class);
		intent.putExtra("startFrom", CD.EXTRA_START_FROM_SCENE_LIST);
		intent.putExtra("startMode", CD.START_MODE_LOAD);
		intent.putExtra("storage", storage);
		intent.putExtra("target", target);
		// With CLEAR_TOP, an already running GameMainActivity is reused and the activities above
		// it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		GS.ma.startActivity(intent);
		// Only the scene-list screen closes itself; other callers stay open.
		if (GS.ma instanceof jp.quadavex.cmn.activity.SceneListActivity) {
			GS.ma.finish();
		}

	}

	public static void modeFromSceneList(boolean isFromScene) {
		if (isFromScene) {
			// Stored as a string flag and read back by isScenePlayNow.
			VarMgr.htFVar.put("f.fromSceneList", "1");
		}else {
			VarMgr.htFVar.put("f.fromSceneList", "0");
		}
	}

	/**
	 * Synchronized on the class, so this cannot interleave with a direct flushSceneList call.
	 */
	public synchronized static void flushList() {
		flushSceneList();
		flushListPassedScenario();
	}

	/**
	 * A missing flag counts as not playing from the scene list.
	 */
	public static boolean isScenePlayNow() { return VarMgr.htFVar.get("f.fromSceneList") != null && VarMgr.htFVar.get("f.fromSceneList").equals("1"); }

	public synchronized static void flushSceneList() {
		try {
			// Write errors are only logged, and the in-memory map is kept.
			FileUtil.writeObjectToSd(hmSceneItem, PATH);
		}catch (Exception e) { Common.ePrintStackTrace(e); }
	}

	public static boolean readSceneList() {
		boolean bRes = true;
		try {
			if (FileUtil.isExistAtSd(PATH)) {
				// Replaces the whole map. If the file is absent or unreadable, the method returns
				// false and leaves the previous map in place.
				hmSceneItem = (LinkedHashMap<String, SceneItem>)FileUtil.readObjectFromSd(PATH);
			}else {
				// リスト未作成
				bRes = false;
			}
		}catch (Exception e) {
			Common.ePrintStackTrace(e);
			// リスト読込失敗
			bRes = false;
		}
		return bRes;
	}

	public static boolean isAvailableIndexOrDebug(int i) { return isAvailableIndex(i, true); }
	public static boolean isAvailableIndex(int i, boolean isChkDebug) {
		SceneItem si = (SceneItem)hmSceneItem.values().toArray()[i];
		// In debug mode with isChkDebug true, every index counts as available.
		return si.value || (GS.bModeDebug && isChkDebug);
	}

	public static LinkedHashMap<String, SceneItem> getHmSceneItem() { return hmSceneItem; }
	/**
	 * If the image is not cached, it is built and then looked up again.
	 */
	public static Bitmap cacheGetImage(String index) {
		if (cacheHasImage(index)) { return cache.get(index).get(); }
		cacheSetImage(index);
		return cacheGetImage(index);
	}
	public static void cacheSetImage(String index) {
		Bitmap bm;
		// "-1" selects the placeholder image, which is decoded once and reused until it is
		// recycled or cacheClear drops it.
		if (index.equals("-1")) {
			if (noAvailable == null || noAvailable.isRecycled()) {
				noAvailable = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_available"));
			}
			bm = noAvailable;
		}else {
			try {
				SceneItem si = (SceneItem)hmSceneItem.values().toArray()[Integer.parseInt(index)];
				final String fn = Slot.partsFilePathAtSd(si.fn, CD.PARTS_TYPE_BG_IMAGE);
				final byte[] rary = FileUtil.readFromSd(fn);
				// The index string is parsed as a position in hmSceneItem, and that item's
				// background image file is read from SD.
				bm = BitmapFactory.decodeByteArray(rary, 0, rary.length, Graphics.options);
			}catch (Exception e) { Common.ePrintStackTrace(e); bm = null; }
			// Any failure, whether a bad index, a missing file or undecodable bytes, falls back to
			// the no_picture image.
			if (bm == null) { bm = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_picture")); }
		}
		// Height keeps the aspect ratio using integer division: with a grid width of 200, an
		// 800x600 source becomes 200x150.
		bm = Graphics.resizeBitmap(bm, CD.GRID_VIEW_ITEM_WIDTH, CD.GRID_VIEW_ITEM_WIDTH*bm.getHeight()/bm.getWidth());
		cache.put(index, new SoftReference<Bitmap>(bm));
	}
	public static boolean cacheHasImage(String index) {
		SoftReference<Bitmap> s = cache.get(index);
		// An entry counts only while its reference still holds a bitmap that has not been
		// recycled.
		return s != null && s.get() != null && !s.get().isRecycled();
	}
	public static void cacheClear() {
		Common.cacheClear(cache);
		noAvailable = null;
		SceneListActivity.queueClear();
	}

	/** 通過したシーンとして登録する */
	public static void passedScenario(String storage) {
		if (!isPassedScenario(storage)) {
			try {
				// Only the digest is stored, so isPassedScenario must hash the name the same way
				// to find it.
				getListPassedScenario().add(Crypt.mD5Digest(storage));
				bFlushListPlease = true;
			}catch (Exception e) { Common.ePrintStackTrace(e); }
		}
	}
	public static void flushListPassedScenario() {
		try {
			FileUtil.writeObjectToSd(getListPassedScenario(), PATH_LIST_PASSED_SCENARIO);
		}catch (Exception e) { Common.ePrintStackTrace(e); }
	}
	/** 通過したシーンかどうかのチェック */
	public static boolean isPassedScenario(String storage) {
		boolean res = false;
		try {
			// Any exception from hashing or loading yields false.
			res = getListPassedScenario().contains(Crypt.mD5Digest(storage));
		}catch (Exception e) { Common.ePrintStackTrace(e); }
		return res;
	}
	public static ArrayList<String> getListPassedScenario() {
		if (listPassedScenario == null) {
			try {
				if (FileUtil.isExistAtSd(PATH_LIST_PASSED_SCENARIO)) {
					// A failed read falls back to an empty list in the catch, so this getter never
					// returns null.
					listPassedScenario = (ArrayList<String>)FileUtil.readObjectFromSd(PATH_LIST_PASSED_SCENARIO);
				}else {
					listPassedScenario = new ArrayList<String>();
				}
			}catch (Exception e) { Common.ePrintStackTrace(e); listPassedScenario = new ArrayList<String>(); }
		}
		return listPassedScenario;
	}

	/**
	 * Serialized inside the scene-list file; serialVersionUID must stay 1L for saved files to keep
	 * loading.
	 */
	public static class SceneItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fn = "";
		/**
		 * The "storage,label" key, filled in by checkShiori when the scene is reached.
		 */
		public String stotar;
		public String name = "";
		/** タイミングがあるシーンか？ */
		boolean value = false;

	}

}
