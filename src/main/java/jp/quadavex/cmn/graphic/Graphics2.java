package jp.quadavex.cmn.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import jp.quadavex.cmn.util.Common;

/**
 * Static wrapper around one SurfaceHolder canvas. Locks nest per thread, and draw calls act only
 * on the thread that took the lock.
 */
public class Graphics2 {
	
	
	/**
	 * Canvas
	 */
	private static Canvas canvas;
	/**
	 * SurfaceHolder
	 */
	private static SurfaceHolder holder;
	/**
	 * ロック時のthreadID
	 */
	private static long threadId;
	
	/**
	 * ロック回数
	 */
	static int lockCount = 0;
	
	/**
	 * SurfaceHolderを登録
	 */
	public static void setHolder(final SurfaceHolder holder) {

		Graphics2.holder = holder;
	}
	
	/**
	 * 色の初期化
	 */
	public static void clear() {
		
		try {

			Graphics2.lock();

			// Mode.CLEAR wipes every pixel to transparent whatever colour is passed. Only the
			// thread that holds the lock clears, as with the draw methods.
			if (isCurrentThread()) {
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			}
			
		} catch (Exception e) {
			
			Common.ePrintStackTrace(e);
		} finally {
			
			Graphics2.unlock(false);
		}
	}
	

	
	/**
	 * ロック
	 */
	public synchronized static void lock() {

		// Other threads return without waiting, and their draw calls are then skipped by
		// isCurrentThread().
		if (lockCount > 0 && !isCurrentThread()) {
			// ロックを行っているのが別スレッドだったら処理しない
			return;
		}
		int retryC;
		// Waits at most 10 × 100 ms = 1 s for the surface to be ready.
		for (retryC = 0; retryC < 10; retryC++) {
			if (GameMainSurfaceHolder.bSurfaceReady) {
				break;
			}
			SystemClock.sleep(100);
		}
		if (!GameMainSurfaceHolder.bSurfaceReady) {
			Common.putLogWarning("Graphics2", "bSurfaceReady == false retry=" + (retryC + 1));
			return;
		}
		++lockCount;
		// Only the outermost lock takes the canvas; nested locks reuse it.
		if (lockCount <= 1) {
			// 初回ロックのケースだけ処理を行う
			for (retryC = 0; retryC < 10; retryC++) {
				if (Graphics2.holder == null) {
					SystemClock.sleep(100);
					continue;
				}
				canvas = Graphics2.holder.lockCanvas();
				if (canvas == null) {
					SystemClock.sleep(100);
					continue;
				}
				break;
			}
			if (canvas == null) {
				Common.putLogWarning("Graphics2",
						"lock() canvas == null retry=" + (retryC + 1)
				);
				// No owner was recorded, so the count is taken back for the next lock to retry.
				--lockCount;
				return;
			}
			// Records the owner that unlock() and the draw methods compare against.
			threadId = Thread.currentThread().getId();
		}
	}
	
	/**
	 * アンロック
	 */
	public synchronized static void unlock(final boolean forced) {

		// Calls from a thread other than the owner are ignored.
		if (isCurrentThread()) {
			--lockCount;
			if (lockCount < 0) {
				TextMgr.addConsoleBufferSp("Graphics2", "unlock(). " + lockCount);
				lockCount = 0;
			} else {
				// Posts when the count reaches 0. forced posts at once and resets the count even
				// if locks are nested.
				if (lockCount <= 0 || forced) {
					if (canvas != null && holder != null) {
						if (isCurrentThread()) {
							Graphics2.holder.unlockCanvasAndPost(canvas);
						}
						// A posted canvas is not drawn on again; the next lock takes a new one.
						canvas = null;
						threadId = -1;
						lockCount = 0;
					}
				}
			}
		}
	}
	
	public static void drawLine(int sx, int sy, int dx, int dy, Paint p) {

		if (isCurrentThread()) {
			canvas.drawLine(sx, sy, dx, dy, p);
		}
	}
	
	public static void fillRect(int x, int y, int w, int h, Paint p) {

		if (isCurrentThread()) {
			canvas.drawRect(new Rect(x, y, x + w, y + h), p);
		}
	}
	
	public static void drawBitmap(Bitmap bitmap,
			int x, int y, Paint p) {

		if (bitmap == null) {
			return;
		}
		if (isCurrentThread()) {
			canvas.drawBitmap(bitmap, x, y, p);
		}
	}
	
	public static void drawString(String string,
			int x, int y, Paint p) {

		if (isCurrentThread()) {
			canvas.drawText(string, x, y, p);
		}
	}

	private static boolean isCurrentThread() {
		return threadId == Thread.currentThread().getId();
	}

}
