/*
 * Declares four void callbacks: release memory, restart activity, and show or hide the delete
 * dialog.
 */
package jp.quadavex.cmn.gamelist;

public interface GameListInterface {
    public void releaseMemory();
    public void restartActivity();
    public void showDeleteDialog();
    public void hideDeleteDialog();
}
