/*
 * Works out how the app was launched (from the icon, another app, a browser link, the game list or
 * an initialize request), turns the launch Intent into the shared argument map in GS, settles the
 * storage directory, then runs the background InitTask. onCreate gathers device and package info,
 * moves common data from the old base directory and deletes a leftover update APK. onResume
 * registers the message receiver and calls onMagStart, which will not start a second InitTask
 * while one is still running. InitTask restores or rebuilds saved state, fetches the checksum on
 * its own thread with retries, and runs the common scenario, sending failures to
 * ErrorViewActivity. The "PLEASE WAIT" spinner from launchInitTask gives way to a progress-bar
 * dialog once InitTask publishes progress.
 */
package jp.quadavex.cmn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.activity.GameListActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.exception.ServerErrorException;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.GameListMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.mgr.StorageMgr;
import jp.quadavex.cmn.mgr.VerUpMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.SdStorageUtil;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * @see android.app.Activity
 */
public class MagMain extends Activity {

	//*** その他の変数 ***/
	/**
	 * ProgressDialog(ゲームロード用)
	 */
	private static ProgressDialog pdGameLoading;
	/** 初期化タスク */
	private static InitTask initTask;
	/** Intent(起動時のIntent保持用) */
	public static Intent intentFrom;
	/** テスト端末のphoneDigest */
	public static final String myPhone = "1ff1daa5bdb99572ac0f93e19d098c6b";
	/** ANDROID_ID */
	private static String androidId;

	/**
	 * <pre>
	 * アプリケーション共通タスク(初期化処理用AsyncTask)
	 * </pre>
	 */
	public static class InitTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Built on the UI thread by the first progress update. It stays null when saved state was
		 * read and no rebuild was needed, so each error path checks it before dismissing.
		 */
		private AlertDialog alertDialog = null;
		private ProgressBar progressBar = null;

		/**
		 * Runs on the worker thread in this order: GS.init, the test-device check, restore or
		 * rebuild of the scratch pad, the checksum thread, then the common scenario. Each
		 * exception type gets its own message. Every path ends in GS.stopApplication except the
		 * SAF branch on Lollipop and later.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// イニシャライズ
				GS.init();

				// テスト端末の判定
				MagMain.myPhone();

				// 前回終了時の状況を取得。あればメモリ内変数を上書き
				if (!StorageMgr.getInstance().readFromScrachPad()) {
					// 保存されていない場合は初期化(進捗ダイアログを表示)
					updateProgress(0);
					// チェックサムも初期化
					GS.checkSum = null;
					// Set only on the rebuild path: records on the current activity's Intent that
					// the title ini was replaced.
					GS.ma.getIntent().putExtra("status2", CD.EXTRA_STATUS_TITLE_INI_REPLACE);
					// Receives the task itself, whose public updateProgress posts to the UI
					// thread.
					StorageMgr.getInstance().initScrachPad(this);
					GS.titleIniSystemVar();
				}

				Graphicer.posXSetting();

				SlotMgr.seDirFileCountReset();

				(new Thread(new Runnable() {
					// Runs alongside execCommonScenario and is never joined, so the scenario does
					// not wait for the checksum.
					@Override
					public void run() {
						// 「GETCHECKSUM」
						int rtyCount = 3;// リトライ回数

						// rtyCount starts at 3 and the loop runs while it is at least 0, so up to
						// four attempts are made. The first three failures each sleep 60 seconds
						// (3→2→1→0). The fourth failure takes it to -1 and falls through to the
						// final decision.
						while (rtyCount >= 0) {
							try {
								GS.getCheckSum();
								break;
							} catch (Exception e) {
								rtyCount--;
								Common.ePrintStackTrace(e);
								if (rtyCount >= 0) {
									SystemClock.sleep(60 * 1000);
									continue;
								}
								// When retries run out, the failure is ignored only if forced
								// access is "FALSE" and this title's stored args already hold
								// "ccodeDate". Otherwise a network error is set and the
								// application stops.
								if (GS.argsForceAccess.equals("FALSE") &&
										GameListMgr.getMapArgs(GS.argsTitleDigetst).containsKey("ccodeDate")) {
									// do nothing.
								} else {
									ErrorViewActivity.setError("MAIN_RUN Network Error.\n"
											+ CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_10")) + "\n"
											+ CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_20")), null);
									GS.stopApplication(e);
									return;
								}
							}
						} // Retry
					}
				})).start();

				// 「共通シナリオ」の実行
				GS.execCommonScenario();

			} catch (ServerErrorException e) {
				// Closes the progress dialog, if one was shown, before the error view takes over.
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				Common.ePrintStackTrace(e);

				// The server's own message goes in as the detail. The initialize flag is set
				// before stopping.
				ErrorViewActivity.setError(CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_30")) + "\n"
						+ CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_40"))
						+ CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_50")), e.getMessage());
				GS.showFatalErrorView();
				GS.initializeFlgOn();
				GS.stopApplication(e);

			} catch (IOException e) {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				Common.ePrintStackTrace(e);
				String msg = CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_60"));
				// Applies to a FileNotFoundException on a non-empty sdcard setting that differs
				// from the primary external storage path. On Lollipop and later a SAF message is
				// broadcast instead of an error. On KitKat the base directory is added to the
				// message. Below KitKat no message is set but the app still stops.
				if (e instanceof FileNotFoundException
						&& !GS.mapArgs.get("sdcard").equals("")
						&& !GS.mapArgs.get("sdcard").equals(Environment.getExternalStorageDirectory().getPath())) {
					// 外部ストレージ(内部sdcard以外)のファイルアクセス失敗
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Returns without GS.stopApplication, leaving recovery to whoever handles
						// the broadcast message.
						MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_SAF);
						return null;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						msg += "\n"+ CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_70")) + "\n------\n"
								+ FileUtil.appBaseDirSd() + "\n------\n";

						ErrorViewActivity.setError(msg, e.toString());
						e = null;// ログ出力しないように
					}
				} else {
					ErrorViewActivity.setError(msg, e.toString());
				}
				GS.stopApplication(e);

			} catch (Exception e) {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				Common.ePrintStackTrace(e);

				// Catch-all: a generic tag with no detail, then stop.
				ErrorViewActivity.setError("MAIN_RUN", null);
				GS.stopApplication(e);
			}
			return null;
		}

		/**
		 * Updates the progress in the thread.
		 * @param value The value which should be set.
		 */
		public void updateProgress(int value) {
			// Lets code outside the task report progress; publishProgress delivers the value to
			// onProgressUpdate on the UI thread.
			publishProgress(new Integer[] { value });
		}

