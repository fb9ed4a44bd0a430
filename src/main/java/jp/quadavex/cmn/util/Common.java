/*
 * Static helpers shared across the app: splitting, trimming and wrapping text by encoded byte
 * length, building request URLs for the server scripts, int and byte-array conversion, epoch
 * seconds to local date and time text, debug-only logging, and Android chores such as vibration,
 * dialogs, intents, locale, status bar and bitmap cache clearing. Most methods keep no state of
 * their own but read or write the shared static fields in GS, such as the main activity ma,
 * metrics, base URL and debug flags. Methods using GS.ma need it set first. toPxFromDip and
 * pxFromDp read GS.metrics, which keepMetrics fills.
 */
package jp.quadavex.cmn.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.worker.StepExecuter;

public class Common {

	public static String nullToBlank(String s) {
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * Empty fields are kept because splitToStringAry splits with limit -1; a null target gives an
	 * empty Vector.
	 */
	public static Vector<String> split(String target, String delim) {
		String[] ary = splitToStringAry(target, delim);
		Vector<String> vec = new Vector<String>();
		for (String s : ary) {
			vec.addElement(s);
		}
		return vec;
	}

	/**
	 * String.split treats delim as a regex, so the known literal delimiters from CD are swapped
	 * for their escaped forms first; any other delim must already be a valid regex, as the "\\."
	 * passed below is. Limit -1 keeps trailing empty fields, e.g. "a.b." with "\\." gives ["a",
	 * "b", ""]. delim must be non-null whenever target is.
	 */
	public static String[] splitToStringAry(String target, String delim) {
		String[] ss;
		if (target == null) {
			ss = new String[0];
		} else {
			if (delim.equals(CD.DELIM)) {
				delim = CD.DELIM_ESCAPE;
			} else if (delim.equals(CD.DELIM2)) {
				delim = CD.DELIM2_ESCAPE;
			} else if (delim.equals(CD.CRLF)) {
				delim = CD.CRLF_ESCAPE;
			}
			ss = target.split(delim, -1);
		}
		return ss;
	}

	/**
	 * Passes an empty t4; only the partsDL branch reads t4.
	 */
	public static String makeUrl(int php, String t2, String t3)
	throws Exception {
		return makeUrl(php, t2, t3, "");
	}

	/**
	 * The script id from CD picks a relative script path and query; text parameters are
	 * URL-encoded as Shift_JIS, while p1 and p2 come from GS unencoded. An id matching no branch
	 * leaves url null, and the concatenation below then yields the base URL followed by "null".
	 */
	public static String makeUrl(int php, String t2, String t3, String t4)
	throws Exception {
		String url = null;
		if (php == CD.PHP_CCODE) {
			url =
			"ccode.php?t0=" + URLEncoder.encode(GS.versionName, "SJIS")
			+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
			+ "&t2=" + URLEncoder.encode(t2, "SJIS");

		} else if (php == CD.PHP_INFO_DL) {
			url =
			"infoDL.php"
			+ "?p1=" + GS.getCheckSum()
			+ "&p2=" + GS.getVerify()
			+ "&t0=" + URLEncoder.encode(GS.versionName, "SJIS")
			+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
			+ "&t2=" + URLEncoder.encode(t2, "SJIS")
			+ "&t3=" + URLEncoder.encode(t3, "SJIS")
			;

		} else if (php == CD.PHP_SCENARIO_DL) {
			url =
			"scenarioDL.php"
			+ "?p1=" + GS.getCheckSum()
			+ "&p2=" + GS.getVerify()
			+ "&t0=" + URLEncoder.encode(GS.versionName, "SJIS")
			+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
			+ "&t2=" + URLEncoder.encode(t2, "SJIS")
			+ "&t3=" + URLEncoder.encode(t3, "SJIS")
			+ "&t5=4"
			;

		} else if (php == CD.PHP_PARTS_DL) {
			url =
			"partsDL.php"
			+ "?p1=" + GS.getCheckSum()
			+ "&p2=" + GS.getVerify()
			+ "&t0=" + URLEncoder.encode(GS.versionName, "SJIS")
			+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
			+ "&t2=" + URLEncoder.encode(t2, "SJIS")
			+ "&t3=" + URLEncoder.encode(t3, "SJIS")
			+ "&t4=" + URLEncoder.encode(t4, "SJIS")
			+ "&t5=999"
			;

		} else if (php == CD.PHP_PARTS_DL2) {
			url =
				"partsDL2.php"
				+ "?p1=" + GS.getCheckSum()
				+ "&p2=" + GS.getVerify()
				+ "&t0=" + URLEncoder.encode(GS.versionName, "SJIS")
				+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
				+ "&t2=" + URLEncoder.encode(t2, "SJIS")
				+ "&t5=4"
				;
		} else if (php == CD.PHP_BATCH_INFO) {
			url =
				"batchInfo.php"
					+ "?p1=" + GS.getCheckSum()
					+ "&p2=" + GS.getVerify()
					+ "&t0=" + URLEncoder.encode(GS.versionName, "SJIS")
					+ "&t1=" + URLEncoder.encode(GS.argsTitleId, "SJIS")
					+ "&t2=" + URLEncoder.encode(t2, "SJIS")
			;
		} // if --end--

		// Every branch builds a relative path, so the base URL from GS is prefixed once here.
		url = GS.argsBaseUrl + url;

		return url;
	}

	/**
	 * Big-endian, most significant byte first, e.g. 258 (0x102) gives {0, 0, 1, 2}; toIntFromBytes
	 * reverses it.
	 */
	public static byte[] toBytesFromInt(int nValue) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((nValue >> 24) & 0xff);
		bytes[1] = (byte)((nValue >> 16) & 0xff);
		bytes[2] = (byte)((nValue >> 8) & 0xff);
		bytes[3] = (byte)(nValue & 0xff);
		return bytes;
	} // toBytesFromInt()

