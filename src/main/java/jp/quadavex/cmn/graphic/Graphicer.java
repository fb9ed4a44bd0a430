/*
 * Manages the image layers of two pages, a front page chosen by page 0 and a back page chosen by
 * any other page value, and draws them through Graphics. Each page has one background MagImage and
 * an array of nImageLayer foreground MagImages. Script commands arrive as string maps:
 * magImageFromHt resolves their layer and page keys to a slot, naming or adding slots as needed.
 * putImage, putImageP and screenShot update the slot and queue bitmap bind requests while holding
 * Graphics.renderCountLockObject. showFace then puts the front page's images into the display list
 * and requests a render. One shared instance lives in the static field me; init or setInstance
 * must run before getInstance, showFace or the other static helpers that use it. Motion commands
 * are passed on to ImageMover.
 */
package jp.quadavex.cmn.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * 画像管理クラス。<br />
 * 現在の画像レイヤ設定、画像オブジェクトを所有し、<br />
 * 表画面、裏画面への画像描画を行う。<br />
 */
public class Graphicer implements Serializable {

	/**
	 * Serialization writes only instance fields. The static position percentages, timer and flags
	 * stay with the class, and ruleImage is transient, so getRuleImage recreates it after a
	 * restore.
	 */
	private static final long serialVersionUID = 1L;

	/** 自身のインスタンス */
	private static Graphicer me;

	// 画面描画プロパティ（パーセント値）
	private static int posxMoreLeft = 13;
	/**
	 * Each posx value is a percentage of SM.TITLE_IMAGE_WIDTH that posX uses as an anchor for one
	 * named position. For example, a width of 800 with posxLeft at 25 puts the "left" anchor at
	 * 200. posXSetting can replace any of these values.
	 */
	private static int posxLeft = 25;
	private static int posxLeftCenter = 38;
	private static int posxCenter = 50;
	private static int posxRightCenter = 62;
	private static int posxRight = 75;
	private static int posxMoreRight = 87;

	/** ダウンロード待ち表示フラグ */
	private static boolean bShowWaitDownloadPlease = false;

	/** レイヤの初期状態は表、裏各3つずつ */
	public int nImageLayer = 3;

	/** クリック待ち表示フラグ */
	public boolean bShowWaitClick = false;

	/** 前景レイヤの画像オブジェクト(表画面)…複数存在しうる. */
	private MagImage[] faceForeImages;
	/** 背景画像のレイヤオブジェクト(表画面) */
	private MagImage faceBackImage;

	/**
	 * 前景レイヤの画像オブジェクト(裏画面)…複数存在しうる.
	 */
	private MagImage[] shadowForeImages;
	/**
	 * 背景画像のレイヤオブジェクト(裏画面)
	 */
	private MagImage shadowBackImage;

	/**
	 * Holds the time of the last click-wait refresh in timerExpiredFromSE. It starts at 0, so the
	 * first timer call after class load always passes the interval check.
	 */
	private static long timerTimeBefore = 0;

	/**
	 * Cleared to an empty string by init.
	 */
	public String selectFrameName;

	/** ルールテクスチャ画像 */
	private transient MagImage ruleImage;

	/**
	 * Only init creates instances here; setInstance installs an instance created elsewhere.
	 */
	private Graphicer() {}

	/**
	 * 画面の再初期化。
	 */
	public static void init() {
		// Builds a new instance and drops every image of the previous one. nImageLayer is reset to
		// 3 before initImageLayer, so both pages start with three foreground slots.
		me = new Graphicer();
		me.nImageLayer = 3;
		bShowWaitDownloadPlease = false;
		me.bShowWaitClick = false;
		me.selectFrameName = "";
		SelectMgr.frameDrawable = null;
		// Must come after nImageLayer is set, because initImageLayer sizes both foreground arrays
		// from it.
		me.initImageLayer();
	}

