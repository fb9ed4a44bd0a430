/*
 * Runs the title screen: it shows the title image and a flipping start image, opens a start dialog
 * (new game, continue, load, options) and an options menu shaped by title ini settings. Lifecycle
 * methods drive it: onCreate wires touch, gesture and external-auth handling; onResume renders the
 * title, sets orientation, plays title music and may start an auto-run thread; onPause stops
 * downloads and sound, clears caches and unregisters the receiver that onResume registered. Static
 * state in GS (notably GS.ma, set to this activity) lets static helpers such as editShopInfo and
 * gameStartFromLoad reach the views. A hidden sequence of edge taps toggles a special debug mode
 * through StepExecuter.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.BatchDownlaod;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.DebugMgr;
import jp.quadavex.cmn.mgr.GameListMgr;
import jp.quadavex.cmn.mgr.HelpMgr;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.mgr.VerUpMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.MyUncaughtExceptionHandler;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;
import jp.quadavex.ind.ExternalAuthActivity;

public class TitleMenuActivity extends Activity {

	/**
	 * Duration in milliseconds of the title image fade-in in titleImageRender and of the fade-outs
	 * before a new game or a load.
	 */
	private static final int FADE_TIME = 1000;

	/**
	 * Elapsed-realtime stamp of the first auto-run pass; 0 means no run is being timed, and
	 * gameStartFromFirst resets it to 0 once the run is reported complete.
	 */
	private long autoRunStartTime;


	/**
	 * While false, onCreate sends the user to ExternalAuthActivity whenever the base URL matches
	 * one of the listed store hosts.
	 */
	public static boolean bExternalAuthFinished;
	/**
	 * Built near the end of onCreate; the touch listener feeds it every event, and touches are
	 * delivered only after onCreate returns, so it is set by then.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Progress through the hidden tap sequence handled in onTouchFrame; onResume resets it to 0.
	 */
	private int tapCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so that static helpers and dialogs that go through GS.ma reach this activity;
		// onResume sets it again.
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(RR.getId("layout.title_menu"));


		// Start画像フリッピングと開始ダイアログ
		ViewFlipper flpStart = (ViewFlipper)findViewById(RR.getId("id.TitleMenuFpStart"));
		// The start image cycles with platform fade animations, and a tap on it opens the start
		// dialog.
		flpStart.startFlipping();
		flpStart.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		flpStart.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		flpStart.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					Common.vibration();
					gameStartDialog();
				}
			}
		);

		// 前回のバグレポート
		MyUncaughtExceptionHandler.showBugReportDialogIfExist(this);

		// Title画面スクリーンタップ
		final View fl = findViewById(RR.getId("id.flTitleMenu"));
		// Every touch on the title frame goes to the gesture detector first; the edge zone of the
		// finger is then classified and passed to onTouchFrame on release.
		fl.setOnTouchListener(
			new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);

					boolean top = false;
					boolean bottom = false;
					boolean left = false;
					boolean right = false;
					// Zones are the outer fifths: with DISPLAY_WIDTH 1000, x below 200 is left and
					// x above 800 is right; height is split the same way, and a touch can be both
					// a side and top or bottom.
					if (SM.DISPLAY_WIDTH/5 > event.getX()) {
						left = true;
					} else if (SM.DISPLAY_WIDTH*4/5 < event.getX()) {
						right = true;
					}
					if (SM.DISPLAY_HEIGHT/5 > event.getY()) {
						top = true;
					} else if (SM.DISPLAY_HEIGHT*4/5 < event.getY()) {
						bottom = true;
					}

			        switch(event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			            break;
			        // Only the release counts as a tap, so a drag counts once, at the point where
			        // the finger lifts.
			        case MotionEvent.ACTION_UP:
						onTouchFrame(v, event, top, bottom, left, right);
			            break;
			        }

			        // Returning true on ACTION_DOWN is what keeps the later events of the gesture
			        // coming to this listener and to the detector.
			        return true;
				}
			}
		);

	    gestureDetector = new GestureDetector(this,new SimpleOnGestureListener() {
	        @Override
	        public boolean onDoubleTap(MotionEvent e) {
	        	// A double tap anywhere on the title frame opens the options menu.
	        	openOptionsMenu();
	        	return super.onDoubleTap(e);
	        }

	        @Override
	        public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            int startX = (int) e1.getX();
	            int startY = (int) e1.getY();

				// The larger velocity component decides whether the fling is horizontal or
				// vertical; a downward fling does nothing.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
	            	// 左から右
	                if (velocityX > 0) {
	                	// 画面の左端から始まった場合に実行
	                	if (startX < GS.metrics.widthPixels * 0.05) {
	                		// Only a rightward fling that starts in the leftmost 5 percent opens
	                		// the menu; with widthPixels 1080 the start x must be below 54.
	                		GS.ma.openOptionsMenu();
	                	}
	                } else {
	                	// 右から左
	                	if (GS.bModeDebug) {
		                	// In debug mode a leftward fling relaunches MagMain with CLEAR_TOP and
		                	// a status extra marking a start from settings.
		                	Intent intent = new Intent(GS.ma, MagMain.class);
		                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		                	intent.setAction(Intent.ACTION_MAIN);
		                	intent.putExtra("status", CD.EXTRA_START_FROM_SETTINGS);
		                	GS.ma.startActivity(intent);
	                	}
	                }
	            } else {
	            	if (velocityY > 0) {
	                	// 上から下
	                } else {
	                	// 画面の下のラインから始まった場合に実行
	                    if (startY > GS.metrics.heightPixels * 0.9) {
	                    	// An upward fling opens the menu only if it starts in the bottom
	                    	// tenth, e.g. startY above 1728 when heightPixels is 1920; any
	                    	// exception is only logged.
	                    	try {
								GS.ma.openOptionsMenu();
	    	        		} catch (Exception e) {
	        	    			Common.ePrintStackTrace(e);
	    	        		}
	                    }
	                }
	            }
	            return super.onFling(e1, e2, velocityX, velocityY);
	        }
	    });

		// 外部ログイン認証が未完了なら認証画面へ
		if (((GS.argsBaseUrlOrg.indexOf("http://androidgame.dmm.co.jp") >= 0)
		|| (GS.argsBaseUrlOrg.indexOf("dlsite.com") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("smavide.jp") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("js.deploy.shop-auth.example") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("hbox.jp") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("punigame.com") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("gyutto.com") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("actnw.jp") > 0)
		|| (GS.argsBaseUrlOrg.indexOf("mangagamer.com") > 0))
				&& !bExternalAuthFinished) {
			// Reached when the base URL contains one of the listed host strings and external auth
			// has not finished; CLEAR_TOP is set on the intent for the auth screen.
			Intent intent = new Intent(this, ExternalAuthActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Advances tapCount only when the tap lands in the zone expected at the current count,
	 * otherwise resets it to 0: two top-centre taps, two bottom-centre, then left-top and
	 * right-top twice each alternating, then left-bottom and right-bottom alternating three times
	 * each, with a fourth right-bottom tap at count 14. Reaching 14 turns special debug mode on
	 * and the extra tap reaching 15 turns it off; a tap at count 15 matches no case and resets to
	 * 0.
	 */
	private void onTouchFrame(View v, MotionEvent event, boolean top, boolean bottom, boolean left, boolean right) {
		boolean bCountUp = false;
		if (top && !left && !right && (tapCount == 0 || tapCount == 1)) {
			bCountUp = true;
		} else if (bottom && !left && !right && (tapCount == 2 || tapCount == 3)) {
			bCountUp = true;
		} else if (left && top && (tapCount == 4 || tapCount == 6)) {
			bCountUp = true;
		} else if (right && top && (tapCount == 5 || tapCount == 7)) {
			bCountUp = true;
		} else if (left && bottom && (tapCount == 8 || tapCount == 10 || tapCount == 12)) {
			bCountUp = true;
		} else if (right && bottom && (tapCount == 9 || tapCount == 11 || tapCount == 13 || tapCount == 14)) {
			bCountUp = true;
		}
		if (bCountUp) {
			tapCount++;
		} else {
			tapCount = 0;
		}
		// Count 14 enables the mode for everyone; on a device flagged by GS.bMyPhone or in the
		// package named here, the four centre taps already suffice.
		if (tapCount == 14
			|| (tapCount == 4 && (GS.bMyPhone || GS.ma.getPackageName().equals("jp.quadavex.base")))) {
			GS.bModeDebugSp = true;
			StepExecuter.execDebug(true);
			MessageBroadcastReceiver.makeToast("bModeDebugSp On", Toast.LENGTH_SHORT);
		}
		if (tapCount == 15) {
			GS.bModeDebugSp = false;
			StepExecuter.execDebug(false);
			MessageBroadcastReceiver.makeToast("bModeDebugSp Off", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * HTML last shown in the shop info view; onDestroy empties it.
	 */
	private static String shopInfoHtml = "";

	/**
	 * Fills and reveals the shop info banner only if GS.ccodeResult has at least two entries, shop
	 * info is enabled in settings and entry 1 is non-empty; entry 1 is rendered as HTML and a
	 * non-empty entry 2 becomes the address opened on tap. It does nothing unless context is this
	 * activity, and the remaining views are looked up through GS.ma.
	 */
	public static void editShopInfo(final Context context) {
		TextMgr.addConsoleBufferSp("TitleMenuActivity", "editShopInfo()");
		// 広告ページ
		if (GS.ccodeResult != null && GS.ccodeResult.length > 1
				&& SettingMgr.isShopInfo()
				&& !GS.ccodeResult[1].equals("")) {
			// The cast to Activity for the text view relies on this check; other callers get no
			// effect.
			if (context instanceof TitleMenuActivity) {
				TextView iv = (TextView)((Activity) context).findViewById(RR.getId("id.TitleMenuTvShopInfo"));
				final MovementMethod movementmethod = LinkMovementMethod.getInstance();
				// LinkMovementMethod makes links inside the HTML respond to taps.
				iv.setMovementMethod(movementmethod);
				shopInfoHtml = GS.ccodeResult[1];
				Spanned spanned = Html.fromHtml(shopInfoHtml);
				iv.setText(spanned);

				// Width is the canvas width, height wraps the text, so long HTML grows the banner
				// downward.
				iv.setLayoutParams(new LinearLayout.LayoutParams(SM.CANVAS_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));

				// Without a usable entry 2, no click listener is set on the banner text.
				if (GS.ccodeResult.length > 2 && !GS.ccodeResult[2].equals("")) {
					iv.setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								Common.vibration();
								Common.openWebSite(context, GS.ccodeResult[2]);
							}
						}
					);
				}
				final View iv2 = GS.ma.findViewById(RR.getId("id.TitleMenuLLShopInfo"));
				iv2.setVisibility(View.VISIBLE);

			    // Slides content up from one full parent height below (fromY 1.0 to 0) over 800
			    // ms, speeding up as it goes.
			    Animation anim = new TranslateAnimation(
			            Animation.RELATIVE_TO_PARENT, 0,
			            Animation.RELATIVE_TO_PARENT, 0,
			            Animation.RELATIVE_TO_PARENT, 1,
			            Animation.RELATIVE_TO_PARENT, 0);

			    anim.setDuration(800);
			    anim.setInterpolator(new AccelerateInterpolator());

			    ViewFlipper flpShopInfo = (ViewFlipper)GS.ma.findViewById(RR.getId("id.TitleMenuFpShopInfo"));
			    flpShopInfo.setVisibility(View.VISIBLE);
			    flpShopInfo.setInAnimation(anim);
			    // showNext is what plays the slide-in animation set just above.
			    flpShopInfo.showNext();
			}
	    }

	}

	/**
	 * On screens whose size class is above LARGE, the super call runs while the shared
	 * configuration reports LARGE, and the real layout value is written back right after; smaller
	 * screens go straight to the super call.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config=getResources().getConfiguration();

		if((config.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)
			>Configuration.SCREENLAYOUT_SIZE_LARGE){
			// Saved so the configuration object is left unchanged once the menu call returns.
			int originalScreenLayout=config.screenLayout;
			config.screenLayout=Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout=originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Recomputes machine parameters and redraws the title after rotation or other configuration
	 * changes.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	TextMgr.addConsoleBufferSp(this, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        titleImageRender();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		TextMgr.addConsoleBufferSp(this, "onNewIntent()");
		super.onNewIntent(intent);
	}

	/**
	 * Refreshes screen parameters, scales the title bitmap, fades it in when not returning from a
	 * reload, applies the size setting and refreshes the shop banner; onResume and
	 * onConfigurationChanged both call it.
	 */
	private void titleImageRender() {
		// マシンパラメータ再設定
		SM.machineParamsSetting();

		// タイトル画像
		ImageView iv = ((ImageView)findViewById(RR.getId("id.ImgTitleMenuBack")));
		final Bitmap bm2 = GS.getTitleImage();
		// IMAGE_RATIO is divided by 65536, so a ratio of 98304 scales the bitmap by 1.5 and 65536
		// leaves it at its original size.
		iv.setImageBitmap(Graphics.resizeBitmap(bm2, SM.IMAGE_RATIO/65536f));

		// The start image is hidden until the background has faded in over FADE_TIME and is shown
		// again when the fade ends, so it cannot be tapped during the fade.
		if (!GameMainActivity.bReload) {

			findViewById(RR.getId("id.TitleMenuFpStart")).setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(GS.ma, RR.getId("anim.fadein"));
			anim.setDuration(FADE_TIME);
			anim.setAnimationListener(
				new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						findViewById(RR.getId("id.TitleMenuFpStart")).setVisibility(View.VISIBLE);
					}
				}
			);
			findViewById(RR.getId("id.ImgTitleMenuBack")).startAnimation(anim);
		}

		// FIT_CENTER scales the image to the view; with the original-size setting CENTER shows it
		// unscaled.
		if (!SettingMgr.isOrgSize()) {
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER);
		}

		// Shop情報エディット
		editShopInfo(this);
	}

	@Override
	protected void onStart() {
		TextMgr.addConsoleBufferSp(this, "onStart()");
		super.onStart();

		// 更新の継続
		if (!PersistentMgr.getConfig(CD.CONFIG_PROP_MIN_ADV_VERSINO).equals("")
		        && Integer.parseInt(PersistentMgr.getConfig(CD.CONFIG_PROP_MIN_ADV_VERSINO)) > GS.versionCode) {
				// Shown when the stored minimum version is non-empty and parses above
				// GS.versionCode; a non-numeric value would make parseInt throw here. The dialog
				// comes from onCreateDialog.
				showDialog(CD.DIALOG_INVALID_VERSION);
		}
    }

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
		// Paired with the unregister call in onPause, so the receiver is active only while this
		// screen is in the foreground.
		MessageBroadcastReceiver.getInstance().registerReceiverSet(this);

		// タイトル
		titleImageRender();

		// A half-finished tap sequence does not survive leaving the screen.
		tapCount = 0;

		// サウンド停止
		SoundMgr.stopMedia();
		SoundMgr.stopSeAll();

		// The banner container follows the shop info setting on every resume.
		View v = findViewById(RR.getId("id.TitleMenuLLShopInfo"));
		v.setVisibility(View.VISIBLE);
		if (!SettingMgr.isShopInfo()) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}


		// ロード歳時
		if (GameMainActivity.bReload) {
			// When returning for a reload, the title image, banner and start image stay hidden,
			// and the orientation saved by the game screen is reapplied.
			findViewById(RR.getId("id.ImgTitleMenuBack")).setVisibility(View.GONE);
			findViewById(RR.getId("id.TitleMenuTvShopInfo")).setVisibility(View.GONE);
			findViewById(RR.getId("id.TitleMenuFpStart")).setVisibility(View.GONE);
			setRequestedOrientation(GameMainActivity.screenOrientation);

		} else {
			findViewById(RR.getId("id.ImgTitleMenuBack")).setVisibility(View.VISIBLE);
			findViewById(RR.getId("id.TitleMenuTvShopInfo")).setVisibility(View.VISIBLE);
			// 画面回転
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_ROTATE_MONITOR).toUpperCase().equals(CD.ON)
					&& !Common.isMangagamer()) {
				// Free rotation is allowed only when the rotate ini value is ON and the Common
				// store check is false; otherwise the title is held in sensor landscape.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			// タイトルのBGM鳴らす
			if (FileUtil.isExistAtSd(CD.DN_USER_FILE + CD.USER_FILE_TITLE_BGM)) {
				// startFrom is swapped to the init value only for the playbgm call and restored in
				// finally, so an exception from playback cannot leave it changed.
				String startFrom = GameMainActivity.startFrom;
				GameMainActivity.startFrom = CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC;
				try {
					StepExecuter.execPlaybgm("[playbgm storage=titleBgm]");
				} catch (Exception e) {
        			Common.ePrintStackTrace(e);
				} finally {
					GameMainActivity.startFrom = startFrom;
				}
			}

			// オートランスレッド
			if (DebugMgr.bAutoRun) {
				// 自動実行スレッド
		    	new Thread(new Runnable() {
		    		// Waits 2000 ms in random mode or 100 ms otherwise, then begins a run from
		    		// this background thread.
		    		public void run() {
		    			SystemClock.sleep((DebugMgr.bRandom) ? 2000 : 100);
		    			gameStartFromFirst();
	    			}
		    	}).start();
			}
		}
	}

	/**
	 * Stops any batch download and the BGM, clears the scene and CG caches and releases game list
	 * memory before unregistering the receiver.
	 */
	@Override
	protected void onPause() {
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
		// 一括ダウンロードが残っていたら停止
		BatchDownlaod.stopDl();
		// BGM停止
    	SoundMgr.stopBgm();
    	SceneListMgr.cacheClear();
    	CgListMgr.cacheClear();
		GameListMgr.releaseMemory();

    	MessageBroadcastReceiver.getInstance().unregisterReceiverSet(this);
	}

	@Override
	protected void onStop() {
		TextMgr.addConsoleBufferSp(this, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		super.onDestroy();
		// The static HTML would otherwise outlive the activity.
		shopInfoHtml = "";
	}

	@Override
	protected void onUserLeaveHint() {
		TextMgr.addConsoleBufferSp(this, "onUserLeaveHint()");
		super.onUserLeaveHint();
	}

    /**
     * In auto-run mode it first tries to resume from a save: in ordered mode it loads the slot for
     * the top pending selection, or, when no selections are pending and listMyWay has entries,
     * logs a completion report and stops; in random mode it loads slot 4 if saved. In any other
     * case it starts a new game in GameMainActivity.
     */
    private void gameStartFromFirst() {
    	if (DebugMgr.bAutoRun) {
    		// Only the first pass stamps the start time, so the reported duration covers the whole
    		// run.
    		if (autoRunStartTime == 0) {
    			autoRunStartTime = SystemClock.elapsedRealtime();
    		}
    		// runCount starts at 1 and then increases by one on each pass; it lives in the same
    		// map as the selection counts.
    		DebugMgr.hmAutoRunSelectedCount.put("runCount", (DebugMgr.hmAutoRunSelectedCount.get("runCount") == null) ? 1 : DebugMgr.hmAutoRunSelectedCount.get("runCount")+1);
    		if (!DebugMgr.bRandom) {
    			if (DebugMgr.stackSelect.size() > 0) {
    				// The slot is the stack size plus 3, computed before the pop in the log line:
    				// with 2 pending selections slot 5 is loaded, and the stack is left with 1.
    				SaveLoadMgr.loadPosition = DebugMgr.stackSelect.size() + 3;
    				SaveLoadMgr.loadActiveyStart();
	        		TextMgr.addConsoleBuffer(this, "AutoRun Load. #" + SaveLoadMgr.loadPosition + ", " + DebugMgr.stackSelect.pop());
    				return;
    			} else if (DebugMgr.listMyWay.size() > 0) {
    				// Completion report: elapsed time in ms, end time, opened CG count against the
    				// total, number of selections made (map size minus the runCount entry) and
    				// passed scenario labels.
    				Common.putLogWarning(this,
    					"AutoRun Completed.!?\n"
    					+ "全部の選択肢が選択済みになったっぽい\n"
    					+ "実行時間..." + Common.stringFormat("%1$,3d", SystemClock.elapsedRealtime() - autoRunStartTime) + "ms\n"
    					+ "終了時刻..." + Common.fromUtcToHHMM(Common.todayUTC()) + "\n"
						+ "CG-count: " + CgListMgr.countOpenItems() + "/" + CgListMgr.getHmCgItem().size() + "\n"
    					+ "選択実行回数: " + (DebugMgr.hmAutoRunSelectedCount.size()-1) + "個\n"
    					+ "通過ラベル数: " + SceneListMgr.getListPassedScenario().size()
    				);
    				// Clearing the stamp lets a following run be timed from its own start.
    				autoRunStartTime = 0;
    				return;
    			}
    		} else {
    			// Random mode resumes from slot 4 only when it holds a save; otherwise it falls
    			// through to a new game.
    			if (SaveLoadMgr.isAlreadySave(4)) {
    				SaveLoadMgr.loadPosition = 4;
    				SaveLoadMgr.loadActiveyStart();
    				return;
    			}
    		}
    	}

    	// New game: CLEAR_TOP plus start-from-title and new-game extras.
    	Intent intent = new Intent(this, GameMainActivity.class);
		intent.putExtra("startFrom", CD.EXTRA_START_FROM_TITLE_MENU);
		intent.putExtra("startMode", CD.START_MODE_NEW_GAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

    /**
     * Callers set SaveLoadMgr.loadPosition first; this only hides the banner and start image,
     * fades the title out over FADE_TIME and starts the load when the fade ends. If the title
     * image is not visible nothing happens, including no load.
     */
    public static void gameStartFromLoad(final TitleMenuActivity act) {
		if (act.findViewById(RR.getId("id.ImgTitleMenuBack")).getVisibility() == View.VISIBLE) {
			act.viewToInvisible();
			Animation anim = AnimationUtils.loadAnimation(GS.ma, RR.getId("anim.fadeout"));
			anim.setDuration(FADE_TIME);
			anim.setAnimationListener(
				new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						act.findViewById(RR.getId("id.ImgTitleMenuBack")).setVisibility(View.GONE);
						// The load begins only after the fade, so the title is fully gone before
						// the game view takes over.
						SaveLoadMgr.loadActiveyStart();
					}
				}
			);

			act.findViewById(RR.getId("id.ImgTitleMenuBack")).startAnimation(anim);
		}
    }

	/**
	 * Builds the start dialog; each button's visibility and enabled state come from title ini
	 * values, and a value that contains CD.ON but equals CD.ON2 leaves a button shown but
	 * disabled.
	 */
	private void gameStartDialog() {
		// Inflated with the application context while the dialog itself uses GS.ma and a custom
		// theme.
		LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
		final View view = inflater.inflate(RR.getId("layout.title_menu_game_start"), null);
		final Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogTitleMenuGameStart"));
		dialog.setContentView(view);

		final Button btnStart = (Button)view.findViewById(RR.getId("id.TitleMenuGameStartBtnStart"));
		btnStart.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
			    	Common.vibration();
					dialog.dismiss();

					// The new game starts only from the fade-out end callback; if the title image
					// is already hidden, dismissing the dialog is the only effect.
					if (findViewById(RR.getId("id.ImgTitleMenuBack")).getVisibility() == View.VISIBLE) {
						viewToInvisible();
						Animation anim = AnimationUtils.loadAnimation(GS.ma, RR.getId("anim.fadeout"));
						anim.setDuration(FADE_TIME);
						anim.setAnimationListener(
							new AnimationListener() {
								public void onAnimationStart(Animation arg0) {
								}

								public void onAnimationRepeat(Animation arg0) {
								}

								public void onAnimationEnd(Animation arg0) {
									findViewById(RR.getId("id.ImgTitleMenuBack")).setVisibility(View.GONE);
									gameStartFromFirst();
								}
							}
						);

						findViewById(RR.getId("id.ImgTitleMenuBack")).startAnimation(anim);
					}
				}
			}
		);
		// Unlike the other buttons, Start needs the ini value to equal ON exactly.
		if (!PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_START).toUpperCase().equals(CD.ON)) {
			btnStart.setVisibility(View.GONE);
		}

		final Button btnContinue = (Button)view.findViewById(RR.getId("id.TitleMenuGameStartBtnContinue"));
		btnContinue.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
			    	Common.vibration();

			    	// Slot 104 is rechecked on every tap; if it has no save the button is disabled
			    	// and darkened instead of loading.
			    	if (!SaveLoadMgr.isAlreadySave(104)) {
			    		btnContinue.setEnabled(false);
						// The lighting filter darkens the background so the disabled state is
						// visible.
						btnContinue.getBackground().setColorFilter(new LightingColorFilter( 0xFF7F7F7F, 0 ));
			    	} else {
			    		dialog.dismiss();
				    	SaveLoadMgr.loadPosition = 104;
				    	gameStartFromLoad(TitleMenuActivity.this);
			    	}
				}
			}
		);
		// Continue is hidden when the quick save ini value lacks ON, and disabled when slot 104 is
		// empty or the value equals ON2.
		if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_QUICK_SAVE).toUpperCase().indexOf(CD.ON) < 0) {
			btnContinue.setVisibility(View.GONE);
		} else if (!SaveLoadMgr.isAlreadySave(104)
				|| PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_QUICK_SAVE).toUpperCase().equals(CD.ON2)) {
			btnContinue.setEnabled(false);
			btnContinue.getBackground().setColorFilter(new LightingColorFilter( 0xFF7F7F7F, 0 ));
		}

		final Button btnLoad = (Button)view.findViewById(RR.getId("id.TitleMenuGameStartBtnLoad"));
		btnLoad.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
			    	Common.vibration();
			    	// The load list is requested by broadcast message rather than opened here.
			    	MessageBroadcastReceiver.sendMessage(CD.DIALOG_LOAD_LIST);
					dialog.dismiss();
				}
			}
		);

		final Button btnOptions = (Button)view.findViewById(RR.getId("id.TitleMenuGameStartBtnOptions"));
		btnOptions.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
			    	Common.vibration();
			    	openOptionsMenu();
					dialog.dismiss();
				}
			}
		);

		// Load is hidden without ON in its ini value and disabled, not hidden, for ON2.
		if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_LOAD).toUpperCase().indexOf(CD.ON) < 0) {
			btnLoad.setVisibility(View.GONE);
		} else if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_LOAD).toUpperCase().equals(CD.ON2)) {
			btnLoad.setEnabled(false);
		}

		// closeボタンの処理
		if (!Common.isMangagamer()) {
			// The close button is wired and made visible only when the Common store check is
			// false.
			final View closeBtn = view.findViewById(RR.getId("id.TitleMenuCloseIv"));
			closeBtn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
				    	Common.vibration();
				    	dialog.dismiss();
					}
				}
			);
			closeBtn.setVisibility(View.VISIBLE);
		}

		dialog.show();
	}

	/**
	 * Hides the banner text and the start image, leaving the title image for the fade-out.
	 */
	private void viewToInvisible() {
		findViewById(RR.getId("id.TitleMenuTvShopInfo")).setVisibility(View.GONE);
		findViewById(RR.getId("id.TitleMenuFpStart")).setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		TextMgr.addConsoleBufferSp(this, "dispatchKeyEvent():" + event.getAction() + ":" + event.getKeyCode());

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (GS.ma == null) {
						finish();
					} else {
						showConfirmFinishGame();
					}
					// The Back key-down is consumed here, so the default Back handling does not
					// close the title screen.
					return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Yes opens GameListActivity with SINGLE_TOP; No only closes the dialog, as does cancelling.
	 */
	private void showConfirmFinishGame() {
		AlertDialog.Builder alertDialogBuilder = Common.getAlertDialogBuilder(this);

		// ダイアログの設定
		alertDialogBuilder.setMessage(GS.ma.getString(RR.getId("string.java_title_menu_activity_10")));
		alertDialogBuilder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(GS.ma, GameListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GS.ma.startActivity(intent);
				}
			}
		);

		alertDialogBuilder.setNeutralButton("No", null);

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログの表示
		alertDialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_INVALID_VERSION yields a dialog; every other id returns null.
		switch(id) {
		case CD.DIALOG_INVALID_VERSION:
			// Dialogs from onCreateDialog are kept by the activity, so repeated showDialog calls
			// in onStart reuse the one built here.
			return VerUpMgr.showAlertDialog3();
		}

		return null ;
	}

	/*********************
	 *   Optionsメニュー
	 *********************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 	// Each entry is added only when its ini value contains ON and is added disabled when the
	 	// value equals ON2; the order numbers 10 to 60 fix the display order, with the debug entry
	 	// last at 101.
	 	TextMgr.addConsoleBufferSp(this, "onCreateOptionsMenu()");

		    if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SYSTEM).toUpperCase().contains(CD.ON)) {
		    	MenuItem settingMenuItem = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_SYSTEM, 10, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		    	if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SYSTEM).toUpperCase().equals(CD.ON2)) {
		    		settingMenuItem.setEnabled(false);
		    	}
		    }

			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_CG_LIST).toUpperCase().contains(CD.ON)) {
		    	MenuItem cgListMenuItem = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_CG_LIST, 30, "CG").setIcon(android.R.drawable.ic_menu_my_calendar);
			    if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_CG_LIST).toUpperCase().equals(CD.ON2)) {
		    		cgListMenuItem.setEnabled(false);
		    	}
			}

	    if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SCENE_LIST).toUpperCase().contains(CD.ON)) {
	    	MenuItem sceneListMenuItem = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_SCENE_LIST, 40, GS.ma.getString(RR.getId("string.java_title_menu_activity_20"))).setIcon(android.R.drawable.ic_menu_slideshow);
		    if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SCENE_LIST).toUpperCase().equals(CD.ON2)) {
	    		sceneListMenuItem.setEnabled(false);
	    	}
	    }

	    if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_BATCH_DOWNLOAD).toUpperCase().contains(CD.ON)) {
	    	MenuItem batchDownloadMenuItem = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_BATCH_DOWNLOAD, 50, GS.ma.getString(RR.getId("string.java_title_menu_activity_30"))).setIcon(android.R.drawable.ic_menu_upload);
	    	if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_BATCH_DOWNLOAD).toUpperCase().equals(CD.ON2)) {
	    		batchDownloadMenuItem.setEnabled(false);
	    	}
	    }

	    	if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_HELP).toUpperCase().contains(CD.ON)) {
		    	MenuItem helpMenuItem = menu.add(CD.OPTION_MENU_GROUP_NORMAL, CD.OPTION_MENU_ITEM_HELP, 60, "Help").setIcon(android.R.drawable.ic_menu_help);
		    	if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_HELP).toUpperCase().equals(CD.ON2)) {
		    		helpMenuItem.setEnabled(false);
		    	}
	    	}

	    	// The debug group is always added; onPrepareOptionsMenu decides whether it is shown.
	    	menu.add(CD.OPTION_MENU_GROUP_DEBUG, CD.OPTION_MENU_ITEM_DEBUG_MENU, 101, "Debug Menu").setIcon(android.R.drawable.ic_menu_view);
	    // Returning true lets the menu be displayed.
	    return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// As in GameMainActivity: the panel is built again, or it would not open a second time.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TextMgr.addConsoleBufferSp(this, "onPrepareOptionsMenu()");

		// Rechecked each time the menu is prepared, so a change in GS.bCanIChangeToDebug shows or
		// hides the debug entry at the next opening.
		if (GS.bCanIChangeToDebug) {
			menu.setGroupVisible(CD.OPTION_MENU_GROUP_DEBUG, true);
		} else {
			menu.setGroupVisible(CD.OPTION_MENU_GROUP_DEBUG, false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	 	TextMgr.addConsoleBufferSp(this, "onOptionsItemSelected():itemId=" + item.getItemId());

        switch(item.getItemId()) {
        case CD.OPTION_MENU_ITEM_SYSTEM:
        	SettingMgr.apper(this).show();
            break;
        case CD.OPTION_MENU_ITEM_SCENE_LIST:
        	// In debug mode the scene list is opened with no preselected next scene and its
        	// auto-advance variable reset to "0".
        	if (GS.bModeDebug) {
        		SceneListMgr.nextSceneIndexForDebug = -1;
        		VarMgr.htTfVar.put("tf.debugSceneListNextSceneAuto", "0");
            }

		   		Intent intent = new Intent(this, SceneListActivity.class);
		   		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   		startActivity(intent);
        	break;
        case CD.OPTION_MENU_ITEM_CG_LIST:
       	 	Intent intent2 = new Intent(this, CgListActivity.class);
       	 	intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	 	startActivity(intent2);
            break;
        case CD.OPTION_MENU_ITEM_BATCH_DOWNLOAD:
        	// A new BatchDownlaod instance is created on each selection; onPause stops any running
        	// download through the static stopDl.
        	new BatchDownlaod().apperBatchDownload(this);
           	break;
        case CD.OPTION_MENU_ITEM_DEBUG_MENU:
        	DebugMgr.apper().show();
        	break;
        case CD.OPTION_MENU_ITEM_HELP:
        	HelpMgr.apper().show();
        	break;
        }

        // Every item falls through to the super call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
