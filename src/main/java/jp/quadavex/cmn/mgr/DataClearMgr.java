/*
 * Shows the data-clear dialog and runs the chosen deletions on a background thread. apper resets
 * five static flags and binds each checkbox to one of them. The execute button dismisses the
 * dialog and starts a thread running deleteExec, which acts on the flags in a fixed order: save
 * data, sound folders, image folders, scenario files, then an optional restart into
 * initialization. Folder deletions send start and finish broadcast messages, and updateProgress
 * sends an update message for every fifth file. The progress dialog itself is shown, updated and
 * dismissed through its own static methods.
 */
package jp.quadavex.cmn.mgr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.worker.StepExecuter;

public class DataClearMgr {

	/**
	 * updateDeleteDialog appends the current file name to this text on a new line.
	 */
	private static final String DELETE_MESSAGE = "Deleting...";
	/** セーブデータ削除フラグ */
	private static boolean bSaveDataDelete;
	/** サウンド使用ファイル削除フラグ */
	private static boolean bSoundDelete;
	/** 画像使用ファイル削除フラグ */
	private static boolean bImageDelete;
	/** シナリオ使用ファイル削除フラグ */
	private static boolean bScenarioDelete;
	/** 初期化を行うかどうか */
	private static boolean bInitialDelete;
	/** シナリオ削除チェックボックス */
	private static CheckBox cbScenarioDelete;
	
