import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the game the way the launcher does, headless, and plays it with phone keys. */
public class GameDriver {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7, STAR = 42;

    static Midlet start() {
        File[] saves = new File(System.getProperty("rms.dir")).listFiles();
        for (int i = 0; saves != null && i < saves.length; i++) {
            saves[i].delete();
        }
        return boot();
    }

    static Midlet boot() {
        Midlet m = new Midlet();
        try {
            m.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor(() -> GameScreen.sceneId == 0);
        return m;
    }

    static void stop(Midlet m) {
        if (Midlet.gameScreen != null) {
            m.destroyApp();
        }
        GameDriver.sleep(150);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Holds a key down for ms, and until the game has taken the press (a second at most). */
    static void hold(int key, int ms) {
        GameScreen screen = Midlet.gameScreen;
        screen.keyPressed(key);
        sleep(ms);
        for (int i = 0; i < 50 && (GameScreen.pressedKeys & GameScreen.keyBit(key)) != 0; i++) {
            sleep(20);
        }
        screen.keyReleased(key);
        sleep(100);
    }

    static void press(int... keys) {
        for (int k : keys) {
            hold(k, 70);
        }
    }

    /** From the title into a new game in slot 0, through its opening script, back to walking. */
    static Midlet newGame() {
        Midlet m = start();
        press(FIRE, FIRE);
        confirmUntilWalking();
        return m;
    }

    static void confirmUntilWalking() {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.sceneId != 10) {
            assertTrue("never got back to walking", System.currentTimeMillis() < end);
            press(FIRE);
        }
    }

    static Sprite leader() {
        return ResourceLoader.objectSprites[BattleData.formation[0]];
    }

    /** Puts the leader beside the object with this script id, as walking up to it would. */
    static void standBy(int id) {
        for (int i = 4; i < ResourceLoader.objectCount; i++) {
            Sprite s = ResourceLoader.objectSprites[i];
            if (s.getId() == id) {
                leader().x = s.x;
                leader().y = (short) (s.y + 8);
                return;
            }
        }
        throw new AssertionError("no object " + id);
    }

    /** Waits for the banner with this text and dismisses it as a player would. */
    static void dismiss(String text) {
        waitFor(() -> UiDraw.bannerActive);
        assertTrue(UiDraw.bannerText, UiDraw.bannerText.endsWith(text));
        sleep(300);
        press(FIRE);
        waitFor(() -> !UiDraw.bannerActive);
    }
}
