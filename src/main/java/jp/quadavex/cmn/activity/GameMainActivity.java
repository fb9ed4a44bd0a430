/*
 * Runs the game engine's main screen. It builds a layout that holds a GL view, a SurfaceView, a
 * video view, a selection list, a loading indicator and an auto/skip label, and centres the canvas
 * with equal margins. Touches and gestures go to GameMainTouch, but most of them only while no
 * selection links are pending. Each onResume starts a thread that runs gameStart, which loads,
 * starts fresh, redraws or restarts according to startMode and startFrom. onPause and
 * onSaveInstanceState stop the step timer, wait for it and save. restartGameMain marks bReload and
 * finishes the activity, and onDestroy and a later onCreate both act on that flag.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.DebugView;
import jp.quadavex.cmn.graphic.GameMainRender;
import jp.quadavex.cmn.graphic.GameMainSurfaceHolder;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.HelpMgr;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SelectMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.saveload.SaveData;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.Base64;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.GameMainInterface;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.GameMainTouch;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * Much of the state is static so that worker classes and the static helpers (restartGameMain,
 * rotateMonitor, showWarnning) can reach it without an instance; GS.ma is pointed at the current
 * instance in onCreate and again in onResume.
 */
public class GameMainActivity extends Activity implements GameMainInterface {
	// エンジンメイン画面のレイアウトアライメント
	public SurfaceView sView;
	/**
	 * Static and rebound by every createLayout call; it renders with GameMainRender in
	 * RENDERMODE_WHEN_DIRTY, so a frame is drawn only when a render is requested, and
	 * onPause/onResume pause and resume its GL thread.
	 */
	public static GLSurfaceView glView;
	/**
	 * Starts GONE, is handed to SoundMgr in createLayout, and is resized to the canvas size in
	 * playVideo before playback.
	 */
	public VideoView videoView;
	/**
	 * Holds the choice entries; a tap or a long tap selects an entry, depending on
	 * SettingMgr.isSelectLongTap().
	 */
	public ListView selectListView;
	/**
	 * Rebuilt by each createLayout call: a 50 ms fade-in combined with a 100 ms slide down from
	 * one item-height above, with each child delayed by half an animation.
	 */
	public static LayoutAnimationController controller;
	// ローディング
	public ProgressBar pbLoading;
	// 自動送り、スキップメッセージ表示部分
	private TextView autoSkipTv;
	// ローディングTV
	public TextView pbLoadingTv;
	/**
	 * Taken from the intent extra "startFrom", or "" when it is absent; it keeps its value until
	 * onDestroy. When it equals CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC, back-key handling, the
	 * options menu, saving in onSaveInstanceState and the OOM flow are all skipped.
	 */
	public static String startFrom = "";
	/**
	 * Taken from the intent extra "startMode", and cleared at the end of gameStart, so a later
	 * resume without a new intent takes the restore branch.
	 */
	public static String startMode = "";
	/**
	 * Created in onCreate after createLayout; the frame layout's touch listener feeds it every
	 * event, whether or not touches are currently allowed.
	 */
	private GestureDetector gestureDetector;
	// ヘルプ
	private static final String HELP_PREF_KEY = "PK_HELP";
	/**
	 * threadGameStart is replaced with a new thread on each onResume; threadGameWait is only read
	 * here, through isThreadGameWaitRun.
	 */
	public static Thread threadGameStart, threadGameWait;
	// 表示中か否か
	private static int visibility = View.INVISIBLE;
	/**
	 * Set by restartGameMain and cleared in onResume. While it is true, onDestroy calls
	 * SaveLoadMgr.loadActiveyStart and onCreate applies screenOrientation instead of
	 * GS.orientationFix.
	 */
	public static boolean bReload = false;
	// 画面縦横のフラグ
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	// ホームボタンを押しました。
	private static boolean bClickHomeButton = false;
	// warning
	private static int showWarnningCount = 0;
	// warning
	private static String warnningMsg;
	/**
	 * Remembers the last chosen menu item so that onOptionsMenuClosed can decide whether to
	 * restart the timer; it is reset to OPTION_MENU_ITEM_NONE after every close.
	 */
	private int clickMenuItemId = CD.OPTION_MENU_ITEM_NONE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// GS.ma and the receiver registration are set before super.onCreate, so static helpers and
		// broadcast messages can reach this instance from the start.
		GS.ma = this;

