/*
 * Keeps the first error message and code reported through setError in static fields and shows them
 * in a dialog that cannot be cancelled once this activity is created. Because setError fills only
 * fields that are still null, the first report wins until init clears both fields. Pressing Close
 * or the Back key ends the process.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;

public class ErrorViewActivity extends Activity {
	/**
	 * Static so setError can record an error before any instance exists; null means nothing has
	 * been recorded yet.
	 */
	private static String ErrorMsg, ErrorCode;

	/**
	 * フィールドを初期化する
	 */
	public static void init() {
		ErrorMsg = null;
		ErrorCode = null;
	}

	/**
	 * 発行されたエラーをフィールドにセットする
	 * @param msg
	 * @param code
	 */
	public static void setError(String msg, String code) {
		// Each field is filled only while null, so setError("a","1") followed by setError("b","2")
		// still shows "a" with errorcode=1.
		if (ErrorCode == null) ErrorCode = code;
		if (ErrorMsg == null) ErrorMsg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity as the current one in GS.ma; onResume repeats this on return.
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);

		// exit
		Common.getAlertDialogBuilder(this, Common.ALERT_TYPES.ALERT)
			.setCancelable(false)
			.setTitle("ERROR HAS OCCURED!")
			.setMessage(ErrorMsg + "\nerrorcode=" + ErrorCode)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GS.killProcess();
				}
			})
			.create()
			.show();
	}

	@Override
	protected void onStart() {
		TextMgr.addConsoleBufferSp(this, "onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TextMgr.addConsoleBufferSp(this, "onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: // "戻る"の処理
					// Back ends the process just as Close does, so the dialog cannot be skipped.
					GS.killProcess();
					break;
			}
		return super.dispatchKeyEvent(event);
	}
}
