import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only one game screen and thread run while a screen exists; destroyApp() clears it so a later
 * startApp() builds new ones.
 */
public class Midlet extends MIDlet {
    public static GameScreen gameScreen;
    public static Midlet instance;

    public Midlet() {Midlet.instance = this;}

    @Override
    public final void startApp() throws IOException {
        if (Midlet.gameScreen == null) {
        	Midlet.gameScreen = new GameScreen();
            Display.getDisplay(this).setCurrent(Midlet.gameScreen);
            new Thread(Midlet.gameScreen).start();
        }
    }
    
    @Override
    public final void pauseApp() {notifyPaused();}
    
    @Override
    public final void destroyApp() {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        Midlet.gameScreen = null;
    }
}
