// Stand-in for MIDP javax.microedition.lcdui.Image, held in a BufferedImage.
package com.a.a.d;

import com.engine.midp.graphics.RenderTarget;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class i {
    /** The pixels; the other stand-in classes draw it. */
    public final BufferedImage awt;

    private i(BufferedImage awt) {
        this.awt = awt;
    }

    /** createImage(w, h): mutable, opaque, white. */
    public static i F(int w, int h) {
        i img = new i(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
        Graphics2D g = img.awt.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** getGraphics(). */
    public RenderTarget cA() {
        return new RenderTarget(awt);
    }

    /** createImage(String): a PNG on the class path. */
    public static i y(String path) throws IOException {
        try (InputStream in = i.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            byte[] data = in.readAllBytes();
            try {
                return e(data, 0, data.length);
            } catch (IllegalArgumentException ex) {
                throw new IOException(path + ": " + ex.getMessage());
            }
        }
    }

    /** createImage(byte[], off, len): decodes a PNG; undecodable data throws IllegalArgumentException. */
    public static i e(byte[] data, int off, int len) {
        BufferedImage b;
        try {
            b = ImageIO.read(new ByteArrayInputStream(data, off, len));
        } catch (IOException ex) {
            b = null;
        }
        if (b == null) {
            throw new IllegalArgumentException("undecodable image data");
        }
        i img = new i(new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB));
        Graphics2D g = img.awt.createGraphics();
        g.drawImage(b, 0, 0, null);
        g.dispose();
        return img;
    }

    /** createRGBImage: the alpha is kept only if processAlpha. */
    public static i a(int[] rgb, int w, int h, boolean processAlpha) {
        i img = new i(new BufferedImage(w, h, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
        img.awt.setRGB(0, 0, w, h, rgb, 0, w);
        return img;
    }

    /** getRGB: ARGB ints into rgb[offset + row*scanlength + col]. */
    public void a(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
        awt.getRGB(x, y, w, h, rgb, offset, scanlength);
    }

    public int getWidth() {
        return awt.getWidth();
    }

    public int getHeight() {
        return awt.getHeight();
    }
}
