/*
 * Holds the debug switches as static flags and builds the debug dialog whose toggles and buttons
 * change them and start the debug tools. init, onDebug and offDebug set the flags as a group, and
 * the last two also copy the mode into the tf.debugMode variable. The file and CG checks run
 * BatchDownlaod work on a worker thread and then send a message, and the matching show methods
 * build the result dialogs. Other tools show variable and image dumps, the recorded route and
 * passed labels, keep a capped stack of serialized save snapshots, and compose a debug mail with a
 * screenshot. init must run before pushDebugSave or the auto-run toggle, because it creates the
 * collections they use.
 */
package jp.quadavex.cmn.mgr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.CgListActivity;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.SceneListActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.DebugView;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.saveload.SaveData;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.Base64;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * デバッグ関係の各種ツールを管理します。
 * デバッグメニュー、自動ルーチンなど
 */
public class DebugMgr {

	/**
	 * Each switch is reset to false by offDebug and has a toggle in apper. A tap there changes the
	 * flag only while GS.bModeDebug is true.
	 */
	public static boolean bStepByStep = false;
    public static boolean bCloud = false;
	public static boolean bForceDL = false;
	public static boolean bAutoRun = false;
	public static boolean bWarningMsg = false;
	public static boolean bMemoryInfo = false;
	public static boolean bConsole = false;
	public static boolean bControlStep = false;
	public static boolean bRandom = false;
	
	/**
	 * Route record read by myWay. A map with one key prints as a heading. A larger map prints as a
	 * choice list in which true values are marked [*] and false values [ ]. It is emptied when
	 * auto run is switched on.
	 */
	public static ArrayList<LinkedHashMap<String, Boolean>> listMyWay = new ArrayList<>();
	/**
	 * Created only in init, so it stays null until init has run.
	 */
	public static Stack<String> stackSelect;
	/**
	 * Holds Base64 text of serialized SaveData snapshots, capped at 30 entries by pushDebugSave.
	 */
	public static Stack<String> stackDebugSave;
	/**
	 * Created in init and emptied when auto run is switched on.
	 */
	public static HashMap<String,Integer> hmAutoRunSelectedCount;
	/**
	 * Set to empty by init. While it is null or empty, apper hides the mail button. debugMail
	 * sends to it as the only recipient.
	 */
	public static String debugMailadr;
	
	/**
	 * offDebug runs first, so every flag starts false and tf.debugMode is "0". The collections are
	 * then replaced with new empty ones, which drops anything they held.
	 */
	public static void init() {
		offDebug();
		GS.bModeDebugSp = false;
		stackSelect = new Stack<>();
		stackDebugSave = new Stack<>();
		hmAutoRunSelectedCount = new HashMap<>();
		debugMailadr = "";
	}
	
	public static void resetGame() {
		DebugView.gotoStoTar = "";		// デバッグ：goto指定解除
	}
	
	/**
	 * デバッグモードON
	 */
	public static void onDebug() {
    	GS.bModeDebug = true;
    	// Forced download is switched on together with debug mode. offDebug is what switches it
    	// back off.
    	bForceDL = true;
    	bWarningMsg = !(GS.argsTitleId != null && GS.argsTitleId.equals("test/A000000001"));	// test/A000000001のときはデフォでWarn表示OFFにしておく
    	if (GS.bMyPhone) {
    		GS.bModeDebugSp = true;	// 自分の機種のときにSP専用デバッグモードONでOK
    	}
		// 変数空間に反映
		VarMgr.htTfVar.put("tf.debugMode", "1");
	}
	
