/*
 * OpenGL ES renderer set up for flat 2D drawing: on creation it disables depth, lighting and
 * dithering and clears to opaque black, on resize it centres a fixed SM.CANVAS_WIDTH by
 * CANVAS_HEIGHT viewport, and each frame is handed to Graphics.drawFrame.
 */
package jp.quadavex.cmn.graphic;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.quadavex.cmn.util.SM;

public class GameMainRender implements GLSurfaceView.Renderer {

	/**
	 * surfaceの生成があった場合の処理
	 */
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig eglconfig) {

		TextMgr.addConsoleBufferSp(this, "OpenGL#onSurfaceCreated()");
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_FLAT);
		{//2d表示
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glDisable(GL10.GL_LIGHTING);
		}
		gl.glClearColor(0, 0, 0, 1);
	}

	/**
	 * surfaceサイズが変化した際の処理
	 */
	@Override
	public void onSurfaceChanged(final GL10 gl, final int w, final int h) {

		TextMgr.addConsoleBufferSp(this, "OpenGL#onSurfaceChanged() w=" + w + ", h=" + h);
		
		// Integer halves of the spare space centre the canvas; e.g. w=1080 with CANVAS_WIDTH=800
		// gives x=140, and a surface smaller than the canvas gives a negative offset.
		int x = (w - SM.CANVAS_WIDTH) / 2;
		int y = (h - SM.CANVAS_HEIGHT) / 2;
		gl.glViewport(x, y, SM.CANVAS_WIDTH, SM.CANVAS_HEIGHT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		Graphics.onSurfaceChanged(gl, w, h);
	}

	/**
	 * 描画処理
	 */
	@Override
	public void onDrawFrame(final GL10 gl) {
		
		Graphics.drawFrame(gl);
	}
}
