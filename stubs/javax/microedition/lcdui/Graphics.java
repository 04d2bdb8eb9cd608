// Stand-in for MIDP javax.microedition.lcdui.Graphics, drawn with AWT.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Graphics {
    /** The AWT graphics it draws with; the other stand-in classes use it. */
    public final Graphics2D awt;
    private Font font = Font.getDefaultFont();

    public Graphics(BufferedImage image) {
        awt = image.createGraphics();
        awt.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        awt.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        awt.setColor(Color.BLACK);
        awt.setFont(font.awt);
        awt.setClip(0, 0, image.getWidth(), image.getHeight());
    }

    public void setClip(int x, int y, int w, int h) {
        awt.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        awt.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        awt.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int w, int h) {
        awt.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        awt.drawRect(x, y, w, h);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        awt.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        awt.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) {
        awt.drawArc(x, y, w, h, start, arc);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        awt.fillArc(x, y, w, h, start, arc);
    }

    public void setFont(Font font) {
        this.font = font;
        awt.setFont(font.awt);
    }

    /** Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64; 0 is TOP|LEFT. */
    public void drawString(String s, int x, int y, int anchor) {
        FontMetrics m = awt.getFontMetrics();
        int w = font.stringWidth(s);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 32) != 0) {
            y += m.getAscent() - font.getHeight();
        } else if ((anchor & 2) != 0) {
            y += m.getAscent() - font.getHeight() / 2;
        } else if ((anchor & 64) == 0) {
            y += m.getAscent();
        }
        awt.drawString(s, x, y);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        drawImage(img, x, y, anchor, 0);
    }

    /** Draws the whole image flipped by the Nokia manipulation bits (0x2000 across, 0x4000 down). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth(), h = img.getHeight();
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        // Here BASELINE (64) is ignored for images and leaves them top-aligned, whereas MIDP's
        // drawImage rejects it with IllegalArgumentException.
        if ((anchor & 2) != 0) {
            y -= h / 2;
        } else if ((anchor & 32) != 0) {
            y -= h;
        }
        boolean flipX = (manipulation & 0x2000) != 0, flipY = (manipulation & 0x4000) != 0;
        awt.drawImage(img.awt, flipX ? x + w : x, flipY ? y + h : y, flipX ? x : x + w, flipY ? y : y + h, 0, 0, w, h, null);
    }

    /** Pixel (col,row) is rgb[offset + row*scanlength + col]; scanlength 0 repeats row 0. */
    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        BufferedImage b = new BufferedImage(w, h, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, offset, scanlength);
        awt.drawImage(b, x, y, null);
    }
}
