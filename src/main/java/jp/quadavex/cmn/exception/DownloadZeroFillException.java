/*
 * Checked exception type with no message or fields of its own.
 */
package jp.quadavex.cmn.exception;

/**
 * ダウンロード対象のサイズが0byteでのエラー
 */
public class DownloadZeroFillException extends Exception {

    private static final long serialVersionUID = 1L;

}
