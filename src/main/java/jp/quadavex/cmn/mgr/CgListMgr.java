/*
 * Keeps the event-image gallery state in static fields: a map of CgItem entries persisted to SD
 * storage, a thumbnail grouping built lazily from it, and a soft-reference bitmap cache keyed by
 * thumbnail index. checkShiori marks an entry as seen and raises bFlushCgListPlease. flushCgList
 * writes the map and drops the grouping, so listCgThumnailGet rebuilds it from the current flags.
 * Grid cells go through cacheGetImage, and the full-size view follows selectIndex, moved by
 * moveCgView and read by cgGetImageBySelectIndex. init leaves listCgItem null, so readCgList must
 * load a list before the index-based methods run.
 */
package jp.quadavex.cmn.mgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.CgListActivity;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.Slot;

/** イベントCG鑑賞用マネージャ */
public class CgListMgr {
	/** 保存するファイル名 */
	private final static String PATH = CD.DN_USER_FILE + CD.FN_CG_LIST;

	/** [外部] 格納リスト */
	private static LinkedHashMap<String, CgItem> hmCgItem;
	/** [内部] 格納リスト */
	private static LinkedHashMap<String, CgThumnail> hmCgThumnail;

	/**
	 * Snapshots of the map values in insertion order, so an int index here matches a position in
	 * hmCgItem or hmCgThumnail as they stood when the list was built.
	 */
	private static ArrayList<CgItem> listCgItem;
	private static ArrayList<CgThumnail> listCgThumnail;

	/** 画像キャッシュマップ */
	private static HashMap<String, SoftReference<Bitmap>> cache;

	/** 選択中のインデックス位置 */
	private static int selectIndex = -1;

	/** 表示不可時に表示する画像 */
	private static Bitmap noAvailable;

	/** グリッドビュー用データ */
	public static class CgItem implements Serializable {
		/** SerialKey */
		private static final long serialVersionUID = 1L;
		/** ファイル名 */
		public String fn;
		/** サムネイルファイル名 */
		public String thum;
		/** 既読かどうかのフラグ(シオリ用) */
		boolean value = false;
		/** チェック済みか否か(画面表示用) */
		public boolean checked = false;
	}

	/** サムネイル用データ */
	public static class CgThumnail {
		/** CgItem */
		public CgItem cgItem = new CgItem();

		/** 最初に出てくるインデックス位置 */
		public int idx = -1;

		/** 総数 */
		public int countAll = 1;

		/** 表示できる数 */
		public int countAvailble = 0;

		/** 同じサムネイルを持つCgItemのリスト */
		public ArrayList<CgItem> children = new ArrayList<CgItem>();

		/** CHECKED変更 */
		public void changeChecked(boolean bChecked) {
			// Toggling a grid cell flips every entry that shares the thumbnail, plus the
			// representative item.
			for (CgItem item : children) {
				item.checked = bChecked;
			}
			this.cgItem.checked = bChecked;
		}

		/** 表示できる画像があるかどうか */
		boolean isAvailable() {
			// countAvailble counts members whose read flag was set when the grouping was built,
			// and is not updated afterwards.
			return countAvailble > 0;
		}
	}

	/**
	 * Clearing in place keeps the same map object that earlier getHmCgItem callers hold; the
	 * derived lists and the cache are discarded and the selection is reset.
	 */
	public static void init() {
		if (hmCgItem != null) {
			hmCgItem.clear();
		} else {
			hmCgItem = new LinkedHashMap<String, CgItem>();
		}
		hmCgThumnail = null;
		listCgItem = null;
		listCgThumnail = null;
		cache = new HashMap<String, SoftReference<Bitmap>>();
		selectIndex = -1;
	}

	/** 既読の数を数える */
	public static int countOpenItems() {
		int count = 0;
		// Walks listCgItem directly, so a list must already have been loaded by readCgList.
		for (CgItem ci : listCgItem) {
			if (ci.value) {
				count++;
			}
		}
		return count;
	}

