/*
 * Builds a map from storage mount point to a display string with used and total size. The primary
 * external storage directory comes first, then any further paths from ExternalStorageChecker that
 * appear in /proc/mounts. A failure anywhere, including a /proc/mounts read error, makes
 * listStorage return null.
 */
package jp.quadavex.cmn.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;

public class SdStorageUtil {
	
	/**
	 * ストレージ一覧を取得する。
	 * @return  Map<マウントポイント, ストレージ情報文字列><br>
	 * 			null:取得失敗した場合
	 */
	public static Map<String, String> listStorage() {

		try {
			Map<String, String> mapStorage = new LinkedHashMap<String, String>();
			
			ExternalStorageChecker externalStorageChecker = new ExternalStorageChecker();
			
			String[] storagePaths = externalStorageChecker.getStoragePaths(0);
			List<String> paths = new ArrayList<String>();
			
			// 内部ストレージ追加
			paths.add(Environment.getExternalStorageDirectory().getPath());
			
			// 外部ストレージ追加
			for (int i = 0; i < storagePaths.length; i++) {
				String storagePath = storagePaths[i];
				// マウントされているストレージのみ追加
				if (isMounted(storagePath) && !paths.contains(storagePath.trim())) {
					paths.add(storagePath.trim());
				}
			}

			StringBuilder sbAll = new StringBuilder();
			for (String path : paths) {
				StatFs stat = new StatFs(path);
				double blockSize = stat.getBlockSize();
				double total = stat.getBlockCount();
				double free = stat.getAvailableBlocks();

				// Sizes are in GiB. For example, 262144 blocks of 4096 bytes gives 1073741824
				// bytes, which is shown as "1.00GB".
				double dTotal = total * blockSize / 1024 / 1024 / 1024;
				double dUsed = (total - free) * blockSize / 1024 / 1024 / 1024;

				// 小数点以下2桁まで表示
				String tot = Common.stringFormat("%.2f", dTotal) + "GB";
				String use = Common.stringFormat("%.2f", dUsed) + "GB";
				
				String sdcardString;
				StringBuilder sbSdcard = new StringBuilder();
				sbSdcard.append("\n");
				sbSdcard.append(CustomApplication.getStaticContext().getString(RR.getId("string.java_sd_storage_util_10")));
				sbSdcard.append(" ").append(use).append(" / ").append(tot);
				sdcardString = sbSdcard.toString();
				
				// 同じストレージ情報は表示しない
				if (!sbAll.toString().contains(sdcardString)) {
					mapStorage.put(path, new StringBuilder().append(path).append(sdcardString).toString());
				}
				sbAll.append(sdcardString);
			}
			return mapStorage;

		} catch (Exception e) {
			MyUncaughtExceptionHandler.saveState(e);
			Common.ePrintStackTrace(e);
		}

		// この時点で何らかの例外が発生した場合はnullを返す
		return null;
	}

	/**
	 * 引数で指定されたストレージがマウントされているかどうか
	 * @param dir 判定するストレージ<br>
	 * @return true:マウントされている<br>
	 * false:マウントされていない<br>
	 */
	private static boolean isMounted(String dir) {
		// A storage counts as mounted when any line of /proc/mounts contains the given path as a
		// substring. An IOException is rethrown unchecked.
		boolean mounted = false;
		FileReader mountsReader = null;
		BufferedReader br = null;
		try {
			mountsReader = new FileReader("/proc/mounts");
			br = new BufferedReader(mountsReader);
			String currentLine;
			while ((currentLine = br.readLine()) != null) {
				if (currentLine.contains(dir)) {
					mounted = true;
					break;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (br != null)
					br.close();
				if (mountsReader != null)
					mountsReader.close();
			} catch (IOException e) {
				Common.ePrintStackTrace(e);
			}
		}
		return mounted;
	}
}
