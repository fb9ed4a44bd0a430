/*
 * Downloads a URL through the shared Volley request queue, blocking the calling thread on a
 * RequestFuture. Text mode waits up to 10 s. Binary mode waits up to 30 s and can also write the
 * bytes to a file whose path is digested under the game directory. After a failure the code sleeps
 * 5 s, logs the error and retries recursively; once the retry count is used up it may broadcast a
 * network-unavailable message, then rethrows. showAlertDialog shows the host of the last requested
 * URL, stored in dlUrl, and pauses StepExecuter's timer until the user continues or ends the
 * process.
 */
package jp.quadavex.cmn.util;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * クラス名：DownloadUtil
 * 機能　　：ダウンロードするUtil
 */
public class DownloadUtil {

	/**
	 * Holds the last URL passed to download, which showAlertDialog reads to show its host.
	 */
	private static String dlUrl = "";
	/**
	 * Kept so that a dialog already showing is not created a second time.
	 */
	private static AlertDialog alertDialog = null;

	public static byte[] download( String url, int mode ) throws Exception {
		// Defaults to three retries and no output file.
		return download( url, mode, "", 3 );
	}

	public static byte[] download( String url, int mode, String outFile, int retryCount ) throws Exception {
		dlUrl = url;
		MyUncaughtExceptionHandler.free += ("\r\n" + url);
		return download( url, mode, retryCount, outFile );
	}

	/** HTTP通信（ＤＬ）する */
	private static byte[] download( String url, int mode, int retry, String outFile ) throws Exception {

		byte[] bytes = null;

		long start = 0;
		boolean bRetry = false;

		Exception exp = null;
		String msg = "";

		// Records which catch ran: 1 for SocketException, 2 for any other exception, 0 for
		// success.
		int flag=0;
		try {
			urlToConsole( url + ",retry=" + retry );
			if ( GS.bModeDebugSp ) {
				start = System.currentTimeMillis();
			}
			// A mode other than text or binary leaves bytes null and returns null without
			// retrying.
			if ( mode == CD.DOWNLOAD_MODE_TEXT ) {
				bytes = downloadText( url );
				if ( bytes == null ) {
					throw new Exception( "downloadText() is null." );
				}
			} else if ( mode == CD.DOWNLOAD_MODE_BINARY ) {
				bytes = downloadImage( url, outFile );
				if ( bytes == null ) {
					throw new Exception( "downloadImage() is null." );
				}
			}
			if ( GS.bModeDebugSp ) {
				long end = System.currentTimeMillis();
				// Raises a zero elapsed time to 1 ms so the rate in resultToConsole is never
				// divided by zero.
				if ( end - start == 0 ) {
					end++;
				}
				resultToConsole( bytes, end - start );
			}
			// The finally block still runs after this return, but bRetry is false on success, so
			// it does nothing.
			return bytes;
		} catch ( SocketException e ) {
			flag=1;
			bRetry = true;
			exp = e;
			msg = "DL.ERROR/SocketException," + e.getClass() + ", " + e.getMessage();
			Common.ePrintStackTrace( e );
		} catch ( Exception e ) {
			flag=2;
			bRetry = true;
			exp = e;
			msg = "DL.ERROR#," + e.getClass() + ", " + e.getMessage();
			Common.ePrintStackTrace( e );
		} finally {
			// With retry=3 there are up to four attempts, each failure followed by a 5 s sleep;
			// only after the fourth failure does the code alert and rethrow.
			if ( bRetry ) {
				SystemClock.sleep( 5000 );
				Common.putLogError( "DownloadUtil", msg );
				if ( retry > 0 ) {
					--retry;
					// A successful retry's bytes are returned at the end of the method; an
					// exception from the retry propagates straight out of finally.
					bytes = download( url, mode, retry, outFile );
				} else {
					alertMessage();
					if ( flag==1 || flag==2 ) {
						// flag is 1 or 2 whenever bRetry is true, so the last failure is always
						// rethrown.
						throw exp;
					}
				}
			}
		}
		return bytes;
	}

	private static void alertMessage() {
		// Broadcasts only while the current slot is not completed and the game activity is
		// visible.
		if ( SlotMgr.getCurrentSlot().status != CD.SLOT_STATUS_COMPLETED && GameMainActivity.isVisible() ) {
			MessageBroadcastReceiver.sendMessage( CD.MESSAGE_DIALOG_NETWORK_ANAVAILABLE );
		}
	}

