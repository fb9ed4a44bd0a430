/*
 * Serializable record holding a list of scenario strings, a buffer number, a left/top/width/height
 * rectangle and an anytime flag.
 */
package jp.quadavex.cmn.worker;

import java.io.Serializable;
import java.util.ArrayList;

public class InterruptData implements Serializable{
	private static final long serialVersionUID = 1L;

	public ArrayList<String> listScenario = new ArrayList<String>();

	public int buf = 0;
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public boolean anytime = false;
}
