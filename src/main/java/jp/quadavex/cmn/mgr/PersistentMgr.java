package jp.quadavex.cmn.mgr;

import java.util.HashMap;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;

public class PersistentMgr {

	// 標準ファイル保存先
	private static final String PATH = CD.DN_USER_FILE + CD.FN_PERSISTENT_INFO;

	// 標準ファイル保存先
	private static final String PATH_GLOBAL = CD.DN_COMMON + CD.FN_PERSISTENT_INFO;

	// Mapクラスライブラリ
	private static HashMap<String, String> persistentMap;

	// Mapクラスライブラリ
	private static HashMap<String, String> persistentMapGlobal;

	/**
	 * Mapインスタンス
	 * 
	 * @return
	 */
	private static HashMap<String, String> getPersistentMap() {
		try {
			if (persistentMap == null) {
				if (FileUtil.isExistAtSd(PATH)) {
					persistentMap = (HashMap<String, String>) FileUtil
							.readObjectFromSd(PATH);
				} else {
					persistentMap = new HashMap<String, String>();
				}

				// 未設定のメニュー項目はオンにする
				if (getTitleIni(CD.TITLE_INI_MENU_SYSTEM).equals("")) {
					putTitleIni(CD.TITLE_INI_MENU_SYSTEM, CD.ON, false);
				}
				if (getTitleIni(CD.TITLE_INI_MENU_INITIALIZE).equals("")) {
					putTitleIni(CD.TITLE_INI_MENU_INITIALIZE, CD.ON, false);
				}
				if (getTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR).equals("")) {
					putTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR, CD.ON, false);
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			persistentMap = new HashMap<String, String>();
		}

		return persistentMap;
	}

	/**
	 * グローバルMapインスタンス
	 * 
	 * @return
	 */
	private static HashMap<String, String> getPersistentMapGlobal() {
		if (persistentMapGlobal == null) {
			try {
				FileUtil.appBaseDirSdToDefault();
				if (FileUtil.isExistAtSd(PATH_GLOBAL, CD.ROOT_TARGET_APP)) {
					persistentMapGlobal = (HashMap<String, String>) FileUtil
							.readObjectFromSd(PATH_GLOBAL, 1);
				} else {
					persistentMapGlobal = new HashMap<String, String>();
				}

			} catch (Exception e) {
				Common.ePrintStackTrace(e);
				persistentMapGlobal = new HashMap<String, String>();
			} finally {
				FileUtil.appBaseDirSdByGame(GS.mapArgs);
			}
		}

		return persistentMapGlobal;
	}

	/**
	 * 初期化
	 */
	public static void init() {
		persistentMap = null;
	}

	/**
	 * マップデータをフラッシュする
	 */
	public static void flush() {
		try {
			FileUtil.writeObjectToSd(getPersistentMap(), PATH);
		} catch (Exception e) {
			// The settings in memory stay, so the next flush writes them again.
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * マップデータをフラッシュする
	 */
	public static void flushGlobal() {

		try {
			FileUtil.appBaseDirSdToDefault();
			FileUtil.writeObjectToSd(getPersistentMapGlobal(), PATH_GLOBAL, CD.ROOT_TARGET_APP);
		} catch (Exception e) {
			// The settings in memory stay, so the next flush writes them again.
			Common.ePrintStackTrace(e);
		} finally {
			FileUtil.appBaseDirSdByGame(GS.mapArgs);
		}
	}

	/**
	 * マップをクリアする
	 */
	public static void clear() {
		getPersistentMap().clear();
	}

	/**
	 * マップをクリアする
	 */
	public static void clearGlobal() {
		getPersistentMapGlobal().clear();
	}

	/**
	 * タイトルini情報を登録
	 * 
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	public static void putTitleIni(String key, String value, boolean bFlush) {

		PersistentMgr.putValue(CD.PESISTENT_PREFIX_TITLE_INI, key, value, bFlush);
	}

	/**
	 * 一時情報を登録
	 * 
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	public static void putConfig(String key, String value, boolean bFlush) {

		PersistentMgr.putValue(CD.PESISTENT_PREFIX_CONFIG, key, value, bFlush);
	}

	/**
	 * 一時情報を登録
	 * 
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	public static void putConfigGlobal(String key, String value, boolean bFlush) {

		PersistentMgr.putValueGlobal(CD.PESISTENT_PREFIX_CONFIG, key, value, bFlush);
	}

	/**
	 * 一時情報を登録
	 * 
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	public static void putEtc(String key, String value, boolean bFlush) {

		PersistentMgr.putValue(CD.PESISTENT_PREFIX_ETC, key, value, bFlush);
	}

	/**
	 * 一時情報を登録
	 * 
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	public static void putEtcGlobal(String key, String value, boolean bFlush) {

		PersistentMgr.putValueGlobal(CD.PESISTENT_PREFIX_ETC, key, value, bFlush);
	}

	/**
	 * valueを登録
	 * 
	 * @param identifier
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	private static void putValue(String identifier, String key, String value,
			boolean bFlush) {
		getPersistentMap().put(identifier + key, value);
		if (bFlush) {
			flush();
		}
	}

	/**
	 * valueを登録
	 * 
	 * @param identifier
	 * @param key
	 * @param value
	 * @param bFlush
	 */
	private static void putValueGlobal(String identifier, String key,
			String value, boolean bFlush) {
		getPersistentMapGlobal().put(identifier + key, value);
		if (bFlush) {
			flushGlobal();
		}
	}

	/**
	 * タイトルini情報を取得
	 * 
	 * @param key
	 * @return
	 */
	public static String getTitleIni(String key) {

		return PersistentMgr.getValue(CD.PESISTENT_PREFIX_TITLE_INI, key);
	}

	/**
	 * 一時情報を取得
	 * 
	 * @param key
	 * @return
	 */
	public static String getConfig(String key) {

		return PersistentMgr.getValue(CD.PESISTENT_PREFIX_CONFIG, key);
	}

	/**
	 * 一時情報を取得
	 * 
	 * @param key
	 * @return
	 */
	public static String getConfigGlobal(String key) {

		return PersistentMgr.getValueGlobal(CD.PESISTENT_PREFIX_CONFIG, key);
	}

	/**
	 * 一時情報を取得
	 * 
	 * @param key
	 * @return
	 */
	public static String getEtc(String key) {

		return PersistentMgr.getValue(CD.PESISTENT_PREFIX_ETC, key);
	}

	/**
	 * 一時情報を取得
	 * 
	 * @param key
	 * @return
	 */
	public static String getEtcGlobal(String key) {

		return PersistentMgr.getValueGlobal(CD.PESISTENT_PREFIX_ETC, key);
	}

	/**
	 * valueを取得
	 * 
	 * @param identifier
	 * @param key
	 * @return
	 */
	private static String getValue(String identifier, String key) {
		return getPersistentMap().get(identifier + key) == null ? ""
				: getPersistentMap().get(identifier + key);
	}

	/**
	 * valueを取得
	 * 
	 * @param identifier
	 * @param key
	 * @return
	 */
	private static String getValueGlobal(String identifier, String key) {
		return getPersistentMapGlobal().get(identifier + key) == null ? ""
				: getPersistentMapGlobal().get(identifier + key);
	}

}
