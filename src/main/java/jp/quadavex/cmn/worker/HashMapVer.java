/*
 * Serializable string-to-string map for script variables. On reads, function expressions are
 * evaluated before the map is looked up. On the htKagVar instance, keys of the form
 * kag.layer.<page>.<layer>.storage resolve to the current image name. On the htSfVar instance,
 * every put saves it and VarMgr.htSfVarListMap to SD, except when started in the init mode.
 */
package jp.quadavex.cmn.worker;

import java.io.Serializable;
import java.util.HashMap;

import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;

public class HashMapVer implements Serializable {

	private static final long serialVersionUID = 1L;

	//■メンバ変数：●●●●●●●●●●●●●●●●●●●●●●●●●
	private HashMap<String, String> ht  = new HashMap<String, String>();

	//■put：●●●●●●●●●●●●●●●●●●●●●●●●●	
	public void put(String key, String value) {

		ht.put(key, value);


		// システム変数は変更のたびに保存する
		if (this == VarMgr.htSfVar) {
			// A save failure is only logged. The value stays in memory.
			if (!GameMainActivity.startFrom.equals(CD.EXTRA_START_FROM_MAG_MAIN_INIT_SC)) {
	            try {
					FileUtil.writeObjectToSd(this, CD.FN_SYSTEM_VER);
					FileUtil.writeObjectToSd(VarMgr.htSfVarListMap, CD.FN_SYSTEM_VER_LISTMAP);
				} catch (Exception e) {
					Common.ePrintStackTrace(e);
				}
			}
		}
	}

	//■get：●●●●●●●●●●●●●●●●●●●●●●●●●	
	public String get(String key) {
		// Returns "" if evaluation throws, but null for a key absent from the map.
		String value = "";
		
		try {
			if(VarMgr.isFuncExp(key)){
				return VarMgr.calcListMapFunc(key);
			}
			if(VarMgr.isKagFuncExp(key)){
				return VarMgr.calcKagFunc(key);
			}

			
			// kag.layer
			if (this == VarMgr.htKagVar && key.indexOf("kag.layer.") == 0) {
				// For example, "kag.layer.0.1.storage" splits into page "0" and layer "1". Any
				// other final part falls through to the plain map lookup.
				final String[] ary = Common.splitToStringAry(key, "\\.");

				// ページとレイヤーを指定して画像を取得する
				MagImage mi = Graphicer.getInstance().magImageFromHt(new HashMap<String, String>(){{
					put("page", ary[2]);
					put("layer", ary[3]);
				}}, true, true);

				if (ary[4].equals("storage")) {
					return mi.name;
				}
				
			}

			value = ht.get(key);
			
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		}
		return value;
	}

	//■clear：●●●●●●●●●●●●●●●●●●●●●●●●●	
	public void clear() {
		ht.clear();
	}

	//■remove：●●●●●●●●●●●●●●●●●●●●●●●●●	
	public String remove(String key) {
		return ht.remove(key);
	}

	//■toString：●●●●●●●●●●●●●●●●●●●●●●●●●	
	@Override
	public String toString() {
		return ht.toString();
	}

	//■getHt：●●●●●●●●●●●●●●●●●●●●●●●●●	
	public HashMap<String, String> getHt() {
		return ht;
	}

}
