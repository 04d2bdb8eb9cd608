// Stand-in for MIDP javax.microedition.midlet.MIDlet: the app's lifecycle as the launcher and the window drive it.
package javax.microedition.midlet;

import javax.microedition.lcdui.Display;

public abstract class MIDlet {
    private boolean destroyed;

    public abstract void startApp() throws java.io.IOException;

    public abstract void pauseApp();

    /** Without the boolean. */
    public abstract void destroyApp();

    /** Disposes the window, if any, and wakes waitDestroyed. */
    public final void notifyDestroyed() {
        Display.getDisplay(this).close();
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
    }

    /** The host pauses the app: the current canvas gets hideNotify. */
    public final void notifyPaused() {
        Display.getDisplay(this).hide();
    }

    public final synchronized boolean isDestroyed() {
        return destroyed;
    }

    public final synchronized void waitDestroyed() {
        while (!destroyed) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
