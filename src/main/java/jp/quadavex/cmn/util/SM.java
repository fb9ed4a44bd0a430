/*
 * Keeps screen-dependent sizes in static fields. machineParamsSetting fits the title image's
 * aspect ratio into the display to get the canvas size. canvasSizeSetting derives the image ratio,
 * copy size and default font size from that canvas. conv and revers map between scenario
 * coordinates (SCALE_ORG) and canvas or title-image coordinates. Skip mode raises
 * Graphics.options.inSampleSize, which these methods share, and then recomputes and reloads
 * images.
 */
package jp.quadavex.cmn.util;

import android.graphics.Bitmap;

import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SettingMgr;

/**
* CANVASサイズの管理クラス
*/
public class SM {

	public static int DISPLAY_WIDTH;
	public static int DISPLAY_HEIGHT;

	public static float FONT_SIZE_DEFAULT;
	public static int inSampleSizeOrg;
	/**
	 * 画像レベルのダウンスキップ設定
	 */
	public static int inSampleSizeSkip;
	public static int CANVAS_X_BASE = CD.CANVAS_X_BASE_LEFT;
	public static int CANVAS_Y_BASE = CD.CANVAS_Y_BASE_TOP;
	public static int IMAGE_X_BASE = CD.IMAGE_X_BASE_LEFT;
	public static int IMAGE_Y_BASE = CD.IMAGE_Y_BASE_TOP;
	public static int IMAGE_MAX_SIZE = CD.IMAGE_MAX_SIZE_DEFAULT;
	public static int CANVAS_WIDTH = 640;
	public static int CANVAS_HEIGHT = 480;
	public static int MARGIN_WIDTH= 0;
	public static int MARGIN_HEIGHT= 0;
	public static int TITLE_IMAGE_WIDTH= 640;
	public static int TITLE_IMAGE_HEIGHT= 480;
	public static int SCALE_ORG_WIDTH= 800;
	public static int SCALE_ORG_HEIGHT= 600;
	/**
	 * Canvas width times inSampleSize over TITLE_IMAGE_WIDTH, scaled by 0x10000; it equals 0x10000
	 * when the two widths match.
	 */
	public static int IMAGE_RATIO= 0x10000;

	private static void setCANVAS_HEIGHT(int tCANVAS_HEIGHT)
	{
		CANVAS_HEIGHT = tCANVAS_HEIGHT;
	}

	private static void setCANVAS_WIDTH(int tCANVAS_WIDTH)
	{
		CANVAS_WIDTH = tCANVAS_WIDTH;
	}

	private static void setTITLE_IMAGE_HEIGHT(int tTITLE_IMAGE_HEIGHT)
	{
		// Multiplied by the inSampleSize in force at the time of the call.
		TITLE_IMAGE_HEIGHT = Graphics.options.inSampleSize * tTITLE_IMAGE_HEIGHT;
	}

	private static void setTITLE_IMAGE_WIDTH(int tTITLE_IMAGE_WIDTH) 
	{
		TITLE_IMAGE_WIDTH = Graphics.options.inSampleSize * tTITLE_IMAGE_WIDTH;
	}

	private static void setSCALE_ORG_HEIGHT(int tSCALE_ORG_HEIGHT)
	{
		SCALE_ORG_HEIGHT = tSCALE_ORG_HEIGHT;
	}

	private static void setSCALE_ORG_WIDTH(int tSCALE_ORG_WIDTH)
	{
		SCALE_ORG_WIDTH = tSCALE_ORG_WIDTH	;
	}

	private static void setIMAGE_RATIO(int tIMAGE_RATIO)
	{
		IMAGE_RATIO = tIMAGE_RATIO;
	}

	/**
	* CANVAS_WIDTHを基準とした座標系からSCALE_ORG_WIDTHの座標系に変換する
	* @param org
	* @return
	*/
	public static int reversPos(int org)
	{
		// Integer math that truncates: with SCALE_ORG_WIDTH 800 and CANVAS_WIDTH 1440, 720 maps to
		// 400, and an odd canvas value can lose one unit on a round trip.
		return org * SCALE_ORG_WIDTH / CANVAS_WIDTH;
	}

	/**
	 * TITLE_IMAGE_WIDTHを基準とした座標系からSCALE_ORG_WIDTHの座標系に変換する
	 * @param org
	 * @return
	 */
	public static int reversSize(int org)
	{
		return org * SCALE_ORG_WIDTH / TITLE_IMAGE_WIDTH;
	}
	/**
	* SCALE_ORG_WIDTHを基準とした座標系からCANVAS_WIDTHの座標系に変換する
	* @param org
	* @return
	*/
	public static final int convPos(int org)
	{
		// Inverse of reversPos; for example, 400 maps to 720 with an 800-wide scenario and a
		// 1440-wide canvas.
		return org * CANVAS_WIDTH / SCALE_ORG_WIDTH ;
	}

	public static final int convSize(int org)
	{
		return org * TITLE_IMAGE_WIDTH / SCALE_ORG_WIDTH ;
	}

	/**
	* 端末毎の画像表示パラメータの設定
	*/
	public static void machineParamsSetting()
	{
		// Refreshes GS.metrics before its pixel sizes are read.
		Common.keepMetrics();

		machineParamsSetting(GS.metrics.widthPixels, GS.metrics.heightPixels);
	}

