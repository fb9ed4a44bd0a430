/*
 * Holds the script engine's variables in static maps chosen by name prefix (f., tf., sf., mp.,
 * kag., func.), plus separate holders for list and map variables, and evaluates script expressions
 * against them. eval splits text into steps and sends each to delete, to a list or map call, or to
 * an assignment whose right side goes through calc; evalIf, cond and emb also end in calc.
 * Single-quoted literals are first swapped for numbered keys by changeSingleQuart and read back by
 * reverseSingleQuart, so every evaluation must call changeSingleQuart before calc. init must run
 * first because it loads the sf. stores from storage, and clearsfvar writes them back.
 */
package jp.quadavex.cmn.mgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Evaluation;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.worker.HashMapVer;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * 変数マネージャ
 *
 */
public class VarMgr {
    
    // 文字列リテラルの置き換えに使う接頭辞
    private static final String DETARAME = "D9QxIGhM5e";
    
    /** sfverファイル(シナリオファイル単位のセーブ変数) */
    public static final String PATH_HT_SFVER = "sfver";

    /** f.変数 */
    public static HashMapVer htFVar = new HashMapVer();
    /** tf.変数 */
    public static HashMapVer htTfVar = new HashMapVer();
    /** KAG変数 */
    public static HashMapVer htKagVar = new HashMapVer();
    /** mp.変数 */
    public static HashMapVer htMpVar = new HashMapVer();
    
    /** f.のList及びMap形変数 */
    public static HashMap<String, Object> htFVarListMap = new HashMap<String, Object>();
    /** sf.のList及びMap形変数 */
    public static HashMap<String, Object> htSfVarListMap = new HashMap<String, Object>();
    /** tf.のList及びMap形変数 */
    public static HashMap<String, Object> htTfVarListMap = new HashMap<String, Object>();

    /** シナリオファイル単位セーブ変数 */
    public static HashMapVer htSfVar;
    /** func.変数の一時格納 */
    private static HashMapVer htFuncVar = new HashMapVer();
    
    /**
     * Matches one quoted literal with at least one character inside; an empty pair never reaches
     * this pattern because changeSingleQuart replaces it beforehand.
     */
    private static Pattern pattern = Pattern.compile("('[^']+')");
    /**
     * Maps each placeholder key to its literal text without quotes; it is rebuilt by every
     * changeSingleQuart call, so only the literals of the latest expression can be resolved.
     */
    private static HashMap<String, String> hmStringLiteral;
    /**
     * Captures an &name that follows any character except another &, so "&&" is not expanded and
     * an & at index 0 cannot match; e.g. in "[font size=&f.sz" the group is "&f.sz".
     */
    private static Pattern replaceVarPattern = Pattern.compile("[^&](&[^=& ,\"\\];']+)");
    
    /**
     * 初期化
     *
     */
    public static void init() {
        
        // The session stores are emptied here, while the sf. stores are replaced below by what is
        // on storage, so saved sf. values survive a re-init.
        htFVar.clear();
        htTfVar.clear();
        htKagVar.clear();
        htMpVar.clear();
        htFVarListMap.clear();
        htTfVarListMap.clear();
        htFuncVar.clear();

        try {
        	
            if (FileUtil.isExistAtSd(PATH_HT_SFVER)) {
            	
                // A failed read or a stored object that is not a HashMapVer lands in the catch,
                // which leaves an empty store instead of null.
                htSfVar = (HashMapVer) FileUtil.readObjectFromSd(PATH_HT_SFVER);
                
            } else {
            	
                htSfVar = new HashMapVer();
            }

        } catch (Exception e) {
        	
            Common.ePrintStackTrace(e);
            htSfVar = new HashMapVer();
        }

        try {
        	
            if (FileUtil.isExistAtSd("sfverlistmap")) {
            	
                // Same recovery as for htSfVar: any read or cast failure falls back to an empty
                // holder.
                htSfVarListMap = (HashMap) FileUtil.readObjectFromSd("sfverlistmap");
                
            } else {
            	
                htSfVarListMap = new HashMap<String, Object>();
            }

        } catch (Exception e) {
        	
            Common.ePrintStackTrace(e);
            htSfVarListMap = new HashMap<String, Object>();
        }

        // Kag初期値の設定
        htKagVar.put("kag.autoMode", "0");
        // Defaults are written after the clear, so each init call restores them.
        htKagVar.put("kag.skipMode", "0");
        
        // Tf初期値の設定
        htTfVar.put("tf.jsLoadContinue", "0");
        htTfVar.put("tf.__platform", "and");
    }

