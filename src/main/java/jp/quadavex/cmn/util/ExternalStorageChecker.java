/*
 * Lists storage mount points by asking the platform for this app's external files directory on
 * each volume. Each path is cut back to the part before "/Android/data/".
 */
package jp.quadavex.cmn.util;

import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadavex.cmn.CustomApplication;

/**
 * 端末のストレージ(内部・外部SD)のマウントポイント一覧。
 */
public class ExternalStorageChecker {

	/**
	 * @param from 何番目のストレージから返すか(0:すべて)
	 * @return マウントポイント。アプリ固有ディレクトリ(…/Android/data/…)の上位。
	 */
	public String[] getStoragePaths(int from) {
		File[] dirs = ContextCompat.getExternalFilesDirs(CustomApplication.getStaticContext(), null);
		List<String> paths = new ArrayList<String>();
		// Starting at from skips the first volumes. For example, from=1 leaves out entry 0.
		for (int i = from; i < dirs.length; i++) {
			// The array has a null entry for a volume that is not available now.
			if (dirs[i] == null) continue;
			String path = dirs[i].getPath();
			int idx = path.indexOf("/Android/data/");
			// "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0". A path
			// without the marker is kept whole.
			paths.add(idx > 0 ? path.substring(0, idx) : path);
		}
		return paths.toArray(new String[0]);
	}
}
