/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/** Holds the pixels as ARGB ints. */
public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    public enum MipmapControl { MIPMAP_NONE }

    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bmp, MipmapControl mips, int usage) {
        Allocation a = new Allocation(new Type(bmp.getWidth(), bmp.getHeight()));
        bmp.getPixels(a.pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap bmp) {
        bmp.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}
