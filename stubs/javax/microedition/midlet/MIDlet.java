// Stand-in for MIDP javax.microedition.midlet.MIDlet: the app's lifecycle as the launcher and the window drive it.
package javax.microedition.midlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MIDlet {
    private boolean destroyed;

    /** startApp. */
    protected abstract void i() throws java.io.IOException;

    /** pauseApp. */
    protected abstract void j();

    /** destroyApp, without the boolean. */
    protected abstract void k();

    /** notifyDestroyed: disposes the window, if any, and wakes waitDestroyed. */
    public final void cE() {
        display(com.a.a.d.e.a(this), "close");
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
    }

    /** The host pauses the app: the current canvas gets hideNotify. */
    public static void cF() {
        display(null, "hide");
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

    /** The window and canvas belong to the Display; its private close()/hide() are reached as a host would. */
    private static void display(Object target, String name) {
        try {
            Method m = com.a.a.d.e.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(target);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
