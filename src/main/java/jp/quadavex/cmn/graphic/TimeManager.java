package jp.quadavex.cmn.graphic;

/**
 *  フレーム落ち制御のフレーム時間管理クラス。
 *
 */
class TimeManager {
	
	int averageTime;  // 平均時間を保持
	long count;  // ループ回数をカウント用
	long elapseSum;  // 経過時間の合計保持
	
	/**
	 * Initialize the class members.
	 */
	void init() {
		averageTime = 0;
		elapseSum = 0;
		count = 0;
	}
	
}
