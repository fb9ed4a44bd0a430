/*
 * Binds each game entry map to a list row showing its "text1" title and a thumbnail Picasso loads
 * from a per-game file under the SD base directory. Tapping the row stores the entry's "mapArgs"
 * in GS.mapArgs and starts MagMain; the delete button opens a dialog whose checkbox sets
 * GameListMgr.bGameDelete before confirming calls GameListMgr.gameDelete. Title and args come from
 * the adapter's list but the image folder from the position-th key of GameListMgr's game map, so
 * both must share one order.
 */
package jp.quadavex.cmn.gamelist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.MagMain;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.mgr.GameListMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;

public class GameListAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {
	
	private LayoutInflater inflater;
	private int resourceId;
	private ArrayList<LinkedHashMap<String, Object>> items;
	private Picasso picasso;
	/**
	 * Kept in each row's tag so findViewById runs only when a row is inflated, not when it is
	 * recycled.
	 */
	private static class ViewHolder {
		private ImageView iv;
		private TextView text1;
		private Button btnDelete;
		private View rl;
		private int pos;
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param resource
	 * @param data
	 */
	public GameListAdapter(final Context context,
			final int resource,
			final ArrayList<LinkedHashMap<String, Object>> data) {
		super(context, resource, data);

		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = resource;
		this.items = data;
		// 4 * 1024 * 1024 = 4,194,304 bytes of decoded bitmaps, evicted least recently used first;
		// RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha.
		int cacheSize = 4 * 1024 * 1024;
		picasso = new Picasso.Builder(context)
				.memoryCache(new LruCache(cacheSize))
				.defaultBitmapConfig(Bitmap.Config.RGB_565)
				.loggingEnabled(false).build();
	}

	@Override
	public View getView(final int position,
			final View convertView, @NonNull final ViewGroup parent) {

		ViewHolder holder;
		final LinkedHashMap<String, Object> settingData = items.get(position);

		View view = convertView;

		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(resourceId, null);
			holder.iv = (ImageView)view.findViewById(RR.getId("id.GameListRowIv"));
			holder.text1 = (TextView)view.findViewById(RR.getId("id.GameListRowTv1"));
			holder.btnDelete = (Button)view.findViewById(RR.getId("id.GameListRowBtnDelete"));
			holder.rl = view.findViewById(RR.getId("id.GameListRL"));
			view.setTag(holder);

		} else {
			holder = (ViewHolder)view.getTag();
		}

		holder.pos = position;
		final LinkedHashMap<String, String> mapArgs
			= (LinkedHashMap<String, String>)settingData.get("mapArgs");

		// Listeners are reset on every call, recycled rows included, so they capture this
		// position's mapArgs and settingData, not those of the row's earlier position.
		View.OnClickListener vocl = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Vibration
                Common.vibration();
                // GS.mapArgs is assigned before startActivity so it is in place when MagMain
                // launches; CLEAR_TOP closes any activities above an existing MagMain in the task.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // ①GS#mapArgs
                        GS.mapArgs = mapArgs;
                        // ②MagMainへ遷移
                        final Intent intent = new Intent(getContext(), MagMain.class);
                        // インテントフラグを指定
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // 履歴から除外
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.putExtra("status", CD.EXTRA_START_FROM_GAME_LIST);
                        getContext().startActivity(intent);
                    }
                }).start();
            }
        };

		holder.rl.setOnClickListener(vocl);

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reset each time the dialog opens so an earlier tick cannot carry over; only the
                // checkbox listener below sets it true.
                GameListMgr.bGameDelete = false;
                LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
                final View view = inflater.inflate(RR.getId("layout.game_list_item"), null);
                CheckBox cbGameDelete = (CheckBox)view.findViewById(RR.getId("id.GliGameDeleteCb"));
                cbGameDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        GameListMgr.bGameDelete = isChecked;
                    }
                });

                AlertDialog.Builder builder =
                        Common.getAlertDialogBuilder(getContext(), Common.ALERT_TYPES.INFO);
                // URL-decoding as UTF-8 turns "A%20B" or "A+B" into "A B"; the raw name is only a
                // fallback, as Java always supports UTF-8.
                try {
                    builder.setTitle(URLDecoder.decode(mapArgs.get("name"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    builder.setTitle(mapArgs.get("name"));
                }
                // With only a positive button, dismissing the dialog deletes nothing; confirming
                // passes "titleid" and mapArgs while bGameDelete holds the checkbox state.
                builder.setView(view)
                        .setPositiveButton(v.getContext().getString(RR.getId("string.java_game_list_adapter_20")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                GameListMgr.gameDelete((String)settingData.get("titleid"), mapArgs);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
		
		holder.rl.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(final View view) {
		        ((Activity)view.getContext()).openOptionsMenu();
		        // The long press is consumed, so no click follows it on release.
		        return true;
		    }
		});
		
		String title = (String)settingData.get("text1");
		holder.text1.setText(title);
        
		// toArray() copies every key on each call; e.g. with keys [a, b, c], row 1 uses "b" as the
		// folder between the base directory and the image digest.
		String key = (String)GameListMgr.getInstance().getGameMap()
                .keySet().toArray()[position];
        // appBaseDirSdByGame is given this game's map value before appBaseDirSd() is read.
        FileUtil.appBaseDirSdByGame(
                GameListMgr.getInstance().getGameMap().get(key));
        String path = FileUtil.appBaseDirSd() + key
                + File.separator 
                + Digest.filePathDigest(CD.DN_USER_FILE + CD.USER_FILE_TITLE_IMAGE);
        
        // no_picture shows while loading and when the file is missing or unreadable; fit() sizes
        // to the ImageView once measured and centerCrop() trims the overflow.
        picasso.load(new File(path))
            .placeholder(RR.getId("drawable.no_picture"))
            .error(RR.getId("drawable.no_picture"))
            .centerCrop().fit().into(holder.iv);
		return view;
	}
}
