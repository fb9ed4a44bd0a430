/*
 * Holds the choices of the current select command in five parallel vectors, one entry per choice,
 * and turns a pick by the user or the auto-player into variable updates, extra steps and a jump.
 * Choices with link text appear in a ListView whose adapter appear() builds after showSelect()
 * posts a message. Choices without link text are screen rectangles that drawSelectArea() hit-tests
 * on each touch, lighting a layer and drawing a crosshair. clickSelect() hides the list and runs
 * selectExec() on a new thread, whose finally block resets the vectors and sets the next wait
 * status. keepSelectData() and restoreSelectData() push and reload snapshots so a selectAgain
 * target can show the same choices again.
 */
package jp.quadavex.cmn.mgr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.ErrorViewActivity;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.SceneListActivity;
import jp.quadavex.cmn.graphic.DebugView;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.Graphics2;
import jp.quadavex.cmn.graphic.ImageMover;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.graphic.MagText;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.saveload.SaveData;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

public class SelectMgr {
	/**
	 * The five vectors share one index, so entry i of each belongs to choice i; selectExec() reads
	 * them all at selectIdx, so they must be filled to equal length or elementAt throws.
	 */
	private static Vector<String> vecLinks;            /*=== link指定の選択肢 :: [1選択肢:string]*/
	private static Vector<String> vecTargets;        /*=== 選択肢の実行ターゲット :: [1選択肢:storage,target] 又は http URL */
	private static Vector<String> vecExps;          /*=== 選択肢に対する変数処理 ["n1=n1+n2,f2=f1+f5"]等。０文字の場合は無視する。*/
	private static Vector<String> vecAreas;       /*=== area指定の配列 :: [1選択肢:left,top,width,height,ImageName]*/
	private static Vector<String> vecExeces;    /*=== 選択肢に対するexec */
        
	/**
	 * Snapshots pushed by keepSelectData(); restoreSelectData() reads the top one without removing
	 * it, and the stack is emptied when a choice is made while bKeepSelect is false.
	 */
	private static Stack<SelectData> stSelectData;
	
	public static boolean bKeepSelect = false;                  /*=== 現在の選択肢はキープ選択か */
	private static boolean bAppearFinished  = false;    /*=== 表示処理完了時 */
    /**
     * Percentage applied to the list font size; showSelect() sets it from the fontscale parameter
     * or back to 100, and selectAgain passes the last value again.
     */
    private static int fontscale = 100;
    
    /**
     * Gravity given to the list's FrameLayout params in appear().
     */
    public static int gravity;
    
    /**
     * Resource id of the nine-patch set by frameSetting(); getView() loads a new drawable from
     * this id for each row, while frameDrawable only tells whether a frame is set.
     */
    private static int frameId;
	public static NinePatchDrawable frameDrawable = null;
	/**
	 * Name of the frame now loaded, compared with Graphicer's selectFrameName so a changed name
	 * triggers a reload; empty means no frame.
	 */
	private static String frameName = "";
	
	/**
	 * Index of the area under the finger, or -1 when none; only a change of this value vibrates
	 * and redraws.
	 */
	private static int selectedAreaIndex = -1;
	/**
	 * Set during one hit test in drawSelectArea() and cleared at its end, so it only tells whether
	 * the current touch hit an area.
	 */
	public static boolean areaSelected = false;
	/**
	 * Set on the release that executes an area, so later touches are ignored until afterSelected()
	 * or showSelect() clears it.
	 */
	private static boolean bSelectAreaCompleted = false;
	
    /**
     * When true, an area runs on release without the hover step that vibrates and marks it, and
     * all area layers are hidden before each hit test.
     */
    public static boolean bSingleClick;
	
    /**
     * Resets the choice vectors and area state, then drops every kept snapshot.
     */
    public static void init() {
    	afterSelected();
    	clearStack();
    }
    
    /**
     * Each vector is replaced by a new instance instead of being cleared, so snapshots in
     * stSelectData that hold the old vectors keep their choices.
     */
    private static void afterSelected() {
        vecLinks = new Vector<String>();
        vecTargets = new Vector<String>();
        vecExps = new Vector<String>();
        vecAreas = new Vector<String>();
        vecExeces = new Vector<String>();
        bKeepSelect = false;
        bSelectAreaCompleted = false;
        resetAreaStatus();
    }
    
    private static void resetAreaStatus() {
    	selectedAreaIndex = -1;
  		areaSelected = false;
  		frameName = "";
    }
    
    private static void clearStack() {
    	stSelectData = new Stack<SelectData>();
    }
        
