package jp.quadavex.cmn.graphic;

/**
 * レイヤートランジション実行に必要な情報をまとめたデータを提供するインターフェイスです。
 * 
 *
 */
interface TransData {
	
	/**
	 * トランジションのレイヤー名を返します。
	 * @return
	 */
	String getTransLayer();
	
	/**
	 * トランジションのタイプを返します。
	 * @return
	 */
	ImageMover.InTrans getInTrans();

	/**
	 * レイヤートランジションのフレーム数を返します。
	 * @return
	 */
	int getTransCount();

	/**
	 * 全レイヤーを対象とするかどうかを返します。
	 * @return
	 */
	boolean isTransAllLayers();

	/**
	 * 遅延フレーム数を返します。
	 * @return
	 */
	int getDelayCount();
	
	/**
	 * 初期化処理を行います。
	 * @return
	 */
	boolean init();
	
	/**
	 * 次のデータを参照します。
	 * @return trueの場合がデータが有効であり、falseの場合はデータ無しです。
	 */
	boolean next();
	
	/**
	 * 終了処理を行います。
	 */
	void stop();

	/**
	 * 実体が何かを識別します。
	 * @return
	 */
	int getExecType();
}
