/*
 * Queues draw requests (MagOpengl entries) from game code and renders them on the GL thread when
 * the view's frame callback calls drawFrame. drawFrame uploads pending bitmaps as textures, frees
 * textures no longer referenced, and draws every queued quad in two passes. Blend settings are
 * chosen from each entry's type and blend mode, and the queue is cleared afterwards. requestRender
 * raises a flag and wakes the GLSurfaceView, then optionally polls renderCount until that frame is
 * done; frames not started this way are dropped. Each quad is written into the shared squares and
 * texCoords arrays, copied into direct IntBuffers, then drawn, so these steps must run in that
 * order on one thread. Rule (universal) transitions first build mask textures from a rule image,
 * then copy the screen into a texture and recombine it through a mask picked by alpha.
 */
package jp.quadavex.cmn.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

/** 画像を画面に描画するクラス */
public class Graphics {
	/** 描画する頂点数（四角形）。 */
	private static final int POLYGON_NUM = 4;
	/** 頂点１個を構成するデータ数（xyzの3つ） */
	private static final int ONE_POINT_DATA_NUM = 3;

	/**
	 * Fixed-point 1.0 in the 16.16 format used by the glColor4x and glOrthox calls in this class.
	 */
	public final static int one = 0x10000;
	public static Bitmap.Config	bitmapConfig;

	/** BitmapFactory.Optionsのinstanceです。 */
	public static BitmapFactory.Options options;

	/** テクスチャ削除を実行するかどうかのフラグ。 */
	static boolean bDeleteTextureExec = true;

	/** 描画リクエストが画像描画からのリクエストかを識別するフラグ。 */
	private static boolean bRequestRender = false;

	/** 描画するMagOpenglのリスト。 */
	private static ArrayList<MagOpengl> listShowOpengl;
	/** テクスチャへの書き込み（bind）リクエストリスト。 */
	private static ArrayList<MagImage>	listBindRequestImage;
	/** テクスチャが書き込み完了したリスト。 */
	private static ArrayList<Integer> listTexAlreadyBind;

	/**
	 * When true, the next drawFrame reads the finished frame back into SaveLoadMgr.screenshot;
	 * createScreenshot resets it in its finally block whether or not the capture worked.
	 */
	public static boolean bGetScreenshot = false;

	/** 描画回数をカウントします。 */
	private static long renderCount;
	/** 描画回数をカウントするのに使うロックオブジェクト。 */
	static Object renderCountLockObject = new Object();

	/** テクスチャに画面をコピーするときのサイズです。 */
	public static int universalCopySize;

	/**
	 * Shared scratch array of 4 vertices × (s, t, 0) in 16.16 fixed point, ordered bottom-left,
	 * bottom-right, top-left, top-right to match the triangle strip. vertexSetting overwrites only
	 * the first two values of each vertex, so the z slots stay 0.
	 */
	static final int[]
	texCoords = { // テクスチャ座標（ポリゴン全てを表示）
			0,			0x10000,	0,	// 左下
			0x10000,	0x10000,	0,	// 右下
			0,			0,			0,	// 左上
			0x10000,	0,			0	// 右上
	};
	/**
	 * Shared vertex positions in clip space, where ±0x10000 is the screen edge. The initial ±32768
	 * (half size) is replaced by vertexSetting before each draw.
	 */
	static final int[]
	squares = {	//頂点座標の設定（表として）

		-32768,  -32768, 0,	// 左下
		32768,   -32768, 0,	// 右下
		-32768,  32768,  0,	// 左上
		32768,   32768,  0	// 右上
	};

	/** ユニバーサル変換で使う画像のテクスチャID。 */
	private static int	universalInImageTexid[] = new int[1];
	/**
	 * Counts RULE2 draws since the masks were built. The first RULE2 draw skips adding the copied
	 * screen, and RULE3 resets the count to 0.
	 */
	private static int	universalTransCount;
	/** ユニバーサル変換のマスクのテクスチャID */
	private static int	universalMaskTexid[];
	/**
	 * Direct buffers that GL reads at glDrawArrays time. They are created on first use and
	 * refilled in place by intBufferSetting for every quad.
	 */
	private static IntBuffer ibSquares;
	private static IntBuffer ibTexCoords;

	/**
	 * Texture holding a full-screen copy made by makeTextureTurnover. Value 0 means it is not yet
	 * made; onSurfaceChanged sets it back to 0 so the next frame rebuilds it.
	 */
	public static int texidTurnOver[] = new int[1];
	/** 色反転に使うIntBuffer */
	private static IntBuffer ibSquaresForTurnover;
	/** 色反転に使うIntBuffer */
	private static IntBuffer ibTexCoordsForTurnover;



	/** 初期化。 */
	public static void init() {
		// Must run before any other method, because every list is null until here.
		listShowOpengl = new ArrayList<>();
		listBindRequestImage = new ArrayList<>();
		listTexAlreadyBind = new ArrayList<>();
		bGetScreenshot = false;
		renderCount = 0;
	}

	/** もう描画しないから、直前までの描画を完了するまで待つ。 */
	public static final void requestNoRender() {
		// Waits up to 50 × 2 ms (about 100 ms) for renderCount to rise past its current value, so
		// a frame already queued can finish. It returns after the limit even if no frame came.
		long _renderCount = getRenderCount();
		for (int ii = 0; (_renderCount >= getRenderCount()) && (ii < 50); ii++) {
			SystemClock.sleep(2);
		}
	}

	/**
	 * 画面を強制的に再描画。
	 * @param bJoinEnd	描画が完了するまで、これ以上実行させないかどうか。
	 * 			ゲーム動作を止めると処理時間の問題で画面描き込みに致命的な問題が出る可能性があるときはtrue。
	 *			動作を早めたいときはfalseにしてください。
	 */
	public static final void requestRender(boolean bJoinEnd) {
		// Nothing is queued and nothing is awaited while the activity is hidden, a video plays or
		// the GL view is not shown.
		if (!GameMainActivity.isVisible() ||
				SoundMgr.isPlayVideo() ||
				!GameMainActivity.glView.isShown()) {
			return;
		}

		// drawFrame draws only while this flag is true, so it is raised before the view is woken
		// and lowered only after the optional wait.
		bRequestRender = true;
		long _renderCount = getRenderCount();
		GameMainActivity.glView.requestRender();
		// Because bJoinEnd is part of the condition, passing false leaves the loop at once without
		// sleeping.
		for (int ii = 0; (_renderCount >= getRenderCount()) && bJoinEnd &&
				(ii < 50); ii++) {
			// 描画が終わるまで2ms間隔で最大50回待つ。
			SystemClock.sleep(2);
		}


		bRequestRender = false;
	}

