/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

/** Only 8-bit RGBA pixels are handled. */
public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
