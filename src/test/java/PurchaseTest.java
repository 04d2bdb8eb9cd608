import billing.Billing;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Purchase prompts: the billing stand-in answers unpaid unless the test sets an item paid. */
public class PurchaseTest extends GameDriver {
    private Midlet midlet;

    @After
    public void tearDown() {
        // Billing keeps paid items in a static set, so items a test marked paid must be cleared
        // here or they would stay paid for later tests.
        Billing.setPaid(-6, false);
        Billing.setPaid(4, false);
        stop(midlet);
    }

    private void runShortOfGold() {
        midlet = newGame();
        // With 10 gold, the shop's buy is refused and leads to scene 4, the purchase prompt.
        BattleData.setMoney(10);
        press(RSK, DOWN, FIRE, FIRE, FIRE, FIRE);
        dismiss("金币不足");
        assertEquals(4, GameScreen.sceneId);
        press(FIRE);
    }

    @Test
    public void unpaidGrantsNothing() {
        runShortOfGold();
        press(FIRE);
        assertEquals(11, GameScreen.sceneId);
        assertEquals(10, BattleData.getMoney());
    }

    @Test
    public void aPaidPurchaseIsGranted() {
        Billing.setPaid(-6, true);
        runShortOfGold();
        press(FIRE);
        // Paying for item -6 grants 10000 gold: 10 + 10000 = 10010.
        assertEquals(10010, BattleData.getMoney());
    }

    @Test
    public void theSystemMenusPromptGoesBackToItsList() {
        midlet = newGame();
        press(RSK, FIRE);
        assertEquals(4, GameScreen.sceneId);
        press(FIRE, FIRE);
        assertEquals(11, GameScreen.sceneId);
        // Unpaid, the first system-menu prompt returns to the list with isUnlocked(1) still false;
        // DOWN then moves selectedIndex to 1.
        assertFalse(GameScreen.isUnlocked(1));
        press(DOWN);
        assertEquals(1, GameMenuScreen.selectedIndex);
        press(RSK);
        assertEquals(10, GameScreen.sceneId);
    }

    @Test
    public void aLockedScriptStaysLockedUnpaidAndGoesOnPaid() {
        midlet = newGame();
        standBy(22);
        press(UP, FIRE);
        waitFor(() -> GameScreen.sceneId == 4);
        press(FIRE, FIRE);
        waitFor(() -> GameScreen.dialogLines != null);
        // Unpaid, object 22's script prints its not-yet-open line and isUnlocked(4) stays false.
        // Once item 4 is paid, the same talk prints the open line and unlocks it.
        assertEquals("尚未开启。", GameScreen.dialogLines[0]);
        assertFalse(GameScreen.isUnlocked(4));
        confirmUntilWalking();
        Billing.setPaid(4, true);
        press(UP, FIRE);
        waitFor(() -> GameScreen.sceneId == 4);
        press(FIRE, FIRE);
        waitFor(() -> GameScreen.dialogLines != null);
        assertEquals("已开启。", GameScreen.dialogLines[0]);
        assertTrue(GameScreen.isUnlocked(4));
    }
}