	/**
	 * Masking each byte with 0xff stops sign extension, e.g. {0, 0, 0, (byte)0xFF} gives 255
	 * rather than -1. Any length other than 4 returns -1, the same value four 0xFF bytes decode
	 * to.
	 */
	public static int toIntFromBytes(byte[] byteAry) {
		int nValue = 0;
		if (byteAry.length == 4) {

			nValue =
				((byteAry[0] & 0xff)<<24) | ((byteAry[1] & 0xff)<<16)
				| ((byteAry[2] & 0xff)<<8) | (byteAry[3] & 0xff);
		} else {
			nValue = -1;
		}

		return nValue;
	} // toIntFromBytes()


	/**
	 * Null or empty input comes back unchanged; String.replace matches literally, not as a regex.
	 */
	public static String replaceString(String str, String before, String after) {
		if ((str != null) && (str.length() != 0)) {

			str = str.replace(before, after);

		}
		return str;
	}// replaceString().

	/**
	 * Whole seconds since the epoch as an int, the unit the fromUtcTo* methods take.
	 */
	public static final int todayUTC() {
		final Calendar CAL = Calendar.getInstance();
		final Date DATE = CAL.getTime();
		long nTime = DATE.getTime();
		return (int)(nTime / 1000);
	} // todayUTC()

	/**
	 * Epoch seconds are multiplied by 1000 for Date, and fields are read in the default time zone
	 * of Calendar.getInstance(). Calendar months start at 0, hence the +1, so the first month
	 * prints as "01".
	 */
	public static String fromUtcToYYYYMMDD(final long UTC) {
		final Date DATE = new Date();
		DATE.setTime(UTC * 1000L);
		final Calendar CAL = Calendar.getInstance();
		CAL.setTime(DATE);
		int nY = CAL.get(Calendar.YEAR);
		int nM = CAL.get(Calendar.MONTH) + 1;
		int nD = CAL.get(Calendar.DATE);
		return ""
		+ nY + "/" + addZero(nM, 2) + "/" + addZero(nD, 2);
	}

