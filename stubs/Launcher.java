// Stand-in for the phone's application manager: starts the game's MIDlet and exits when it is destroyed.
public class Launcher {
    public static void main(String[] a) throws Exception {
        Midlet m = new Midlet();
        m.startApp();
        m.waitDestroyed();
        System.exit(0);
    }
}