    /**
     * Evalとして実行
     *
     * @param exp Eval式
     * @throws Exception
     *
     */
    public static void eval(String exp) throws Exception {
        
        // Literals are replaced first so that ';', ',' or '=' inside quotes cannot split steps.
        exp = changeSingleQuart(exp);
        // セミコロンで区切れない場合はカンマで区切る
        String[] ary = Common.splitToStringAry(exp, ";");
        // Commas only split when no semicolon did and the text is not a list or map call, since
        // "f.map.m.put('k', 'v')" would otherwise be cut at its argument comma.
        if (ary.length <= 1 && !isFuncExp(exp)) {
            
            ary = Common.splitToStringAry(exp, ",");
        }

        for (String step : ary) {
        	
            step = step.trim();
            // 空の場合
            if (step.equals("")) {
            	
                // 空の式があっても無視して次へ
                continue;
            } else {
            	
                // Any step containing "delete " anywhere is treated as a deletion.
                if (step.indexOf("delete ") >= 0) {
                    
                    delete(step);
                } else {
                	
                    // Only the part before the first '=' is used, as the target name.
                    String[] subSp = Common.splitToStringAry(step, "=");
                    if (isFuncExp(step)) {
                    	
                        // A list or map call is run only for its side effect; its result is
                        // discarded.
                        calc(step);
                    } else {
                        // 変数の内容をセットする
                        // Everything after the first "=" is the value, which may itself hold "==".
                        putValue(subSp[0].trim(), calc(step.substring(step.indexOf("=") + 1)));
                    }
                }
            }
        }
    }

    /**
     * 条件式を評価する
     *
     * @param step if文
     * @return true/false
     *
     */
    public static boolean evalIf(String step) throws Exception {
        
        boolean result = true;
        // Takes the text between the first and last double quote, e.g. [if exp="f.a == 1"] gives
        // f.a == 1; the step must hold a quoted expression.
        String exp = step.substring(step.indexOf('"') + 1, step.lastIndexOf('"'));

        // If式の中身が不確かな場合
        if (GS.bModeDebug) {
        	
            String[] ary = Common.splitToStringAry(exp.trim(), " ");
            // In debug mode, a condition that is a single token other than true or false is logged
            // as a warning but still evaluated.
            if (ary.length <= 1 && !ary[0].equals("true") && !ary[0].equals("false")) {
                
            	Common.putLogWarning("VarMgr", "If Statement OK ?\n" + step);
            }
        }

        // fromIfSt skips the list/map, layer and concatenation branches, so the condition always
        // goes to the numeric evaluator, and only the result "1" counts as true.
        if (!calc(changeSingleQuart(exp), true).equals("1")) {
            
            result = false;
        }

        return result;
    }

    /**
     * 変数をクリアする
     *
     */
    public static void clearvar() {
        
        htFVar.clear();
    }

    /**
     * mp.変数をクリアする
     *
     */
    public static void clearmpvar() {
        
        htMpVar.clear();
    }

    /**
     * sfver変数をクリアする
     *
     */
    public static void clearsfvar() {
    	
        // Clearing is saved at once; a failed write is only logged and the in-memory stores stay
        // cleared.
        htSfVar.clear();
        htSfVarListMap.clear();

        try {
            
        	// ファイルへ保存する
            FileUtil.writeObjectToSd(htSfVar, PATH_HT_SFVER);
            FileUtil.writeObjectToSd(htSfVarListMap, "sfverlistmap");

        } catch (Exception e) {
        	
            Common.ePrintStackTrace(e);
        }
    }

    /**
     * Varの削除
     *
     * @param exp delete式
     *
     */
    private static void delete(String exp) {
        
        // The text after "delete " is the variable name; a list or map name removes its whole
        // entry from the holder, any other name is removed from its scalar store.
        String val = Common.splitToStringAry(exp, "delete ")[1].trim();
        if (VarMgr.htVarListMap(val) != null) {
        	
            HashMap<String, Object> hmVar = VarMgr.htVarListMap(val);
            if (hmVar instanceof List) {
                
            	((List)hmVar).remove(val);
            } else if (hmVar instanceof Map) {
                
            	((Map)hmVar).remove(val);
            }
        } else {
        	
            if (VarMgr.htVar(val) != null) {
                
            	VarMgr.htVar(val).remove(val);
            }
        }
    }

