/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
