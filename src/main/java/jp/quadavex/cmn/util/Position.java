/*
 * Mutable holder for a single int position, set by the constructor.
 */
package jp.quadavex.cmn.util;

/**
 * Viewのポジションを扱うためのクラス
 *
 */
public class Position
{

	public int pos = 0;

	public Position(int t)
	{
		this.pos = t;
	}

}