		// MessageBroadcastReceiverに登録
		MessageBroadcastReceiver.getInstance().registerReceiverSet(this);
		MessageBroadcastReceiver.getInstance().setGameMainInterface(this);
		// Stays false until marginSetToSurface finds zero margins.
		GameMainSurfaceHolder.bSurfaceReady = false;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);
		// 音量をメディアボリュームに合わせる
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// コールバックオブジェクトの登録
		StepExecuter.setGameMain(this);
		// スクリーンが消えないように
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Intent extras are read before the orientation choice and the layout build, both of which
		// depend on the start state.
		startFromSetting(this.getIntent());
		if (!bReload) {
			GS.orientationFix();
		} else {
			setRequestedOrientation(screenOrientation);
		}
		// createLayout
		createLayout();
		// Double tap, down and single tap reach GameMainTouch only while isTouchOK holds, but
		// fling is always forwarded; each callback returns the SimpleOnGestureListener default.
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (isTouchOK()) {
							GameMainTouch.onDoubleTap(e);
						}
						return super.onDoubleTap(e);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Unlike the other gestures, fling is not gated by isTouchOK, so it is
						// forwarded even while choices are shown.
						GameMainTouch.onFling(e1, e2, velocityX, velocityY);
						return super.onFling(e1, e2, velocityX, velocityY);
					}

					@Override
					public boolean onDown(MotionEvent e) {
						if (isTouchOK()) {
							GameMainTouch.onDown(e);
						}
						return super.onDown(e);
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if (isTouchOK()) {
							GameMainTouch.onSingleTapUp(e);
						}
						return super.onSingleTapUp(e);
					}
				});
	}

	/**
	 * Each margin is half the spare space on its axis, using integer division; for example a
	 * 1920x1080 display with a 1600x900 canvas gives 160 left/right and 90 top/bottom. If both
	 * margins are zero the surface is marked ready and nothing is relaid out; otherwise both views
	 * get the margins and bSurfaceReady keeps its current value.
	 */
	public void marginSetToSurface() {
		// 背景部分用にレイアウトを変更
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		int marginWidth = (SM.DISPLAY_WIDTH - SM.CANVAS_WIDTH) / 2;
		int marginHeight = (SM.DISPLAY_HEIGHT - SM.CANVAS_HEIGHT) / 2;
		layoutParams.setMargins(marginWidth, marginHeight, marginWidth,
				marginHeight);
		if (marginHeight == 0 && marginWidth == 0) {
			// OK!
			GameMainSurfaceHolder.bSurfaceReady = true;
		} else {
			// re layout
			sView.setLayoutParams(layoutParams);
			glView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Called from onCreate and onNewIntent. It replaces the content view, so every view field is
	 * rebound to new views. The margins read SM sizes, so SM.machineParamsSetting runs first.
	 */
	private void createLayout() {
		// 画面サイズ等を随時行う
		SM.machineParamsSetting();
		// game_main.xml表示
		setContentView(RR.getId("layout.game_main"));
		FrameLayout gmfl = (FrameLayout) findViewById(RR.getId("id.GameMainFrameLayout"));
		videoView = (VideoView) findViewById(RR.getId("id.GameMainVV"));
		videoView.setVisibility(View.GONE);
		SoundMgr.setVideoView(videoView);
		glView = (GLSurfaceView) findViewById(RR.getId("id.GameMainGLV"));
		// GLSurfaceView needs its renderer set before setRenderMode is called, so these two lines
		// must stay in this order.
		glView.setRenderer(new GameMainRender());
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		sView = (SurfaceView) findViewById(RR.getId("id.GameMainSv"));
		GameMainSurfaceHolder gmsh = new GameMainSurfaceHolder();
		gmsh.selectedSurface(sView);
		// A media-overlay SurfaceView is placed above other non-overlay surfaces, so the
		// SurfaceView drawing sits on top of the GL view.
		sView.setZOrderMediaOverlay(true);
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Same centring formula as marginSetToSurface, but here it is applied to both views
		// unconditionally and bSurfaceReady is not changed.
		int iMarginLeft = (SM.DISPLAY_WIDTH - SM.CANVAS_WIDTH) / 2;
		int iMarginTop = (SM.DISPLAY_HEIGHT - SM.CANVAS_HEIGHT) / 2;
		layoutParams.setMargins(iMarginLeft, iMarginTop, iMarginLeft,
				iMarginTop);
		glView.setLayoutParams(layoutParams);
		sView.setLayoutParams(layoutParams);

		selectListView = (ListView) findViewById(RR.getId("id.GameMainListViewSelect"));
		selectListView.setVisibility(View.GONE);
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(100);
		set.addAnimation(animation);
		controller = new LayoutAnimationController(set, 0.5f);
		// Only one of the two listeners acts on a given setting: with long-tap selection on, a
		// long click selects; with it off, a plain click does. Returning false leaves the long
		// click unconsumed.
		selectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (SettingMgr.isSelectLongTap()) {
							SelectMgr.clickSelect(position);
						}
						return false;
					}
				});
		selectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (!SettingMgr.isSelectLongTap()) {
							SelectMgr.clickSelect(position);
						}
					}
				});
		pbLoading = (ProgressBar) findViewById(RR.getId("id.GameMainPb"));
		// tint変更。
		if (Build.VERSION.SDK_INT < 21) {
			Drawable wrapDrawable = DrawableCompat.wrap(pbLoading.getIndeterminateDrawable());
			DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, RR.getId("color.generalButton")));
			pbLoading.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
		}
		pbLoadingTv = (TextView) findViewById(RR.getId("id.GameMainPbTv"));
		autoSkipTv = (TextView) findViewById(RR.getId("id.GameMainAutoTv"));
		gmfl.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false does not consume the event; the long click itself fires only
				// while the touch listener below does not report the event as handled.
				if (isTouchOK()) {
					GameMainTouch.onLongClick(v);
				}
				return false;
			}
		});
		gmfl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The raw event reaches GameMainTouch only when touches are allowed. The gesture
				// detector sees every event, and its result decides whether the touch counts as
				// consumed.
				if (isTouchOK()) {
					GameMainTouch.onTouch(v, event);
				}

				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	public void showSwipeHelp() {
		// Shown once per title and app version. It is marked as read as soon as it is shown, not
		// when it is dismissed, and tapping it hides it and cancels the current click through
		// GameMainTouch.
		if (!isSeenSwipeHelp()) {
			View helpView = findViewById(RR.getId("id.swipe_help"));
			helpView.setVisibility(View.VISIBLE);
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					GameMainTouch.clickCancel();
				}
			});
			// ヘルプ既読をセット
			Context context = CustomApplication.getStaticContext();
			SharedPreferences pref = context.getSharedPreferences(HELP_PREF_KEY, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// The key is the help key plus the title id, and the stored value is the version name,
			// so a new version name makes the help show again.
			editor.putString(HELP_PREF_KEY+ GS.argsTitleId, GS.versionName);
			editor.apply();
		}
	}

	@Override
	public boolean isSeenSwipeHelp() {
        PackageManager pm;
        ApplicationInfo ai;
		try {
			pm = CustomApplication.getStaticContext().getPackageManager();
			ai = pm.getApplicationInfo(CustomApplication.getStaticContext().getPackageName(), 0);
			GS.applicationLabel = (String) pm.getApplicationLabel(ai);
		} catch (PackageManager.NameNotFoundException e) {
			Common.ePrintStackTrace(e);
		}
		Context context = CustomApplication.getStaticContext();
		SharedPreferences pref = context.getSharedPreferences(HELP_PREF_KEY, MODE_PRIVATE);
		return pref != null && pref.getString(HELP_PREF_KEY+ GS.argsTitleId, "").equals(GS.versionName);
	}


	/**
	 * Both values are reset first, so an intent with no extras, or with extras lacking either key,
	 * leaves them as "" rather than the previous start's values.
	 */
	private void startFromSetting(Intent i) {
		startMode = "";
		startFrom = "";
        // FROMの取得
		if (i.getExtras() != null) {
			if(i.getExtras().getString("startFrom") != null)
				startFrom = i.getExtras().getString("startFrom");
			if(i.getExtras().getString("startMode") != null)
				startMode = i.getExtras().getString("startMode");
		}
	}

	/**
	 * True in step-by-step debug mode, or when there are no selection links, or when the first
	 * link is an empty string. For example, links ["a", "b"] give false, which blocks taps and
	 * long clicks while choices are on screen.
	 */
	private boolean isTouchOK() {
		return DebugMgr.bStepByStep || (SelectMgr.getVecLinks().size() <= 0 || SelectMgr.getVecLinks().get(0).equals(""));
	}

	// 手動セーブ時の割り込み処理
	@Override
	public void saveClicked() {
		// The save list dialog is posted through the receiver and the step timer is paused;
		// resuming the timer is left to whatever handles that dialog.
		MessageBroadcastReceiver.sendMessage(CD.DIALOG_SAVE_LIST);
		StepExecuter.stopTimer(false);
	}

	public static boolean isVisible() {
		// VISIBLE only between onResume and onPause.
		return visibility == View.VISIBLE;
	}

	@Override
	public void backKeyClicked() {
		// Posts the continue dialog request and pauses the step timer; showContinueDialog pauses
		// it again and later restarts it from its own handlers.
		MessageBroadcastReceiver.sendMessage(CD.DIALOG_CONTINUE);
		StepExecuter.stopTimer(false);
	}

	@Override
	public boolean isLoadingVisible() {
		// isShown also needs every ancestor to be visible and the view to be attached, so it can
		// be false even when the bar itself is VISIBLE.
		return pbLoading.isShown();
	}

	@Override
	protected void onStart() {
		TextMgr.addConsoleBufferSp(this, "onStart()");
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TextMgr.addConsoleBufferSp(this, "onNewIntent() " + intent.toString());
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent. The extras are then re-read and the
		// whole layout is rebuilt with new views and a new renderer.
		setIntent(intent);
		startFromSetting(intent);
		this.createLayout();
	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
		bClickHomeButton = false;
		showWarnningCount = 0;
		SlotMgr.bFlushMapPlease = false;
		SceneListMgr.bFlushListPlease = false;
		CgListMgr.bFlushCgListPlease = false;
		Graphics.setbRenderStarted(false);
		glView.onResume();
		MessageBroadcastReceiver.getInstance().setGameMainInterface(this);
		visibility = View.VISIBLE;
		ImageMover.resetCount();
		// Asks for the auto/skip label to be refreshed for the current mode.
		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
		// Cleared before the start thread runs, as its restart may set it.
		bReload = false;
		// gameStart runs on its own thread, off the UI thread, so loading or restarting does not
		// block onResume.
		threadGameStart = new Thread(new Runnable() {
			@Override
			public void run() {
				gameStart();
			}
		});
		threadGameStart.start();
	}

	/**
	 * Picks one start path. START_MODE_LOAD loads the stored position. START_MODE_NEW_GAME loads
	 * with position -1. An init-screen mode or start source resets the text and textures and
	 * repaints. Any other combination, including a resume after startMode was cleared, calls
	 * restartGameMain(104), which finishes this activity.
	 */
	private void gameStart() {
		// テクスチャ再読み込み対策
		Graphics.clearTexAlreadyBind();
		if (startMode.equals(CD.START_MODE_LOAD)) {
			// Load#Activity再起動ケース
			TextMgr.addConsoleBufferSp(GameMainActivity.this, "gameStart()#START_MODE_LOAD");
			SaveLoadMgr.loadExecute();
		} else if (startMode.equals(CD.START_MODE_NEW_GAME)) {
			// ＜＜0＞＞new Start ケース
			TextMgr.addConsoleBufferSp(GameMainActivity.this, "gameStart()#START_MODE_NEW_GAME");
			// A load position of -1 is what separates a new game from a normal load in
			// loadExecute.
			SaveLoadMgr.loadPosition = -1;
			SaveLoadMgr.loadExecute();
		} else if (startMode.equals(CD.START_MODE_INIT_SC) || startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
			// ＜＜1＞＞画面初期化ケース
			TextMgr.addConsoleBufferSp(GameMainActivity.this, "gameStart()#START_MODE_INIT_SC");
			TextMgr.resetGame();
			Graphicer.getInstance().resetTexture();
			// ＜＜＜1＞＞＞ 画像の描画
			StepExecuter.paint(true);
		} else {
			// ＜＜2＞＞
            // restart
			TextMgr.addConsoleBufferSp(GameMainActivity.this, "gameStart()#START_MODE_RESTORE");
			restartGameMain(104);
		}

		// デバッグモードの場合
		if (GS.bModeDebug) {
			// In debug mode, one single-entry map per load or new-game start is appended to
			// DebugMgr.listMyWay, labelled with the load position minus 3 or the new-game marker,
			// plus the current UTC time as HH:MM.
			LinkedHashMap<String, Boolean> mapMyWay = new LinkedHashMap<>();
			if (startMode.equals(CD.START_MODE_LOAD)) {
				mapMyWay.put("＃＃＃＃Load." + (SaveLoadMgr.loadPosition - 3) + "＃＃＃＃ " + Common.fromUtcToHHMM(Common.todayUTC()), true);
				DebugMgr.listMyWay.add(mapMyWay);
			} else if (startMode.equals(CD.START_MODE_NEW_GAME)) {
				mapMyWay.put("＃＃＃＃はじめから＃＃＃＃ " + Common.fromUtcToHHMM(Common.todayUTC()), true);
				DebugMgr.listMyWay.add(mapMyWay);
			}
		}
		// Cleared so that the next resume does not repeat this start mode.
		startMode = "";
	}

	/**
	 * Records the position for the next load, sets bReload, and finishes the current instance if
	 * there is one; onDestroy then starts the reload. It is used by gameStart, rotateMonitor and
	 * the OOM dialog.
	 */
	public static void restartGameMain(int loadPos) {
		SaveLoadMgr.loadPosition = loadPos;
		bReload = true;
		if (GS.ma != null) {
			GS.ma.finish();
		}
	}

	public static boolean isThreadGameWaitRun() {
		// False when the thread was never created or has already ended.
		return threadGameWait != null && threadGameWait.isAlive();
	}

	@Override
	protected void onPause() {
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
		SaveLoadMgr.saveAutosave();
		glView.onPause();
		visibility = View.INVISIBLE;
		MessageBroadcastReceiver.toast = null;
		// Set together with render-started true here; onResume sets render-started back to false.
		StepExecuter.bConsoleStepNext = true;
		Graphics.setbRenderStarted(true);
		SoundMgr.stopMedia();
		SoundMgr.stopSeAll();
		SoundMgr.stopAllSounds();
		ImageMover.stopThread();
		StepExecuter.stopTimer(true);
		// message受け付けを終了します。
		StepExecuter.timerThreadJoin();
		flushCgList();
		// Passes false to SM.imageLevelRestoreBySkipOff when leaving the screen.
		SM.imageLevelRestoreBySkipOff(false);
	}

	/**
	 * Flushes only the stores whose flag was raised, then clears all three flags so a second call
	 * does nothing. It is called from onPause and is public for other callers.
	 */
	public static void flushCgList() {
		if (CgListMgr.bFlushCgListPlease)
			CgListMgr.flushCgList();
		if (SlotMgr.bFlushMapPlease)
			SlotMgr.flushMap();
		if (SceneListMgr.bFlushListPlease)
			SceneListMgr.flushList();
		CgListMgr.bFlushCgListPlease = false;
		SlotMgr.bFlushMapPlease = false;
		SceneListMgr.bFlushListPlease = false;
	}

	@Override
	protected void onStop() {
		TextMgr.addConsoleBufferSp(this, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		startFrom = "";
		super.onDestroy();
		// Stores three average timings from ImageMover; only the last of the three calls passes
		// true to putEtc.
		PersistentMgr.putEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_CROSS,
				Integer.toString(ImageMover.getAvarageTimeCross()), false);
		PersistentMgr.putEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_UNIV,
				Integer.toString(ImageMover.getAvarageTimeUniv()), false);
		PersistentMgr.putEtc(CD.ETC_TIME_MANAGER_AVARAGE_TIME_MOVE,
				Integer.toString(ImageMover.getAvarageTimeMove()), true);
		// When destruction follows restartGameMain, the reload is started before the receivers are
		// unregistered.
		if (bReload) {
			SaveLoadMgr.loadActiveyStart();
		}
		// MessageBroadcastReceiverの登録解除
		MessageBroadcastReceiver.getInstance().unregisterReceiverSet(this);
	}



	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back-key press is always consumed. If the debug console is open it only closes the
		// console; otherwise it reports a back click to StepExecuter unless this is an init-screen
		// start. Back release and every other key go to the default handling.
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				if (DebugMgr.bConsole) {
					DebugMgr.bConsole = false;
				} else {
					if (!startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
						StepExecuter.breakTimeBackKeyClicked();
					}
				}
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	// ホームボタン、スタートボタン、ダイアログ、が出る前に呼ばれます。
	@Override
	protected void onUserLeaveHint() {
		TextMgr.addConsoleBufferSp(this, "onUserLeaveHint()");
		// Read by onSaveInstanceState to choose between save(104) and save(105), and cleared in
		// onResume.
		bClickHomeButton = true;
		super.onUserLeaveHint();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TextMgr.addConsoleBufferSp(this, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// 途中経過を保存
		if (!startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC) && !(
				// 再起動じゃない場合(GotoLavel Fakeじゃない場合)
			StepExecuter.getGotoLabelTarget() != null && StepExecuter.getGotoLabelTarget().equals(CD.GOTO_FAKE_LABEL))) {
			// タイマー停止してシナリオ保存
			if (StepExecuter.threadTimer.getState() == Thread.State.WAITING
					&& StepExecuter.stepNow.length() >= 3
					&& StepExecuter.stepNow.indexOf("w") == 1) {
				SlotMgr.getCurrentSlot().setPointerInterrupt(0);
				SlotMgr.getCurrentSlot().addStepToScenario(StepExecuter.stepNow);
			}
			StepExecuter.stopTimer(true);
			StepExecuter.timerThreadJoin();
			// A home press with no scene playback running saves with 104; every other case saves
			// with 105.
			if (bClickHomeButton && !SceneListMgr.isScenePlayNow()) {
				SaveLoadMgr.save(104);
			} else {
				SaveLoadMgr.save(105);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		TextMgr.addConsoleBufferSp(this, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onLowMemory() {
		if (GS.bModeDebug) {
			Debug.MemoryInfo[] memoryInfoArray = DebugView.activityManager
					.getProcessMemoryInfo(new int[] { DebugView.pid });
			Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
			// メモリー情報を取得
			String mem = "dalvikPss:"
					+ Common.stringFormat("%1$,3d", memoryInfo.dalvikPss)
					+ " nativePss:"
					+ Common.stringFormat("%1$,3d", memoryInfo.nativePss)
					+ " otherPss:"
					+ Common.stringFormat("%1$,3d", memoryInfo.otherPss)
					+ " totalPss:"
					+ Common.stringFormat(
							"%1$,3d",
							memoryInfo.dalvikPss + memoryInfo.nativePss
									+ memoryInfo.otherPss);
			TextMgr.addConsoleBufferSp(this, "onLowMemory()" + mem);
			Common.putLogWarning(this, "DEBUG MESSAGE\nonLowMemory() has called.\n" + mem);
		}
		System.gc();
		super.onLowMemory();
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens whose size class is above LARGE, the shared Configuration is set to LARGE
		// while the menu opens and then restored, so the menu opens as it would on a LARGE screen.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TextMgr.addConsoleBufferSp(this, "onKeyDown()");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns false for an init-screen start, so no menu appears. Otherwise each optional item
		// is added when its upper-cased title ini value contains CD.ON, and disabled when it
		// equals CD.ON2. The game operation and debug items are always added, and the debug
		// group's visibility is set in onPrepareOptionsMenu.
		if (!startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
			TextMgr.addConsoleBufferSp(this, "onCreateOptionsMenu()");
			// Add Menu
			MenuItem item;
			// システム系の表示判定
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SYSTEM).toUpperCase()
					.contains(CD.ON)) {
				item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_SYSTEM, 20, "Settings")
						.setIcon(android.R.drawable.ic_menu_preferences);
				if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SYSTEM).toUpperCase().equals(CD.ON2)) {
					item.setEnabled(false);
				}
			}
			// セーブロード系の表示判定
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SAVE).toUpperCase()
					.contains(CD.ON)) {
				item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_SAVE, 30, "Save")
						.setIcon(android.R.drawable.ic_menu_save);
				if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SAVE).toUpperCase().equals(CD.ON2)) {
					item.setEnabled(false);
				}
			}
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_LOAD).toUpperCase()
					.contains(CD.ON)) {
				item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_LOAD, 40, "Load")
						.setIcon(android.R.drawable.ic_menu_set_as);
				if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_LOAD).toUpperCase().equals(CD.ON2)) {
					item.setEnabled(false);
				}
			}
			// テキストヒストリ系の表示判定
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_TEXT_HISTORY)
					.toUpperCase().contains(CD.ON)) {
				String historystr = getString( RR.getId("string.java_game_main_activity_10") );
				item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_TEXT_HISTORY, 50, historystr)
						.setIcon(android.R.drawable.ic_menu_gallery);
				if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_TEXT_HISTORY).toUpperCase().equals(CD.ON2)) {
					item.setEnabled(false);
				}
			}
			// ゲーム操作メニュー
			item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_GAME_OPERATION, 53,
					getString(RR.getId("string.java_game_main_activity_20")))
					.setIcon(android.R.drawable.ic_menu_always_landscape_portrait);
			// ヘルプ系の表示判定
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_HELP).toUpperCase()
					.contains(CD.ON)) {
				item = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_HELP, 55, "Help")
						.setIcon(android.R.drawable.ic_menu_help);
				if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_HELP).toUpperCase().equals(CD.ON2)) {
					item.setEnabled(false);
				}
			}
			// デバッグメニュー（表示はonPrepareOptionsMenuで切り替え）
			item = menu.add(CD.OPTION_MENU_GROUP_DEBUG, CD.OPTION_MENU_ITEM_DEBUG_MENU, 60, "Debug Menu")
							.setIcon(android.R.drawable.ic_menu_view);
			// Orders 20 to 60 set the menu positions; the debug item is in its own group so that
			// it can be shown or hidden as a whole.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TextMgr.addConsoleBufferSp(this, "onPrepareOptionsMenu()");
		// Opening the menu pauses the timer and finishes the current text, so no half-shown
		// message stays behind. Exceptions from the text calls are logged and do not stop the
		// menu.
		StepExecuter.stopTimer(false);
		// テキストメッセージを残さない。
		try {
			TextMgr.getInstance().skipText();
			StepExecuter.execText("");
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		if (GS.bCanIChangeToDebug) {
			// 動的に表示非表示
			menu.setGroupVisible(CD.OPTION_MENU_GROUP_DEBUG, true);
		} else {
			// 動的に表示非表示
			menu.setGroupVisible(CD.OPTION_MENU_GROUP_DEBUG, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TextMgr.addConsoleBufferSp(this, "onOptionsItemSelected():itemId=" + item.getItemId());
		// Stored before the dispatch so that onOptionsMenuClosed knows which item, if any, was
		// chosen.
		clickMenuItemId = item.getItemId();
		switch (item.getItemId()) {
		case CD.OPTION_MENU_ITEM_SYSTEM:
			SettingMgr.apper(this).show();
			break;
		case CD.OPTION_MENU_ITEM_SAVE:
			StepExecuter.breakTimeSaveClicked();
			break;
		case CD.OPTION_MENU_ITEM_LOAD:
			MessageBroadcastReceiver.sendMessage(CD.DIALOG_LOAD_LIST);
			break;
		case CD.OPTION_MENU_ITEM_TEXT_HISTORY:
			MessageBroadcastReceiver.sendMessage(CD.DIALOG_TEXT_HISTORY);
			break;
		case CD.OPTION_MENU_ITEM_GAME_OPERATION:
			gameOperationDialog().show();
			break;
		case CD.OPTION_MENU_ITEM_HELP:
			HelpMgr.apper().show();
			break;
		case CD.OPTION_MENU_ITEM_DEBUG_MENU:
			DebugMgr.apper().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		TextMgr.addConsoleBufferSp(this, "onOptionsMenuClosed()");
		super.onOptionsMenuClosed(menu);
		// If StepExecuter.waitExecType is not -1, the current slot steps back one step.
		if (StepExecuter.waitExecType != -1)
			SlotMgr.getCurrentSlot().stepBack();
		// The timer is restarted here only when the menu was closed without a choice or Save was
		// chosen; the other items open dialogs that restart it themselves.
		if (clickMenuItemId == CD.OPTION_MENU_ITEM_NONE
				|| clickMenuItemId == CD.OPTION_MENU_ITEM_SAVE) {
			StepExecuter.startTimer();
		}
		clickMenuItemId = CD.OPTION_MENU_ITEM_NONE;
		// Rebuilds the menu on next open, so title ini changes show up.
		invalidateOptionsMenu();
	}


	// 続きからダイアログ
	@Override
	public void showContinueDialog() {
		// Pauses the timer and hides the loading indicator before the dialog appears.
		StepExecuter.stopTimer(false);
		nowLoadingOff();
		// continue?
		AlertDialog alertDialog = Common
				.getAlertDialogBuilder(this)
				.setMessage(
						CustomApplication.getStaticContext().getString(RR.getId("string.java_game_main_activity_40")))
				.setPositiveButton(
						CustomApplication.getStaticContext()
								.getString(RR.getId("string.java_game_main_activity_50")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both buttons call GS.gotoLabelToFake and bring GameListActivity
								// to the front with SINGLE_TOP; the neutral button also saves with
								// 104 first.
								GS.gotoLabelToFake();
								Intent intent = new Intent(((AlertDialog) dialog)
										.getContext(),
										GameListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								((AlertDialog) dialog).getContext()
									.startActivity(intent);
							}
						}
				).setNeutralButton(
						CustomApplication.getStaticContext()
								.getString(RR.getId("string.java_game_main_activity_60")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SaveLoadMgr.save(104);
								GS.gotoLabelToFake();
								Intent intent = new Intent(((AlertDialog) dialog)
										.getContext(),
										GameListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								((AlertDialog) dialog).getContext()
									.startActivity(intent);
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// On cancel in debug mode with a saved debug state stacked, the
								// top state is popped, Base64-decoded and deserialized into
								// SaveData, then the game is reset and loaded from it on a new
								// thread. Success and failure both end by restarting the timer.
								if(GS.bModeDebug && !DebugMgr.stackDebugSave.isEmpty()) {
									// デバッグモード再生
									try{
										String savedata = DebugMgr.stackDebugSave.pop();
										byte[] data = Base64.decode(savedata.getBytes());
										ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
										final SaveData sd = (SaveData)ois.readObject();
										ois.close();
										// もどします。
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													GS.resetGame();
													SaveLoadMgr.loadFromSavedata(sd);
													MessageBroadcastReceiver.makeToast( "[Debug] Playback\n" + sd.paramT2, Toast.LENGTH_SHORT);
												} catch (Exception e) {
													Common.ePrintStackTrace(e);
												} finally {
													StepExecuter.startTimer();
												}
											}
										}).start();
									} catch (Exception e) {
										Common.ePrintStackTrace(e);
										StepExecuter.startTimer();
									}
								} else {
									StepExecuter.startTimer();
								}
							}
						}
				).create();
		alertDialog.show();
	}

	// ゲーム操作Dialogを表示します。
	private AppCompatDialog gameOperationDialog() {
		// Builds a new dialog on each call from the game_main_operation layout, inflated through
		// the application context.
		LayoutInflater layoutInflater = LayoutInflater.from(CustomApplication.getStaticContext());
		final View view = layoutInflater.inflate(RR.getId("layout.game_main_operation"), null);
		// dialog
		final AppCompatDialog dialog = new AppCompatDialog(this, RR.getId("style.Theme_CustomDialogTitleMenuGameStart"));
		dialog.setContentView(view);
		// タイトルメニューへ
		Button btnTitleMenu = (Button) view.findViewById(RR.getId("id.GameOpeTitleMenuBtn"));
		btnTitleMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.showTitleMenu();
				dialog.dismiss();
			}
		});
		// テキスト表示切り替え
		Button btnHideText = (Button) view.findViewById(RR.getId("id.GameOpeHideTextBtn"));
		btnHideText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first and the message window is toggled 200 ms later.
				// GS.bHideTextNow records which state is active. Dismissing does not fire the
				// cancel listener, so this path does not restart the timer.
				dialog.dismiss();
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (GS.bHideTextNow) {
							TextMgr.restoreMessageWindow();
							GS.bHideTextNow = false;
						} else {
							TextMgr.hideMessageWindow();
							GS.bHideTextNow = true;
						}
					}
				};
				handler.postDelayed(runnable, 200L);
			}
		});
		// モニタ回転
		Button btnRotate = (Button) view.findViewById(RR.getId("id.GameOpeRotateBtn"));
		// The rotate button is wired only when the title ini enables it and the
		// Common.isMangagamer() check is false, or in special debug mode. An ON2 value disables it
		// except in that debug mode, and any other case hides it.
		if( (!Common.isMangagamer() && PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR).toUpperCase().contains(CD.ON)) || GS.bModeDebugSp ) {
			btnRotate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StepExecuter.breakTimeRotateClicked();
					// Cancelling, not dismissing, fires the cancel listener, which restarts the
					// timer after the rotate request.
					dialog.cancel();
					MessageBroadcastReceiver.makeToast("Rotate Monitor", 0);
				}
			});
			if(PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR).toUpperCase().equals(CD.ON2) && !GS.bModeDebugSp) {
				btnRotate.setEnabled(false);
			}
		} else {
			btnRotate.setVisibility(View.GONE);
		}
		//xマーク
		View closeIv = view.findViewById(RR.getId("id.GameOpeCloseIv"));
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// manga
		if(Common.isMangagamer()) {
			btnHideText.setCompoundDrawables(null, null, null, null);
			btnRotate.setCompoundDrawables(null, null, null, null);
			btnTitleMenu.setCompoundDrawables(null, null, null, null);
			closeIv.setVisibility(View.GONE);
			btnRotate.setVisibility(View.GONE);
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only cancel paths reach this: the close icon, rotate, or a system cancel. The
				// title-menu and hide-text buttons dismiss instead.
				StepExecuter.startTimer();
			}
		});
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TextMgr.addConsoleBufferSp(this, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	// モニタ縦横
	public static void rotateMonitor() {
        // 回転前にセーブ
		boolean bResult = SaveLoadMgr.save(105);
		if (!bResult) {
			MessageBroadcastReceiver.makeToast("I can not rotate monitor now!", 0);
		} else {
			Configuration config = CustomApplication.getStaticContext().getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			StepExecuter.stopTimer(true);
			restartGameMain(105);
		}
	}

	// OutOfMemoryEror（OOM）が発生した場合に表示されるメッセージのロジック
	public void oomOccured() {
		if (!startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
			StepExecuter.stopTimer(false);
			if ( SettingMgr.isOOMMessage() && !SaveLoadMgr.save(105) ) {
				// セーブ失敗の場合は先に進めない。
				StepExecuter.startTimer();
			} else {
				oom();
			}
		}
	}

	// OutOfMemoryEror（OOM）が発生した場合に表示されるメッセージ
	@Override
	public void oom() {
		// With the OOM message disabled, only a debug toast and warning are given and the timer
		// resumes.
		if (!SettingMgr.isOOMMessage()) {
			if (GS.bModeDebug) {
				String msg = "OOM_LEVEL_OOM has occured!";
				MessageBroadcastReceiver.makeToast(msg, Toast.LENGTH_LONG);
				TextMgr.addWarningMsg(msg);
			}
			StepExecuter.startTimer();
		} else {
			// The dialog is not cancelable, so only Yes or No closes it. StepExecuter.levelOOM 0
			// chooses one set of strings and any other level chooses the other.
			AlertDialog.Builder builder = Common
					.getAlertDialogBuilderCompat(this, Common.ALERT_TYPES.ALERT)
					.setCancelable(false);
			if (StepExecuter.levelOOM == 0) {
				builder.setTitle(this.getString(RR.getId("string.java_game_main_activity_70")))
						.setMessage(
								this.getString(RR.getId("string.java_game_main_activity_90"))
										+ this.getString(RR.getId("string.java_game_main_activity_100"))
										+ this.getString(RR.getId("string.java_game_main_activity_110"))
										+ "\n"
										+ this.getString(RR.getId("string.java_game_main_activity_180"))
										+ "\n\n"
										+ this.getString(RR.getId("string.java_game_main_activity_130"))
						);
			} else {
				builder.setTitle(this.getString(RR.getId("string.java_game_main_activity_140")))
						.setMessage(
								this.getString(RR.getId("string.java_game_main_activity_150"))
										+ this.getString(RR.getId("string.java_game_main_activity_160"))
										+ this.getString(RR.getId("string.java_game_main_activity_170"))
										+ "\n"
										+ this.getString(RR.getId("string.java_game_main_activity_180"))
										+ "\n\n"
										+ this.getString(RR.getId("string.java_game_main_activity_130"))
						);
			}
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Yes lowers image quality, flushes persistent settings, resets the
							// bitmap decode options and restarts the activity at position 105.
							System.gc();
							SettingMgr.reduceImageQuality();
							PersistentMgr.flush();
							Graphicer.resetBitmapFactoryOptions();
							restartGameMain(105);
						}
					})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// No opens a second dialog that cannot be cancelled. Its
									// positive button resumes the timer; its negative button turns
									// off future OOM messages and then resumes the timer.
									System.gc();
									AlertDialog.Builder builder = Common
											.getAlertDialogBuilder(((AlertDialog) dialog)
													.getContext(), Common.ALERT_TYPES.ALERT)
											.setCancelable(false)
											.setTitle(
													GameMainActivity.this
															.getString(RR.getId("string.java_game_main_activity_200")))
											.setMessage(
													GameMainActivity.this
															.getString(RR.getId("string.java_game_main_activity_210")))
											.setPositiveButton(
													GameMainActivity.this
															.getString(RR.getId("string.java_game_main_activity_220")),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															StepExecuter
																	.startTimer();
														}
													})
											.setNegativeButton(
													GameMainActivity.this
															.getString(RR.getId("string.java_game_main_activity_230")),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															SettingMgr
																	.setOOMMessage(false);
															StepExecuter
																	.startTimer();
														}
													});
									AlertDialog alertDialog = builder
											.create();
									// display
									// alertdialog
									alertDialog.show();
								}
							});



			AlertDialog alertDialog = builder.create();

			// display alertdialog
			alertDialog.show();
		}
	}

	@Override
	public ListView getListView() {
		return selectListView;
	}

	@Override
	public void showWarningDialog() {
		// Delegates to the static version using this activity as the context.
		showWarnning(this);
	}

	// Warnning
	public static void showWarnning(Context context) {
		// Passes while the counter is 0 to 3, so at most four warning dialogs can be open at once.
		// Each button press decrements the counter, and onResume resets it to 0.
		if (showWarnningCount <= 3) {
			showWarnningCount++;
			// The timer is paused here, but only Close restarts it; DebugMenu and Mail leave that
			// to the screens they open.
			StepExecuter.stopTimer(false);
			AlertDialog.Builder builer = Common
					.getAlertDialogBuilderCompat(context, Common.ALERT_TYPES.ALERT)
					.setCancelable(false)
					.setTitle("Warnning")
					.setMessage(warnningMsg)
					.setNeutralButton("DebugMenu",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									showWarnningCount--;
									DebugMgr.apper().show();
								}
							})
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									showWarnningCount--;
									StepExecuter.startTimer();
								}
							});
			// The Mail button is added only when DebugMgr.debugMailadr is non-null and non-empty.
			// It sends warnningMsg as it stands when the button is pressed.
			if (DebugMgr.debugMailadr != null && !DebugMgr.debugMailadr.equals("")) {
				builer.setPositiveButton("Mail",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								showWarnningCount--;
								DebugMgr.debugMail(warnningMsg);
							}
						});
			}
			AlertDialog alertDialog = builer.create();
			// display alertdialog
			alertDialog.show();
		}
	}

	// AUTO SKIP表示
	@Override
	public void showAutoSkip() {
		// The label size is half the scaled default font size; for example a default of 24 with
		// ratio 1.0 gives 12, in scaled pixels.
		autoSkipTv.setTextSize(SM.FONT_SIZE_DEFAULT * SettingMgr.fontSizeRatio() / 2);
		// Skip is shown only when no selection links are pending, and it also stops media. Auto is
		// checked next, and in any other case the label is hidden.
		if (StepExecuter.isSkipModeNow() && SelectMgr.getVecLinks().size() == 0) {
			autoSkipTv.setText("Skip");
			autoSkipTv.setVisibility(View.VISIBLE);
			// 強制的にメディアを止めます。
			ImageMover.stopMediaBySkip();
		} else if (StepExecuter.isAutoModeNow()) {
			autoSkipTv.setText("Auto");
			autoSkipTv.setVisibility(View.VISIBLE);
		} else {
			autoSkipTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void nowLoadingOn() {
		// The indicator is shown only while Graphicer's wait-download flag is set, with
		// Slot.pbText as its text.
		if(Graphicer.isBShowWaitDownloadPlease()) {
			pbLoading.setVisibility(View.VISIBLE);
			pbLoadingTv.setVisibility(View.VISIBLE);
			pbLoadingTv.setText(Slot.pbText);
		}
	}

	@Override
	public void nowLoadingUpdate() {
		if(Graphicer.isBShowWaitDownloadPlease()) {
			pbLoadingTv.setText(Slot.pbText);
		}
	}

	@Override
	public void nowLoadingOff() {
		// The indicator is hidden only once that flag is cleared, so a call made while the flag is
		// set leaves it showing.
		if(!Graphicer.isBShowWaitDownloadPlease()) {
			pbLoading.setVisibility(View.GONE);
			pbLoadingTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void setListViewVisibility(int visibility) {
		// The parameter, not the static visibility field, is applied here.
		selectListView.setVisibility(visibility);
	}

	@Override
	public void playVideo() {
		// The video view is sized to the canvas just before SoundMgr starts playback.
		videoView.setLayoutParams(new LinearLayout.LayoutParams(SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT));
		SoundMgr.playVideoExec();
	}

	@Override
	public void setMarginToSurface() {
		marginSetToSurface();
	}

	public static void setWarnningMsg(String warnningMsg) {
		// Stored statically; showWarnning reads it when it builds the dialog, and again when Mail
		// is pressed.
		GameMainActivity.warnningMsg = warnningMsg;
	}
}
