/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

/** out[row] = sum over columns of matrix(column, row) * in[column] + add[row], channels r, g, b, a in 0..1. */
public class ScriptIntrinsicColorMatrix {
    private Matrix4f matrix = new Matrix4f();
    private final float[] add = new float[4];

    public static ScriptIntrinsicColorMatrix create(RenderScript rs, Element e) {
        return new ScriptIntrinsicColorMatrix();
    }

    public void setColorMatrix(Matrix4f m) {
        matrix = m;
    }

    public void setAdd(float r, float g, float b, float a) {
        add[0] = r;
        add[1] = g;
        add[2] = b;
        add[3] = a;
    }

    /** Each colour channel becomes the luminance 0.299 r + 0.587 g + 0.114 b; alpha stays. */
    public void setGreyscale() {
        matrix = new Matrix4f();
        float[] lum = { 0.299f, 0.587f, 0.114f };
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) matrix.mat[col * 4 + row] = lum[col];
        }
    }

    public void forEach(Allocation in, Allocation out) {
        float[] c = new float[4];
        for (int p = 0; p < in.pixels.length; p++) {
            int px = in.pixels[p];
            c[0] = ((px >> 16) & 0xff) / 255f;
            c[1] = ((px >> 8) & 0xff) / 255f;
            c[2] = (px & 0xff) / 255f;
            c[3] = (px >>> 24) / 255f;
            int[] o = new int[4];
            for (int row = 0; row < 4; row++) {
                float v = add[row];
                for (int col = 0; col < 4; col++) v += matrix.mat[col * 4 + row] * c[col];
                o[row] = Math.max(0, Math.min(255, Math.round(v * 255)));
            }
            out.pixels[p] = (o[3] << 24) | (o[0] << 16) | (o[1] << 8) | o[2];
        }
    }
}
