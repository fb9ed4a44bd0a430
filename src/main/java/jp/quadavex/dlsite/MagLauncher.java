/*
 * Sets GS.ma, logs the call and forces the "ja" locale before delegating to the base launcher's
 * onCreate, so both are in place when it runs.
 */
package jp.quadavex.dlsite;

import android.os.Bundle;

import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;

public class MagLauncher extends jp.quadavex.cmn.MagLauncher {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		GS.ma = this;
		Common.setLocale("ja");					// always use Japanese locale
		super.onCreate(savedInstanceState);
	}
}
