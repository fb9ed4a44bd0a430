/*
 * Feeds the save/load list screen from a list of maps, one per row. A row whose map is empty is a
 * hidden row: getItemViewType gives it its own view type and getView inflates an empty layout for
 * it. Other rows inflate resourceId once, cache the four child views in a ViewHolder stored as the
 * view tag, and fill them with the "number", "date" and "text" entries plus a thumbnail from
 * SaveLoadMgr's image cache. The list passed to the constructor is kept and read directly, so it
 * must stay in step with the adapter's own data.
 */
package jp.quadavex.cmn.saveload;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quadavex.cmn.RR;

//セーブ、ロード時画面表示用アダプター
public class SaveLoadItemAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {
	private LayoutInflater inflater; //xmlレイアウトを実体化してViewに変換するためのオブジェクト
	private int resourceId; //リソースID
    private static final int TYPE_HIDE = 0;
    private static final int TYPE_NORMAL = 1;
	/**
	 * The same list object given to the superclass, read by position in getView and
	 * getItemViewType.
	 */
	private ArrayList<LinkedHashMap<String, Object>> items;

	//コンストラクタ
	public SaveLoadItemAdapter(Context context, int resource, ArrayList<LinkedHashMap<String, Object>> list){
		super(context, resource, list);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = resource;
		this.items = list;
	}

	//List Viewの各アイテムを返す（ViewHolderパターン）
	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view;
		final ViewHolder holder;

		// Only tagged views are reused. Hidden-row views are returned before setTag, so they never
		// come back as holder views, and each hidden position inflates a fresh empty view.
		if ((convertView != null) && (convertView.getTag() != null)) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			if (getItemViewType(position) != TYPE_HIDE) {
				view = this.inflater.inflate(this.resourceId, null);
			} else {
				view = inflater.inflate(RR.getId("layout.empty_item"), null);
				// Returns early so the empty layout gets no holder and none of the row views are
				// looked up.
				return view;
			}

			TextView number = (TextView) view.findViewById(RR.getId("id.SaveLoadRowTvNumber"));
			ImageView iv = (ImageView) view.findViewById(RR.getId("id.SaveLoadRowIv"));
			TextView date = (TextView) view.findViewById(RR.getId("id.SaveLoadRowTvDate"));
			TextView text = (TextView) view.findViewById(RR.getId("id.SaveLoadRowTvText"));

			holder.number = number;
			holder.iv = iv;
			holder.date = date;
			holder.text = text;

			view.setTag(holder);
		}

		Map<String, Object> settingData = items.get(position);
		// A tagged view reaching here for an empty map is collapsed with GONE and a refresh is
		// requested instead of being filled.
		if (settingData.size() == 0) {
			view.setVisibility(View.GONE);
			this.notifyDataSetChanged();
		} else {
			// The values are cast to String, so a map storing another type under these keys throws
			// ClassCastException.
			holder.number.setText((String)settingData.get("number"));
			holder.iv.setImageBitmap(imageFile(position));
			holder.date.setText((String)settingData.get("date"));
			holder.text.setText((String)settingData.get("text"));
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, hidden and normal, let ListView recycle views only among rows of the same
		// kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The type depends only on whether the row's map is empty: 0 entries gives TYPE_HIDE.
		return items.get(position).size() == 0 ? TYPE_HIDE : TYPE_NORMAL;
	}

	//画像ファイルの取得（モード102ではキャッシュ番号を4つずらす）
	private Bitmap imageFile(int idx){
		// The cache key is the position as a string. For example, position 0 looks up "0", or "4"
		// when modeSaveLoad is 102.
		return SaveLoadMgr.cacheGetImage(Integer.toString(SaveLoadMgr.modeSaveLoad == 102 ? idx + 4 : idx));
	}

	private static class ViewHolder {
		TextView number;
		ImageView iv;
		TextView date;
		TextView text;
	}

}