    /**
     * 変数リテラルを再評価する
     *
     * @param emb Emb式
     * @return 文字列リテラル
     *
     */
    public static String emb(String emb) {
        
        String ret = "";

        try {
            
        	// Evaluates the quoted part of the tag, e.g. [emb exp="f.name"] evaluates f.name.
        	String exp = emb.substring(emb.indexOf('"') + 1, emb.lastIndexOf('"'));        
            ret = calc(changeSingleQuart(exp));

            // Removes the marker left where an empty pair of single quotes stood.
            if (ret.indexOf("bI2cCRepUr") >= 0) {
                
            	ret = Common.replaceString(ret, "bI2cCRepUr", "");
            }
        } catch (Exception e) {
        	
            Common.ePrintStackTrace(e);
            
            if (GS.bModeDebug) {
                
            	// On failure, debug mode shows the exception with the source tag; otherwise "void"
            	// is returned.
            	ret = "Exception\n" + e.toString() + "\n" + emb;
            } else {
            	
                ret = "void";
            }
        }

        return ret;
    }

    /**
     * True for names such as "kag.fore.layers.size", which start with "kag." and contain
     * ".layers.".
     */
    public static boolean isKagFuncExp(String exp) {

        return exp.indexOf("kag.") == 0 && exp.indexOf(".layers.") > 0;
    }

    /**
     * Only these six prefixes mark a list or map call; other names are plain variables.
     */
    public static boolean isFuncExp(String exp) {

        return exp.indexOf("f.list.") == 0 || exp.indexOf("f.map.") == 0
                || exp.indexOf("sf.list.") == 0 || exp.indexOf("sf.map.") == 0 || exp.indexOf("tf.list.") == 0 || exp.indexOf("tf.map.") == 0;
    }

    /**
     * Eval式を計算して、結果を返す。
     *
     * @param exp
     * @return
     * @throws Exception
     *
     */
    private static String calc(String exp) throws Exception {

        return calc(exp, false);
    }

    /**
     * Eval式を計算して、結果を返す。
     *
     * @param exp
     * @param fromIfSt If式からの呼び出しか
     * @return
     * @throws Exception
     */
    private static String calc(String exp, boolean fromIfSt) throws Exception {
        
        String ret = "";
        // Null or blank input yields "".
        if (exp == null || exp.trim().equals("")) {

            return ret;
        }

        exp = exp.trim();

        // LIST及びMAP構造に関する記述だ
        if (!fromIfSt && isFuncExp(exp)) {
            
            ret = calcListMapFunc(exp);
        } else if (!fromIfSt && isKagFuncExp(exp)) {
            
            ret = calcKagFunc(exp);
        } else {

            // 文字列連結の場合
            if (!fromIfSt && isExpStringConcat(exp)) {
                
                // Concatenation splits on '+'; a part holding a placeholder key is turned back
                // into its literal, any other part is read as a variable, e.g. after
                // changeSingleQuart "'Hi' + f.name" becomes DETARAME followed by 0 and f.name,
                // giving "Hi" plus f.name's value.
                String[] ary = Common.splitToStringAry(exp, "\\+");
                for (int i = 0; i < ary.length; i++) {
                    
                	String resVar;

                    if (ary[i].indexOf(DETARAME) >= 0 || ary[i].indexOf("bI2cCRepUr") >= 0) {
                        
                    	resVar = VarMgr.reverseSingleQuart(ary[i].trim());
                    } else {
                    	
                        resVar = VarMgr.var(ary[i].trim());
                    }

                    ret += resVar;
                }

                // Markers that came through in variable values or literals are removed from the
                // joined result.
                ret = Common.replaceString(ret, "bI2cCRepUr", "");
            } else {

                // true/false/voidを1/0に置き換えて計算する
                long lRet = Evaluation.eval((" " + exp.trim())
                        .replaceAll("([= ])true([ ]?)", "$11$2")
                        .replaceAll("([= ])false([ ]?)", "$10$2")
                        .replaceAll("([= ])void([ ]?)", "$10$2").trim());

                // The space prepended before the replacements lets a leading true, false or void
                // match the [= ] prefix, e.g. "true" becomes " true" and then "1"; evalIf treats
                // only "1" as true.
                ret = Long.toString(lRet);
            }
        }

        return ret;
    }

