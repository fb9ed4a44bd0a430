/*
 * Turns a MagImage's encoded bytes into one OpenGL texture, plus a second mask texture when a mask
 * path is set. loadTextureImage first tries to borrow the texture of an already loaded face or
 * shadow foreground image with the same settings. If none matches, makeBitmap decodes the bytes
 * and applies the grayscale, blur and color-matrix filters. resizeBitmap then redraws the result
 * onto a square canvas and composites the part images over it, and loadExec uploads the bitmap and
 * recycles it. The mask repeats the decode from maskPathOfSd with ARGB_4444 and additive
 * compositing.
 */
package jp.quadavex.cmn.graphic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Matrix4f;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicColorMatrix;
import android.widget.Toast;

import javax.microedition.khronos.opengles.GL10;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * OpenGLテクスチャのロードとメモリ管理を担うクラスです。
 */
public class TextureLoader {
	
	/**
	 * テクスチャをロードします。
	 * 
	 * @param gl
	 * @param mi
	 * @throws OutOfMemoryError
	 */
	protected static void loadTextureImage(GL10 gl, MagImage mi) throws OutOfMemoryError {
		// 既にロード済みの同等の画像が有れば、そのテクスチャを間借りする。
		if (mi.hasPimage() == false) {
			// Borrowing is tried only when mi has no part images. A slot is considered only if
			// both its face and its shadow image are non-null, and a match copies the texture
			// fields instead of allocating new GL textures.
			Graphicer g = Graphicer.getInstance();
			for (int i=0; i < g.getFaceForeImages().length; i++) {
				if (g.getFaceForeImages()[i] != null && g.getShadowForeImages()[i] != null) {
					if (isBorrowOtherMi(mi, g.getFaceForeImages()[i])) {
						mi.copyToMeFromTex(g.getFaceForeImages()[i]); // ロードする必要なし
						mi.imageBytes = null;
						return;
					} else if (isBorrowOtherMi(mi, g.getShadowForeImages()[i])) {
						mi.copyToMeFromTex(g.getShadowForeImages()[i]); // ロードする必要なし
						mi.imageBytes = null;
						return;
					}
				}
			}
		}

		int[] textures;
		// One id is needed for the image and a second for the mask when maskPathOfSd is non-empty.
		// maskPathOfSd must not be null here.
		if (mi.maskPathOfSd.equals("")) {
			 textures = new int[1];
		} else {
			 textures = new int[2]; // mask_texture_add
		}
		// The ids are stored on mi before decoding so that the failure branch below can delete
		// them and reset mi.
		gl.glGenTextures(textures.length, textures, 0);
		mi.texIdImage = textures[0];
		if (textures.length > 1) {
			mi.texIdMask = textures[1]; // mask_texture_add
		}

		Bitmap.Config bitmapConfig = Graphics.bitmapConfig;
		// Paths that begin with CD.PARTS_TYPE_RULE, or a bmpconf of 1, use ARGB_4444 instead of
		// the shared Graphics.bitmapConfig.
		if (mi.imagePathOfSd.indexOf(CD.PARTS_TYPE_RULE) == 0 || mi.bmpconf == 1) {
			bitmapConfig = Bitmap.Config.ARGB_4444;
		}

		Bitmap bmp = makeBitmap(mi.imageBytes, bitmapConfig, mi, true);
		// The encoded bytes are dropped whether or not decoding succeeded, so a later retry has
		// nothing to decode.
		mi.imageBytes = null;
		// A size of 0 and ids of 0 mark mi as having no texture after a failed decode.
		if (bmp == null || bmp.isRecycled()) {
			gl.glDeleteTextures(textures.length, textures, 0);
			mi.size = 0;
			mi.texIdImage = 0;
			mi.texIdMask = 0;
			return;
		}
		// Because resizeBitmap returns a square canvas, size is the side of that canvas rather
		// than the source image width.
		mi.size = bmp.getWidth();
		if (mi.imageMo.bKeepAlive == false) {
			Graphics.putTexAlreadyBind(mi.texIdImage);
		}
		loadExec(gl, bmp, mi.texIdImage, true);

		// For a keep-alive text background, the text at the same layer on the opposite side (face
		// versus shadow) receives a copy when its background path is the same, so one upload
		// serves both.
		if (mi.imageMo.bKeepAlive) { // テキスト背景ロード＆shallow-copy
			MagText mt = TextMgr.getInstance().whatMagTextByTextback(mi);
			MagText t;
			if (TextMgr.getInstance().isFaceText(mt)) {
				t = TextMgr.getInstance().getShadowTexts()[mt.layer];
			} else {
				t = TextMgr.getInstance().getFaceTexts()[mt.layer];
			}
			if (t.miTextBack.imagePathOfSd.equals(mi.imagePathOfSd)) {
				t.miTextBack.copyToMeFrom(mi, true); // 条件付きshallow-copy
			}
		}

		// The mask goes through makeBitmap with bNotMask false. Grayscale and the color filter are
		// therefore skipped, but blur is still applied.
		if (mi.texIdMask != 0) {
			Graphics.putTexAlreadyBind(mi.texIdMask);
			bmp = makeBitmap(mi, Bitmap.Config.ARGB_4444, false); // mask_texture_add
			if (bmp == null || bmp.isRecycled()) {
				mi.size = 0;
				mi.texIdImage = 0;
				mi.texIdMask = 0;
				return;
			} else {
				loadExec(gl, bmp, mi.texIdMask, true);
			}
		}
	}

