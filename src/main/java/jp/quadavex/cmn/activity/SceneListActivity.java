/*
 * Scene selection screen built from the items in SceneListMgr, shown either as an image grid or as
 * a list with text only or text plus an image. The first item decides the mode, which is stored
 * statically and read by the adapter for each row. A tap loads the scene only when it is unlocked,
 * or when debug mode is on. Thumbnails that are not cached yet are handed to SetImageTask through
 * a static queue, with countThread tracking running tasks. The Back key and the close icon both
 * return to the title menu.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.SceneListMgr;
import jp.quadavex.cmn.mgr.SceneListMgr.SceneItem;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;

/**
 * シーン選択機能のためのActivity
 */
public class SceneListActivity extends Activity {
	private static final int MODE_GRID_VIEW = 1;
	private static final int MODE_LIST_VIEW_ONLY_TEXT = 2;
	private static final int MODE_LIST_VIEW_WITH_IMAGE = 3;

	/**
	 * Written in onCreate and read by SceneListAdapter, so it must be set before any rows are
	 * drawn.
	 */
	private static int viewMode;

	/**
	 * pos is overwritten on every getView, so a recycled row's holder always names the position it
	 * currently shows.
	 */
	static class ViewHolder {
		View ll;
		ImageView iv;
		TextView tv;
		View view;
		int pos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);

