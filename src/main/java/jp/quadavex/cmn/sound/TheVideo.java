/*
 * Plays one scenario video at a time in a VideoView, driven by broadcast messages: playVideo
 * stores the parameters and posts a play message, playVideoExec prepares the file, startVideo
 * seeks and starts it, and finishVideo restores the GL view. Playback parameters come from the
 * shared SoundMgr.htExecParamVideo map. A watcher thread polls the position so that an end point
 * can stop or loop the video. Video files on storage keep their first 4096 bytes XOR-transformed.
 * unPatch restores those bytes before playback, patch reapplies the transform at finish, and
 * repairPatch rebuilds the head from a copy stored at the tail.
 */
package jp.quadavex.cmn.sound;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.MessageBroadcastReceiver;
import jp.quadavex.cmn.worker.Slot;

@SuppressWarnings({ "unchecked" })
public class TheVideo implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener									{

	// Set by setVideo, which must run before any playback method, because they dereference it
	// without a null check.
	private VideoView		video;
	private MediaPlayer		mediaPlayer;
	// True from playVideo until finishVideo; the watcher loop and the FINISH message in stopVideo
	// both depend on it.
	private boolean			bPlay	= false;
	// The file now loaded in the view; while it is empty, patch and repairPatch return without
	// touching any file.
	private String			storage	= "";

	// 監視スレッド
	private volatile boolean	bWatch	= false;
	// Static, so every instance shares it; playVideoExec waits for the previous watcher to exit
	// before starting a new one.
	public static Thread	threadWatch;

	// パッチファイル長
	public final static int	PATCH_LENGTH_MIN	= 4096;

	private boolean			bLoop;
	// Start and end positions in milliseconds, passed to seekTo and compared with
	// getCurrentPosition; an end of -1 or 0 disables the end check.
	private int				start;
	private int				end;

	// When true, completion goes through SoundMgr.onCompletion instead of the FINISH_VIDEO
	// message.
	boolean					bRemain				= false;


	// OnError
	private boolean					bOnErrorOccured;

	// Retryカウンタ
	private int						retryCountOnError;



	// パッチファイルリストオブジェクト
	private ArrayList<String>		listPlayedStorage	= new ArrayList<String>();



	/**
	 * 動画再生終了コールバック
	 * @param mp Mediaplayer
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		TextMgr.addConsoleBufferSp(this,"onCompletion()") ;

		// OnErrorで再生エラーが発生した場合、リトライする
		if(bOnErrorOccured && --retryCountOnError > 0) {
			// The counter starts at 3 and is pre-decremented, so errors trigger at most two
			// replays (3→2, 2→1); the third error falls through.
			bOnErrorOccured	= false ;
						MessageBroadcastReceiver.sendMessage(CD.MESSAGE_PLAY_VIDEO) ;
			return ;
		}

		// 「ループ」をチェック
		if(bLoop) {
			// onError clears bLoop, so a failed video never loops here.
			video.seekTo(start) ;
			video.start();
			return ;
		}


		// 「画像を保持」属性が「保持」の場合、テキストウェイトを解除しない
		// ここで解除して良いのだろうか？
		if( bRemain )	{
			SoundMgr.onCompletion(this, CD.EXEC_TYPE_VIDEO);
			return ;
		}

		// テキストウェイト解除
		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_FINISH_VIDEO) ;
	}


	/**
	 * エラー発生コールバック
	 * @param mp Mediaplayer
	 * @param what onError 第二引数
	 * @param extra onError 第三引数
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		TextMgr.addConsoleBufferSp(this,"TheVideo#onError():" + what + ", " + extra) ;

		if( GS.bModeDebug ) {
			MessageBroadcastReceiver.makeToast("TheVideo#onError():" + what + "\n" + extra,Toast.LENGTH_LONG ) ;
		}

		// 修復
		repairPatch( Slot.filePath( storage, CD.PARTS_TYPE_BGM ) );

		// エラーフラグを立てる
		bOnErrorOccured	= true ;

		// 常にムービーは「ループ」しない
		bLoop = false;

		// Returning false makes the platform call onCompletion, which performs the retry logic.
		return false;
	}



	/**
	 * 動画Ready
	 * @param mp Mediaplayer
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		/** Mediaplayer */
		mediaPlayer		= mp ;
		// A volume of "80" gives 0.8f for both channels; a missing key throws from parseFloat.
		float vol	= Float.parseFloat(SoundMgr.htExecParamVideo.get("volume"))/100f ;

