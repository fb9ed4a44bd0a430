/*
 * Holds one on-screen text window: its place, size, margins, colours, font and a fixed array of
 * display rows, one per font row that fits the window height. Script text is appended to text with
 * addText, then drawText (scrolling) or drawTextForNovel (paging) moves it character by character
 * into line[nline], splitting at [l], [p], [r] markers and at the window width, and calling
 * TextMgr.refreshText to repaint. textToSv and showBackImage draw the background and the rows. The
 * Paint objects are transient and must exist before yLine runs, so loadObject always comes before
 * init.
 */
package jp.quadavex.cmn.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import java.io.Serializable;

import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

public class MagText implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 座標X */
	int posX = 0;
	/** 座標Y */
	int posY = 0;
	/** 幅 */
	int width = 600;
	/** 高さ */
	int height = 200;
	/** 文字表示の濃度 (0～255) */
	public int opacityText = 255;
	/** テキストエリア背景の色の赤要素 (0～255) */
	int colorR = 255;
	/** テキストエリア背景の色の緑要素 (0～255) */
	int colorG = 255;
	/** テキストエリア背景の色の青要素 (0～255) */
	int colorB = 255;
	/** テキストエリア背景の濃度 (0～255) */
	int opacityBack = 255;

	/** 左端からの余白 */
	int marginLeft = 2;
	/** 上端からの余白 */
	int marginTop = 2;
	/** 右端からの余白 */
	int marginRight = 2;
	/** 下端からの余白 */
	int marginBottom = 2;
	/** クリック待ち移動Y位置 */
	int clickMarginTop;
	/** クリック待ち移動X位置 */
	int clickMarginLeft;
	/** 表示/非表示 */
	boolean bVisible = true;
	/** テキストの縦書き */
	boolean bVertical = false;

	/** テキストに背景画像設定する */
	boolean bWithback = false;
	/** テキストの表示レイヤ番号 */
	int layer;
	/** テキストの現在処理中フラグ */
	boolean bWorking = false;
	/** 現在表示しているテキスト */
	String text;
	/** テキストを表示する行 */
	String[] line;
	/** 現在表示している行数-1 */
	int nline;

	/** 現在のテキストスピード */
	int speed;
	/** クリック待ちの種類 (0:[l], 1:[p], 2:表示行が埋まった) */
	private int clickWaitMode;
	/** 次のメッセージ処理を前にしてテキストをクリアする */
	boolean bForceInitBeforeDrawText = false;
	/** テキストエリアの余白を除いた高さに表示できる行数 */
	int yLine;
	/** テキストの文字の色 A要素 0-255*/
	public int frontColorA = 255;
	/** テキストの文字の色 R要素 0-255*/
	public int frontColorR = 255;
	/** テキストの文字の色 G要素 0-255*/
	public int frontColorG = 255;
	/** テキストの文字の色 B要素 0-255*/
	public int frontColorB = 255;
	/** テキストの影の色 A要素 0-255*/
	int shadowColorA = 255;
	/** テキストの影の色 R要素 0-255*/
	int shadowColorR = 51;
	/** テキストの影の色 G要素 0-255*/
	int shadowColorG = 51;
	/** テキストの影の色 B要素 0-255*/
	int shadowColorB = 51;
	/** 文字サイズの倍率 */
	float fontSizeRatio = 1f;
	/** フォントの大きさ（高さ）*/
	int fontHeight;
	/** フォントの上端からベースラインまでの長さ */
	int fontBaseLineHeight;
	/** テキスト表示するフォント名 */
	String face;
	/** テキスト描画のフォントペイント */
	public transient Paint paintText;
	/** テキスト背景描画のペイント */
	transient Paint paintBackImage;
	/** 行間のスペース（フォントの高さに対する%） */
	int spaceLine = 0;
	/** 履歴に残さない */
	boolean bHistoryNo;
	/** 背景画像のビットマップ */
	transient Bitmap bmTextBack;
	/** 背景テキストの画像パス */
	String textBackPath;
	/** 背景画像 */
	public MagImage miTextBack = null;

	/**
	 * コンストラクタ
	 *
	 */
	public MagText() {
		// loadObject creates paintText and paintBackImage, which yLine inside init needs; swapping
		// these two calls would throw on a null Paint.
		loadObject();
		init();
		miTextBack = new MagImage();
		miTextBack.imageMo.bKeepAlive = true;
	}

	/**
	 * 自身のオブジェクトにコピーを実行する
	 *
	 * @param mtFrom コピー元
	 */
	public void copyToMeFrom(MagText mtFrom) {
		// Copying onto itself is skipped. fontHeight, fontBaseLineHeight and yLine are recomputed
		// by yLine() from the copied sizes rather than copied.
		if (this != mtFrom) {
			posX = mtFrom.posX;
			posY = mtFrom.posY;
			width = mtFrom.width;
			height = mtFrom.height;
			colorR = mtFrom.colorR;
			colorG = mtFrom.colorG;
			colorB = mtFrom.colorB;
			opacityBack = mtFrom.opacityBack;
			marginLeft = mtFrom.marginLeft;
			marginTop = mtFrom.marginTop;
			marginRight = mtFrom.marginRight;
			marginBottom = mtFrom.marginBottom;
			clickMarginTop = mtFrom.clickMarginTop;
			clickMarginLeft = mtFrom.clickMarginLeft;
			bVisible = mtFrom.bVisible;
			bVertical = mtFrom.bVertical;
			bWithback = mtFrom.bWithback;
			layer = mtFrom.layer;
			bWorking = mtFrom.bWorking;
			text = mtFrom.text;
			nline = mtFrom.nline;
			speed = mtFrom.speed;
			clickWaitMode = mtFrom.clickWaitMode;
			bForceInitBeforeDrawText = mtFrom.bForceInitBeforeDrawText;
			frontColorA = mtFrom.frontColorA;
			frontColorR = mtFrom.frontColorR;
			frontColorG = mtFrom.frontColorG;
			frontColorB = mtFrom.frontColorB;
			shadowColorA = mtFrom.shadowColorA;
			shadowColorR = mtFrom.shadowColorR;
			shadowColorG = mtFrom.shadowColorG;
			shadowColorB = mtFrom.shadowColorB;
			fontSizeRatio = mtFrom.fontSizeRatio;
			face = mtFrom.face;
			spaceLine = mtFrom.spaceLine;
			bHistoryNo = mtFrom.bHistoryNo;
			textBackPath = mtFrom.textBackPath;
			bmTextBack = mtFrom.bmTextBack;

			// The row array is sized to this object's own row count, and only rows both objects
			// have are copied; with 4 rows here and 3 in mtFrom, line[3] stays null.
			yLine();
			this.line = new String[yLine];
			for (int i = 0; i < yLine && mtFrom.yLine > i; i++) {
				line[i] = mtFrom.line[i];
			}

			// This object's texture is released only when it differs from the source's, so a
			// texture id the two share is not freed before the copy.
			if (miTextBack.texIdImage != 0 && miTextBack.texIdImage != mtFrom.miTextBack.texIdImage) {
				// これで解放する
				Graphics.putTexAlreadyBind(miTextBack.texIdImage);
			}
			miTextBack.copyToMeFrom(mtFrom.miTextBack, true);
		}
	}

	/** 当クラスの各種値を初期設定値にリセットします */
	void init() {
		speed = TextMgr.getInstance().getSpeedDefault();
		yLine();
		clearText();
	}

	/** フォントの大きさから表示できる行数などを計算する */
	private void yLine() {
		// Row count is the converted inner height divided by the row pitch, in integer arithmetic;
		// e.g. inner height 196, fontHeight 30, spaceLine 20 gives a pitch of 30*120/100 = 36 and
		// 196/36 = 5 rows. A zero fontHeight returns early, keeping the previous yLine and
		// baseline and skipping the background paint update.
		float textSize = SM.FONT_SIZE_DEFAULT * fontSizeRatio * SettingMgr.fontSizeRatio();
		paintText.setTextSize(textSize);
		Paint.FontMetrics fm = paintText.getFontMetrics();
		fontHeight = (int) (fm.descent - fm.ascent);
		if (fontHeight == 0) {
			return;
		}
		yLine = SM.convPos((height - marginTop - marginBottom)) / (fontHeight * (spaceLine + 100) / 100);
		if (yLine < 1) {
			yLine = 1;
		}
		fontBaseLineHeight = (int) -fm.ascent;
		paintBackImageSetting();
	}

	public void paintBackImageSetting() {
		// Called at the end of yLine, so changes to the background colour fields take effect on
		// the next recompute.
		paintBackImage.setARGB(opacityBack, colorR, colorG, colorB);
	}

	/** 表示中のテキストを残したまま文字サイズの変更を反映する */
	void changeFontDefault() {
		// Keeps the shown rows and pending text across init; with 5 rows and nline 4 shrinking to
		// 3 rows, rows 0 to 2 are kept and nline is clamped to 2.
		String[] tmpLine = this.line;
		int tmpNLine = nline;
		String tmpText = text;

		init();
		for (int i = 0; i < yLine && i < tmpLine.length; i++) {
			line[i] = tmpLine[i];
		}
		if (tmpNLine >= yLine) {
			tmpNLine = yLine - 1;
		}
		this.nline = tmpNLine;
		text = tmpText;
		if (bVisible && isExistDrawText()) {
			if (GS.ma instanceof GameMainActivity) {
				TextMgr.refreshText();
			}
		}
	}

	/** テキストを初期化する */
	void clearText() {
		this.nline = 0;
		text = "";
		// Reallocated so the array length always matches the current yLine.
		this.line = new String[yLine];
		for (int i = 0; i < yLine; i++) {
			line[i] = "";
		}
	}

	/**
	 * 画像を初期化する
	 *
	 */
	void resetImage() {
		// The field keeps the recycled bitmap; getBmTextBack decodes again because it checks
		// isRecycled.
		if (bmTextBack != null) {
			bmTextBack.recycle();
		}
		if (miTextBack.texIdImage != 0) {
			// bindしてる場合これで解放する
			Graphics.putTexAlreadyBind(miTextBack.texIdImage);
		}
		miTextBack.resetTextureId();
	}

	/** 当クラスの各種変数領域を確保します */
	protected void loadObject() {
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBackImage = new Paint();
		yLine();
	}

	/** テキストを待ち時間なしで表示させる */
	public void skipText() {
		// With speed 0, drawLine appends a whole run of characters in one call and does not sleep.
		speed = 0;
	}

	/** テキストの表示処理 */
	void drawText() throws Exception {
		// Each pass handles one marker or line break, scrolls when rows run out, then draws a
		// chunk; the loop ends when text is empty or, for a visible face text, at an [l] or [p],
		// leaving the rest of text for a later call.
		try {
			bWorking = true;
			if (!bVisible) {
				Common.putLogWarning(this, "表示レイヤー[message" + layer + "]" + "にテキストが追加されましたがvisible=falseです…\n" + "↓↓↓テキスト内容↓↓↓\n" + text);
			}

			// Only a visible face text without no-wait mode types at the default speed; every
			// other case shows text at once.
			if (isFace() && bVisible && !StepExecuter.bNowaitText) {
				speed = TextMgr.getInstance().getSpeedDefault();
			} else {
				speed = 0;
			}

			while (true) {
				if (isNextStepLP(text)) {
					// [l] gives click mode 0 and [p] mode 1; non-face or hidden texts strip the
					// marker and keep going without stopping.
					if (text.substring(0, 3).equals("[l]")) {
						clickWaitMode = 0;
					} else {
						clickWaitMode = 1;
					}
					text = deleteCode(text);
					// ゲーム画面でクリック待ちを出す
					if (isFace() && bVisible) {
						if (!StepExecuter.isSkipModeNow() && !StepExecuter.isAutoModeNow()) {
							Graphicer.getInstance().bShowWaitClick = true;
						} else {
							Graphicer.getInstance().bShowWaitClick = false;
						}
						break;
					}
				}

				// When the next character does not fit, the row advances, and a [r] right there is
				// dropped so it does not add a second, empty row.
				if (isOverLineX(this.line[nline], text)) {
					nline++;
					if (isNextStepR(text)) {
						text = deleteCode(text);
					}
				} else if (isNextStepR(text)) {
					nline++;
					text = deleteCode(text);
				} else if (text.equals("")) {
				}

				// Scrolling: rows move up by one, the last row is emptied and nline stays on it,
				// so text keeps flowing into the bottom row.
				if (nline >= yLine) {
					nline--;
					for (int i = 0; i < yLine - 1; i++) {
						this.line[i] = this.line[i + 1];
					}
					this.line[yLine - 1] = "";
					TextMgr.refreshText();
				}

				// Another marker directly after the one just handled is processed on the next pass
				// before any drawing.
				if (isNextStepLPR(text)) {
					continue;
				}

				if (!text.equals("")) {
					drawLine();
				} else {
					// A goto wait status is left in place; any other status is cleared once all
					// text is out.
					if (StepExecuter.getWaitStatus() != CD.WAIT_GOTO) {
						StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);
					}
					break;
				}
			}
			TextMgr.refreshText();
		} catch (Exception e) {
			throw e;
		} finally {
			bWorking = false;
		}
	}

	/**
	 * 　1行のテキストを描画する
	 */
	private void drawLine() {
		// Appends characters until a marker, the end of text, or a character that would not fit.
		// When typing at speed outside skip mode on a face text, exactly one character is appended
		// per call; e.g. text "ab" at speed 30 appends "a", leaves "b" and sleeps 30 ms.
		while (!isNextStepLPR(text)) {
			this.line[nline] += text.substring(0, 1);
			if (text.length() == 1) {
				text = "";
				break;
			} else if (isOverLineX(this.line[nline], text.substring(1))) {
				text = text.substring(1);
				break;
			}
			if (speed != 0 && !StepExecuter.isSkipModeNow() && isFace()) {
				text = text.substring(1);
				break;
			}
			text = text.substring(1);
		}

		TextMgr.refreshText();
		// SystemClock.sleep takes milliseconds; the caller's loop plus this sleep makes the typing
		// effect.
		if (speed != 0 && !StepExecuter.isSkipModeNow() && isFace() && speed > 1) {
			// speedが1の時，sleepはいらない
			SystemClock.sleep(speed);
		}
	}

	/** テキストの表示処理 */
	void textToSv(int alpha, boolean bBackToo) {
		if (!bVisible) {
			return;
		}
		if (bBackToo) {
			showBackImage(alpha); // 背景画像を表示する
		}
		// The shared background paint alpha is scaled by the global alpha for this draw and
		// restored afterwards; e.g. opacityBack 200 with alpha 128 draws at 200*128/255 = 100.
		int backAlpha = paintBackImage.getAlpha();
		paintBackImage.setAlpha(backAlpha * alpha / 255);
		// テキスト背景を表示
		if (!miTextBack.hasImageAtSd()) {
			Graphics2.fillRect(SM.convPos(this.posX) + SM.MARGIN_WIDTH, SM.convPos(this.posY) + SM.MARGIN_HEIGHT, SM.convPos(this.width), SM.convPos(this.height), paintBackImage);
		} else {
			// With a background image, the bitmap is drawn here only while video plays.
			if (SoundMgr.isPlayVideo()) {
				Graphics2.drawBitmap(getBmTextBack(), SM.convPos(posX) + SM.MARGIN_WIDTH, SM.convPos(posY) + SM.MARGIN_HEIGHT, paintBackImage);
			}
		}
		paintBackImage.setAlpha(backAlpha);
		// テキストを表示
		for (int i = 0; i <= nline; i++) {
			// Every row starts at the left margin; y is the row's baseline, one row pitch below
			// the previous row.
			int x = SM.convPos(this.posX + this.marginLeft) + SM.MARGIN_WIDTH;
			int y = SM.convPos(this.posY + this.marginTop) + SM.MARGIN_HEIGHT + fontBaseLineHeight + (fontHeight * (spaceLine + 100) / 100) * i;
			// Text alpha multiplies three 0-255 factors; frontColorA 255, opacityText 255 and
			// alpha 128 give 128.
			if (StepExecuter.isSkipModeNow() || this == DebugView.mtConsole) {
				// スキップ中とデバッグのコンソールは影なし
				paintText.setARGB(frontColorA * opacityText * alpha / 255 / 255, frontColorR, frontColorG, frontColorB);
			} else if (this == DebugView.mtSystemInfo) {
				paintText.setARGB(frontColorA * opacityText * alpha / 255 / 255, frontColorR, frontColorG, frontColorB);
			} else {
				// 影を描画する
				paintText.setARGB(shadowColorA * opacityText * alpha / 255 / 255, shadowColorR, shadowColorG, shadowColorB);
				// The default shadow sits 2 px right and down; the "fukuro" face draws it at all
				// eight offsets around the glyphs, forming an outline.
				if (face == null || face.equals("")) {
					Graphics2.drawString(line[i], x + 2, y + 2, paintText);
				} else if (face.equals("fukuro")) {
					Graphics2.drawString(line[i], x + 2, y + 2, paintText);
					Graphics2.drawString(line[i], x + 0, y + 2, paintText);
					Graphics2.drawString(line[i], x - 2, y + 2, paintText);
					Graphics2.drawString(line[i], x - 2, y + 0, paintText);
					Graphics2.drawString(line[i], x - 2, y - 2, paintText);
					Graphics2.drawString(line[i], x + 0, y - 2, paintText);
					Graphics2.drawString(line[i], x + 2, y - 2, paintText);
					Graphics2.drawString(line[i], x + 2, y + 0, paintText);
				} else {
					Graphics2.drawString(line[i], x + 2, y + 2, paintText);
				}
				paintText.setARGB(frontColorA * opacityText * alpha / 255 / 255, frontColorR, frontColorG, frontColorB);
			}
			Graphics2.drawString(line[i], x, y, paintText);
		}
	}

	/** テキストの表示処理 */
	void drawTextForNovel() throws Exception {
		// Paging variant: rows never scroll. When the rows fill up or an [l] or [p] arrives, it
		// raises the click wait and, after a full page, sets bForceInitBeforeDrawText so the next
		// call starts on a cleared page.
		try {
			bWorking = true;
			if (!bVisible) {
				Common.putLogWarning(this, "表示レイヤー[message" + layer + "]" + "にテキストが追加されましたがvisible=falseです…\n" + "↓↓↓テキスト内容↓↓↓\n" + text);
			}

			// The page is cleared but the pending text is kept.
			if (bForceInitBeforeDrawText) {
				String work = this.text;
				this.clearText();
				this.text = work;
				bForceInitBeforeDrawText = false;
			}

			if (isFace() && bVisible && !StepExecuter.bNowaitText) {
				speed = TextMgr.getInstance().getSpeedDefault();
			} else {
				speed = 0;
			}

			while (true) {
				if (isOverLineX(this.line[nline], text)) {
					nline++;
					if (isNextStepR(text)) {
						text = deleteCode(text);
					}
				} else if (isNextStepR(text)) {
					nline++;
					text = deleteCode(text);
				} else if (text.equals("")) {
				}

				// Rows are full: nline returns to the last row, click mode 2 is set, and a
				// following [l] or [p] and [r] are consumed because the page break already waits
				// for a click.
				if (nline >= yLine) {
					// yLine行文を出力したらクリック待ちを出す
					Graphicer.getInstance().bShowWaitClick = true;
					nline--;
					clickWaitMode = 2; // 表示行が埋まったときのクリック待ち
					bForceInitBeforeDrawText = true;
					if (isNextStepLP(text)) {
						text = deleteCode(text);
						if (isNextStepR(text)) {
							text = deleteCode(text);
						}
					}
				} else if (isNextStepLP(text)) {
					Graphicer.getInstance().bShowWaitClick = true;
					if (text.substring(0, 3).equals("[l]")) {
						clickWaitMode = 0;
					} else {
						clickWaitMode = 1;
					}
					text = deleteCode(text);
					// An [l] or [p] on the last row followed by [r] also ends the page, so the
					// next call clears it.
					if (nline == yLine - 1) {
						if (isNextStepR(text)) {
							text = deleteCode(text);
							bForceInitBeforeDrawText = true;
						}
					}
				}

				// A visible face text stops to wait for a click, except in skip or auto mode,
				// where it returns at once. Other texts drop the wait and reset the page right
				// away, keeping the text still to be drawn; init also restores the default speed.
				if (Graphicer.getInstance().bShowWaitClick) {
					if (isFace() && bVisible) {
						speed = TextMgr.getInstance().getSpeedDefault();
						if (!StepExecuter.isSkipModeNow() && !StepExecuter.isAutoModeNow()) {
							break;
						}
						if (StepExecuter.getWaitStatus() != CD.WAIT_GOTO) {
							StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);
						}
						Graphicer.getInstance().bShowWaitClick = false;
						return;
					}
					Graphicer.getInstance().bShowWaitClick = false;
					String work = this.text;
					this.init();
					this.text = work;
				}

				if (isNextStepLPR(text)) {
					continue;
				}

				if (!text.equals("")) {
					drawLine();
				} else {
					if (StepExecuter.getWaitStatus() != CD.WAIT_GOTO) {
						StepExecuter.setWaitStatus(CD.WAIT_NO_WAIT);
					}
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			bWorking = false;
		}
	}

	/**
	 * Queues the background image for the OpenGL path; nothing is queued when it has no image or
	 * is already queued.
	 */
	public void showBackImage(int globalAlpha) {
		if (!bVisible) {
			return;
		}
		if (!miTextBack.hasImageAtSd()) {
			return;
		}
		if (Graphics.containsShowOpengl(miTextBack.imageMo)) {
			return;
		}
		// With no texture id yet, the file is checked, its size settings and bytes are read, and a
		// bind is requested before it is shown.
		if (miTextBack.texIdImage == 0) {
			// ファイルの存在チェック
			if (!MagImage.isExistBitmapAtStorage(miTextBack.imagePathOfSd)) {
				return;
			}

			// メモリ展開時のBitmapサイズなどをセット
			byte[] image = miTextBack.bmpSizeSetting();

			// リストに追加してbind予約
			Graphics.putBindRequestImage(miTextBack);

			// バッファに読み込みを予約
			miTextBack.imageBytes = image;
		}

		miTextBack.posX = posX;
		miTextBack.posY = posY;
		miTextBack.opacity = opacityBack;
		miTextBack.imageMo.alpha = globalAlpha;
		miTextBack.imageMo.type = CD.PUT_IMAGE_TYPE_TEXT_BACK;

		Graphics.putShowOpengl(miTextBack.imageMo, -1);
	}

	/**
	 * テキストを表示させる
	 */
	public void showText(int alpha, boolean bBackToo) {
		if (!bVisible) {
			return;
		}
		textToSv(alpha, bBackToo);
	}

	void addText(String strText) {
		String fixText;
		// For "en", full-width brackets and the curly apostrophe become ASCII, so full-width
		// markers such as ［l］ match the ASCII checks.
		if (GS.locale.equals("en")) {
			fixText = Common.replaceString(Common.replaceString(Common.replaceString(strText, "［", "["), "］", "]"), "’", "'");
		} else {
			fixText = strText;
		}
		text += fixText;
	}

	/**
	 * [l],[r],[p]のどれかで始まるか判定
	 */
	public static boolean isNextStepLPR(String text) {
		// Only the exact lowercase three-character markers at the start of text count.
		return text.length() >= 3 && (text.substring(0, 3).equals("[l]") || text.substring(0, 3).equals("[p]") || text.substring(0, 3).equals("[r]"));
	}

	public static String deleteCode(String text) {
		// Drops the first three characters; callers check for a marker first.
		return text.length() == 3 ? "" : text.substring(3);
	}

	private boolean isNextStepLP(String text) {
		boolean result = true;
		if (text.length() < 3) {
			result = false;
		} else if (!text.substring(0, 3).equals("[l]") && !text.substring(0, 3).equals("[p]")) {
			result = false;
		} else if (GS.bModeDebug) {
			for (int i = 0; i < yLine; i++) {
				if (!line[i].equals("")) {
					return result;
				}
			}
			Common.putLogWarning(this, "テキスト出力が無い状態でクリック待ち[p]が発生しましたが大丈夫ですか？\n単にクリック待ちをしたいだけなら[waitclick]を使うべし");
		}
		return result;
	}

	private boolean isNextStepR(String text) {
		boolean result;
		if (text.length() < 3) {
			result = false;
		} else if (!text.substring(0, 3).equals("[r]")) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * True when the next character must start a new row. An empty row, empty text or a leading
	 * marker gives false, so each row takes at least one character even if it is too wide.
	 */
	boolean isOverLineX(String line, String text) {
		boolean result;
		if (line == null || line.equals("") || text.equals("") || isNextStepLPR(text) || text == null) {
			result = false;
		} else {
			int textWidth = SM.convPos(this.width) - SM.convPos(marginLeft + marginRight);

			String firstChar = text.substring(0, 1);
			// 次の1文字が収まる、または次が閉じ括弧・句読点なら改行しない
			if (paintText.breakText(line + text.substring(0, 1), true,
					textWidth, null) > line.length() || firstChar.matches("[。、」）』？！〕]")) {
				if (GS.locale.equals("") || GS.locale.equals("ja")) {
					result = false;
				} else {
					int nextspace = text.indexOf(" ");
					if (nextspace < 0) {
						nextspace = text.length();
					} else if (nextspace == 0) {

						result = false;
						return result;
					}
					// 次の単語が収まらなければ単語の前で改行する
					if (paintText.breakText(line + text.substring(0, nextspace), true, textWidth, null) < (line + text.substring(0, nextspace)).length()
							&& !firstChar.matches("[\\.!\\?]") && line.indexOf(" ") > 0) {
						result = true;
					} else {
						result = false;
					}
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	private boolean isExistDrawText() {
		boolean result;
		for (int i = 0; i < yLine; i++) {
			if (!line[i].equals("")) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	private Bitmap getBmTextBack() {
		Bitmap result = null;
		// Lazily decodes the background bitmap, looking first in the background image folder and
		// then the foreground one, and scales it by the image ratio.
		if (bmTextBack == null || bmTextBack.isRecycled()) {
			if (textBackPath == null || textBackPath.equals("")) {
				return null;
			}
			try {
				String partsFile = Slot.partsFilePathAtSd(textBackPath, CD.PARTS_TYPE_BG_IMAGE);
				if (!FileUtil.isExistAtSd(partsFile)) {
					partsFile = Slot.partsFilePathAtSd(textBackPath, CD.PARTS_TYPE_FG_IMAGE);
				}
				byte[] imageBytes = FileUtil.readFromSd(partsFile);
				Bitmap decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, Graphics.options);
				bmTextBack = Graphics.resizeBitmap(decoded, SM.IMAGE_RATIO / 65536f);
			} catch (Exception e) {
				// ここでは例外は出さずに，ログ出力を表示する
				bmTextBack = null;
				Common.putLogWarning(this, "TextBackFile not Found.\nfile=" + textBackPath);
				Common.ePrintStackTrace(e);
			} finally {
				// 対になるテキストにも同じビットマップを設定する
				if (isFace()) {
					// The paired text on the same layer in the other face/shadow array gets the
					// same bitmap, so the pair decodes it only once.
					TextMgr.getInstance().getShadowTexts()[layer].bmTextBack = bmTextBack;
				} else {
					TextMgr.getInstance().getFaceTexts()[layer].bmTextBack = bmTextBack;
				}
			}
		}

		result = bmTextBack;
		return result;
	}

	/**
	 * 顔用のフォントかのチェック
	 */
	boolean isFace() {
		return TextMgr.getInstance().isFaceText(this);
	}

	public String[] getLine() {
		return line;
	}

	public boolean isBVisible() {
		return bVisible;
	}

	/**
	 * Packs the four 0-255 components into one ARGB colour int.
	 */
	public int getFontColor() {
		return Color.argb(frontColorA, frontColorR, frontColorG, frontColorB);
	}

	public int getShadowColor() {
		return Color.argb(shadowColorA, shadowColorR, shadowColorG, shadowColorB);
	}
}
