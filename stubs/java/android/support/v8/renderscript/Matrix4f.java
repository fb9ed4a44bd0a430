/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

/** Column-major 4x4 matrix: element (column i, row j) is at i * 4 + j. */
public class Matrix4f {
    final float[] mat = new float[16];

    public Matrix4f() {
        for (int i = 0; i < 4; i++) mat[i * 4 + i] = 1;
    }

    public Matrix4f(float[] values) {
        System.arraycopy(values, 0, mat, 0, 16);
    }
}