	public static void showAlertDialog() {
		if ( alertDialog == null || !alertDialog.isShowing() ) {
			String domain = "";
			if ( !dlUrl.equals( "" ) ) {
				domain = Common.splitToStringAry( dlUrl, "//" )[0] + "//" + Common.splitToStringAry( Common.splitToStringAry( dlUrl, "//" )[1], "/" )[0] + "/";
			}
			// The step timer stays stopped while the dialog is up: Yes restarts it and No kills
			// the process.
			StepExecuter.stopTimer( false );
			alertDialog = Common.getAlertDialogBuilder( GS.ma )
				.setCancelable( false )
				.setTitle( "Network Is Unavailable" )
				.setMessage( CustomApplication.getStaticContext().getString( RR.getId( "string.java_download_util_10" ) ) + domain + CustomApplication.getStaticContext().getString( RR.getId( "string.java_download_util_20" ) ) + "\n\n" + CustomApplication.getStaticContext().getString( RR.getId( "string.java_download_util_30" ) ) )
				.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						StepExecuter.startTimer();
					}
				} )
				.setNegativeButton( "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						GS.killProcess();
					}
				} )
				.create();
			alertDialog.show();
		}
	}

	private static byte[] downloadText( String urlString ) throws Exception {
		// The future acts as both the success and the error listener, so get() either returns the
		// body or throws ExecutionException.
		RequestFuture<byte[]> future = RequestFuture.newFuture();
		InputStreamVolleyRequest request = new InputStreamVolleyRequest( Method.GET, urlString, future, future, null, null );
		CustomApplication.getRequestQueue().add( request );
		try {
			// Volley delivers responses on the main thread, so this blocking get must run off the
			// UI thread; a failure or timeout returns null, which download turns into an exception
			// so it retries.
			return future.get( 10, TimeUnit.SECONDS );
		} catch ( InterruptedException e ) {
			Common.ePrintStackTrace( e );
		} catch ( ExecutionException e ) {
			Common.ePrintStackTrace( e );
		} catch ( TimeoutException e ) {
			Common.ePrintStackTrace( e );
		}
		return null;

	}

	private static byte[] downloadImage( String urlString, String outFile ) throws Exception {

		RequestFuture<byte[]> future = RequestFuture.newFuture();
		InputStreamVolleyRequest request = new InputStreamVolleyRequest( Method.GET, urlString, future, future, null, "application/x-www-form-urlencoded" );
		CustomApplication.getRequestQueue().add( request );
		try {
			byte[] bs = future.get( 30, TimeUnit.SECONDS );

			// An empty outFile means the bytes are only returned, not saved.
			if ( TextUtils.isEmpty( outFile ) ) {
				return bs;
			} else {
				ByteBuffer buffer = ByteBuffer.allocate( bs.length );
				// The file lives under the game base directory at the per-segment digest of
				// outFile; mkdirs creates any missing parent directories.
				File file = new File( FileUtil.baseDir( CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME ) + Digest.filePathDigest( outFile ) );
				file.getParentFile().mkdirs();
				FileChannel channel = new FileOutputStream( file ).getChannel();
				buffer.put( bs );
				// flip sets the limit to the data written and the position to zero, so write sends
				// the whole array.
				buffer.flip();
				try {
					channel.write( buffer );
				} finally {
					channel.close();
				}
				return bs;
			}
		} catch ( InterruptedException e ) {
			Common.ePrintStackTrace( e );
		} catch ( ExecutionException e ) {
			Common.ePrintStackTrace( e );
		} catch ( TimeoutException e ) {
			Common.ePrintStackTrace( e );
		}
		return null;
	}

	/** コンソール出力(URL) */
	private static void urlToConsole( String url ) {
		// Logs only the part of the URL from its last '/' onward.
		TextMgr.addConsoleBufferSp( "DownloadUtil", "DL.Start#" + url.substring( url.lastIndexOf( '/' ), url.length() ) );
	}

	/** コンソール出力(データサイズ,所要時間) */
	private static void resultToConsole( byte[] bytes, long time ) {
		if ( GS.bModeDebugSp ) {

			int len = 0;
			if ( bytes != null ) {
				// A 4-byte body is read as an int, and that value is reported as the size instead
				// of the array length.
				if ( bytes.length == 4 ) {
					len = Common.toIntFromBytes( bytes );
				} else {
					len = bytes.length;
				}
			}

			// len/time is bytes per millisecond, which is about KB/s; for example, 51200 bytes in
			// 100 ms logs 512.
			TextMgr.addConsoleBufferSp( "DownloadUtil",
				"DL.End# "
					+ Common.stringFormat( "%1$,3d", len )
					+ "[B]"
					+ Common.stringFormat( "%1$,3d", time )
					+ "[ms]"
					+ Common.stringFormat( "%1$,3d", (int)(len / (float)time) )
					+ "[KB/s]"
			);

		}
	}

}
