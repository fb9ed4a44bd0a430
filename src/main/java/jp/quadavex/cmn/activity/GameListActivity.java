/*
 * Shows the list of games held by GameListMgr and redraws it on every resume, rebuilding the rows
 * from the manager's keys and argument maps. The activity registers itself with GameListMgr as its
 * GameListInterface, so the manager can ask it to show or hide the delete progress dialog, restart
 * it, or drop its views. Show and hide requests are sent as broadcasts and come back through a
 * receiver that is registered in onCreate and unregistered in onDestroy. When the list is empty,
 * it first tries to restore from a backup and otherwise stops with a dialog.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.gamelist.GameListAdapter;
import jp.quadavex.cmn.gamelist.GameListInterface;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.EulaMgr;
import jp.quadavex.cmn.mgr.GameListMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.dlsite.R;
import jp.quadavex.ind.Individual;

public class GameListActivity extends Activity implements GameListInterface {

	/**
	 * These action strings are used both to send the broadcasts and to filter them, so the filter
	 * in onCreate must list the same values.
	 */
	public static final String DELETE_PROGRESS_SHOW_ACTION = "DELETE_PROGRESS_DIALOG_SHOW";
	public static final String DELETE_PROGRESS_HIDE_ACTION = "DELETE_PROGRESS_DIALOG_HIDE";

	public ListView listview;
	/**
	 * Created the first time it is shown and reused afterwards; releaseMemory sets it to null, so
	 * it is built again on the next show.
	 */
	public ProgressDialog dialogDeleteNow;

	/**
	 * Turns each received delete signal into a call to toggleDeleteNowDialog.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 削除ダイアログのシグナル受信処理
			if (DELETE_PROGRESS_SHOW_ACTION.equals(intent.getAction()))
				toggleDeleteNowDialog(true, context);
			else if (DELETE_PROGRESS_HIDE_ACTION.equals(intent.getAction()))
				toggleDeleteNowDialog(false, context);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(RR.getId("layout.game_list"));

		// 削除ダイアログのシグナルを受信するレシーバーの登録
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction(DELETE_PROGRESS_SHOW_ACTION);
		broadcastFilter.addAction(DELETE_PROGRESS_HIDE_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(broadcastReceiver, broadcastFilter);

		// GameListMgrのインターフェース登録
		GameListMgr.getInstance().setGameListInterface(this);

		//音量をメディア音量に指定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 画面の向きの設定
		if (! Common.isMangagamer()) {
			// The title carries the version in this branch only; the other branch shows just the
			// label and keeps the screen in landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			setTitle(GS.applicationLabel + " ver." + GS.versionName);
		} else {
			setTitle(GS.applicationLabel);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// バグ発見時のレポート画面表示処理
		MyUncaughtExceptionHandler.showBugReportDialogIfExist(this);

		// メイン画面のゲームリストの準備
		listview = (ListView)findViewById(RR.getId("id.GameListLv"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TextMgr.addConsoleBufferSp(this, "onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		TextMgr.addConsoleBufferSp(this, "onStart()");
		super.onStart();
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// As in GameMainActivity: the panel is built again, or it would not open a second time.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids must match the cases in onOptionsItemSelected. The third argument (10 to
		// 40) sets the order in the menu.
		menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_GAME_LIST_SORT_INSTALL_DATE,
					10, getString(RR.getId("string.java_game_list_activity_10")))
				.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_GAME_LIST_SORT_PLAY_DATE,
					20, getString(RR.getId("string.java_game_list_activity_20")))
				.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_GAME_LIST_RESTORE,
					30, getString(RR.getId("string.java_game_list_activity_30")))
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_ABOUT_US,
					40, "Infomation")
				.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TextMgr.addConsoleBufferSp(this, "onOptionsItemSelected():itemId=" + item.getItemId());
		switch (item.getItemId()) {
			case CD.OPTION_MENU_ITEM_GAME_LIST_SORT_INSTALL_DATE:
				// Only reorders the data. The rows are rebuilt from GameListMgr.keys() when
				// showList runs.
				GameListMgr.sort(CD.ARGS_INSTALL_DATE);
			 	break;
			case CD.OPTION_MENU_ITEM_GAME_LIST_SORT_PLAY_DATE:
				GameListMgr.sort(CD.ARGS_LAST_PLAY_DATE);
			 	break;
			case CD.OPTION_MENU_ITEM_GAME_LIST_RESTORE:
				// Restores from the backup, writes the result with flush(false), and only then
				// refreshes, so the refreshed list shows the restored data.
				GameListMgr.restoreFromBkp();
				GameListMgr.flush(false);
				GameListMgr.refreshList();
				break;

			case CD.OPTION_MENU_ITEM_ABOUT_US:
				// The id must match the one handled in onCreateDialog. showDialog builds the dialog
				// once per id and reuses it on later calls.
				showDialog(CD.DIALOG_ABOUT_US);
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Any id other than DIALOG_ABOUT_US gets null back.
    	Dialog retDialog = null;
    	if (id == CD.DIALOG_ABOUT_US) {
			// Inflated with the application context from CustomApplication, while the Dialog
			// itself is bound to this activity.
			LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
			final View view = inflater.inflate(RR.getId("layout.about"), null);
			retDialog = new Dialog(this);
			retDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			retDialog.setContentView(view);
			((ImageView)view.findViewById(RR.getId("id.AboutTitleIv")))
				.setImageResource(R.drawable.app_icon_dlsite);
			((TextView)view.findViewById(RR.getId("id.AboutTitleTv")))
				.setText(String.format("%s %s", GS.applicationLabel, GS.versionName));
			view.findViewById(RR.getId("id.AboutJpEulaTv")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EulaMgr.apper();
				}
			});
			// The listener needs a final reference to the dialog so that the button can dismiss
			// it.
			final Dialog dialog = retDialog;
			view.findViewById(RR.getId("id.AboutBtn")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
    	return retDialog;
    }

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
		// Runs before showList so that any entries restored from the backup appear in the rows.
		// Its return value is ignored, so showList still runs when the list stays empty.
		checkList(); // マップのサイズが0になっている場合の復帰処理
		showList(); // 常時描画
		// Sends the hide broadcast, which closes a delete dialog still showing from before; if
		// none exists, nothing happens.
		hideDeleteDialog();
	}

    /**
     * 一覧表示を行う。
     */
    private void showList() {
     	// ArrayList作成
  		ArrayList<LinkedHashMap<String,Object>> data =
  			new ArrayList<LinkedHashMap<String,Object>>();

		// Rows follow the iteration order of GameListMgr.keys(), which is how a chosen sort
		// becomes visible.
		Iterator<String> iter = GameListMgr.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			Map<String, String> args = GameListMgr.getMapArgs(key);
  			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

  			try {
  				// The stored name is URL-encoded. If the UTF-8 decoding throws, the raw name is
  				// used instead.
  				map.put("text1", URLDecoder.decode(args.get("name"), "UTF-8"));
  			} catch (UnsupportedEncodingException e) {
  				map.put("text1", args.get("name"));
  			}

  			String url = "";
  			if (Common.splitToStringAry(args.get("url"), "//").length >= 2) {
  				url =
  					"<a" + " href=\"" + args.get("url") + "\">" +
  						Common.splitToStringAry(args.get("url"), "//")[0] + "//" +
  						Common.splitToStringAry(Common.splitToStringAry(args.get("url"), "//")[1], "/")[0] + "/" +
  					"</a>";
  			}

  			// text2 holds HTML anchor markup or an empty string, which the row adapter receives as
  			// it is.
  			map.put("text2", url);
  			// The full argument map and the key are passed along so the adapter can act on the
  			// entry behind each row.
  			map.put("mapArgs", args);
  			map.put("titleid", key);
  			data.add(map);
		}

		GameListAdapter adapter = new GameListAdapter(
			this,
			RR.getId("layout.game_list_row"),
			data
		);
		// "listview"に"adapter"をセット
		listview.setAdapter(adapter);
		listview.setScrollingCacheEnabled(false);
	}

    /**
     * マップの検査
     * マップのサイズが0になっている場合の復帰処理
     */
    private boolean checkList() {
    	boolean bRet = true;
    	// This check is repeated after restoreFromBkp, and the failure dialog appears only when
    	// both checks find the map empty.
    	if (GameListMgr.gameMapSize() <= 0) {
    		// バックアップから復帰
    		GameListMgr.restoreFromBkp();
    		if (GameListMgr.gameMapSize() <= 0) {
    			// 復帰できない場合失敗表示 & 終了
    			Common.getAlertDialogBuilder(this, Common.ALERT_TYPES.INFO)
    				.setCancelable(false)
    				.setTitle(getString(RR.getId("string.java_game_list_activity_40")))
    				.setMessage(getString(RR.getId("string.java_game_list_activity_50")) + "\n" +
    					getString(RR.getId("string.java_game_list_activity_60")))
    				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// If a web address is configured, the button opens it and finishes the
    						// activity; otherwise it ends the process.
    						if (Individual.openWebIfEmptyGame != null) {
    							Intent intent = new Intent(Intent.ACTION_VIEW,
    									Uri.parse(Individual.openWebIfEmptyGame));
    							startActivity(intent);
    							dialog.dismiss();
    							finish();
    						} else
    							GS.killProcess();
    					}
    				})
    				.create()
    				.show();
    			// The dialog shows asynchronously, so the method returns false before the user
    			// responds.
    			bRet = false;
    		}
    	}
    	return bRet;
    }

	/**
	 *  dispatchKeyEvent
	 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	TextMgr.addConsoleBufferSp(this, "dispatchKeyEvent():" + event.getAction() + ":" + event.getKeyCode());
    	if (event.getAction() == KeyEvent.ACTION_DOWN)
    		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: // "戻る"の処理
				// Back ends the whole process and consumes the event, so it never reaches super.
				GS.killProcess();
				return true;
			}
    	return super.dispatchKeyEvent(event);
    }

	@Override
	protected void onPause() {
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		TextMgr.addConsoleBufferSp(this, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		// Balances registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Desc : 削除中ダイアログの表示切替
	 * @param show
	 * @param context
	 */
	private void toggleDeleteNowDialog(boolean show, Context context) {
		if (show) {
			// The spinner is built only once and reused on later calls.
			if (dialogDeleteNow == null) {
				dialogDeleteNow = new ProgressDialog(this,
							RR.getId("style.Theme_AppCompat_Light_Dialog"));
				dialogDeleteNow.setMessage(getString(RR.getId("string.java_game_list_activity_70")));
				dialogDeleteNow.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogDeleteNow.setCancelable(false);
			}
			dialogDeleteNow.show();
		} else if (dialogDeleteNow != null && dialogDeleteNow.isShowing()) {
			dialogDeleteNow.dismiss();
		}
	}

	@Override
	public void showDeleteDialog() {
		// Routes through the receiver registered in onCreate instead of calling
		// toggleDeleteNowDialog directly.
		sendBroadcast(new Intent(DELETE_PROGRESS_SHOW_ACTION));
	}

	@Override
	public void hideDeleteDialog() {
		sendBroadcast(new Intent(DELETE_PROGRESS_HIDE_ACTION));
	}

	@Override
	public void restartActivity() {
		Intent intent = new Intent(this, GameListActivity.class);
		// With SINGLE_TOP, an instance already on top receives onNewIntent and then onResume,
		// which redraws the list, instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void releaseMemory() {
		// Only drops the references. The dialog is created again on its next show.
		listview = null;
		dialogDeleteNow = null;
	}

}
