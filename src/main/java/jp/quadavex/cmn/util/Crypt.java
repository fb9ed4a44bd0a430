/*
 * Provides Triple DES encryption and decryption in CBC mode with PKCS5 padding, a scenario byte
 * format, and MD5 digests rendered as text. The String variants build a key from the ISO-8859-1
 * bytes of a key string and carry ciphertext as Base64 text. The byte variants reuse a key and
 * Cipher supplied by the caller and re-initialise that Cipher on every call under the class lock.
 * encrypt1 and decrypt1 use the byte variants with GS.scenarioSkey and GS.scenarioCipher. The MD5
 * instance is created lazily once and shared by the synchronized digest methods.
 */
package jp.quadavex.cmn.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/*******************************************************************************
* クラス名：Crypt
* 機能　　：暗号化関連関数郡
*
*******************************************************************************/
public class Crypt {

	/**
	 * Created on first use by getMd and reused by every digest call afterwards.
	 */
	private static MessageDigest md = null;
	private static final byte[] myIV = {0,0,0,0,0,0,0,0};
	/**
	 * Every encrypt and decrypt here uses this one IV, so ciphertext carries no IV and decryption
	 * needs only the key.
	 */
	private static final IvParameterSpec ivspec = new IvParameterSpec(myIV);
	/**
	 * Used only by encrypt1 to shuffle the Base64 alphabet.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();


/** 3DES暗号化 */
public static String encryptDESede(String msg, String key) throws Exception {
	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DESede" );
	// DESedeKeySpec takes the first 24 bytes of the key and throws InvalidKeyException if there
	// are fewer; ISO-8859-1 turns each char into exactly one byte.
	DESedeKeySpec sksSpec = new DESedeKeySpec( key.getBytes( "ISO-8859-1" ) );
	SecretKey skey = keyFactory.generateSecret( sksSpec );
	Cipher cipher = Cipher.getInstance( "DESede/CBC/PKCS5Padding" );

	cipher.init( Cipher.ENCRYPT_MODE, skey, ivspec );

	// Uses the platform default charset, as does new String in decryptDESede(String,String), so a
	// round trip matches on the same platform.
	byte[] plain = msg.getBytes();
	byte[] crypted = cipher.doFinal( plain );

	// decryptDESede(String,String) Base64-decodes this text before decrypting.
	return new String( Base64.encode( crypted ) );
}
/**
 * Synchronized on the class so two threads sharing one Cipher cannot interleave init and doFinal;
 * init resets the Cipher's state before each message.
 */
public static synchronized byte[] encryptDESede( byte[] bytes, SecretKey skey, Cipher cipher ) throws Exception {

	cipher.init( Cipher.ENCRYPT_MODE, skey, ivspec );

	return cipher.doFinal( bytes );
}



/** バイトデータ暗号化  */
public static synchronized byte[] encrypt1( byte[] bytes ) throws Exception {

	// The list is a working copy from which picked characters are removed, so none is chosen
	// twice.
	ArrayList<Character> list = new ArrayList<Character>();
	for ( char c:CHAR_ARY ) {
		list.add( c );
	}

	// CHAR_ARYをランダムに並べ替えて変換テーブルを作成
	final int n = 64;
	char[] tbl = new char[n];
	byte[] tblb = new byte[n];

	// Each step picks one of the i characters still left and stores it at index i-1, so all 64
	// characters appear once in random order; at i=1 the last remaining character is taken.
	for ( int i = n; i > 0; i-- ) {
		int rnd = RANDOM.nextInt( i );
		tbl[i - 1] = list.get( rnd );
		// The alphabet is ASCII, so the byte cast keeps each code unchanged.
		tblb[i - 1] = (byte)tbl[i - 1];
		list.remove( rnd );
	}

	// 変換テーブル暗号化
	byte[] enctbl = encryptDESede( tblb, GS.scenarioSkey, GS.scenarioCipher );

	// ヘッダデータ連結("DESフラグ(1byte)変換DESキーサイズ(4byte)変換DESキー")
	byte[] encBytes = Common.mergeByteArray( new byte[] { 0x01 }, Common.toBytesFromInt( enctbl.length ) );
	// The header is flag 0x01, then the 4-byte length of the encrypted table, then the table; with
	// PKCS5 padding the 64 table bytes encrypt to 72, so the length is 72 and the body starts at
	// offset 77.
	encBytes = Common.mergeByteArray( encBytes, enctbl );
	// BodyデータをBASE64変換＆ヘッダ連結
	encBytes = Common.mergeByteArray( encBytes, Base64.encode( bytes, tbl ) );
	// decrypt1 parses this layout, and each call produces a different table.
	return encBytes;
}

/**
 * The 64 symbols of the Base64 alphabet; encrypt1 shuffles them into a per-message substitution
 * table.
 */
private static final char[] CHAR_ARY = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/".toCharArray();


/** 復号 3DES */
public static String decryptDESede( String msg, String key ) throws Exception {

	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DESede" );
	// The same key rules as encryptDESede(String,String) apply.
	DESedeKeySpec sksSpec = new DESedeKeySpec( key.getBytes( "ISO-8859-1" ) );
	SecretKey skey = keyFactory.generateSecret( sksSpec );

	Cipher cipher = Cipher.getInstance( "DESede/CBC/PKCS5Padding" );
	cipher.init( Cipher.DECRYPT_MODE, skey, ivspec );

	byte[] crypted = Base64.decode( msg.getBytes() );
	byte[] decrypted = cipher.doFinal( crypted );

	return new String( decrypted );
}
/**
 * Same as the encrypting counterpart; in GS.bModeDebugSp mode it also times the decryption and
 * logs a warning if it takes over 3000 ms.
 */
public static synchronized byte[] decryptDESede( byte[] bytes, SecretKey skey, Cipher cipher ) throws Exception {

	if ( GS.bModeDebugSp ) {
		long times = System.currentTimeMillis();
		cipher.init( Cipher.DECRYPT_MODE, skey, ivspec );
		byte[] bs = cipher.doFinal( bytes );
		long timee = System.currentTimeMillis() - times;
		if ( timee > 3000 ) {
			// The logged time is measured again here, so it can be slightly larger than timee.
			Common.putLogWarning( "Crypt", Common.fromUtcToHHMMSS( Common.todayUTC() ) + "\nPF DOWN orz time=" + (System.currentTimeMillis() - times) );
		}
		return bs;
	}
	cipher.init( Cipher.DECRYPT_MODE, skey, ivspec );
	return cipher.doFinal( bytes );
}




/** バイトデータ復号 */
public static synchronized byte[] decrypt1( byte[] bytes ) throws Exception {

	// Bytes 1 to 4 hold the table length; byte 0, the flag written by encrypt1, is skipped.
	int keylen = Common.toIntFromBytes( new byte[] { bytes[1], bytes[2], bytes[3], bytes[4] } );

	// 変換テーブル復号
	byte[] keyBytes = new byte[keylen];
	// Copies the encrypted table, which starts right after the 5-byte header.
	for ( int i = 0; i < keylen; i++ ) {
		keyBytes[i] = bytes[i + 5];
	}

	// Decrypts back to the 64 ASCII characters of the shuffled alphabet.
	keyBytes = decryptDESede( keyBytes, GS.scenarioSkey, GS.scenarioCipher );
	// 逆変換テーブル作成
	char[] dectbl = new char[128];
	// Inverts the table by character code, which is always below 128; for example, if position 0
	// holds 'Q' (81), dectbl[81] becomes 0.
	for ( int i = 0; i < 64; i++ ) {
		dectbl[keyBytes[i]] = (char)i;
	}

	// ヘッダ除去
	byte[] body = new byte[bytes.length - keylen - 5];
	// The body is everything after the header; for a 72-byte table it starts at offset 77.
	for ( int i = 0; i < body.length; i++ ) {
		body[i] = bytes[i + 5 + keylen];
	}

	return Base64.decode( body, dectbl );
}


/**
 * MD5ダイジェスト
 * 
 * @throws Exception
 */
public static String mD5Digest( String str ) throws Exception {

	// The default output alphabet has 62 characters.
	String key = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	return mD5Digest( str, key );
}
/**
 * Each of the 16 MD5 bytes becomes one character: the unsigned value is halved (0 to 127), then
 * taken modulo the key length; for example, 0xFF gives 127, and 127 % 62 = 3, which selects '3'.
 */
public static synchronized String mD5Digest( String str, String key ) throws Exception {

	byte[] buffer = getMd().digest( str.getBytes( "SJIS" ) );
	StringBuffer sb = new StringBuffer();
	for ( int i = 0; i < buffer.length; i++ ) {
		sb.append( key.charAt( ((buffer[i] & 0xff) >> 1) % key.length() ) );
	}
	return sb.toString();
}

/**
 * MD5ダイジェスト 32文字にする
 * 
 * @throws Exception
 */
public static synchronized String mD5Digest32Hex( String str ) throws Exception {

	// Produces 32 lowercase hex characters; single-digit bytes are zero-padded, so 0x0A becomes
	// "0a".
	byte digest[] = getMd().digest( str.getBytes( "SJIS" ) );
	StringBuffer buff = new StringBuffer( digest.length * 2 );
	for ( int i = 0; i < digest.length; i++ ) {
		String b = Integer.toHexString( 0xff & digest[i] );
		if ( b.length() == 1 ) {
			buff.append( "0" );
		}
		buff.append( b );
	}
	return buff.toString();
}
/**
 * MD5ダイジェスト ( BASE64 + = 省くバージョン )
 * 
 * @throws Exception
 */
public static synchronized String mD5DigestBaes64( String str ) throws Exception {
	byte digest[] = getMd().digest( str.getBytes( "SJIS" ) );
	String enc = new String( Base64.encode(digest) );
	// Keeps only the text before the first '='.
	return enc.substring( 0, enc.indexOf( "=" ));
}



/**
 * MessageDigest.digest resets the instance after each call, so the one instance can be reused.
 */
private static MessageDigest getMd() throws NoSuchAlgorithmException {
	if ( md == null ) {
		md = MessageDigest.getInstance( "MD5" );
	}
	return md;
}
}
