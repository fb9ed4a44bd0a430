/*
 * A checked exception that carries only a message and holds no further state.
 */
package jp.quadavex.cmn.exception;

/**
 * 処理は続けるが、バグレポートに残す事象。
 */
public class MyException extends Exception {

    private static final long serialVersionUID = 1L;

    public MyException(final String msg) {
        super(msg);
    }
}
