/*
 * Package-private holder for parallel string vectors of links, targets, expressions, areas and
 * exec strings, plus stroke width and bytes.
 */
package jp.quadavex.cmn.mgr;

import java.util.Vector;

class SelectData {
	Vector<String> vecLinks = new Vector<String>();
	Vector<String> vecTargets = new Vector<String>();
	Vector<String> vecExps = new Vector<String>();
	Vector<String> vecAreas = new Vector<String>();
	Vector<String> vecExeces = new Vector<String>();
	float strokeWidth;
	byte[] saveData;

}
