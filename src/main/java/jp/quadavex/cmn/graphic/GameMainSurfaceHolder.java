/*
 * Connects a SurfaceView's holder to Graphics2 and tracks bSurfaceReady, which Graphics2.lock()
 * polls up to 10 times at 100 ms before taking a canvas. The flag turns true only in
 * surfaceChanged, after surfaceCreated has reset Graphics2.lockCount to 0, and false again on
 * destruction.
 */
package jp.quadavex.cmn.graphic;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameMainSurfaceHolder implements SurfaceHolder.Callback {

	/**
	 * SurfaceHolder
	 */
	private SurfaceHolder mHolder = null;
	
	/**
	 * surfaceviewが生成された際の処理
	 * 
	 * @param sv
	 */
	public void selectedSurface(final SurfaceView sv) {

		mHolder = sv.getHolder();
		mHolder.addCallback(this);
		// The buffer is fixed at the view's size when this runs; TRANSLUCENT gives it an alpha
		// channel.
		mHolder.setFixedSize(sv.getWidth(), sv.getHeight());
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		Graphics2.setHolder(mHolder);
	}
	
	/**
	 * surfaceの生成があった場合の処理
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		TextMgr.addConsoleBufferSp(this, "onSurfaceCreated()");
		
		Graphics2.lockCount = 0;
	}

	/**
	 * surfaceサイズが変化した際の処理
	 * 
	 * surfaceCreated(SurfaceHolder)の次に呼ばれる 
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder,
			final int format, final int width, final int height) {

		TextMgr.addConsoleBufferSp(this, "onSurfaceChanged() w=" + width + ",h=" + height);
		
		bSurfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		bSurfaceReady = false;
		TextMgr.addConsoleBufferSp(this, "onSurfaceDestroyed()");
	}

	/**
	 * SurfaceHolder.Callback#surfaceChangedが完了しているかどうかのフラグ
	 */
	public static boolean bSurfaceReady = false;
	
}
