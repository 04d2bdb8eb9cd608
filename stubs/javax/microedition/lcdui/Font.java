// Stand-in for MIDP javax.microedition.lcdui.Font: one small CJK font, backed by an AWT font.
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Font {
    private static final Font SMALL = new Font();

    /** The AWT font it draws with; Graphics uses it. */
    public final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font() {
        java.awt.Font f = new java.awt.Font("WenQuanYi Micro Hei", java.awt.Font.PLAIN, 12);
        awt = f.getFamily().equals("WenQuanYi Micro Hei") ? f : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        scratch.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        metrics = scratch.getFontMetrics(awt);
        scratch.dispose();
    }

    public static Font getDefaultFont() {
        return SMALL;
    }

    /** The game asks only for (0, 0, 8), system plain small, so every request gets it. */
    public static Font getFont(int face, int style, int size) {
        return SMALL;
    }

    /** 12 pt gives 15 px (ascent 12, descent 3); one more pixel of line spacing makes the 16 the game assumes. */
    public int getHeight() {
        return metrics.getHeight() + 1;
    }

    public int charWidth(char c) {
        return metrics.charWidth(c);
    }

    public int substringWidth(String s, int off, int len) {
        return metrics.stringWidth(s.substring(off, off + len));
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }
}
