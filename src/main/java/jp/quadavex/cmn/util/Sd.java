/*
 * Wraps SD file access for a lazily created shared instance. Reads return null for a missing file.
 * Writes of null bytes do nothing.
 */
package jp.quadavex.cmn.util;

import android.os.SystemClock;

import java.io.IOException;

public class Sd {

	private static Sd _obj = null;

	private Sd(){
	}

	//唯一のインスタンスを取得するメソッド
	public static Sd getInstance(){
		if (_obj == null) {
			_obj = new Sd();
		}
		return _obj;
	}

	private static final int RETRY_COUNT = 3;
	/**
	 * The retry budget is shared by every write through this instance. It is reset after a success
	 * or a final failure.
	 */
	private int retryCountFileWrite = RETRY_COUNT;

	public byte[] fileRead(String fileName) throws Exception {
		try {
			return !FileUtil.isExistAtSd(fileName) ? null : FileUtil.readFromSd(fileName);
		} catch (Exception ex) {
			throw new Exception("[" + fileName + "] readFromSd_failure:" + ex.toString());
		}
		
	}

	/**
	 * Each IOException waits 500 ms and calls itself again. Starting from 3, the budget drops
	 * below zero on the fourth failure, so a write gets up to four attempts before the IOException
	 * is rethrown. Any other exception is wrapped once, with no retry.
	 */
	public void fileWrite(String fileName, byte[] bytes) throws Exception {
		
		if (bytes != null) {
		
			try {
				FileUtil.writeToSd(bytes, fileName);
				retryCountFileWrite = RETRY_COUNT;
			}
			catch(IOException e){
				
				retryCountFileWrite--;
				if (retryCountFileWrite < 0) {
					retryCountFileWrite = RETRY_COUNT;
					throw e;
				}else{
					SystemClock.sleep(500);
					fileWrite(fileName, bytes);
				}
				
			}
			catch (Exception e) {
				retryCountFileWrite = RETRY_COUNT;
				String errMsg = "fileWrite2Sd=>" + e.toString();
				Common.ePrintStackTrace(e, errMsg);
				throw new Exception(errMsg);
			}
		}
		
	}
}
