/*
 * Checked exception carrying a server-side error message, or no message when built with the
 * no-argument constructor.
 */
package jp.quadavex.cmn.exception;

/**
 * サーバー側のエラー。メッセージを強制的に出す場合
 */
public class ServerErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerErrorException(final String errorMsg) {
        super(errorMsg);
    }

    public ServerErrorException() {
        super();
    }

}
