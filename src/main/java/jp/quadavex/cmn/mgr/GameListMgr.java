/*
 * Keeps the game list as a singleton: an ordered map from a key to each game's argument map, saved
 * by Java serialization to a system path, with an optional SD-card backup. Every static accessor
 * goes through getInstance, which loads the list from the system file on first use. A missing or
 * unreadable file gives an empty list. Entries are kept most-recent-first, because putGameArgsMap
 * moves its key to the front and sort rebuilds the list through it.
 */
package jp.quadavex.cmn.mgr;

import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.gamelist.GameListInterface;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;

public class GameListMgr implements Serializable {

	// ゲームリストインターフェイス
	private transient GameListInterface gameListInterface;

	/**
	 * ゲームリストインターフェイスを登録するsetter
	 * 
	 * @param gameListInterface
	 */
	public void setGameListInterface(GameListInterface gameListInterface) {
		// The interface is transient and lives on the current instance, so it is not saved. It is
		// lost whenever init or restoreFromBkp replaces the instance, and must be registered again
		// after either.
		this.gameListInterface = gameListInterface;
	}

	/**
	 * ゲームリストインターフェイス
	 * 
	 * @return GameListInterface ゲームリストインターフェイス（未登録の場合は何もしない実装）
	 */
	public static GameListInterface getGameListInterface() {
		// Never returns null: with no registered interface, each dialog, restart and release call
		// is silently ignored.
		return getInstance().gameListInterface != null ? getInstance().gameListInterface
				: new GameListInterface() {
					@Override
					public void showDeleteDialog() {
					}

					@Override
					public void hideDeleteDialog() {
					}

					@Override
					public void restartActivity() {
					}

					@Override
					public void releaseMemory() {
					}
				};
	}

	// シリアルバージョンID
	private static final long serialVersionUID = 1L;

	// シングルトンパターン用変数
	private static transient GameListMgr me;

	// 標準ファイル保存先
	private static final transient String PATH = CD.DN_COMMON + CD.FN_GAME_LIST;

	private static final transient String PATH_BKP = CD.DN_COMMON + CD.FN_GAME_LIST_BKP;

	// ゲーム削除可否フラグ
	public static transient boolean bGameDelete;

	// 画像圧縮オプション
	private static transient BitmapFactory.Options options = new BitmapFactory.Options();

	// ゲームリストHashMap
	private LinkedHashMap<String, LinkedHashMap<String, String>> gameMap;

	/**
	 * シングルトンインスタンスを取得する
	 * 
	 * @return GameListMgr
	 */
	public static GameListMgr getInstance() {
		// 未初期化の場合またはgameMapがnullの場合
		if (me == null || me.gameMap == null) {
			// 初期化
			init();
		}
		// シングルトンインスタンスを返す
		return me;
	}

	/*
	 * プライベートコンストラクタ シングルトンパターン用
	 */
	private GameListMgr() {
		gameMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	}