	/**
	 * データ消去ダイアログ表示
	 */
	public static void apper(final Context context) {
		// The flags are reset on every showing so that a previous dialog's choices never carry
		// over; each checkbox and its flag both start unchecked.
		final LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
		final View view = inflater.inflate(RR.getId("layout.data_clear"), null);
		
		bSaveDataDelete = false;
		bSoundDelete = false;
		bImageDelete = false;
		bScenarioDelete = false;
		bInitialDelete = false;

		// Each listener writes only its own flag, which deleteExec reads later on the worker
		// thread.
		final CheckBox cbSaveDataDelete = (CheckBox)view.findViewById(RR.getId("id.DcSaveDataCb"));;
		cbSaveDataDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bSaveDataDelete = isChecked;
			}
		});
		cbSaveDataDelete.setChecked(false);
		
		final CheckBox cbSoundDelete = (CheckBox)view.findViewById(RR.getId("id.DcSoundCb"));;
		cbSoundDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bSoundDelete = isChecked;
			}
		});
		cbSoundDelete.setChecked(false);
		
		final CheckBox cbImageDelete = (CheckBox)view.findViewById(RR.getId("id.DcImageCb"));;
		cbImageDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bImageDelete = isChecked;
			}
		});
		cbImageDelete.setChecked(false);
		
		cbScenarioDelete = (CheckBox)view.findViewById(RR.getId("id.DcScenarioCb"));;
		cbScenarioDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bScenarioDelete = isChecked;
			}
		});
		cbScenarioDelete.setChecked(false);
		
		final CheckBox cbInitialDelete = (CheckBox)view.findViewById(RR.getId("id.DcInitialCb"));;
		cbInitialDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bInitialDelete = isChecked;
			}
		});
		cbInitialDelete.setChecked(false);
		
		// The dismiss listener restarts the StepExecuter timer only when the current activity is
		// the game screen; it fires for both the close and the execute path, before any deletion
		// has finished.
		final Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogDataClear"));
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// ダイアログ非表示時
				if (GS.ma instanceof GameMainActivity) {
					StepExecuter.startTimer();
				}
			}
		});
		
		// 閉じるボタン
		final View ivClose = view.findViewById(RR.getId("id.DcCloseIv"));
		ivClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ボタンの振動
				Common.vibration();
				
				dialog.dismiss();
			}
		});
		
		// 実行ボタン
		final Button btnExec = (Button)view.findViewById(RR.getId("id.DcExecBtn"));
		// Deletion runs on a new thread so file I/O stays off the UI thread; the flags are read
		// there, after the listeners have set them.
		btnExec.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// ボタンの振動
				Common.vibration();
				
				// ダイアログを閉じる
				dialog.dismiss();
				
				// 処理スレッド開始
				new Thread(new Runnable(){
					@Override
					public void run(){
						deleteExec();
					}
				}).start();
			}
			
		});

		dialog.show();
	}
	
	
	
	
	
	/** 現在削除処理中のファイル名 */
	public static String deleteFileNow = "";
	/** 現在処理中のファイル数 */
	private static int progressCount;
	/** 処理ダイアログ */
	private static ProgressDialog dialogDeleteNow;

	/**
	 * ファイル削除
	 * 
	 * @param target
	 *            削除するフォルダ名
	 */
	public static void deleteFilesFromSd(String target) throws Exception {
		// The finish message is sent in finally, so a failed deletion still ends the progress
		// state before the exception propagates to deleteExec.
		try {
			deleteFileNow = "";
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILES_START);
			FileUtil.deleteFilesFromSd(target);
		} finally {
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILES_FINISH);
		}
	}

	/**
	 * ディレクトリ削除
	 * 
	 * @param target
	 *            削除するディレクトリ名
	 */
	public static void deleteDirFromSd(String target) throws Exception {
		// Same bracketing as deleteFilesFromSd, but removes the directory itself.
		try {
			deleteFileNow = "";
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILES_START);
			FileUtil.deleteDirFromSd(target);
		} finally {
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILES_FINISH);
		}
	}

	/** ダイアログ表示 */
	public static void showDeleteDialog(Context context) {
		// The dialog is built lazily and reused until dismissDeleteDialog nulls it; it is not
		// cancelable, so back cannot close it mid-deletion.
		if (dialogDeleteNow == null) {
			dialogDeleteNow = new ProgressDialog(context, RR.getId("style.Theme_AppCompat_Light_Dialog"));
			dialogDeleteNow.setMessage(DELETE_MESSAGE);
			dialogDeleteNow.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialogDeleteNow.setCancelable(false);
		}
		dialogDeleteNow.show();
	}

	/** ダイアログアップデート */
	public static void updateDeleteDialog() {
		// Does nothing when no progress dialog exists.
		if (dialogDeleteNow != null) {
			dialogDeleteNow.setMessage(DELETE_MESSAGE + "\n" + deleteFileNow);
		}
	}

	/** ダイアログ非表示 */
	public static void dismissDeleteDialog() {
		if (dialogDeleteNow != null) {
			// Nulling the field makes the next show build a fresh dialog with whatever context it
			// is given.
			dialogDeleteNow.dismiss();
			dialogDeleteNow = null;
		}
	}

	/** ダイアログに表示するファイル名をアップデートする */
	public static void updateProgress(String fn) {
		// Post-increment samples the 1st, 6th, 11th file and so on; progressCount is never reset
		// here, so the sampling carries across deletions.
		if (progressCount++ % 5 == 0) {
			deleteFileNow = fn;
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILE_UPDATE);
		}
	}





	
	
	
	
	
	// 実行
	private static void deleteExec(){
		// Any exception stops the remaining steps; it is logged rather than rethrown.
		try{
			// セーブデータを消去する
			if (bSaveDataDelete){
				SaveLoadMgr.clearSavedata();
			}
			// サウンドファイルを消去する
			if (bSoundDelete) {
				deleteFilesFromSd(CD.PARTS_TYPE_BGM + File.separator);
				deleteFilesFromSd(CD.PARTS_TYPE_SE + File.separator);
			}
			if (bImageDelete) {
				deleteFilesFromSd(CD.PARTS_TYPE_BG_IMAGE + File.separator);
				deleteFilesFromSd(CD.PARTS_TYPE_FG_IMAGE + File.separator);
				deleteFilesFromSd(CD.PARTS_TYPE_RULE + File.separator);
			}
			// When either sound or image parts are removed, the slot map is cleared and the
			// batch-download next-part counter and total size are set back to "0".
			if (bSoundDelete || bImageDelete) {
				// どちらかが対象の場合(OR)
				SlotMgr.clearMap();
				PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_PARTS, "0", false);
				PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE, "0", true);
			}
			// Scenario removal clears the same map, resets the next-scenario counter and total
			// size, deletes the SDF folder contents, and then deletes the SD file itself.
			if (bScenarioDelete) {
				SlotMgr.clearMap();
				PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_NEXT_STOTAR, "0", false);
				PersistentMgr.putEtc(CD.ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE, "0", true);
				deleteFilesFromSd(CD.DN_SDF);
				FileUtil.deleteFileFromSd(CD.SDFILE_NAME);
			}
			// Restarts MagMain, clearing activities above it and keeping the task out of recents,
			// with extras that request initialization and the title replacement.
			if (bInitialDelete) {
				final Intent intent = new Intent(GS.ma, MagMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("status", CD.EXTRA_STATUS_INITIALIZE);
				intent.putExtra("status2", CD.EXTRA_STATUS_TITLE_INI_REPLACE);
				GS.ma.startActivity(intent);
			}
		}catch(Exception e){ Common.ePrintStackTrace(e);
		}finally{
			// One more finish message covers runs that deleted no folders, such as save data only,
			// whenever a progress dialog object exists.
			if (dialogDeleteNow != null) {
				MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_DELETE_FILES_FINISH);
			}
		}
	}
}