	/** 描画カウントをかえします。
	 * @return 描画カウント。 */
	static Long getRenderCount() {
		// drawFrame holds this same lock for the whole frame, so a caller here blocks while a
		// frame is being drawn and then sees the raised count.
		synchronized (renderCountLockObject) {
			return renderCount;
		}
	}

	/**
	 * ワールドと背景の設定。
	 * このステートメント以下に各種制限や環境の設定が加わる。
	 * ぶっちゃけ、リセット処理をする関数らしい。
	 * @param gl
	 */
	private static void makeWorld(GL10 gl) {
		// Resets state at the start of every frame: clears colour and depth, loads an identity
		// projection, and enables 2D texturing. drawFrame's finally block disables texturing
		// again.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_PROJECTION);

		gl.glLoadIdentity();
		gl.glOrthox(-0x10000, 0x10000, -0x10000, 0x10000, 0, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/*
	 * onDrawFrameのイベントで呼ばれる
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	public static void drawFrame(GL10 gl) {
		try {
			// #requestRender()以外から呼び出された場合は描画しない。
			if (!bRequestRender) {
				// Frames the view draws on its own return here before renderCount rises, so a
				// caller waiting in requestRender keeps polling.
				TextMgr.addConsoleBufferSp("Graphics", "not render. because not from #requestRender");
				return;
			}

			// renderCountと同期を取る。
			synchronized (renderCountLockObject) {
				TextMgr.addConsoleBufferSp("Graphics", "start trans=" + ImageMover.isTransNow() + ", move=" + ImageMover.isMoveOrMove2Now() + ", count=" + listShowOpengl.size());

				// The count rises at the start of the frame, but readers need the same lock, so
				// they see the new value only once the whole frame below is drawn.
				renderCount++;

				makeWorld(gl);

				// 色反転に必要な設定を施す。初回のみ実行。
				if (texidTurnOver[0] == 0) {
					// Built on the first frame, or on the first one after onSurfaceChanged. It has
					// to exist before any subtract or alpha-mask draw calls turnOver.
					Graphics.makeTextureTurnover(gl);
				}

				// テクスチャ作成
				synchronized (listBindRequestImage) {
					// Uploads run here because texture creation needs the GL thread and its
					// context. The lock makes putBindRequestImage from other threads wait until
					// the list has been drained and cleared.
					for (final MagImage mi : listBindRequestImage) {
						TextureLoader.loadTextureImage(gl, mi);
					}
					listBindRequestImage.clear();
				}//synchronized (listBindRequestImage)

				// テクスチャの削除。
				deleteTexture(gl);

				// テクスチャに画像の表示
				// 前景のテキスト以外を描く
				for (MagOpengl miog : listShowOpengl) {
					// Two passes over the sorted list: everything except front text first, then
					// front text, so front text always ends up above other images whatever its
					// place in the list.
					if (!miog.mi.bFrontText) {
						drawTextureImage(gl, miog);
					}
				}//for

				// 前景に置くテキストを描く
				for (MagOpengl miog : listShowOpengl) {
					if (miog.mi.bFrontText) {
						drawTextureImage(gl, miog);
					}
				}//for

				// 表示リストの消去
				listShowOpengl.clear();

				//	画面キャプチャ
				if (bGetScreenshot) {
					// Runs after all drawing, so the capture holds the complete frame.
					createScreenshot(gl);
				}

				TextMgr.addConsoleBufferSp("Graphics", "start finish trans=" + ImageMover.isTransNow() + ", move=" + ImageMover.isMoveOrMove2Now() + ", listBind=" + listBindRequestImage.size());
			}//synchronized
		}catch (final Exception e) {
			// Exceptions are logged and the frame is abandoned. An OutOfMemoryError is also
			// reported through StepExecuter. Either way, texturing is switched off in finally.
			Common.ePrintStackTrace(e);
		}catch (final OutOfMemoryError e) {
			StepExecuter.breakOOMOccured(0);
			TextMgr.addConsoleBufferSp("Graphics", "drawFrame() OOM_LEVEL_OOM has occured!");
			Common.ePrintStackTrace(e);
		}finally{
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}

	/** 画面キャプチャを保存
	 * @throws OutOfMemoryError */
	private static void createScreenshot(GL10 gl) throws OutOfMemoryError{
		try{
			// Reads only the canvas area, offset by the margins, as RGBA bytes into an int array.
			final int w = SM.CANVAS_WIDTH;
			final int h = SM.CANVAS_HEIGHT;
			final int[] b = new int[w * h];
			final int[] bt = new int[w * h];
			final IntBuffer ib = IntBuffer.wrap(b);
			((Buffer) ib).position(0);
			gl.glReadPixels(SM.MARGIN_WIDTH, SM.MARGIN_HEIGHT, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

			//	上下フリップとR/Bの入れ替え
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					// Swaps bits 0–7 with bits 16–23 and keeps the rest. For example, 0xFF332211
					// gives pb = 0x33, pr = 0x110000 and a kept 0xFF002200, so the result is
					// 0xFF112233. GL rows start at the bottom and Bitmap rows at the top, so row i
					// is stored as row h−1−i.
					int pix = b[i * w + j];
					final int pb = (pix >> 16) & 0xFF;
					final int pr = (pix << 16) & 0x00FF0000;
					pix = (pix & 0xFF00FF00) | pr | pb;
					bt[(h - i - 1) * w + j] = pix;
				}
			}//for

			// RGB_565 keeps no alpha, so the capture is opaque.
			SaveLoadMgr.screenshot = Bitmap.createBitmap(bt, w, h, Bitmap.Config.RGB_565);
		}catch (final Exception e) {
			Common.ePrintStackTrace(e);
			// On failure the stored screenshot is recycled, and the flag is still cleared in
			// finally so the capture is not retried every frame.
			Graphics.recycleMe(SaveLoadMgr.screenshot);
		}finally{
			bGetScreenshot = false;
		}
	}

	/**
	 * Runs only while bDeleteTextureExec is true and clears it at once, so each setting of the
	 * flag gives a single sweep. Every already-bound ID not used by the fore, back or text-back
	 * images is freed in one glDeleteTextures call.
	 */
	private static void deleteTexture(GL10 gl) {
		// テクスチャ削除
		if (bDeleteTextureExec && (listTexAlreadyBind.size() != 0)) {
			bDeleteTextureExec = false;
			final ArrayList<Integer> delList = new ArrayList<>();
			final Graphicer g = Graphicer.getInstance();
			// Walking from the end means removing the current ID does not shift the indexes still
			// to visit, as long as each ID appears once.
			for (int ii = listTexAlreadyBind.size(); ii > 0; ii--) {
				int texId = listTexAlreadyBind.get(ii - 1);
				boolean isDelete = true;
				for (int jj = 0; jj < g.getFaceForeImages().length; jj++) {
					// A fore slot protects its IDs only when both its face and shadow images are
					// set; if either is null, that slot protects nothing.
					if ((g.getFaceForeImages()[jj] != null) &&
							(g.getShadowForeImages()[jj] != null)) {
						if ((texId == g.getFaceForeImages()[jj].texIdImage) ||
								(texId == g.getFaceForeImages()[jj].texIdMask) ||
								(texId == g.getShadowForeImages()[jj].texIdImage) ||
								(texId == g.getShadowForeImages()[jj].texIdMask)) {
							isDelete = false;
							break;
						}
					}
				}
				// The face and shadow background images are kept as well.
				if ((texId == g.getFaceBackImage().texIdImage) ||
						(texId == g.getShadowBackImage().texIdImage)) {
					isDelete = false;
				}

				final TextMgr tm = TextMgr.getInstance();
				for (int jj = 0; jj < tm.getFaceTexts().length; jj++) {
					// Text background images are kept under the same rule: face and shadow entries
					// must both be non-null.
					if ((tm.getFaceTexts()[jj].miTextBack != null) &&
							(tm.getShadowTexts()[jj].miTextBack != null)) {
						if ((texId == tm.getFaceTexts()[jj].miTextBack.texIdImage) ||
								(texId == tm.getShadowTexts()[jj].miTextBack.texIdImage)) {
							isDelete = false;
							break;
						}
					}
				}
				if (isDelete) {
					delList.add(texId);
					removeTexAlreadyBind(texId);
				}
			}//for
			// Deletions are collected and sent to GL as one array.
			if (delList.size() != 0) {
				final int[] delAry = new int[delList.size()];
				for (int ii = 0; ii < delList.size(); ii++) {
					delAry[ii] = delList.get(ii);
				}
				gl.glDeleteTextures(delAry.length, delAry, 0);
			}
		}
	}

	/**
	 * テクスチャを描画する。
	 * @param gl
	 * @param miog
	 * @throws OutOfMemoryError
	 */
	private static void drawTextureImage(GL10 gl, MagOpengl miog) throws OutOfMemoryError{
		//	テクスチャＩＤ
		final int texid;
		// Mask entries draw the mask texture; all other types draw the image texture.
		if(miog.type == CD.PUT_IMAGE_TYPE_FI_MASK){
			texid = miog.mi.texIdMask;
		}else{
			texid = miog.mi.texIdImage;
		}
		//	エラーチェック
		if(((texid == 0) && (miog.mi.size != 0)) ||
				((texid != 0) && (miog.mi.size == 0))){
			if(GS.bModeDebug && miog.mi.hasImageAtSd() &&
					MagImage.isExistBitmapAtStorage(miog.mi.imagePathOfSd)) {
				final String msg = "drawTextureImage#mi is invalid.(texid=" + texid + ",bmpsize=" + miog.mi.size + ",type=" + miog.type + ") path=" + miog.mi.imagePathOfSd;
				MessageBroadcastReceiver.makeToast(msg, 1);
				TextMgr.addConsoleBufferSp("Graphics", msg);
				if((texid != 0) && (miog.mi.size == 0)){
					Common.putLogWarning("Graphics", msg);
				}
			}

		}else if(!((miog.type == CD.PUT_IMAGE_TYPE_FI_MASK) && (!miog.mi.mode.equals(CD.BLEND_MODE_ALPHA)))){
			//	アルファ（０で完全に透明）
			int alpha = 0x10000 * miog.alpha / 255;
			alpha = alpha * miog.mi.opacity / 255;

			final int texId;
			if (miog.type == CD.PUT_IMAGE_TYPE_FI_MASK) {
				texId = miog.mi.texIdMask;
			}else{
				texId = miog.mi.texIdImage;
			}

			// The ID is 0 here only when size is also 0, which passes the check above; such
			// entries are logged as errors and not drawn.
			if (texId == 0) {
				Common.putLogError("Graphics", "drawTextureImage. texId=0. fn=" + miog.mi.name);
			}else{
				TextMgr.addConsoleBufferSp("Graphics", "front=" + miog.mi.bFrontText + ", " + miog.mi.name + ", index=" + miog.mi.index + ", layer=" + miog.mi.layerNumber + "(" + miog.mi.layerName + "), type=" + miog.type + ",alpha=" + alpha + ",texid=" + texId + ",x=" + miog.mi.posX + ",y=" + miog.mi.posY);

				//	サイズ
				int ratio;
				// Click images keep a scale of 1.0; every other type uses SM.IMAGE_RATIO.
				if(miog.type == CD.PUT_IMAGE_TYPE_CLICK){
					ratio = 0x10000;
				}else{
					ratio = SM.IMAGE_RATIO;
				}

				//	座標
				int x = miog.mi.posX;
				int y = miog.mi.posY;

				//  画像サイズ
				int bmpWidth = miog.mi.bmpWidth;
				int bmpHeight = miog.mi.bmpHeight;
				int viewWidth = miog.mi.viewWidth;
				int viewHeight = miog.mi.viewHeight;
				int viewX = miog.mi.viewX;
				int viewY = miog.mi.viewY;

				if(miog.mi.isClipping()){
					// When clipped, the clip rectangle replaces both the bitmap size and the view
					// area. It is converted by SM.convSize and divided by the decode sample size
					// so it matches the downsampled texture.
					final int r = SM.convSize(miog.mi.clipWidth)/options.inSampleSize;
					bmpWidth = r;
					viewWidth = r;
					final int r2 = SM.convSize(miog.mi.clipHeight)/options.inSampleSize;
					bmpHeight = r2;
					viewHeight = r2;
					viewX = SM.convSize(miog.mi.clipX)/options.inSampleSize;
					viewY = SM.convSize(miog.mi.clipY)/options.inSampleSize;
				}

				//	拡大/縮小
				bmpWidth = bmpWidth * miog.mi.zoom / 100 * miog.mi.zoomh / 100;
				bmpHeight = bmpHeight * miog.mi.zoom / 100 * miog.mi.zoomv / 100;

				// 表示位置の設定
				//	X成分、Y成分の拡大/縮小の中心位置を指定
				int movePointX = 0;
				// movePointX and movePointY give the pivot as a percentage of the image size (0 =
				// left or top edge, 50 = centre) and are passed to vertexSetting for flips and
				// rotation. Text-back and RULE0 entries keep 0 and skip the origin shifts below.
				int movePointY = 0;
				//	原点の補正
				if((miog.type != CD.PUT_IMAGE_TYPE_TEXT_BACK) && (miog.type != CD.PUT_IMAGE_TYPE_RULE0)){
					//	X方向の原点
					if ((SM.IMAGE_X_BASE == 1 && miog.mi.orgX == 0) || miog.mi.orgX == 2) { // 中央。
						// A centred origin (orgX 2, or 0 when SM.IMAGE_X_BASE is 1) moves x left
						// by half the zoomed width. reversSize undoes the sample-size division so
						// the width is back in position units.
						x -= SM.reversSize(bmpWidth * options.inSampleSize) / 2;
						movePointX = 50;
					} else if (miog.mi.orgX > 2) { // 原点を座標で指定。
						x -= miog.mi.orgX * miog.mi.zoom / 100 * miog.mi.zoomh / 100;
						// orgX above 2 is an explicit origin point: x is moved by the zoomed
						// origin, and the pivot is the origin as a percentage of the unzoomed
						// width. For example, orgX 50 on a width of 200 gives 25.
						movePointX = miog.mi.orgX * 100 / SM.reversSize(miog.mi.bmpWidth * options.inSampleSize);
					}
					if (SM.CANVAS_X_BASE == 1) {
						// With SM.CANVAS_X_BASE at 1, positions count from the canvas centre, so
						// half the canvas width is added back.
						x += SM.reversPos((SM.CANVAS_WIDTH)) / 2;
					}
					//	Y方向の原点
					if ((SM.IMAGE_Y_BASE == 1 && miog.mi.orgY == 0) || miog.mi.orgY == 2) {
						// The Y origin follows the same rules as X, using bmpHeight, orgY and
						// zoomv.
						y -= SM.reversSize(bmpHeight * options.inSampleSize) / 2;
						movePointY = 50;
					}else if (miog.mi.orgY > 2) {
						y -= miog.mi.orgY * miog.mi.zoom / 100 * miog.mi.zoomv / 100;
						movePointY = miog.mi.orgY * 100 / SM.reversSize(miog.mi.bmpHeight * options.inSampleSize);
					}
					if (SM.CANVAS_Y_BASE == 1) {
						y += SM.reversPos(SM.CANVAS_HEIGHT) / 2;
					}
				}

				// Fills the shared arrays, then copies them into the direct buffers. drawTexture
				// reads only the buffers, so skipping either copy would draw the previous quad.
				vertexSetting(SM.convPos(x), SM.convPos(miog.shiftH), SM.convPos(y), SM.convPos(miog.shiftV), bmpWidth, bmpHeight, miog.mi.size, ratio, miog.mi.bFlipud, miog.mi.bFliplr, viewX, viewY, viewWidth, viewHeight, movePointX, movePointY, miog);
				intBufferSetting(texCoords);
				intBufferSetting(squares);
				drawTexture(gl, miog.mi.size, alpha, texId, miog.type, miog.mi.mode);
			}
		}
	}

	/**
	 * Nothing is drawn when size is 0. The branch order matters: an alpha-mode body image or add
	 * mode is tested before multiply, so an alpha-mode body never reaches the default branch. The
	 * mask/subtract, RULE0 and RULE3 branches finish their own work and return early.
	 */
	private static void drawTexture(GL10 gl, int size, int alpha, int texId, int type, String blendMode) throws OutOfMemoryError {
		if (size != 0) {
			// 表示前の設定
			if (DebugMgr.bCloud && GS.bModeDebug) {
				// Debug cloud mode draws everything at one twentieth of its alpha.
				alpha = alpha / 20;
			}
			gl.glEnable(GL10.GL_BLEND);
			if(((type == CD.PUT_IMAGE_TYPE_FI_BODY) && (blendMode.equals(CD.BLEND_MODE_ALPHA))) || (blendMode.equals(CD.BLEND_MODE_ADD))){
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
				// Additive blend: the source scaled by its alpha is added onto the screen.
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4x(0x10000, 0x10000, 0x10000, alpha);
			}else if(blendMode.equals(CD.BLEND_MODE_MUL)){
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
				// Multiply blend: the screen is multiplied by the source colour, and the source
				// alpha is not used.
				gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_SRC_COLOR);
				gl.glColor4x(0x10000, 0x10000, 0x10000, alpha);
			}else if(                                                        (type == CD.PUT_IMAGE_TYPE_FI_MASK
					&&                            blendMode.equals(CD.BLEND_MODE_ALPHA)) || (blendMode.equals(CD.BLEND_MODE_SUB))){
				// The image is added between two turnOver calls, which the code uses to invert the
				// screen, so the image takes away from the screen instead of adding to it.
				turnOver(gl); //色を反転する
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4x(0x10000, 0x10000, 0x10000, alpha);//カラーと透明
				polygonDraw(gl);
				turnOver(gl);//反転したものをもとにもどす
				gl.glDisable(GL10.GL_BLEND);
				return;
			}else if(type == CD.PUT_IMAGE_TYPE_RULE0){
				// RULE0 only builds the mask textures from the rule image. universalMask clears
				// the screen after each mask copy, so nothing it draws stays on screen.
				universalMask(gl, texId);
				gl.glDisable(GL10.GL_BLEND);
				return;
			}else if(type == CD.PUT_IMAGE_TYPE_RULE1) {
				universalIntBufferSetting();
				// Picks the mask by alpha. For example, with 10 masks, alpha 0x8000 gives index 5.
				// Full alpha (0x10000) takes the last mask. The masks must already exist from an
				// earlier type 9 draw.
				final int umIdx = Math.min(universalMaskTexid.length * alpha / 0x10000, universalMaskTexid.length - 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, universalMaskTexid[umIdx]);
				// RULE1 multiplies the screen by the chosen mask. universalTransition then copies
				// the result into universalInImageTexid and clears the screen.
				gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_SRC_COLOR);
				gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			}else if(type == CD.PUT_IMAGE_TYPE_RULE2) {
				universalIntBufferSetting();
				final int umIdx = Math.min(universalMaskTexid.length * alpha / 0x10000, universalMaskTexid.length - 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, universalMaskTexid[umIdx]);
				// RULE2 multiplies the new screen by the inverse of the same mask.
				// universalTransition then adds the RULE1 copy, so the two opposite masked images
				// sum into the transition frame.
				gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_COLOR);
				gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			}else if(type == CD.PUT_IMAGE_TYPE_RULE3) { //ユニバーサル変換のマスクを解放
				// After this, masks are gone and the counter is 0, so another RULE1 or RULE2 needs
				// a new RULE0 first.
				if(universalMaskTexid != null) {
					gl.glDeleteTextures(universalMaskTexid.length, universalMaskTexid, 0);
				}
				gl.glDisable(GL10.GL_BLEND);
				universalTransCount = 0;
				universalMaskTexid = null;
				return;
			}else{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4x(0x10000, 0x10000, 0x10000, alpha);
			}
			// Draws the quad for every branch that did not return, and universalTransition acts
			// only for RULE1 and RULE2.
			polygonDraw(gl);
			universalTransition(gl, size, type);
			gl.glDisable(GL10.GL_BLEND);
		}
	}

	/**
	 * テクスチャを開いたGLビューポートに描画する。
	 * @param gl
	 */
	private static void polygonDraw(GL10 gl) {
		// Four fixed-point vertices drawn as a triangle strip form two triangles covering the
		// quad; both pointers are reset on every call because turnOver switches the
		// texture-coordinate pointer.
		gl.glVertexPointer(ONE_POINT_DATA_NUM, GL10.GL_FIXED, 0, ibSquares);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glTexCoordPointer(ONE_POINT_DATA_NUM, GL10.GL_FIXED, 0, ibTexCoords);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, POLYGON_NUM);
	}
	/**
	 * テクスチャを開いたGLビューポートに描画する。
	 * 矩形のテクスチャとして貼り付けるのではなく、スクリーン全体にテクスチャを貼り付ける。
	 * @param gl
	 */
	private static void polygonDraw2(GL10 gl) {
		((Buffer) ibSquaresForTurnover).position(0);
		// Sets only the vertex pointer to the full-screen quad and leaves the texture-coordinate
		// pointer as the last caller set it; turnOver sets its own before calling.
		gl.glVertexPointer(ONE_POINT_DATA_NUM, GL10.GL_FIXED, 0, ibSquaresForTurnover);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, POLYGON_NUM);
	}

	/**
	 * ユニバーサル変換の処理。
	 * 1:いま描いてる画面のコピーを作る。
	 * 2:コピーした画面をマスクと合成して描く。
	 * @param gl
	 * @param type
	 * @throws OutOfMemoryError
	 */
	private static void universalTransition(GL10 gl, int size, int type) throws OutOfMemoryError {
		if(type == CD.PUT_IMAGE_TYPE_RULE1) {
			// 画面をテクスチャにコピー
			gl.glBindTexture(GL10.GL_TEXTURE_2D, universalInImageTexid[0]);
			TextureLoader.texParamSetting(gl);
			gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, SM.MARGIN_WIDTH, SM.MARGIN_HEIGHT, universalCopySize, universalCopySize, 0);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		}else if(type == CD.PUT_IMAGE_TYPE_RULE2) {
			// コピーしたデータを描画
			gl.glBindTexture(GL10.GL_TEXTURE_2D, universalInImageTexid[0]);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			universalIntBufferSetting();

			// The first RULE2 draw after the masks are built adds nothing; later ones add the copy
			// made by RULE1.
			if(universalTransCount > 0) {				polygonDraw(gl);
			}
			universalTransCount++;
			gl.glDeleteTextures(universalInImageTexid.length, universalInImageTexid, 0);
		}
	}

	private static void universalIntBufferSetting() {
		// A full-canvas quad sampling the canvas-sized part of a universalCopySize texture. It is
		// flipped vertically because a screen copy's first row is the screen bottom.
		vertexSetting(0, 0, 0, 0, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT, universalCopySize, 0x10000, true, false, 0, 0, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT, 0, 0, null);
		intBufferSetting(texCoords);
		intBufferSetting(squares);
	}

	/**
	 * 頂点座標とテクスチャ座標の設定。
	 * @param posX
	 * @param shiftH
	 * @param posY
	 * @param shiftV
	 * @param bmpWidth
	 * @param bmpHeight
	 * @param size
	 * @param ratio
	 * @param bFlipud
	 * @param bFliplr
	 * @param viewX
	 * @param viewY
	 * @param viewWidth
	 * @param viewHeight
	 * @param moveX
	 * @param moveY
	 * @param miog
	 */
	private static void vertexSetting(int posX, int shiftH, int posY, int shiftV, int bmpWidth, int bmpHeight, int size, int ratio, boolean bFlipud, boolean bFliplr, int viewX, int viewY, int viewWidth, int viewHeight, int moveX, int moveY, MagOpengl miog) {
		// Converts pixel values to clip space as 2·x/W − 1 in 16.16. For example, W = 800 and posX
		// = 200 give left −32768 (−0.5); width 400 at ratio 0x10000 adds 65536, so right is 32768.
		// 0x20000·(posX+shiftH) stays within int only below 16384.
		if(size == 0){
			Common.putLogError("Graphics", "drawTexture. width=" + bmpWidth + ", size=" + size);
		}else{
			int left = (0x20000 * (posX + shiftH) / SM.CANVAS_WIDTH) - 0x10000;
			int right = left + bmpWidth * 2 * ratio / SM.CANVAS_WIDTH;
			int top = (0x20000 * (SM.CANVAS_HEIGHT - (posY + shiftV)) / SM.CANVAS_HEIGHT) - 0x10000;
			int bottom = top - bmpHeight * 2 * ratio / SM.CANVAS_HEIGHT;

			// 反転時は中心位置に合わせて頂点をずらす
			if((miog != null) && miog.mi.bFliplr && (moveX > 0)){//左右反転
				// Flipping about a pivot other than the centre moves the quad so the pivot stays
				// put. For example, moveX 25 shifts left by half the width, and the pivot becomes
				// 75 because it is now measured on the mirrored image. moveX 0 skips the shift.
				final int shiftX = (right - left) * (50 - moveX) / 100 * 2;
				left = left - shiftX;
				right = right - shiftX;
				moveX = 100 - moveX;
			}
			if((miog != null) && miog.mi.bFlipud && (moveY > 0)){//上下反転
				final int shiftY = (bottom - top) * (50 - moveY) / 100 * 2;
				top = top - shiftY;
				bottom = bottom - shiftY;
				moveY = 100 - moveY;
			}
			// The view rectangle as fractions of the texture size in 16.16. For example, viewWidth
			// 300 in a 512 texture gives texRight = 65536 × 300 / 512 = 38400.
			final int texLeft = 65536 * viewX / size;
			final int texRight = 65536 * (viewX + viewWidth) / size;
			final int texTop = 65536 * viewY / size;
			final int texBottom = 65536 * (viewY + viewHeight) / size;
			squares[0] = left;
			squares[1] = bottom;
			squares[3] = right;
			squares[4] = bottom;
			squares[6] = left;
			squares[7] = top;
			squares[9] = right;
			squares[10] = top;
			texCoords[0] = texLeft;
			texCoords[1] = texBottom;
			texCoords[3] = texRight;
			texCoords[4] = texBottom;
			texCoords[6] = texLeft;
			texCoords[7] = texTop;
			texCoords[9] = texRight;
			texCoords[10] = texTop;
			// Flips swap texture coordinates and leave the vertices in place.
			if (bFliplr) {
				texCoords[0] = texRight;
				texCoords[3] = texLeft;
				texCoords[6] = texRight;
				texCoords[9] = texLeft;
			}
			if(bFlipud){
				texCoords[1] = texTop;
				texCoords[4] = texTop;
				texCoords[7] = texBottom;
				texCoords[10] = texBottom;
			}

			if(miog != null){
				if((miog.mi.rotate != 0)){
					// x is stretched by the title image aspect so rotation happens in square
					// units. Each corner is taken relative to a pivot moveX% from the left edge
					// and moveY% down from the top. It is rotated by the angle in degrees, and
					// only the difference, scaled back, is added to the int vertex (truncated).
					final double CANVAS_FIX_X = (double)SM.TITLE_IMAGE_WIDTH / SM.TITLE_IMAGE_HEIGHT;
					final double iri = (double)(right - left) * CANVAS_FIX_X;//右辺-左辺
					final double ihi = (double)(top - bottom);//上辺-下辺
					final double iriMoveRate = moveX * iri / 100.0;
					final double ihiMoveRate = moveY * ihi / 100.0;

					final double rotateX = 0.0;

					final double RAD = miog.mi.rotate * Math.PI / 180;//・・・回転角度

					double x1 = (rotateX - iriMoveRate);//・・・回転中心からの相対座標
					double y1 = (ihiMoveRate - ihi);//

					squares[0] += ((x1 * Math.cos(RAD) - y1 * Math.sin(RAD)) - x1) / CANVAS_FIX_X;
					squares[1] += (y1 * Math.cos(RAD) + x1 * Math.sin(RAD)) - y1;
					x1 = iri - iriMoveRate;
					y1 = ihiMoveRate - ihi;

					squares[3] += ((x1 * Math.cos(RAD) - y1 * Math.sin(RAD)) - x1) / CANVAS_FIX_X;
					squares[4] += (y1 * Math.cos(RAD) + x1 * Math.sin(RAD)) - y1;
					x1 = rotateX - iriMoveRate;
					y1 = ihiMoveRate;

					squares[6] += ((x1 * Math.cos(RAD) - y1 * Math.sin(RAD)) - x1) / CANVAS_FIX_X;
					squares[7] += (y1 * Math.cos(RAD) + x1 * Math.sin(RAD)) - y1;
					x1 = iri - iriMoveRate;
					y1 = ihiMoveRate;

					squares[9] += ((x1 * Math.cos(RAD) - y1 * Math.sin(RAD)) - x1) / CANVAS_FIX_X;
					squares[10] += (y1 * Math.cos(RAD) + x1 * Math.sin(RAD)) - y1;

				}
			}

		}
	}

	/**
	 * ユニバーサル変換のマスクテクスチャを作成。
	 * @param texId
	 * @throws OutOfMemoryError
	 */
	private static void universalMask(GL10 gl, int texId) throws OutOfMemoryError{
		// Mask count comes from ImageMover.transCount clamped to 1..29; the array length later
		// decides how alpha maps to a mask.
		int maskCount = ImageMover.transCount;
		if(maskCount <= 0) {			maskCount = 1;
		}else if(maskCount > 29) {			maskCount = 29;
		}
		universalMaskTexid = new int[maskCount];
		gl.glGenTextures(universalMaskTexid.length, universalMaskTexid, 0);//テクスチャ
		// Also allocates the texture that RULE1 copies the screen into; RULE2 deletes it after
		// use.
		gl.glGenTextures(universalInImageTexid.length, universalInImageTexid, 0);
		// ユニバーサル変換画像の作成
		for(int ii = universalMaskTexid.length; ii > 0; ii--) {
			// Brightness level for this mask runs from 1.0 down to 1/n. For example, with 4 masks
			// the levels are 1.0, 0.75, 0.5 and 0.25. The rule image and this grey are added onto
			// a cleared screen and then passed through turnOver.
			final int ev = 0x10000 * ii / universalMaskTexid.length;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);//テクスチャ
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			polygonDraw(gl);
			// 白ぬり
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			gl.glBlendFunc(GL10.GL_SRC_COLOR, GL10.GL_ONE);
			gl.glColor4x(ev, ev, ev, 0x10000);
			polygonDraw2(gl);
			turnOver(gl);
			final int jcount;
			// The repeated full-screen blend runs eight times for the first mask built (the
			// highest index) and once for every other mask.
			if(universalMaskTexid.length == (ii)) {				jcount = 8; // 最初の１枚めは強くかける。
			}else {
				jcount = 1;
			}
			for(int jj = 0; jj < jcount; jj++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE);
				gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
				polygonDraw2(gl);
			}
			// 画面をマスクテクスチャにコピー
			gl.glBindTexture(GL10.GL_TEXTURE_2D, universalMaskTexid[ii - 1]);
			TextureLoader.texParamSetting(gl);
			gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, SM.MARGIN_WIDTH, SM.MARGIN_HEIGHT, universalCopySize, universalCopySize, 0);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
	}

	/**
	 * 画面の色反転。
	 * @param gl
	 */
	private static void turnOver(GL10 gl){
		// Draws the turnover texture over the whole screen with a fixed blend. It sets its own
		// texture-coordinate pointer because polygonDraw2 does not, and polygonDraw sets the
		// pointer back before the next normal quad.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texidTurnOver[0]);
		gl.glBlendFunc(0x0307, 0x0000);
		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		((Buffer) ibTexCoordsForTurnover).position(0);
		gl.glTexCoordPointer(ONE_POINT_DATA_NUM, GL10.GL_FIXED, 0, ibTexCoordsForTurnover);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		polygonDraw2(gl);
	}

	/**
	 * 色反転に使う画面全体の頂点・テクスチャ座標のバッファを作成。
	 */
	private static void makeIbForTurnover(){
		// Uses vertexSetting with no entry to fill the shared arrays with an unflipped canvas
		// quad, then copies them into separate buffers that keep their contents. It runs at frame
		// start, before any quad is drawn.
		vertexSetting(0, 0, 0, 0, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT, universalCopySize, 0x10000, false, false, 0, 0, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT, 0, 0, null);
		ibSquaresForTurnover = makeIntBuffer(squares);
		ibTexCoordsForTurnover = makeIntBuffer(texCoords);
	}

	/**
	 * 色反転に使うテクスチャを作成。
	 * @param gl
	 */
	private static void makeTextureTurnover(GL10 gl){
		// 表示前の設定
		makeIbForTurnover();
		// Draws a full-screen quad with texture 0 bound and colour 1.0, copies the screen into a
		// new texture, then clears the screen for the frame's real drawing.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		polygonDraw2(gl);
		gl.glGenTextures(texidTurnOver.length, texidTurnOver, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texidTurnOver[0]);
		TextureLoader.texParamSetting(gl);
		gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, SM.MARGIN_WIDTH, SM.MARGIN_HEIGHT, universalCopySize, universalCopySize, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * 何度もこのメソッドが呼ばれるので、リストの追加は重いときもある。
	 *
	 * @param miog
	 * @param location
	 * @return
	 */
	public static synchronized boolean putShowOpengl(MagOpengl miog, int location) {
		// データがすでにある場合
		if(((miog.mi.name != null) && miog.mi.name.equals(CD.FILE_NAME_VOID)) ||
			listShowOpengl.contains(miog)) {
			return false;
		}

		if(location < 0) { //location < 0のときはindex無視
			listShowOpengl.add(miog);
		}else {
			listShowOpengl.add(location, miog);
		}
		return true;
	}


	/** miogがlistShowOpenglに含まれるかどうかを調べます。 */
	public static synchronized boolean containsShowOpengl(MagOpengl miog) {
		return listShowOpengl.contains(miog);
	}

	public static int sizeListShowOpengl() {
		return listShowOpengl.size();
	}

	/**
	 * Drawing order: non-front-text before front text; entries with index −1000 before indexed
	 * ones; text-back after other indexed entries; then index ascending. At equal index, back
	 * images come first (shadow before face), then layer name in lexical order, with named layers
	 * before unnamed. Within a layer, masks come first, then face-page images.
	 */
	static Comparator<MagOpengl> sortMiog = new Comparator<MagOpengl>(){
		//　-1=o1<o2,	1=o1>o2,	0=o1=o2
		@Override
		public int compare(MagOpengl o1, MagOpengl o2) {
			//	テキストの前後からチェックする。
			if(o1.mi.bFrontText != o2.mi.bFrontText){
				return (o1.mi.bFrontText ? 1 : -1);
			}

			// 両方にインデックス指定がある場合
			if((o1.mi.index != -1000) && (o2.mi.index != -1000)){
				// タイプ7なら最後に
				if((o1.type == CD.PUT_IMAGE_TYPE_TEXT_BACK) || (o2.type == CD.PUT_IMAGE_TYPE_TEXT_BACK)) {
					return (o1.type != CD.PUT_IMAGE_TYPE_TEXT_BACK) ? -1 : (o2.type != CD.PUT_IMAGE_TYPE_TEXT_BACK) ? 1 : 0;
  			// インデックスで並び替え
				}else{
					if (o1.mi.index != o2.mi.index) {
						return (o1.mi.index > o2.mi.index) ? 1 : -1;

					// 同じｉｎｄｅｘ値の場合
					}else if(((o1.mi == Graphicer.getInstance().getFaceBackImage()) && (o2.mi == Graphicer.getInstance().getShadowBackImage())) ||
							   ((o1.mi == Graphicer.getInstance().getShadowBackImage()) && (o2.mi == Graphicer.getInstance().getFaceBackImage()))) {
						return (o1.mi == Graphicer.getInstance().getFaceBackImage()) ? 1 : -1;
					}else if((o1.mi == Graphicer.getInstance().getFaceBackImage()) || (o1.mi == Graphicer.getInstance().getShadowBackImage())){
						return -1;
					}else if((o2.mi == Graphicer.getInstance().getFaceBackImage()) || (o2.mi == Graphicer.getInstance().getShadowBackImage())){
						return 1;
					}else if ((o1.mi.layerName != null) && (o2.mi.layerName != null)) {
						if (o1.mi.layerName.equals(o2.mi.layerName)) { // 同じレイヤー名
							if(o1.type == o2.type){
								if(o1.mi.isFacePage() == o2.mi.isFacePage()){
									return 0;
								}
								// 顔表情ならAlpha優先
								if(o1.mi.isFacePage()){
									return -1;
								}
								return 1;
							}else{//マスクを先に。
								return (o1.type == CD.PUT_IMAGE_TYPE_FI_MASK) ? -1 : (o2.type == CD.PUT_IMAGE_TYPE_FI_MASK) ? 1 : 0;
							}
						}else {
							return o1.mi.layerName.compareTo(o2.mi.layerName); // 任意のレイヤー名。
						}
					}else {
						return (o1.mi.layerName == o2.mi.layerName) ? 0 : (o2.mi.layerName != null) ? 1 : -1;
					}
				}
			}else {
				return (o1.mi.index == o2.mi.index) ? 0 : (o1.mi.index != -1000) ? 1 : -1;
			}
		}
	};

	/**
	 * Collections.sort is stable, so entries the comparator calls equal keep their insertion
	 * order.
	 */
	public static synchronized void sortListShowOpengl() {
		Collections.sort(listShowOpengl, sortMiog);
	}

	/** ゲームのリセット。 */
	public static void resetGame() {
		// Drops pending uploads and queued draws; textures already bound stay in
		// listTexAlreadyBind.
		clearBindRequests();
		listShowOpengl.clear();
	}

	/** テクスチャへ書き込む（bind）リクエストをおくります。
	 * @param mi テクスチャに書き込むMagIamge。 */
	public static void putBindRequestImage(MagImage mi) {
		synchronized (listBindRequestImage) {
			// Accepts only null, images with data on storage, or screenshot images; any other
			// image is silently ignored, and a second request for the same image is not added
			// twice.
			if((mi == null) || mi.hasImageAtSd() || mi.bScreenshot){
				if (!listBindRequestImage.contains(mi)) {
					listBindRequestImage.add(mi);
				}
			}
		}
	}
	public static void clearBindRequests() {
		synchronized (listBindRequestImage) {
			listBindRequestImage.clear();
		}
	}
	/** テクスチャへ書き込む（bind）リクエストを削除します。
	 * @param mi BindRequestをGetする時に使ったものと同じMagImage
	 */
	public static void removeBindRequests(MagImage mi) {
		synchronized (listBindRequestImage) {
			listBindRequestImage.remove(mi);
		}
	}

	/** テクスチャへ画像データの書き込み（bind）が完了したimageのIDを保存して行きます。 */
	public static synchronized void putTexAlreadyBind(int texId) {
		// Records IDs that deleteTexture may free later; no duplicate check is made here.
		listTexAlreadyBind.add(texId);
	}

	/** 画像データの書き込み（bind）が完了したimageのIDを削除します。
	 * @param texId 削除するテクスチャID。
	 */
	private static void removeTexAlreadyBind(int texId) {
		// Boxing picks remove(Object), so the value is removed rather than the element at that
		// index.
		listTexAlreadyBind.remove(Integer.valueOf(texId));
	}


	/** 画像データの書き込み（bind）が完了したimage一覧を（リスト）を削除します。 */
	public static void clearTexAlreadyBind() {
		listTexAlreadyBind.clear();
	}

	private static void intBufferSetting(int vertices[]) {
		// Matched by reference, so only the two shared arrays are handled and any other array is
		// ignored. The existing buffer is cleared, refilled and rewound so GL reads from the
		// start.
		if(vertices == texCoords) {
			if(ibTexCoords == null) {
				ibTexCoords = makeIntBuffer(vertices);
			}else {
				((Buffer) ibTexCoords).clear();
				ibTexCoords.put(vertices);
				((Buffer) ibTexCoords).position(0);
			}
		}else if(vertices == squares) {
			if(ibSquares == null) {
				ibSquares = makeIntBuffer(vertices);
			}else {
				((Buffer) ibSquares).clear();
				ibSquares.put(vertices);
				((Buffer) ibSquares).position(0);
			}
		}
	}

	/**
	 * IntBuffer作成。
	 * @param vertices
	 * @return
	 */
	private static IntBuffer makeIntBuffer(int vertices[]) {
		// Direct memory in native order with 4 bytes per int, as GL reads vertex data outside the
		// Java heap.
		final ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		final IntBuffer ib = bb.asIntBuffer();
		ib.put(vertices);
		((Buffer) ib).position(0);
		return ib;
	}

	/**
	 * 画面サイズが変化した時に呼ばれます。
	 */
	public static void onSurfaceChanged(GL10 gl, int width, int height) {
		// Forces the next drawFrame to rebuild the turnover texture and full-screen buffers for
		// the new surface.
		texidTurnOver[0] = 0;
	}

	public static void setbRenderStarted(boolean bRenderStarted) {
	}

	/** Bitmapオブジェクトが有効かどうか調べて有効であれば開放する。 */
	public static synchronized void recycleMe(Bitmap bmp) {
		// Null and already recycled bitmaps are ignored, so calling this twice does nothing more.
		if((bmp != null) && !bmp.isRecycled()){
			bmp.recycle();
		}
	}

	/** Resize the bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int wPx, int hPx) {
		// Ratios are target over current size. For example, 400 px from a width of 200 gives 2.0.
		final float wRatio = (float)wPx / bitmap.getWidth();
		final float hRatio = (float)hPx / bitmap.getHeight();
		return resizeBitmap(bitmap, wRatio, hRatio);
	}

	/** Resize the bitmap
	 * @param ratio 拡大率。 */
	public static Bitmap resizeBitmap(Bitmap bitmap, float ratio) {
		return resizeBitmap(bitmap, ratio, ratio);
	}

	/** Resize the bitmap. */
	private static Bitmap resizeBitmap(Bitmap bitmap, float wRatio, float hRatio) {
		try{
			// Null or recycled input returns null. Ratios of exactly 1 return the same object.
			// Otherwise a new filtered bitmap is returned, and the source is not recycled here.
			if((bitmap == null) || bitmap.isRecycled()){
				bitmap = null;
			}else if((wRatio != 1) || (hRatio != 1)){
				// matrixオブジェクトを生成
				final Matrix matrix = new Matrix();
				// 指定されたスケールで幅と高さを拡大・縮小する
				matrix.postScale(wRatio, hRatio);
				// オリジナルのbitmapからmatrixに従い変形された
				// 新しいbitmapを作成する
				final Bitmap old = bitmap;

				bitmap = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
			}
		}catch (final Exception e) {
			// Any failure returns null; an OutOfMemoryError is also reported through StepExecuter.
			Common.ePrintStackTrace(e);
			bitmap = null;
		}catch (final OutOfMemoryError e) {
			StepExecuter.breakOOMOccured(0);
			TextMgr.addConsoleBufferSp("Graphics", "resizeBitmap OOM_LEVEL_OOM has occured!");
			Common.ePrintStackTrace(e);
			bitmap = null;
		} catch (final Throwable e) {
			Common.putLogWarning("Graphics", "resizeBitmap.Throwable has occured!.");
			bitmap = null;
		}
		return bitmap;
	}
}