    /**
     * Each call resets the literal table, then numbers literals from 0 in order of appearance:
     * "f.a = 'x' + 'y'" becomes DETARAME followed by 0 and by 1, mapped to x and y.
     */
    private static String changeSingleQuart(String exp) {
        
        hmStringLiteral = new HashMap<String, String>();
        exp = Common.replaceString(exp, "''", "bI2cCRepUr");

        Matcher m = pattern.matcher(exp);
        // 静的文字列リテラルと変数を見分ける
        int cnt = 0;
        while (m.find()) {
            
            String key = DETARAME + Integer.toString(cnt++);
            String value = m.group(1);
            hmStringLiteral.put(key, Common.replaceString(value, "'", ""));
            exp = Common.replaceString(exp, value, key);
        }

        return exp;
    }

    /**
     * Text that is not a key from the latest changeSingleQuart call is returned unchanged.
     */
    public static String reverseSingleQuart(String str) {
        
        return hmStringLiteral.containsKey(str) ? hmStringLiteral.get(str) : str;
    }

    /**
     * "kag.fore.layers.size" needs four dot parts and returns the count of face fore images,
     * ignoring the page part; other forms need five, kag.<page>.layers.<layer>.<field>, and return
     * that field of the found image or "" when none is found.
     */
    public static String calcKagFunc(String exp) throws Exception {
        
        String ret = "";

        final String [] ary = Common.splitToStringAry(exp, "\\.");
        if (ary.length < 4) {
            
            return ret;
        }
        if (ary[2].equals("layers") && ary[3].equals("size")) {

            ret = Integer.toString(Graphicer.getInstance().getFaceForeImages().length);
        } else {
            
            if (ary.length < 5) {
                
                return ret;
            }

            MagImage targetImg = Graphicer.getInstance().magImageFromHt(new HashMap<String, String>() {
                {
                    put("page", ary[1]);
                    put("layer", ary[3]);
                }
            }, true, true);

            ret = targetImg == null ? "" : targetImg.fieldValue(ary[4]);
        }

        return ret;
    }

    /**
     * The name before '(' must have exactly four dot parts: "f.map.m.put('k', f.v)" gives key
     * "f.map.m", type "map", method "put"; the arguments end at the first ')', and only the first
     * two are evaluated.
     */
    public static String calcListMapFunc(String exp) throws Exception {
        
        String ret = "";
        String key = "";
        String type = "";
        String method = "";

        // 左カッコと右カッコの位置を探す
        int kStartInx = exp.indexOf("(");
        int kEndInx = exp.indexOf(")");

        String[] bodies = Common.splitToStringAry(exp.substring(0, kStartInx).trim(), "\\.");
        if (bodies.length != 4) {
            
            return ret;
        }

        key = bodies[0] + "." + bodies[1] + "." + bodies[2];
        type = bodies[1];
        method = bodies[3];

        // カンマで区切って要素をそれぞれ評価する ２つまで
        String[] params = Common.splitToStringAry(exp.substring(kStartInx + 1, kEndInx), ",");
        
        String val1 = "";
        if (params.length > 0) {

            // Arguments pass through calc, so a literal key resolves via the concatenation branch
            // to its text, while a bare number such as "3" goes to the numeric evaluator.
            val1 = calc(params[0]).trim();
        }
        
        String val2 = "";
        if (params.length > 1) {

            val2 = calc(params[1]).trim();
        }

        // List及びMap形変数の入れ物を取ってくる
        HashMap<String, Object> list_map_holder = VarMgr.htVarListMap(key);
        // The container is created on first use, so calling size on an unknown list returns "0"
        // and leaves an empty list behind.
        Object objOfListMap = list_map_holder.get(key);

        // LISTと指定されていたら
        if (type.equals("list")) {
            
        	ArrayList<String> varData;
            
        	if (objOfListMap == null) {
                
            	varData = new ArrayList<String>();
                list_map_holder.put(key, varData);
            } else {
            	
                varData = (ArrayList<String>) objOfListMap;
            }

            // Unknown methods fall through and return "".
            ret = calcList(varData, method, val1, val2);
        // MAPの場合は以下が進む
        } else {
        	
            LinkedHashMap<String, String> varData;
            
            if (objOfListMap == null) {
                
            	varData = new LinkedHashMap<String, String>();
                list_map_holder.put(key, varData);
            } else {

                // LinkedHashMap keeps insertion order for map variables.
                varData = (LinkedHashMap<String, String>) objOfListMap;
            }

            ret = calcMap(varData, method, val1, val2);
        }

        return ret;
    }