		if (Common.isMangagamer()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(RR.getId("layout.scene_list"));

		// シーン情報機能有効でない場合
		if (SceneListMgr.getHmSceneItem().size() == 0)
			return;

		ArrayList<SceneItem> itemList = new ArrayList<SceneItem>(
			SceneListMgr.getHmSceneItem().values());
		// Only the first item is examined. For example, fn "a.png" with name "" gives the grid; fn
		// "a.png" with name "Intro" gives the list with images; an empty fn gives the text-only
		// list.
		SceneItem si = (SceneItem) SceneListMgr.getHmSceneItem().values().toArray()[0];
		if (!si.fn.equals("") && si.name.equals("")) {
			viewMode = MODE_GRID_VIEW;
			GridView gridview = (GridView)findViewById(RR.getId("id.SceneListGridview"));
			SceneListAdapter adapter = new SceneListAdapter(this, RR.getId("layout.scene_list_item"), itemList);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    	// 利用可能なシーン（デバッグ時は全シーン）のみロード
		    		if (SceneListMgr.isAvailableIndexOrDebug(position)) {
			    	    SceneListMgr.load(position);
		    		}
			    }
			});
			gridview.setVisibility(View.VISIBLE);

		} else {
			if (!si.fn.equals("")) {
				viewMode = MODE_LIST_VIEW_WITH_IMAGE;
			} else {
				viewMode = MODE_LIST_VIEW_ONLY_TEXT;
			}
			SceneListAdapter adapter = new SceneListAdapter(this, RR.getId("layout.scene_list_item_row"), itemList);
			ListView lv = (ListView)findViewById(RR.getId("id.SceneListListview"));
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    		// 利用可能なシーン（デバッグ時は全シーン）のみロード
		    		if (SceneListMgr.isAvailableIndexOrDebug(position)) {
			    	    SceneListMgr.load(position);
		    		}
			    }
			});
			lv.setVisibility(View.VISIBLE);
		}

		findViewById(RR.getId("id.SceneListCloseIv"))
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Common.vibration();
					Common.showTitleMenu();
				}
			});

	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();

	    // バックグラウンド中断などの復活時
	    if (GS.bModeDebug &&
	    	SceneListMgr.nextSceneIndexForDebug > 0 &&
				SceneListMgr.nextSceneIndexForDebug < SceneListMgr.getHmSceneItem().size()) {
			SceneListMgr.load(SceneListMgr.nextSceneIndexForDebug);
	    }
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
		// Clears the SaveLoadMgr cache each time the screen pauses.
		SaveLoadMgr.clearCache();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: // "戻る"の処理
					// Returns to the title menu and consumes the key.
					Common.showTitleMenu();
					return true;
			}
		return super.dispatchKeyEvent(event);
	}

	public class SceneListAdapter extends ArrayAdapter<SceneItem> {
		private LayoutInflater inflater;
		private int layoutId;

		public SceneListAdapter(Context context, int layoutId, List<SceneItem> objects) {
			// Resource 0 is passed because getView inflates layoutId itself.
			super(context, 0, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);

				holder = new ViewHolder();
				holder.ll = convertView.findViewById(RR.getId("id.SceneListItemLL"));
				holder.iv = (ImageView)convertView.findViewById(RR.getId("id.SceneListItemIv"));
				holder.view = convertView.findViewById(RR.getId("id.SceneListItemTvDebug"));
				// In grid mode tv stays null; the grid branch below uses only view.
				if (viewMode != MODE_GRID_VIEW)
					holder.tv = (TextView)convertView.findViewById(RR.getId("id.SceneListItemTv"));

	    	    convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

    	    holder.pos = position;

			if (viewMode == MODE_LIST_VIEW_ONLY_TEXT) {
				holder.ll.setVisibility(View.GONE);
				holder.iv.setVisibility(View.GONE);

			} else if (SceneListMgr.cacheHasImage(Integer.toString(position))) {
				holder.ll.setVisibility(View.GONE);
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageBitmap(imageFile(position));

			} else {
				// Shows the placeholder and clears any bitmap left from the row's previous
				// position until the task fills it.
				holder.ll.setVisibility(View.VISIBLE);
				holder.iv.setVisibility(View.GONE);
				holder.iv.setImageBitmap(null);

				// Enqueueing and the count check share one lock with the tasks, and a new task
				// starts only while fewer than 3 are counted.
				synchronized (queueSceneImage) {
					queueSceneImage.offer(holder);

			        if (countThread < 3) {
						new SetImageTask().startSetImageTask();
					}
				}
			}

			// グリッド表示以外はテキストを設定し、グリッド表示ではデバッグ時に未解放マークを表示
			if (viewMode != MODE_GRID_VIEW) {
				// Numbers are 1-based, so position 0 is labelled "#1 ".
				String name = "#" + (position + 1) + " ";
				// Looks the item up in the map's value order, the same order used to build the
				// adapter's list.
				SceneItem si = (SceneItem)SceneListMgr.getHmSceneItem().values().toArray()[position];
				if (! SceneListMgr.isAvailableIndexOrDebug(position)) {
					name += GS.ma.getString(RR.getId("string.java_scene_list_activity_10"));
				} else {
					name += si.name;
				}
				if (GS.bModeDebug) {
					// Debug builds append stotar and mark scenes that are locked outside debug
					// mode.
					name += " DEBUG:" + si.stotar +
								(! SceneListMgr.isAvailableIndex(position, false) ? ":::" + GS.ma.getString(RR.getId("string.java_scene_list_activity_10")) + "！" : "");
				}
				holder.tv.setText(name);
			}else {
				if (GS.bModeDebug && ! SceneListMgr.isAvailableIndex(position, false)) {
					holder.view.setVisibility(View.VISIBLE);
				} else {
					holder.view.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

	}

	private Bitmap imageFile(int idx) {
		// Locked indexes share the image cached under "-1" rather than their own.
		return (!SceneListMgr.isAvailableIndexOrDebug(idx)) ?
			SceneListMgr.cacheGetImage("-1") : SceneListMgr.cacheGetImage(Integer.toString(idx));
	}

	public class SetImageTask extends AsyncTask<ViewHolder, Void, Void> {
	    private ViewHolder holder;

	    @Override
	    protected Void doInBackground(ViewHolder... holder) {
	    	// Kept so that onPostExecute can update the same row.
	    	this.holder = holder[0];

	    	if (! SceneListMgr.cacheHasImage(Integer.toString(this.holder.pos)))
	    		imageFile(this.holder.pos);  // 画像をCacheに登録
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void param) {
			// Runs on the UI thread. It reads holder.pos again, so a row recycled in the meantime
			// shows the image for its current position.
			holder.ll.setVisibility(View.GONE);
			holder.iv.setVisibility(View.VISIBLE);
			holder.iv.setImageBitmap(imageFile(holder.pos));

			synchronized (queueSceneImage) {
				// A finished task starts the next queued holder only while other tasks are still
				// counted as running.
				countThread--;
				if (countThread <= 0) {
					countThread = 0;
				} else if (queueSceneImage.size() > 0) {  // スレッドがまだ併走している場合
					startSetImageTask();
				}
			}
	    }

	    void startSetImageTask() {
	    	ViewHolder h;

			synchronized (queueSceneImage) {
				// Polls under the shared lock; an empty queue gives null, and then no task is
				// started.
				h = queueSceneImage.poll();
			}
			if (h != null) {
				SetImageTask task = new SetImageTask();
				task.execute(h);
				countThread++;
			}
	    }

	}

	/**
	 * Static, so the queue and the counter are shared by every instance and survive recreation
	 * until queueClear resets them.
	 */
	private static LinkedList<ViewHolder> queueSceneImage = new LinkedList<ViewHolder>();
	private static int countThread = 0;

	public static void queueClear() {
		queueSceneImage.clear();
		countThread = 0;
	}
}