	public synchronized static void machineParamsSetting(int baseDisplayWidth, int baseDisplayHeight)
	{
		DISPLAY_WIDTH = baseDisplayWidth;
		DISPLAY_HEIGHT = baseDisplayHeight;
		int titleImageWidth;
		int titleImageHeight;

		int tmpTitleImageWidth;
		int tmpTitleImageHeight;
		int tmpCanvasWidth;
		int tmpCanvasHeight;

		if(GS.getTitleImage() != null){
			titleImageWidth = GS.getTitleImage().getWidth();
		}else{
			// Falls back to 640x480 when no title image is loaded.
			titleImageWidth = 640;
		}

		if(GS.getTitleImage() != null){
			titleImageHeight = GS.getTitleImage().getHeight();
		}else{
			titleImageHeight = 480;
		}

		// Set before canvasSizeSetting, which divides by TITLE_IMAGE_WIDTH.
		setTITLE_IMAGE_WIDTH(titleImageWidth);
		setTITLE_IMAGE_HEIGHT(titleImageHeight);

		float rateWidth = (float)DISPLAY_WIDTH / titleImageWidth;
		float rateHeight = (float)DISPLAY_HEIGHT / titleImageHeight;
		// The smaller display/image ratio sets the fit. For example, a 1920x1080 display and a
		// 640x480 image give 3.0 against 2.25, so the canvas is 1080*640/480 = 1440 wide by 1080
		// high. Equal ratios take both display sizes.
		if(rateWidth <= rateHeight){
			tmpCanvasWidth = DISPLAY_WIDTH;
		}else{
			tmpCanvasWidth = DISPLAY_HEIGHT * titleImageWidth / titleImageHeight;
		}

		if(rateWidth >= rateHeight){
			tmpCanvasHeight = DISPLAY_HEIGHT;
		}else{
			tmpCanvasHeight = DISPLAY_WIDTH * titleImageHeight / titleImageWidth;
		}
		// In original-size mode, the canvas keeps the title image's own size instead of the fitted
		// one.
		if(SettingMgr.isOrgSize()){
			tmpTitleImageWidth = titleImageWidth;
			tmpTitleImageHeight = titleImageHeight;
		}else{
			tmpTitleImageWidth = tmpCanvasWidth;
			tmpTitleImageHeight = tmpCanvasHeight;
		}

		canvasSizeSetting(tmpTitleImageWidth, tmpTitleImageHeight);

		// A value such as 1024x768 is split on x; a missing or non-numeric part throws. An empty
		// value keeps the current scenario size, 800x600 by default.
		if(!PersistentMgr.getTitleIni("prop_scenario_xy").equals("")){
			String orgWidth = Common.splitToStringAry(PersistentMgr.getTitleIni("prop_scenario_xy"), "x")[0];
			String orgHeight = Common.splitToStringAry(PersistentMgr.getTitleIni("prop_scenario_xy"), "x")[1];
			setSCALE_ORG_WIDTH(Integer.parseInt(orgWidth));
			setSCALE_ORG_HEIGHT(Integer.parseInt(orgHeight));
		}
	}

	private static void canvasSizeSetting(int canvasWidth, int canvasHeight) 
	{
		int imageRatio;

		setCANVAS_WIDTH(canvasWidth);
		setCANVAS_HEIGHT(canvasHeight);

		// With a canvas 1440 wide, inSampleSize 1 and title width 640, this gives 65536*1440/640 =
		// 147456. The product stays in int range only while canvasWidth*inSampleSize is below
		// 32768.
		imageRatio = 0x10000 * canvasWidth * Graphics.options.inSampleSize / TITLE_IMAGE_WIDTH;

		setIMAGE_RATIO(imageRatio);
		Graphics.universalCopySize
						= Common.calc2n(Math.max(canvasWidth, canvasHeight), 2048, 256);
		fontSizeSetting();
	}

	private static void fontSizeSetting()
	{
		if(GS.locale.equals("en"))
		{
			// Integer division happens before the float conversion: a 1440 canvas gives 57 for en
			// and 49 otherwise.
			FONT_SIZE_DEFAULT = CANVAS_WIDTH / 25;
		}else {
			FONT_SIZE_DEFAULT = CANVAS_WIDTH / 29;
		}
	}

	public static void imageLevelDownBySkipOn() 
	{
		// Does nothing when already reduced or when the skip factor is 1. Media stops first, then
		// the canvas size is kept while the sample size and ratio change; for example,
		// inSampleSizeOrg 1 and inSampleSizeSkip 2 double IMAGE_RATIO.
		if(!isImageLevelDownNow() && inSampleSizeSkip != 1){
			if(ImageMover.isMediaNow()){
				ImageMover.stopMedia();
			}
			Graphics.bitmapConfig = Bitmap.Config.ARGB_4444;
			Graphics.options.inSampleSize = inSampleSizeOrg * inSampleSizeSkip;

			canvasSizeSetting(CANVAS_WIDTH, CANVAS_HEIGHT);
			TextMgr.resetImage();
			Graphicer.getInstance().loadObject();
		}
	}
	public static void imageLevelRestoreBySkipOff(boolean bShowFace) 
	{
		// Mirrors the skip-on step with ARGB_8888 and the original sample size; with bShowFace,
		// showFace runs both before and after images reload.
		if(isImageLevelDownNow() && inSampleSizeSkip != 1){

			if(bShowFace){
				Graphicer.showFace(true);
			}

			Graphics.bitmapConfig = Bitmap.Config.ARGB_8888;
			Graphics.options.inSampleSize = inSampleSizeOrg;
			canvasSizeSetting(CANVAS_WIDTH, CANVAS_HEIGHT);
			TextMgr.resetImage();
			Graphicer.getInstance().loadObject();
			if(bShowFace){
				Graphicer.showFace(true);
			}

		}
	}
	
	/**
	 * 画像レベルダウン中かを返す
	 * @return
	 */
	public static boolean isImageLevelDownNow() 
	{
		// Any change to inSampleSize away from inSampleSizeOrg counts as reduced, whatever made
		// it.
		return Graphics.options.inSampleSize != inSampleSizeOrg;
	}
}