	/**
	 * Same seconds-to-Calendar steps as fromUtcToYYYYMMDD, giving a 24-hour "HH:MM".
	 */
	public static String fromUtcToHHMM(final long UTC) {
		final Date DATE = new Date();
		DATE.setTime(UTC * 1000L);
		final Calendar CAL = Calendar.getInstance();
		CAL.setTime(DATE);
		int nH = CAL.get(Calendar.HOUR_OF_DAY);
		int nM = CAL.get(Calendar.MINUTE);
		return ""
		+ addZero(nH, 2) + ":" + addZero(nM, 2);
	}

	/**
	 * As fromUtcToHHMM with zero-padded seconds added.
	 */
	public static String fromUtcToHHMMSS(final long UTC) {
		final Date DATE = new Date();
		DATE.setTime(UTC * 1000L);
		final Calendar CAL = Calendar.getInstance();
		CAL.setTime(DATE);
		int nH = CAL.get(Calendar.HOUR_OF_DAY);
		int nM = CAL.get(Calendar.MINUTE);
		int nS = CAL.get(Calendar.SECOND);
		return ""
		+ addZero(nH, 2) + ":" + addZero(nM, 2) + ":" + addZero(nS, 2);
	}

	/**
	 * Left-pads with '0' up to nDigit characters, e.g. (7, 2) gives "07", while (123, 2) stays
	 * "123".
	 */
	public static String addZero(int nV, int nDigit) {
		String sV = "";
		try {
			sV = Integer.toString(nV);
			while (sV.length() < nDigit) {
				sV = "0" + sV;
			}
		} catch (final Throwable t) {
			sV = "";

		}
		return sV;
	}


	// 指定したバイト数でテキストを切り詰めて返す。
	public static String cutStringByBytelen(
		String sWork, int nTxtAreaWidth, boolean bAdd
	) {
		int nPos;
		String sResult = "";
		int nLen = nTxtAreaWidth;

		// Builds sResult one character at a time, measuring in bytes of the platform default
		// charset. With bAdd, two bytes are held back for the suffix string resource appended when
		// text is cut. Example without bAdd, nLen 3, "abcd": "a", "ab", then "abc" reaches 3 bytes
		// and is returned.
		do {
			if ((sWork == null) || sWork.equals(""))
				return "";
			nPos = sResult.getBytes().length + sWork.substring(0, 1).getBytes().length;
			// The next character would overflow the area: close with the suffix and a space when
			// bAdd is set, or with just a space otherwise.
			if (
				bAdd
				&& (nPos > (nLen - 2))
			) {
				sResult = sResult + GS.ma.getString(RR.getId("string.java_common_10")) + " ";
				return sResult;
			} else if (
				!bAdd
				&& (nPos > nLen)
			) {
				sResult = sResult + " ";
				return sResult;
			} // if

			sResult = sResult + sWork.substring(0, 1);
			// The last character returns without any suffix, so text that fits is returned whole.
			if (sWork.length() == 1) {
				// １文字の場合
				return sResult;
			} // if
			sWork = sWork.substring(1);

			// The area is full (two bytes short of nLen with bAdd), so stop here; with bAdd the
			// suffix goes on without the trailing space.
			if (
				bAdd
				&& (sResult.getBytes().length >= (nLen - 2))
			) {
				sResult = sResult + GS.ma.getString(RR.getId("string.java_common_10"));
				return sResult;
			} else if (
				!bAdd
				&& (sResult.getBytes().length >= nLen)
			) {
				return sResult;
			}

		} while (true);

	} // cutStringByBytelen()


	// 配列同士を結合する。
	public static byte[] mergeByteArray(byte[] array1, byte[] array2) {
		// Both non-null gives a new array of array1 then array2. If only one is non-null, that
		// array itself is returned, not a copy. Two nulls give null.
		if ((array1 == null) && (array2 == null)) {
			array2 = null;

		} else if (array1 != null) {
			if (array2 == null) {
				array2 = array1;
			} else {
				byte array[] = new byte[array1.length + array2.length];
				System.arraycopy(array1, 0, array, 0, array1.length);
				System.arraycopy(array2, 0, array, array1.length, array2.length);
				array2 = array;
			} // if
		} // if - else if
		return array2;
	} // mergeByteArray()


