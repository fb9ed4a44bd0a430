/*
 * Carries integer message codes from any thread to the main thread through LocalBroadcastManager.
 * sendMessage wraps a code in an Intent with action MESSAGE_INTENT, and onReceive switches on that
 * code to call the matching manager or GameMainInterface method. The receiver is tied to one
 * Activity at a time, and that Activity's context replaces the delivered one. Toast text and
 * duration are handed over in static fields filled before the broadcast is sent. getInstance keeps
 * one shared instance.
 */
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
	 * Key of the int extra that holds the message code; onReceive reads it with a default of -1.
	 */
	public static final String MESSAGE = "MESSAGE_EXTRA";
	public static final String MESSAGE_INTENT = "MESSAGE_INTENT";

	/**
	 * Created on the first getInstance call and returned from then on.
	 */
	private static MessageBroadcastReceiver instance = null;

	/**
	 * Filled by setGameMainInterface, or lazily by getGameMainInterface when GS.ma is a
	 * GameMainActivity.
	 */
	private GameMainInterface gameMainInterface;

	/**
	 * Activity from the latest registerReceiverSet call, or null once it has unregistered.
	 */
	private Context receiverContext;

	/**
	 * Toast shared by every makeToast call, so a new message replaces the one on screen instead of
	 * stacking another toast.
	 */
	public static Toast toast;
	/**
	 * Hand-off to onReceive: the message reads these fields on arrival, so if two makeToast calls
	 * run before delivery, the later text and duration are shown.
	 */
	private static String msgForToast;
	private static int typeForToast;

	public static void makeToast(String msg)
	{
		makeToast(msg, Toast.LENGTH_SHORT);
	}
	public static void makeToast(String msg, int type)
	{
		msgForToast = msg;
		typeForToast = type;
		// トースト表示はUIスレッド側で行う
		sendMessage(CD.MESSAGE_MAKE_TOAST);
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
		// Stored before registering so that a message delivered right after registration already
		// sees this Activity.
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
	 * Hides and empties the toast instead of discarding it, so the toast message can reuse the same object.
	 */
	public static void toastCancel()
	{
		if(toast != null){
			// The view is hidden here and made visible again in the toast case of onReceive, so
			// the same object can be shown again.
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
		// When GS.ma is not a GameMainActivity, this returns null and the lookup is tried again on
		// the next call.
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
		// Cases that take a context get the registered Activity rather than the context the
		// broadcast came with; with no Activity registered, the delivered context is passed
		// through.
		if(receiverContext != null){
			context = receiverContext;
		}

		try {
	    	int message = intent.getIntExtra(MESSAGE, -1);
			// Codes with no case do nothing. Cases that call gameMainInterface read the field
			// directly, so it must be set beforehand; otherwise the call throws and the outer
			// catch logs it.
			switch (message) {
				case CD.MESSAGE_DEBUG_DIALOG_CHECK_FILE:
					DebugMgr.showCheckFile();
					break;
				case CD.MESSAGE_DEBUG_DIALOG_CHECK_CGLIST:
					DebugMgr.showCheckCgList();
					break;
				case CD.DIALOG_WARNNING:
					gameMainInterface.showWarningDialog();
					break;
				case CD.MESSAGE_MAKE_TOAST:
					try
					{
						if(toast == null)
						{
							// The first toast is built with the application context; later
							// messages reuse it and only reset its text, duration and visibility.
							toast = Toast.makeText(CustomApplication.getStaticContext(), msgForToast, typeForToast);
						}
						else
						{
							toast.setText(msgForToast);
							toast.setDuration(typeForToast);
							// Undoes the View.GONE set by toastCancel.
							toast.getView().setVisibility(View.VISIBLE);
						}
						toast.show();
					}
					catch(Exception e)
					{
						Common.ePrintStackTrace(e);
					}
					break;
				case CD.MESSAGE_NOW_LOADING_UPDATE:
					gameMainInterface.nowLoadingUpdate();
					break;
				case CD.MESSAGE_DIALOG_DELETE_FILE_UPDATE:
					DataClearMgr.updateDeleteDialog();
					break;
				case CD.MESSAGE_DIALOG_DELETE_FILES_FINISH:
					DataClearMgr.dismissDeleteDialog();
					break;
				case CD.MESSAGE_DIALOG_DELETE_FILES_START:
					DataClearMgr.showDeleteDialog(context);
					break;
				case CD.MESSAGE_DIALOG_VERUP_FAILURE:
					VerUpMgr.showAlertDialog();
					break;
				case CD.MESSAGE_SELECT_LISTVIEW_OFF:
					gameMainInterface.setListViewVisibility(View.GONE);
					break;
				case CD.DIALOG_CONTINUE:
					gameMainInterface.showContinueDialog();
					break;
				case CD.MESSAGE_NOW_LOADING_ON:
					gameMainInterface.nowLoadingOn();
					break;
				case CD.MESSAGE_NOW_LOADING_OFF:
					gameMainInterface.nowLoadingOff();
					break;
				case CD.MESSAGE_DIALOG_OOM_OCCURED:
					gameMainInterface.oom();
					break;
				case CD.MESSAGE_DIALOG_RETURNTITLE_ONDEBUG:
					DebugMgr.showDialogReturnTitleOnBControlStep(context);
					break;
				case CD.MESSAGE_START_VIDEO:
					SoundMgr.startVideoExec();
					break;
				case CD.MESSAGE_FINISH_VIDEO:
					SoundMgr.finishVideoExec();
					break;
				case CD.MESSAGE_FINISH_VIDEO_GLVIEW_COMEON:
					SoundMgr.finishVideoGlviewComeonExec();
					break;
				case CD.MESSAGE_PLAY_VIDEO:
					gameMainInterface.playVideo();
					break;
				case CD.MESSAGE_AUTO_SKIP:
					gameMainInterface.showAutoSkip();
					break;
				case CD.MESSAGE_SHOP_INFO:
					TitleMenuActivity.editShopInfo(context);
					break;
				case CD.MESSAGE_DIALOG_NETWORK_ANAVAILABLE:
					DownloadUtil.showAlertDialog();
					break;
				case CD.MESSAGE_DIALOG_NO_SPACE_LEFT_ON_DEVICE:
					FileUtil.showAlertDialog(context);
					break;
				case CD.MESSAGE_MARGIN_SET_TO_SURFACE:
					gameMainInterface.setMarginToSurface();
					break;
				case CD.MESSAGE_DIALOG_SAF:
					MagMain.showSAFDialog(context);
					break;
				case CD.MESSAGE_SWIPE_HELP_ON:
					// Goes through the singleton's getter, so the interface is looked up from
					// GS.ma if it has not been set yet.
					getInstance().getGameMainInterface().showSwipeHelp();
					break;
				case CD.MESSAGE_SELECT_LISTVIEW_ON:
					SelectMgr.appear();
					break;
				case CD.DIALOG_SAVE_LIST:
				case CD.DIALOG_LOAD_LIST:
					// Both list codes share one call, and the code is passed on so the callee can
					// tell save from load.
					SaveLoadMgr.showSaveLoadList(message);
					break;
				case CD.DIALOG_BATCH_DOWNLOAD:
					BatchDownlaod.statusChange();
					break;
				case CD.DIALOG_BATCH_DOWNLOAD_ERROR:
					BatchDownlaod.showAlertDialogDownloadError();
					break;
				case CD.DIALOG_TEXT_HISTORY:
					TextMgr.showTextHistory(context);
					break;
				case CD.DIALOG_SD_READ_ERROR:
					Slot.showSdReadErrorDialog(context);
					break;
			}
		}
		catch(Exception e)
		{
			// Any exception from a handler is only logged, and the receiver stays registered for
			// later messages.
			Common.ePrintStackTrace(e);
		}
	}

    public static void sendMessage(int message)
    {
    	// Uses the application context, so it can be called without an Activity at hand.
    	sendMessage(message, CustomApplication.getStaticContext());
    }
	/**
	 * Only receivers registered through LocalBroadcastManager in this process, with a filter for
	 * MESSAGE_INTENT, receive the broadcast.
	 */
	public static void sendMessage(int message, Context context)
	{
		// Intent作成
		Intent intent = new Intent(MessageBroadcastReceiver.MESSAGE_INTENT);
		// Extra設定
		intent.putExtra(MESSAGE, message);
		// Broadcast送信(Intent送信)
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Shared instance; a receiver made with the public constructor is a separate object.
	 */
	public static MessageBroadcastReceiver getInstance()
	{
		if(instance == null){
			instance = new MessageBroadcastReceiver();
		}

		return instance;
	}

	/**
	 * Overrides any interface found earlier through GS.ma.
	 */
	public void setGameMainInterface(GameMainInterface gameMainInterface)
	{
		this.gameMainInterface = gameMainInterface;
	}
}