		/**
		 * @param progress 進捗
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Lazily creates the dialog, so progressBar is non-null by the time it is set.
			if (alertDialog == null) {
				showAlertDialog();
			}
			progressBar.setProgress(progress[0]);
		}

		/**
		 * @param params 未使用
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(final Void params) {
			// Clearing initTask lets onMagStart's guard allow a new run on a later resume.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			MagMain.initTask = null;
		}

		/**
		 * ダイアログを表示する。
		 */
		private void showAlertDialog() {
			// Replaces the spinner from launchInitTask with the progress bar; this relies on
			// pdGameLoading being set before execute().
			MagMain.pdGameLoading.dismiss();

			LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
			View view = inflater.inflate(RR.getId("layout.initialize"), null);
			progressBar = (ProgressBar) view.findViewById(RR.getId("id.InitializePb"));
			// Progress values are percentages in the range 0–100.
			progressBar.setMax(100);
			progressBar.setProgress(0);

			AlertDialog.Builder builder = Common.getAlertDialogBuilder(GS.ma);
			// Not cancelable, so the user cannot dismiss it while initialization is still writing
			// state.
			builder.setCancelable(false).setView(view);
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	//*** ライフサイクルメソッド ***/
	/**
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. GS.ma must be set before phoneSetting, which reads the package
		// manager through it. The base directory is reset to default after writeAndroid11 changes
		// it, and before the common-data check.
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GS.ma = this;

		// ANDROID_ID等の端末情報を取得
		phoneSetting();

		// Android11向け
		writeAndroid11();

		// デフォルトのディレクトリに戻す
		FileUtil.appBaseDirSdToDefault();

		// Only exceptions thrown after this point reach the custom handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		// 共通データが無ければ、旧ディレクトリからコピー
		if (!FileUtil.isExistAtSd(CD.DN_COMMON, CD.ROOT_TARGET_APP)) {
			// Migration: if common data is missing under the default base, the old default base is
			// checked in its place. If the data is found there, the directory is copied across. A
			// failed copy is logged and saved through saveState but does not stop startup.
			String newBaseSd = FileUtil.appBaseDirSd();
			// 一時的にデフォルトディレクトリをOLDにして処理
			FileUtil.appBaseDirSdToDefaultOld();
			if (FileUtil.isExistAtSd(CD.DN_COMMON, CD.ROOT_TARGET_APP)) {
				try {
					String oldBaseSd = FileUtil.appBaseDirSd();
					FileUtil.copyDirectory(
							new File(oldBaseSd + Digest.filePathDigest(CD.DN_COMMON)),
							new File(newBaseSd + Digest.filePathDigest(CD.DN_COMMON)), true);
				} catch (Exception e) {
					Common.ePrintStackTrace(e);
					MyUncaughtExceptionHandler.saveState(e);
				}
			}
			// デフォルトに戻す
			FileUtil.appBaseDirSdToDefault();
		}


		//***************************/
		// スクリーン環境設定
		//***************************/
		Common.keepMetrics();

		// user-agent
		GS.userAgentSet();

		// A leftover update APK is removed on each create; failures are only logged.
		try {
			// アプリ アップデート用APKがSDにあれば削除
			if (FileUtil.isExistAtSd(VerUpMgr.apkFn, CD.ROOT_TARGET_APP)) {
				FileUtil.deleteFileFromSd(VerUpMgr.apkFn, CD.ROOT_TARGET_APP);
			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}

		return;
	}

	/**
	 * <pre>
	 * アクティビティ離脱時のハンドラ登録解除処理
	 * </pre>
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so broadcast messages are handled only while
		// this activity is in the foreground.
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();

		// 受信(message)リスナ解除
		MessageBroadcastReceiver.getInstance().unregisterReceiverSet(this);
	}

	@Override
	protected void onStart() {
		// GS.ma is pointed back at this activity on each start and resume, because myPhone and
		// onMagStart read it.
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onStart()");

		super.onStart();

		myPhone();
	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");

		super.onResume();

		/**
		 * 【遷移】Activity1←→Activity2 の場合、ライフサイクルメソッド呼び出しの順番は
		 * Activity1.onPause()
		 * Activity2.onCreate()
		 * Activity2.onStart()
		 * Activity2.onResume()
		 * Activity1.onStop()
		 */

		MessageBroadcastReceiver.getInstance().registerReceiverSet(this);

		//***************************/
		// スタートアップセッティング
		//***************************/
		onMagStart();

		// Reset after onMagStart on every resume.
		TitleMenuActivity.bExternalAuthFinished = false;// 毎回リセット
	}