	// 配列同士を結合する。
	public static Object[] mergeObjectArray(Object[] array1, Object[] array2) {
		// Same null and ordering rules as mergeByteArray, for Object arrays.
		if ((array1 == null) && (array2 == null)) {
			array2 = null;

		} else if (array1 != null) {
			if (array2 == null) {
				array2 = array1;
			} else {
				Object array[] = new Object[array1.length + array2.length];
				System.arraycopy(array1, 0, array, 0, array1.length);
				System.arraycopy(array2, 0, array, array1.length, array2.length);
				array2 = array;
			} // if
		} // if - else if
		return array2;
	} // mergeObjectArray()


	/**
	 * 文字列を配列で返す。
	 * 引数の文字列が、引数のバイト数に収まらない場合、分割して string 配列を生成する。
	 * */
	public static Vector<String> linesFromLine(String sLine, int nLength) {
		// Pieces are measured in default-charset bytes. Trace with nLength 4 and "abcdef":
		// scanning from 2 characters, "abcd" hits exactly 4 bytes and is cut off; the remainder
		// "ef" never exceeds or hits 4, so it is added whole and the loop ends, giving ["abcd",
		// "ef"].
		Vector<String> vLines = new Vector<String>();
		String sAdd;
		int nStart;
		int i;
		if (sLine.getBytes().length <= nLength) {
			vLines.addElement(sLine);
		} else {
			int nBaseEndPosition;
			do {
				sAdd = "";

				// A remainder shorter than nLength/2 characters is scanned starting from its full
				// length.
				if ((nLength / 2) > sLine.length()) {
					nStart = sLine.length();
				} else {
					nStart = nLength / 2;
				}
				// Remembers the remainder's length. When no prefix exceeds or exactly hits
				// nLength, the for runs off the end with i one past this length and sAdd as the
				// whole remainder, which ends the do-while.
				nBaseEndPosition = sLine.length();
				for (i = nStart; i <= sLine.length(); i++) {
					sAdd = sLine.substring(0, i);
					if (sAdd.getBytes().length > nLength) {
						// Steps back until the piece fits; a character wider than nLength is a
						// piece of its own, so the rest still gets shorter.
						while (i > 1 && sLine.substring(0, i).getBytes().length > nLength) {
							i--;
						}
						sAdd = sLine.substring(0, i);
						sLine = sLine.substring(i);
						break;
					} else if (sAdd.getBytes().length == nLength) {
						sAdd = sLine.substring(0, i);
						if (sLine.length() > i) {
							sLine = sLine.substring(i);
						} else {
							sLine = "";
						}
						break;
					} // if
				} // for
				vLines.addElement(sAdd);

			} while (!(sLine.equals("")) && (i <= nBaseEndPosition));
		} // if
		return vLines;
	} // linesFromLine()


	/**
	 * Logs only when GS.bModeDebugSp is set, tagged with the short class name from
	 * pickUpClassName.
	 */
	public static void putLogError(Object obj, String sMessage) {
		if (GS.bModeDebugSp) {
			String sClassName = pickUpClassName(obj);
			Log.e(sClassName, "mb#" + sMessage);
		}
	} // putLogError()


	/**
	 * Acts only under GS.bModeDebug: it logs with newlines flattened and records the message in
	 * TextMgr. It then shows either a warning dialog carrying the current step and slot pointer,
	 * when DebugMgr.bWarningMsg is set, or a long toast. The dialog branch needs
	 * SlotMgr.getCurrentSlot() to return a slot.
	 */
	public static void putLogWarning(Object obj, String sMessage) {
		if (GS.bModeDebug) {
			String sClassName = pickUpClassName(obj);
			Log.w(sClassName, "mb#" + replaceString(sMessage, "\n", " "));
			TextMgr.addWarningMsg(sMessage);

			if (DebugMgr.bWarningMsg) {
				GameMainActivity.setWarnningMsg(sMessage
				+ "\n" + StepExecuter.stepNow
				+ "\n" + SlotMgr.getCurrentSlot().getParamT2()
				+ ", point=" + SlotMgr.getCurrentSlot().getPointer());
				MessageBroadcastReceiver.sendMessage(CD.DIALOG_WARNNING);
			} else {
				MessageBroadcastReceiver.makeToast("[debug message]\n"
				+ "------------------------------\n"
				+ sMessage, Toast.LENGTH_LONG);
			} // if - else
		} // if 
	} // putLogWarning()


