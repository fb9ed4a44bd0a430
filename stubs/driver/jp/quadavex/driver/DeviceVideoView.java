/*
 * Part of the device stand-in: VideoView under DeviceSurfaceView, so it gets a surface like any
 * other SurfaceView and runs its own code over the (shadowed) MediaPlayer.
 */
package jp.quadavex.driver;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class DeviceVideoView extends DeviceSurfaceView {
}