	/**
	 * <p>表示位置(横)の設定を行う（タイトルの設定ファイルから読み込む）</p>
	 */
	public static void posXSetting() {
		// Each key keeps its current value when the title ini returns an empty string. A non-empty
		// value goes through Integer.parseInt, so a non-numeric value throws NumberFormatException
		// and any key later in this sequence is left unchanged.
		if (!PersistentMgr.getTitleIni("system_posx_left").equals("")) {
			posxLeft = Integer.parseInt(PersistentMgr.getTitleIni("system_posx_left"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_more_left").equals("")) {
			posxMoreLeft = Integer.parseInt(PersistentMgr
					.getTitleIni("system_posx_more_left"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_left_center").equals("")) {
			posxLeftCenter = Integer.parseInt(PersistentMgr
					.getTitleIni("system_posx_left_center"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_right_center").equals("")) {
			posxRightCenter = Integer.parseInt(PersistentMgr
					.getTitleIni("system_posx_right_center"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_right").equals("")) {
			posxRight = Integer.parseInt(PersistentMgr
					.getTitleIni("system_posx_right"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_more_right").equals("")) {
			posxMoreRight = Integer.parseInt(PersistentMgr
					.getTitleIni("system_posx_more_right"));
		}
		if (!PersistentMgr.getTitleIni("system_posx_center").equals("")) {
			posxCenter = Integer.parseInt(PersistentMgr.getTitleIni("system_posx_center"));
		}
	}

	/**
	 * <p>使用するBitmapFactoryのオプションの設定を行う。
	 * 画質設定からサンプリングレートとBitmapの形式を決める。</p>
	 */
	public static void resetBitmapFactoryOptions() {
		// A fresh Options object drops any flags left from earlier decoding. inSampleSizeSetting
		// has to follow, because it writes into Graphics.options.
		Graphics.options = new BitmapFactory.Options();

		// ----- サンプリングレート設定 -----
		inSampleSizeSetting();

		// 画質設定からBitmapの形式を決める
		if (SettingMgr.getImageQuality() < 3) {
			// Quality 0, 1 and 2 decode to 16-bit ARGB_4444 bitmaps, and quality 3 or higher to
			// 32-bit ARGB_8888.
			Graphics.bitmapConfig = Bitmap.Config.ARGB_4444;
		} else {
			Graphics.bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		GS.titleImageToNull();

		// Any exception from SM.machineParamsSetting is logged and swallowed, so the options and
		// bitmap config set above stay in effect.
		try {
			// デバイス固有パラメータ取得・設定
			SM.machineParamsSetting();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * サンプリングレート設定。
	 * Image Quality設定から割り出す。
	 */
	public static void inSampleSizeSetting() {
		// For quality below 2 the sample size is 3 minus the quality: quality 0 gives 3 and
		// quality 1 gives 2. Quality 2 and higher gives 1. The chosen value is also stored in
		// SM.inSampleSizeOrg.
		if (SettingMgr.getImageQuality() < 2) {
			Graphics.options.inSampleSize = 3 - SettingMgr.getImageQuality();
		} else {
			Graphics.options.inSampleSize = 1;
		}

		// 設定したサンプリングレートを保持する
		SM.inSampleSizeOrg = Graphics.options.inSampleSize;
	}

	/**
	 * インスタンスの取得
	 * @return
	 */
	public static Graphicer getInstance() {
		// Returns null until init or setInstance has run.
		return me;
	}

	/**
	 * インスタンスの設定
	 */
	public static void setInstance(Graphicer you) {
		// Installs the given instance as is; its arrays and nImageLayer are not checked or
		// rebuilt.
		me = you;
	}

	/**
	 * 各レイヤ保持画像オブジェクトの初期化
	 */
	private void initImageLayer() {
		// Both background images and every foreground slot are new objects. Slot i gets index
		// (i+1)*1000 on both pages, so three layers get 1000, 2000 and 3000. The front and back
		// slots at the same position share index and layerNumber, which keeps copyLayers and
		// sorting consistent.
		faceBackImage = new MagImage();
		shadowBackImage = new MagImage();
		faceForeImages = new MagImage[nImageLayer];
		shadowForeImages = new MagImage[nImageLayer];
		int index = 1000;
		for (int i = 0; i < nImageLayer; i++) {
			faceForeImages[i] = new MagImage();
			shadowForeImages[i] = new MagImage();
			faceForeImages[i].index = index;
			faceForeImages[i].layerNumber = i;
			shadowForeImages[i].index = index;
			shadowForeImages[i].layerNumber = i;
			index += 1000;
		}
	}

	/**
	 * オブジェクト内プロパティの再設定
	 */
	public void loadObject() {
		// Textures are reset first, then each image reloads its own state. The loops run to
		// nImageLayer and rely on both arrays being at least that long, which laycount maintains.
		resetTexture();
		for (int i = 0; i < nImageLayer; i++) {
			faceForeImages[i].loadObject();
			shadowForeImages[i].loadObject();
		}
		faceBackImage.loadObject();
		shadowBackImage.loadObject();
	}

	/**
	 * インサンプルサイズ再設定に伴う画像サイズ再設定
	 */
	public void adjustInSampleSize(int inSampleSize) {
		// Passes the new sample size to every image on both pages, backgrounds included.
		for (int i = 0; i < nImageLayer; i++) {
			faceForeImages[i].adjustInSampleSize(inSampleSize);
			shadowForeImages[i].adjustInSampleSize(inSampleSize);
		}
		faceBackImage.adjustInSampleSize(inSampleSize);
		shadowBackImage.adjustInSampleSize(inSampleSize);
	}

	/**
	 * BG/前景レイヤを画面出力する。
	 */
	public static void showFace(boolean bJoinEnd) {
		// Draws with no shake offset.
		showFace(0, 0, bJoinEnd);
	}

	/**
	 * BG/前景レイヤを画面出力する。<br />
	 * @param shiftV   縦ズレ幅
	 * @param shiftH   横ズレ幅
	 * @param bJoinEnd レンダリング要求に渡すフラグ
	 */
	synchronized protected static void showFace(int shiftV, int shiftH, boolean bJoinEnd) {
		// Synchronized on the class, so concurrent showFace calls run one at a time. Images are
		// registered in this order: the background as type BI, then the foreground slots in array
		// order with the default mask-aware type, then the text layer backgrounds.
		// sortListShowOpengl reorders the list before the render request. Any exception is logged
		// and not rethrown.
		try {
			Graphicer g = getInstance();

			// BG表画像を画面描画
			g.imageToGraphics(g.faceBackImage, 255, shiftV, shiftH, CD.PUT_IMAGE_TYPE_BI);

			// 前景表画像を画面描画
			for (int i = 0; i < g.faceForeImages.length; i++) {
				// This overload passes type PUT_IMAGE_TYPE_FI_BOTH and location -1.
				g.imageToGraphics(g.faceForeImages[i], 255, shiftV, shiftH);
			}

			// 文字レイヤBGを描画
			for (int i = 0; i < TextMgr.getInstance().getNTextLayer(); i++) {
				TextMgr.getInstance().getFaceTexts()[i].showBackImage(255);
			}

			// 表示リストのソート
			Graphics.sortListShowOpengl();

			// レンダリング要求
			Graphics.requestRender(bJoinEnd);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * 画像を画面描画する。（通常画像）
	 * @param mi 描画する画像のオブジェクト
	 * @param alpha 画像表示上の透明設定
	 */
	protected void imageToGraphics(MagImage mi, int alpha) {
		// Every shorter overload ends in the six-argument version, filling in shift 0, type
		// PUT_IMAGE_TYPE_FI_BOTH and location -1 as needed.
		this.imageToGraphics(mi, alpha, 0, 0);
	}

	/**
	 * 画像を画面描画する。
	 * @param mi 描画する画像のオブジェクト
	 * @param alpha 画像表示上の透明設定
	 * @param type 画像表示の型
	 */
	protected void imageToGraphics(MagImage mi, int alpha, int type) {
		this.imageToGraphics(mi, alpha, 0, 0, type);
	}

	/**
	 * 画像を画面描画する。（通常画像）
	 * @param mi 描画する画像のオブジェクト
	 * @param alpha 画像表示上の透明設定
	 * @param shiftV 画面描画座標の縦ズレ設定
	 * @param shiftH 画面描画座標の横ズレ設定
	 */
	protected void imageToGraphics(MagImage mi, int alpha, int shiftV, int shiftH) {
		this.imageToGraphics(mi, alpha, shiftV, shiftH, CD.PUT_IMAGE_TYPE_FI_BOTH);
	}

	/**
	 * 画像を画面描画する。
	 * @param mi 描画する画像のオブジェクト
	 * @param alpha 画像表示上の透明設定
	 * @param shiftV 画面描画座標の縦ズレ設定
	 * @param shiftH 画面描画座標の横ズレ設定
	 * @param type 画像表示の型
	 */
	protected void imageToGraphics(MagImage mi, int alpha, int shiftV, int shiftH, int type) {
		// A location of -1 is passed unchanged to Graphics.putShowOpengl.
		this.imageToGraphics(mi, alpha, shiftV, shiftH, type, -1);
	}

	/**
	 * 画像を画面描画する。
	 * @param mi
	 * @param alpha
	 * @param shiftV
	 * @param shiftH
	 * @param type
	 * @param location	表示リストへの登録位置
	 */
	protected void imageToGraphics(MagImage mi, int alpha, int shiftV, int shiftH, int type, int location) {
		// 表示不可の場合は終了する
		if (mi == null	|| !mi.bVisible || mi.opacity == 0 || mi.name.equals("")) {
			// Nothing is registered for a null, hidden, fully transparent or unnamed image. An
			// image whose imageMo is already in the display list is also skipped, so a second call
			// does not add it twice.
			return;
		} else if (Graphics.containsShowOpengl(mi.imageMo)) {
			// 既に登録されている場合
			return;
		}

		// 画像の表示要求発行
		MagOpengl mo = mi.imageMo;

		// 透明度標準設定
		mi.maskMo.alpha = alpha;
		// The mask and the body get the same alpha and the same shifts, so they fade and shake
		// together.
		mo.alpha = alpha;

		// シェイク位置シフト
		mi.maskMo.shiftV = shiftV;
		mo.shiftV = shiftV;
		mi.maskMo.shiftH = shiftH;
		mo.shiftH = shiftH;

		// This is a provisional type; the branches below may replace it.
		mo.type = type;


		// 描画設定
		// ※マスクがない場合は、マスク処理を行わない
		if ((type == CD.PUT_IMAGE_TYPE_FI_BOTH || type == CD.PUT_IMAGE_TYPE_FI_BODY) && mi.maskPathOfSd.equals("")) {
			// A mask-aware type with no mask path falls back to BI, and only the body is
			// registered. For example, FI_BODY with an empty maskPathOfSd draws as a plain image.
			type = CD.PUT_IMAGE_TYPE_BI;
			mo.type = type;
			Graphics.putShowOpengl(mo, location);
		}
		// マスク付き通常表示
		else if (type == CD.PUT_IMAGE_TYPE_FI_BOTH) {
			// With a mask present, the mask object goes in first as FI_MASK, then the body as
			// FI_BODY, both at the same location.
			mi.maskMo.type = CD.PUT_IMAGE_TYPE_FI_MASK;
			Graphics.putShowOpengl(mi.maskMo, location);
			type = CD.PUT_IMAGE_TYPE_FI_BODY;
			mo.type = type;
			Graphics.putShowOpengl(mo, location);
		}
		// マスクのみ表示
		else if (type == CD.PUT_IMAGE_TYPE_FI_MASK) {
			// A mask-only request registers nothing when the image has no mask path.
			if (!mi.maskPathOfSd.equals("")) {
				mi.maskMo.type = CD.PUT_IMAGE_TYPE_FI_MASK;
				Graphics.putShowOpengl(mi.maskMo, location);
			}
		}
		// 通常
		else {
			// Any other type, such as BI for backgrounds, is registered unchanged.
			Graphics.putShowOpengl(mo, location);
		}

	}

	/**
	 * 前景レイヤーの画像を改めて展開する。
	 * @param ht 引数Map
	 */
	public void putForeimages(HashMap<String, String> ht, String step) throws Exception {
		// Reloads every named foreground slot of the chosen page by calling putImage once per
		// slot. The caller's map is changed: its layer key is overwritten each time and ends up
		// holding the last slot's layer.
		MagImage[] fores = null;
		if (this.pageFromHt(ht) == 0) {
			fores = this.faceForeImages;
		} else {
			fores = this.shadowForeImages;
		}

		MagImage mi = null;
		for (int i = 0, length = fores.length; i < length; i++) {
			mi = fores[i];

			// Writing the slot's name, or its number when unnamed, makes magImageFromHt inside
			// putImage resolve back to this same slot.
			if (mi.layerName != null && !mi.layerName.equals("")) {
				ht.put("layer", mi.layerName);
			} else {
				ht.put("layer", Integer.toString(mi.layerNumber));
			}
			// Empty slots are skipped. Each loaded slot goes through putImage with bShow true, so
			// it may redraw once per slot.
			if (mi.name != null && !mi.name.equals("")) {
				this.putImage(ht, step);
			}
		}
	}

	/**
	 * スクリーンショットの取得を行う。
	 * @param ht
	 * @throws Exception
	 */
	public void screenShot(HashMap<String, String> ht) throws Exception {

		// 画面情報をBitmapに格納
		Graphics.bGetScreenshot = true;
		// The screenshot flag is set before this render request. The code below reads
		// SaveLoadMgr.screenshot and stops early if it is null or already recycled.
		showFace(true);

		if (SaveLoadMgr.screenshot == null || SaveLoadMgr.screenshot.isRecycled()) {
			return;
		}

		// 高さ優先のため高さの比率を算出
		float rate = (float)SM.SCALE_ORG_HEIGHT / (float)SaveLoadMgr.screenshot.getHeight();
		// The rate scales the capture to height SM.SCALE_ORG_HEIGHT, keeping the aspect ratio. The
		// float casts avoid integer division: 720 over 1080 would be 0 as int but about 0.667 as
		// float. The resized bitmap replaces SaveLoadMgr.screenshot.
		SaveLoadMgr.screenshot = Graphics.resizeBitmap(SaveLoadMgr.screenshot, rate);

		// スクリーンショット用画像オブジェクトの作成
		MagImage mi = this.magImageFromHt(ht);

		// スクリーンショットフラグの設定
		mi.bScreenshot = true;

		// ダミーのファイル名のセット
		mi.name = Long.toString(SystemClock.uptimeMillis());

		// The dummy name built above from SystemClock.uptimeMillis is non-empty, which
		// imageToGraphics requires before drawing. This lock is the same one that guards the
		// texture update block in putImage.
		synchronized (Graphics.renderCountLockObject) {

			// 画像プロパティ設定(描画する部分の指定)※imageBytesに影響するのでここに。
			this.updateImagePropertiesClipping(mi, ht);

			// Bitmap→byte[]変換
			mi.imageBytes = Common.bmp2data(SaveLoadMgr.screenshot, Bitmap.CompressFormat.PNG, 80);

			// 更新
			byte[] imgb = mi.bmpSizeSetting();
			// updateImageProperties runs after bmpSizeSetting, and its pos and top="under"
			// branches read mi.bmpWidth and mi.bmpHeight.
			this.updateImageProperties(mi, ht);

			// 処理共通：画像をバインド要求リストに追加
			Graphics.putBindRequestImage(mi);
			// After the bind request is queued, imageBytes is set to the array returned by
			// bmpSizeSetting, as putImage also does.
			mi.imageBytes = imgb;

			// テクスチャのデリート要求
			Graphics.bDeleteTextureExec = true;

			// Bitmapのリサイクル
			Graphics.recycleMe(SaveLoadMgr.screenshot);
		}

		// 表示
		if (this.pageFromHt(ht) == 0) {
			// トランジション中であれば、レンダラーに処理を任せて要求を行わない
			if (ImageMover.isTransNow("")) {
				//レンダラーの要求のみ実行
				Graphics.requestNoRender();
			} else {
				//レンダラー要求
				showFace(true);
			}
		}
	}

	/**
	 * レイヤの設定を行う。<br />
	 * @param ht スクリプトからの引数Map
	 */
	public void layopt(HashMap<String, String> ht) throws Exception {
		// A map without a layer key changes nothing.
		String layer = ht.get("layer");
		if (layer != null) {
			// 入力ウィンドウの位置設定の場合
			if (layer.indexOf("message") >= 0) {
				// Any layer name containing "message" goes to TextMgr for positioning instead of
				// the image layers.
				TextMgr.getInstance().position(ht);
			} else {
				// This lookup may name a free slot, or add a slot, for a layer name not seen
				// before.
				MagImage mi = this.magImageFromHt(ht);

				/*
				 * 画像が展開済みで、既存の画像と画像指定が異なる場合は
				 * 画像を展開しなおす。
				 */
				if (((ht.get("grayscale") != null && !ht.get("grayscale").equals(mi.grayscale))
						|| (ht.get("blur") != null && !ht.get("blur").equals(mi.blur))
						|| (ht.get("colorfilter") != null && !ht.get("colorfilter").equals(mi.colorFilterRGBA))
						|| (ht.get("mask") != null && !ht.get("mask").equals(mi.nameMask))
						|| (ht.get("storage") != null && !ht.get("storage").equals(mi.name)))
						&& mi.name != null && !mi.name.equals("")
				) {
					// 新しい画像を展開しなおす
					this.putImage(ht, "");
				} else {
					// The visibility is captured before the update, so hiding a visible image
					// still triggers a redraw.
					boolean bVisible = mi.bVisible;

					// 画像プロパティ設定
					this.updateImagePropertiesClipping(mi, ht);
					this.updateImageProperties(mi, ht);

					// 表示すべき画像の場合
					if ((mi.bVisible || bVisible) && mi.isFacePage()) {
						// ムービー再生中の場合
						if (ImageMover.isMediaNow()){
							// During movie playback the thread sleeps for the crossfade average
							// time in milliseconds instead of redrawing.
							SystemClock.sleep(ImageMover.timeMgrCross.averageTime);
						}
						// 通常時は、画像を画面描画する
						else {
							// In skip mode the render request gets bJoinEnd false.
							this.showFace(!StepExecuter.isSkipModeNow());
						}
					}
				}
			}
		}
	}

	/**
	 * 画像を展開し、レイヤに設定する。<br />
	 * @param ht スクリプトからの引数Map
	 * @param step ステップ情報
	 * @throws Exception
	 */
	public void putImage(HashMap<String, String> ht, String step) throws Exception {
		// Always requests a redraw for front-page images.
		this.putImage(ht, true, step);
	}

	/**
	 * 画像を展開し、レイヤに設定する。<br />
	 * @param ht スクリプトからの引数Map
	 * @param bShow 表示更新を行うかどうか
	 * @param step {@link #putImage(HashMap, String)}参照
	 * @throws Exception
	 */
	public void putImage(HashMap<String, String> ht, boolean bShow, String step) throws Exception {
		// fnInfo引数内容を整理する(fnInfoの意味は、Stepを見ること)
		ht.put("fnInfo", StepExecuter.pickupFile(step));

		// Resolved from the layer and page keys; this may name or add a slot.
		MagImage mi = this.magImageFromHt(ht);
		String name = ht.get("storage"), path = null, type = null;
		if (name != null) {
			// fnInfo is split on CD.DELIM, and its second field is used as the parts type, so the
			// string needs at least two fields.
			String[] fnInfo = Common.splitToStringAry(ht.get("fnInfo"), CD.DELIM);
			type = fnInfo[1];
			// When started from CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC, the type is CD.DN_USER_FILE
			// without its last character.
			if (GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
				type = CD.DN_USER_FILE.substring(0, CD.DN_USER_FILE.length() - 1);
			}
			path = Slot.partsFilePathAtSd(name, type);
		} else {
			// スクリプトからの指定なし
			if (mi.name == null || mi.name.equals("")) {
				// With no storage key and nothing loaded in the slot, the method logs a warning
				// and returns without redrawing.
				Common.putLogWarning(this, "[image] storage is invalid. \n" + StepExecuter.stepNow);
				return;
			} else {
				// 展開済みの画像を使う
				name = mi.name;
				// Reusing the loaded file lets layopt call this without storage to reapply
				// grayscale, blur, colorfilter or mask changes to the current image.
				path = mi.imagePathOfSd;
			}
		}

		// -- 既に指定のものが展開されている場合 --
		if (mi.imagePathOfSd.equals(path)
				&& !mi.hasPimage()
				&& (ht.get("grayscale") == null)
				&& (ht.get("blur") == null)
				&& (ht.get("colorfilter") == null)
				&& (ht.get("mask") == null)
		) {
			// 切り出しクリップの指定について上書きだけ行う
			this.updateImagePropertiesClipping(mi, ht);

			// 再設定
			this.updateImageProperties(mi, ht);
		}
		else {
			// 画像ファイルを読まないダミー画像
			if (name.equals(CD.FILE_NAME_VOID)) {
				// The void file name loads no bitmap: the texture and components are dropped, but
				// the name, path and properties are still recorded.
				mi.resetTextureId();
				mi.listImageP = null;
				mi.name = name;
				mi.imagePathOfSd = path;
				this.updateImagePropertiesClipping(mi, ht);
				this.updateImageProperties(mi, ht);
			} else {

				// The texture reset, property update and bind request all run under the
				// render-count lock, so they are applied as one block with respect to other code
				// holding that lock.
				synchronized (Graphics.renderCountLockObject) {

					// The old texture is always reset here, even when the load fails below.
					mi.resetTextureId();

					// 別の画像を展開するので画像構成要素リストを初期化する
					if (ht.get("storage") != null) {
						// Components added by putImageP survive a reload without storage but are
						// dropped when a new file is named.
						mi.listImageP = null;
					}

					mi.name = name;
					mi.imagePathOfSd = path;

					// ファイルがない場合、もう一方の格納先を検索してみる
					if (!MagImage.isExistBitmapAtStorage(mi.imagePathOfSd)) {
						// A file missing from the background location is looked for in the
						// foreground location, and the reverse; other types get no second search.
						if (type.equals(CD.PARTS_TYPE_BG_IMAGE)) {
							mi.imagePathOfSd = Slot.partsFilePathAtSd(name, CD.PARTS_TYPE_FG_IMAGE);
						}
						else if (type.equals(CD.PARTS_TYPE_FG_IMAGE)) {
							mi.imagePathOfSd = Slot.partsFilePathAtSd(name, CD.PARTS_TYPE_BG_IMAGE);
						}
						if (!MagImage.isExistBitmapAtStorage(mi.imagePathOfSd)) {
							// When neither location has the file, the name and path are cleared so
							// imageToGraphics skips this slot, and the method returns without
							// binding or redrawing.
							Common.putLogWarning(this, "File not found. " + mi.name + "\n" + StepExecuter.stepNow);
							mi.imagePathOfSd = "";
							mi.name = "";
							return;
						}
					}

					// 画像プロパティ設定(描画する部分の指定)※imageBytesに影響するのでここに。
					this.updateImagePropertiesClipping(mi, ht);

					// ビットマップ形式・サイズの設定
					byte[] imgb = mi.bmpSizeSetting();
					// This runs after bmpSizeSetting, like in screenShot, so the pos and top
					// branches see the bitmap size it leaves on mi.
					this.updateImageProperties(mi, ht);
					// -- マスク画像対応 --
					if (type != null && type.equals(CD.PARTS_TYPE_FG_IMAGE) ||
							mi.nameMask != null && !mi.nameMask.equals("")) {
						// && binds tighter than ||, so a mask is looked for when the type is
						// foreground or when an explicit mask name is set. Without an explicit
						// name, "_m" is appended to the image name: "chara01" looks for
						// "chara01_m".
						String fnMask = "";
						if (mi.nameMask != null && !mi.nameMask.equals("")) {
							fnMask = mi.nameMask;
						} else {
							fnMask = name + "_m";
						}
						// The mask is looked for first in the foreground location, then the
						// background location; if it is in neither, maskPathOfSd is empty and
						// imageToGraphics draws without a mask.
						mi.maskPathOfSd = Slot.partsFilePathAtSd(fnMask, CD.PARTS_TYPE_FG_IMAGE);
						// もう一方の格納先を検索する
						if (!MagImage.isExistBitmapAtStorage(mi.maskPathOfSd)) {
							mi.maskPathOfSd = Slot.partsFilePathAtSd(fnMask, CD.PARTS_TYPE_BG_IMAGE);
							if (!MagImage.isExistBitmapAtStorage(mi.maskPathOfSd)) {
								mi.maskPathOfSd = "";
							}
						}
					}

					// 処理共通：画像をバインド要求リストに追加
					Graphics.putBindRequestImage(mi);
					// The bytes returned by bmpSizeSetting are assigned only after the bind
					// request is queued.
					mi.imageBytes = imgb;

					// テクスチャのデリート要求
					Graphics.bDeleteTextureExec = true;
				}
			}
		}

		//----------------
		// 表示すべき画像の場合
		//----------------
		if (this.pageFromHt(ht) == 0 && bShow) {
			// トランジション中であれば、レンダラーに処理を任せて要求を行わない
			if (ImageMover.isTransNow("")) {
				//レンダラーの要求のみ実行
				Graphics.requestNoRender();
			} else {
				//レンダラー要求
				this.showFace(true);
			}
		}
	}

	/**
	 * 画像の構成要素を追加する。
	 * @throws Exception
	 */
	public void putImageP(HashMap<String, String> ht) throws Exception {
		// 構成先の画像を取得する
		MagImage mi = this.magImageFromHt(ht);

		// 構成要素の作成
		MagImage.MagImageP mip = mi.createMagImageP();

		// ファイル名の設定
		String fn = ht.get("storage");

		// fnInfo引数内容を整理する(fnInfoの意味は、Stepを見ること)
		String[] fnInfo = Common.splitToStringAry(ht.get("fnInfo"), CD.DELIM);
		// Unlike putImage, this method does not fill fnInfo itself, so the caller's map must
		// already hold it with at least two fields.
		String type = fnInfo[1];

		// フルパスの設定
		mip.name = fn;
		// The component is looked for first under the given type, then under the other image
		// location, like the main image in putImage.
		mip.imagePathOfSd = Slot.partsFilePathAtSd(fn, type);

		if (!MagImage.isExistBitmapAtStorage(mip.imagePathOfSd)) {
			if (type.equals(CD.PARTS_TYPE_BG_IMAGE)) {
				mip.imagePathOfSd = Slot.partsFilePathAtSd(fn, CD.PARTS_TYPE_FG_IMAGE);
			}
			else if (type.equals(CD.PARTS_TYPE_FG_IMAGE)) {
				mip.imagePathOfSd = Slot.partsFilePathAtSd(fn, CD.PARTS_TYPE_BG_IMAGE);
			}
			// ファイルがない場合、警告を出して終了する
			if (!MagImage.isExistBitmapAtStorage(mip.imagePathOfSd)) {
				// If the file is missing, the method returns before addMagImageP, so the component
				// is never added to the image.
				Common.putLogWarning(this, "pimage File not found.\n" + mip.imagePathOfSd);
				return;
			}
		}

		// -- マスク画像対応 --
		if (type != null && type.equals(CD.PARTS_TYPE_FG_IMAGE)) {
			// Component masks exist only for the foreground type and always use the "_m" suffix;
			// there is no explicit mask key here.
			mip.maskPathOfSd = Slot.partsFilePathAtSd(fn + "_m", type);
			// もう一方の格納先を検索する
			if (!MagImage.isExistBitmapAtStorage(mip.maskPathOfSd)) {
				mip.maskPathOfSd = Slot.partsFilePathAtSd(fn + "_m", CD.PARTS_TYPE_BG_IMAGE);
				if (!MagImage.isExistBitmapAtStorage(mip.maskPathOfSd)) {
					mip.maskPathOfSd = "";
				}
			}
		}

		// 個別プロパティがある場合はそれを反映させる
		if (ht.get("dx") != null)      { mip.dx      = Integer.parseInt(ht.get("dx")); }
		// Each property is set only when its key is present; absent keys keep the values that
		// createMagImageP gave the component.
		if (ht.get("dy") != null)      { mip.dy      = Integer.parseInt(ht.get("dy")); }
		if (ht.get("sx") != null)      { mip.sx      = Integer.parseInt(ht.get("sx")); }
		if (ht.get("sy") != null)      { mip.sy      = Integer.parseInt(ht.get("sy")); }
		if (ht.get("sw") != null)      { mip.sw      = Integer.parseInt(ht.get("sw")); }
		if (ht.get("sh") != null)      { mip.sh      = Integer.parseInt(ht.get("sh")); }
		if (ht.get("opacity") != null) { mip.opacity = Integer.parseInt(ht.get("opacity")); }
		if (ht.get("mode") != null)    { mip.mode    = ht.get("mode"); }
		// The porterduff string is stored as given.
		if (ht.get("porterduff") != null){  mip.porterduff= ht.get("porterduff");}

		// 構成物としてのリストに追加
		mi.addMagImageP(mip);

		// Existing bytes are reused; bmpSizeSetting runs only when the image has none yet.
		byte[] imgb = null;
		if (mi.imageBytes == null) {
			imgb = mi.bmpSizeSetting();
		} else {
			imgb = mi.imageBytes;
		}

		// 処理共通：画像をバインド要求リストに追加
		Graphics.putBindRequestImage(mi);
		// Bytes are assigned after the bind request is queued, like in putImage. This method does
		// not take the render-count lock.
		mi.imageBytes = imgb;

		// テクスチャのデリート要求
		Graphics.bDeleteTextureExec = true;

		// 表画面に見えている画像なら画面を再描画
		if (mi.bVisible && mi.opacity > 0) {
			// 表示すべき画像の場合
			if (this.pageFromHt(ht) == 0) {
				// トランジション中であれば、レンダラーに処理を任せて要求を行わない
				if (ImageMover.isTransNow("")) {
					//レンダラーの要求のみ実行
					Graphics.requestNoRender();
				} else {
					//レンダラー要求
					this.showFace(true);
				}
			}
		}
	}

	/**
	 * 数字画像をレイヤ上に展開する。
	 * @throws Exception
	 */
	public void putNumberImage(HashMap<String, String> ht) throws Exception {

		// Builds one component per visible character of the number. It queues no bind request and
		// does not redraw.
		MagImage mi = this.magImageFromHt(ht);

		String fn = ht.get("storage");

		// fnInfo引数内容を整理する(fnInfoの意味は、Stepを見ること)
		String[] fnInfo = Common.splitToStringAry(ht.get("fnInfo"), CD.DELIM);
		// Like putImageP, this expects fnInfo already present in the map.
		String type = fnInfo[1];

		String filePath = Slot.partsFilePathAtSd(fn, type);

		// There is no second location search here; a missing file only logs a warning.
		if (!MagImage.isExistBitmapAtStorage(filePath)) {
			Common.putLogWarning(this, "numberimage File not found. " + filePath);
			return;
		}

		// comma is on only for the exact string "true". Zero suppression is on unless zerosup is
		// exactly "false".
		boolean comma = (ht.get("comma") != null && ht.get("comma").equals("true"));
		boolean zerosup = (ht.get("zerosup") == null || !ht.get("zerosup").equals("false"));
		// These six keys are required: a missing one makes Integer.parseInt throw
		// NumberFormatException.
		int dx = Integer.parseInt(ht.get("dx"));
		int dy = Integer.parseInt(ht.get("dy"));
		int sw = Integer.parseInt(ht.get("sw"));
		int sh = Integer.parseInt(ht.get("sh"));
		int number = Integer.parseInt(ht.get("number"));
		int max = Integer.parseInt(ht.get("max"));
		// Any aside value other than "left" means right alignment.
		String aside = (ht.get("aside") != null && ht.get("aside").equals("left")) ? "left" : "right";
		int opacity = 255;
		if (ht.get("opacity") != null)  { opacity = Integer.parseInt(ht.get("opacity")); }
		String mode = ht.get("mode");

		// 表示文字列作成
		// ・カンマの有無
		// ・右寄せ、ゼロ埋めの有無
		String source = "";
		// The pattern %1$,3d groups thousands with commas, so 12345 becomes "12,345".
		source = comma ? Common.stringFormat("%1$,3d", number) : Integer.toString(number);
		// Padding is added only when right-aligning or zero-filling. Left-aligned text with zero
		// suppression keeps its natural length.
		if (aside.equals("right") || !zerosup) {
			String max_separate = "";
			// The widest number has max nines: max 5 gives 99999, or "99,999" with commas, 6
			// characters.
			long maxnum = (long)Math.pow(10, max) - 1;
			max_separate = comma ? Common.stringFormat("%1$,3d", maxnum) : Long.toString(maxnum);
			// For number 42 and max 5 without commas, count is 3. This gives "???42" with zero
			// suppression or "00042" without. With commas and no suppression, count is 4, and
			// walking "99,999" from position 3 back to 0 gives "00,042".
			int count = max_separate.length() - source.length();
			for (int i = 0; i < count; i++) {
				if (zerosup) {
					source = "?" + source;
				} else {
					// カンマ部分の判別
					if (max_separate.substring(count - i - 1, count - i).equals(",")) {
						source = "," + source;
					} else {
						source = "0" + source;
					}
				}
			}
		}

		// 設定処理（"?"は空白扱い）
		int num;
		MagImage.MagImageP mip = null;
		// Each "?" is skipped but still takes its position i, which keeps digits right-aligned.
		// For "???42" with sw 20 and dx 100, the '4' at i=3 gets mip.dx 160 and mip.sx 80, and the
		// '2' at i=4 gets 180 and 40.
		for (int i = 0; i < source.length(); i++) {
			if (!source.substring(i, i + 1).equals("?")) {
				// カンマは10番目、マイナスは11番目の画像
				if (source.substring(i, i + 1).equals(",")) {
					// Each character picks a cell of width sw in the source image: digits 0 to 9
					// use their own value, a comma uses 10 and a minus sign uses 11.
					num = 10;
				} else if (source.substring(i, i + 1).equals("-")) {
					num = 11;
				} else {
					num = Integer.parseInt(source.substring(i, i + 1));
				}

				// 構成要素の作成
				mip = mi.createMagImageP();

				// フルパスの設定
				mip.name = fn;
				mip.imagePathOfSd = filePath;

				// 切り出し位置と描画位置
				mip.dx = sw * i + dx;
				mip.dy = dy;
				mip.sx = num * sw;
				mip.sy = 0;
				mip.sw = sw;
				mip.sh = sh;
				mip.opacity = opacity;
				if (mode != null) { mip.mode = mode; }

				// 構成物としてのリストに追加
				mi.addMagImageP(mip);
			}
		}
	}

	/**
	 * 画像を解放する。
	 * @param ht スクリプトからの引数Map
	 */
	public void freeImage(HashMap<String, String> ht) throws Exception {
		// 画像解放対象を取得（新規追加はしない）
		MagImage mi = this.magImageFromHt(ht, true, true);

		// Both flags are true, so an unassigned named layer gives null and nothing is freed. Base
		// and numeric layers always resolve.
		if (mi != null) {

			// バインド要求から除去
			Graphics.removeBindRequests(mi);

			// 見えていない画像の場合、画面更新をスキップする
			boolean bShow = mi.hasImageAtSd();
			// Visibility is judged before init clears the image, so freeing an image that was not
			// shown does not trigger a redraw.
			if (!mi.bVisible || mi.opacity == 0) bShow = false;

			// 画像の初期化
			mi.init();
			// Forced hidden after init so imageToGraphics skips the freed slot.
			mi.bVisible = false;

			// 表ページ描画の場合
			if (this.pageFromHt(ht) == 0 && bShow) {
				// 表示を更新する
				if (ImageMover.isTransNow("")) {
					// 画像のクリア処理はレンダラーに任せて描画を要求しない
					Graphics.requestNoRender();
				} else {
					// Static call; it redraws the front page from the shared instance.
					Graphicer.showFace(true);
				}
			}
		}
	}

	/**
	 * 前景画像をまとめて解放する
	 */
	public void freeForeImages(HashMap<String, String> ht) throws Exception {
		// On the front page each slot is reset, hidden and removed from pending binds, then a
		// redraw is always requested, whether or not any slot was visible.
		if (this.pageFromHt(ht) == 0) {
			// 前景画像を解放する
			for (int i = 0; i < this.getFaceForeImages().length; i++) {
				this.getFaceForeImages()[i].init();
				this.getFaceForeImages()[i].bVisible = false;
				Graphics.removeBindRequests(this.getFaceForeImages()[i]);
			}

			// 表示を更新する
			if (ImageMover.isTransNow("")) {
				// 画像のクリア処理はレンダラーに任せて描画を要求しない
				Graphics.requestNoRender();
			} else {
				Graphicer.showFace(true);
			}

		} else {
			// 裏画面の前景画像を解放する
			for (int i = 0; i < this.getShadowForeImages().length; i++) {
				// Back-page slots are reset the same way, but no redraw is requested because the
				// back page is not drawn.
				this.getShadowForeImages()[i].init();
				this.getShadowForeImages()[i].bVisible = false;
				Graphics.removeBindRequests(this.getShadowForeImages()[i]);
			}
		}
	}


	/**
	 * 「layer」「page」引数から対象レイヤの画像オブジェクトを取得する。<br />
	 * @param ht
	 *        スクリプトからの引数Map
	 * @return 該当/生成画像オブジェクト
	 */
	protected MagImage magImageFromHt(HashMap<String, String> ht) {
		// Uses the default behavior: free slots are named on demand and layers are added when none
		// are free.
		return this.magImageFromHt(ht, false);
	}

	/**
	 * 「layer」「page」引数から対象レイヤの画像オブジェクトを取得する。<br />
	 * @param ht スクリプトからの引数Map
	 * @param bNullAtNotempty 空きレイヤがなければレイヤを増やさずnullを返す
	 * @return 該当/生成画像オブジェクト
	 */
	public MagImage magImageFromHt(HashMap<String, String> ht, boolean bNullAtNotempty) {
		// Lets the caller suppress adding layers while still allowing a free slot to be named.
		return this.magImageFromHt(ht, bNullAtNotempty, false);
	}

	/**
	 * 「layer」「page」引数から対象レイヤの画像オブジェクトを取得する。<br />
	 * 名前付きレイヤが未割り当ての場合は空きレイヤを割り当て、
	 * 空きがなければレイヤ数を増やす。
	 * @param ht スクリプトからの引数Map
	 * @param bNullAtNotempty 空きレイヤがなければレイヤを増やさずnullを返す
	 * @param bNullAtNonexist 既存レイヤがなければnullを返す
	 * @return 該当/生成画像オブジェクト
	 */
	public MagImage magImageFromHt(HashMap<String, String> ht, boolean bNullAtNotempty, boolean bNullAtNonexist) {

		// 対象になる画像オブジェクト
		MagImage mi = null;

		// ページ取得
		int page = this.pageFromHt(ht);

		// 指定なしや、baseの場合
		String layer = ht.get("layer");
		// An absent layer key or "base" selects the page's background image.
		if (layer == null || layer.equals("base")) {
			mi = (page == 0) ? this.faceBackImage : this.shadowBackImage;
		}
		// レイヤが指定されている場合
		else {
			// Each page has its own foreground array; both arrays have the same length, because
			// initImageLayer and laycount build them together.
			MagImage[] fores = null;
			if (page == 0) { fores = this.faceForeImages; }
			else { fores = this.shadowForeImages; }

			// 数値指定の場合
			if (layer.matches("^[0-9]+$")) {
				// A numeric layer indexes the array directly; an index past the end is not grown.
				// An unnamed slot takes the digits as its name, so "2" names slot 2 "2".
				if (fores[Integer.parseInt(layer)].layerName == null
						|| fores[Integer.parseInt(layer)].layerName.equals("")) {
					fores[Integer.parseInt(layer)].layerName = layer;
				}
				mi = fores[Integer.parseInt(layer)];
			} else {
				// 該当レイヤを探す
				int emplay = -1; // 空レイヤ
				// Looks for the slot already carrying this name and remembers the lowest slot
				// whose layerName is null. An empty-string name does not count as free here.
				loop :for (int i = 0; i < fores.length; i++) {
					if (fores[i] != null) {
						// 既存のレイヤが指定のものだった場合、そのオブジェクトを返す
						if (fores[i].layerName != null && fores[i].layerName.equals(layer)) {
							mi = fores[i];
							break loop;
						}
						// 未使用レイヤ番号の一番小さいものを保持する
						if (fores[i].layerName == null && emplay < 0) { emplay = i; }
					}
				}

				// 見つからなかった場合
				if (mi == null && !bNullAtNonexist) {

					// 反対側のページで同名のレイヤがあれば、同じ番号を使う
					MagImage[] foresInsideOut = (page == 0) ? this.shadowForeImages : this.faceForeImages;
					// If the other page already uses this name at slot i and slot i is free here,
					// i replaces the lowest free slot. Same-named layers then share positions on
					// both pages, which copyLayers relies on because it copies by index.
					for (int i = 0; i < foresInsideOut.length; i++) {
						if (foresInsideOut[i] != null) {
							if (foresInsideOut[i].layerName != null
									&& foresInsideOut[i].layerName.equals(layer)) {

								// Indexing fores with i relies on both pages' arrays having the
								// same length.
								if(fores[i].layerName == null){
									emplay = i;
								}
							}
						}
					}

					// それでも存在しない場合、レイヤの重なりを増やす
					if (emplay < 0) {
						// With no free slot, nImageLayer is incremented and laycount rebuilds both
						// pages with one extra slot. The recursive lookup then finds the new slot:
						// three named layers plus a new name "effect" gives four layers, with
						// "effect" in slot 3.
						if(!bNullAtNotempty) {
							// layers引数の追加・・・その結果イメージ配列も更新される
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("layers", Integer.toString(++nImageLayer));
							laycount(hm);
							mi = this.magImageFromHt(ht, bNullAtNotempty);
						}
					} else {
						// Claims the free slot for this name, so later lookups find it by name.
						fores[emplay].layerName = layer;
						mi = fores[emplay];
					}
				}
			}
		}
		// Null when a name is not found and bNullAtNonexist is set, or when no slot is free and
		// bNullAtNotempty is set.
		return mi;
	}

	/**
	 * 表裏どちらのページの指定かを判定する。
	 * @param ht スクリプトからの引数Map
	 * @return 表なら0、裏なら1が返る。
	 */
	private int pageFromHt(HashMap<String, String> ht) {
		// An absent page key or "fore" gives 0; any other value, such as "back", gives 1.
		return ((ht.get("page") == null || ht.get("page").equals("fore")) ? 0 : 1);
	}

	/**
	 * 画像のプロパティを設定する。
	 * @param mi MagImageオブジェクト引数
	 * @param ht スクリプト属性マップ引数
	 */
	private void updateImageProperties(MagImage mi, HashMap<String, String> ht) {
		// ズーム率設定
		if (ht.get("z") != null) { mi.zoom = Integer.parseInt(ht.get("z")); }
		// Only keys present in ht change mi; absent keys keep their current values. The exception
		// is the index: background images are always forced to 0 after any index key is handled.
		if (ht.get("zh") != null) { mi.zoomh = Integer.parseInt(ht.get("zh")); }
		if (ht.get("zv") != null) { mi.zoomv = Integer.parseInt(ht.get("zv")); }
		// "center" or "c" gives 2. "left", "l" or all zeros gives 1. Any other digit string is
		// taken as is, so "5" gives 5. Anything else, such as "right", gives 1.
		if (ht.get("orgx") !=null){
			// 横方向の原点
			if((ht.get("orgx").equals("center"))||(ht.get("orgx").equals("c"))) {
				mi.orgX = 2;
			}else if((ht.get("orgx").equals("left"))||(ht.get("orgx").equals("l"))||(ht.get("orgx").matches("^[0]+$"))) {
				mi.orgX = 1;
			}
			else if(ht.get("orgx").matches("^[0-9]+$")){
				mi.orgX = Integer.parseInt(ht.get("orgx"));
			}else{
				mi.orgX = 1;
			}
		}
		// orgy follows the same mapping as orgx, with "top" and "t" in place of "left" and "l".
		if (ht.get("orgy")!=null){
			// 縦方向の原点
			 if ((ht.get("orgy").equals("center"))||(ht.get("orgy").equals("c"))){
				 mi.orgY = 2;
			 }else if((ht.get("orgy").equals("top"))||(ht.get("orgy").equals("t"))||(ht.get("orgy").matches("^[0]+$"))){
				 mi.orgY = 1;
			 }else if (ht.get("orgy").matches("^[0-9]+$")) {
				 mi.orgY = Integer.parseInt(ht.get("orgy"));
			 }else{
				 mi.orgY = 1;
			 }
		}

		// pos is applied only when the image has a file; otherwise the left key is handled
		// instead. An unknown pos value stores posX's -999.
		if (ht.get("pos") != null && mi.hasImageAtSd()) {
			String pos = ht.get("pos");
			mi.posX = posX(mi, pos);

		} else if (ht.get("left") != null) {
			// "add30" adds 30 to posX and "sub30" subtracts 30; any other value is parsed as an
			// absolute position.
			if(ht.get("left").trim().indexOf("add") == 0) {
				int x = mi.posX;
				mi.posX = x + Integer.parseInt(ht.get("left").trim().substring(3));
			}
			else if(ht.get("left").trim().indexOf("sub") == 0){
				int x = mi.posX;
				mi.posX = x - Integer.parseInt(ht.get("left").trim().substring(3));
			}
			else{
				mi.posX = Integer.parseInt(ht.get("left"));
			}
		}
		// Automatic vertical placement runs when pos is given, posY is still 0 and top is not
		// "nochange", or when top is "under". Both cases also require an image file.
		if (((ht.get("pos") != null) && mi.posY == 0
				&& (ht.get("top") == null || !ht.get("top").equals("nochange"))
				|| (ht.get("top") != null) && ht.get("top").equals("under"))
				&& mi.hasImageAtSd()) {
			// The height is scaled back up by the sample size, then by both zoom percentages.
			// bmpHeight 300, inSampleSize 2, zoom 100 and zoomv 50 give 300.
			int imgH = mi.bmpHeight * Graphics.options.inSampleSize;
			//--- 縦方向の拡大率設定 ---
			imgH = imgH * mi.zoom / 100;
			imgH = imgH * mi.zoomv / 100;

			// "under" aligns the bottom with the screen and may go negative. Screen height 720 and
			// image height 800 give -80, while the default placement clamps to 0.
			if (ht.get("top") != null && ht.get("top").equals("under")) {
				// 画面下端に合わせる
				mi.posY = SM.TITLE_IMAGE_HEIGHT - imgH;
			} else {
				mi.posY = (SM.TITLE_IMAGE_HEIGHT - imgH) >= 0 ? SM.TITLE_IMAGE_HEIGHT - imgH : 0;
			}

			// orgY must equal 2 here, whereas posX also accepts orgX values above 2.
			if (SM.IMAGE_Y_BASE == 1 || mi.orgY == 2) {
				// 画像縦部分の半分のピクセル分下に画像をおろす
				mi.posY += (imgH / 2);
			}
			if (SM.CANVAS_Y_BASE == 1) {
				// canvas縦部分の半分のピクセル分上に画像をあげる
				mi.posY -= SM.TITLE_IMAGE_HEIGHT / 2;
			}

			// SM.reversSize is applied last, after both base adjustments.
			mi.posY = SM.reversSize(mi.posY);
		}
		// A numeric, add or sub top overrides the automatic placement above; "under" and
		// "nochange" leave it in place.
		if (ht.get("top") != null && !ht.get("top").equals("under") && !ht.get("top").equals("nochange")) {
			if (ht.get("top").trim().indexOf("add") == 0) {
				int y = mi.posY;
				mi.posY = y + Integer.parseInt(ht.get("top").trim().substring(3));
			}
			else if (ht.get("top").trim().indexOf("sub") == 0){
				int y = mi.posY;
				mi.posY = y - Integer.parseInt(ht.get("top").trim().substring(3));
			}
			else{
				mi.posY = Integer.parseInt(ht.get("top"));
			}
		}
		// Only the exact string "true" makes the image visible; any other value hides it.
		if (ht.get("visible") != null) { mi.bVisible = ht.get("visible").equals("true"); }
		if (ht.get("opacity") != null) {
			// Out-of-range values are clamped: 300 becomes 255 and -5 becomes 0.
			int opacity = Integer.parseInt(ht.get("opacity"));
			if (opacity < 0)	{ opacity = 0; }
			else if (opacity > 255) { opacity = 255; }
			mi.opacity = opacity;
		}
		// レイヤ重なりの設定も行う
		if (ht.get("index") != null) { mi.index = Integer.parseInt(ht.get("index")); }
		// 背景の場合
		if (mi == this.faceBackImage || mi == this.shadowBackImage) { mi.index = 0; }
		// Like visible, each flip, fronttext and grayscale flag becomes true only for the exact
		// string "true".
		if (ht.get("flipud") != null) { mi.bFlipud = ht.get("flipud").equals("true"); }
		if (ht.get("fliplr") != null) { mi.bFliplr = ht.get("fliplr").equals("true"); }
		// 描画モード
		if (ht.get("mode") != null)  { mi.mode = ht.get("mode"); }
		if (ht.get("fronttext") != null)  { mi.bFrontText = ht.get("fronttext").equals("true"); }

		if (ht.get("grayscale") != null) { mi.grayscale = ht.get("grayscale").equals("true") ? true : false; }
		if (ht.get("bmpconf") != null) { mi.bmpconf = Integer.parseInt(ht.get("bmpconf")); }

		// 回転対応
		if (ht.get("rotate") != null) { mi.rotate = Integer.parseInt(ht.get("rotate")); }
		if (ht.get("blur") != null) { mi.blur = Integer.parseInt(ht.get("blur")); }
		if (ht.get("colorfilter") != null) { mi.colorFilterRGBA = ht.get("colorfilter"); }
		// Storing the mask name lets putImage pick this mask, and lets layopt compare against it
		// on later calls.
		if (ht.get("mask") != null) { mi.nameMask = ht.get("mask"); }
	}

	/**
	 * 画像の切り出し範囲を設定する。
	 * @param mi MagImageオブジェクト引数
	 * @param ht スクリプト属性マップ引数
	 */
	private void updateImagePropertiesClipping(MagImage mi, HashMap<String, String> ht) {
		// Absent clip keys keep their earlier values, so a reload keeps the previous clipping
		// unless it is overridden.
		if (ht.get("clipleft") != null)   { mi.clipX = Integer.parseInt(ht.get("clipleft")); }
		if (ht.get("cliptop") != null)    { mi.clipY = Integer.parseInt(ht.get("cliptop")); }
		if (ht.get("clipwidth") != null)  { mi.clipWidth = Integer.parseInt(ht.get("clipwidth")); }
		if (ht.get("clipheight") != null) { mi.clipHeight = Integer.parseInt(ht.get("clipheight")); }
	}

	/**
	 * 位置指定から横方向の表示位置を計算する。
	 * @param mi 対象の画像
	 * @param pos 位置指定
	 * @return 表示位置(該当なしの場合は-999)
	 */
	public static int posX(MagImage mi, String pos) {
		// -999 marks a null argument or an unknown position name; it is returned without any
		// adjustment.
		int x = -999;

		if (pos == null || mi == null) {
			return x;
		}
		// The width is scaled back up by the sample size, as in the vertical calculation.
		int imgW = mi.bmpWidth * Graphics.options.inSampleSize;

		if (pos.equals("left") || pos.equals("l")) {
			// Named positions centre the image on the anchor. Width 800, posxLeft 25 and an image
			// 300 wide give 200 - 150 = 50.
			x = SM.TITLE_IMAGE_WIDTH * posxLeft / 100;
			x = x - imgW / 2;
		} else if (pos.equals("more_left") || pos.equals("ml")) {
			x = SM.TITLE_IMAGE_WIDTH * posxMoreLeft / 100;
			x = x - imgW / 2;
		} else if (pos.equals("left_center") || pos.equals("lc")) {
			x = SM.TITLE_IMAGE_WIDTH * posxLeftCenter / 100;
			x = x - imgW / 2;
		} else if (pos.equals("right_center") || pos.equals("rc")) {
			x = SM.TITLE_IMAGE_WIDTH * posxRightCenter / 100;
			x = x - imgW / 2;
		} else if (pos.equals("right") || pos.equals("r")) {
			x = SM.TITLE_IMAGE_WIDTH * posxRight / 100;
			x = x - imgW / 2;
		} else if (pos.equals("more_right") || pos.equals("mr")) {
			x = SM.TITLE_IMAGE_WIDTH * posxMoreRight / 100;
			x = x - imgW / 2;
		} else if (pos.equals("center") || pos.equals("c")) {
			x = SM.TITLE_IMAGE_WIDTH * posxCenter / 100;
			x = x - imgW / 2;
		} else if (pos.equals("out_left") || pos.equals("ol")) {
			// out_left places the image fully off the left edge, and out_right starts it at the
			// right edge.
			x = imgW * -1;
		} else if (pos.equals("out_right") || pos.equals("or")) {
			x = SM.TITLE_IMAGE_WIDTH;
		}
		if (x != -999) {

			// When the x base or origin is centred, half the image width is added back, so 50
			// becomes 200, the anchor itself. A centred canvas base then subtracts half the screen
			// width: 200 - 400 = -200.
			if (SM.IMAGE_X_BASE == 1 || mi.orgX == 2 || mi.orgX > 2) {
				x += (imgW / 2);
			}
			if (SM.CANVAS_X_BASE == 1) {
				x -= (SM.TITLE_IMAGE_WIDTH / 2);
			}
			x = SM.reversSize(x);
		}

		return x;
	}

	/**
	 * 画像のレイヤ数の設定を行う。既存のレイヤは引き継ぐ。
	 * @param ht 引数の設定
	 */
	public void laycount(HashMap<String,String> ht) {
		// Without a layers key nothing changes.
		if (ht.get("layers") != null) {
			// 既存データを保持する
			MagImage faceBackImageBkp = this.faceBackImage;
			// The old back images and slot arrays are kept so that initImageLayer's fresh objects
			// can be swapped back for the originals.
			MagImage shadowBackImageBkp = this.shadowBackImage;
			MagImage[] faceForeImagesBkp = this.faceForeImages;
			MagImage[] shadowForeImagesBkp = this.shadowForeImages;

			// A non-numeric value throws before any array is rebuilt.
			this.nImageLayer = Integer.parseInt(ht.get("layers"));

			// 配列を作り直す
			this.initImageLayer();

			// 環境の復元
			this.faceBackImage = faceBackImageBkp;
			this.shadowBackImage = shadowBackImageBkp;
			// Going from 3 to 5 layers keeps slots 0 to 2 and leaves new slots 3 and 4 with
			// indexes 4000 and 5000; shrinking drops the extra slots. The bound takes the front
			// array's length for the back array too.
			for (int i = 0; i < this.nImageLayer && faceForeImagesBkp.length > i; i++) {
				this.faceForeImages[i] = faceForeImagesBkp[i];
				this.shadowForeImages[i] = shadowForeImagesBkp[i];
			}
		}
	}

	/**
	 * 指定したレイヤを別のレイヤにコピーする。
	 */
	public void copylay(HashMap<String, String> ht) throws Exception{
		HashMap<String, String> htSrc = new HashMap<String, String>();
		HashMap<String, String> htDst = new HashMap<String, String>();
		htSrc.put("layer", ht.get("srclayer"));
		if (ht.get("srcpage") != null) { htSrc.put("page", ht.get("srcpage")); }
		htDst.put("layer", ht.get("destlayer"));
		if (ht.get("destpage") != null) { htDst.put("page", ht.get("destpage")); }

		// The source must already exist, so a missing source does nothing and allocates no slot.
		MagImage miSrc = this.magImageFromHt(htSrc, true, true);
		if (miSrc != null) {
			// The destination may claim a free slot or add a layer.
			MagImage miDst = this.magImageFromHt(htDst);

			// コピー先のレイヤ名は保持する
			String dstLayerName = miDst.layerName;
			miDst.copyToMeFrom(miSrc, false);
			// The destination's own name is restored after the copy, so lookups by that name still
			// find this slot.
			miDst.layerName = dstLayerName;
		}
	}

	/**
	 * トランジションを開始する。
	 * @param ht
	 */
	public static void trans(HashMap<String, String> ht) {
		// trans and the other motion commands below hand their map or layer name to ImageMover
		// without touching the layers here.
		ImageMover.trans(ht);
	}

	/**
	 * トランジションを停止する。<br />
	 * @param layerName 対象のレイヤ
	 */
	public static void stoptrans(String layerName) {
		ImageMover.stoptrans(layerName);
	}

	/**
	 * 画面振動を開始する。
	 */
	public static void quake(HashMap<String, String> ht) {
		ImageMover.quake(ht);
	}

	/**
	 * アニメーションを開始する。
	 * @param ht スクリプトからの引数Map
	 */
	public static void anim(HashMap<String, String> ht) throws Exception {
		ImageMover.animstart(ht);
	}

	/**
	 * アニメーションの設定を行う。
	 * @param ht スクリプトからの引数Map
	 */
	public static void animopt(HashMap<String, String> ht) throws Exception {
		ImageMover.animopt(ht);
	}

	/**
	 * 拡大・縮小を行う。
	 * @param ht スクリプトからの引数Map
	 */
	public static void zoom(HashMap<String, String> ht) throws Exception {
		ImageMover.zoom(ht);
	}

	/**
	 * 画像を移動する。
	 * @param ht スクリプトからの引数Map
	 */
	public static void move(HashMap<String, String> ht) throws Exception {
		ImageMover.move(ht);
	}

	/**
	 * 画像を移動する（move2）。
	 */
	public static void move2(HashMap<String, String> ht) throws Exception {
		ImageMover.move2(ht);
	}

	/**
	 * move2の次位置へ移動する。
	 * @param ht
	 */
	public static void move2Go(HashMap<String, String> ht) throws Exception {
		ImageMover.move2Go(ht);
	}

	/**
	 * Turns relative offsets into a one-point move path. posX 100, posY 50 and opacity 255 with sx
	 * 20 and sy -10 give "(120,40,255)". opacity is absolute, not relative.
	 */
	public static void slide(HashMap<String, String> ht) throws Exception {
		// 現在の位置・透明度からの相対指定をmoveのpathに変換する
		MagImage mag = Graphicer.getInstance().magImageFromHt(ht);

		String path = "";
		int x = mag.posX, y  = mag.posY;
		int op = mag.opacity;

		// 引数で上書き処理
		if (ht.get("sx") != null) { x += Integer.parseInt(ht.get("sx")); }
		if (ht.get("sy") != null) { y += Integer.parseInt(ht.get("sy")); }
		if (ht.get("opacity") != null) { op = Integer.parseInt(ht.get("opacity")); }

		// パス文字列に変換
		path = "(" + x + "," + y + "," + op + ")";

		// moveのキック
		ht.put("path", path);
		// The caller's map now also holds the path key.
		ImageMover.move(ht);
	}

	/**
	 * 移動の停止。<br />
	 * @param layer 対象のレイヤー
	 */
	public static void stopmove(String layer) {
		ImageMover.stopmove(layer);
	}

	/**
	 * 移動(move2)の停止。<br />
	 * @param layer 対象のレイヤー
	 */
	public static void stopmove2(String layer) {
		ImageMover.stopmove2(layer);
	}

	/**
	 * 拡大・縮小の停止
	 */
	public static void stopzoom() {
		ImageMover.stopzoom();
	}

	/**
	 * 画面振動の停止
	 */
	public static void stopquake() {
		ImageMover.stopquake();
	}

	/**
	 * アニメーションの停止。
	 */
	public static void stopanim() {
		ImageMover.stopanim();
	}

	/**
	 * 表→裏へのレイヤのコピーを行う
	 */
	public void copyFromFaceToShadow(HashMap<String, String> ht) {
		// Copies from the front page to the back page, using the same layer rules as copyLayers.
		this.copyLayers(this.faceBackImage, this.shadowBackImage, this.faceForeImages, this.shadowForeImages, ht);
	}

	/**
	 * 裏→表へのレイヤのコピーを行う
	 */
	public void copyFromShadowToFace(HashMap<String, String> ht) {
		this.copyLayers(this.shadowBackImage, this.faceBackImage, this.shadowForeImages, this.faceForeImages, ht);
	}

	/**
	 * レイヤのindexプロパティの順に並べたMagImageの配列を生成して返す
	 * @param org ソート対象のMagImage配列
	 * @return ソート済みMagImage配列
	 */
	public MagImage[] sortLayersByIndex(MagImage[] org) {
		// The clone is shallow: the order of org stays the same, but both arrays share the same
		// MagImage objects.
		MagImage[] ans = org.clone();
		Arrays.sort(ans, sortMi);
		return ans;
	}

	/**
	 * オブジェクト比較<br/>
	 * indexが同じ場合、layerNumberで比較
	 */
	static Comparator<MagImage> sortMi = new Comparator<MagImage>() {
		// 0は返さず、同値の場合はmi0を前にする
		public int compare(MagImage mi0, MagImage mi1) {
			// Never returns 0. A lower index comes first, an equal index falls back to the lower
			// layerNumber, and full ties return -1. Indexes 1000 and 2000 give -1.
			int ans = 1;
			if (mi0.index == mi1.index) {
				if (mi0.layerNumber <= mi1.layerNumber) {
					ans = -1;
				}
			} else if (mi0.index <= mi1.index) {
				ans = -1;
			}
			return ans;
		}
	};

	/**
	 * レイヤーのコピー処理。
	 * @param fromBack コピー元背景画像
	 * @param toBack コピー先背景画像
	 * @param fromFores コピー元前景画像
	 * @param toFores コピー先前景画像
	 * @param ht 引数Map(layer指定)
	 */
	private void copyLayers(MagImage fromBack, MagImage toBack, MagImage[] fromFores, MagImage[] toFores, HashMap<String, String> ht) {

		// 全レイヤのコピー
		if (ht.get("layer") == null) {
			// With no layer key the background and every slot up to nImageLayer are copied
			// position by position. "base" copies only the background and digits copy one slot;
			// any other named layer copies nothing.
			toBack.copyToMeFrom(fromBack, true);
			for (int i = 0; i < this.nImageLayer; i++) {
				toFores[i].copyToMeFrom(fromFores[i], true);
			}
		}
		// 背景指定
		else if (ht.get("layer").equals("base")) {
			toBack.copyToMeFrom(fromBack, true);
		}
		// 前景画像の場合
		else if (ht.get("layer").matches("^[0-9]+$")) {
			int layer = Integer.parseInt(ht.get("layer"));
			toFores[layer].copyToMeFrom(fromFores[layer], true);
		}
	}

	/**
	 * 一定時間毎にクリック待ち表示の更新を行う。
	 */
	public static void timerExpiredFromSE() throws Exception {

		// 表示フラグが立っていなければ実行しない
		if (Graphicer.getInstance().bShowWaitClick || GS.bModeDebug) {

			// Runs only while waiting for a click or in debug mode, and at most once per
			// CD.TIMER_INTERVAL_CLICK_ICON milliseconds. In debug mode without a click wait only
			// the timestamp advances.
			long curTime = System.currentTimeMillis();
			if ((curTime - timerTimeBefore) > CD.TIMER_INTERVAL_CLICK_ICON) {
				// The stored time is read again from the clock rather than reusing curTime.
				timerTimeBefore =  System.currentTimeMillis();

				if (Graphicer.getInstance().bShowWaitClick) {

					// 更新
					TextMgr.refreshText();

				}
			}
		}
	}

	/**
	 * 表示すべきクリック待ち画像を取得する。
	 * @return 表示しない場合はnull
	 */
	public static MagOpengl selectWaitClick() {
		// No click-wait icon is shown while skipping, in auto mode, while waiting on a selection,
		// or when no click wait is set.
		if (!Graphicer.getInstance().bShowWaitClick
				|| StepExecuter.isSkipModeNow()
				|| StepExecuter.isAutoModeNow()
				|| StepExecuter.getWaitStatus() == CD.WAIT_SELECT) {
			return null;
		}

		MagImage mag = TextMgr.getInstance().selectClickWaitImage();
		// Also hidden when TextMgr picks no image or while the text is hidden.
		if (mag == null || GS.bHideTextNow) {
			return null;
		} else {
			return mag.imageMo;
		}
	}

	/**
	 * Resets every image on both pages. Unlike freeForeImages, it does not change visibility,
	 * cancel binds or redraw.
	 */
	public void clearImage(){
		// 全レイヤの画像を初期化する
		this.getFaceBackImage().init();
		this.getShadowBackImage().init();
		MagImage[] miAry = this.getFaceForeImages();
		for(int i = 0; i < miAry.length; i++){
			miAry[i].init();
		}
		miAry = this.getShadowForeImages();
		for(int i = 0; i < miAry.length; i++){
			miAry[i].init();
		}
	}

	/**
	 * Loops to nImageLayer, so it relies on both arrays being at least that long.
	 */
	public void resetTexture(){
		for (int i = 0; i < this.nImageLayer; i++) {
			this.faceForeImages[i].resetTextureId();
			this.shadowForeImages[i].resetTextureId();
		}
		this.faceBackImage.resetTextureId();
		this.shadowBackImage.resetTextureId();
	}

	/**
	 * Static flag shared by all instances and reset by init.
	 */
	public static void setBShowWaitDownloadPlease(boolean showWaitDownloadPlease) {
		bShowWaitDownloadPlease = showWaitDownloadPlease;
	}

	public static boolean isBShowWaitDownloadPlease() {
		return bShowWaitDownloadPlease;
	}

	/**
	 * 表の背景画像を返す。
	 * @return
	 */
	public MagImage getFaceBackImage() {
		return this.faceBackImage;
	}

	/**
	 * 表の背景画像を設定する。
	 * @param faceBackImage
	 */
	protected void setFaceBackImage(MagImage faceBackImage) {
		this.faceBackImage = faceBackImage;
	}

	/**
	 * 表の前景画像を返す。
	 * @return
	 */
	public MagImage[] getFaceForeImages() {
		return this.faceForeImages;
	}

	/**
	 * @param faceForeImages 設定する表の前景画像
	 */
	protected void setFaceForeImages(MagImage[] faceForeImages) {
		this.faceForeImages = faceForeImages;
	}

	/**
	 * 裏の背景画像を返す。
	 * @return
	 */
	public MagImage getShadowBackImage() {
		return this.shadowBackImage;
	}
	/**
	 * 裏の前景画像を返す。
	 * @return
	 */
	public MagImage[] getShadowForeImages() {
		return this.shadowForeImages;
	}

	/**
	 * 裏の前景画像を設定する。
	 * @param shadowForeImages
	 */
	protected void setShadowForeImages(MagImage[] shadowForeImages) {
		this.shadowForeImages = shadowForeImages;
	}

	public MagImage getRuleImage() {
		// Created on first use and set visible; because the field is transient, a restored
		// instance recreates it here.
		if(ruleImage==null){
			ruleImage = new MagImage();
			ruleImage.bVisible = true;
		}
		return ruleImage;
	}

}
