/*
 * Shows a grid of CG thumbnails and lets the user mark which ones the viewer may open. getView
 * binds each cell; a cell whose image is not yet cached is queued, and SetImageTask instances
 * drain that queue in the background, at most three at a time. Each finished task takes the next
 * holder. The static fields are shared by the adapter, the holders' listeners and the tasks: check
 * mode, the registered holders, the load queue, the running-task count and the visibility flag.
 * Toggling check mode reveals per-cell checkboxes and a bar whose check-all and uncheck-all
 * actions update both visible cells and every thumbnail model.
 */
package jp.quadavex.cmn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.CgListMgr;
import jp.quadavex.cmn.mgr.CgListMgr.CgThumnail;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.util.SM;

public class CgListActivity extends Activity {

	private static final int MAX_THREAD_COUNT = 3;
	/**
	 * True while checkboxes are shown; a tap then toggles a cell's checkbox instead of opening the
	 * viewer.
	 */
	private static boolean bCheckMode = false;
	/**
	 * Every holder getView has bound, each added once, so check-mode changes reach all live cells;
	 * cleared in onDestroy.
	 */
	private static ArrayList<ViewHolder> listViewHolder = new ArrayList<ViewHolder>();

	/**
	 * Holders whose thumbnails are not cached yet, consumed first-in first-out; access is
	 * synchronized on this list.
	 */
	private static LinkedList<ViewHolder> queueCgImage = new LinkedList<ViewHolder>();
	/**
	 * Number of running load tasks; it is changed and compared under the queueCgImage lock and
	 * capped by MAX_THREAD_COUNT when new tasks start.
	 */
	private static int countThread;
	/**
	 * Set only between onResume and onPause, so no new load task starts while the screen is in the
	 * background.
	 */
	private static boolean bVisible = false;
	private static View viewCgListCheckLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);

		SM.machineParamsSetting();
		setContentView(RR.getId("layout.cg_list"));

		GridView gridview = (GridView) findViewById(RR.getId("id.CgListGridview"));
		ArrayList<CgThumnail> list = CgListMgr.listCgThumnailGet();
		CgListAdapter adapter = new CgListAdapter(this, RR.getId("layout.cg_list_item"), list);
		gridview.setAdapter(adapter);

		viewCgListCheckLL = findViewById(RR.getId("id.CgListCheckLL"));
		findViewById(RR.getId("id.CgListTitleTv")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				controlCheck();
			}
		});

		findViewById(RR.getId("id.CgListCheckTv")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCheck(true);
			}
		});
		findViewById(RR.getId("id.CgListUnCheckTv")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCheck(false);
			}
		});
		findViewById(RR.getId("id.CgListCloseIv")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.vibration();
				finish();
			}
		});
	}

	/**
	 * Updates the checkboxes of bound cells and every thumbnail model as well, so off-screen items
	 * change too.
	 */
	private void changeCheck(boolean b) {
		for (ViewHolder vh : listViewHolder) {
			vh.checkBox.setChecked(b);
		}
		for (CgThumnail ct : CgListMgr.listCgThumnailGet()) {
			ct.changeChecked(b);
		}
	}

	@Override
	protected void onStart() {
		TextMgr.addConsoleBufferSp(this, "onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onResume()");
		super.onResume();
		// The screen always resumes outside check mode.
		bCheckMode = false;
		// Thumbnails are decoded with a sample size of 4 while this grid is in front; onPause
		// restores 1 for the full-size viewer.
		CgListMgr.options.inSampleSize = 4;
		bVisible = true;

		// Each call polls one queued holder, so this starts up to three load chains; an empty
		// queue starts none.
		for (int i = 0; i < MAX_THREAD_COUNT; i++) {
			new SetImageTask().startSetImageTask();
		}
	}

	@Override
	protected void onPause() {
		bVisible = false;
		TextMgr.addConsoleBufferSp(this, "onPause()");
		super.onPause();
		CgListMgr.options.inSampleSize = 1;
	}

	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy");
		super.onDestroy();
		// Drops the cached thumbnails and the registered holders, which would otherwise keep this
		// activity's views alive through the static list.
		CgListMgr.flushCgList();
		listViewHolder.clear();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TextMgr.addConsoleBufferSp(this, "onPrepareOptionsMenu()");
		// The menu key toggles check mode instead of showing a menu.
		controlCheck();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Flips check mode, reapplies overlay and checkbox state to every registered cell, then shows
	 * or hides the check-all bar.
	 */
	private void controlCheck() {
		bCheckMode = !bCheckMode;

		for (int i = 0; i < listViewHolder.size(); i++) {
			ViewHolder viewHolder = listViewHolder.get(i);
			controlVisible(viewHolder);
		}

		viewCgListCheckLL.setVisibility(bCheckMode ? View.VISIBLE : View.GONE);
	}

	public class CgListAdapter extends ArrayAdapter<CgThumnail> {

		private LayoutInflater inflater;
		private int layoutId;

		public CgListAdapter(Context context, int textViewResourceId, List<CgThumnail> objects) {
			// Passes 0 as the resource because getView inflates layoutId itself.
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(RR.getId("id.CgListItemIv"));
				holder.checkBox = (CheckBox) convertView.findViewById(RR.getId("id.CgListItemCb"));
				holder.view = convertView.findViewById(RR.getId("id.CgListItemView"));
				holder.textView = (TextView) convertView.findViewById(RR.getId("id.GgListItemTv"));
				holder.ll = convertView.findViewById(RR.getId("id.GgListItemLL"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled holder is rebound here to its new position and item, which its listeners
			// read when they fire.
			holder.pos = position;
			holder.cgThum = getItem(position);
			// The cache is keyed by position as a string, for example "7" for the eighth cell.
			if (CgListMgr.cacheHasImage(Integer.toString(position))) {
				holder.ll.setVisibility(View.GONE);
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageBitmap(thumnailFile(position));
			} else {
				holder.ll.setVisibility(View.VISIBLE);
				holder.iv.setImageBitmap(null);
				// A new task starts only if fewer than three are running and the screen is
				// visible; otherwise the holder waits until a running task finishes and polls it.
				synchronized (queueCgImage) {
					queueCgImage.offer(holder);
					if (countThread < MAX_THREAD_COUNT) {
						if (bVisible) {
							new SetImageTask().startSetImageTask();
						}
					}
				}
			}

			CgThumnail ct = CgListMgr.listCgThumnailGet().get(position);
			// A multi-image entry shows available over total, for example countAvailble 2 and
			// countAll 5 give "2/5"; single entries show a blank.
			if (ct.countAll > 1) {
				holder.textView.setText(ct.countAvailble + "/" + ct.countAll);
			} else {
				holder.textView.setText(" ");
			}

			// Listeners are rebuilt on each bind so they act on the holder's current position and
			// item.
			holder.setListner();

			// 最初だけ・・・
			if (!listViewHolder.contains(holder)) {
				listViewHolder.add(holder);
			}

			return convertView;
		}
	}

	/**
	 * Caches a cell's views plus the position and item it currently shows.
	 */
	static class ViewHolder {
		void setListner() {
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 実ファイルが無い場合はタップ禁止
					if (CgListMgr.isAvailableIndex(CgListMgr.listCgThumnailGet().get(pos).idx)) {
						// In check mode a tap toggles the checkbox; otherwise only checked items
						// open the viewer.
						if (bCheckMode) {
							checkBox.setChecked(!checkBox.isChecked());
						} else {
							if (checkBox.isChecked()) {
								// The viewer reads this selection index when it starts, so it must
								// be set before starting the activity.
								CgListMgr.setSelectIndex(CgListMgr.listCgThumnailGet().get(pos).idx);
								Intent intent = new Intent(GS.ma, CgViewActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								GS.ma.startActivity(intent);
							}
						}
					}
				}
			});
			iv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Shows the item's file name only in debug mode; returning true consumes the
					// long press either way.
					if (GS.bModeDebug) {
						MessageBroadcastReceiver.makeToast(cgThum.cgItem.fn, Toast.LENGTH_LONG);
					}
					return true;
				}
			});
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Stores the new state in the model and then redraws the overlay.
					cgThum.changeChecked(checkBox.isChecked());
					controlVisible(ViewHolder.this);
				}
			});
			controlVisible(this);
		}

		View ll;
		ImageView iv;
		CheckBox checkBox;
		View view;
		TextView textView;
		CgThumnail cgThum;
		int pos;
	}

	/**
	 * Decodes one cell's thumbnail off the UI thread and then starts the next queued holder.
	 */
	public class SetImageTask extends AsyncTask<ViewHolder, Void, Void> {
		private ViewHolder holder;

		@Override
		protected Void doInBackground(ViewHolder... holder) {
			this.holder = holder[0];
			// Skips decoding when another bind already cached this position.
			if (!CgListMgr.cacheHasImage(Integer.toString(this.holder.pos))) {
				thumnailFile(this.holder.pos);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the UI thread, hides the placeholder and shows the now-cached bitmap.
			holder.ll.setVisibility(View.GONE);
			holder.iv.setImageBitmap(thumnailFile(holder.pos));
			synchronized (queueCgImage) {
				countThread--;
				// The count is clamped at zero because queueClear can reset it while tasks are
				// still running.
				if (countThread < 0) {
					countThread = 0;
				} else {
					if (queueCgImage.size() > 0) {
						if (bVisible) {
							startSetImageTask();
						}
					}
				}
			}
		}

		/**
		 * Polls one holder and starts a fresh task for it; the instance this is called on acts
		 * only as a launcher.
		 */
		void startSetImageTask() {
			ViewHolder holder;
			synchronized (queueCgImage) {
				holder = queueCgImage.poll();
			}
			if (holder != null) {
				SetImageTask task = new SetImageTask();
				task.execute(holder);
				countThread++;
			}
		}
	}

	/**
	 * Empties the pending loads and resets the running count.
	 */
	public static void queueClear() {
		queueCgImage.clear();
		countThread = 0;
	}

	// チェックボックス・オーバーレイ表示制御
	private static void controlVisible(ViewHolder holder) {
		// Available cells sync the checkbox with the model; unchecked cells keep a dark overlay,
		// lighter in check mode, and checked cells hide it.
		if (CgListMgr.isAvailableThumnailIndex(holder.pos)) {
			holder.checkBox.setChecked(holder.cgThum.cgItem.checked);
			holder.checkBox.setVisibility(bCheckMode ? View.VISIBLE : View.GONE);
			holder.view.setBackgroundColor(Color.parseColor(bCheckMode ? "#88101010" : "#bb101010"));
			holder.view.setVisibility(holder.checkBox.isChecked() ? View.GONE : View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: // 戻るボタン
				// Back leaves check mode and is consumed; otherwise it closes the screen as usual.
				if (bCheckMode) {
					controlCheck();
					return true;
				}
				break;
			default:
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Unavailable indexes get the cache entry stored under "-1".
	 */
	private static Bitmap thumnailFile(int idx) {
		if (CgListMgr.isAvailableThumnailIndex(idx)) {
			return CgListMgr.cacheGetImage(Integer.toString(idx));
		} else {
			return CgListMgr.cacheGetImage("-1");
		}
	}
}