		if (mediaPlayer != null)
			mediaPlayer.setVolume(vol,vol);
	}



	/**
	 * 動画再生
	 * @throws Exception 例外
	 */
	public void playVideo(HashMap<String, String> ht) throws Exception {

		// htExecParamVideoをセット
		SoundMgr.htExecParamVideo = ht ;

		// The parameters only take effect when the PLAY_VIDEO message handler calls playVideoExec.
		bPlay				= true ;

		// OnErrorに伴いリトライが可能なリトライカウンタを設定する
		retryCountOnError	= 3 ;
		// 最初はエラーが出ていないものとする
		bOnErrorOccured		= false ;

		// 一回リトライすることで問題ないかチェックする
		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_PLAY_VIDEO) ;
	}


	/**
	 * 動画再生実処理
	 */
	public void playVideoExec() {

		try {

			// Every attribute below is read from the shared map, so a later playVideo call
			// replaces them.
			String fileName = SoundMgr.htExecParamVideo.get("storage");
			// ファイルが存在しない場合、再生しない
			if (fileName == null || !FileUtil.isExistAtSd(Slot.partsFilePathAtSd(fileName, CD.PARTS_TYPE_BGM))) {
				Common.putLogWarning( this, "File not found. \nstorage=" + fileName );
				SoundMgr.stopVideo();
				return;
			}




			// 動画監視スレッドが存在していれば停止させる.
			bWatch	 = false;
			// Clearing bWatch ends the old watcher loop; polling until it dies keeps two watchers
			// from acting on the same view.
			while ( (threadWatch != null) && threadWatch.isAlive())
				Thread.sleep( 10L );




			// 属性
			if (SoundMgr.htExecParamVideo.get("loop") != null && SoundMgr.htExecParamVideo.get("loop").equals("true")) {
				bLoop = true;
			} else {
				bLoop = false;
			}

			if (SoundMgr.htExecParamVideo.get("remain") != null && SoundMgr.htExecParamVideo.get("remain").equals("true")) {
				bRemain = true;
			} else {
				bRemain = false;
			}

			// Non-numeric values throw here and reach the catch block, which sends FINISH_VIDEO.
			if (SoundMgr.htExecParamVideo.get("start") != null) {
				start = Integer.parseInt(SoundMgr.htExecParamVideo.get("start"));
			} else {
				start = 0;
			}

			if (SoundMgr.htExecParamVideo.get("end") != null) {
				end = Integer.parseInt(SoundMgr.htExecParamVideo.get("end"));
			} else {
				// 最後まで
				end = -1;
			}


			// -> 動画を再生させるために、まずは必要な処理を行う.


			// 既に同じ動画が開始していた場合は、とりあえず「Start」位置にシークしてスタート
			if (video.isPlaying() && fileName.equals(storage)) {
				// Replaying the file that is already running only rewinds it, with no unpatch and
				// no reload.
				video.seekTo(start);
				// スレッドを動かす.
			} else {

				// 新規の動画は「BM」ストレージのパス名を取得してプレイ.
				String path = Slot.filePath( fileName, CD.PARTS_TYPE_BGM );

				// glviewは非表示にしておく
				GameMainActivity.glView.setVisibility( View.GONE );

				// ストレージを格納。（ターゲットをロックする）
				storage	= fileName;

				// 動画プレイ
				unPatch( path );
				// unPatch must finish first, so the player reads restored head bytes.
				video.setVideoPath( path );
				video.setVisibility(View.VISIBLE);
				// Replaces the prepared listener set in setVideo, so after this the volume is
				// applied only when startVideo calls onPrepared.
				video.setOnPreparedListener( new MediaPlayer.OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer mediaplayer) {
						mediaPlayer	= mediaplayer ;
						// 動画準備完了メッセージ送信
						MessageBroadcastReceiver.sendMessage(CD.MESSAGE_START_VIDEO);
					}
				});
				TextMgr.refreshText() ;
			}


			// スレッド走らせる.
			startWatch();

		} catch (Exception e) {
			MessageBroadcastReceiver.sendMessage(CD.MESSAGE_FINISH_VIDEO) ;
			Common.putLogWarning( this,
					"Can't play Video.\n" + SoundMgr.htExecParamVideo.get("storage"));
			Common.ePrintStackTrace(e);
		}
	}




	public void startVideo() {
		// プリパレのときの処理を呼び出す
		onPrepared(mediaPlayer);

		// ここでシークバーを移動 & スタート.
		video.seekTo(start);
		video.start();
	}





	/**
	 * ムービー監視スレッド
	 */
	private void startWatch() {

		bWatch	= true ;

		// Checks every 10 ms; when the position passes end, it rewinds to start for a looping
		// video or stops it.
		threadWatch = new Thread(new Runnable() {

			public void run() {

				while ( bPlay && bWatch ) {
					try {
						SystemClock.sleep(10) ;

						if ( end > 0 ) {
							if( video.getCurrentPosition() > end ) {


								if (bLoop) {
									video.seekTo( start );
								} else {
									stopVideo() ;
									bWatch	 = false;
								}
							}
						}
					} catch (Exception e) {
						Common.ePrintStackTrace(e);
						Common.putLogWarning(this,
								"Watch Thread Failure!!!\n" + start + ", " + end);
						bWatch	 = false;
					}
				}

			}
		});

		threadWatch.start();
	}







	/**
	 * ムービー停止
	 */
	public void stopVideo() {
		try	{
			bWatch	= false ;

			if ( video != null && mediaPlayer != null )	{
				// Waits until stop has taken effect before reset.
				if( mediaPlayer.isPlaying() ) {
					mediaPlayer.stop();
					while(mediaPlayer.isPlaying()) Thread.sleep(10);
				}

				mediaPlayer.reset();
			}

		} catch (Exception e) {
			Common.ePrintStackTrace( e );
		}	finally	{

			// onCompletion()が呼び出されない場合用
			// (playVideoExec()未実行時)
			if( bRemain ) {
				// Also covers a stop that happens before playVideoExec has run, when no completion
				// callback follows.
				SoundMgr.onCompletion(this, CD.EXEC_TYPE_VIDEO);
			} else {
				if( isPlaying() ) {
					MessageBroadcastReceiver.sendMessage(CD.MESSAGE_FINISH_VIDEO);
				}
			}
		}
	}


	/**
	 * パッチファイルリストを元に一つずつpatchをかける
	 */
	public void finishVideo() {

		TextMgr.addConsoleBufferSp(this,"#finishVideo fn=" + storage ) ;

		// A path played several times appears more than once, but the isPatched check makes any
		// repeat a no-op.
		for( String fileName : listPlayedStorage )
			patch( fileName ) ;

		// 動画再生リストをクリア
		listPlayedStorage.clear() ;

		// glViewの表示
		if(GameMainActivity.isVisible()) {
			if (video != null)
				video.setVisibility(View.GONE);
			if (GameMainActivity.glView != null) {
				GameMainActivity.glView.setVisibility(View.VISIBLE);
				MessageBroadcastReceiver.sendMessage(CD.MESSAGE_FINISH_VIDEO_GLVIEW_COMEON);
			}
		}

		// onCompletion()が呼び出されない場合用
		// (playVideoExec()実行時)
		SoundMgr.onCompletion(this, CD.EXEC_TYPE_VIDEO) ;

		// Clearing bPlay also ends any watcher loop still running.
		bPlay				= false ;
	}



	/**
	 * 動画表示：メインスレッドから呼出Callback
	 */
	public void glViewComeon() {
		Graphicer.showFace(true) ;
	}

	/**
	 * 動画再生中?
	 */
	public boolean isPlaying() {
		return bPlay ;
	}



	/**
	 * VideoViewを設定
	 */
	public void setVideo(VideoView video) {
		this.video = video;
		this.video.setOnCompletionListener( this );
		this.video.setOnErrorListener( this ) ;
		this.video.setOnPreparedListener( this ) ;
	}





	/**
	 * 動画パッチ
	 * @param byteA ムービーファイルバイナリ
	 */
	@SuppressWarnings("unchecked")
	public static void patchExec( byte[] byteA ) {
		// Arrays shorter than 4096 bytes are left unchanged.
		if(byteA.length >= PATCH_LENGTH_MIN ){
			try	{

				// 判定パターンバイトを取り出し、絶対値にする
				int pos = Common.toIntFromBytes( new byte[]{byteA[1001], byteA[1002], byteA[1003], byteA[1004]} ) ;
				// Gives 0..999; for example a read value of -2500 gives -500, then 500.
				pos = Math.abs(pos%1000);

				// 暗号化KEYに合わせた暗号化パターンテーブルを生成
				byte[] enctbl = new byte[1000];

				// The key source therefore spans bytes 1024..3022, which never overlap the bytes
				// that change (0..999) or bytes 1001..1004. Applying the method twice restores the
				// original data.
				pos += 1024;

				// An encryption result shorter than 1000 bytes makes the loop throw, and the catch
				// block only logs it.
				System.arraycopy(byteA, pos, enctbl, 0, 1000);
				enctbl = Crypt.encryptDESede(enctbl, GS.scenarioSkey, GS.scenarioCipher);

				// 暗号化処理を行う
				for (int i = 0; i < 1000; i++) {
					byteA[i] ^= enctbl[i];
				}

			} catch( Exception e ) {
				Common.ePrintStackTrace( e );
			}
		}
	}





	/**
	 * 渡されたビデオファイルに対しアンパッチ処理を行う
	 * @param fileName ビデオファイルネーム
	 * @throws Exception
	 */
	private void unPatch( String fileName ) throws Exception {

		// とりあえずパスをを保存しておく
		listPlayedStorage.add( fileName );

		RandomAccessFile raf = null ;

		try	{

			raf = new RandomAccessFile( fileName, "rw") ;

			byte[] byteA = new byte[PATCH_LENGTH_MIN] ;
			// A file shorter than 4096 bytes leaves the remaining buffer bytes at zero.
			raf.read(byteA) ;

			// パッチ処理判定
			if( !isPatched( raf, byteA ) ) {
				// A head that differs from the tail copy counts as already restored, so no second
				// XOR is applied.
				TextMgr.addConsoleBufferSp(this,"unPatch already unpatch fn=" + storage ) ;
				return ;
			}

			// パッチ処理信号を返す
			patchExec( byteA ) ;

			// The transformed buffer overwrites only the first 4096 bytes, so the file length is
			// unchanged.
			raf.seek(0) ;
			raf.write( byteA ) ;

		} finally {
			if ( raf != null )
				raf.close() ;
		}
	}




	/**
	 * パッチ処理
	 * 動画終了時に呼び出される
	 * @param pathName パスネーム
	 */
	private void patch( String pathName ) {
		RandomAccessFile raf = null;

		try {

			// With nothing ever loaded, finishVideo leaves every file as it is.
			if( storage.equals("") ) return ;

			raf = new RandomAccessFile(pathName, "rw");

			byte[] byteA = new byte[PATCH_LENGTH_MIN];
			raf.read(byteA);

			// パッチ処理判定
			if (isPatched(raf, byteA)) {
				// Skipping here keeps the operation idempotent; a second XOR would restore the
				// plain bytes again.
				TextMgr.addConsoleBufferSp(this,"patch already patched fn=" + storage ) ;
				return ;
			}

			// パッチ処理信号を返す
			patchExec(byteA);

			raf.seek(0);
			raf.write(byteA);

		} catch (Exception e) {
			Common.ePrintStackTrace(e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
					Common.ePrintStackTrace(ioe);
				}
			}
		}

	}



	/**
	 * 渡された動画ファイルにデータバッチをかける
	 * @param fileName 動画パス
	 * @throws Exception
	 */
	public static void addPatch(String fileName) throws Exception {
		RandomAccessFile raf = null;
		try {

			// パス、ネームに基づきファイルを生成する
			raf = new RandomAccessFile(fileName, "rw");

			byte[] byteA = new byte[PATCH_LENGTH_MIN];
			// Unlike patch, no isPatched check happens here, so each call transforms the head and
			// appends another copy.
			raf.read(byteA);

			// パッチ処理信号を返す
			patchExec(byteA);

			// ファイルから最初の1バイトに戻しバッチをかける
			raf.seek(0);
			raf.write(byteA);

			// ファイルの最後にバッチをかける
			raf.seek(raf.length());
			// The file becomes patched header, rest of the original, patched header copy,
			// PATCH_VER_1. isPatched and repairPatch read that copy back.
			raf.write(byteA);

			// 続けてPATCH_VER_1を書き込む
			raf.write(CD.PATCH_VER_1);

		} finally {
			if (raf != null)
				raf.close();
		}
	}


	/**
	 * 動画の修復処理
	 * @param fileName パスネーム
	 */
	private void repairPatch( String fileName ) {
		RandomAccessFile raf = null;

		try	{

			if( storage.equals("") ) return ;

			raf = new RandomAccessFile( fileName, "rw" ) ;


			byte[] byteA = new byte[PATCH_LENGTH_MIN] ;

			// パッチファイルの最後にファイルポインタを持って行き読み込み
			long pos = raf.length() - PATCH_LENGTH_MIN - 4 ;
			// The offset points at the appended copy, skipping the last 4 bytes. Writing that copy
			// over the head leaves the file transformed, ready for the next unPatch.
			raf.seek(pos) ;

			raf.read(byteA) ;

			raf.seek(0) ;
			raf.write(byteA) ;

		} catch( Exception e ) {
			Common.ePrintStackTrace( e );
		} finally {

			if ( raf != null ) {
				try	{
					raf.close() ;
				} catch (IOException ioe) {
					Common.ePrintStackTrace(ioe) ;
				}
			}

			// In the finally block, so it also logs after an early return or a failure.
			Common.putLogWarning( this,
					"Repaire the video.\nfn=" + SoundMgr.htExecParamVideo.get("storage") ) ;
		}
	}


	/**
	 * 渡されたBYTEと渡されたファイルのファイル位置を参考にパッチング処理がされているかを判定する
	 *
	 * @param raf ファイルオブジェクト
	 * @param byteA ファイル先頭のbyte群
	 * @return パッチング処理されているかどうか
	 * @throws Exception
	 */
	private boolean isPatched( RandomAccessFile raf, byte[] byteA ) throws Exception {

		// ファイル後ろPATCH_LENGTH_MIN始点のファイル情報を取得
		int		byteCnt	= byteA.length ;
		byte[]	byteB	= new byte[byteCnt] ;

		// パッチファイルの最後にファイルポインタを持って行き読み込み
		long pos = raf.length() - PATCH_LENGTH_MIN - 4 ;
		// For a file without the appended copy, this reads original content, which seldom matches
		// the head.
		raf.seek(pos) ;

		raf.read(byteB) ;

		// BYTEのを一つずつ比較し、差異が出た時点でfalseを返す
		for( int i = 0; i < (byteCnt/8); i++ ) {
			// Only the first byteCnt/8 bytes (512 of 4096) are compared, all inside the
			// XOR-transformed range 0..999.
			if( byteA[i] != byteB[i] ) return false ;
		}

		return true ;
	}
}
