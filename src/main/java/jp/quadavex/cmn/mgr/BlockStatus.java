/*
 * Serializable per-block record holding a status value and an execution flag.
 */
package jp.quadavex.cmn.mgr;

import java.io.Serializable;

//ブロック単位の状態を保持するクラス
class BlockStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    int status = 1;
    boolean alreadyExec = false;
}
