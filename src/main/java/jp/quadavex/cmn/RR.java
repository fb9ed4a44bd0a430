/*
 * Builds a one-time table from "type.name" keys to resource ids by reading, through reflection,
 * the nested classes of this package's R class. Lookups then work by string under any package
 * name.
 */
package jp.quadavex.cmn;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.GS;

/**
 * リフレクションでR.java取得
 */
public class RR {
	private static HashMap<String, Integer> map = new HashMap<String, Integer>();
	static {
		try {
			// Runs when the class loads, so GS.ma must already be set.
			Class<?> cls = Class.forName(GS.ma.getPackageName() + ".R");

			@SuppressWarnings("rawtypes")
			Class[] classes = cls.getClasses();

			// id class別
			for (@SuppressWarnings("rawtypes") Class c : classes) {
				// フィールド
				Field[] fields = c.getFields();
				// The prefix is the part after "$", e.g. field loading in R$string becomes
				// "string.loading".
				String cn = Common.splitToStringAry(c.getName(), "\\$")[1]+".";

				for (Field f : fields) {
					// Only int fields are kept; int[] arrays are skipped.
					if (f.getType().toString().equals("int")) map.put(cn+f.getName(), f.getInt(c));
				}
			}

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			GS.stopApplication(e);
		}
	}

	/**
	 * @param key = "type.name"
	 * @return R.java構造の整数値
	 */
	public static int getId(String key) {
		Integer result = map.get(key);
		// An unknown key is logged, the application is stopped, and -1 is returned.
		if (result == null) {
			Log.e("mb#RR#getId", "key not found. "+key);
			GS.stopApplication(null);
			return -1;
		}
		return result;
	}

	/**
	 * @param key ="type.name"
	 * @return キーが存在すればtrue
	 */
	public static boolean isExistId(String key) {
		return map.get(key) != null;
	}
}