    /**
     * List関数の実行
     *
     * @param list
     * @param method
     * @param val1
     * @param val2
     * @return 
     * 
     */
    private static String calcList(ArrayList<String> list, String method, String val1, String val2) {
        
        try {
            
        	// get and remove read val1 as an index; a bad number or index is caught, logged with
        	// the current step and gives "", while contains returns "true" or "false".
        	if (method.equals("add")) {
                
            	list.add(val1);
            } else if (method.equals("get")) {

                return list.get(Integer.parseInt(val1));
            } else if (method.equals("contains")) {

                return String.valueOf(list.contains(val1));
            } else if (method.equals("remove")) {
                
            	list.remove(Integer.parseInt(val1));
            } else if (method.equals("removeobject")) {
                
            	list.remove(val1);
            } else if (method.equals("clear")) {
                
            	list.clear();
            } else if (method.equals("size")) {
                
            	return Integer.toString(list.size());
            }
        } catch (Exception e) {
        	
        	Common.putLogWarning("VarMgr", "List形変数で例外発生\n" + e.toString() + "\n" + StepExecuter.stepNow);
        }
        return "";
    }

    /**
     * Map関数の実行
     *
     * @param map
     * @param method
     * @param val1
     * @param val2
     * @return 
     * 
     */
    private static String calcMap(LinkedHashMap<String, String> map, String method, String val1, String val2) {
        
        try {
            
        	if (method.equals("put")) {
                
            	map.put(val1, val2);
            } else if (method.equals("get")) {
                
                // A missing key yields "" rather than null.
                return map.get(val1) == null ? "" : map.get(val1);
            } else if (method.equals("remove")) {

                map.remove(val1);
            } else if (method.equals("clear")) {

                map.clear();
            } else if (method.equals("size")) {
                
            	return Integer.toString(map.size());
            }
        } catch (Exception e) {
        	
        	Common.putLogWarning("VarMgr", "Map形変数で例外発生\n" + e.toString() + "\n" + StepExecuter.stepNow);
        }
        
        return "";
    }

    /**
     * Supports "name|default": "f.x|10" returns "10" while f.x is unset; without '|' the default
     * is "0", and a name with no known prefix logs a warning and returns the default.
     */
    private static String var(String var) {
        
        String ary1 = var;
        String def = "0";

        if (var.indexOf("|") >= 0) {
            
        	String[] ary = Common.splitToStringAry(var, "\\|");
            ary1 = ary[0];
            def = ary[1];
        }

        String ret = "";

        HashMapVer ht = htVar(ary1);
        if (ht != null && ht.get(ary1) != null) {
            
            ret = ht.get(ary1);
        } else if (ht == null) {
            
        	Common.putLogWarning("VarMgr", "変数の体をなしていないようですが...\n変数名=" + var + "\n" + StepExecuter.stepNow);
            ret = def;
        } else {
        	
            ret = def;
        }

        return ret;
    }

    /**
     * Names without a known prefix are only logged; the value is dropped.
     */
    private static void putValue(String name, String input) throws Exception {

        HashMapVer var = VarMgr.htVar(name);
        if (var != null) {
            
        	var.put(name, input);
        } else {
            
        	Common.putLogWarning("VarMgr", "．変数の体をなしていないようですが…\n変数名=" + name + "\n" + StepExecuter.stepNow);
        }
    }

    /**
     * Returns false, meaning numeric evaluation, if any spaced operator appears; with no literal
     * present, it also returns false when every token naming a variable holds an integer. So "f.a
     * + f.b" with "1" and "2" is computed, but with "1" and "x" it concatenates to "1x"; any
     * literal forces concatenation.
     */
    private static boolean isExpStringConcat(String exp) {

        boolean ret = true;
        if (exp.indexOf(" == ") >= 0 || exp.indexOf(" != ") >= 0
                || exp.indexOf(" > ") >= 0 || exp.indexOf(" < ") >= 0
                || exp.indexOf(" >= ") >= 0 || exp.indexOf(" <= ") >= 0
                || exp.indexOf(" - ") >= 0 || exp.indexOf(" / ") >= 0 || exp.indexOf(" * ") >= 0
                || exp.indexOf(" && ") >= 0 || exp.indexOf(" || ") >= 0 || exp.indexOf(" % ") >= 0
                || exp.indexOf(" !== ") >= 0 || exp.indexOf(" === ") >= 0) {
            
        	ret = false;
        } else if (exp.indexOf(DETARAME) < 0 && exp.indexOf("bI2cCRepUr") < 0) {
            // 全ての変数が整数値なら計算式とみなす
            String[] ary = Common.splitToStringAry(exp, " ");
            for (String ary1 : ary) {
                
                HashMapVer var = VarMgr.htVar(ary1);
                if (var != null) {

                    String varStr = var.get(ary1);
                    if (varStr == null || !varStr.matches("[-]?[0-9]+")) {

                        return ret;
                    }
                }
            }

            ret = false;
        }

        return ret;
    }