	// クラス名（パッケージ名無し）を取得
	public static String pickUpClassName(Object obj) {

		// Keeps the text after the last dot of the runtime class name, e.g. "a.b.Foo" gives "Foo".
		// A String argument becomes the tag itself, so callers may pass a tag string in place of
		// an object.
		String[] aryClassName = splitToStringAry(obj.getClass().getName(), "\\.");
		String sClassName = aryClassName[aryClassName.length - 1];
		if (sClassName.equals("String")) {
			sClassName = (String)obj;
		}
		return sClassName;
	} // pickUpClassName()


	// ex, printStackTrace()
	public static void ePrintStackTrace(Exception e) {
		// Delegates with an empty message to the overload that also writes an error log.
		ePrintStackTrace(e, "");
	} // ePrintStackTrace()

	public static void ePrintStackTrace(Throwable e) {
		if (GS.bModeDebugSp) {
			e.printStackTrace();
		} // if
	} // ePrintStackTrace()


	// ex, printStackTrace()
	public static void ePrintStackTrace(Exception e, String sMessage) {
		if (GS.bModeDebugSp) {
			// Passing e as the object makes its short class name, e.g. "IOException", the log tag.
			putLogError(e, sMessage + "," + e.getMessage() + e.toString());
			e.printStackTrace();
		} // if
	} // ePrintStackTrace()


	// ビットマップからデータ作成
	public static byte[] bmp2data(Bitmap bmp, Bitmap.CompressFormat bcf, int nQuality) {
		// Returns the encoded bytes, or null when compress throws.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = null;
		try {
			bmp.compress(bcf, nQuality, baos);
			b = baos.toByteArray();
		} catch (Exception e) {
			ePrintStackTrace(e);
		} finally {
			try {
				if (baos != null) baos.close();
			} catch (IOException e) {
				ePrintStackTrace(e);
			}
		}
		return b;
	}


	// バイブ起動
	public static void vibration() {
		// Uses the default duration from CD.
		vibration(CD.VIBRATION_TIME);
	}

	/**
	 * Does nothing when the vibration setting is off. Any exception, such as one for a missing
	 * service or permission, is swallowed so the caller carries on.
	 */
	public static void vibration(long nMilliSec) {
		try {
			if (SettingMgr.isVibration()) {
				Vibrator vibrator = (Vibrator)CustomApplication.getStaticContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(nMilliSec);
			}
		} catch (Exception e) {
			// do-nothing.
		}

	}


	// dipからpxに変換
	public static int toPxFromDip(int dip) {
		// Multiplies by the density factor in GS.metrics and truncates, e.g. 10 dip at density 1.5
		// gives 15 px, and at 1.33 gives 13.
		return (int)(dip * GS.metrics.density);
	} // toPxFromDip()


	// 画面のサイズをGSに取り込む
	public static void keepMetrics() {
		// Replaces GS.metrics with the default display metrics of GS.ma, which must be set.
		GS.metrics = new DisplayMetrics();
		GS.ma.getWindowManager().getDefaultDisplay().getMetrics(GS.metrics);
	}


