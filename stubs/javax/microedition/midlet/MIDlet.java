// Stand-in for MIDP javax.microedition.midlet.MIDlet: the app's lifecycle as the launcher and the window drive it.
package javax.microedition.midlet;

public abstract class MIDlet {
    private boolean destroyed;

    /** startApp. */
    public abstract void i() throws java.io.IOException;

    /** pauseApp. */
    public abstract void j();

    /** destroyApp, without the boolean. */
    public abstract void k();

    /** notifyDestroyed: disposes the window, if any, and wakes waitDestroyed. */
    public final void cE() {
        com.a.a.d.e.a(this).close();
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
    }

    /** The host pauses the app: the current canvas gets hideNotify. */
    public static void cF() {
        com.a.a.d.e.hide();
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
