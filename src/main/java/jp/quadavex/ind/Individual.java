/*
 * Compile-time constants configuring this build: two flags, a null string setting and the icon
 * drawable.
 */
package jp.quadavex.ind;

import jp.quadavex.dlsite.R;

public class Individual {
	public static final boolean bLaunchFromGameList = true;
	public static final String openWebIfEmptyGame = null;
	public static final boolean bReadPhoneState = false;
	public static final int iconId = R.drawable.app_icon_dlsite;
}