	/**
	 * 同じ名前・同じ加工条件の画像がある場合は間借りできるので、その判定処理をします。
	 * 
	 * @param me
	 * @param you
	 * @return
	 */
	private static boolean isBorrowOtherMi(MagImage me, MagImage you) {
		// Every condition must hold: same name, a loaded texture, equal blur and grayscale, no
		// screenshot, no part images on either side, and the same color filter.
		if (me.name.equals(you.name) == false) return false;
		if (you.texIdImage == 0) return false;
		if (me.blur != you.blur) return false;
		if (me.grayscale != you.grayscale) return false;
		if (me.bScreenshot != false) return false; // 通常の画像だけ対象にする。
		if (me.hasPimage()) return false;
		if (you.hasPimage()) return false;
		// A null color filter and an empty one compare as equal.
		String newColorFilterRGBA = Common.nullToBlank(me.colorFilterRGBA);
		String oldColorFilterRGBA = Common.nullToBlank(you.colorFilterRGBA);
		if (newColorFilterRGBA.equals(oldColorFilterRGBA) == false) return false;
		return true;
	}

	/**
	 * テクスチャをロードします。
	 * 
	 * @param gl
	 * @param bmp
	 * @param textureId
	 */
	private static void loadExec(GL10 gl, Bitmap bmp, int textureId, boolean bRecycle) {
		// The texture is bound, its parameters set, and the bitmap uploaded as mip level 0. With
		// bRecycle true the bitmap becomes unusable after the upload.
		if (bmp != null && bmp.isRecycled() == false) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			texParamSetting(gl);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			if (bRecycle) {
				bmp.recycle();
			}
		} else {
			Common.putLogError("TextureLoader", "#loadExec (bmp == null || bmp.isRecycled())");
		}
	}
	
	/**
	 * テクスチャパラメーター初期化です。
	 */
	public static void texParamSetting(GL10 gl) {
		// Minification uses nearest sampling and magnification uses linear filtering. Both axes
		// clamp to the edge, so border texels do not wrap around.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}
	
	/**
	 * ロードした画像ファイルをビットマップに変換します。
	 * 
	 * @param mi
	 * @param bNotMask mask_texture_add
	 * @return
	 */
	private static Bitmap makeBitmap(MagImage mi, Bitmap.Config bitmapConfig, boolean bNotMask) {
		Bitmap bmp = null;
		try {
			// A read or decode exception is logged and null is returned, which loadTextureImage
			// treats as a failed mask.
			byte[] bytes = FileUtil.readFromSd(mi.maskPathOfSd);
			bmp = makeBitmap(bytes, bitmapConfig, mi, bNotMask);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		return bmp;
	}
	
	/**
	 * ロードした画像ファイルをビットマップに変換します。
	 * 
	 * @param bytes
	 * @param mi
	 * @param bNotMask mask_texture_add
	 * @return
	 */
	private static Bitmap makeBitmap(byte[] bytes, Bitmap.Config bitmapConfig, MagImage mi, boolean bNotMask) {
		Bitmap bmp = null;
		try {
			// The steps run in a fixed order: decode with the shared Graphics.options, grayscale
			// (image only), blur, color filter (image only), then resize and composite. Null or
			// empty bytes return null and only emit debug warnings.
			if (bytes != null && bytes.length != 0) {
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, Graphics.options);
				if (mi.grayscale && bNotMask) bmp = changeToMono(bmp);
				if (mi.blur > 0) bmp = changeToBlur(bmp, mi);
				if (Common.nullToBlank(mi.colorFilterRGBA).equals("") == false && bNotMask) bmp = changeColorFilter(bmp, mi);
				bmp = resizeBitmap(bitmapConfig, bmp, mi, bNotMask);
			} else {
				String msg = "warning\nmakeBitmapForImage.bytes is invalid. fn=" + mi.name;
				if (GS.bModeDebug) {
					MessageBroadcastReceiver.makeToast(msg, Toast.LENGTH_LONG);
				}
				if (GS.bModeDebugSp) {
					TextMgr.addConsoleBufferSp("TextureLoader", msg);
				}
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		} catch (OutOfMemoryError e) {
			StepExecuter.breakOOMOccured(0);
			TextMgr.addConsoleBufferSp("TextureLoader", "OOM_LEVEL_OOM has occured!");
			Common.ePrintStackTrace(e);
		} catch (Throwable e) {
			Common.putLogWarning("TextureLoader",
					"resizeBitmapForImage.Throwable has occured!. bytes=" + bytes);
			Common.ePrintStackTrace(e);
		}
		return bmp;
	}
	
	/**
	 * 画像を2のべき乗サイズのビットマップに描き直し、部分画像を合成します。
	 * 
	 * @param bmp
	 * @param mi
	 * @param bNotMask mask_texture_add
	 * @return
	 * @throws Throwable 
	 */
	private static Bitmap resizeBitmap(Bitmap.Config bitmapConfig, Bitmap bmp, MagImage mi, boolean bNotMask) throws Throwable {
		try {
			Bitmap retBmp = null;
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			if (width >= 0 && height >= 0) {
				// The canvas side comes from Common.calc2n given the larger source dimension,
				// SM.IMAGE_MAX_SIZE and 32. The source is drawn at the top-left and recycled
				// immediately afterwards.
				int size = Common.calc2n(Math.max(width, height), SM.IMAGE_MAX_SIZE, 32);
				retBmp = Bitmap.createBitmap(size, size, bitmapConfig);
				Canvas canvas = new Canvas(retBmp);
				canvas.drawBitmap(bmp, 0, 0, null);
				Graphics.recycleMe(bmp);
				
				if (mi.listImageP != null) {
					Paint paint = new Paint();
					Bitmap bm = null;
					String filePathOfBackup = "";
					// Mask parts are added onto the destination with ADD mode. Below API 11 the
					// mask returns without any parts composited.
					if (!bNotMask) {
						if (android.os.Build.VERSION.SDK_INT < 11) return retBmp;
						// dstアルファの部分に足し算する
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
					}

					for (MagImage.MagImageP mip : mi.listImageP) {
						String filePathOfSd;
						if (bNotMask) {
							filePathOfSd = mip.imagePathOfSd;
						} else {
							filePathOfSd = mip.maskPathOfSd;
						}
						// A part that has no file for the current pass (image or mask) is skipped.
						if (filePathOfSd == null || filePathOfSd.equals("")) continue;
						
						// Opacity is set for each part, but a dst_in or dst_out xfermode stays on
						// the shared paint for every later part because it is never reset.
						paint.setAlpha(mip.opacity);
						if (Build.VERSION.SDK_INT >= 11 && mip.porterduff != null) {
							if (mip.porterduff.equals("dst_in")) {
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
							} else if (mip.porterduff.equals("dst_out")) {
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
							}
						}
						
						// Consecutive parts that use the same file reuse the decoded bitmap; only
						// a change of path recycles it and decodes again with the same filters as
						// makeBitmap.
						if (filePathOfBackup.equals(filePathOfSd) == false) {
							Graphics.recycleMe(bm);
							filePathOfBackup = filePathOfSd;
							byte[] bytes = FileUtil.readFromSd(filePathOfBackup);
							bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, Graphics.options);
							if (mi.grayscale && bNotMask) bm = changeToMono(bm);
							if (mi.blur > 0) bm = changeToBlur(bm, mi);
							if (Common.nullToBlank(mi.colorFilterRGBA).equals("") == false && bNotMask) bm = changeColorFilter(bm, mi);
						}
	
						// When both sw and sh are 0 or less, the whole part is drawn at (dx, dy).
						// Otherwise the source rectangle is copied to a same-sized rectangle at
						// (dx, dy). Each coordinate goes through SM.convSize and is then divided
						// by inSampleSize to match the decoded scale, so a converted value of 100
						// with inSampleSize 2 becomes 50.
						if (mip.sw <= 0 && mip.sh <= 0) {
							canvas.drawBitmap(bm,
									SM.convSize(mip.dx)/Graphics.options.inSampleSize,
									SM.convSize(mip.dy)/Graphics.options.inSampleSize,
									paint);
						} else {
							Rect rectSrc = new Rect(
									SM.convSize(mip.sx)/Graphics.options.inSampleSize,
									SM.convSize(mip.sy)/Graphics.options.inSampleSize,
									SM.convSize(mip.sx+mip.sw)/Graphics.options.inSampleSize,
									SM.convSize(mip.sy+mip.sh)/Graphics.options.inSampleSize);
							Rect rectDst = new Rect(
									SM.convSize(mip.dx)/Graphics.options.inSampleSize,
									SM.convSize(mip.dy)/Graphics.options.inSampleSize,
									SM.convSize(mip.dx+mip.sw)/Graphics.options.inSampleSize,
									SM.convSize(mip.dy+mip.sh)/Graphics.options.inSampleSize);
							canvas.drawBitmap(bm, rectSrc, rectDst, paint);
						}
					}
					Graphics.recycleMe(bm);
				}
			}
			return retBmp;

		} catch (NullPointerException e1) {
			Common.ePrintStackTrace(e1);
			if (!StepExecuter.isSkipModeNow() && GS.bModeDebugSp) {
				MessageBroadcastReceiver.makeToast("メモリ残量不足の可能性！\nfile=" + mi.name, Toast.LENGTH_LONG);
			}
			return null;
		}
	}

	/**
	 * 画像を色変換します。
	 * @param bmp 変換元の画像
	 * @param mi RGBA定義
	 * @return 変換後の画像
	 * @throws OutOfMemoryError 
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Bitmap changeColorFilter(Bitmap bmp, MagImage mi) throws OutOfMemoryError {
		// Below API 19 the bitmap is returned unfiltered.
		if (Build.VERSION.SDK_INT < 19) return bmp;

		// 16個の行列要素と、任意で最大4個の加算値を":"区切りで受け取る。
		String rgba = Common.nullToBlank(mi.colorFilterRGBA);
		String[] rgbaAry = Common.splitToStringAry(rgba, ":");
		// Between 16 and 20 fields are required. The string shown parses, with empty fields read
		// as 0, to the identity matrix, so the filter is skipped for it.
		if (rgbaAry.length < 16 || 20 < rgbaAry.length) return bmp;
		if (rgba.equals("1:::::1:::::1:::::1")) return bmp;
		
		// Field k is stored at x4f[k] for k from 0 to 15, so the order of these assignments has no
		// effect.
		float[] x4f = new float[16];
		x4f[0] = stringToFloat(rgbaAry[0]);
		x4f[4] = stringToFloat(rgbaAry[4]);
		x4f[8] = stringToFloat(rgbaAry[8]);
		x4f[12] = stringToFloat(rgbaAry[12]);
		x4f[1] = stringToFloat(rgbaAry[1]);
		x4f[5] = stringToFloat(rgbaAry[5]);
		x4f[9] = stringToFloat(rgbaAry[9]);
		x4f[13] = stringToFloat(rgbaAry[13]);
		x4f[2] = stringToFloat(rgbaAry[2]);
		x4f[6] = stringToFloat(rgbaAry[6]);
		x4f[10] = stringToFloat(rgbaAry[10]);
		x4f[14] = stringToFloat(rgbaAry[14]);
		x4f[3] = stringToFloat(rgbaAry[3]);
		x4f[7] = stringToFloat(rgbaAry[7]);
		x4f[11] = stringToFloat(rgbaAry[11]);
		x4f[15] = stringToFloat(rgbaAry[15]);

		float[] add4f = new float[] { 0, 0, 0, 0 };
		// Fields 16 to 19 are optional offsets, and setAdd is called only when at least one is
		// present. A non-numeric field throws NumberFormatException, which reaches the catch in
		// makeBitmap.
		if (rgbaAry.length > 16) add4f[0] = stringToFloat(rgbaAry[16]);
		if (rgbaAry.length > 17) add4f[1] = stringToFloat(rgbaAry[17]);
		if (rgbaAry.length > 18) add4f[2] = stringToFloat(rgbaAry[18]);
		if (rgbaAry.length > 19) add4f[3] = stringToFloat(rgbaAry[19]);
		
		RenderScript rs = RenderScript.create(CustomApplication.getStaticContext());
	
		Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicColorMatrix inverter = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
		inverter.setColorMatrix(new Matrix4f(x4f));
		if (rgbaAry.length > 16) {
			inverter.setAdd(add4f[0], add4f[1], add4f[2], add4f[3]);
		}
		inverter.forEach(input, output);
		// The result is written back into bmp, so the same instance is returned. A RenderScript
		// context is created and destroyed on every call.
		output.copyTo(bmp);
		rs.destroy();
		return bmp;
	}
	
	/**
	 * @param s
	 * @return
	 */
	private static float stringToFloat(String s) {
		// An empty field means 0, which lets the identity string above leave zeros blank.
		if (s.equals("")) return 0;
		return Float.parseFloat(s);
	}
	
	/**
	 * 画像をぼかします。
	 * @param bmp 変換元の画像
	 * @param mi mi.blurでぼかし強度を見る
	 * @return 変換後の画像
	 * @throws OutOfMemoryError 
	 */
	@SuppressLint("NewApi")
	private static Bitmap changeToBlur(Bitmap bmp, MagImage mi) throws OutOfMemoryError {
		// Below API 17 blur is skipped. ScriptIntrinsicBlur accepts a radius greater than 0 and at
		// most 25, so mi.blur must stay within that range.
		if (Build.VERSION.SDK_INT < 17) return bmp;

		RenderScript rs = RenderScript.create(GS.ma);
		
		// Create an Intrinsic Blur Script using the Renderscript 
		Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur inverter = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		inverter.setRadius(mi.blur);

		inverter.setInput(input);
		inverter.forEach(output);
		output.copyTo(bmp);
		rs.destroy();
		
		return bmp;
	}
	
	/**
	 * 画像をグレースケール化します。
	 * @param bmp 変換元の画像。旧OSではrecycleされるので、戻り値を使うこと。
	 * @return 変換後の画像
	 * @throws OutOfMemoryError 
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Bitmap changeToMono(Bitmap bmp) throws OutOfMemoryError {
		// Below API 17 the software path returns a new bitmap and recycles the input, which is why
		// callers must use the return value.
		if (android.os.Build.VERSION.SDK_INT < 17) {
			bmp = changeToMonoOld(bmp);
		} else {
			RenderScript rs = RenderScript.create(GS.ma);
	
			Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicColorMatrix inverter = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
	
			inverter.setGreyscale();
			inverter.forEach(input, output);
			output.copyTo(bmp);
			rs.destroy();
		}
		return bmp;
	}
	
	/**
	 * 旧OSベージョンで画像をグレースケール化します。
	 * @param bmp
	 * @return
	 * @throws OutOfMemoryError
	 */
	private static Bitmap changeToMonoOld(Bitmap bmp) throws OutOfMemoryError {
		Bitmap editBmp;
		// The copy is made mutable and ARGB_8888 before the original is recycled, so getPixels and
		// setPixels work on it.
		editBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		bmp.recycle(); // メモリ不足のためrecycle
		int width = editBmp.getWidth();
		int height = editBmp.getHeight();
		int pixels[] = new int[width * height];
		int col;
		int ratioRed = 77;
		int ratioGreen = 151;
		int ratioBlue = 28;
		// The weights sum to 256 (77+151+28), so the weighted sum divided by 256 stays within
		// 0..255.
		int ratioMax = 256; // 合計1にするために256とする。

		editBmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				col = pixels[width * y + x];
				int R = Color.red(col);
				int G = Color.green(col);
				int B = Color.blue(col);
				int glay = (R + G + B) / 3;
				int A = Color.alpha(col);
				// For example, white (255,255,255) gives 255, which is above 225, so it becomes
				// 204. Black stays 0, and (20,20,20) gives 20, scaled to 24. The compound
				// multiplication truncates to an int, and alpha is kept as it was.
				glay = (R * ratioRed + G * ratioGreen + B * ratioBlue) / ratioMax;
				if (glay > 225) {
					glay *= 0.8; // 80%
				} else if (glay < 30) {
					glay *= 1.2; // 120%
				}
				if (glay > 255) {
					glay = 255;
				} else if (glay < 0) {
					glay = 0;
				}
				pixels[width * y + x] = Color.argb(A, glay, glay, glay);
			}
		}
		editBmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return editBmp;
	}

}
