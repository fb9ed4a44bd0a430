/*
 * Full-screen viewer that steps through the selected CG images, either sliding with a ViewFlipper
 * or fading one image view in over another. The current image comes from CgListMgr's selection
 * index, and each step moves that index and loads the next bitmap into the view about to appear.
 * Horizontal flings and taps step manually and stop auto-play. Vertical flings start auto-play and
 * adjust its interval, with a TickHandler posting the next step repeatedly. The transition mode is
 * chosen in an options-menu dialog and persisted between sessions.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.PersistentMgr;
import jp.quadavex.cmn.mgr.SettingMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;

public class CgViewActivity extends Activity {

	private static final int SLIDE_TIME = 300;
	private static final int FADE_TIME = 300;

	private static final int CHANGE_MODE_SLIDE = 0;
	private static final int CHANGE_MODE_FADE = 1;

	private Animation inFromRight;
	private Animation outToLeft;
	private Animation inFromLeft;
	private Animation outToRight;
	private ImageView iv;
	private ImageView ivNext;
	private ImageView ivFade;
	private ImageView ivFadeNext;
	/**
	 * Its parity tells which of iv and ivNext the flipper currently shows: even means iv.
	 */
	private int flipCount;
	private GestureDetector gestureDetector;
	/**
	 * True while auto-play is running; stopTimer uses it so the stop toast appears only once.
	 */
	private boolean bAutoNow = false;
	/**
	 * The active auto-play handler; setting it to null or replacing it ends the previous tick
	 * chain.
	 */
	private TickHandler tickHandler;
	/**
	 * Auto-play delay in milliseconds, reset to 2000 on every resume.
	 */
	private int intervalTime;
	private int changeMode;
	private ViewFlipper viewflipper;
	private Animation fadeIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SM.machineParamsSetting();
		setContentView(RR.getId("layout.cg_view"));

		bAutoNow = false;

		iv = (ImageView) findViewById(RR.getId("id.CgViewImg"));
		ivNext = (ImageView) findViewById(RR.getId("id.CgViewImgNext"));
		ivFade = (ImageView) findViewById(RR.getId("id.CgViewFadeImg"));
		ivFadeNext = (ImageView) findViewById(RR.getId("id.CgViewFadeImgNext"));

		// scaleType
		if (!SettingMgr.isOrgSize()) {
			// Images are fit to the view unless the original-size setting is on, in which case
			// they are centered unscaled.
			iv.setScaleType(ScaleType.FIT_CENTER);
			ivNext.setScaleType(ScaleType.FIT_CENTER);
			ivFade.setScaleType(ScaleType.FIT_CENTER);
			ivFadeNext.setScaleType(ScaleType.FIT_CENTER);
		} else {
			iv.setScaleType(ScaleType.CENTER);
			ivNext.setScaleType(ScaleType.CENTER);
			ivFade.setScaleType(ScaleType.CENTER);
			ivFadeNext.setScaleType(ScaleType.CENTER);
		}

		View frameLayout = findViewById(RR.getId("id.CgViewFL"));
		frameLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				TextMgr.addConsoleBufferSp(this, "onLongClick()");
				return false;
			}
		});
		frameLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CgViewActivity.this.onTouch(v, event);
				// Returning false leaves the event unconsumed, so the long-click listener still
				// receives it.
				return false;
			}
		});

		viewflipper = (ViewFlipper) findViewById(RR.getId("id.CgViewVF"));
		flipCount = 0;

		AnimationHelper animationHelper = new AnimationHelper();
		inFromLeft = animationHelper.inFromLeftAnimation();
		outToRight = animationHelper.outToRightAnimation();
		inFromRight = animationHelper.inFromRightAnimation();
		outToLeft = animationHelper.outToLeftAnimation();

		fadeIn = animationHelper.fadeInAnimation();

		gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				CgViewActivity.this.onFling(e1, e2, velocityX, velocityY);
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A single tap stops auto-play and steps to the next image.
				stopTimer();
				showImage(true);
				return super.onSingleTapUp(e);
			}
		});

		findViewById(RR.getId("id.CgViewCloseIv")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.vibration();
				finish();
			}
		});
		changeModeSetting();
	}

	/**
	 * Reads the persisted mode, defaulting to slide when none is saved, and shows only that mode's
	 * views, loading the current image into the visible one.
	 */
	private void changeModeSetting() {
		if (!PersistentMgr.getEtc(CD.ETC_CG_VIEW_CHAGE_MODE).equals("")) {
			changeMode = Integer.parseInt(PersistentMgr.getEtc(CD.ETC_CG_VIEW_CHAGE_MODE));
		} else {
			changeMode = CHANGE_MODE_SLIDE;
		}

		if (changeMode == CHANGE_MODE_SLIDE) {
			iv.setVisibility(View.VISIBLE);
			ivNext.setVisibility(View.VISIBLE);
			viewflipper.setVisibility(View.VISIBLE);
			((ImageView) viewflipper.getCurrentView()).setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
			ivFade.setVisibility(View.GONE);
			ivFadeNext.setVisibility(View.GONE);
		} else {
			ivFade.setVisibility(View.VISIBLE);
			ivFadeNext.setVisibility(View.VISIBLE);
			ivFade.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
			iv.setVisibility(View.GONE);
			ivNext.setVisibility(View.GONE);
			viewflipper.setVisibility(View.GONE);
		}
	}

	private void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		MessageBroadcastReceiver.toastCancel();
		// Horizontal flings step manually: rightward velocity goes back, leftward goes forward.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			stopTimer();
			if (velocityX > 0) {
				showImage(false);
			} else {
				showImage(true);
			}
		} else {
			if (velocityY > 0) {
				// A downward fling shortens the interval by 500 ms, an upward one lengthens it.
				startTimer(-500);
			} else {
				startTimer(500);
			}
		}
	}

	protected void onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
	}

	public void showImage(boolean bNext) {

		if (changeMode == CHANGE_MODE_SLIDE) {
			showImageSlide(bNext);
		} else if (changeMode == CHANGE_MODE_FADE) {
			showImageFade(bNext);
		}
	}

	private void showImageSlide(boolean bNext) {
		// Current
		if (flipCount % 2 == 0) {
			// When flipCount is even the flipper shows iv, so the current image goes there and the
			// next one goes into ivNext, and the reverse when it is odd.
			iv.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		} else {
			ivNext.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		}
		// Move Next
		CgListMgr.moveCgView(!bNext);
		// Next
		if (flipCount % 2 == 0) {
			ivNext.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		} else {
			iv.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		}
		// After showNext the other view is displayed, so the parity must flip with it; for
		// example, at 0 the flipper moves to ivNext and the count becomes 1.
		flipCount++;

		if (bNext) {
			viewflipper.setInAnimation(inFromRight);
			viewflipper.setOutAnimation(outToLeft);
		} else {
			viewflipper.setInAnimation(inFromLeft);
			viewflipper.setOutAnimation(outToRight);

		}
		// The animations set just above decide whether the new view enters from the right or from
		// the left.
		viewflipper.showNext();
	}

	/** フェード用 */
	private void showImageFade(boolean bNext) {
		// Current
		ivFade.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		// Move Next
		CgListMgr.moveCgView(!bNext);
		// Next
		ivFadeNext.setImageBitmap(CgListMgr.cgGetImageBySelectIndex().get());
		// ivFade keeps the old image while ivFadeNext fades in with the new one.
		ivFadeNext.startAnimation(fadeIn);
	}

	/**
	 * Builds the transition animations; the slide ones move the view horizontally by whole parent
	 * widths over SLIDE_TIME with acceleration.
	 */
	public class AnimationHelper {

		Animation inFromRightAnimation() {
			// Starts one parent width to the right (1.0) and ends in place (0.0).
			Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromRight.setDuration(SLIDE_TIME);
			inFromRight.setInterpolator(new AccelerateInterpolator());
			return inFromRight;
		}

		Animation outToLeftAnimation() {
			Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoLeft.setDuration(SLIDE_TIME);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
			return outtoLeft;
		}

		Animation inFromLeftAnimation() {
			Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromLeft.setDuration(SLIDE_TIME);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
		}

		Animation outToRightAnimation() {
			Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoRight.setDuration(SLIDE_TIME);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
		}

		Animation fadeInAnimation() {
			// Loads the fade-in resource and overrides its duration with FADE_TIME.
			Animation anim = (Animation) AnimationUtils.loadAnimation(GS.ma, RR.getId("anim.fadein"));
			anim.setDuration(FADE_TIME);
			return anim;
		}
	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
		// Its auto-play toasts are sent as messages, as in the title and the game.
		MessageBroadcastReceiver.getInstance().registerReceiverSet(this);
		// Every resume resets the delay to 2000 ms, which the first auto-play toast shows as 2.0.
		intervalTime = 2000;
	}

	@Override
	protected void onPause() {
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
		MessageBroadcastReceiver.getInstance().unregisterReceiverSet(this);
		// Dropping the handler ends any tick chain, because its next message no longer finds
		// itself in the field.
		tickHandler = null;
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CD.OPTION_MENU_ITEM_CGVIEW_MODE, 0,
				CustomApplication.getStaticContext().getString(RR.getId("string.java_cg_view_activity_10"))).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CD.OPTION_MENU_ITEM_CGVIEW_MODE:
			showDialog();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	private void showDialog() {
		AlertDialog.Builder bld = Common.getAlertDialogBuilder(this);
		bld.setCancelable(true);
		final String items[] = new String[] { getString(RR.getId("string.java_cg_view_activity_20")), getString(RR.getId("string.java_cg_view_activity_30")) };
		// The list index doubles as the mode value: 0 is slide and 1 is fade.
		bld.setSingleChoiceItems(items, changeMode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				changeMode = item;
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling also dismisses the dialog, so the dismiss listener saves and applies
				// the mode.
				dialog.cancel();
			}
		});
		final AlertDialog dialog = bld.create();
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including back or an outside tap, so the choice is
				// always saved and applied.
				PersistentMgr.putEtc(CD.ETC_CG_VIEW_CHAGE_MODE, Integer.toString(changeMode), true);
				changeModeSetting();
			}
		});
		dialog.show();
	}

	public void stopTimer() {
		// Clearing the handler ends the tick chain; nothing happens when auto-play is not running.
		if (bAutoNow) {
			bAutoNow = false;
			MessageBroadcastReceiver.makeToast(getString(RR.getId("string.java_cg_view_activity_40")), Toast.LENGTH_SHORT);
			tickHandler = null;
		}
	}

	public void startTimer(int t) {
		// Min Time
		if (intervalTime + t > 0) {
			// The interval changes only while it stays positive; for example 500 with t -500 gives
			// 0, so it stays 500.
			intervalTime += t;
		} else {
			// At the minimum, an already running auto-play is left as it is and no toast is shown;
			// a stopped one still starts.
			if (bAutoNow) {
				return;
			}
		}
		// Start
		bAutoNow = true;
		// Shows the interval in seconds, for example 1500 ms as 1.5.
		MessageBroadcastReceiver.makeToast(getString(RR.getId("string.java_cg_view_activity_50")) + " "
				+ ((float) intervalTime / (float) 1000) + GS.ma.getString(RR.getId("string.java_cg_view_activity_60")), Toast.LENGTH_SHORT);
		synchronized (this) {
			// Only the first call creates a handler; later calls change the interval, which the
			// next tick picks up.
			if (tickHandler == null) {
				tickHandler = new TickHandler();
				tickHandler.sleep(0);
			}
		}
	}

	private class TickHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			synchronized (CgViewActivity.this) {
				// Checks that the field still holds this instance, so setting it to null or to a new
				// handler ends this chain.
				if (tickHandler == this) {
					showImage(true);
					// Reschedules after the interval plus the slide time, for example 2000 + 300 =
					// 2300 ms.
					tickHandler.sleep(intervalTime + SLIDE_TIME);
				}
			}
		}

		public void sleep(long delayMills) {
			// Removes any pending tick first so at most one message is queued.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	};
}