	/**
	 * デバッグセーブを追加
	 */
	public static void pushDebugSave() {
		// Any failure is only logged, so a failed snapshot leaves the stack unchanged.
		try {
			SaveData sd = new SaveData();
			// The object is filled from the current game state before serialization. Writing it
			// before this call would store an empty snapshot.
			sd.createSaveData();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(sd);
			// Closing flushes the object stream's buffered bytes into baos. Without it,
			// toByteArray could return a truncated stream.
			oos.close();
			stackDebugSave.push(new String(Base64.encode(baos.toByteArray())));
			// スタックが増えた場合は古いのを削除
			if (stackDebugSave.size() > 30) {
				// Stack is a Vector, so index 0 is the bottom, which holds the oldest snapshot.
				// The 31st push evicts the first one, which keeps the count at 30.
				stackDebugSave.remove(0);
			}
		} catch(Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * デバッグモードOFF
	 */
	public static void offDebug() {
    	// Clears every flag set by onDebug and by the dialog toggles, including the two mode
    	// flags.
    	GS.bModeDebug = false;
    	GS.bModeDebugSp = false;
    	bStepByStep = false;
    	bCloud = false;
    	bForceDL = false;
       	bAutoRun = false;
       	bWarningMsg = false;
       	bControlStep = false;
       	bMemoryInfo = false;
       	bConsole = false;
       	bRandom = false;
		// 変数空間に反映
		VarMgr.htTfVar.put("tf.debugMode", "0");
	}
	
	/**
	 * デバッグダイアログを表示
	 */
	public static Dialog apper() {
        // Builds and wires the dialog but does not show it. The caller receives it and must call
        // show. Each toggle starts from the current value of its flag, so reopening the dialog
        // reflects earlier changes.
        LayoutInflater inflater = LayoutInflater.from(GS.ma.getApplicationContext());
        View view = inflater.inflate(RR.getId("layout.debug"), null);
        final Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogDebug"));
        Common.permitStrictModeAll();
        
		Button btnClearAll = (Button) view.findViewById(RR.getId("id.DbgClearAllBtn"));
        btnClearAll.setOnLongClickListener(new OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
        		// The wipe runs on a new thread. MagMain is restarted even if the delete throws,
        		// because the catch only logs. The restart carries the initialize status plus the
        		// all-clear-debug extra. Returning false reports the long press as not consumed.
        		new Thread(new Runnable() {
        			public void run() {
        				try {
        					dialog.dismiss();
        					DataClearMgr.deleteDirFromSd("");
        				} catch(Exception e) {
        					Common.ePrintStackTrace(e);
        				}
    					// CLEAR_TOP closes any activities stacked above an existing MagMain
    					// instance. EXCLUDE_FROM_RECENTS keeps the restarted task out of the
    					// recents list.
    					Intent intent = new Intent(GS.ma, MagMain.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    					// 初期化ステータスを指定してMagMainを起動
    					intent.putExtra("status", CD.EXTRA_STATUS_INITIALIZE);
    					intent.putExtra("status3", CD.EXTRA_STATUS_ALL_CLEAR_DEBUG);
    					GS.ma.startActivity(intent);
        			}
        		}).start();
        		return false;
			}
        });
		
		Button btnTextHistory = (Button) view.findViewById(RR.getId("id.DbgTextHistoryBtn"));
        btnTextHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The history is requested by broadcast message instead of being opened directly
				// from here. The debug dialog is then closed.
				MessageBroadcastReceiver.sendMessage(CD.DIALOG_TEXT_HISTORY);
				dialog.dismiss();
			}
        });
		
		// マイウェイ（ルート表示）
		Button btnMyWay = (Button) view.findViewById(RR.getId("id.DbgMyWayBtn"));
		// The route dialog opens on top of the debug dialog, which stays open.
		btnMyWay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myWay();	// マイウェイダイアログ呼ぶ
			}
        });
		
		// 通過ラベル確認
		Button btnCompLabel = (Button) view.findViewById(RR.getId("id.DbgCompLabelBtn"));
        btnCompLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkCompLabel();
			}
        });
        
		// 変数情報
		Button btnVarInfo = (Button) view.findViewById(RR.getId("id.DbgVarInfoBtn"));
        btnVarInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showVarInfo();
			}
        });
        
		// 乱数モード
		final ToggleButton tbRandom = (ToggleButton) view.findViewById(RR.getId("id.DbgRandomTb"));
        // Every toggle follows this pattern. When debug mode is off, the setChecked call undoes
        // the user's tap, so the button always shows the stored flag.
        tbRandom.setChecked(bRandom);
        tbRandom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bRandom = tbRandom.isChecked();
				}
				tbRandom.setChecked(bRandom);
			}
        });
		
		Button btnClearGame = (Button) view.findViewById(RR.getId("id.DbgClearGameBtn"));
        // Unlike clear-all, this runs on the UI thread and does not dismiss the dialog. It resets
        // only the sf variables, then restarts MagMain with the title-ini-replace status.
        btnClearGame.setOnLongClickListener(new OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
	        	VarMgr.clearsfvar();	// sf変数をすべてリセット
				Intent intent = new Intent(GS.ma, MagMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	            // 初期化ステータスを指定してMagMainを起動
		        intent.putExtra("status", CD.EXTRA_STATUS_INITIALIZE);
		        intent.putExtra("status2", CD.EXTRA_STATUS_TITLE_INI_REPLACE);
	            GS.ma.startActivity(intent);
	            return false;
			}
        });
        
		Button btnCheckCg = (Button) view.findViewById(RR.getId("id.DbgCheckCgBtn"));
        // The CG and file checks need a long press. They only start background work; their results
        // come back in separate dialogs.
        btnCheckCg.setOnLongClickListener(new OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
        		checkCgList();
	            return false;
			}
        });
        
		Button btnCheckFile = (Button) view.findViewById(RR.getId("id.DbgCheckFileBtn"));
        btnCheckFile.setOnLongClickListener(new OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
        		checkFile();
	            return false;
			}
        });
        
		final ToggleButton tbStepByStep = (ToggleButton) view.findViewById(RR.getId("id.DbgStepByStepTb"));
        tbStepByStep.setChecked(bStepByStep);
        tbStepByStep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bStepByStep = tbStepByStep.isChecked();
				}
				tbStepByStep.setChecked(bStepByStep);
			}
        });
		
		final ToggleButton tbCloud = (ToggleButton) view.findViewById(RR.getId("id.DbgCloudTb"));
        tbCloud.setChecked(bCloud);
        tbCloud.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bCloud = tbCloud.isChecked();
				}
				tbCloud.setChecked(bCloud);
			}
        });
		
		final ToggleButton tbControlStep = (ToggleButton) view.findViewById(RR.getId("id.DbgControlStepTb"));
        tbControlStep.setChecked(bControlStep);
        tbControlStep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bControlStep = tbControlStep.isChecked();
				}
				tbControlStep.setChecked(bControlStep);
				// TitleMenuActivityでControlStepがONにされたときはスロット番号の比率を10000にする
				if (bControlStep && GS.ma instanceof TitleMenuActivity) {
					SlotMgr.setSlotNumberRatio(10000);
				}
			}
        });
		
		final ToggleButton tbForceDL = (ToggleButton) view.findViewById(RR.getId("id.DbgForceDLTb"));
        tbForceDL.setChecked(bForceDL);
        tbForceDL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bForceDL = tbForceDL.isChecked();
				}
				tbForceDL.setChecked(bForceDL);
			}
        });
        
        final ToggleButton tbAutoRun = (ToggleButton) view.findViewById(RR.getId("id.DbgAutoRunTb"));
        tbAutoRun.setChecked(bAutoRun);
        tbAutoRun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bAutoRun = tbAutoRun.isChecked();
				}
				tbAutoRun.setChecked(bAutoRun);
				// ONになったときには各種配列をクリア
				if (bAutoRun) {
					// Route record, selection stack, selection counts, CG open items,
					// passed-scenario list, slot map and save data are all emptied, so an auto run
					// starts with no progress. If clearing the saves throws, the error is logged
					// and the other resets stay in place.
					listMyWay.clear();
					stackSelect.clear();
					hmAutoRunSelectedCount.clear();
					CgListMgr.resetOpenItems();
					SceneListMgr.getListPassedScenario().clear();
					SlotMgr.clearMap();
					try {
						SaveLoadMgr.clearSavedata();	// セーブデータもクリア
					} catch(Exception e) {
						Common.ePrintStackTrace(e);
					}
				}
			}
        });
       
        final ToggleButton tbWarningMsg = (ToggleButton) view.findViewById(RR.getId("id.DbgWarningMsgTb"));
        tbWarningMsg.setChecked(bWarningMsg);
        tbWarningMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bWarningMsg = tbWarningMsg.isChecked();
				}
				tbWarningMsg.setChecked(bWarningMsg);
			}
        });
        
        final ToggleButton tbMemoryInfo = (ToggleButton) view.findViewById(RR.getId("id.DbgMemoryInfoTb"));
        tbMemoryInfo.setChecked(bMemoryInfo);
        tbMemoryInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bMemoryInfo = tbMemoryInfo.isChecked();
				}
				tbMemoryInfo.setChecked(bMemoryInfo);
			}
        });
        
        final ToggleButton tbConsole = (ToggleButton) view.findViewById(RR.getId("id.DbgConsoleTb"));
        tbConsole.setChecked(bConsole);
        tbConsole.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GS.bModeDebug) {
					bConsole = tbConsole.isChecked();
				}
				tbConsole.setChecked(bConsole);
			}
        });
        
		Button btnCg = (Button) view.findViewById(RR.getId("id.DbgCgBtn"));
        btnCg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GS.ma, CgListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				GS.ma.startActivity(intent);
			}
        });
		
		Button btnScene = (Button) view.findViewById(RR.getId("id.DbgSceneBtn"));
        btnScene.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        Intent intent = new Intent(GS.ma, SceneListActivity.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        GS.ma.startActivity(intent);
		        dialog.dismiss();
			}
        });
        
		// デバッグメールボタン
		Button btnDebugmail = (Button) view.findViewById(RR.getId("id.DbgMailBtn"));
        // The button is shown only when a mail address has been set, since debugMail sends to that
        // address alone.
        if (debugMailadr != null && !debugMailadr.equals("")) {
        	btnDebugmail.setVisibility(View.VISIBLE);
        } else {
        	btnDebugmail.setVisibility(View.GONE);
        }
        btnDebugmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				debugMail("");
			}
        });
    	
        final ToggleButton tbOnOff = (ToggleButton) view.findViewById(RR.getId("id.DbgOnOffTb"));
        tbOnOff.setChecked(GS.bModeDebug);
        tbOnOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // This is the master switch. execDebug gets the new state first, and then
		        // GS.bModeDebug is updated.
		        if (!tbOnOff.isChecked()) {
		        	StepExecuter.execDebug(false);
		         } else {
		        	StepExecuter.execDebug(true);
		        }
		        GS.bModeDebug = tbOnOff.isChecked();
		       	// Every toggle is re-read from its flag, so the dialog matches the flags as they
		       	// stand after the switch.
		       	tbStepByStep.setChecked(bStepByStep);
		        tbCloud.setChecked(bCloud);
		        tbForceDL.setChecked(bForceDL);
		        tbAutoRun.setChecked(bAutoRun);
		        tbWarningMsg.setChecked(bWarningMsg);
		        tbMemoryInfo.setChecked(bMemoryInfo);
		        tbConsole.setChecked(bConsole);
		        tbControlStep.setChecked(bControlStep);
		        tbRandom.setChecked(bRandom);
		        
		        if (GS.bModeDebugSp) {
		        	// The toast appears only when the SP debug mode flag is set.
		        	MessageBroadcastReceiver.makeToast(GS.phoneInfo, 1);
		        }
			}
        });

        dialog.setContentView(view);
        
        // The timer restarts on every kind of dismiss, whether from a button, the close icon or
        // any other path, but only when GS.ma is a GameMainActivity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
			public void onDismiss(DialogInterface dialog) {
        		// デバッグウインドウが閉じられたタイミングでタイマー再開
        		if (GS.ma instanceof GameMainActivity) {
        			StepExecuter.startTimer();
        		}
			}
		});
        
		// ダイアログの×ボタンが押されたときの処理
		view.findViewById(RR.getId("id.DebugCloseIv")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close icon vibrates before it dismisses. The dismiss then triggers the timer
				// restart above.
				Common.vibration();
				dialog.dismiss();
			}
		});
        
		return dialog;
	}
	
	/**
	 * 各種変数・画像情報をダイアログ表示
	 */
	private static void showVarInfo() {
        // Reuses the route dialog's layout and style, filling the same text view with the
        // getVarInfo dump.
        LayoutInflater inflater = LayoutInflater.from(GS.ma.getApplicationContext());
        View view = inflater.inflate(RR.getId("layout.myway"), null);
		TextView tvMyway = (TextView) view.findViewById(RR.getId("id.MywayText"));
		tvMyway.setText(getVarInfo());
        
        Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogMyway"));
        dialog.setContentView(view);
        dialog.show();
	}

	/**
	 * 各種変数・画像・List/Map情報を文字列で取得
	 */
	private static String getVarInfo() {
        // The dump is assembled in a fixed order. First come the sf, f and tf variable spaces,
        // each as "key = value" lines. Then come the visible front-page and back-page images, and
        // last the list and map variables. Both showVarInfo and debugMail use it.
        String varInfo = "";
		
		// sfvarの内容表示
		String[] keys = VarMgr.htSfVar.getHt().keySet().toArray(new String[]{});
		// Keys are sorted so the dump has a stable, alphabetical order instead of hash order.
		Arrays.sort(keys);
		for (int i = 0 ; i < keys.length; i++) {
			varInfo += keys[i] + " = " +  VarMgr.htSfVar.getHt().get(keys[i]) + "\n";
		}
		
		// フラグ空間の内容表示
		keys = VarMgr.htFVar.getHt().keySet().toArray(new String[]{});
		Arrays.sort(keys);
		for (int i = 0 ; i < keys.length; i++) {
			varInfo += keys[i] + " = " + VarMgr.htFVar.getHt().get(keys[i]) + "\n";
		}
		
		// 変数空間の内容表示
		keys = VarMgr.htTfVar.getHt().keySet().toArray(new String[]{});
		Arrays.sort(keys);
		for (int i = 0 ; i < keys.length; i++) {
			varInfo += keys[i] + " = " + VarMgr.htTfVar.getHt().get(keys[i]) + "\n";
		}
		
		// 画像情報表示
		String[] values = new String[]{"name", "posX", "posY", "opacity", "index", "zoom", "zoomh", "zoomv", "orgX", "orgY", "blur", "colorFilterRGBA"};
		varInfo += "\n■画像情報(表ページ)";
		varInfo += magImageField(Graphicer.getInstance().getFaceBackImage(), values);
		// On each page the background image comes first, followed by every foreground image.
		// Hidden or unnamed ones add nothing.
		for (MagImage mi : Graphicer.getInstance().getFaceForeImages()) {
			varInfo += magImageField(mi, values);
		}
		varInfo += "\n■画像情報(裏ページ)";
		varInfo += magImageField(Graphicer.getInstance().getShadowBackImage(), values);
		for (MagImage mi : Graphicer.getInstance().getShadowForeImages()) {
			varInfo += magImageField(mi, values);
		}
		varInfo += "\n";
		
		// List、Mapの内容表示
		varInfo += "\n■List,Map情報";
		varInfo += listMapField(VarMgr.htSfVarListMap);
		varInfo += listMapField(VarMgr.htFVarListMap);
		varInfo += listMapField(VarMgr.htTfVarListMap);
		return varInfo;
	}
	
	/**
	 * List、Mapの内容表示
	 */
	private static String listMapField(HashMap<String,Object> hm) {
		String varInfo = "";
		// Each key becomes a heading, followed by its entries joined with commas. For example, key
		// a holding the list [x, y] adds "\n●a\nx,y,". A value that is neither a List nor a Map
		// adds only its heading.
		String[] keys = hm.keySet().toArray(new String[]{});
		Arrays.sort(keys);
		for (int i = 0 ; i < keys.length; i++) {
			varInfo += "\n●" + keys[i] + "\n";
			if (hm.get(keys[i]) instanceof List<?>) {
				for (String str : (List<String>) hm.get(keys[i])) {
					varInfo += str + ",";
				}
			} else if (hm.get(keys[i]) instanceof Map<?,?>) {
				for (Map.Entry<String, String> e : ((Map<String, String>) hm.get(keys[i])).entrySet()) {
					varInfo += e.getKey() + "=" + e.getValue() + ",";
				}
			}
		}
		return varInfo;
	}

	/**
	 * 画像情報表示
	 */
	private static String magImageField(MagImage mi, String[] values) {
		String resultStr = "";
		// An image that is hidden or has a null or empty name returns an empty string. Otherwise
		// the output is its layer name line followed by ",name=…,posX=…" for each requested field.
		if (mi.bVisible && mi.name != null && !mi.name.equals("")) {
			resultStr += "\n●" + mi.fieldValue("layerName") + "\n";
			for (String value : values) {
				resultStr += "," + value + "=" + mi.fieldValue(value);
			}
		}
		return resultStr;
	}
	
	/**
	 * マイウェイ（ルート表示）
	 */
	private static void myWay() {
		String way = "";
		for (int i = 0; listMyWay != null && i < listMyWay.size(); i++) {
			LinkedHashMap<String, Boolean> map = listMyWay.get(i);
			if (map.size() == 1) {
				way += "\n" + map.keySet().toArray()[0] + "\n";
			} else {
				way += "　　↓\n";
				Iterator<String> ite = map.keySet().iterator();
				while(ite.hasNext()) {
					String key = ite.next();
					if (!key.equals("")) {	// 空のキーは表示しない
						if (map.get(key)) {
							way += "[*]";
						} else {
							way += "[ ]";
						}
						way += key + "\n";
					}
				}
			}
		}
		
        LayoutInflater inflater = LayoutInflater.from(GS.ma.getApplicationContext());
        View view = inflater.inflate(RR.getId("layout.myway"), null);
		TextView tvMyway = (TextView) view.findViewById(RR.getId("id.MywayText"));
		tvMyway.setText(way);
        
        Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogMyway"));
        dialog.setContentView(view);
        dialog.show();
	}
	
	/**
	 * 通過ラベルを確認ダイアログで表示
	 */
	private static void checkCompLabel() {
		// BatchDownlaod.init runs first so that getStotarAry has labels to return. Each label is
		// sorted by SceneListMgr.isPassedScenario, and the unpassed list is shown first. A failure
		// only logs, and no dialog appears.
		try {
			BatchDownlaod.init();
			String[] stotarAry = BatchDownlaod.getStotarAry();
			String compLabel = "";
			String notCompLabel = "";
			for (String stotar : stotarAry) {
				if (SceneListMgr.isPassedScenario(stotar)) {
					compLabel += stotar + "\n";
				} else {
					notCompLabel += stotar + "\n";
				}
			}
			String msg = "[未通過ラベル]\n" + notCompLabel + "\n[既通過ラベル]\n" + compLabel;
			Common.getAlertDialogBuilder(GS.ma)
				.setCancelable(false)
				.setTitle("通過ラベルチェック")
				.setMessage(msg)
				.setPositiveButton("Close", null)
				.create()
				.show();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * CG一覧に設定されたファイルがシナリオ中に存在するかを別スレッドでチェックし、結果表示を依頼します
	 */
	private static void checkCgList() { 
		// The BatchDownlaod work runs off the UI thread. It then asks for the result display by
		// message instead of building a dialog on this worker thread. showCheckCgList builds that
		// dialog.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				BatchDownlaod.releaseMemory();
				BatchDownlaod.getPartsList();
				MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DEBUG_DIALOG_CHECK_CGLIST);
			}
		});
		thread.start();
	}
	
	/**
	 * CG一覧チェック結果ダイアログ表示
	 */
	public static void showCheckCgList() {
		try {
			// Only the CG key is lower-cased, so a key counts as present only when fileList holds
			// exactly its lower-case form.
			ArrayList<String> fileList = BatchDownlaod.getFileList();
			String msg = "";
			String[] fnAry = CgListMgr.getHmCgItem().keySet().toArray(new String[]{});
			for (int i = 0; i < CgListMgr.getHmCgItem().size(); i++) {
				if (!fileList.contains(fnAry[i].toLowerCase())) {
					msg += fnAry[i] + "\n";
				}
			}
			String title = "";
			// An empty msg means no CG key was missing, so the OK title and text replace it.
			// Otherwise the missing names follow an explanation.
			if (msg.equals("")) {
				title = "【問題なし】";
				msg = "CG一覧に設定されたファイルは全てシナリオ中に存在します。";
			} else {
				title = "【問題あり】";
				msg = "CG一覧に設定されたファイルの内、以下のファイルがシナリオ中に存在しません。\n\n" + msg;
			}
			Common.getAlertDialogBuilder(GS.ma)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("Close", null)
				.create()
				.show();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * ファイルチェック
	 */
	private static void checkFile() {
		// Same worker-thread pattern as checkCgList, but it sends the file-check message, whose
		// display side is showCheckFile.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				BatchDownlaod.releaseMemory();
				BatchDownlaod.getPartsList();
				MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DEBUG_DIALOG_CHECK_FILE);
			}
		});
		thread.start();
	}
	
	/**
	 * ファイルチェック結果ダイアログ表示
	 */
	public static void showCheckFile() {
		try {
			ArrayList<String> partsList = BatchDownlaod.getPartsList();
			ArrayList<String> fileList = BatchDownlaod.getFileList();
			String msg = "";
			String msg2 = "";
			ArrayList<String> list = new ArrayList<>();
			for (int i = 0; i < partsList.size(); i++) {
				// Each parts entry is reduced to one name. The code splits on "," and keeps
				// element 0, splits that on ":" and keeps element 1, then removes the extension
				// and lower-cases the result. An entry with no ":" throws here and goes to the
				// catch.
				list.add(Common.removeExtension(Common.splitToStringAry(Common.splitToStringAry(partsList.get(i), ",")[0], ":")[1]).toLowerCase());
			}
			for (int i = 0; i < fileList.size(); i++) {
				String fn = fileList.get(i);
				// First pass: names in fileList that no parts entry produced. These decide the
				// title.
				if (!list.contains(fn)) {
					msg += fn + "\n";
					// Each finding is also written to the console buffer, so it survives after the
					// dialog is closed.
					TextMgr.addConsoleBufferSp("DebugMgr", "checkFile," + fn);
				}
			}
			for (int i = 0; i < list.size(); i++) {
				String fn = list.get(i);
				// Second pass: names produced from parts that are absent from fileList. Any name
				// containing "_m" or "_js" anywhere is skipped, so "bg_mask" is excluded along
				// with "x_m".
				if (!fileList.contains(fn) && fn.indexOf("_m") < 0	&& fn.indexOf("_js") < 0) {
					msg2 += fn + "\n";
					TextMgr.addConsoleBufferSp("DebugMgr", "checkFile2," + fn);
				}
			}
			String title = "";
			// The title depends only on the first pass. Second-pass findings are appended below
			// and never change an OK title.
			if (msg.equals("")) {
				title = "【問題なし】";
				msg = "シナリオ中のstorageで指定されたファイルは全て存在します。";
			} else {
				title = "【問題あり】";
				msg = "シナリオ中のstorageで指定されたファイルの内、以下のファイルが存在しません。\n\n" + msg;
			}
			if (!msg2.equals("")) {
				msg += "\n\nシナリオ中のstorageで指定されていないファイルが存在します。\n\n" + msg2;
			}
			Common.getAlertDialogBuilder(GS.ma)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("Close", null)
				.create()
				.show();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * デバッグメールを呼び出します
	 * @param msg 本文に追加するメッセージ
	 */
	public static void debugMail(String msg) {
		// Requests a screenshot and switches back to the front page. The body is built from the
		// title id, the current slot's T2 parameter, the message text with control codes removed,
		// msg, and the getVarInfo dump. Any failure only logs, and no mail app opens.
		try {
			Graphics.bGetScreenshot = true;	// スクショ撮影依頼
            Graphicer.showFace(true);		// 表画面に戻す
			
			// メーラーの宛先・件名・本文などを書き込み、Intent経由でメーラーを呼び出す
	        String body = GS.mapArgs.get("titleid") + "\n\n";
	        body += SlotMgr.getCurrentSlot().getParamT2() + "\n\n";
    		body += Common.deleteControlCode(TextMgr.getInstance().getTextForSavedata()) + "\n\n" + msg + "\n\n";
    		body += getVarInfo();
	        
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	// EXTRA_EMAIL takes an array of addresses. Here it holds the single debugMailadr.
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{debugMailadr});
        	intent.putExtra(Intent.EXTRA_SUBJECT, "");
        	intent.putExtra(Intent.EXTRA_TEXT, body);
	        String className = null;
	        // Searches the activities that can handle this send intent. The loop stops at the
	        // first one in the target package that has a class name, and the intent is then aimed
	        // at it explicitly.
	        List<ResolveInfo> matches = GS.ma.getPackageManager().queryIntentActivities(intent, 0);
	        for (ResolveInfo info : matches) {
	            if (info.activityInfo.packageName.equals("com.google.android.gm")) {
	                className = info.activityInfo.name;
	                if(className != null){
	                	break;
	                }
	            }
	        }
	        intent.setClassName("com.google.android.gm", className);	// Gmailを設定
			// A screenshot is attached only if one exists and has not been recycled.
			if (SaveLoadMgr.screenshot != null && !SaveLoadMgr.screenshot.isRecycled()) {
				// Scales the image to a height of 256 pixels. For example, a 1080-pixel-tall
				// screenshot gives a ratio of about 0.237. The resized bitmap replaces the stored
				// screenshot.
				float ratio = 256 / (float) SaveLoadMgr.screenshot.getHeight();
				SaveLoadMgr.screenshot = Graphics.resizeBitmap(SaveLoadMgr.screenshot, ratio);
				String fn = FileUtil.appBaseDirSd() + "screen.png";
				File file = new File(fn);
		        FileOutputStream outStream = new FileOutputStream(file);
				SaveLoadMgr.screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.close();
				// The file is shared through a FileProvider whose authority is the package name
				// plus ".fileprovider", which gives the receiving app a content URI instead of a
				// raw file path.
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GS.ma, GS.ma.getPackageName() + ".fileprovider", file));
			}
        	GS.ma.startActivity(intent);
		} catch(Exception e) {
			Common.ePrintStackTrace(e);
		}
	}
	
	/**
	 * 最後のラベルを表示し、タイトルに戻るかを確認するダイアログ
	 */
	public static void showDialogReturnTitleOnBControlStep(Context context) {
		// The dialog can be cancelled. It shows the current slot's T2 parameter as the last label.
		// Title finishes StepExecuter.gameMain and then opens the title menu; Close only
		// dismisses.
		Common.getAlertDialogBuilder(context)
			.setCancelable(true)
			.setTitle("Return To Title")
			.setMessage("last label is\n" + SlotMgr.getCurrentSlot().getParamT2())
			.setPositiveButton("Title", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					StepExecuter.gameMain.finish();
					Common.showTitleMenu();
				}
			})
			.setNegativeButton("Close", null)
			.create()
			.show();
	}
}