	/**
	 * Builds and shows the choice list; the finally block sets bAppearFinished even after an
	 * error, so autoSelect(), which polls that flag, is released.
	 */
	public static void appear() {
		try {
            // A running transition is stopped and given 100 ms before the face is redrawn under
            // the list.
            if ( ImageMover.isTransNow() ) {
                Graphicer.stoptrans("");
                Thread.sleep(100L);
            }
            Graphicer.showFace(true);
            
	        String[] selectItems = new String[vecLinks.size()];
	        for (int i = 0; i < selectItems.length; i++) {
	        	selectItems[i] = vecLinks.elementAt(i);
	        }

			// Example: a default size of 32, ratio 1.0 and fontscale 125 give (int)(32 * 1.0 * 125
			// / 100) = 40 px.
			final int fontSize = (int)(SM.FONT_SIZE_DEFAULT * SettingMgr.fontSizeRatio() * fontscale / 100.0f);
			
	        Paint p = new Paint();
	        p.setTextSize(fontSize);
	        
	        // The font size in px doubles as the step by which the list width shrinks.
	        int shift = (int)p.getTextSize();
	        
	        // Starts at the canvas width and narrows by shift until some item plus one full-width
	        // margin character no longer fits in cnt - 20 px, or cnt drops below half the canvas;
	        // isOver is never reset, so one overflow ends the loop.
	        int cnt = SM.CANVAS_WIDTH;
	        boolean isOver = false;
	        String margin = "あ";
	        while (cnt > 0) {
	        	for (int i = 0; i < selectItems.length; i++) {
		        	if (p.breakText(selectItems[i] + margin, true, cnt - 20, null) <= selectItems[i].length()) isOver = true;
		        }
	        	
	        	if (isOver || cnt < SM.CANVAS_WIDTH / 2) break;
	        	cnt -= shift;
	        }
	        // Steps back to the last width at which every item fit, then caps it one step below
	        // the canvas. Example with canvas 960 and shift 32: an item needing 580 px fits at 608
	        // (588 usable) but not at 576, so cnt ends at 608; if an item overflows at once, 992
	        // is capped to 928.
	        cnt += shift;
	        if (cnt > SM.CANVAS_WIDTH - shift) cnt = SM.CANVAS_WIDTH - shift;
	        
	        ListView listView = MessageBroadcastReceiver.getInstance().getGameMainInterface().getListView();
	        
	        FrameLayout.LayoutParams lp = 
	        	new FrameLayout.LayoutParams(cnt, ViewGroup.LayoutParams.WRAP_CONTENT, SelectMgr.gravity);
	        listView.setLayoutParams(lp);
		    // Each row gets the computed font size and a style chosen per row in getView().
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(GS.ma, RR.getId("layout.select_row_item"), selectItems) {

		    	@Override
		    	public View getView(int position, View convertView,	ViewGroup parent) {
		    		
		    		TextView	tv = (TextView) super.getView(position, convertView, parent);
		    		
		    		try {
			    		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	    			
			            // Reloads the frame when Graphicer names a different, non-empty frame, so
			            // a frame change between selects reaches these rows.
			            if (Graphicer.getInstance().selectFrameName != null && !Graphicer.getInstance().selectFrameName.equals("")
			            	&& !Graphicer.getInstance().selectFrameName.equals(frameName)) {
			            	frameSetting(Graphicer.getInstance().selectFrameName);
			            }
			            
			            // Rows whose target is fakelink,fakelink are drawn grey, and clickSelect()
			            // ignores them.
			            if(vecTargets.elementAt(position).equals("fakelink,fakelink")) {
			            	tv.setTextColor(Color.argb(255, 170, 170, 170));
			            	tv.setShadowLayer(1.0f, 1.5f, 1.5f, Color.argb(255, 255, 255, 255)); 
			            }
			            else if (frameDrawable != null) {
			        		// Framed rows take text and shadow colours from the first face text,
			        		// so rows use that text's colours.
			        		tv.setBackgroundDrawable((NinePatchDrawable)GS.ma.getResources().getDrawable(frameId));
			    			MagText mt = TextMgr.getInstance().getFaceTexts()[0];
			    			tv.setTextColor(mt.getFontColor());
			    			tv.setShadowLayer(1.0f, 1.5f, 1.5f, mt.getShadowColor());
			        	}
			            else {
			            	tv.setTextColor(Color.argb(255, 0, 0, 0));
			            	tv.setShadowLayer(1.0f, 1.5f, 1.5f, Color.argb(255, 255, 255, 255));
			            }
					} catch (Exception e) {
						Common.ePrintStackTrace(e);
					}
		    		return tv;
		    	}
		    };
		    listView.setAdapter(adapter);

			listView.setVisibility(View.VISIBLE);
			listView.setLayoutAnimation(GameMainActivity.controller);
		}
		catch(Exception e) {
			Common.ePrintStackTrace(e);
		}
		finally {
			bAppearFinished = true;
		}
	}

