package jp.quadavex.cmn.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.BatchDownlaod;
import jp.quadavex.cmn.mgr.DataClearMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.VerUpMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.worker.Slot;

/**
 * 各スレッドやクラスからのメッセージを受けてUIスレッドで動作します。
 */
public class MessageBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Key of the int extra that carries the message code; onReceive reads it with a default of -1.
	 */
	public static final String MESSAGE = "MESSAGE_EXTRA";
	/**
	 * Action used both by sendMessage and by the filter in registerReceiverSet; the two must match
	 * or nothing is delivered.
	 */
	public static final String MESSAGE_INTENT = "MESSAGE_INTENT";

	private static MessageBroadcastReceiver instance = null;

	private GameMainInterface gameMainInterface;

	private Context receiverContext;

	public static Toast toast;
	private static String msgForToast;
	private static int typeForToast;

	public static void makeToast(String msg)
	{
		makeToast(msg, Toast.LENGTH_SHORT);
	}
	/**
	 * Text and duration are kept in statics and read later on the UI thread, so a second call
	 * before delivery replaces the first text.
	 */
	public static void makeToast(String msg, int type)
	{
		msgForToast = msg;
		typeForToast = type;
		// トースト表示はUIスレッド側で行う
		sendMessage(29);
	}

	/**
	 * メッセージを受け取るためのブロードキャスト
	 * @param app
	 */
	public void registerReceiverSet(Activity app)
	{
		// レシーバーにアクションを登録
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(MESSAGE_INTENT);
		// Kept so onReceive can give handlers this Activity instead of the context passed in by
		// the broadcast manager.
		receiverContext = app;
		// One registration at a time: the Activity that registered last receives the messages.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
		LocalBroadcastManager.getInstance(app).registerReceiver(this, intentFilter);
	}

	public void unregisterReceiverSet(Activity app)
	{
		// Only the Activity that registered last unregisters, so a registration made later by
		// another Activity is kept.
		if(receiverContext == app){
			LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
			receiverContext = null;
		}
	}

	/**
	 * Hides and empties the toast instead of discarding it, so case 29 can reuse the same object.
	 */
	public static void toastCancel()
	{
		if(toast != null){
			toast.getView().setVisibility(View.GONE);
			toast.setText("");
		}
	}

	public MessageBroadcastReceiver()
	{
		super();
	}

	public GameMainInterface getGameMainInterface()
	{
		// Picked up lazily, and only when GS.ma is a GameMainActivity; otherwise the field stays
		// as set by setGameMainInterface.
		if(gameMainInterface == null && GS.ma instanceof GameMainActivity){
			gameMainInterface = (GameMainInterface) GS.ma;
		}

		return gameMainInterface;
	}
	/**
	 * ブロードキャストのレシーバー
	 */
    @Override
    public void onReceive(Context context, Intent intent)
    {
		// The registered Activity is preferred over the context handed in by the broadcast.
		if(receiverContext != null){
			context = receiverContext;
		}

		try {
	    	// A missing extra yields -1, which matches no case, so nothing happens.
	    	int message = intent.getIntExtra(MESSAGE, -1);
			switch (message) {
				case 27:
					DebugMgr.showCheckFile();
					break;
				case 28:
					DebugMgr.showCheckCgList();
					break;
				case 108:
					gameMainInterface.showWarningDialog();
					break;
				case 29:
					try
					{
						// The toast is created once with the application context and reused after
						// that.
						if(toast == null)
						{
							toast = Toast.makeText(CustomApplication.getStaticContext(), msgForToast, typeForToast);
						}
						else
						{
							toast.setText(msgForToast);
							toast.setDuration(typeForToast);
							// The view is made visible again because toastCancel hides it.
							toast.getView().setVisibility(View.VISIBLE);
						}
						toast.show();
					}
					catch(Exception e)
					{
						Common.ePrintStackTrace(e);
					}
					break;
				case 17:
					gameMainInterface.nowLoadingUpdate();
					break;
				case 20:
					DataClearMgr.updateDeleteDialog();
					break;
				case 21:
					DataClearMgr.dismissDeleteDialog();
					break;
				case 19:
					DataClearMgr.showDeleteDialog(context);
					break;
				case 18:
					VerUpMgr.showAlertDialog();
					break;
				case 2:
					gameMainInterface.setListViewVisibility(View.GONE);
					break;
				case 101:
					gameMainInterface.showContinueDialog();
					break;
				case 3:
					gameMainInterface.nowLoadingOn();
					break;
				case 4:
					gameMainInterface.nowLoadingOff();
					break;
				case 16:
					gameMainInterface.oom();
					break;
				case 23:
					DebugMgr.showDialogReturnTitleOnBControlStep(context);
					break;
				case 25:
					SoundMgr.startVideoExec();
					break;
				case 14:
					SoundMgr.finishVideoExec();
					break;
				case 22:
					SoundMgr.finishVideoGlviewComeonExec();
					break;
				case 13:
					gameMainInterface.playVideo();
					break;
				case 12:
					gameMainInterface.showAutoSkip();
					break;
				case 8:
					TitleMenuActivity.editShopInfo(context);
					break;
				case 7:
					DownloadUtil.showAlertDialog();
					break;
				case 11:
					FileUtil.showAlertDialog(context);
					break;
				case 15:
					gameMainInterface.setMarginToSurface();
					break;
				case 24:
					MagMain.showSAFDialog(context);
					break;
				case 26:
					getInstance().getGameMainInterface().showSwipeHelp();
					break;
				case 1:
					SelectMgr.appear();
					break;
				case 102:
				// Both codes share one handler, which receives the code to tell them apart.
				case 104:
					SaveLoadMgr.showSaveLoadList(message);
					break;
				case 106:
					BatchDownlaod.statusChange();
					break;
				case 120:
					BatchDownlaod.showAlertDialogDownloadError();
					break;
				case 112:
					TextMgr.showTextHistory(context);
					break;
				case 121:
					Slot.showSdReadErrorDialog(context);
					break;
			}
		}
		catch(Exception e)
		{
			// Any exception from a handler is logged and swallowed so the receiver always returns
			// normally.
			Common.ePrintStackTrace(e);
		}
	}

    public static void sendMessage(int message)
    {
    	// LocalBroadcastManager is one instance per process, so the application context reaches
    	// the same receivers as an Activity would.
    	sendMessage(message, CustomApplication.getStaticContext());
    }
	public static void sendMessage(int message, Context context)
	{
		// Intent作成
		Intent intent = new Intent(MessageBroadcastReceiver.MESSAGE_INTENT);
		// Extra設定
		intent.putExtra(MESSAGE, message);
		// Broadcast送信(Intent送信)
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static MessageBroadcastReceiver getInstance()
	{
		if(instance == null){
			instance = new MessageBroadcastReceiver();
		}

		return instance;
	}

	public void setGameMainInterface(GameMainInterface gameMainInterface)
	{
		this.gameMainInterface = gameMainInterface;
	}
}
