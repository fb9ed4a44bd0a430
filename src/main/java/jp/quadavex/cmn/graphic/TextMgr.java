/*
 * Keeps the message-window state for the novel part: for each text layer it holds a fore (face)
 * and a back (shadow) MagText, and currentLayer with currentPage picks the one that current()
 * returns. Script tags reach the handlers here as string maps and change position, colours, layer
 * count, the selection or copies between pages. addText sends text to the current MagText and also
 * to the message history and the save-data snippet. refreshText redraws every face layer and the
 * click-wait icon onto Graphics2 between lock and unlock. The singleton and much of the state are
 * static, so init() or setInstance() must run before any getInstance() caller, which gets null
 * until then.
 */
package jp.quadavex.cmn.graphic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.GameMainTouch;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * ノベルパートの文章に関するシステム各種の司令塔
 */
public class TextMgr implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 描画モードの種別
	 */
	static final int DRAW_MODE_TEKETEKE = 1;
	/**
	 * Chooses between MagText.drawText and drawTextForNovel in drawText; the mode is global and
	 * not kept per layer.
	 */
	static final int DRAW_MODE_NOVEL = 2;

	/**
	 * Singleton set by init() or by setInstance(), for example with a loaded object; it stays null
	 * until one of them runs.
	 */
	private static TextMgr me;

	/**
	 * テキストレイヤ数
	 */
	private int nTextLayer = 2;
	/**
	 * メッセージレイヤ数分のテキストBOX
	 */
	private MagText[] faceTexts;
	/**
	 * Back-page twin of faceTexts at the same index; only face layers are drawn by refreshText.
	 */
	private MagText[] shadowTexts;
	/**
	 * テキストレイヤを隠す処理が完了しているか否か
	 */
	private static boolean bHideTextCompleted = false;
	/**
	 * テキスト表示スピード
	 */
	private int speedDefault = 3;
	/**
	 * 選択中プレーンIndex
	 */
	private int currentLayer = 0; // Layer
	/**
	 * 0 selects faceTexts and any other value selects shadowTexts in current().
	 */
	private int currentPage = 0; // Plane
	/**
	 * 描画モードの種別
	 */
	private int drawMode = 1;
	/**
	 * Step count of the hide and restore slide when hideCount() picks the high-quality path;
	 * otherwise 3 steps are used.
	 */
	private static final transient int HIDE_COUNT = 20;
	/**
	 * Images hidden by hideMessageWindow, made visible again by restoreMessageWindow.
	 */
	private static transient ArrayList<MagImage> listMiForHide;
	/**
	 * Original posY of each face layer, saved on hide and written back exactly at the end of
	 * restore.
	 */
	private static transient int[] aryMessagePosY;

	public static final int MARGIN_WIDTH = 2;
	public static final int MARGIN_HEIGHT = 2;
	/** テキストセーブデータ */
	private String textForSavedata = "";
	/** メッセージ履歴*/
	public static final int MSG_HISTORY_MAX_COUNT = 200;
	/**
	 * Newest entry sits at index 0; addMsgHistory drops the oldest once more than 200 are held.
	 */
	private Vector<String> vecMsgHistory = new Vector<String>();
	/**
	 * Buffer for a message still being built; it moves into vecMsgHistory only once it ends with a
	 * line break.
	 */
	private String strMgs;
	/** コンソール履歴 */
	private static Vector<String> vecMsgConsole = new Vector<String>();
	/**
	 * Both logs are static, emptied by init(), and keep at most MSG_HISTORY_MAX_COUNT entries by
	 * dropping index 0, the oldest.
	 */
	private static Vector<String> vecMsgWarning = new Vector<String>();
	/**
	 * クリック待ち時のアイコン画像<br>
	 * listImageClickWaitに画像が登録されていればそちらを使い、<br>
	 * 無ければimageClickWaitの画像がコード上で作成されます。<br>
	 * {@link #clickImage(Map)}を叩くとlistImageClickWaitが作成されます。
	 */
	public static transient MagImage imageClickWait;
	/**
	 * In file-icon mode this counter, taken modulo the list size, cycles the frames; in drawn-icon
	 * mode it flips between 0 and 1 to move the icon down by a tenth of the font height.
	 */
	private int nSelectImage = 1;
	public static transient ArrayList<MagImage> listImageClickWait;
	private static final int N_IMAGE = 2;
	static final int CLICK_WAITE_MODE_L = 0;
	static final int CLICK_WAITE_MODE_P = 1;
	static final int CLICK_WAITE_MODE_X = 2;

	/**
	 * Instances come only from init() or through setInstance.
	 */
	private TextMgr() {

	}

	public static TextMgr getInstance() {
		return me;
	}

	public static void setInstance(TextMgr you) {
		me = you;
	}

	/**
	 * Builds a fresh instance and resets the static click icon, hide flag, logs and icon list, so
	 * it also serves as a full reset.
	 */
	public static void init() {
		me = new TextMgr();
		me.initTextLayer();

		imageClickWait = null;
		bHideTextCompleted = false;

		me.vecMsgHistory.clear();
		me.strMgs = "";

		vecMsgConsole.clear();
		vecMsgWarning.clear();
		listImageClickWait = new ArrayList<MagImage>();
	}

	/**
	 * Replaces both arrays with new invisible MagText objects numbered by layer; laycount relies
	 * on this and then copies surviving layers back.
	 */
	private void initTextLayer() {
		faceTexts = new MagText[nTextLayer];
		shadowTexts = new MagText[nTextLayer];
		for (int i = 0; i < nTextLayer; i++) {
			faceTexts[i] = new MagText();
			shadowTexts[i] = new MagText();
			shadowTexts[i].layer = faceTexts[i].layer = i;
			shadowTexts[i].bVisible = faceTexts[i].bVisible = false;
		}
	}

	/**
	 * Matches by reference, so a MagText copied from a face layer is not counted as face.
	 */
	public boolean isFaceText(MagText mt) {
		for (int i = 0; i < faceTexts.length; i++) {
			if (faceTexts[i] == mt) return true;
		}

		return false;
	}

	/**
	 * MagImageのtextBackから対応するMagTextを取得する
	 */
	public MagText whatMagTextByTextback(MagImage textBack) {
		// At each index the face entry is checked before the shadow one; null means the image
		// backs no text layer.
		for (int i = 0; i < faceTexts.length; i++) {
			if (faceTexts[i].miTextBack == textBack) return faceTexts[i];
			if (shadowTexts[i].miTextBack == textBack) return shadowTexts[i];
		}

		return null;
	}

	/**
	 * クリック待ちアイコンの画像を作成する
	 */
	public void makeImageClickWait() {
		// Releases the old icon's bitmap and bound texture before building a new one, so repeated
		// calls (each font tag calls this) do not pile up images.
		try {
			if (TextMgr.imageClickWait != null) {
				Graphics.recycleMe(TextMgr.imageClickWait.image);
				if (TextMgr.imageClickWait != null && TextMgr.imageClickWait.texIdImage != 0) {
					Graphics.putTexAlreadyBind(TextMgr.imageClickWait.texIdImage);
				}
			}

			TextMgr.imageClickWait = new MagImage();
			TextMgr.imageClickWait.imageMo.alpha = 255;
			TextMgr.imageClickWait.imageMo.type = CD.PUT_IMAGE_TYPE_CLICK;
			/*
			 * 文字サイズを取得する
			 */
			Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintImage.setTextSize(SM.FONT_SIZE_DEFAULT * SettingMgr.fontSizeRatio());

			Paint.FontMetrics fm = paintImage.getFontMetrics();

			// The icon side is half the font's line height; e.g. ascent -30 and descent 8 give
			// size 19 and offsetTop 19/5 = 3.
			int size = (int) (fm.descent - fm.ascent) / 2;
			int offsetTop = size * 1 / 5;
			// The square bitmap side is derived by Common.calc2n from size plus offsetTop; both
			// view and bitmap sizes take that value.
			int bmpSize = Common.calc2n(size + offsetTop, 64, 16);
			imageClickWait.viewWidth = imageClickWait.bmpWidth = bmpSize;
			imageClickWait.viewHeight = imageClickWait.bmpHeight = bmpSize;
			imageClickWait.size = bmpSize;
			imageClickWait.image = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_4444);
			Canvas canvasTextImage = new Canvas(TextMgr.imageClickWait.image);
			paintImage.setStyle(Paint.Style.FILL_AND_STROKE);
			// Colours come from layer 0's shadow and front colours, so the icon must be rebuilt
			// after they change, as font() does.
			paintImage.setARGB(255, faceTexts[0].shadowColorR, faceTexts[0].shadowColorG, faceTexts[0].shadowColorB);
			Path path = new Path();
			// Shadow triangle first, moved down by offsetTop; with size 19 its points are (0,3),
			// (9,17), (19,3), so it shows just below the front triangle drawn next.
			path.moveTo(0, offsetTop);
			path.lineTo(size / 2, size * 3 / 4 + offsetTop);
			path.lineTo(size, offsetTop);
			path.lineTo(0, offsetTop);
			canvasTextImage.drawPath(path, paintImage);
			paintImage.setARGB(255, faceTexts[0].frontColorR, faceTexts[0].frontColorG, faceTexts[0].frontColorB);
			path = new Path();
			path.moveTo(0, 0);
			path.lineTo(size / 2, size * 3 / 4);
			path.lineTo(size, 0);
			path.lineTo(0, 0);
			canvasTextImage.drawPath(path, paintImage);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * ロード後に各テキストレイヤと表示設定を再設定する
	 */
	public static void loadObject() {
		// Expects setInstance to have installed the loaded object; it reloads each layer, empties
		// the save snippet and reapplies speed and font from the current settings.
		TextMgr tm = getInstance();

		for (int i = 0; i < tm.nTextLayer; i++) {
			tm.faceTexts[i].loadObject();
			tm.shadowTexts[i].loadObject();
		}

		tm.textForSavedata = "";
		tm.setSpeedDefault(SettingMgr.getTextSpeed());
		tm.changeFontDefault();
	}

	/**
	 * Layer and page are changed before withback is read, so withback is set on the newly selected
	 * MagText.
	 */
	public void changeCurrent(HashMap<String, String> ht) {
		if (ht.get("layer") != null && !ht.get("layer").equals("message")) {
			// Only the eighth character of the layer name is read, so "message0" selects layer 0
			// and only single-digit layers 0 to 9 can be addressed. A bare "message" keeps the
			// current layer.
			currentLayer = Integer.parseInt(ht.get("layer").substring(7, 8));
		}
		// Any page value other than "fore" selects the back page.
		if (ht.get("page") != null) {
			if (!ht.get("page").equals("fore")) {
				currentPage = 1;
			} else {
				currentPage = 0;
			}
		}
		if (ht.get("withback") != null) {
			if (!ht.get("withback").equals("true")) {
				current().bWithback = false;
			} else {
				current().bWithback = true;
			}
		}
	}

	/**
	 * History and save snippet are updated only after MagText.addText returns, so if it throws
	 * neither is changed. In debug mode with an empty locale, a first character that is an ASCII
	 * letter, digit or one of _!& logs a warning.
	 */
	public void addText(String text) throws Exception {
		// デバッグ時、先頭が半角のテキストを警告する
		if (GS.bModeDebug && text.length() > 0 && text.substring(0, 1).matches("[0-9a-zA-Z_!&]")
		        && GS.locale.equals("")) {
			Common.putLogWarning("TextMgr", "テキストの先頭が半角です。\n大丈夫ですか？\n" + text);
		}
		current().addText(text);
		addMsgHistory(text);
		addTextForSavedata(text);
	}

	/**
	 * 1文章の中にある[emb]を変換する
	 */
	public static String execEmb(String text) throws Exception {
		// Loops until no "[emb" remains, each pass replacing the first tag through the next "]"
		// with VarMgr.emb's result; e.g. "A[emb x]B" becomes "A" + result + "B". A result that
		// itself holds "[emb" is expanded again on the next pass.
		String add = text;
		while (add.indexOf("[emb") >= 0) {
			String prior = "";
			String latter = "";
			String emba = "";
			int iEmb = add.indexOf("[emb");
			if (iEmb > 0) {
				prior = add.substring(0, add.indexOf("[emb"));
			}
			int iEmb1 = add.indexOf("]", iEmb);
			if (iEmb1 < add.length()) {
				latter = add.substring(iEmb1 + 1, add.length());
			}
			emba = add.substring(iEmb, iEmb1 + 1);
			emba = VarMgr.emb(emba);
			add = prior + emba + latter;
		}
		return add;
	}

	/**
	 * Only layer 0 text counts. New text is put in front and the result cut to the first 100
	 * characters, e.g. "abc" then "XY" gives "XYabc".
	 */
	private void addTextForSavedata(String text) {
		if (getCurrentLayer() == 0) {
			textForSavedata = text + textForSavedata;
			if (textForSavedata.length() > 100) {
				textForSavedata = textForSavedata.substring(0, 100);
			}
		}
	}

	/**
	 * メッセージ履歴に表示用メッセージを保存する。
	 */
	private void addMsgHistory(String addText) {
		// Empty text and layers with history turned off (bHistoryNo) are skipped.
		if (addText.equals("")) { return; }
		if (current().bHistoryNo) { return; }
		// When Common.isMangagamer() is true every chunk gets its own line break, so each call
		// ends an entry.
		strMgs = strMgs + (Common.isMangagamer() ? addText + "\n" : addText);

		// The [l], [p] and [r] tags become line breaks, which is what lets the end-of-buffer check
		// below close an entry.
		strMgs = Common.replaceString(strMgs, "[l]", "\n");
		strMgs = Common.replaceString(strMgs, "[p]", "\n");
		strMgs = Common.replaceString(strMgs, "[r]", "\n");

		// An entry is stored only when the buffer ends with a line break and holds more than
		// control codes; otherwise the buffer is kept and keeps growing.
		if (strMgs.contains("\n") && strMgs.lastIndexOf("\n") == strMgs.length() - 1) {
			if (Common.deleteControlCode(strMgs).length() > 0) {
				strMgs = Common.replaceString(strMgs, "\n\n", "\n");

				// New entries go to index 0, so showTextHistory walks backwards to print oldest
				// first.
				vecMsgHistory.insertElementAt(strMgs, 0);
				strMgs = "";

				if (vecMsgHistory.size() > 200) {
					vecMsgHistory.removeElementAt(vecMsgHistory.size() - 1);
				}
			}
		}
	}

	/**
	 * After the current MagText draws, a face layer with bWithback mirrors its lines into the back
	 * page of the current layer, copying up to the lower of the two yLine counts; nline ends as
	 * the last copied index.
	 */
	public void drawText() throws Exception {
		MagText mt = current();
		if (drawMode == DRAW_MODE_TEKETEKE) {
			mt.drawText();
		} else {
			mt.drawTextForNovel();
		}
		if (mt.bWithback) {
			if (isFaceText(mt)) {
				MagText shadowMT = TextMgr.getInstance().getShadowTexts()[TextMgr.getInstance().getCurrentLayer()];
				for (int i = 0; i < shadowMT.yLine; i++) {
					if (mt.yLine > i) {
						shadowMT.line[i] = mt.line[i];
						shadowMT.nline = i;
					}
				}
			}
		}
	}

	public static void clearCurrent() throws Exception {
		getInstance().current().clearText();
	}

	/**
	 * Clears both pages of every layer but does not redraw; clearAllCt adds the selection reset
	 * and a refresh.
	 */
	public static void clearTextAll() {
		for (int i = 0, to = getInstance().nTextLayer; i < to; i++) {
			getInstance().faceTexts[i].clearText();
			getInstance().shadowTexts[i].clearText();
		}
	}

	public void clearAllCt() {
		clearTextAll();
		currentLayer = 0;
		currentPage = 0;
		refreshText();
	}

	public static void refreshText() {
		refreshText(false);
	}

	/**
	 * @param bForce 演出中によらないリフレッシュ
	 */
	public static void refreshText(boolean bForce) {
		// Skipped while a message move is running, so the move's own frames are not overdrawn,
		// unless bForce is set.
		if (!bForce) {
			if (ImageMover.bMoveMessageNow) return;
		}
		try {
			// Graphics2 stays locked from clear to the last draw; the unlock in finally runs even
			// after an error.
			Graphics2.lock();
			Graphics2.clear();
			// Only face layers are painted; back pages are never shown.
			for (int i = 0, to = getInstance().nTextLayer; i < to; i++) {
				getInstance().faceTexts[i].textToSv(255, false);
			}

			if (GS.bModeDebug) {
				if (DebugMgr.bMemoryInfo || DebugMgr.bStepByStep) {
					DebugView.getMtSystemInfo().textToSv(255, false);
				}
				if (DebugMgr.bConsole) {
					DebugView.getMtConsole().textToSv(255, false);
				}
			}

			// The selected click icon is drawn at its converted position plus the SM margins.
			MagOpengl miog = Graphicer.selectWaitClick();
			if (miog != null) {
				Graphics2.drawBitmap(miog.mi.image, SM.convPos(miog.mi.posX) + SM.MARGIN_WIDTH, SM
				        .convPos(miog.mi.posY)
				        + SM.MARGIN_HEIGHT, null);
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		} finally {
			try {
				Graphics2.unlock(false);
			} catch (Exception e) {
				Common.ePrintStackTrace(e);
			}
		}
	}

	/**
	 * Null or empty text counts as finished.
	 */
	public boolean isFinish() {
		return current().text == null || current().text.length() == 0;
	}

	public void skipText() {
		current().skipText();
	}

	public boolean isWorking() {
		return current().bWorking;
	}

	/**
	 * 文字表示が一段落した時に表示するクリック待ちアイコンを選択する
	 */
	public MagImage selectClickWaitImage() {
		// Picks the last line that holds text: nline is moved back by one when it has reached
		// yLine, then by one more if that line is empty.
		if (!current().bVisible) return null;
		MagImage mi = null;
		MagText mt = current();
		int nl = mt.nline >= mt.yLine ? mt.nline - 1 : mt.nline;
		if (mt.line[nl].equals("") && nl > 0) {
			nl--;
		}
		// With no text to mark, a pending next-step click wait is cancelled and no icon is shown.
		if (mt.line[nl] == null || mt.line[nl].equals("")) {
			if (StepExecuter.getWaitStatus() == CD.WAIT_CLICK_NEXT_STEP) {
				GameMainTouch.clickCancel();
			}
			return null;
		}
		// File icons from clickImage take priority over the drawn triangle.
		if (listImageClickWait.size() > 0) {
			// Post-increment, so the old counter value picks the frame; with 3 frames the order
			// runs 1, 2, 0, 1 and so on.
			int i = (nSelectImage++) % listImageClickWait.size();
			mi = listImageClickWait.get(i);
			// resetImage clears only the first frame's bitmap, so a null there triggers a reload
			// of every frame.
			if (mi.image == null || mi.image.isRecycled() || listImageClickWait.get(0).image == null) {
				clickImageBmpSetting();
			}
			// File icons sit at the window origin plus the click margins, not after the text.
			mi.posX = mt.posX + mt.clickMarginLeft;
			mi.posY = mt.posY + mt.clickMarginTop;
		} else {
			if (imageClickWait == null) {
				makeImageClickWait();
			}
			// Increments, then takes modulo 2, so the value alternates 0 and 1 and the icon moves
			// up and down.
			nSelectImage = ++nSelectImage % N_IMAGE;

			// y goes below line nl, e.g. fontHeight 24, spaceLine 50, nl 1 and nSelectImage 1 give
			// 36 + 10 + 2 = 48 before reversPos.
			int y = mt.posY + mt.marginTop + SM.reversPos(mt.fontHeight * (100 + mt.spaceLine) / 100 * nl
			        + mt.fontHeight * 5 / 12 + nSelectImage * mt.fontHeight * 1 / 10);
			int x = mt.posX + mt.marginLeft + SM.reversPos((int) mt.paintText.measureText(mt.line[nl]));
			// After "。" or "」" the icon moves left by a third of its width to sit closer to the
			// mark.
			String lastText = mt.line[nl].substring(mt.line[nl].length() - 1, mt.line[nl].length());
			if (lastText.equals("。") || lastText.equals("」")) {
				x -= SM.reversPos(imageClickWait.bmpWidth) / 3;
			}
			imageClickWait.posX = x;
			imageClickWait.posY = y;
			mi = imageClickWait;
		}
		return mi;
	}

	public void font(HashMap<String, String> ht) {
		// Applies to both pages of the chosen layer by writing "page" into the caller's map, which
		// stays changed after return.
		for (String page : new String[] { "fore", "back" }) {
			ht.put("page", page);
			MagText mt = magTextFromHt(ht);
			if (ht.get("face") != null) {
				mt.face = ht.get("face");
			}

			String color;
			// "default" gives opaque white; otherwise the first two characters are skipped and hex
			// pairs are read, e.g. "0x336699" gives 51, 102, 153.
			if (ht.get("color") != null) {
				color = ht.get("color");
				if (color.equals("default")) {
					mt.frontColorA = 255;
					mt.frontColorR = 255;
					mt.frontColorG = 255;
					mt.frontColorB = 255;
				} else {
					// A 10-character value carries alpha in the first pair after the prefix;
					// cutting two characters lets the RGB reads below use the same offsets as the
					// 8-character form.
					if (color.length() == 10) {
						mt.frontColorA = Integer.parseInt(color.substring(2, 4), 16);
						color = color.substring(2);
					}
					mt.frontColorR = Integer.parseInt(color.substring(2, 4), 16);
					mt.frontColorG = Integer.parseInt(color.substring(4, 6), 16);
					mt.frontColorB = Integer.parseInt(color.substring(6, 8), 16);
				}
			}
			if (ht.get("shadowcolor") != null) {
				color = ht.get("shadowcolor");
				// The default shadow is opaque 51, 51, 51.
				if (color.equals("default")) {
					mt.shadowColorA = 255;
					mt.shadowColorR = 51;
					mt.shadowColorG = 51;
					mt.shadowColorB = 51;
				} else {
					if (color.length() == 10) {
						mt.shadowColorA = Integer.parseInt(color.substring(2, 4), 16);
						color = color.substring(2);
					}
					mt.shadowColorR = Integer.parseInt(color.substring(2, 4), 16);
					mt.shadowColorG = Integer.parseInt(color.substring(4, 6), 16);
					mt.shadowColorB = Integer.parseInt(color.substring(6, 8), 16);
				}
			}
		}
		// Rebuilds the drawn click icon so it takes the new layer 0 colours.
		makeImageClickWait();
	}

	/**
	 * positionタグを実行
	 */
	public void position(HashMap<String, String> ht) throws Exception {
		changeProperties(ht);
	}

	/**
	 * テキストの各種プロパティ変更 ht内容を各種プロパティに反映
	 * 
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	private MagText changeProperties(HashMap<String, String> ht) throws Exception {
		// Position and look changes set bRenderForce to redraw; height, top and bottom margins,
		// vertical, font scale, mode and line spacing set bMtInitForce to re-lay out the MagText.
		// Width and the left and right margins set neither.
		MagText mt = magTextFromHt(ht);

		boolean bRenderForce = false;
		boolean bMtInitForce = false;

		if (ht.get("left") != null) {
			if (mt.posX != Integer.parseInt(ht.get("left"))) {
				bRenderForce = true;
			}
			mt.posX = Integer.parseInt(ht.get("left"));
		}
		if (ht.get("top") != null) {
			if (mt.posY != Integer.parseInt(ht.get("top"))) {
				bRenderForce = true;
			}
			mt.posY = Integer.parseInt(ht.get("top"));
		}
		// Width is stored without forcing a redraw or re-layout.
		if (ht.get("width") != null) {
			mt.width = Integer.parseInt(ht.get("width"));
		}
		if (ht.get("height") != null) {
			if (mt.height != Integer.parseInt(ht.get("height"))) {
				bMtInitForce = true;
			}
			mt.height = Integer.parseInt(ht.get("height"));
		}
		// Here colour is six hex digits with no prefix, unlike font(); shorter values are ignored.
		if (ht.get("color") != null) {
			String color = ht.get("color");
			if (color.length() >= 6) {
				mt.colorR = Integer.parseInt(color.substring(0, 2), 16);
				mt.colorG = Integer.parseInt(color.substring(2, 4), 16);
				mt.colorB = Integer.parseInt(color.substring(4, 6), 16);
				mt.paintBackImageSetting();
			}
		}
		if (ht.get("opacity") != null) {
			if (mt.opacityBack != Integer.parseInt(ht.get("opacity"))) {
				bRenderForce = true;
			}
			mt.opacityBack = Integer.parseInt(ht.get("opacity"));
			mt.paintBackImageSetting();
		}
		if (ht.get("marginl") != null) {
			mt.marginLeft = Integer.parseInt(ht.get("marginl"));
		}
		if (ht.get("margint") != null) {
			if (mt.marginTop != Integer.parseInt(ht.get("margint"))) {
				bMtInitForce = true;
			}
			mt.marginTop = Integer.parseInt(ht.get("margint"));
		}
		if (ht.get("marginr") != null) {
			mt.marginRight = Integer.parseInt(ht.get("marginr"));
		}
		if (ht.get("marginb") != null) {
			if (mt.marginBottom != Integer.parseInt(ht.get("marginb"))) {
				bMtInitForce = true;
			}
			mt.marginBottom = Integer.parseInt(ht.get("marginb"));
		}
		if (ht.get("clickmarginl") != null) {
			mt.clickMarginLeft = Integer.parseInt(ht.get("clickmarginl"));
		}
		if (ht.get("clickmargint") != null) {
			mt.clickMarginTop = Integer.parseInt(ht.get("clickmargint"));
		}
		if (ht.get("vertical") != null) {
			if (!ht.get("vertical").equals("true")) {
				mt.bVertical = false;
			} else {
				mt.bVertical = true;
			}
			bMtInitForce = true;
		}
		if (ht.get("fontscale") != null) {
			float ratio = Float.parseFloat(ht.get("fontscale"));
			// The scale is a percentage, so "150" stores 1.5.
			if (mt.fontSizeRatio != ratio / 100f) {
				bMtInitForce = true;
			}
			mt.fontSizeRatio = ratio / 100f;
		}

		if (ht.get("visible") != null) {
			if (!ht.get("visible").equals("false")) {
				if (!mt.bVisible) {
					bRenderForce = true;
				}
				mt.bVisible = true;
			} else {
				if (mt.bVisible) {
					bRenderForce = true;
				}
				mt.bVisible = false;
			}
		}
		// Any mode other than "novel" selects the step-by-step mode, for every layer.
		if (ht.get("mode") != null) {
			if (ht.get("mode").equals("novel")) {
				drawMode = DRAW_MODE_NOVEL;
			} else {
				drawMode = DRAW_MODE_TEKETEKE;
			}
			bMtInitForce = true;
		}
		if (ht.get("spaceline") != null) {
			mt.spaceLine = Integer.parseInt(ht.get("spaceline"));
			bMtInitForce = true;
		}
		// Only "false" turns history off; any other value turns it back on.
		if (ht.get("history") != null) {
			mt.bHistoryNo = ht.get("history").equals("false");
		}

		if (ht.get("frame") != null) {
			String fn = ht.get("frame");
			// The old back bitmap is recycled on every frame tag, even if the name is unchanged.
			if (mt.bmTextBack != null && !mt.bmTextBack.isRecycled()) {
				mt.bmTextBack.recycle();
			}
			// Reloads only when the name differs or no texture is bound; the old texture is
			// released first.
			if (!mt.miTextBack.name.equals(fn) || mt.miTextBack.texIdImage == 0) {
				if (mt.miTextBack.texIdImage != 0) {
					Graphics.putTexAlreadyBind(mt.miTextBack.texIdImage);
				}
				mt.miTextBack.texIdImage = 0;
				mt.miTextBack.name = fn;
				mt.miTextBack.imagePathOfSd = Slot.partsFilePathAtSd(fn, CD.PARTS_TYPE_BG_IMAGE);
				mt.textBackPath = fn;

				// The background-image folder is tried first, then the foreground one; if neither
				// has the file the frame names are cleared and the layer has no frame.
				if (!MagImage.isExistBitmapAtStorage(mt.miTextBack.imagePathOfSd)) {
					mt.miTextBack.imagePathOfSd = Slot.partsFilePathAtSd(fn, CD.PARTS_TYPE_FG_IMAGE);
					if (!MagImage.isExistBitmapAtStorage(mt.miTextBack.imagePathOfSd)) {
						if (!GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
							Common.putLogWarning(this, "Textback File not found. " + mt.miTextBack.imagePathOfSd);
						}
						mt.miTextBack.imagePathOfSd = "";
						mt.miTextBack.name = "";
						mt.textBackPath = "";
					}
				}
				bRenderForce = true;
			}
		}

		// Only face layers are redrawn; during media playback the next render is skipped instead
		// of showing the face.
		if (bRenderForce && isFaceText(mt)) {
			if (ImageMover.isMediaNow()) {
				Graphics.requestNoRender();
			} else {
				Graphicer.showFace(true);
			}
			refreshText();
		}
		// Runs after the redraw above, so that redraw still uses the old layout.
		if (bMtInitForce) {
			mt.init();
		}

		return mt;
	}

	/**
	 * ht内のレイヤ情報とページ情報から有効なMagTextを返す
	 */
	protected MagText magTextFromHt(HashMap<String, String> ht) {
		// "messageN" selects layer N from its eighth character; a missing or bare "message" means
		// the current layer. A digit at or above nTextLayer makes the array lookup throw.
		int layer;
		if (ht.get("layer") != null) {
			if (ht.get("layer").equals("message")) {
				layer = current().layer;
			} else {
				layer = Integer.parseInt(ht.get("layer").substring(7, 8));
			}
		} else {
			layer = current().layer;
		}

		MagText mtext;
		// A missing page or "fore" selects the face page; any other value selects the back page.
		if (ht.get("page") == null || ht.get("page").equals("fore")) {
			mtext = faceTexts[layer];
		} else {
			mtext = shadowTexts[layer];
		}

		return mtext;
	}

	public void laycount(HashMap<String, String> ht) {
		// Resizes both arrays; layers up to the smaller of old and new counts are kept and new
		// ones start as invisible empty MagText.
		if (ht.get("messages") != null) {
			nTextLayer = Integer.parseInt(ht.get("messages"));
			MagText[] faceTextsBkp = faceTexts;
			MagText[] shadowTextsBkp = shadowTexts;
			initTextLayer();
			for (int i = 0; i < nTextLayer && faceTextsBkp.length > i; i++) {
				faceTexts[i] = faceTextsBkp[i];
				shadowTexts[i] = shadowTextsBkp[i];
			}
		}
	}

	/**
	 * 現在選択中の状態からfaceTexts or shadowTextsのMagTextを取得する
	 */
	public MagText current() {
		// Depends on currentLayer being below nTextLayer.
		return currentPage == 0 ? faceTexts[currentLayer] : shadowTexts[currentLayer];
	}

	public static void addConsoleBufferSp(Object obj, String msg) {
		if (!(GS.bModeDebugSp)) return;
		// Only in the special debug mode; messages from Slot, ImageMover and the listed sources,
		// given as an object or as its name, are dropped.
		if (obj instanceof Slot || obj.equals("Slot") || obj.equals("DownloadUtil") || obj.equals("Graphics")
		        || obj instanceof ImageMover || obj.equals("ImageMover")) return;

		addConsoleBuffer(obj, msg);
	}

	public static void addConsoleBuffer(Object obj, String msg) {
		if (GS.bModeDebug) {
			// Each line is a time from Common.fromUtcToHHMMSS, "#", the class name in special
			// debug mode, then the message.
			vecMsgConsole.add(Common.fromUtcToHHMMSS(Common.todayUTC()) + "#"
			        + (GS.bModeDebugSp ? Common.pickUpClassName(obj) + "#" : "") + msg);
			if (vecMsgConsole.size() > MSG_HISTORY_MAX_COUNT) {
				vecMsgConsole.removeElementAt(0);
			}
			if (GS.bModeDebugSp) {
				Log.i(Common.pickUpClassName(obj), "mb#" + msg);
			}
		}
	}

	/**
	 * Warnings are kept in every mode, with line breaks flattened to spaces so each stays on one
	 * line.
	 */
	public static void addWarningMsg(String msg) {
		vecMsgWarning.add(Common.fromUtcToHHMMSS(Common.todayUTC()) + "#" + Common.replaceString(msg, "\n", " "));
		if (vecMsgWarning.size() > MSG_HISTORY_MAX_COUNT) {
			vecMsgWarning.removeElementAt(0);
		}
	}

	/**
	 * テキスト履歴を表示します。
	 */
	public static void showTextHistory(Context context) {
		// Prints history oldest first, followed in debug mode by the console and warning logs.
		final Dialog dialog;
		LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
		final View view = inflater.inflate(RR.getId("layout.text_history"), null);
		TextView tv = ((TextView) view.findViewById(RR.getId("id.TextHistoryText")));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (SM.FONT_SIZE_DEFAULT * SettingMgr.fontSizeRatio()));
		StringBuffer sb = new StringBuffer();
		for (int i = getInstance().vecMsgHistory.size() - 1; i >= 0; i--) {
			String text = getInstance().vecMsgHistory.elementAt(i);
			sb.append(text);
		}
		if (GS.bModeDebug) {
			sb.append("\n"); //$NON-NLS-1$ //改行
			sb.append(context.getString(RR.getId("string.java_src_50")));
			sb.append("↓↓↓"); //$NON-NLS-1$

			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));

			sb.append("コンソールメッセージ履歴"); //$NON-NLS-1$
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));

			sb.append("↓↓↓"); //$NON-NLS-1$

			sb.append("\n\n"); //$NON-NLS-1$ //改行 改行
			for (int i = 0; i < vecMsgConsole.size(); i++) {
				sb.append(vecMsgConsole.elementAt(i)).append("\n");
			}

			sb.append("\n"); //$NON-NLS-1$ //改行
			sb.append(context.getString(RR.getId("string.java_src_50")));
			sb.append("↓↓↓"); //$NON-NLS-1$

			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));

			sb.append("警告メッセージ履歴"); //$NON-NLS-1$
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));
			sb.append(context.getString(RR.getId("string.java_src_40")));

			sb.append("↓↓↓"); //$NON-NLS-1$

			sb.append("\n\n"); //$NON-NLS-1$ //改行 改行
			for (int i = 0; i < vecMsgWarning.size(); i++) {
				sb.append(vecMsgWarning.elementAt(i)).append("\n");
			}
		}
		tv.setText(sb.toString());

		final ScrollView sv = (ScrollView) view.findViewById(RR.getId("id.TextHistoryScroller"));
		// Posted so the scroll to the bottom runs after the view has been laid out.
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		dialog = new Dialog(context, RR.getId("style.Theme_CustomDialogTextHistory")); //$NON-NLS-1$

		dialog.setContentView(view);

		// Closing the dialog restarts the StepExecuter timer.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				StepExecuter.startTimer();
			}
		});

		// クローズボタンイベント登録
		View closeButton = view.findViewById(RR.getId("id.TextHistoryCloseIv"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.vibration();
				dialog.dismiss();
			}
		});

		// ダイアログの内容表示を行う
		dialog.show();
	}

	/**
	 * レイヤーコピータグ fore->backにコピー
	 */
	public void copyFromFaceToShadow(HashMap<String, String> ht) {
		copyLayers(faceTexts, shadowTexts, ht);
	}

	/**
	 * レイヤーコピータグ back->foreにコピー
	 */
	public void copyFromShadowToFace(HashMap<String, String> ht) {
		copyLayers(shadowTexts, faceTexts, ht);
	}

	private void copyLayers(MagText[] fromFores, MagText[] toFores, HashMap<String, String> ht) {
		// With no layer, every layer is copied; a "message..." layer copies only that index; any
		// other layer value copies nothing.
		if (ht.get("layer") == null) {
			/*
			 * 全テキストレイヤを一度にコピー
			 */
			for (int i = 0; i < fromFores.length; i++) {
				toFores[i].copyToMeFrom(fromFores[i]);
			}
		} else if (ht.get("layer").indexOf("message") == 0) {
			/*
			 * layer指定がある時は、指定のレイヤーだけ
			 */
			ht.put("page", "fore");
			// Page is forced to "fore" so magTextFromHt is used just to resolve the layer index.
			MagText mt = magTextFromHt(ht);
			toFores[mt.layer].copyToMeFrom(fromFores[mt.layer]);
		}
	}

	/**
	 * テキストを表示位置からメッセージウィンドウに隠します。
	 */
	public static void hideMessageWindow() {
		// A second hide while already hidden only stops the timer.
		if(bHideTextCompleted){
			StepExecuter.stopTimer(false);
			return;
		}
		// The layers move down in hideCount + 1 steps of (SCALE_ORG_HEIGHT - posY) / hideCount;
		// e.g. height 720, posY 480 and 3 steps give 80 per step, then pin to 705.
		int hideCount = hideCount();// ループ回数
		bHideTextCompleted = false;
		StepExecuter.stopTimer(false);
		TextMgr tm = TextMgr.getInstance();
		listMiForHide = new ArrayList<MagImage>();

		// Only visible images flagged bFrontText are hidden and recorded for restore.
		MagImage[] miAray = Graphicer.getInstance().getFaceForeImages();
		for (int i = 0; i < miAray.length; i++) {
			if (miAray[i].bVisible && miAray[i].bFrontText) { // 表示状態でFrontトゥルーフラグがあるものだけ
				miAray[i].bVisible = false;
				listMiForHide.add(miAray[i]);
			}
		}

		aryMessagePosY = new int[tm.nTextLayer];
		for (int i = 0; i < tm.nTextLayer; i++) {
			aryMessagePosY[i] = tm.faceTexts[i].posY;
		}
		for (int i = 0; i <= hideCount; i++) {
			for (int j = 0; j < tm.nTextLayer; j++) {
				tm.faceTexts[j].posY += (SM.SCALE_ORG_HEIGHT - aryMessagePosY[j]) / hideCount;
			}
			Graphicer.showFace(true);
			refreshText();
		}
		for (int i = 0; i < tm.nTextLayer; i++) {
			// Pins every layer to 98% of the base height whatever rounding the steps left.
			tm.faceTexts[i].posY = SM.SCALE_ORG_HEIGHT * 98/100;
		}
		Graphicer.showFace(true);
		refreshText();
		bHideTextCompleted = true;
	}

	/**
	 * テキストをメッセージウィンドウから表示位置に復帰させます。
	 */
	public static void restoreMessageWindow() {
		// Runs only after a completed hide, as aryMessagePosY and listMiForHide come from it.
		if (!bHideTextCompleted) return;
		// Steps are counted again here, so a changed setting changes the step count; the exact
		// posY written back at the end absorbs any drift, e.g. 705 - 3 * 80 = 465 becomes 480.
		int hideCount = hideCount();
		TextMgr tm = TextMgr.getInstance();
		for (int i = 0; i < hideCount; i++) {
			for (int j = 0; j < tm.nTextLayer; j++) {
				tm.faceTexts[j].posY -= (SM.SCALE_ORG_HEIGHT - aryMessagePosY[j]) / hideCount;
			}
			Graphicer.showFace(true);
			refreshText();
		}
		GS.bHideTextNow = false;
		for (MagImage mi : listMiForHide) {
			mi.bVisible = true;
		}

		for (int i = 0; i < tm.nTextLayer; i++) {
			tm.faceTexts[i].posY = aryMessagePosY[i];
		}// 復帰
		Graphicer.showFace(true);
		refreshText();
		bHideTextCompleted = false;
		StepExecuter.startTimer();
	}

	private static int hideCount() {
		// 20 steps only when image quality is at least 3 and the universal effect is on, otherwise
		// 3.
		return SettingMgr.getImageQuality() >= 3 && SettingMgr.isUniversalEffect() ? HIDE_COUNT : 3;
	}

	public static void resetGame() {
		// Hides both pages and clears the save snippet but leaves text and the selection as they
		// are.
		for (int i = 0; i < getInstance().nTextLayer; i++) {
			getInstance().faceTexts[i].bVisible = false;
			getInstance().shadowTexts[i].bVisible = false;
		}
		getInstance().textForSavedata = "";
	}

	public static void resetImage() {
		// Releases layer images and the drawn icon's texture; only the first file icon's bitmap is
		// recycled, which selectClickWaitImage treats as the sign to reload them all.
		for (int i = 0; i < getInstance().nTextLayer; i++) {
			getInstance().faceTexts[i].resetImage();
			getInstance().shadowTexts[i].resetImage();
		}
		if (imageClickWait != null && imageClickWait.texIdImage != 0) {
			Graphics.putTexAlreadyBind(imageClickWait.texIdImage);
		}
		imageClickWait = null;
		if (listImageClickWait.size() > 0 && listImageClickWait.get(0).image != null) {
			listImageClickWait.get(0).image.recycle();
			listImageClickWait.get(0).image = null;
		}
	}

	public void changeFontDefault() {
		// Face layers take the default font while back pages are re-initialised.
		for (int i = 0; i < nTextLayer; i++) {
			faceTexts[i].changeFontDefault();
			shadowTexts[i].init();
		}
	}

	/**
	 * クリック待ち画像を待機状態を表すファイルから再設定します。
	 */
	public static void clickImage(Map<String, String> hm) {
		// Parentheses and spaces are removed, so "(a, b)" becomes the list a, b.
		String path = Common.replaceString(hm.get("path"), "(", "");
		path = Common.replaceString(path, ")", ""); //$NON-NLS-1$ //$NON-NLS-2$
		path = Common.replaceString(path, " ", ""); //$NON-NLS-1$ //$NON-NLS-2$

		if (hm.get("left") != null) {
			Integer.parseInt(hm.get("left"));
		}
		if (hm.get("top") != null) {
			Integer.parseInt(hm.get("top"));
		}
		// Sets the global click-icon timer interval for every layer.
		if (hm.get("interval") != null) {
			CD.TIMER_INTERVAL_CLICK_ICON = Integer.parseInt(hm.get("interval"));
		}

		String[] ary = Common.splitToStringAry(path, ",");
		// Clearing first means the search below sees only entries added earlier in this call; a
		// repeated name adds the same MagImage twice.
		listImageClickWait.clear();
		for (String s : ary) {
			// The parts type is CD.DN_USER_FILE with its last character removed.
			String part = CD.DN_USER_FILE.substring(0, CD.DN_USER_FILE.length() - 1);
			String imagePath = Slot.partsFilePathAtSd(s, part);
			MagImage mi = null;
			for (MagImage m : listImageClickWait) {
				if (m.imagePathOfSd.equals(imagePath)) {
					mi = m;
					break;
				}
			}
			// Bitmaps are not loaded here; clickImageBmpSetting loads them when an icon is first
			// needed.
			if (mi == null) {
				mi = new MagImage();
				mi.imagePathOfSd = imagePath;
			}
			listImageClickWait.add(mi);
		}
	}

	/**
	 * listImageClickWaitを画像付きListと為す
	 */
	private static void clickImageBmpSetting() {
		// Recycles every frame bitmap, then reads and decodes each file again, scaling by
		// SM.IMAGE_RATIO / 65536, so 65536 means no scaling.
		String path = null;
		try {
			for (MagImage mi : listImageClickWait) {
				if (mi.image != null && !mi.image.isRecycled()) {
					mi.image.recycle();
				}
				mi.image = null;
			}
			for (MagImage mi : listImageClickWait) {
				path = mi.imagePathOfSd;
				if (mi.image != null && !mi.image.isRecycled()) continue;
				byte[] bytes = FileUtil.readFromSd(mi.imagePathOfSd);
				Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, Graphics.options);
				mi.image = Graphics.resizeBitmap(bm, SM.IMAGE_RATIO / 65536f);
			}
		} catch (Exception e) {
			// The first failure stops the loop and logs the path that failed; later frames keep
			// null images.
			Common.putLogWarning("TextMgr", "clickWaitFile not Found.\n" + "file=" + path); //$NON-NLS-1$
			Common.ePrintStackTrace(e);
		}
	}

	/**
	 * レイヤーのテキスト表示スピードを取得します。
	 * 
	 * @return レイヤーのテキスト表示スピード
	 */
	public int getSpeedDefault() {
		// Cubes 6 minus the setting, so 5 gives 1, 3 gives 27 and 1 gives 125; a higher setting
		// yields a smaller value.
		int spd = 6 - speedDefault;
		return spd * spd * spd;
	}

	/**
	 * テキスト表示スピードを設定します。
	 * 
	 * @param speed テキスト表示スピード
	 */
	public void setSpeedDefault(int speed) {
		speedDefault = speed;
	}

	public int getNTextLayer() {
		return nTextLayer;
	}

	public MagText[] getFaceTexts() {
		return faceTexts;
	}

	public MagText[] getShadowTexts() {
		return shadowTexts;
	}

	public void setFaceTexts(MagText[] faceTexts) {
		this.faceTexts = faceTexts;
	}

	public int getCurrentLayer() {
		return currentLayer;
	}

	/**
	 * セーブデータに保存するテキストを取得します。
	 * 
	 * @return 最大100文字のテキスト
	 */
	public String getTextForSavedata() {
		// Newest layer 0 text comes first; it is at most 100 characters.
		return textForSavedata;
	}
}
