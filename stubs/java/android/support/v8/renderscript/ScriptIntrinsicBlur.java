/*
 * Stand-in for the RenderScript support library (not served by any registry): only the members
 * that jp.quadavex.cmn.graphic.TextureLoader calls, computed on the bitmap's pixels in Java.
 */
package android.support.v8.renderscript;

/** Gaussian blur, one horizontal and one vertical pass, edges clamped. */
public class ScriptIntrinsicBlur {
    private float radius = 5;
    private Allocation input;

    /**
     * The element is ignored here, while the support library rejects an element that is not U8 or
     * U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is kept in this stub, while the support library's setRadius throws for a radius
     * not above 0 or above 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation out) {
        int w = input.type.width, h = input.type.height, r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] k = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) sum += k[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
        for (int i = 0; i < k.length; i++) k[i] /= sum;
        int[] tmp = new int[w * h];
        pass(input.pixels, tmp, w, h, k, r, 1, 0);
        pass(tmp, out.pixels, w, h, k, r, 0, 1);
    }

    private static void pass(int[] src, int[] dst, int w, int h, double[] k, int r, int dx, int dy) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double[] acc = new double[4];
                for (int i = -r; i <= r; i++) {
                    int sx = Math.max(0, Math.min(w - 1, x + i * dx));
                    int sy = Math.max(0, Math.min(h - 1, y + i * dy));
                    int px = src[sy * w + sx];
                    for (int ch = 0; ch < 4; ch++) acc[ch] += k[i + r] * ((px >>> (ch * 8)) & 0xff);
                }
                int v = 0;
                for (int ch = 0; ch < 4; ch++) v |= (Math.min(255, (int) Math.round(acc[ch])) << (ch * 8));
                dst[y * w + x] = v;
            }
        }
    }
}