	/**
	 * ゲームリストを初期化する
	 */
	public static void init() {
		try {
			// A missing file and a failed read both end with an empty list. The failure is only
			// logged, and the next flush overwrites the file.
			if (FileUtil.isExistAtSystem(PATH, CD.ROOT_TARGET_APP)) {
				me = (GameListMgr) FileUtil.readObjectFromSystem(PATH, CD.ROOT_TARGET_APP);
			} else {
				me = new GameListMgr();
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			me = new GameListMgr();
		}

		// An inSampleSize of 4 makes BitmapFactory decode at a quarter of each dimension, a
		// sixteenth of the pixels.
		options.inSampleSize = 4;

	}

	/**
	 * ゲームリストをファイルに書き出す
	 * 
	 * @param bBackupToo SDカードにバックアップも書き出すか
	 */
	public static void flush(boolean bBackupToo) {

		try {
			// The system copy is written first, so a failure there skips the SD backup too.
			FileUtil.writeObjectToSystem(GameListMgr.getInstance(), PATH, CD.ROOT_TARGET_APP);
			if (bBackupToo) {
				FileUtil.appBaseDirSdToDefault();
				FileUtil.makeDirToSd(CD.DN_COMMON, CD.ROOT_TARGET_APP);
				FileUtil.writeObjectToSd(GameListMgr.getInstance(), PATH_BKP, CD.ROOT_TARGET_APP);
			}

		} catch (Exception e) {
			// The list in memory stays, so the next flush writes it again.
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * ゲームリストを復元する バックアップファイルから
	 */
	public static void restoreFromBkp() {
		try {
			// Only memory is replaced; the restored list reaches the system file only at the next
			// flush. An unreadable backup leaves the list empty.
			FileUtil.makeDirToSystem(CD.DN_COMMON, CD.ROOT_TARGET_APP);
			FileUtil.appBaseDirSdToDefault();
			me = (GameListMgr) FileUtil.readObjectFromSd(PATH_BKP, CD.ROOT_TARGET_APP);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			me = new GameListMgr();
		}
	}

	/**
	 * ゲームリストをクリアする
	 */
	private static void clear() {
		getInstance().gameMap.clear();
	}

	/**
	 * MapArgsをゲームリストに登録する
	 * 
	 * @param String
	 *            key
	 * @param LinkedHashMap
	 *            <String, String> mapArgs
	 */
	public static void putGameArgsMap(String key,
			LinkedHashMap<String, String> mapArgs) {

		// codeまたはtitleidが無い場合は登録しない
		if (mapArgs.get("code") == null || mapArgs.get("code").equals("")
				|| mapArgs.get("titleid") == null || mapArgs.get("titleid").equals("")) {
			// Entries without a non-empty code or titleid are dropped silently, including entries
			// passed back in by sort.
			return;
		}

		// 指定キーを先頭にしてマップを作り直す
		LinkedHashMap<String, LinkedHashMap<String, String>> tmpMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		// Puts key first and the other keys after it in their old order, replacing any old entry
		// for key: with keys a, b, c, putting b gives b, a, c.
		tmpMap.put(key, mapArgs);
		for (Iterator<String> it = GameListMgr.keys(); it.hasNext();) {
			String nkey = it.next();
			if (!key.equals(nkey)) {
				tmpMap.put(nkey, getInstance().gameMap.get(nkey));
			}
		}
		getInstance().gameMap = tmpMap;
	}

	/**
	 * ゲームリストイテレータを返す
	 * 
	 * @return Iterator<String>
	 */
	public static Iterator<String> keys() {
		return getInstance().gameMap.keySet().iterator();
	}
	
	/**
	 * ゲームリストサイズを返す
	 * 
	 * @return int
	 */
	public static int gameMapSize() {
		return getInstance().gameMap.size();
	}

	/**
	 * ゲームリストから引数Mapを取得する
	 * 
	 * @param String
	 *            title
	 * @return LinkedHashMap<String, String>
	 */
	public static LinkedHashMap<String, String> getMapArgs(String title) {
		LinkedHashMap<String, String> mp = getInstance().gameMap.get(title);
		if(mp == null){
			mp = null;
		}else{
			for (String key : mp.keySet()) {
				mp.put(key, mp.get(key));
			}
		}
		
		return mp;
	}

	/**
	 * アンドロイドゲーム削除処理
	 * 
	 * @param String
	 *            key
	 * @param LinkedHashMap
	 *            <String, String> mapArgs
	 */
	public static void gameDelete(final String key,
			final LinkedHashMap<String, String> mapArgs) {
		// 汎用スレッド
		if (GameListMgr.bGameDelete) {
			new Thread(new Runnable() {
				public void run() {
					try {
						GameListMgr.getGameListInterface().showDeleteDialog();
						// Sets the shared GS.mapArgs to this game. Only when argsSetting returns
						// true are its SD directory and the GS.argsTitleDigetst entry removed; key
						// is removed either way.
						GS.mapArgs = mapArgs;
						if (GS.argsSetting("")) {
							FileUtil.appBaseDirSdByGame(GS.mapArgs);
							DataClearMgr.deleteDirFromSd("");

							GameListMgr.getInstance().gameMap
									.remove(GS.argsTitleDigetst);
							GameListMgr.getInstance().gameMap.remove(key);

						} else {
							GameListMgr.getInstance().gameMap.remove(key);
						}

						GameListMgr.flush(true);
						GameListMgr.refreshList();

					} catch (Exception e) {
						Common.ePrintStackTrace(e);
					} finally {
						GameListMgr.getGameListInterface().hideDeleteDialog();
					}
				}
			}).start();
		}
	}

	/**
	 * ゲームリストを表示し直す
	 */
	public static void refreshList() {
		getGameListInterface().restartActivity();
	}

	/**
	 * ゲームリストのソート
	 * @param String sortColumn　ソートする項目
	 */
	public static void sort(String sortColumn) {
		// ゲームリストからマップ配列に変換
		LinkedHashMap<String, String>[] ary = getInstance().gameMap
				.values()
				.toArray(
						new LinkedHashMap[]
								{});

		// バブルソート
		for (int i = 0; i < ary.length; i++) {
			// Bubble sort, ignoring case, that carries the smallest remaining value down to index
			// i; every entry is expected to hold a value for sortColumn.
			for (int j = ary.length - 1; j > i; j--) {
				if (ary[j].get(sortColumn).compareToIgnoreCase(
						ary[j - 1].get(sortColumn)) < 0) {
					LinkedHashMap<String, String> work = ary[j];
					ary[j] = ary[j - 1];
					ary[j - 1] = work;
				}
			}
		}

		// ゲームリストをクリア
		clear();

		// マップ配列からゲームリストに登録
		for (LinkedHashMap<String, String> map : ary) {
			// Each put moves its entry to the front, so the rebuilt list is the reverse of the
			// array: sorted A, B, C comes out C, B, A. Entries are re-keyed by their own key
			// value.
			putGameArgsMap(map.get("key"), map);
		}

		// アクティビティ再起動
		refreshList();
	}

	public static void releaseMemory() {
		getGameListInterface().releaseMemory();
	}

	/**
	 * getter
	 * 
	 * @return LinkedHashMap<String, LinkedHashMap<String, String>>
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> getGameMap() {
		return gameMap;
	}
}
