/*
 * Builds MD5-based Base64 digests through Crypt.mD5DigestBaes64, either for a title from its ID, a
 * code and the phone digest, or for a file path. In a path, each segment is hashed separately with
 * GS.phoneDigest, so the directory structure is kept while the names are replaced. Failures are
 * logged and give empty strings.
 */
package jp.quadavex.cmn.util;

import java.io.File;

/********************************************************
 * クラス名：Digest
 * 機能	　：ダイジェストを取得する。
 ********************************************************/
public class Digest {

	/**
	 * @param phoneDigest(RtnMgr.getPhoneDigest())のダイジェスト結果をタイトルIDとタイトル共通パスワードでダイジェストする。
	 */
	public static String titleDigest( String titleId, String code, String phoneDigest ) {
		String res = "";
		try {
			res = Crypt.mD5DigestBaes64( titleId + code + phoneDigest );
		} catch ( Exception e ) {
			Common.ePrintStackTrace( e );
		}
		return res;
	}


	// ディレクトリ区切り文字で区切られたインプットディレクトリ名をダイジェストする。
	public static String filePathDigest( String path ) {
		String res = "";
		// The path is lowercased first, so paths that differ only in case map to the same digest
		// path.
		String[] ary = Common.splitToStringAry( path.toLowerCase(), File.separator );
		for ( int i = 0; i < ary.length; i++ ) {
			if ( i > 0 ) {
				res += File.separator;
			}
			res += pathDigest( ary[i] );
		}
		return res;
	}


	/** ディレクトリ名をダイジェストする */
	private static String pathDigest( String dn ) {
		String s = "";
		// Empty or null segments stay empty rather than being hashed.
		if ( !(dn == null || dn.equals( "" )) ) {
			try {
				s = Crypt.mD5DigestBaes64( dn + GS.phoneDigest );
			} catch ( Exception e ) {
				Common.ePrintStackTrace( e );
			}
		}
		return s;
	}



}
