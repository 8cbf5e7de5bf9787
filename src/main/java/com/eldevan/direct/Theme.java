package com.eldevan.direct;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Shared colors and drawables: an aurora backdrop, glass cards and rings.
 */
final class Theme {

    static final int BG = 0xFF0A0C12;        // base color under the aurora
    static final int BG_SOLID = 0xFF0C0E15;
    static final int CARD = 0xFF151922;
    static final int SOFT = 0xFF1A1F2A;
    static final int TEXT = 0xFFECECF2;
    static final int MUTED = 0xFFA0A2AC;
    static final int FAINT = 0xFF71737D;

    static final int AMBER = 0xFFFFA63D;
    static final int AMBER_FOCUS = 0xFFFFBB63;
    static final int AMBER_TEXT = 0xFFFFB454;
    static final int GREEN = 0xFF2BC07C;
    static final int GREEN_FOCUS = 0xFF3FD892;

    static final int CARD_LINE = 0xFF262B36;

    static final int TEAL = 0xFF49C6E5;
    static final int TEAL_FOCUS = 0xFF6BD6F2;
    static final int BLUE = 0xFF3D8BFD;
    static final int BLUE_FOCUS = 0xFF5AA3FF;

    // State codes for glass().
    static final int PLAIN = 0;
    static final int ACCENT = 1;
    static final int FOCUS = 2;
    static private final class Aurora extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public void draw(Canvas c) {
            // Zero-size bounds draw nothing.
            Rect b = getBounds(); int w = b.width(), h = b.height(); if (w <= 0 || h <= 0) return;
            c.drawColor(BG);
            // d is 78% of the longer side; the negative cy puts the first blob's centre above the
            // top edge.
            float d = Math.max(w, h) * 0.78f, cy = -h * 0.18f, cx = w * 0.12f;
            blob(c, cx,        cy,        d * 1.08f, 0x33, 0x42, 0x6E, 0x56); // indigo (top-left)
            blob(c, w * 1.04f, h * 1.22f, d * 1.00f, 0x6B, 0x45, 0x25, 0x2E); // amber (bottom-right)
            blob(c, w * 0.70f, -h * 0.02f,d * 0.70f, 0x1D, 0x4E, 0x5C, 0x22); // teal (top-right)
        }
        private void blob(Canvas c, float cx, float cy, float r, int rr, int gg, int bb, int a) {
            // Alpha falls to a·3/5, a/3, a/7 and 0 with integer division; for a = 0x56 (86) that
            // gives 51, 28, 12, 0.
            int[] col = {argb(a,rr,gg,bb), argb(a*3/5,rr,gg,bb), argb(a/3,rr,gg,bb), argb(a/7,rr,gg,bb), argb(0,rr,gg,bb)};
            float[] st = {0f, 0.34f, 0.60f, 0.81f, 1f};
            RadialGradient rg = new RadialGradient(cx, cy, r, col, st, Shader.TileMode.CLAMP);
            // The shader is cleared so the shared Paint carries nothing into the next blob.
            p.setShader(rg); p.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy, r, p); p.setShader(null);
        }
        private static int argb(int a,int r,int g,int b){ return ((a&0xFF)<<24)|((r&0xFF)<<16)|((g&0xFF)<<8)|(b&0xFF); }
        // Opaque: the base fill covers the whole bounds.
        public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * Alpha and color filters are ignored.
         */
        public void setAlpha(int i) {} public void setColorFilter(ColorFilter cf) {}
    }

    /** The shared backdrop. */
    static Drawable background() { return new Aurora(); }

    /**
     * Glass fill + hairline for buttons / cards / tabs. Radius and stroke width are
     * scaled by dp. The focused state brightens the fill and thickens the hairline;
     * the plain state uses a faint white hairline, other states the given color.
     */
    static LayerDrawable glass(float radius, int dp, int stateCode, int strokeColor) {
        int[] colors = (stateCode == FOCUS) ? new int[]{0x38FFFFFF, 0x21FFFFFF} : new int[]{0x1AFFFFFF, 0x0EFFFFFF};
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // radius is in dp units: radius 12 with dp 2 gives a 24 px corner.
        float r = radius * dp; fill.setCornerRadius(r);
        GradientDrawable stroke = new GradientDrawable(); stroke.setCornerRadius(r);
        // The width is at least 1 px, and when focused with dp 2 it is round(3.2) = 3 px.
        stroke.setStroke(Math.max(1, Math.round(dp * (stateCode == FOCUS ? 1.6f : 1f))), stateCode == PLAIN ? 0x26FFFFFF : strokeColor);
        return new LayerDrawable(new Drawable[]{fill, stroke});
    }

    /** Bottom fade-to-base gradient. */
    static GradientDrawable fadeBottom() {
        // Transparent at the top, reaching BG_SOLID halfway down and staying solid below.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, BG_SOLID, BG_SOLID});
    }

    /** Stroke ring drawable for dot states. */
    static GradientDrawable ring(float radius, int dp, int strokeColor, float w) {
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(radius * dp);
        g.setStroke(Math.max(1, Math.round(dp * w)), strokeColor); return g;
    }

    /**
     * Same value as CARD.
     */
    static int grayTab() { return CARD; }
}
