/*
 * Builds and restores a scratch-pad image of startup data, held by a singleton that init()
 * creates. initScrachPad downloads the title ini and init.sc, fills the CG, scene, variable and
 * config stores from the ini, and saves each user file to the SD card. It then writes a fixed
 * layout: a signature, 16*256 reserved bytes, the slot ratio, machine parameters, a revision int,
 * the common-image signature, one length-prefixed entry per user file, the init.sc signature and
 * the scenario text. readFromScrachPad walks the same layout in the same order, so both methods
 * must change together.
 */
package jp.quadavex.cmn.mgr;

import android.os.Bundle;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.exception.ServerErrorException;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.DownloadUtil;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.Position;
import jp.quadavex.cmn.util.ScrachPadUtil;
import jp.quadavex.cmn.worker.UserFile;

/**
 * スクラッチパッド及びSDカードのデータ位置を管理
 */
public class StorageMgr {

	private static StorageMgr me;
	private String initScenario;
	private int posCommonImg = -1;
	private int posSettingInfo = -1;
	private int posSlot = -1;
	private int posCgImage = -1;

	/**
	 * Returns null until init() has run.
	 */
	public static StorageMgr getInstance() {
		return me;
	}

	/**
	 * Each call replaces the singleton, so earlier positions and the cached init scenario are
	 * dropped.
	 */
	public static void init() {
		me = new StorageMgr();
		me.posCommonImg = -1;
		me.posSettingInfo = -1;
		me.posSlot = -1;
		me.posCgImage = -1;
		me.initScenario = null;
	}

	private StorageMgr() {
	}

	/**
	 * スクラッチパッド初期化
	 */
	public void initScrachPad(MagMain.InitTask task) throws Exception {

		TextMgr.addConsoleBufferSp(this, "initScrachPad()");

		// 起動時の引数でstatus3が"302"の場合はデータを初期化する
		Bundle bi = GS.ma.getIntent().getExtras();

		if (bi != null) {
			if (bi.getString("status3") != null
					&& bi.getString("status3").equals("302")) {

				// SDカード内のファイル削除
				DataClearMgr.deleteFilesFromSd("");

				// セーブデータを初期化する
				SaveLoadMgr.clearSaveDataAry();

				// 永続データを初期化する
				PersistentMgr.clear();

				// スクリプト変数を初期化する
				VarMgr.init();
			}
		}

		FileUtil.makeDirToSd(CD.DN_COMMON, CD.ROOT_TARGET_APP);
		FileUtil.makeDirToSd(CD.DN_USER_FILE);
		FileUtil.makeDirToSd(CD.DN_SAVE_DATA);

		// スクラッチパッドを初期化
		ScrachPadUtil.init();

		// ファイル入出力用のポジションを初期化
		Position pos = new Position(0);

		// title.iniファイル読み込み
		String titleIni = "title" + (GS.argsBranchCode.equals("0") ? "" : "_"+ GS.argsBranchCode) + ".ini";
		// Branch code "0" gives "title.ini"; any other code, for example "2", gives "title_2.ini".
		String url = Common.makeUrl(CD.PHP_INFO_DL, titleIni, "");
		String initFile = "";
		String slotNumberRatio = "100"; // スロットの出現率

		// A failed download leaves initFile empty, which the check below turns into a server
		// error.
		byte[] initData = DownloadUtil.download(url, CD.DOWNLOAD_MODE_TEXT);
		if(initData != null)
			initFile = new String(initData, "SJIS");

		// The reply must begin with "00000"; otherwise its first five characters, or the whole
		// text if shorter, become the error message, so "00012abc" reports "00012".
		if (initFile.equals("") //
				|| !initFile.startsWith("00000")) {
			// サーバーエラー
			throw new ServerErrorException(initFile.length() < 5 ? initFile : initFile.substring(0, 5));
		}

		// CG情報、シーン情報のマップを初期化する
		CgListMgr.init();
		// The maps are emptied before parsing so a repeated run does not keep entries from an
		// earlier ini.
		SceneListMgr.init();
		SettingMgr.mapUserSystemVar.clear();

		task.updateProgress(10);
		Vector<String> vecInit = Common.split(initFile, "\r\n");
		Enumeration<String> em = vecInit.elements();

		UserFile[] ufAry = UserFile.getUserFiles();

		// Slot 0 is seeded with "Voice/SE" below, and the first se_chara line overwrites it
		// because this counter starts at 0.
		int seCharaIdx = 0; // SE配列順番
		// コンフィグの音声・効果音ファイル配置を初期化する
		PersistentMgr.putConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + "0", "Voice/SE", false);

