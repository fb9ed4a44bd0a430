/*
 * Part of the device stand-in: Robolectric's SurfaceView gives no surface, so the app's text layer,
 * drawn on a SurfaceView, would wait for one forever. Here the device creates the surface when
 * the view is attached, as a phone's window manager does, and backs it with a bitmap: the frame
 * the driver's screenshots show. GLSurfaceView keeps Robolectric's behaviour (OpenGL does not draw
 * here).
 */
package jp.quadavex.driver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView real;
    private final Surface surface = new Surface();

    /** The last frame drawn on the surface, or null. */
    public Bitmap frame() {
        return surface.bitmap;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return real == null || real instanceof GLSurfaceView ? super.getHolder() : surface;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (real instanceof GLSurfaceView) return;
        DisplayMetrics dm = real.getResources().getDisplayMetrics();
        surface.bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) {
            cb.surfaceCreated(surface);
            cb.surfaceChanged(surface, PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
        }
    }

    static class Surface extends FakeSurfaceHolder {
        volatile Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