	/**
	 * 起動元に応じて引数を設定し、初期化タスクを起動する。
	 */
	private void onMagStart() {
		// Blocks a second InitTask while one is pending or running; a null or finished task lets
		// the launch go ahead.
		if (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED) {
			Common.putLogError(MagMain.this, "onMagStart()#initTask Now! That's why do nothing;");

		} else {
			// intentFrom keeps the launch Intent until it is used up. Once cleared, the next call
			// reads getIntent(), which onNewIntent updates with setIntent.
			if (intentFrom == null) {
				intentFrom = getIntent();
			}
			// ◆値取得
			String action = intentFrom.getAction();
			// Only the other-app and browser branches refill mapArgsLast.
			GS.mapArgsLast = null;

			// Initialize request: keeps the current mapArgs, points the base directory at that
			// game and sets the initialize flag.
			if (intentFrom.getExtras()!=null && intentFrom.getExtras().getString("status")!=null
					&& intentFrom.getExtras().getString("status").equals(CD.EXTRA_STATUS_INITIALIZE)) {
				TextMgr.addConsoleBufferSp(this, "onMagStart()#INITIALIZE");
				FileUtil.appBaseDirSdByGame(GS.mapArgs);
				GS.initializeFlgOn();

			} else if (intentFrom.getExtras()!=null && intentFrom.getExtras().getString("status")!=null
				&& intentFrom.getExtras().getString("status").equals(CD.EXTRA_START_FROM_GAME_LIST)) {
			// Game-list launch keeps mapArgs exactly as the list set them.
			TextMgr.addConsoleBufferSp(this, "onMagStart()#LAUNCH_FROM_GAME_LIST");
			GS.launchFrom = CD.LAUNCH_FROM_GAME_LIST;

			} else if (action!=null && action.equals(Intent.ACTION_MAIN)) {// 通常起動
				// Icon launch: clears the args and forwards to GameListActivity with CLEAR_TOP.
				// intentFrom is cleared and InitTask is not started.
				if (!intentFrom.hasCategory("jp.quadavex.FROM_OTHER_APP")) {
					TextMgr.addConsoleBufferSp(this, "onMagStart()#LAUNCH_FROM_ICON");
					GS.launchFrom = CD.LAUNCH_FROM_ICON;
					GS.mapArgs = new LinkedHashMap<String, String>();

					// アイコンクリック時に重複しない様、CLEAR_TOPを設定
					Intent intent = new Intent(this, GameListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					intentFrom = null;
					return;
				} else {
					TextMgr.addConsoleBufferSp(this, "onMagStart()#LAUNCH_FROM_OTHER_ACTIVITY");
					GS.launchFrom = CD.LAUNCH_FROM_OTHER_ACTIVITY;
					GS.mapArgs = new LinkedHashMap<String, String>();
					GS.mapArgsLast = new LinkedHashMap<String, String>();

					// Copies every extra into both maps. Bundle.getString gives null for
					// non-string values, so those keys map to null.
					Iterator<String> iterator = (intentFrom.getExtras() == null ? new Bundle() : intentFrom.getExtras()).keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						GS.mapArgs.put(key, intentFrom.getExtras().getString(key));
						GS.mapArgsLast.put(key, intentFrom.getExtras().getString(key));
					}
				}

			} else if (action!=null && action.equals(Intent.ACTION_VIEW)) {// ブラウザ等からの起動
				TextMgr.addConsoleBufferSp(this, "onMagStart()#LAUNCH_FROM_BROWSER");
				GS.launchFrom = CD.LAUNCH_FROM_BROWSER;
				GS.mapArgs = new LinkedHashMap<String, String>();
				GS.mapArgsLast = new LinkedHashMap<String, String>();

				try {
					// URLのクエリパラメータをkey-value型で保持
					Uri uri = intentFrom.getData();
					// Turns the link's query into the maps, e.g. "?titleid=a&v=2" gives titleid→a
					// and v→2; a repeated name keeps its first value. A missing URI, or an opaque
					// one, throws and lands in the catch below.
					Set<String> params = uri.getQueryParameterNames();
					for (String param : params) {
						GS.mapArgs.put(param, uri.getQueryParameter(param));
						GS.mapArgsLast.put(param, uri.getQueryParameter(param));
					}

				} catch (Exception e) {// NullPointerException等
					// The error text is whatever args were collected before the failure.
					GS.errMsgLaunch = GS.mapArgs.toString();
					showAlertDialog(CD.DIALOG_LAUNCH_INVALID);
					return;
				}

			} else {
				// Any other action closes the activity without starting.
				finish();
				return;
			}
			intentFrom = null;
			// argsSetting checks the args for consistency; when it fails, the dialog shows
			// GS.errMsgLaunch.
			if (!GS.argsSetting(action)) {// 不整合判定
				showAlertDialog(CD.DIALOG_LAUNCH_INVALID);
				return;
			}

			// アプリケーションのバージョン判定
			if (Integer.parseInt(GS.argsVersionCode) > GS.versionCode) {
				showAlertDialog(CD.DIALOG_INVALID_VERSION);
				return;
			}

			//***************************/
			// ディレクトリ初期設定
			//***************************/
			if (GS.mapArgs.get("sdcard")==null) {
				// With no sdcard argument, the storages are listed. With zero or one, an empty
				// sdcard value is stored and the game list is flushed. With two or more, the
				// selection dialog is shown and the launch continues from its Yes button.
				storageMap = SdStorageUtil.listStorage();
				if (storageMap==null || storageMap.size()<=1) {
					GS.mapArgs.put("sdcard", "");
					GameListMgr.flush(true);
					storageMap = null;

				} else if (storageMap!= null && storageMap.size() > 1) {
					// 選択ダイアログ表示
					if (storageMap.size() > 1) {
						showSdStorgeSelect();
						return;
					}
				}
			}

			//**********/
			// 言語設定(titleidに"/en-"を含めば英語)
			//**********/
			if (GS.ma.getPackageName().equals("jp.quadavex.base")) {
				// indexOf must be greater than 0, so "x/en-1" selects English while a titleid
				// starting with "/en-" stays Japanese. Applies only under the base package name.
				if (GS.mapArgs.get("titleid")!=null && GS.mapArgs.get("titleid").indexOf("/en-")>0) {
					Common.setLocale("en");
				} else {
					Common.setLocale("ja");
				}
			}

			launchInitTask();
		}
	}