		// タイトルINIファイルを処理する
		while (em.hasMoreElements()) {

			// "="で分割
			String strBuf = em.nextElement();
			// A key matching a user-file label takes the text after "=" as that file's name, and
			// no other branch handles that line.
			String[] strAry = Common.splitToStringAry(strBuf, "=");

			boolean isUserFile = false;
			for (int i = 0; i < ufAry.length; i++)
				if (strAry[0].equals(ufAry[i].getLabelName())) {
					isUserFile = true;
					ufAry[i].setFileName(strAry[1]);
					break;
				}

			// ユーザーファイルじゃない場合
			if (!isUserFile) {
				// CG リストの場合、CGのマップにキーとCGアイテムを追加
				if (strAry[0].equals("cgImg")) {
					// CG情報を取得する
					String[] vec = Common
							.splitToStringAry(strAry[1], ",");
					CgListMgr.CgItem ci = new CgListMgr.CgItem();
					ci.fn = vec[0].toLowerCase();
					if(vec.length > 1 && !vec[1].trim().equals("") )
						ci.thum = vec[1].toLowerCase();
					else
						ci.thum = ci.fn + "_thum";

					// CGマップにCGアイテムをセットする
					CgListMgr.getHmCgItem().put(ci.fn.toLowerCase(), ci);
				}

				// シーンリストの場合、シーンのマップにキーとシーンアイテムを追加
				else if (strAry[0].equals("scene")) {

					// シーン情報を取得する
					Vector<String> vec = Common.split(strAry[1], ",");
					SceneListMgr.SceneItem si = new SceneListMgr.SceneItem();
					// キーは2番目,1番目の順に入れる
					si.stotar = vec.elementAt(1) + "," + vec.elementAt(0);
					si.name = vec.elementAt(2);
					if (vec.size() > 3) { // サムネイルが存在する場合
						si.fn = vec.elementAt(3);
					}

					// シーンマップにシーンアイテムをセットする
					SceneListMgr.getHmSceneItem().put(si.stotar, si);
				}

				// ユーザ変数設定道むリストの場合、ユーザ変数設定項目マップにキーとリスト情報を追加
				else if (strAry[0].equals("userVar")) {

					// The format is "name,default;k1,v1;k2,v2": the first part names the variable
					// and its default, and the rest become ordered choices, giving
					// mapUserSystemVar["sf.name"] = {k1=v1, k2=v2}.
					Vector<String> vec = Common.split(strAry[1], ";");
					LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
					for (int i = 1; i < vec.size(); i++) { // idx0は変数名なのでidx1から
						map.put(Common.splitToStringAry(vec.get(i), ",")[0],
								Common.splitToStringAry(vec.get(i), ",")[1]);
					}

					SettingMgr.mapUserSystemVar.put("sf."
							+ Common.splitToStringAry(vec.get(0), ",")[0], map);

					// 変数の初期化
					String vn = "sf."
							+ Common.splitToStringAry(vec.get(0), ",")[0];
					// An existing value is kept, so only a missing variable gets the default;
					// systemVar below overwrites without checking.
					if (VarMgr.htSfVar.get(vn) == null)
						VarMgr.htSfVar.put(vn,
								Common.splitToStringAry(vec.get(0), ",")[1]);
				}

				// システム固定変数指定リストの場合、変数マップに変数名とデフォルト値を追加
				else if (strAry[0].equals("systemVar")) {
					String ary[] = Common.splitToStringAry(strAry[1], ",");
					VarMgr.htSfVar.put("sf." + ary[0], ary[1]);
				}

				// スロットマシンの出現率項目の場合、スロットの出現率に格納
				else if (strAry[0].equals("slotNumberRatio")) {
					slotNumberRatio = strAry[1];
				}

				// 音声・効果音アニメ音声ファイル配置の場合
				else if (strAry[0].equals("se_chara")) {
					PersistentMgr.putConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + seCharaIdx, strAry[1], false);
					seCharaIdx++;
				}
				// アプリのアップデートを要求するバージョンの場合
				else if (strAry[0].equals("min_adv_version")) {
					PersistentMgr.putConfig(CD.CONFIG_PROP_MIN_ADV_VERSINO, strAry[1], false);
				} else {
					// Empty keys are rejected before substring is called, so keys starting with
					// "#" are skipped as comments without an index error.
					if (strAry.length > 1 //
							&& !strAry[1].equals("") //
							&& !strAry[0].equals("") //
							&& !strAry[0].substring(0, 1).equals("#")) {
						PersistentMgr.putTitleIni(strAry[0], strAry[1], // キー,バリュー
								false);
					}
				}
			}
		}// タイトルINIファイルを処理する

		// 依存関係があるので順番に注意
		PersistentMgr.flush();
		SettingMgr.flushUserSystemVar();

		// 先頭のシグネチャを書き込む
		ScrachPadUtil.writeIntToScratchPad(pos, 1900823822);

		// スロットの出現率の情報を独自で設定
		pos.pos += 16 * 256;
		ScrachPadUtil
				.writeIntToScratchPad(pos, Integer.parseInt(slotNumberRatio));

		// スロットの出現率の設定
		SlotMgr.setSlotNumberRatio(Integer.parseInt(slotNumberRatio));

		// 端末パラメーターを設定
		String machineParams = GS.getMachineParams();
		// The prefix is the Shift_JIS byte count, which the reader passes back to
		// readStringFromScratchPad as the length.
		ScrachPadUtil.writeIntToScratchPad(pos, machineParams.getBytes(
				"SJIS").length);
		ScrachPadUtil.writeString(pos, machineParams);

		// CG情報、シーン情報のリビジョンのを設定
		ScrachPadUtil.writeIntToScratchPad(pos, 0);

		// 共通CG画像を読み込むポジションを取得
		posCommonImg = pos.pos;

		// 共通CG画像領域のシグネチャ
		ScrachPadUtil.writeIntToScratchPad(pos, 2024133574);

		// 共通CG画像ファイルを取得
		for (int i = 0; i < ufAry.length; i++) {

			// Each file records where its length field starts, before the entry is written.
			ufAry[i].setPos(pos.pos);

			byte[] fileData = null;
			if (ufAry[i].getLabelName().equals(CD.USER_FILE_TITLE_BGM)) {
				url = Common.makeUrl(CD.PHP_PARTS_DL, CD.PARTS_TYPE_BGM, Common
						.replaceString(ufAry[i].getFileName(), ".ogg", ""));
			} else if (ufAry[i].getLabelName().equals(CD.USER_FILE_TITLE_IMAGE))
				url = Common.makeUrl(CD.PHP_PARTS_DL, CD.PARTS_TYPE_BG_IMAGE, ufAry[i]
						.getFileName());
			else
				url = Common.makeUrl(CD.PHP_PARTS_DL, CD.PARTS_TYPE_MULTI, ufAry[i]
						.getFileName());

			// An empty name leads to a zero length, so the reader's skip of that entry advances by
			// nothing.
			if (ufAry[i].getFileName().equals(""))
				fileData = null;
			else {
				fileData = DownloadUtil.download(url, CD.DOWNLOAD_MODE_BINARY);

				// 共通CG画像の存在チェック
				if (fileData == null //
						|| fileData.length == 0) {
					throw new ServerErrorException(ufAry[i].getLabelName()
							+ "," + ufAry[i].getFileName());
				}
			}

			// 空文字の場合は0に初期化する
			if (fileData == null) {
				ScrachPadUtil.writeIntToScratchPad(pos, 0);
			} else {
				String sdfFn = CD.DN_USER_FILE + ufAry[i].getLabelName();
				FileUtil.writeToSd(fileData, sdfFn);
				// Only the SD path is stored in the pad, not the file bytes; the length int lets
				// the reader skip over the path.
				ScrachPadUtil.writeIntToScratchPad(pos, sdfFn.getBytes().length);
				ScrachPadUtil.writeByteArrayToScratchPad(pos, sdfFn.getBytes());
			}

			// With three files, progress goes 30, 50, 70 after each one; the integer math keeps it
			// between 10 and 70.
			task.updateProgress(10 + (60 * (i + 1) / ufAry.length));
		}

		// init.scの取得
		ScrachPadUtil.writeIntToScratchPad(pos, 2020822051);

		url = Common.makeUrl(CD.PHP_INFO_DL, "init.sc", "");
		initData = DownloadUtil.download(url, CD.DOWNLOAD_MODE_TEXT);
		if(initData != null)
			initScenario = new String(initData, "SJIS");

		// Same "00000" check as the title ini; a null download reports an empty message.
		if (initScenario == null //
				|| !initScenario.startsWith("00000")) {

			// サーバーエラー
			throw new ServerErrorException(initScenario == null ? "" : initScenario.length() < 5 ? initScenario : initScenario.substring(0,5));
		}

		ScrachPadUtil.writeIntToScratchPad(pos, initScenario.getBytes(
				"SJIS").length);
		ScrachPadUtil.writeString(pos, initScenario);

		task.updateProgress(80);

		// CG情報、シーン情報のリビジョンを変更し、CG情報をリードする
		CgListMgr.flushCgList();
		// Reads the CG list back after flushing, the same call readFromScrachPad depends on.
		CgListMgr.readCgList();
		SceneListMgr.flushSceneList();
		task.updateProgress(90);

		task.updateProgress(100);

		// 画像、CG等保管用ディレクトリを作成する
		FileUtil.makeDirToSd(CD.DN_SDF);
		FileUtil.makeDirToSd("bm" + File.separator);
		FileUtil.makeDirToSd("se" + File.separator);
		FileUtil.makeDirToSd("bi" + File.separator);
		FileUtil.makeDirToSd("fi" + File.separator);
		FileUtil.makeDirToSd("rl" + File.separator);
		// The pad is initialised again once writing is done, as readFromScrachPad does after a
		// successful read.
		ScrachPadUtil.init();
	}// initScratchPad

	/**
	 * スクラッチパッド読み込み
	 */
	public boolean readFromScrachPad() {

		TextMgr.addConsoleBufferSp(this, "readFromScrachPad()");

		Position pos = new Position(0);
		int i;

		// Any exception, such as a short or corrupt pad, is logged and reported as false rather
		// than thrown.
		try {
			// シグネチャが一致しない場合は後続の読み込みを行わない
			i = ScrachPadUtil.readIntFromScratchPad(pos);
			// A mismatch returns false before any state is changed.
			if (i != 1900823822)
				return false;

			// 予約領域を読み飛ばす
			pos.pos += 16 * 256;

			// スロットの出現率を設定する
			SlotMgr.setSlotNumberRatio(ScrachPadUtil.readIntFromScratchPad(pos));

			// 端末パラメーターを読み込む
			i = ScrachPadUtil.readIntFromScratchPad(pos);

			String machineParams = ScrachPadUtil.readStringFromScratchPad(pos,
					i);
			GS.setMachineParams(machineParams);

			// CG情報、シーン情報のリビジョンを読み飛ばす
			pos.pos += 4;

			// 共通CG画像を読み込むポジションを取得
			posCommonImg = pos.pos;

			// posCommonImg, set just above, points at this signature, matching the position
			// recorded during writing.
			i = ScrachPadUtil.readIntFromScratchPad(pos);

			if (i != 2024133574)
				return false;

			UserFile[] ufAry = UserFile.getUserFiles();

			// Only lengths are read here: each file's position is stored and its entry is skipped.
			for (int j = 0; j < ufAry.length; j++) {
				ufAry[j].setPos(pos.pos);
				i = ScrachPadUtil.readIntFromScratchPad(pos);
				pos.pos += i;
			}

			// init.scのシグネチャを確認
			i = ScrachPadUtil.readIntFromScratchPad(pos);
			if (i != 2020822051)
				return false;

			i = ScrachPadUtil.readIntFromScratchPad(pos);
			initScenario = ScrachPadUtil.readStringFromScratchPad(pos, i);

			// Both lists must load, and either one failing rejects the whole pad.
			if (!CgListMgr.readCgList())
				return false;
			if (!SceneListMgr.readSceneList())
				return false;

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			return false;
		}

		// Reached only when every signature and list check has passed.
		ScrachPadUtil.init();

		return true;
	}// readFromScratchPad

	public int getPosSlot() {
		return this.posSlot;
	}

	public String getInitScenario() {
		return this.initScenario;
	}

	public void setInitScenario(String initScenario) {
		this.initScenario = initScenario;
	}

	public int getPosCgImage() {
		return this.posCgImage;
	}

	public int getPosCommonImg() {
		return this.posCommonImg;
	}

	public int getPosSettingInfo() {
		return this.posSettingInfo;
	}
}
