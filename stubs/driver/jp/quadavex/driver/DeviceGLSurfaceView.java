/*
 * Part of the device stand-in: GLSurfaceView under DeviceSurfaceView. OpenGL does not draw here:
 * its surface is never created, and pausing or resuming the view does not touch its GL thread, as
 * with Robolectric's own shadow.
 */
package jp.quadavex.driver;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends DeviceSurfaceView {

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
