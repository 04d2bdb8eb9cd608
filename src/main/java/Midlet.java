import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Only one game screen and thread run while a screen exists; k() clears it so a later i() builds
 * new ones.
 */
public class Midlet extends MIDlet {
    public static GameScreen gameScreen;
    public static Midlet instance;

    public Midlet() {Midlet.instance = this;}

    @Override
    public final void i() throws IOException {
        if (Midlet.gameScreen == null) {
        	Midlet.gameScreen = new GameScreen();
            com.a.a.d.e.a(this).b((com.a.a.d.f) Midlet.gameScreen);
            new Thread(Midlet.gameScreen).start();
        }
    }
    
    @Override
    public final void j() {MIDlet.cF();}
    
    @Override
    public final void k() {
        com.a.a.d.e.a(this).b((com.a.a.d.f) null);
        cE();
        Midlet.gameScreen = null;
    }
}
