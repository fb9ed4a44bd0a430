package jp.quadavex.cmn.graphic;

import java.io.Serializable;

/**
 * MagImageに内部変数として所属する、OpenGL関連の状態値
 */
public class MagOpengl implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** 所属するMagImage */
	MagImage mi;

	/** この画像データの中でイメージの種類 */
	int type;

	/** アルファ 初期値0xFF */
	int alpha = 0xFF;

	/** 垂直方向アニメーションのずれ 初期値0 */
	int shiftV = 0;
	/** 水平方向アニメーションのずれ 初期値0 */
	int shiftH = 0;

	/** 生存継続指定 (false) */
	boolean bKeepAlive = false;

	/**
	 * Back-reference to the owner; serializing this state also serializes that MagImage.
	 */
	public MagOpengl (MagImage mi) {
		this.mi = mi;
	}
}
