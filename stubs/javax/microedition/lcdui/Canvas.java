// Stand-in for MIDP javax.microedition.lcdui.Canvas: a 320x240 screen painted into an off-screen image.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
    final BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    private final Graphics target = new Graphics(screen);
    volatile Display display; // the display showing this canvas, if any

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    public int getWidth() {
        return 320;
    }

    public int getHeight() {
        return 240;
    }

    /** Nothing is queued: serviceRepaints always paints. */
    public final void repaint() {
    }

    /** Paints now, on the calling thread, then shows the result in the window if one shows this canvas. */
    public final void serviceRepaints() {
        synchronized (screen) {
            target.setClip(0, 0, 320, 240);
            paint(target);
        }
        Display d = display;
        if (d != null) {
            d.refresh();
        }
    }
}