    public static String replaceVar(String step) throws Exception {

        // &変数を値に展開する
        if (step.indexOf("&") >= 0) {
            
            String tail = "";
            // A trailing ']' is split off before expansion and appended again at the end.
            if (step.substring(step.length() - 1).equals("]")) {
                
                // 末尾の]を分離する
                step = step.substring(0, step.length() - 1);
                tail = "]";
            }

            // find=falseまで回し続ける
            for (Matcher m = replaceVarPattern.matcher(step); m.find(); m = replaceVarPattern.matcher(step)) {

                String arg = m.group(1);

                // The match is replaced at the first occurrence of its text, which is where
                // indexOf finds it.
                step = step.substring(0, step.indexOf(arg))
                        + VarMgr.var(arg.substring(1))
                        + step.substring(step.indexOf(arg) + arg.length(), step.length());
            }
            
            step += tail;
        }

        return step;
    }

    /**
     * 条件式を評価する
     *
     * @param step タグ
     * @return true/false
     *
     */
    public static boolean cond(String step) throws Exception {
        
        boolean result;

        // Without a cond= attribute, or when IfMgr reports the tag is not in work, the tag always
        // runs.
        if (step.indexOf(" cond=") >= 0 && IfMgr.getInstance().isInWork(step)) {

            String argName = " cond=\"";
            // Cuts out ` cond="..."` up to its closing quote, so evalIf receives exactly one
            // quoted expression.
            String arg = step.substring(step.indexOf(argName), step.indexOf("\"", step.indexOf(argName) + argName.length()) + 1);
            result = VarMgr.evalIf(arg);
        } else {
            
            result = true;
        }

        return result;
    }

    /**
     * Picks the store by prefix; an empty name or an unknown prefix returns null, which callers
     * treat as not a variable.
     */
    public static HashMapVer htVar(String name) {
        
        HashMapVer ht = null;

        // 接頭辞から変数の格納先を決める
        if (!name.equals("")) {
            
            if (name.indexOf("f.") == 0) {
                
            	ht = htFVar;
            } else if (name.indexOf("mp.") == 0) {
                
            	ht = htMpVar;
            } else if (name.indexOf("sf.") == 0) {
                
            	ht = htSfVar;
            } else if (name.indexOf("kag.") == 0) {
                
            	ht = htKagVar;
            } else if (name.indexOf("tf.") == 0) {
                
            	ht = htTfVar;
            } else if (name.indexOf("func.") == 0) {
                
            	// 特殊変数を落とし込む
	            // Math.random * 10000000
	            htFuncVar.put("func.random", Integer.toString((int) (Math.random() * 10000000)));
	            // func. values are refreshed on each lookup, so func.random is a new integer from
	            // 0 to 9999999 and func.currentTime the current epoch milliseconds.
	            htFuncVar.put("func.currentTime", Long.toString(System.currentTimeMillis()));
	            
	            ht = htFuncVar;
            }
        }

        return ht;
    }

    /**
     * Needs at least three dot parts with "map" or "list" second; the first part picks the holder,
     * and any other first part logs a warning and returns null.
     */
    private static HashMap<String, Object> htVarListMap(String var) {
        
        HashMap<String, Object> map = null;
        
        String[] bodies = Common.splitToStringAry(var, "\\.");
        if (bodies.length >= 3) {
        	
            String type = bodies[1];
            if (type.equals("map") || type.equals("list")) {
            	
                if (bodies[0].equals("sf")) {
                    
                	map = htSfVarListMap;
                } else if (bodies[0].equals("f")) {
                    
                	map = htFVarListMap;
                } else if (bodies[0].equals("tf")) {
                    
                	map = htTfVarListMap;
                } else {
                	
                	Common.putLogWarning("VarMgr", "List及びMap形変数の形式が正しくないようです…\n" + StepExecuter.stepNow);
                }
            }
        }

        return map;
    }
}
