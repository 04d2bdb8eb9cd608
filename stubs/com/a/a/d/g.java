// Stand-in for MIDP javax.microedition.lcdui.Font: one small CJK font, backed by an AWT font.
package com.a.a.d;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class g {
    private static final g SMALL = new g();

    /** The AWT font it draws with; RenderTarget uses it. */
    public final Font awt;
    private final FontMetrics metrics;

    private g() {
        Font f = new Font("WenQuanYi Micro Hei", Font.PLAIN, 12);
        awt = f.getFamily().equals("WenQuanYi Micro Hei") ? f : new Font(Font.DIALOG, Font.PLAIN, 12);
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        scratch.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        metrics = scratch.getFontMetrics(awt);
        scratch.dispose();
    }

    /** getDefaultFont(). */
    public static g cv() {
        return SMALL;
    }

    /** getFont(face, style, size): the game asks only for (0, 0, 8), system plain small, so every request gets it. */
    public static g f(int face, int style, int size) {
        return SMALL;
    }

    /** 12 pt gives 15 px (ascent 12, descent 3); one more pixel of line spacing makes the 16 the game assumes. */
    public int getHeight() {
        return metrics.getHeight() + 1;
    }

    /** charWidth. */
    public int e(char c) {
        return metrics.charWidth(c);
    }

    /** substringWidth. */
    public int a(String s, int off, int len) {
        return metrics.stringWidth(s.substring(off, off + len));
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }
}