	/**
	 * 「PLEASE WAIT」を表示し、InitTaskを起動する。
	 */
	private void launchInitTask() {
		// Called from onMagStart, the storage dialog's Yes button and onActivityResult. Storing
		// initTask lets onMagStart's guard see it.
		FileUtil.appBaseDirSdByGame(GS.mapArgs);
		// 「PLEASE WAIT」表示
		pdGameLoading = new ProgressDialog(this, RR.getId("style.Theme_IndeterminableProgressDialog"));
		pdGameLoading.setMessage(getString(RR.getId("string.loading")));
		pdGameLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdGameLoading.setCancelable(false);
		pdGameLoading.show();
		initTask = (InitTask) new InitTask().execute();
	}

	/**
	 * <pre>
	 *  SDカードへのアクセス権限が無い時に出す警告ポップアップ
	 * </pre>
	 * @param context	ダイアログを表示するContext
	 */
	public static void showSAFDialog(final Context context) {
		// Not cancelable. The positive button goes back to GameListActivity with SINGLE_TOP. The
		// neutral button opens the folder-tree picker with request code 1, which is handled by the
		// onActivityResult of the Activity passed in; context must be that Activity for the cast.
		Common.getAlertDialogBuilder(context, Common.ALERT_TYPES.ALERT).setCancelable(false).setTitle(context.getString(RR.getId("string.java_mag_main_80")))
			.setMessage(context.getString(RR.getId("string.java_mag_main_90"))+"\n"
						+context.getString(RR.getId("string.java_mag_main_100"))+"\n"
						+context.getString(RR.getId("string.java_mag_main_110"))+"\n"
						+context.getString(RR.getId("string.java_mag_main_120")))
			 .setPositiveButton(context.getString(RR.getId("string.java_mag_main_130")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (context != null) {
					final Intent intent = new Intent(context, GameListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				}
				return;
			}
			}).setNeutralButton(context.getString(RR.getId("string.java_mag_main_140")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// SAF機能へ誘導し、フォルダを選択させる
				final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				((Activity) context).startActivityForResult(intent, 1);
			}
		}).create().show();
	}

	/*
	 * DocumentFileの権限取得時
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles request code 1 from showSAFDialog. Whatever the result code or search outcome,
		// InitTask is launched again afterwards.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// 選択されたディレクトリのUriがdata.getData()で取得できる
					final Uri treeUri = data.getData();
					// treeUriからDocumentFileが取得できる
					DocumentFile pickedDir = DocumentFile.fromTreeUri(GS.ma, treeUri);
					// フォルダを探す
					boolean bCreateDir = false;
					// Drops the leading character and the trailing package name plus two
					// characters, then splits on "/". For example, assuming
					// "/storage/X/Android/data/pkg/", this gives [storage, X, Android, data].
					List<String> sdDirAry = Common.split(FileUtil.appBaseDirSd().substring(1, FileUtil.appBaseDirSd().length() - GS.ma.getPackageName().length() - 2), "/");
					int n = sdDirAry.size();
					// Finds the segment equal to the picked folder's name, then walks down one
					// segment at a time with findFile. Picking "X" matches i=1 and descends to
					// Android (i=2), then to data (i=3, the last). At that point the package
					// folder is created.
					for (int i=0; i<n; i++) {
						if (sdDirAry.get(i).equals(pickedDir.getName())) {
							if (i== n-1) {
								// Android/data/packageNameフォルダのCreateに成功したら、OK、とみなす
								pickedDir.createDirectory(GS.ma.getPackageName());
								// 作成できても参照できなければ削除
								if (!FileUtil.isExistAtSd("", CD.ROOT_TARGET_APP)) {
									// A created folder that cannot be reached through the normal
									// file path is deleted, leaving bCreateDir false so the
									// failure toast appears.
									pickedDir.findFile(GS.ma.getPackageName()).delete();
									break;
								}
								bCreateDir = true;
								MessageBroadcastReceiver.makeToast(GS.ma.getString(RR.getId("string.java_mag_main_150")) + "\n" + FileUtil.appBaseDirSd(), Toast.LENGTH_LONG);
								break;
							}
							pickedDir = pickedDir.findFile(sdDirAry.get(i + 1));
							// A missing intermediate folder ends the search.
							if (pickedDir == null) {
								break;
							}
						}
					}
					if (!bCreateDir) {
						MessageBroadcastReceiver.makeToast(CustomApplication.getStaticContext().getString(RR.getId("string.java_mag_main_160")), Toast.LENGTH_LONG);
					}
				} catch (Exception e) {
					Common.ePrintStackTrace(e);
				}
			}
			MagMain.this.launchInitTask();
		}
	}

	/**
	 * <pre>
	 * テスト端末の判定
	 * テスト端末で通信可能ならテスト実行モードにする
	 * </pre>
	 */
	private static void myPhone() {
		// Only under the base package name. Requires a non-null phoneDigest that matches the
		// constant, or an ANDROID_ID in the fixed list, or the test title id, and also a network
		// connection. Only then is bMyPhone set and debug execution turned on. Called on each
		// onStart and at the start of InitTask.
		if(!GS.ma.getPackageName().equals("jp.quadavex.base")) {
			return;
		}
		if (GS.phoneDigest != null && (GS.phoneDigest.equals(myPhone) || androidId.equals("37c615ae1d773de1")
				|| androidId.equals("c364db55791fe34a")
				|| androidId.equals("13481f5e39d234d5")
				|| androidId.equals("7a1ae90a0ff89197")
				|| androidId.equals("8a6739f453bbd3ba")
				|| androidId.equals("9d9191f9f4742dc4")
				|| androidId.equals("3d95c6fecf9d82b9")
				|| androidId.equals("36ad5ad622f30857")
				|| (GS.argsTitleId!=null && GS.argsTitleId.equals("test/A000000001"))
				)) {
			if (!Common.isConnected()) {
				return;
			}

			GS.bMyPhone = true;
			// テスト実行モードで起動する
			StepExecuter.execDebug(true);
		}
	}

	/**
	 * <pre>
	 * ANDROID_IDの取得
	 * デバイスの基本情報を設定
	 * </pre>
	 */
	@SuppressLint("MissingPermission")
	private void phoneSetting() {
		try {
			// The telephony fields stay null and appear as "null" in phoneInfo. phoneDigest is
			// derived from createTelephonyId(null) through Crypt. versionCode later feeds the
			// version check in onMagStart. Any failure shows the fatal error view with code 90001.
			androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			PackageInfo packageInfo;
			String getDeviceId 			= null;
			String getLine1Number 		= null;
			String getDeviceSoftwareVersion = null;
			String getSimSerialNumber 	= null;
			String getSubscriberId 		= null;
			GS.phoneDigest = Crypt.mD5Digest32Hex(GS.createTelephonyId(null));

			packageInfo = GS.ma.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			GS.phoneInfo = "ANDROID_ID : "+ androidId + "\ngetDeviceId : " + getDeviceId
						+ "\ngetLine1Number : " + getLine1Number
						+ "\ngetDeviceSoftwareVersion : " + getDeviceSoftwareVersion
						+ "\ngetSimSerialNumber : " + getSimSerialNumber
						+ "\ngetSubscriberId : " + getSubscriberId
						+ "\nversionName : " + packageInfo.versionName;
			GS.versionCode = packageInfo.versionCode;
			GS.versionName = packageInfo.versionName;

			GS.packageName = packageInfo.packageName;

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			ErrorViewActivity.setError("Application Fatal Error.\ncan not get PhoneId.", "90001");
			GS.showFatalErrorView();
			return;
		}
	}

	/**
	 * <pre>
	 * Android 11対策
	 * Android11用のディレクトリにマーカーファイル"Android11"を作成
	 * </pre>
	 */
	private void writeAndroid11() {
		// On API 30 and later, switches the base directory to the Android 11 location and writes
		// the marker there. onCreate resets the base to default right afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				FileUtil.appBaseDirSdToAndroid11();
				FileUtil.writeToSd("Android11".getBytes(), "Android11", CD.ROOT_TARGET_APP);
			} catch (Exception e1) {
				Common.ePrintStackTrace(e1);
			}
		}
	}

	/**
	 * @param intent Intent
	 * @see android.app.Activity#onNewIntent(Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes the next onMagStart pick up this Intent once intentFrom is null. A
		// PROCESS_KILL status closes the activity instead.
		TextMgr.addConsoleBufferSp(this, "onNewIntent() " + intent.toString());
		super.onNewIntent(intent);
		GS.ma = this;

		FileUtil.appBaseDirSdToDefault();

		setIntent(intent);
		if (intent.getExtras()!=null && intent.getExtras().getString("status")!=null
				&& intent.getExtras().getString("status").equals(CD.EXTRA_STATUS_PROCESS_KILL)) {
			finish();
			return;
		}
	}

	//*** コンフィグチェンジ ***/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TextMgr.addConsoleBufferSp(this, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	//*** ライフサイクルメソッド ***/
	@Override
	protected void onStop() {
		TextMgr.addConsoleBufferSp(this, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		super.onDestroy();
		// Dismisses the shared spinner so it does not outlive the activity. GS.ma is then cleared.
		if (pdGameLoading != null) {
			pdGameLoading.dismiss();
		}

		GS.ma = null;
	}

	/**
	 * 戻るボタンの押下は無視する。
	 * @param event KeyEvent
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		TextMgr.addConsoleBufferSp(this, "dispatchKeyEvent():" + event.getAction() + ":" + event.getKeyCode());

		// Only the back key's down event is consumed before super; its other events and all other
		// keys pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * @param id 110:起動引数エラー 115:バージョンアップ要求
	 */
	private void showAlertDialog(int id) {
		// LAUNCH_INVALID shows GS.errMsgLaunch with a Close button that finishes the activity.
		// INVALID_VERSION hands off to VerUpMgr. Other ids do nothing.
		switch (id) {
		case CD.DIALOG_LAUNCH_INVALID:
			AlertDialog.Builder builder = Common.getAlertDialogBuilder(GS.ma);
			builder.setCancelable(false).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(GS.errMsgLaunch)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MagMain.this.finish();
					return;
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;

		case CD.DIALOG_INVALID_VERSION:
			VerUpMgr.showAlertDialog3().show();
			break;

		default:
		}
	}

	/**
	 * Keys are storage paths and values are display names. A list index is mapped back through
	 * keySet().toArray(), which relies on keySet and values iterating in the same order.
	 */
	Map<String, String> storageMap;// StorageIdListArray, stogageNameListArray

	/** ストレージ選択ダイアログ(ラジオボタン) */
	private void showSdStorgeSelect() {
		// Picking an item opens a confirmation. Yes stores the path plus "/Android/data" (e.g.
		// "/storage/X" becomes "/storage/X/Android/data"), flushes the game list, sets the base
		// directory, launches InitTask and closes the list. No leaves the list open.
		Dialog dialog = Common.getAlertDialogBuilder(this, Common.ALERT_TYPES.ALERT)
			.setCancelable(true)
			.setTitle(GS.ma.getString(RR.getId("string.java_mag_main_170")))
			.setSingleChoiceItems(storageMap.values().toArray(new String[0]), -1, new Dialog.OnClickListener() {
		@Override
		public void onClick(final DialogInterface selectDialog, final int whichButton) {
			Common.getAlertDialogBuilder(MagMain.this).setCancelable(true).setMessage(
					MagMain.this.storageMap.keySet().toArray()[whichButton] + "/\n"
					+ GS.ma.getString(RR.getId("string.java_mag_main_180")))
					.setPositiveButton("Yes", new Dialog.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// ゲームデータディレクトリの選択
					String storage = (String) MagMain.this.storageMap.keySet().toArray()[whichButton];
					// 選択されたストレージの"/Android/data"を使う
					storage += File.separator + "Android" + File.separator + "data";
					GS.mapArgs.put("sdcard", storage);
					// ゲーム一覧にフラッシュ(再書き込み)
					GameListMgr.flush(true);
					// ゲームデータディレクトリの設定
					FileUtil.appBaseDirSdByGame(GS.mapArgs);
					launchInitTask();
					selectDialog.dismiss();
					return;
				}})
				.setNeutralButton("No", null)
				.create()
				.show();
			return;
		}})
		.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// After a Yes, sdcard is set and nothing happens. Closing without a choice removes
			// this title from the game map and kills the process.
			if (GS.mapArgs.get("sdcard")==null || GS.mapArgs.get("sdcard").equals("")) {
				// ストレージ未選択のまま閉じられたら終了
				GameListMgr.getInstance().getGameMap().remove(GS.argsTitleDigetst);
				GS.killProcess();
				return;
			}
		}
		});
		dialog.show();
	}
}