	/**
	 * During a debug step auto-run nothing is drawn, but bAppearFinished is still set so
	 * autoSelect() can proceed.
	 */
	public static void showSelect(HashMap<String, String> hm) {
		if (DebugMgr.bControlStep && DebugMgr.bAutoRun) {
			// デバッグの自動実行時は描画要求を出さない
			bAppearFinished = true;
			return;
		}

		bAppearFinished = false;
		// An empty first link means the choices are areas rather than list items; vecLinks must
		// hold at least one entry or get(0) throws.
		if (!vecLinks.get(0).equals("")) {
	    	if (hm.get("fontscale") != null) fontscale = Integer.parseInt(hm.get("fontscale"));
	    	else fontscale = 100;
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_SELECT_LISTVIEW_ON);
		}
		else {
			// Area mode restores the image level, re-arms touch handling and draws a starting
			// crosshair at the screen centre.
			SM.imageLevelRestoreBySkipOff(true);
			// area用処理
			bSelectAreaCompleted = false;
			drawTouchPoint(SM.DISPLAY_WIDTH / 2, SM.DISPLAY_HEIGHT / 2);
			bAppearFinished = true;
			return;
		}
	}
	
	/**
	 * Looks up a drawable named frame; on success records the name in both places and loads it,
	 * otherwise, including on any error, clears the name and drawable so rows fall back to plain
	 * black text.
	 */
	public static void frameSetting(String frame) {
		try {
			if (RR.isExistId("drawable."+frame)) {
				int id = RR.getId("drawable."+frame);
				Graphicer.getInstance().selectFrameName = frameName = frame;
				frameId = id;
				frameDrawable = (NinePatchDrawable)GS.ma.getResources().getDrawable(frameId);
				return;
			}
		}
		catch(Exception e) {
			Common.ePrintStackTrace(e);
		}

		Graphicer.getInstance().selectFrameName = frameName = "";
		frameDrawable = null;
	}
	
	/**
	 * Both touch entry points route into drawSelectArea() and only log errors, so a bad area entry
	 * does not escape to the caller.
	 */
	public static void onDown(MotionEvent e) {
		try {
			drawSelectArea(e);
		}
		catch(Exception ex) {
			Common.ePrintStackTrace(ex);
		}
	}

	/**
	 * Same handling as onDown(); a release event reaching here is what executes an area.
	 */
	public static void onTouch(View v, MotionEvent event) {
		try {
			drawSelectArea(event);
		}
		catch(Exception e) {
			Common.ePrintStackTrace(e);
		}
	}

	private static void drawSelectArea(MotionEvent e) throws Exception {
		// Once an area has been executed, further touches do nothing until the state is reset.
		if (bSelectAreaCompleted) return;
		
		if (GS.bModeDebug && DebugMgr.bMemoryInfo) {
    		DebugView.drawMemoryStatus();
			TextMgr.refreshText();
		}
			
		boolean bShowFace = false;
		// Hides every area's highlight layer (field 4 of the entry) before the hit test, so only
		// the area under the finger ends up shown.
		if (selectedAreaIndex >= 0 || bSingleClick) {
			for (int i = 0; i < vecAreas.size(); i++) {
				final String area = vecAreas.get(i);
				if (!area.equals("")) {
					final String[] pos = Common.splitToStringAry(area, ",");
	        		MagImage mi = Graphicer.getInstance().magImageFromHt(new HashMap<String, String>(){{
        		    	put("page", "fore");
        		    	put("layer", pos[4]);
        		    }}, true, true);
	        		if (mi != null) mi.setBVisible(false);
				}
			}
		}
		
		final int tDownX = (int) e.getX();
		final int tDownY = (int) e.getY();
		// The canvas is centred in the display, so the touch is shifted by these offsets into
		// canvas coordinates before comparing with the rectangles.
		final int baseX = (SM.DISPLAY_WIDTH - SM.CANVAS_WIDTH) / 2;
		final int baseY = (SM.DISPLAY_HEIGHT - SM.CANVAS_HEIGHT) / 2;
		for (int i = 0; i < vecAreas.size(); i++) {
			String area = vecAreas.get(i);
			if (!area.equals("")) {
				String[] pos = Common.splitToStringAry(area, ",");
				// Strict comparisons leave the edges outside: after conversion, an area with left
				// 100, top 200, width 300 and height 50 at zero offsets hits x 101..399 and y
				// 201..249.
				if (tDownX - baseX > ajustPos(pos[0]) && tDownX - baseX < ajustPos(pos[0]) + ajustPos(pos[2])
					&& tDownY - baseY > ajustPos(pos[1]) && tDownY - baseY < ajustPos(pos[1]) + ajustPos(pos[3]) ) {
					areaSelected = true;
					final String[] pos2 = pos;
					// An image name of "null" means the area has no highlight layer.
					if (pos[4] != null && !pos[4].equals("null")) {
						MagImage mi = Graphicer.getInstance().magImageFromHt(new HashMap<String, String>(){{ 
							put("page", "fore"); 
							put("layer", pos2[4]); }}, true, true);
						if (mi != null) mi.setBVisible(true);
					}

					// 指を離した時点で選択実行
					if (e.getAction() == MotionEvent.ACTION_UP) {
						// bSelectAreaCompleted is set before the choice runs on its own thread, so
						// events arriving meanwhile are ignored.
						bSelectAreaCompleted = true;
						clickSelect(i);
						TextMgr.refreshText();
						if (bSingleClick) Graphicer.showFace(true);
						if (StepExecuter.isSkipModeNow()) SM.imageLevelDownBySkipOn();
						return;
					}
					else if (!(selectedAreaIndex == i || bSingleClick)) {
						// Only entering a new area vibrates and redraws; staying on the same area,
						// or single-click mode, keeps scanning the remaining areas without
						// feedback.
						bShowFace = true;
						Common.vibration();
						selectedAreaIndex = i;
						break;
					}
				}
			}
		}
		// Touching outside every area cancels any toast and, if an area was marked, redraws the
		// face to remove its highlight.
		if (!areaSelected) {
			MessageBroadcastReceiver.toastCancel();
			if (selectedAreaIndex >= 0) bShowFace = true;
			selectedAreaIndex = -1;
		}
		areaSelected = false;

		if (bShowFace) Graphicer.showFace(true);

		// The crosshair is drawn for every touch that does not execute an area, including touches
		// outside all areas.
		drawTouchPoint(tDownX, tDownY);
		return;
	}
	
	public static void drawTouchPoint(int x, int y) {
		// A zero stroke width on the first face text turns the crosshair off; restoreSelectData()
		// puts back the width saved by keepSelectData().
		if (TextMgr.getInstance().getFaceTexts()[0].paintText.getStrokeWidth() == 0) {
			return;
		}
		int baseX = (SM.DISPLAY_WIDTH - SM.CANVAS_WIDTH) / 2;
		int baseY = (SM.DISPLAY_HEIGHT - SM.CANVAS_HEIGHT) / 2;
		// Touches outside the centred canvas draw nothing.
		if (x < baseX || x > SM.CANVAS_WIDTH + baseX) return;
		if (y < baseY || y > SM.CANVAS_HEIGHT + baseY) return;
		
		try {
			Graphics2.lock();
			TextMgr.refreshText();
			MagText mt = TextMgr.getInstance().current();
			
			// Alpha is the text alpha scaled by opacity: alpha 200 with opacityText 128 gives 200
			// * 128 / 255 = 100.
			mt.paintText.setARGB(
					mt.frontColorA * mt.opacityText / 255,
					mt.frontColorR,
					mt.frontColorG,
					mt.frontColorB
				);
			
			// One full-width horizontal and one full-height vertical line through the touch point,
			// mapped from display to canvas coordinates and shifted by the margins.
			Graphics2.drawLine(SM.MARGIN_WIDTH, SM.MARGIN_HEIGHT + y - baseY, SM.MARGIN_WIDTH + SM.CANVAS_WIDTH, SM.MARGIN_HEIGHT + y - baseY, mt.paintText);
			Graphics2.drawLine(SM.MARGIN_WIDTH + x - baseX, SM.MARGIN_HEIGHT, SM.MARGIN_WIDTH + x - baseX, SM.MARGIN_HEIGHT + SM.CANVAS_HEIGHT, mt.paintText);
		}
		finally {
			// unlock runs even if drawing fails, so Graphics2 is not left locked.
			Graphics2.unlock(false);
		}
	}

	/**
	 * Area fields are integers in script units; a non-numeric field throws NumberFormatException,
	 * which onDown() or onTouch() catches and logs.
	 */
	private static int ajustPos(String pos) {
		return SM.convPos(Integer.parseInt(pos));
	}
	
	// *** AutoPlay用 ******************************************
	//     オートプレイモードでの select 自動選択処理
	public static void autoSelect() {
        // Polls every 10 ms until appear() or showSelect() sets bAppearFinished, so the choices
        // are in place before one is picked.
        int pos = -1;
        // 表示処理の完了を待つ
        while (!bAppearFinished) SystemClock.sleep(10);
        
        // 選択URLを作る
        String varInfo = "";
        // f変数情報
        String[] keys = VarMgr.htFVar.getHt().keySet().toArray(new String[0]);
        // Sorting the f-variable names makes the same variable state give the same string, and so
        // the same hash, on every visit.
        Arrays.sort(keys);
        for (String key : keys) {
        	varInfo += key + "=" + VarMgr.htFVar.getHt().get(key) + ",";
        }
        // セレクト情報
        String showLinks = GS.ma.getString(RR.getId("string.java_src_40")) + String.valueOf(DebugMgr.hmAutoRunSelectedCount.get("runCount")) + "周目\n";
        // リンク情報
        for(int i = 0; i < vecTargets.size(); i++){
            showLinks += "#"+i+":"+vecLinks.get(i)+"\n";
        }
        if (!DebugMgr.bRandom) {
        	//画面上に選択肢を表示
        	for(int i = 0; i < vecTargets.size(); i++){
        		// Each choice is keyed by an MD5 of variable state, script position, target and
        		// expression; the first key not yet in hmAutoRunSelectedCount is taken and
        		// recorded with count 1, so each pass takes a choice not yet taken in that state.
        		try {
        			//今回と同一seqの選択肢が含まれなければ選択
        			String ele = Crypt.mD5Digest32Hex(
        					varInfo + ":"
        					+ SlotMgr.getCurrentSlot().nowPosition() + ","
        					+ vecTargets.get(i) + ","
        					+ vecExps.get(i)
    						);
        			if(!DebugMgr.hmAutoRunSelectedCount.containsKey(ele)){
        				pos = i;
        				showLinks += "\n" + " ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓\n"
        						   + "\n" +"#"+i+":"+vecLinks.get(i) 
        		        		   + "\n" + "\nCG-count: " + CgListMgr.countOpenItems() + "/" + CgListMgr.getHmCgItem().size()
        		        		   + "\n" + "選択実行回数: " + DebugMgr.hmAutoRunSelectedCount.size() + "個"
        		        		   + "\n" + "スタック残: " + DebugMgr.stackSelect.size() + "個"
        		        		   + "\n" + "通過ラベル数: " + SceneListMgr.getListPassedScenario().size();
        				MessageBroadcastReceiver.makeToast(showLinks, 1);
        				DebugMgr.hmAutoRunSelectedCount.put(new String(ele), 1);
        				TextMgr.addWarningMsg(showLinks);
        				break;
        			}
        		}
        		catch (Exception e) {
					Common.ePrintStackTrace(e);
					MessageBroadcastReceiver.makeToast(e.toString(), 1);
        		}
        	}
        	// When every choice has already been taken in this state, the run ends by returning to
        	// the title.
        	if(pos<0){
        		// 周回終了
        		StepExecuter.execReturntitle(null);
        		return;
        	}
        	else if (pos < vecTargets.size() - 1) {
        		// 自動スタック保存
        		String s = pos + SlotMgr.getCurrentSlot().nowPosition(); // 選択肢 と前の位置をつなぐ
        		// Unless the last choice was taken, a key joining index, position and all targets
        		// is pushed, and the game is saved to slot stack size + 3, e.g. slot 5 after the
        		// second push.
        		for (int i = 0; i < vecTargets.size(); i++) {
        			s += vecTargets.get(i); // 選択肢のターゲットをつなぐ
        		}
        		DebugMgr.stackSelect.push(s);
        		SaveLoadMgr.save(DebugMgr.stackSelect.size() + 3);
        	}
        }
        //=== ランダム選択
        else {
        	try {
        		int cnt = 1;
        		//local save
        		if(!SaveLoadMgr.isAlreadySave(4)){
        			// Slot 4 is written only once, as the local save for this mode.
        			SaveLoadMgr.save(4);
        		}
        		
        		//前の選択肢より実行回数が少ない最初の選択肢を選ぶ
        		for(int i = 0;i<vecTargets.size();i++){
        			//今回と同一seqの選択肢が含まれなければ選択
        			String ele = Crypt.mD5Digest32Hex(
        					varInfo + ":"
        					+ SlotMgr.getCurrentSlot().nowPosition() + ","
        					+ vecTargets.get(i) + ","
        					+ vecExps.get(i)
    						);

        			// Takes the first choice that is unseen or has a lower count than the choice
        			// before it, with cnt carrying that earlier count. Example: counts 2,2,1 pick
        			// the third, stored as 2; counts 3,3,3 match nothing, so the first is picked
        			// and stored as 4.
        			if(!DebugMgr.hmAutoRunSelectedCount.containsKey(ele)
        					|| cnt > DebugMgr.hmAutoRunSelectedCount.get(ele)){
        				pos = i;
        				break;
        			}
        			cnt = DebugMgr.hmAutoRunSelectedCount.get(ele);
        		}
        		if (pos < 0) {
        			pos = 0;
        			cnt ++;
        		}
        		// カウントを投入
        		String ele = Crypt.mD5Digest32Hex(
    					varInfo + ":"
    					+ SlotMgr.getCurrentSlot().nowPosition() + ","
    					+ vecTargets.get(pos) + ","
    					+ vecExps.get(pos)
						);
        		MessageBroadcastReceiver.makeToast(showLinks
        				+ "\n" + " ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓\n"
        				+ "\n" +"#"+pos+":"+vecLinks.get(pos) 
		        		+ "\n" + "\nCG-count: " + CgListMgr.countOpenItems() + "/" + CgListMgr.getHmCgItem().size()
		        		+ "\n" + "選択実行回数: " + DebugMgr.hmAutoRunSelectedCount.size() + "個"
		        		+ "\n" + "この選択累計: " + cnt + "回目"
		        		+ "\n" + "通過ラベル数: " + SceneListMgr.getListPassedScenario().size(), 0);
        		// Raising the picked choice to the count of the choices before it makes later
        		// passes favour choices with lower counts.
        		DebugMgr.hmAutoRunSelectedCount.put(new String(ele) , cnt);
        	}
            catch (Exception e) {
				Common.ePrintStackTrace(e);
				MessageBroadcastReceiver.makeToast(e.toString(), 1);
            } 
        }
        clickSelect(Math.abs(pos));
	}
	
    public static void sceneListAutoSelect() {
        // *** シーンリストをオートプレイで処理する場合用 *****
    	int selected = -1;
    	// After a 2 s pause, picks the last choice whose target contains sceneListNextScene.
    	SystemClock.sleep(2000);
    	for (int i = 0; i < SelectMgr.getVecTargets().size(); i++) {
    		if (SelectMgr.getVecTargets().get(i).indexOf("sceneListNextScene") >= 0) {
    			selected = i;
    		}
    	}
    	clickSelect(Math.abs(selected));
    	// ***********************************************
	}
    
    public static void clickSelect(final int selectIdx) {
    	// An index past the end, or a fake link, does nothing.
    	if (vecTargets.size() <= selectIdx || vecTargets.elementAt(selectIdx).equals("fakelink,fakelink")) return;
    	MessageBroadcastReceiver.sendMessage(CD.MESSAGE_SELECT_LISTVIEW_OFF);
    	// selectExec() runs on a new thread, so the caller, such as a touch handler, returns at
    	// once.
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	selectExec(selectIdx);
			}
		}).start();
    }
    
	private static void selectExec(final int selectIdx) {

		String storageTarget = vecTargets.elementAt(selectIdx);
		
    	// Stays WAIT_GOTO for every jump; only a target that is a single comma, which ends the
    	// select without jumping, switches to no wait.
    	int waitStatus = CD.WAIT_GOTO;
		try {
			if (GS.bModeDebug) {
    			// Debug history maps each label and area to whether it was picked; identical
    			// labels share one key, and only the latest 100 selections are kept.
    			LinkedHashMap<String, Boolean> map = new LinkedHashMap<String, Boolean>();
    			for (int i = 0; i < vecLinks.size(); i++) {
    				if (i == selectIdx) map.put(vecLinks.elementAt(i), true);
    				else map.put(vecLinks.elementAt(i), false);
    			}
    			for (int i = 0; i < vecAreas.size(); i++) {
    				if (i == selectIdx) map.put(vecAreas.elementAt(i), true);
    				else map.put(vecAreas.elementAt(i), false);
    			}
    			DebugMgr.listMyWay.add(map);
    			if (DebugMgr.listMyWay.size() > 100) DebugMgr.listMyWay.remove(0);
			}
			
			StepExecuter.bLongClickNow = false;
			Common.vibration();
			// Variable expressions, then semicolon-separated exec steps, run before the jump, so
			// the target sees their effects.
			String exp = vecExps.elementAt(selectIdx);
			if (!exp.equals("")) {
				VarMgr.eval(exp);
			}
			String exec = vecExeces.elementAt(selectIdx);
			if (!exec.equals("")) {
				String[] stepAry = Common.splitToStringAry(exec, ";");
				for (String step: stepAry) StepExecuter.executeStep(step.trim());
			}
			// Target prefixes are tested in this order. For a link, the URL is the first comma
			// field, URL-decoded, with full-width equals signs turned into ASCII ones, and the
			// game returns to the title before the browser opens.
			if (isHttpLink(storageTarget)) {
				// httpリンクの場合
				String url = Common.splitToStringAry(storageTarget, ",")[0];
				StepExecuter.execReturntitle(null);
				url = URLDecoder.decode(url); 
				Common.openWebSite(GS.ma, Common.replaceString(url, "＝", "="));
			}
           /*=== ３．sceneList に戻る場合 **/
            else if (isReturnSceneList(storageTarget)) {
            	// Targets starting with sceneListNextScene keep nextSceneIndexForDebug; any other
            	// sceneList target sets it to -1 before the scene list activity is started with
            	// clear-top.
            	StepExecuter.stopTimer(true);
            	if (storageTarget.indexOf("sceneListNextScene") != 0) {
            		SceneListMgr.nextSceneIndexForDebug = -1;
            	}
            	else {
            		MessageBroadcastReceiver.makeToast("DEBUG : To NextScene!!!", 0);
            	}
                Intent intent = new Intent(GS.ma, SceneListActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GS.ma.startActivity(intent);
            }
            /*=== 同シーン読み込み処理 *********/
            else if (isSceneAgain(storageTarget)) {
                // Jumps back to the storage and label held in f.sceneStorage and f.sceneTarget.
                SceneListMgr.modeFromSceneList(true);
                StepExecuter.setGotoLabelStorage(VarMgr.htFVar.get("f.sceneStorage"));
                StepExecuter.setGotoLabelTarget(VarMgr.htFVar.get("f.sceneTarget"));
            }
            // *** selectAgain 対応 *****
            else if (isSelectAgain(storageTarget)) {
            	// Shows a kept snapshot if there is one, else the current choices again with the
            	// same font scale; the finally block skips its reset in this case, so the vectors
            	// survive.
            	if (stSelectData.size() > 0) restoreSelectData();
            	else showSelect(new HashMap<String, String>(){{ put("fontscale", String.valueOf(fontscale)); }});
            }
            // ***************************************************
            /*=== ４．selectコマンド自体の終了 */
            else if (storageTarget.equals(",")) {
                waitStatus = CD.WAIT_NO_WAIT;    /* *** no wait */
            }
            /*=== もろもろ **/
            else {
    			// Other targets are storage,target pairs; with both debug flags set, autoSave(0)
    			// runs before the jump.
    			if (GS.bModeDebugSp && GS.bModeDebug) {
    				StepExecuter.autoSave(0);
    			}
            	StepExecuter.setGotoLabelStorage(Common.splitToStringAry(storageTarget, ",")[0]);
	        	StepExecuter.setGotoLabelTarget(Common.splitToStringAry(storageTarget, ",")[1]);
            }
		}
        // -----------------------------------
        // === ＜例外エラー捕獲 ===
        // -----------------------------------
        catch (Exception e) {
            // --------------------------------
            // --- スクリプトエラー
            // --------------------------------
        	Common.ePrintStackTrace(e);
            // A malformed choice shows the error screen and stops the application; the finally
            // block still runs after this return.
            ErrorViewActivity.setError("SCENARIO ERROR" + "\n" + "選択肢の記述に不正がある可能性があります。" + "\n" + "idx=" + selectIdx, null);
            GS.stopApplication(e);
            return;
        }
        finally {
            // --------------------------------------------
            // === 選択状態を解放し、次の wait 状態を設定 ===
            // --------------------------------------------
        	if (! isSelectAgain(storageTarget)) {
        		// Without keep mode the snapshots and the save cache are dropped; with it they
        		// stay, so a later selectAgain can restore them.
        		if (! bKeepSelect) {
            	    clearStack();
            	    SaveLoadMgr.clearCache();
        	    }
            	afterSelected();
    			if (! StepExecuter.isSkipModeNow())SM.imageLevelRestoreBySkipOff(true);
    		    StepExecuter.setGotoLabelFirstLabel(null);
                MessageBroadcastReceiver.sendMessage(CD.MESSAGE_AUTO_SKIP);
        	    StepExecuter.setWaitStatus(waitStatus);      
            }
        }
    }
    
	/**
	 * True for ordinary storage,target jumps, including the bare comma, and false for the four
	 * special prefixes.
	 */
	public static boolean isDlTarget(String stotar) {
		boolean isDlTgt = !(  isHttpLink(stotar) ||
							  isReturnSceneList(stotar)  ||
							  isSceneAgain(stotar) ||
							  isSelectAgain(stotar));
		
		return isDlTgt;
	}
	
	/*--- httpリンク指定かチェック --*/
	private static boolean isHttpLink(String stotar) {
	    // indexOf(...) == 0 is a prefix test, so any target starting with http, https included,
	    // counts as a link.
	    if (stotar.indexOf("http") == 0) {
	        return true;
	    }
        return false;
	}
    /*--- シーンリスト復帰指定かチェック ---*/
	private static boolean isReturnSceneList(String stotar) {
        // Also true for sceneListNextScene, which selectExec() handles inside this branch.
        if (stotar.indexOf("sceneList") == 0) {
            return true;
        }
        return false;
	}
	/*--- 同シーン読み込み指定かチェック --*/
	private static boolean isSceneAgain(String stotar) {
	    if (stotar.indexOf("sceneAgain") == 0) {
	        return true;
	    }
        return false;
	}
    /*--- selectAgain 指定かチェック --*/
	private static boolean isSelectAgain(String stotar) {
	    if (stotar.indexOf("selectAgain") == 0) {
	        return true;
	    }
        return false;
	}
	
	public static void keepSelectData() {
		try {
	        // Stores references to the current vectors, not copies; this holds up because
	        // afterSelected() replaces the vectors instead of clearing them. The whole game state
	        // is serialized with it, and any error empties the stack.
	        bKeepSelect = true;
			
			SelectData sd = new SelectData();
			sd.vecLinks = vecLinks;
			sd.vecTargets = vecTargets;
			sd.vecExps = vecExps;
			sd.vecAreas = vecAreas;
			sd.vecExeces = vecExeces;
			sd.strokeWidth = TextMgr.getInstance().getFaceTexts()[0].paintText.getStrokeWidth();
        	SaveData save = new SaveData();
        	save.createSaveData();
			sd.saveData = FileUtil.writeBytesFromObject(save);
			
			stSelectData.push(sd);
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			clearStack();
		}
	}
	
	private static void restoreSelectData() {
		try {
			resetAreaStatus();
			
			// In keep mode with more than one snapshot, the newest is dropped and the one beneath
			// it restored; peek leaves that one on the stack so it can be restored again.
			if (bKeepSelect && stSelectData.size() > 1) stSelectData.pop();
			SelectData sd = stSelectData.peek();
			vecLinks = sd.vecLinks;
			vecTargets = sd.vecTargets;
			vecExps = sd.vecExps;
			vecAreas = sd.vecAreas;
			vecExeces = sd.vecExeces;
			bKeepSelect = true;
			
			// Timer and download threads are stopped and joined before the saved state is loaded,
			// and the timer restarts only after the choices are shown again.
			StepExecuter.stopTimer(false);
			StepExecuter.timerThreadJoin();
			SlotMgr.threaDlRundJoin();
			
			SaveData save = (SaveData) FileUtil.writeObjectFromBytes(sd.saveData);
			SaveLoadMgr.loadPosition = -1;
			SaveLoadMgr.loadFromSavedata(save);
			TextMgr.getInstance().getFaceTexts()[0].paintText.setStrokeWidth(sd.strokeWidth);
			showSelect(new HashMap<String, String>(){{ put("fontscale", String.valueOf(fontscale)); }});

			StepExecuter.startTimer();
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			clearStack();
		}
	}
	
    /**
     * The getters return the live vectors, so callers can fill or change the current choices
     * through them.
     */
    public static Vector<String> getVecLinks() {
        return vecLinks;
    }
    public static Vector<String> getVecTargets() {
        return vecTargets;
    }
    public static Vector<String> getVecExps() {
        return vecExps;
    }
    public static Vector<String> getVecAreas() {
    	return vecAreas;
    }
    public static Vector<String> getVecExeces() {
    	return vecExeces;
    }
}
