/*
 * Converts bytes to Base64 text and back, using either the standard alphabet or a caller's
 * 64-character table. Encoding takes the input three bytes at a time and writes four table
 * characters, padding a short last group with "=". Decoding collects 6-bit values in an
 * accumulator and writes a byte each time eight bits are ready. The static initializer fills
 * STANDARD_DEC from STANDARD, so the one-argument decode(byte[]) is the inverse of encode(byte[]).
 */
package jp.quadavex.cmn.util;

/**
 * BASE64変換。標準の64文字、または呼び出し元が渡す64文字の変換テーブルで変換する。
 * パディングは "="、改行は入れない。
 */
public class Base64 {

	private static final char[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Indexed by character code (0 to 127), giving that character's position in STANDARD; codes
	 * not in the alphabet keep the default 0.
	 */
	private static final char[] STANDARD_DEC = new char[128];
	static {
		for ( int i = 0; i < 64; i++ ) {
			STANDARD_DEC[STANDARD[i]] = (char)i;
		}
	}

	public static byte[] encode( byte[] data ) {
		return encode( data, STANDARD );
	}

	public static byte[] decode( byte[] data ) {
		return decode( data, STANDARD_DEC );
	}

	/** @param tbl 64文字の変換テーブル */
	public static byte[] encode( byte[] data, char[] tbl ) {
		// Four output bytes for every started group of three, e.g. 4 input bytes give 8; this
		// matches the loop exactly, so no trimming is needed.
		byte[] out = new byte[(data.length + 2) / 3 * 4];
		int o = 0;
		for ( int i = 0; i < data.length; i += 3 ) {
			int n = Math.min( 3, data.length - i );
			int v = (data[i] & 0xff) << 16;
			if ( n > 1 ) v |= (data[i + 1] & 0xff) << 8;
			if ( n > 2 ) v |= data[i + 2] & 0xff;
			out[o++] = (byte)tbl[(v >> 18) & 0x3f];
			out[o++] = (byte)tbl[(v >> 12) & 0x3f];
			// A group of one byte, e.g. "M" (0x4D), gives indices 19 and 16, so "TQ==".
			out[o++] = n > 1 ? (byte)tbl[(v >> 6) & 0x3f] : (byte)'=';
			// Each table char is cast to byte, so only its low 8 bits are written.
			out[o++] = n > 2 ? (byte)tbl[v & 0x3f] : (byte)'=';
		}
		return out;
	}

	/** @param dectbl 文字コードから6ビット値への逆変換テーブル */
	public static byte[] decode( byte[] data, char[] dectbl ) {
		// Sized for the largest possible result; the loop fills o bytes of it and the copy below
		// trims the rest.
		byte[] out = new byte[data.length / 4 * 3 + 3];
		int o = 0, bits = 0, acc = 0;
		for ( byte b : data ) {
			// Padding ends the data, and CR or LF are skipped, so line-wrapped input also decodes.
			if ( b == '=' ) break;
			if ( b == '\r' || b == '\n' ) continue;
			// The & 0x7f keeps the index inside the 128-entry table. Only the low 8+6 bits of acc
			// matter, so bits shifted off the top are harmless.
			acc = (acc << 6) | dectbl[b & 0x7f];
			bits += 6;
			if ( bits >= 8 ) {
				bits -= 8;
				// Example "TW": T=19 gives 6 bits, and W=22 makes acc 1238 with 12 bits; 4 bits
				// stay and 1238>>4 = 77 ('M').
				out[o++] = (byte)(acc >> bits);
			}
		}
		byte[] result = new byte[o];
		System.arraycopy( out, 0, result, 0, o );
		return result;
	}
}