	/** すべての既読フラグをfalseにする */
	public static int resetOpenItems() {
		int count = 0;
		for (CgItem ci : listCgItem) {
			ci.value = false;
		}
		return count;
	}

	/** 既読フラグON（シオリから呼ばれる） */
	public static void checkShiori(String fn) throws Exception {
		// Keys are lowercase file names, but the stored fn takes the caller's casing, for example
		// "EV01" finds key "ev01" and stores "EV01"; only the first sighting changes anything and
		// requests a flush.
		if (fn != null && hmCgItem.containsKey(fn.toLowerCase())) {
			CgItem ci = hmCgItem.get(fn.toLowerCase());
			if (!ci.value) {
				ci.fn = new String(fn);
				ci.value = true;
				ci.checked = true;
				bFlushCgListPlease = true;
			}
		}
	}

	/** リストを読み込む */
	public static boolean readCgList() {
		boolean result = false;
		try {
			// A missing file leaves hmCgItem and listCgItem as they were and returns false; a read
			// or cast failure is logged and also returns false.
			if (FileUtil.isExistAtSd(PATH)) {
				LinkedHashMap<String, CgItem> map = null;
				map = (LinkedHashMap<String, CgListMgr.CgItem>) FileUtil.readObjectFromSd(PATH);
				hmCgItem = map;
				listCgItem = new ArrayList<CgItem>(hmCgItem.values());
				result = true;
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		return result;
	}

	/** リストをシリアライズ化して保存する */
	public synchronized static void flushCgList() {
		try {
			// Dropping the grouping before the write makes the next listCgThumnailGet regroup with
			// the flags being saved.
			hmCgThumnail = null;
			listCgThumnail = null;
			FileUtil.writeObjectToSd(hmCgItem, PATH);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * CGビュー移動
	 *
	 * @param isPrevious
	 *            前の画像への移動かどうか
	 */
	public static void moveCgView(boolean isPrevious) {
		// Example with size 5 and selectIndex 3: forward tries 4, 0, 1, 2, 3 and backward tries 2,
		// 1, 0, 4, 3; the first entry that is both openable and checked wins, and if none
		// qualifies, selectIndex stays as it was.
		final int size = hmCgItem.size();
		final CgItem[] ary = hmCgItem.values().toArray(new CgItem[] {});
		for (int i = 1; i <= size; i++) {
			int idx;
			if (isPrevious) {
				idx = (selectIndex + size - i) % size;
			} else {
				idx = (selectIndex + i) % size;
			}
			if (isAvailableIndex(idx) && ary[idx].checked) {
				// 移動可能なインデックスが見つかるまでループ
				selectIndex = idx;
				break;
			}
		}
	}

	/** indexを指定して開けるかどうかチェックする */
	public static boolean isAvailableIndex(int idx) {
		boolean result = false;
		// A negative index is rejected here, but an index past the list end is not guarded and
		// makes get throw.
		if (idx >= 0 && listCgItem.get(idx) != null) {
			final CgItem ci = listCgItem.get(idx);
			if (ci.value || GS.bModeDebug) {
				result = true;
			}
		}
		return result;
	}

	/** indexを指定してサムネイルが表示できるかどうかチェックする */
	public static boolean isAvailableThumnailIndex(int idx) {
		boolean result = false;
		// Before listCgThumnailGet has built the grouping, every index counts as unavailable.
		if (idx >= 0 && hmCgThumnail != null) {
			final CgThumnail ct = listCgThumnail.get(idx);
			if (ct.isAvailable() || GS.bModeDebug) {
				result = true;
			}
		}
		return result;
	}

	/** 選択されたIndex値をもとに表示用の画像を取得する */
	public static SoftReference<Bitmap> cgGetImageBySelectIndex() {
		// The returned reference wraps null when decoding failed.
		Bitmap bmp = cgGetImage(selectIndex, false);
		if (bmp != null && !bmp.isRecycled()) {
			bmp = Graphics.resizeBitmap(bmp, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT);
		}
		return new SoftReference<Bitmap>(bmp);
	}

	/** Indexを指定して画像を取得する */
	private static Bitmap cgGetImage(int idx, boolean bThum) {
		Bitmap bm;
		try {
			// Index -1 yields the no_available placeholder, decoded once and reused until it is
			// recycled or cacheClear drops it.
			if (idx == -1) {
				if (noAvailable == null || noAvailable.isRecycled()) {
					noAvailable = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_available"));
				}
				bm = noAvailable;
			} else if (!bThum) {
				final CgItem ci = listCgItem.get(idx);

				// The background folder is tried first; the foreground path is read without an
				// existence check, and both decode with the shared options.
				final String fn = Slot.partsFilePathAtSd(ci.fn, CD.PARTS_TYPE_BG_IMAGE);
				if (FileUtil.isExistAtSd(fn)) {
					byte[] bytes = FileUtil.readFromSd(fn);
					bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				} else {
					byte[] bytes = FileUtil.readFromSd(Slot.partsFilePathAtSd(ci.fn, CD.PARTS_TYPE_FG_IMAGE));
					bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				}
			} else {
				final CgThumnail ct = listCgThumnail.get(idx);

				// An explicit thum name is looked up only in the background folder, while the
				// default name fn + "_thum" is tried in the background and then the foreground
				// folder; an empty fn means nothing was found and null is returned.
				String fn = "";
				if (ct.cgItem.thum != null && !ct.cgItem.thum.equals("")) {
					fn = Slot.partsFilePathAtSd(ct.cgItem.thum, CD.PARTS_TYPE_BG_IMAGE);
					if (!FileUtil.isExistAtSd(fn)) {
						fn = "";
					}
				} else {
					fn = Slot.partsFilePathAtSd(ct.cgItem.fn + "_thum", CD.PARTS_TYPE_BG_IMAGE);
					if (!FileUtil.isExistAtSd(fn)) {
						fn = Slot.partsFilePathAtSd(ct.cgItem.fn + "_thum", CD.PARTS_TYPE_FG_IMAGE);
						if (!FileUtil.isExistAtSd(fn)) {
							fn = "";
						}
					}
				}
				if (!fn.equals("")) {
					byte[] bytes = FileUtil.readFromSd(fn);
					bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} else {
					bm = null;
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			bm = null;
		} catch (java.lang.OutOfMemoryError e) {
			Common.ePrintStackTrace(e);
			MyUncaughtExceptionHandler.saveState(e);
			bm = null;
		}
		return bm;
	}

	/** Stringのkeyを指定してキャッシュマップからの画像取得 */
	public static Bitmap cacheGetImage(String key) {
		// The key is the decimal thumbnail index.
		Bitmap bm;
		// An unavailable index is looked up, and stored, under "-1", as cacheHasImage reads it.
		if (!isAvailableThumnailIndex(Integer.parseInt(key))) {
			key = "-1";
		}
		try {
			if (cacheHasImage(key)) {
				bm = cache.get(key).get();
				return bm;
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			bm = null;
			return bm;
		}

		// On a miss with no thumbnail file, the full image of the group's first opened member is
		// scaled to grid width with proportional height (width 200 turns 1280x720 into 200x112)
		// and saved as a PNG thumbnail; idx >= 0 keeps the placeholder from being written.
		bm = cgGetImage(Integer.parseInt(key), true);
		if (bm == null) {
			try {
				final int idx = listCgThumnailGet().get(Integer.parseInt(key)).idx;
				bm = cgGetImage(idx, false);
				if (bm != null) {
					bm = Graphics.resizeBitmap(bm, CD.GRID_VIEW_ITEM_WIDTH, CD.GRID_VIEW_ITEM_WIDTH * bm.getHeight() / bm.getWidth());
					byte[] bytes = Common.bmp2data(bm, Bitmap.CompressFormat.PNG, 100);
					if (bytes != null && idx >= 0) {
						final CgItem ci = listCgItem.get(idx);
						final String fn = Slot.partsFilePathAtSd(ci.fn + "_thum", CD.PARTS_TYPE_BG_IMAGE);
						FileUtil.writeToSd(bytes, fn);
					}
				}
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
				bm = null;
			}
		}
		// After storing, the recursive call finds the entry and returns through the hit branch.
		cacheSetImage(key, bm);
		return cacheGetImage(key);
	}

	/**
	 * キャッシュマップに画像を追加する
	 *
	 * @param key
	 *            Hashmapに格納するキー
	 * @param bm
	 *            格納する画像
	 */
	public static void cacheSetImage(String key, Bitmap bm) {
		// A null or recycled image is replaced by no_picture, so every stored entry is scaled to
		// grid width with height kept in proportion.
		if (bm == null || bm.isRecycled()) {
			bm = BitmapFactory.decodeResource(GS.ma.getResources(), RR.getId("drawable.no_picture"));
		}
		bm = Graphics.resizeBitmap(bm, CD.GRID_VIEW_ITEM_WIDTH, CD.GRID_VIEW_ITEM_WIDTH * bm.getHeight() / bm.getWidth());
		cache.put(key, new SoftReference<Bitmap>(bm));
	}

	/**
	 * 指定したkeyの画像があるかどうかを調べる
	 *
	 * @param key
	 *            検索するキー
	 * @return 画像があればtrue/なければfalse
	 */
	public static boolean cacheHasImage(String key) {
		if (!isAvailableThumnailIndex(Integer.parseInt(key))) {
			key = "-1";
		}
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref == null || ref.get() == null || ref.get().isRecycled()) {
			return false;
		}
		return true;
	}

	/** キャッシュマップ・ノーアヴェイラブルイメージビットマップ・Activityキューをクリアする */
	public static void cacheClear() {
		Common.cacheClear(cache);
		noAvailable = null;
		CgListActivity.queueClear();
	}

	/** サムネイルを表示するためのリストを生成する */
	public static ArrayList<CgThumnail> listCgThumnailGet() {
		// Items sharing thum fold into one entry, in order of first appearance: the representative
		// copies the first member, its flags turn true if any member has them, and idx is the
		// first opened member's position or -1. Example: a(t, unread), b(t, read), c(u, read) give
		// t with countAll 2, countAvailble 1, idx 1 and u with countAll 1, countAvailble 1, idx 2.
		if (hmCgThumnail == null) {
			final ArrayList<CgItem> list = new ArrayList<CgItem>(getHmCgItem().values());
			hmCgThumnail = new LinkedHashMap<String, CgThumnail>();
			CgThumnail ct;
			for (int i = 0; i < list.size(); i++) {
				final CgItem ci = list.get(i);
				if (hmCgThumnail.containsKey(ci.thum)) {
					ct = hmCgThumnail.get(ci.thum);
					ct.countAll++;
					if (ci.value) {
						ct.cgItem.value = true;
						if (ct.idx < 0) {
							ct.idx = i;
						}
					}
					if (ci.checked) {
						ct.cgItem.checked = true;
					}
				} else {
					ct = new CgThumnail();
					ct.cgItem.fn = ci.fn;
					ct.cgItem.thum = ci.thum;
					ct.cgItem.value = ci.value;
					ct.cgItem.checked = ci.checked;
					if (ci.value) {
						ct.idx = i;
					}
					hmCgThumnail.put(ci.thum, ct);
				}
				if (ci.value) {
					ct.countAvailble++;
				}
				ct.children.add(ci);
			}
			listCgThumnail = new ArrayList<CgThumnail>(hmCgThumnail.values());
		}
		return listCgThumnail;
	}

	public static Map<String, CgItem> getHmCgItem() {
		return hmCgItem;
	}

	public static void setSelectIndex(int selectIndex) {
		CgListMgr.selectIndex = selectIndex;
	}

	/**
	 * Shared decode options used only for full images; thumbnail files decode with defaults.
	 */
	public static BitmapFactory.Options options = new BitmapFactory.Options();

	/**
	 * Set by checkShiori; nothing in this class clears it.
	 */
	public static boolean bFlushCgListPlease = false;

}
