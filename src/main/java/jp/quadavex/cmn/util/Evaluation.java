/*
 * Evaluates a space-separated script expression to a long. eval replaces variable names with their
 * values from VarMgr and rewrites a leading "!x" as "x == 0". Expression then turns the tokens
 * into postfix order with a shunting-yard pass driven by the priority table and evaluates that on
 * a stack of strings. Comparisons and || push "1" or "0"; == and != compare text, and the other
 * operators parse longs.
 */
package jp.quadavex.cmn.util;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import jp.quadavex.cmn.mgr.VarMgr;
import jp.quadavex.cmn.worker.HashMapVer;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * ［機能］<br>
 * Evaluation式を計算して、結果を数値で返す。<br>
 */
public class Evaluation {
	// 演算子優先順位
	public static HashMap<String, String> priority = new HashMap<String, String>();

	static {
		// "n" is the priority of any token not in the table, mainly operands; since it is the
		// highest, the next operator moves a waiting operand to the output.
		priority.put( "n", "5" );//演算子以外の項目
		priority.put( "*", "4" );
		priority.put( "/", "4" );
		priority.put( "%", "4" );
		priority.put( "^", "4" );
		priority.put( "+", "3" );
		priority.put( "-", "3" );
		priority.put( ">", "2" );
		priority.put( ">=", "2" );
		priority.put( "<", "2" );
		priority.put( "<=", "2" );
		priority.put( "===", "2" );
		priority.put( "!==", "2" );
		priority.put( "==", "2" );
		priority.put( "!=", "2" );
		priority.put( "&&", "1" );
		priority.put( "||", "1" );
		// "(" has the lowest priority, so the operator loop never pops it; only ")" removes it.
		priority.put( "(", "0" );
	}


	/**
	 * 式を計算して結果を返す。<br>
	 * 
	 * @param exp Evaluation式
	 * @return Evaluation式の結果
	 * @throws Exception
	 */
	public static long eval( String exp ) throws Exception {
		Vector<String> items = Common.split( exp, " " );

		for ( int i = 0; i < items.size(); i++ ) {
			String item = items.elementAt( i ).trim();

			// For example, "!flag" is replaced by "flag", "==", "0", and i-- makes the loop
			// examine "flag" again so it gets substituted.
			if ( item.indexOf( "!" ) == 0 && item.indexOf( "!=" ) != 0 ) {//!a→(a==0)
				items.removeElementAt( i );
				items.insertElementAt( "0", i );
				items.insertElementAt( "==", i );
				items.insertElementAt( item.substring( 1 ), i );
				i--;//置き換えた項目を再評価する為に
			} else {
				// A non-null map means the token names a variable; literals and operators are left
				// as they are.
				HashMapVer ht = VarMgr.htVar( item );
				if ( ht != null ) {
					String var = ht.get( item );

					// A variable that is not set is stored as "0" and a warning naming the current
					// step is logged.
					if ( var == null ) {
						var = "0";
						ht.put( item, var );
						Common.putLogWarning( "Evaluation", "変数が初期化されていません。\n" + item + "\n" + StepExecuter.stepNow );
					} else if ( var.equals( "" ) ) {
						// An empty value becomes CD.VAR_BLANK so Expression, which skips empty
						// tokens, does not drop it.
						var = CD.VAR_BLANK;
					}
					items.removeElementAt( i );
					items.insertElementAt( var, i );
				}
			}
		}
		return Expression( items );
	}

	/**
	 * 式を計算して結果を返す。<br>
	 * 
	 * @param items Evaluation式の各項目をAddしたVector
	 * @return Evaluation式の結果
	 * @throws Exception
	 */
	private static long Expression( Vector<String> items ) throws Exception {
		Stack<String> stack = new Stack<String>();
		Stack<String> polish = new Stack<String>();

		for ( int i = 0; i < items.size(); i++ ) {
			String tmp = items.elementAt( i );

			// Empty and single-space tokens from the split are ignored.
			if ( !(tmp.equals( "" ) || tmp.equals( " " )) ) {
				if ( tmp.equals( "(" ) ) {
					stack.push( tmp );
				} else if ( tmp.equals( ")" ) ) {
					while ( stack.size() > 0 && !stack.elementAt( stack.size() - 1 ).equals( "(" ) ) {
						polish.push( stack.pop() );
					}
					// Pops the matching "(" itself.
					stack.pop();
				} else {
					while ( stack.size() > 0 ) {
						String top = stack.elementAt( stack.size() - 1 );
						// Using <= pops operators of equal priority, so evaluation runs left to
						// right: "8 - 3 - 2" becomes 8 3 - 2 - and gives 3, and "1 + 2 * 3"
						// becomes 1 2 3 * + and gives 7.
						if ( (getPriority( tmp ) <= getPriority( top )) ) {
							polish.push( stack.pop() );
						} else {
							break;
						}
					}
					stack.push( tmp );
				}
			}
		}

		while ( stack.size() > 0 ) {
			polish.push( stack.pop() );
		}

		// stack is empty here and is reused as the operand stack; for each operator the first
		// value popped is the right operand.
		for ( int i = 0; i < polish.size(); i++ ) {
			String var = polish.elementAt( i );

			if ( var.equals( "+" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( Long.toString( v1 + v2 ) );
			} else if ( var.equals( "-" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( Long.toString( v1 - v2 ) );
			} else if ( var.equals( "*" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( Long.toString( v1 * v2 ) );
			} else if ( var.equals( "/" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				// Long division truncates toward zero, and a zero divisor throws
				// ArithmeticException.
				stack.push( Long.toString( v1 / v2 ) );
			} else if ( var.equals( "%" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( Long.toString( v1 % v2 ) );
			} else if ( var.equals( "^" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				// The power is computed in double and then truncated to a long.
				stack.push( Long.toString( (long)Math.pow( v1, v2 ) ) );
			} else if ( var.equals( ">" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( v1 > v2 ? "1" : "0" );
			} else if ( var.equals( ">=" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( v1 >= v2 ? "1" : "0" );
			} else if ( var.equals( "<" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( v1 < v2 ? "1" : "0" );
			} else if ( var.equals( "<=" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( v1 <= v2 ? "1" : "0" );
			} else if ( var.equals( "&&" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				// && is the product of its operands, so two nonzero values give a nonzero result
				// that is not always 1; for example, 2 && 3 gives 6.
				stack.push( Long.toString( v1 * v2 ) );
			} else if ( var.equals( "||" ) ) {
				long v2 = Long.parseLong( stack.pop() );
				long v1 = Long.parseLong( stack.pop() );
				stack.push( v1 + v2 > 0 ? "1" : "0" );
			} else if ( var.equals( "==" ) || var.equals( "===" ) ) {
				String v2 = stack.pop();
				String v1 = stack.pop();
				stack.push( v1.equals( v2 ) ? "1" : "0" );
			} else if ( var.equals( "!=" ) || var.equals( "!==" ) ) {
				String v2 = stack.pop();
				String v1 = stack.pop();
				stack.push( !v1.equals( v2 ) ? "1" : "0" );
			} else {
				// Operands are passed through VarMgr.reverseSingleQuart before being pushed.
				stack.push( VarMgr.reverseSingleQuart( var ) );//オペランドはそのままスタックに積む
			}
		}
		// The final value must parse as a long, otherwise NumberFormatException is thrown.
		return Long.parseLong( stack.pop() );
	}

	private static int getPriority( String key ) {
		String value = priority.get( key );
		// Any token missing from the table gets the "n" priority of 5.
		return value == null ? Integer.parseInt( priority.get( "n" ) ) : Integer.parseInt( value );
	}

}
