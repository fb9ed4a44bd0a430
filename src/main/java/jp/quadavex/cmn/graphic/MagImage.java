/*
 * Holds the state of one displayed image: its storage path, position, clipping, zoom, flips,
 * colour adjustments, optional sub-images (MagImageP), OpenGL texture ids and the bytes read from
 * storage. loadObject reads the image size and bytes through bmpSizeSetting, which may borrow both
 * from a matching face or shadow image held by Graphicer, and then queues a bind request with
 * Graphics. copyToMeFrom clones another instance and shares its bytes and texture ids by
 * reference. The transient fields are not serialized and come back as zero or null. The static
 * helpers rewrite the head of image files, both when storing them and when reading them.
 */
package jp.quadavex.cmn.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;

public class MagImage implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/*
	 主にグラフィック系の中身
	 */
	public String name = "";
	public String nameMask = "";
	int posX = 0;
	int posY = 0;
	public int opacity = 255;
	int index = 0;
	int clipX = 0;
	int clipY = 0;
	int clipWidth = 0;
	int clipHeight = 0;
	String mode = CD.BLEND_MODE_ALPHA;
	int zoom = 100;
	int zoomh = 100;
	int zoomv = 100;
	public boolean bVisible = false;
	boolean bFlipud = false;
	boolean bFliplr = false;
	boolean bFrontText = false; // テキスト前面表示
	int bmpWidth;
	int bmpHeight;
	/**
	 * An empty string means no image. hasImageAtSd, hasVisibleImage and the bind check all call
	 * equals on it, so it is kept non-null.
	 */
	String imagePathOfSd = "";
	String maskPathOfSd = "";
	int viewX = 0;
	int viewY = 0;
	int orgX = 0;
	int orgY = 0;
	int viewWidth;
	int viewHeight;
	boolean grayscale = false; // グレースケール指定
	int bmpconf = 0; // 画像フォーマット 0:32bit 1:16bit
	int rotate = 0; // 画像回転
	int blur = 0; // 画像ボカシ
	boolean bScreenshot = false; // スクショ画像フラグ
	// キー
	String key = "";
	String colorFilterRGBA;
	// gamma(r, g, b): 画像rgb補正
	int rgamma = -1;
	int ggamma = -1;
	int bgamma = -1;
	// floor(r, g, b)): 画像rgb補正
	int rfloor = -1;
	int gfloor = -1;
	int bfloor = -1;
	// ceil(r, g, b)): 画像rgb補正
	int rceil = -1;
	int gceil = -1;
	int bceil = -1;
	// color: マスクカラー
	String mcolor = "";
	// opacity: マスク不透明度
	int mopacity = -1;
	public String layerName;
	int layerNumber;
	/**
	 * Null and an empty list both count as no sub-images in hasPimage. Any entry makes
	 * isBorrowOtherMi refuse borrowing.
	 */
	ArrayList<MagImageP> listImageP;
	// 画像サイズとテクスチャID
	transient int size;
	transient int texIdImage;
	transient int texIdMask;

	transient Bitmap image; // 画像本体
	/**
	 * 読み込んだ画像ファイルのbyte配列。<br>
	 * テクスチャのbind用に保持し、条件の合う他のMagImageとも共有する。
	 */
	transient byte[] imageBytes;

	/*
	 アプリ内の表示等の中身
	 */
	/** OpenGL 画像のもろもろ状態値 */
	MagOpengl imageMo;
	/** OpenGL マスクのもろもろ状態値 */
	MagOpengl maskMo;


	/**
	 * init runs before imageMo and maskMo exist, so it must not touch them. Both state objects
	 * point back to this instance.
	 */
	public MagImage() {
		init();
		imageMo = new MagOpengl(this);
		maskMo  = new MagOpengl(this);
	}

	/**
	 * Resets display and file state to defaults and drops the texture ids and bytes. bVisible,
	 * index, layerNumber, imageMo and maskMo keep their values, and Graphics.bDeleteTextureExec is
	 * set to true.
	 */
	void init() {
		//ファイル名等
		name = "";
		nameMask = "";

		// イメージ系の掃除
		Graphics.recycleMe(image);
		imagePathOfSd = "";
		maskPathOfSd = "";
		size = 0;
		// アニメーション行列の初期化
		posX = 0;
		posY = 0;
		// 切り取り行列の初期化
		clipX = 0;
		clipY = 0;
		clipWidth  = 0;
		clipHeight = 0;
		// ズームの初期化
		mode = CD.BLEND_MODE_ALPHA;
		zoom = 100;
		zoomh = 100;
		zoomv = 100;
		// ビューサイズの初期化
		bmpWidth = 0;
		bmpHeight = 0;
		viewX = 0;
		viewY = 0;
		viewWidth  = 0; // 画像の表示幅
		viewHeight = 0; // 画像の表示高さ
		//反転
		bFlipud = false;
		bFliplr = false;
		bFrontText = false;
		// 不透明度をもとに戻す
		opacity = 255;
		// キー
		key = "";
		grayscale = false; // グレースケール指定
		bmpconf = 0; // 画像フォーマット 0:32bit 1:16bit
		rotate = 0; // 画像回転
		blur = 0; // ボカシ度合い
		bScreenshot = false; // スクショ画像フラグ
		colorFilterRGBA = ""; // カラーフィルタ
		rgamma = -1;
		ggamma = -1;
		bgamma = -1;
		rfloor = -1;
		gfloor = -1;
		bfloor = -1;
		rceil = -1;
		gceil = -1;
		bceil = -1;
		mcolor = "";
		mopacity = -1;
		orgX = 0;
		orgY = 0;
		layerName = null;
		listImageP = null;

		// OpenGLエンジン対応情報をリセット
		resetTextureId();

		Graphics.bDeleteTextureExec = true;
	}
	/**
	 * Clears the bytes together with the ids, so a later load reads or borrows them again.
	 */
	void resetTextureId() {
		texIdImage = 0;
		texIdMask = 0;
		imageBytes = null;
	}

	/**
	 * 引数のMagImage変数から自身のもろもろへ値をコピーする
	 * @param from コピー元
	 * @param bDeleteTextureExec Graphics.bDeleteTextureExecに設定する値
	 */
	void copyToMeFrom(MagImage from, boolean bDeleteTextureExec) {
		// Without this check, listImageP would be replaced by a fresh list before the loop reads
		// from.listImageP, leaving it empty.
		if (this == from) return;
		// ファイル名等
		name = from.name;
		nameMask = from.nameMask;
		// アニメーション行列の基礎提供情報
		posX = from.posX;
		posY = from.posY;
		// 切り取り行列の基礎提供情報
		clipX = from.clipX;
		clipY = from.clipY;
		clipWidth = from.clipWidth;
		clipHeight = from.clipHeight;
		zoom = from.zoom;
		zoomh = from.zoomh;
		zoomv = from.zoomv;
		mode = from.mode;
		// 不透明度の基礎提供情報
		opacity = from.opacity;
		index = from.index;
		bVisible = from.bVisible;
		bFlipud = from.bFlipud;
		bFliplr = from.bFliplr;
		bFrontText = from.bFrontText;
		imagePathOfSd = from.imagePathOfSd;
		maskPathOfSd = from.maskPathOfSd;
		// 画像の表示位置の基礎提供情報
		viewX = from.viewX;
		viewY = from.viewY;
		// キー
		key = from.key;
		grayscale = from.grayscale;
		bmpconf = from.bmpconf;
		rotate = from.rotate;
		blur = from.blur;
		bScreenshot = from.bScreenshot;
		colorFilterRGBA = from.colorFilterRGBA;
		rgamma = from.rgamma;
		ggamma = from.ggamma;
		bgamma = from.bgamma;
		rfloor = from.rfloor;
		gfloor = from.gfloor;
		bfloor = from.bfloor;
		rceil = from.rceil;
		gceil = from.gceil;
		bceil = from.bceil;
		mcolor = from.mcolor;
		mopacity = from.mopacity;
		orgX = from.orgX;
		orgY = from.orgY;
		layerName = from.layerName;
		// imageP のリストコピー
		if (from.listImageP != null) {
			listImageP = new ArrayList<MagImageP>();
			for (MagImageP mip: from.listImageP) {
				listImageP.add(mip);
			}
		} else {
			listImageP = null;
		}

		// Texture ids and the byte array are shared by reference, not duplicated. The Bitmap and
		// layerNumber are not copied.
		copyToMeFromTex(from);
		copyToMeFromBmpSize(from);

		//-----------------------------------------------
		Graphics.bDeleteTextureExec = bDeleteTextureExec;

		// テクスチャIDがないコピー先でも、byte配列だけはある状態なら、bindリクエストを発行
		if (texIdImage==0 && !imagePathOfSd.equals("") && imageBytes!=null) {
			Graphics.putBindRequestImage(this);
		}
	}

	/**
	 * テクスチャ関係のみコピー
	 * @param from コピー元
	 */
	public void copyToMeFromTex(MagImage from) {
		texIdImage = from.texIdImage;
		texIdMask = from.texIdMask;
		size = from.size;
		// imageは転送しない
	}

	/**
	 * ビューサイズ情報をコピー
	 * @param from コピー元
	 */
	public void copyToMeFromBmpSize(MagImage from) {
		bmpWidth = from.bmpWidth; // 画像の実際の幅
		bmpHeight = from.bmpHeight; // 画像の実際の高さ
		imageBytes = from.imageBytes;
		viewWidth = from.viewWidth; // 画像の表示幅
		viewHeight = from.viewHeight; // 画像の表示高さ
	}

	/**
	 * テクスチャ読み込み
	 */
	public void loadObject() {
		// Without a storage path nothing is read and no bind is queued, but the mask type below is
		// still set.
		if (this.hasImageAtSd()) {
			// サイズ情報だけ先読み込み
			this.bmpSizeSetting();
			try {
				// bmpSizeSetting normally leaves imageBytes filled. This read covers the case
				// where it failed and left imageBytes null.
				if (imageBytes == null) {
					imageBytes = FileUtil.readFromSd(imagePathOfSd);
				}
				Graphics.putBindRequestImage(this);
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
			}
		}
		// マスク側の種別を設定
		this.maskMo.type = 3;
	}

	/**
	 * 指定したinSampleSizeと読み込み時のinSampleSizeが違う場合はサイズを補正
	 * @param inSampleSize
	 */
	public void adjustInSampleSize(int inSampleSize) {
		// Integer scaling by the ratio of the requested sample size to the one in the shared
		// Graphics.options. For example, width 400 with inSampleSize 2 and options.inSampleSize 1
		// gives 800. Multiplying first keeps precision, but the result is truncated.
		bmpWidth  = bmpWidth  * inSampleSize / Graphics.options.inSampleSize;
		bmpHeight = bmpHeight * inSampleSize / Graphics.options.inSampleSize;
		viewWidth  = viewWidth  * inSampleSize / Graphics.options.inSampleSize;
		viewHeight = viewHeight * inSampleSize / Graphics.options.inSampleSize;
	}


	/**
	 * この画像がFaceページに使用されているか調べる
	 * @return true:使用される false:使用されない
	 */
	public final boolean isFacePage() {
		MagImage mi;
		boolean bFace = true;
		// Compares the face foreground images by identity, last to first, then falls back to the
		// single face background image.
		MagImage[] ary = Graphicer.getInstance().getFaceForeImages();
		for (int i=ary.length-1; i>=0; i--) {
			mi = ary[i];
			if (mi == this) {
				return true;
			}
		}
		if (Graphicer.getInstance().getFaceBackImage() == this) {
			bFace = true;
		} else {
			bFace = false;
		}
		return bFace;
	}

	/**
	 * 指定パスの画像がストレージに存在するかチェック。
	 * @param path 画像ファイル名
	 * @return 存否
	 */
	public static boolean isExistBitmapAtStorage(String path) {
		return path.equals("") ? false : FileUtil.isExistAtSd(path);
	}

	/**
	 * 表示画像サイズ設定<br>
	 * inJustDecodeBounds=trueで画像のサイズ情報だけを読み込む。
	 */
	public byte[] bmpSizeSetting() {
		byte[] myByte = null;
		try {
			// 条件の合うFace画像・影画像があれば、そのサイズ情報・テクスチャ・byte配列を借用する
			if (!hasPimage()) {
				Graphicer g = Graphicer.getInstance();
				for (int i=0; i<g.getFaceForeImages().length; i++) {

					if (g.getFaceForeImages()[i] != null && g.getShadowForeImages()[i] != null) {
						// 本体イメージ
						if (isBorrowOtherMi(this, g.getFaceForeImages()[i])) {
							copyToMeFromBmpSize(g.getFaceForeImages()[i]);
							copyToMeFromTex(g.getFaceForeImages()[i]);
							return imageBytes;
						// 影イメージ
						} else if (isBorrowOtherMi(this, g.getShadowForeImages()[i])) {
							copyToMeFromBmpSize(g.getShadowForeImages()[i]);
							copyToMeFromTex(g.getShadowForeImages()[i]);
							return imageBytes;
						}
					}
				}
			}
			if (imageBytes == null) {
				myByte = FileUtil.readFromSd(imagePathOfSd);
			} else {
				myByte = imageBytes;
			}
			// オプション操作&読み込み
			BitmapFactory.Options options = Graphics.options;
			// Graphics.options is shared, so bounds-only mode is set just for this decode and
			// undone in finally. Only outWidth and outHeight are read from it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(myByte, 0, myByte.length, options);
			// 本当のサイズ情報
			bmpWidth  = options.outWidth;
			bmpHeight = options.outHeight;
			viewWidth = bmpWidth;
			viewHeight= bmpHeight;
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		} finally {
			// inJustDecodeBoundsを戻さないと以降のデコードでBitmapが得られない
			Graphics.options.inJustDecodeBounds = false;
		}
		// Reached after both success and failure. If reading from storage threw, myByte is null
		// and imageBytes is cleared.
		imageBytes = myByte;
		return myByte;
	}

	/**
	 * byte配列等を借用可能な画像情報条件を調べます。
	 * @param me 借りる側
	 * @param you 貸す側
	 * @return true:借用可能
	 */
	private static boolean isBorrowOtherMi(MagImage me, final MagImage you) {
		// Only the borrower's screenshot flag is checked. Colour filters are compared with null
		// treated as blank, so null and empty match.
		return
			// 名前一致
			me.name.equals(you.name) &&
			// byte配列有効
			you.imageBytes != null &&
			// 外形条件一致 ＆ アピアランスの条件一致
			me.blur == you.blur &&
			me.grayscale == you.grayscale &&
			// スクショ画像は対象外
			!me.bScreenshot &&
			// 部分画像を持つものは対象外
			!me.hasPimage() &&
			!you.hasPimage() &&
			Common.nullToBlank(me.colorFilterRGBA).equals(Common.nullToBlank(you.colorFilterRGBA));
	}

	/**
	 * @return  listImageP に要素があるか
	 */
	public boolean hasPimage() {
		return listImageP!=null && listImageP.size()>0;
	}

	/**
	 * パッチ対象ファイルかどうかを判定します。
	 * @param fn ファイル名
	 * @return true:パッチ対象 false:パッチ対象外
	 */
	public static boolean isPatchFile(String fn) {
		// Prefixing a separator lets a path that starts with the type folder match too: with type
		// constant T, "T/a.png" becomes "/T/a.png", which contains "/T/".
		fn = File.separator + fn;
		return (fn.indexOf(File.separator + CD.PARTS_TYPE_BG_IMAGE + File.separator) >= 0 || fn.indexOf(File.separator + CD.PARTS_TYPE_FG_IMAGE + File.separator) >= 0);
	}

	/**
	 * 先頭8バイトを画像ヘッダに置き換え、続く64バイトをxorでパッチする。
	 *
	 * @param bytes byte配列
	 * @param bRead true:読込対象 false復元対象
	 * @see #addPatch(String)
	 */
	public static void patchExec(byte[] bytes, boolean bRead) {
		// The first byte picks which header table overwrites bytes 0 to 7.
		byte[] tbl = bytes[0] == (byte)-1 ? CD.FORMAT_PNG : CD.FORMAT_JPEG;
	// 先頭8バイトを画像ヘッダで置き換え
		for (int i=0; i<8; i++) {
			bytes[i] = tbl[i];
		}
	// xorテーブルの作成と適用
		int headLen = 512 + (bRead ? CD.PATCH_VER_1.length : 0);
		int orgPos;
		if (bytes.length >= headLen) {
			try {
				// バイト100,101,102,104からテーブル位置を算出
				byte[] rf_i = new byte[]{bytes[100], bytes[101], bytes[102], bytes[104]};
				orgPos = Common.toIntFromBytes(rf_i);
				orgPos = Math.abs(orgPos % 300) + 73;
				byte[] enctbl = new byte[64];
				System.arraycopy(bytes, orgPos, enctbl, 0, 64);
				// テーブルをDESedeで暗号化してxorキーにする
				enctbl = Crypt.encryptDESede(enctbl, GS.scenarioSkey, GS.scenarioCipher);
				// パッチ本体処理
				for (int i=0; i<64; i++) {
					bytes[i+8] = (byte) (bytes[i+8] ^ enctbl[i]);
				}
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
			}
		}
	}
	/**
	 * 指定ファイルの先頭512バイトにパッチを適用し、末尾にCD.PATCH_VER_1を付加します。
	 * @param fullPath フルパス
	 * @throws Exception ファイル操作に失敗した場合
	 */
	public static void addPatch(String fullPath) throws Exception {
		// Only the first 512 bytes are read, patched with bRead false and written back in place.
		// The suffix is then appended at the end, matching the extra length patchExec expects when
		// bRead is true.
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fullPath, "rw");
			byte[] bytes = new byte[512];
			raf.seek(0);
			raf.read(bytes);
			patchExec(bytes, false);
			raf.seek(0);
			raf.write(bytes);
			raf.seek(raf.length());
			raf.write(CD.PATCH_VER_1);
		} finally {
			if (raf != null) raf.close();
		}
	}


	/**
	 * この画像が画像ファイルとして切り取り表示が
	 * 行われているか調べます。
	 * @return true 切り取り表示 false 非切り取り表示
	 */
	public boolean isClipping() {
		// Either clip dimension being positive counts as clipping.
		return (clipWidth > 0 || clipHeight > 0);
	}

	/**
	 * 表示対象の画像が存在するか調べる。位置や大きさは判断しない。
	 * @return true:ある false:ない
	 */
	public boolean hasVisibleImage() {
		return bVisible && !imagePathOfSd.equals("");
	}

	/**
	 * パスのある画像か判定する。
	 * @return 存否
	 */
	public boolean hasImageAtSd() {
		return !imagePathOfSd.equals("");
	}


	/** @return パスオブSD */
	public String getImagePathOfSd() {
		return imagePathOfSd;
	}
	/**
	 * 可視でセットします。
	 * @param bool 可視
	 */
	public void setBVisible(boolean bool) {
		bVisible = bool;
	}


	/**
	 * リフレクションのために変数名文字列からフィールド値を文字列で返す。
	 *
	 * @param fieldName フィールド名
	 * @return フィールド値
	 */
	public String fieldValue(String fieldName) {
		String ret = "";
		try {
			// getDeclaredField finds only fields declared on MagImage itself. An unknown name or
			// any error is logged and yields an empty string, as does a null value.
			Field fld = this.getClass().getDeclaredField(fieldName);
			ret = fld.get(this)!=null ? fld.get(this).toString() : "";
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			ret = "";
		}
		return ret;
	}


	/** MagImagePオブジェクトを生成して返す */
	public MagImageP createMagImageP() {
		// MagImageP is an inner class, so each instance keeps a reference to this MagImage, and
		// serializing it also serializes the enclosing image.
		return new MagImageP();
	}
	/** MagImagePをリストに追加する */
	public void addMagImageP(MagImageP mip) {
		// The list is created on the first add, so code reading it should go through hasPimage
		// rather than assume it exists.
		if (listImageP == null) listImageP = new ArrayList<MagImageP>();
		listImageP.add(mip);
	}
	/**
	 * Describes a source rectangle (sx, sy, sw, sh) drawn at an extra offset (dx, dy) with its own
	 * blend mode, opacity and paths. Being non-static, each instance is bound to the MagImage that
	 * created it.
	 */
	class MagImageP implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name = "";
		int dx = 0; // 追加表示位置
		int dy = 0; // 追加表示位置
		int sx = 0; // [sx,sy]から
		int sy = 0;
		int sw = 0; // [sw*sh]サイズを
		int sh = 0; // 切り出す
		String mode = CD.BLEND_MODE_ALPHA; // ブレンドモード
		String porterduff = null;
		int opacity = 255;
		String key = "";
		String imagePathOfSd;
		String maskPathOfSd;
	}
}
