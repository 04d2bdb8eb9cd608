// Stand-in for MIDP javax.microedition.lcdui.Image, held in a BufferedImage.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {
    /** The pixels; the other stand-in classes draw it. */
    public final BufferedImage awt;

    private Image(BufferedImage awt) {
        this.awt = awt;
    }

    /** Mutable, opaque, white. */
    public static Image createImage(int w, int h) {
        Image img = new Image(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
        Graphics2D g = img.awt.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /**
     * Returns a Graphics for every image, including decoded and RGB ones, where MIDP throws
     * IllegalStateException because those images are immutable.
     */
    public Graphics getGraphics() {
        return new Graphics(awt);
    }

    /** A PNG on the class path. */
    public static Image createImage(String path) throws IOException {
        try (InputStream in = Image.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            byte[] data = in.readAllBytes();
            try {
                return createImage(data, 0, data.length);
            } catch (IllegalArgumentException ex) {
                throw new IOException(path + ": " + ex.getMessage());
            }
        }
    }

    /** Decodes a PNG; undecodable data throws IllegalArgumentException. */
    public static Image createImage(byte[] data, int off, int len) {
        BufferedImage b;
        try {
            b = ImageIO.read(new ByteArrayInputStream(data, off, len));
        } catch (IOException ex) {
            b = null;
        }
        if (b == null) {
            throw new IllegalArgumentException("undecodable image data");
        }
        Image img = new Image(new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB));
        Graphics2D g = img.awt.createGraphics();
        g.drawImage(b, 0, 0, null);
        g.dispose();
        return img;
    }

    /** The alpha is kept only if processAlpha. */
    public static Image createRGBImage(int[] rgb, int w, int h, boolean processAlpha) {
        Image img = new Image(new BufferedImage(w, h, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
        img.awt.setRGB(0, 0, w, h, rgb, 0, w);
        return img;
    }

    /** ARGB ints into rgb[offset + row*scanlength + col]. */
    public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
        // The region is not checked here, unlike MIDP, which throws IllegalArgumentException when
        // it exceeds the image bounds or when the absolute scanlength is less than w.
        awt.getRGB(x, y, w, h, rgb, offset, scanlength);
    }

    public int getWidth() {
        return awt.getWidth();
    }

    public int getHeight() {
        return awt.getHeight();
    }
}
