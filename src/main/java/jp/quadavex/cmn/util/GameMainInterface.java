/*
 * Callbacks that a game screen exposes to shared code: layout and list view access, menu and
 * dialog prompts, save and back actions, video playback, and a loading indicator that can be
 * turned on, updated, turned off and queried.
 */
package jp.quadavex.cmn.util;

import android.widget.ListView;

public interface GameMainInterface {
	public void setMarginToSurface();
	public void setListViewVisibility(int visibility);
	public ListView getListView();
	public void openOptionsMenu();

	public void oom();

	public void saveClicked();
	public void backKeyClicked();
	public boolean isSeenSwipeHelp();
	public void showSwipeHelp();
	public void showAutoSkip();
	public void showWarningDialog();
	public void showContinueDialog();
	public void playVideo();

	public void nowLoadingOn();
	public void nowLoadingOff();
	public void nowLoadingUpdate();
	public boolean isLoadingVisible();
}