	// webサイトを開く
	public static void openWebSite(Context c, String sURL) {
		Uri uri = Uri.parse(sURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// URLs containing one fixed host (found past index 0) are routed through
		// convertImplicitIntentToExplicitIntent so one particular installed app can handle them;
		// others go to whatever handles ACTION_VIEW.
		if(sURL.indexOf("www.dmm.co.jp") > 0) {
			c.startActivity(convertImplicitIntentToExplicitIntent(c, intent));
		}else {
			c.startActivity(intent);
		}
	}


	/**
	 * An intent that already names a component is returned as is. Otherwise the first resolved
	 * activity from the fixed package gets a copy of the intent with that component set. If none
	 * matches, or the query returns null, the original implicit intent comes back.
	 */
	public static Intent convertImplicitIntentToExplicitIntent(Context c, Intent intent) {
		ComponentName componentName = intent.getComponent();
		if(componentName != null) {
			return intent;
		}
		PackageManager packageManager = c.getPackageManager();
		String dmmAppPackageName = "com.dmm.app.store";
		List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
		if(infoList == null) {
			return intent;
		}
		Intent intentResult = null;
		for(ResolveInfo info : infoList) {
			if(info == null) {
				continue;
			}
			ActivityInfo activityInfo = info.activityInfo;
			if(activityInfo == null) {
				continue;
			}
			if (dmmAppPackageName.equals(activityInfo.packageName)) {
				intentResult = new Intent(intent);
				intentResult.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
				break;
			}
		}
		if(intentResult == null) {
			return intent;
		}
		return intentResult;
	}

	
	// dipからpxに変換
	public static int pxFromDp(int dp) {
		// Uses the physical horizontal dpi over the 160 dpi baseline instead of the density
		// factor, e.g. 10 dp at an xdpi of 320 gives 20 px.
		return (int)(dp * GS.metrics.xdpi / 160);
	} // pxFromDp()


	// nowait 等コントロールコードを削除。
	// [l] [p] [r] 削除
	public static String deleteControlCode(String sStr) {
		// Removes every [l], [p] and [r] marker; null or empty input passes through unchanged via
		// replaceString.
		try {
			sStr = replaceString(sStr, "[l]", "");
			sStr = replaceString(sStr, "[p]", "");
			sStr = replaceString(sStr, "[r]", "");

		} catch (Exception e) {
			ePrintStackTrace(e);

		}

		return sStr;
	} // deleteControlCode()


	// 拡張子を削除する。
	public static String removeExtension(String sFileName) {
		// Drops the last dot and what follows it, e.g. "bg.01.png" gives "bg.01". A name without a
		// dot is unchanged, and ".png" gives an empty string.
		String[] arySplit = splitToStringAry(sFileName, "\\.");
		if (arySplit.length > 1) {
			String sExtension = arySplit[arySplit.length - 1];
			sFileName = sFileName.substring(0, (sFileName.length() - sExtension.length() - 1));
		} //if
		return sFileName;
	}


	// ステータスバーを消す。
	public static void hideStatusBar(Activity ma) {

		// Takes the activity as an argument, unlike showStatusBar, which acts on GS.ma.
		ma.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	} // hideStatusBar()

	// ステータスバーを表示する
	public static void showStatusBar() {
		GS.ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	} // showStatusBar()


	// 処理中断してタイトルメニューに戻る
	public static void showTitleMenu() {
		// Does nothing without a main activity. Auto-run debug mode resets the game first, and
		// GS.gotoLabelToFake() runs before the title activity starts. With
		// FLAG_ACTIVITY_CLEAR_TOP, if TitleMenuActivity is already running in the task, the
		// activities above it are finished and no new copy is stacked.
		if (GS.ma != null) {
			if (DebugMgr.bAutoRun) {
				GS.resetGame();
			}

			GS.gotoLabelToFake();
			Intent intent = new Intent(GS.ma, TitleMenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			GS.ma.startActivity(intent);
		} // if
	} // showTitleMenu()


	/**
	 * 2 の累乗を計算する
	 * n が w 以上になるか lessN に達するまで 2 をかけ続ける。
	 * */
	public static int calc2n(int w, int lessN, int nStart) {
		// Example: (300, 1024, 1) doubles to 512, while (3000, 1024, 1) stops at 1024. If lessN is
		// not nStart times a power of two, the result can pass lessN, e.g. (300, 100, 1) gives
		// 128.
		int n = nStart;
		while ((n < lessN) && (w > n)) {
			n *=  2;
		}// while
		return n;
	}// calc2n()


	// 自動生成ラベルの文字列でないかチェック
	public static boolean isAutoLabel(String sLabel) {
		// True when either marker occurs anywhere in the label, not only at the start; null gives
		// false.
		boolean bOk = false;
		if ((sLabel != null) &&
			((sLabel.indexOf("auto_label_") >= 0)
		    || (sLabel.indexOf("call_return_label_") >= 0))) 
		{
			bOk = true;
		} // if

		return bOk;
	} // isAutoLabel()


	// キャッシュクリア
	public static void cacheClear(HashMap<String, SoftReference<Bitmap>> imgCache) {

		// Recycles each bitmap still reachable and not yet recycled, then empties the map, so none
		// of those bitmaps may be drawn afterwards. Entries whose bitmap was already collected are
		// simply dropped.
		if (imgCache != null) {
			Iterator<SoftReference<Bitmap>> ite = imgCache.values().iterator();
			SoftReference<Bitmap> ref;
			while (ite.hasNext()) {
				ref = ite.next();
				if(ref != null && ref.get() != null && !ref.get().isRecycled()) {
					ref.get().recycle();
				}
			}
			imgCache.clear();
		}
	}


	// 通信確認
	public static boolean isConnected()  {
		// get Connectivity Manager object to check connection
		Context ctx = CustomApplication.getStaticContext();
		ConnectivityManager cm =
				(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is false; otherwise the active network reports whether
		// it is connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			// Check for network connections
			return
				cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}

	} // isConnected()


	/**
	 * ロケールの変更。
	 * */
	public static void setLocale(String lang) {
		// Changes the JVM default locale and the resource configuration of GS.ma, then stores the
		// language code in GS.locale. Resources looked up afterwards use the new language.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		GS.ma.getResources().updateConfiguration(config, null);
		GS.locale = lang;
	}


	/**
	 * 0除算を例外させずに処理する string.format();
	 * */
	public static String stringFormat(String format, Object target) {
		// Only ArithmeticException is caught, falling back to target.toString(); other format
		// errors still propagate.
		try {
			return String.format(format, target);
		} catch (ArithmeticException e) {
			return target.toString();
		}
	}

	public static boolean isMangagamer() {
		boolean isMangagamer = false;
		// True only when GS.ma exists and its package name equals one fixed value.
		if (
			(GS.ma != null)
			&& (GS.ma.getPackageName().equals("jp.quadavex.mang"))
		) {
			isMangagamer = true;
		} // if
		return isMangagamer;
	} // isMangagamer()

	/**
	 * AlertDialog.Builderを作成して返します。
	 */
	public static AlertDialog.Builder getAlertDialogBuilderCompat(Context context) {
		// Same builder as getAlertDialogBuilder: the app's light alert dialog theme, looked up by
		// name through RR.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, RR.getId("style.Theme_AppCompat_Light_Dialog_Alert"));
		return builder;
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, RR.getId("style.Theme_AppCompat_Light_Dialog_Alert"));
		return builder;
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context, ALERT_TYPES type) {
		AlertDialog.Builder builder = getAlertDialogBuilder(context);
		// ALERT gets a warning icon and INFO an info icon, both resolved by name through RR.
		switch (type){
			case ALERT:
				builder.setIcon(RR.getId("drawable.ic_report_problem_black_24dp"));
				break;
			case INFO:
				builder.setIcon(RR.getId("drawable.ic_info_black_24dp"));
				break;
		}

		return builder;
	}

	/*
	 * ダイアログのタイプを表す。
	 */
	public enum ALERT_TYPES{
		ALERT,INFO;
	}

	public static AlertDialog.Builder getAlertDialogBuilderCompat(Context context, ALERT_TYPES type) {
		AlertDialog.Builder builder = getAlertDialogBuilderCompat(context);
		// Same icon choice as the non-Compat overload.
		switch (type){
			case ALERT:
				builder.setIcon(RR.getId("drawable.ic_report_problem_black_24dp"));
				break;
			case INFO:
				builder.setIcon(RR.getId("drawable.ic_info_black_24dp"));
				break;
		}

		return builder;
	}

	// StrictModeの全許可
	public static void permitStrictModeAll(){
		// Allows every operation on the calling thread only, network and disk access included.
		android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
				.permitAll()
				.build();
		android.os.StrictMode.setThreadPolicy(policy);
	}

}// Common .
