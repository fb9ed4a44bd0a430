/*
 * Keeps a byte buffer that mirrors a file on SD, loading it lazily on the first read or write
 * after init() clears it. The caller's Position is a cursor: each write or read starts at pos.pos
 * and moves it forward by the byte count. Strings are stored as SJIS bytes and ints through the
 * Common conversions. Every write saves the whole buffer back to SD.
 */
package jp.quadavex.cmn.util;

public class ScrachPadUtil {

	private static byte[] scratchPad;

	public static void init() {
		scratchPad = null;
	}
	public static void writeString(Position pos, String val) throws Exception {
		writeByteArrayToScratchPad(pos, val.getBytes("SJIS"));
	}
	public static void writeIntToScratchPad(Position pos, int val) throws Exception {
		writeByteArrayToScratchPad(pos, Common.toBytesFromInt(val));
	}
	/**
	 * Growing the buffer keeps old bytes and zero-fills the gap. For example, with a 10-byte pad,
	 * pos 8 and 4 values, it expands by 2 to 12 bytes. The cursor advances in finally, so it moves
	 * even if saving to SD throws.
	 */
	public synchronized static void writeByteArrayToScratchPad(Position pos, byte[] values) throws Exception {
		readScratchPadFromSd();
		try {
			if (scratchPad.length < pos.pos + values.length) {
				expandScratchPad(pos.pos + values.length - scratchPad.length);
			}
			for (int i = 0; i < values.length; i++) {
				scratchPad[pos.pos + i] = values[i];
			}
			FileUtil.writeToSd(scratchPad, CD.FN_SCRATCH_PAD);
		} catch (Exception ex) {
			Common.ePrintStackTrace(ex);
			throw ex;
		} finally {
			pos.pos += values.length;
		}
	}
	//scratchPadを、引数のOffset分だけ拡張する
	private static void expandScratchPad(int offset) {
		byte[] ex = new byte[scratchPad.length + offset];
		System.arraycopy(scratchPad, 0, ex, 0, scratchPad.length);
		scratchPad = ex;
	}
	/**
	 * Always consumes exactly 4 bytes at the cursor.
	 */
	public static int readIntFromScratchPad(Position pos) throws Exception {
		return Common.toIntFromBytes(readByteArrayFromScratchPad(pos, 4));
	}
	public static String readStringFromScratchPad(Position pos, int length) throws Exception {
		return new String(readByteArrayFromScratchPad(pos, length), "SJIS");
	}
	/**
	 * Unlike writes, the cursor moves only when the bytes were copied, so an over-length read
	 * leaves pos.pos unchanged.
	 */
	public synchronized static byte[] readByteArrayFromScratchPad(Position pos, int length) throws Exception {
		readScratchPadFromSd();
		byte[] ret = null;
		try {
			if (pos.pos + length > scratchPad.length) {
				String errMsg = "ScratchPad read length over. len=" + length;
				Common.putLogError("ScrachPadUtil", errMsg);
				throw new Exception(errMsg);
			}
			ret = new byte[length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = scratchPad[pos.pos + i];
			}
		} catch (Exception ex) {
			Common.ePrintStackTrace(ex);
			throw ex;
		} finally {
			if (ret != null) {
				pos.pos += ret.length;
			}
		}
		return ret;
	}
	//scratchPadがまだ読み出されていなかったら、今読み出す
	private static void readScratchPadFromSd() throws Exception {
		if (scratchPad == null) {
			// A failed load is not an empty pad: it is thrown, the pad stays unread, and the
			// write that would overwrite the file on SD fails instead.
			if (FileUtil.isExistAtSd(CD.FN_SCRATCH_PAD)) {
				scratchPad = FileUtil.readFromSd(CD.FN_SCRATCH_PAD);
			} else {
				scratchPad = new byte[0];
			}
		}
	}
}
