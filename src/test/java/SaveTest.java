/*
 * Saves through the system menu, the star key and a save point. It checks that continuing from
 * slot 0, after stopping and booting again, restores money, level, items, position, progress and
 * flags.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Saving from the game and continuing it after the program starts again. */
public class SaveTest extends GameDriver {
    private Midlet midlet;

    @After
    public void tearDown() {
        stop(midlet);
    }

    @Test
    public void aSavedGameContinuesAfterARestart() {
        midlet = newGame();
        standBy(10);
        press(UP, FIRE);
        confirmUntilWalking();
        // Flag 40 and the leader's position are set after the script so that the save must carry
        // them too.
        GameScreen.setFlag((byte) 40);
        leader().x = 300;
        leader().y = 150;
        press(RSK, DOWN, DOWN, FIRE, FIRE);
        waitFor(() -> GameScreen.slotInfo[0][9] == 0);
        stop(midlet);
        // Zeroing money and clearing flag 40 before boot makes the later asserts prove that the
        // values came from the save.
        BattleData.setMoney(0);
        GameScreen.clearFlag((byte) 40);
        midlet = boot();
        press(DOWN, FIRE, FIRE);
        waitFor(() -> GameScreen.sceneId == 10);
        assertEquals(200, BattleData.getMoney());
        assertEquals(2, BattleData.getLevel(0));
        assertEquals(2, BattleData.getBuffValue(300));
        assertEquals(300, leader().x);
        assertEquals(150, leader().y);
        assertEquals(1, GameScreen.progress);
        assertTrue(GameScreen.isFlagSet((byte) 40));
    }

    @Test
    public void continuingAnEmptySlotSaysSoAndTheStarKeySaves() {
        midlet = start();
        press(DOWN, FIRE, FIRE);
        waitFor(() -> UiDraw.bannerActive);
        // With no save in slot 0, continuing shows a banner; after it fades, RSK, UP, FIRE, FIRE
        // starts a new game instead.
        assertTrue(UiDraw.bannerText.endsWith("没有存档"));
        waitFor(() -> !UiDraw.bannerActive);
        press(RSK, UP, FIRE, FIRE);
        confirmUntilWalking();
        press(STAR);
        dismiss("保存成功");
        assertEquals(0, GameScreen.slotInfo[0][9]);
    }

    @Test
    public void aSavePointOpensTheSavePage() {
        midlet = newGame();
        standBy(15);
        press(UP, FIRE);
        waitFor(() -> GameScreen.sceneId == 11);
        press(FIRE);
        waitFor(() -> GameScreen.slotInfo[0][9] == 0);
        press(FIRE);
        assertEquals(10, GameScreen.sceneId);
    }
}
