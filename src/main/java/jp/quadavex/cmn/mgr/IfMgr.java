/*
 * Tracks nested if, elsif, else and endif script steps with a stack holding one BlockStatus per
 * open if, the innermost on top. exec updates the stack for each conditional step, and isInWork
 * then tells the executor whether the current step runs. serialize and openMe save and restore the
 * flag and stack as a delimited string. The instance comes from init or setInstance, and
 * getInstance returns it as set, null before either.
 */
package jp.quadavex.cmn.mgr;

import java.io.Serializable;
import java.util.Stack;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.worker.StepExecuter;

public class IfMgr implements Serializable {

	// 処理状態定数
	public static final int IN_WORK = 0; // 処理中
	public static final int NOT_WORK = 1; // 待機中

	// シングルトンインスタンス
	private static IfMgr me;
	// シリアルバージョンID
	private static final long serialVersionUID = 1L;

	// ifブロック中かフラグ
	private boolean bIfBlock = false;
	// IfMgr２重スタック
	private Stack<BlockStatus> stack = new Stack<BlockStatus>();

	/*
	 * プライベートコンストラクタ
	 */
	private IfMgr() {
	}

	/**
	 * シングルトンインスタンスのgetter
	 * 
	 * @return IfMgr シングルトンインスタンス
	 */
	public static IfMgr getInstance() {
		return me;
	}

	/**
	 * シングルトンインスタンスのsetter
	 * 
	 * @param IfMgr
	 *            you
	 */
	public static void setInstance(IfMgr you) {
		me = you;
	}

	/**
	 * シングルトンインスタンスを初期化
	 */
	public static void init() {
		me = new IfMgr();
		me.bIfBlock = false;
		me.stack.clear();
	}

	/**
	 * 状態を文字列にシリアライズする
	 * 
	 * @return String シリアライズ文字列
	 */
	public String serialize() {

		String serial;

		if (bIfBlock) {
			// The flag comes first, then for each block, bottom to top, DELIM, status, DELIM2 and
			// alreadyExec. For example, one running block under one never-run block gives 1 DELIM
			// 1 DELIM2 0 DELIM 0 DELIM2 1.
			serial = "1";
		} else {
			serial = "0";
		}
		for (int i = 0; i < stack.size(); i++) {

			serial += CD.DELIM;
			BlockStatus block = stack.elementAt(i);

			serial += block.status + CD.DELIM2;

			serial += block.alreadyExec ? "1" : "0";
		}
		return serial;
	}

	/**
	 * シリアライズ文字列から状態を復元する
	 * 
	 * @param String
	 *            serial
	 */
	public void openMe(String serial) {

		// Clears first so restored blocks are not pushed onto old ones. Pushing in saved order
		// puts the innermost block back on top.
		reset();

		String[] ary = Common.splitToStringAry(serial, CD.DELIM);

		this.bIfBlock = ary[0].equals("1");

		for (int i = 1; i < ary.length; i++) {
			BlockStatus block = new BlockStatus();

			String[] element = Common.splitToStringAry(ary[i], CD.DELIM2);
			block.status = Integer.parseInt(element[0]);
			block.alreadyExec = element[1].equals("1");

			stack.push(block);
		}
	}

	/**
	 * インスタンスをリセットする
	 */
	public void reset() {
		bIfBlock = false;
		if (stack == null || !stack.empty()) {
			stack = new Stack<BlockStatus>();
		}
	}

	/**
	 * ステップを解析する
	 * 
	 * @param String
	 *            step
	 * @throws Exception
	 */
	public void exec(String step) throws Exception {

		// Steps other than these four are ignored.
		if (StepExecuter.isStep(step, "if")) {
			execIf(step);

		} else if (StepExecuter.isStep(step, "elsif")) {
			execElsif(step);

		} else if (StepExecuter.isStep(step, "else")) {
			execElse(step);

		} else if (StepExecuter.isStep(step, "endif")) {
			execEndif(step);

		}
	}

	public boolean isInWork(String step) throws Exception {

		boolean inWork = true;
		// スタックがカラの場合は何もしない
		if (!stack.empty() && bIfBlock) {
			BlockStatus block = stack.peek();

			// スタックの現在の状態が処理待ちの場合
			if (block.status != IN_WORK) {
				// A step in a skipped block still runs when its goto target counts as an auto
				// label by Common.isAutoLabel.
				String jumpTarget = StepExecuter.gotoStep(step,
						SlotMgr.getCurrentSlot());

				// ラベルではない場合
				if (!Common.isAutoLabel(jumpTarget)) {
					inWork = false; // 次のステップに進む
				}

			}
		}

		return inWork;
	}

	/**
	 * ネストの中身が処理されるかなどifブロックが現在作動中か
	 * @return 作動しているか
	 */
	public boolean isIfExecNow() throws Exception {

		return !stack.empty() && bIfBlock;
	}


	/**
	 * [if]ステップを実行した時のメソッド
	 * 
	 * @param String
	 *            step
	 * @throws Exception
	 */
	private void execIf(String step) throws Exception {

		// ifブロック中にする
		bIfBlock = true;

		// if判定し、ステータスを取得
		BlockStatus block = new BlockStatus();

		// Under a skipped parent the condition is never evaluated. alreadyExec is set, so no elsif
		// or else of this nested if can start.
		if (!stack.empty() && stack.peek().status == NOT_WORK) {
			// 親が処理待ちの場合無条件でif文は処理待ち
			block.status = NOT_WORK;
			block.alreadyExec = true;
		} else if (VarMgr.evalIf(step)) {
			// [if] 実行する
			block.status = IN_WORK;
			block.alreadyExec = true;
		} else {
			// [if] スキップする
			block.status = NOT_WORK;
		}

		stack.push(block);
	}

	/**
	 * [elsif]ステップを実行した時のメソッド
	 * 
	 * @param String
	 *            step
	 * @throws Exception
	 */
	private void execElsif(String step) throws Exception {

		BlockStatus block = stack.peek();

		// 実行するブロックが既にある場合
		if (block.status == IN_WORK) {
			// The running branch has ended, and alreadyExec stays true, so every later branch is
			// skipped. Trace for if false, elsif true, else: the if is skipped, the elsif runs,
			// and the else finds it running and turns it off.
			block.status = NOT_WORK;

		} else if (block.alreadyExec) {
			// 既に実行したことがある場合何もしない

		} else if (VarMgr.evalIf(step)) {
			// [elsif] 実行する
			block.status = IN_WORK;
			block.alreadyExec = true;
		}
	}

	/**
	 * [else]ステップを実行した時のメソッド
	 * 
	 * @param String
	 *            step
	 * @throws Exception
	 */
	private void execElse(String step) throws Exception {

		BlockStatus block = stack.peek();

		// [else]実行するブロックが既にある場合
		if (block.status == IN_WORK) {
			block.status = NOT_WORK; // ステータスを不動作にする

		} else if (block.alreadyExec) {
			// 既に実行したことがある場合何もしない

		} else {
			// [else]実行
			block.status = IN_WORK;
			block.alreadyExec = true;
		}
	}

	/**
	 * [endif]ステップを実行した時のメソッド
	 * 
	 * @param String
	 *            step
	 * @throws Exception
	 */
	private void execEndif(String step) throws Exception {

		// ifの２重ネストから抜ける
		stack.pop();
		// Java Stack throws EmptyStackException on an endif with no open if. Closing the outermost
		// if also clears bIfBlock.
		if (stack.empty()) {
			reset();
		}
	}

}
