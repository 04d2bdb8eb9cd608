/*
 * Drives the party menu, the system menu and the shop from the map with GameDriver key presses,
 * then checks the game's static fields. The scenes asserted are 10 for the map, 11 for an open
 * menu, 4 after a refusal and 0 for the title.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The party menu, the system menu and the shop, opened from the map with their keys. */
public class GameMenuScreenTest extends GameDriver {
    private Midlet midlet;

    @After
    public void tearDown() {
        stop(midlet);
    }

    /** Party menu, items tab, the first entry of a category: its option list is open. */
    private void openItem(int category) {
        // LSK must first open the menu as scene 11 before the tab keys apply; each DOWN then moves
        // one category, so category 0 is the first.
        press(LSK);
        assertEquals(11, GameScreen.sceneId);
        press(RIGHT, RIGHT, FIRE);
        for (int i = 0; i < category; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
    }

    @Test
    public void thePartyMenuUsesAPotionAndBackReturnsToTheMap() {
        midlet = newGame();
        // A stat of 10 and two potions make the effect visible: one use raises curStats[0][2] by
        // 30, to 40, and leaves one potion.
        BattleData.addItemById(300, 2);
        BattleData.curStats[0][2] = 10;
        openItem(0);
        press(FIRE, FIRE);
        dismiss("使用成功");
        assertEquals(40, BattleData.curStats[0][2]);
        assertEquals(1, BattleData.getBuffValue(300));
        press(RSK, RSK, RSK);
        assertEquals(10, GameScreen.sceneId);
    }

    @Test
    public void aHeroBoundItemChecksItsOwnersLevel() {
        midlet = newGame();
        // The check reads heroLevels[1], not hero 0's level 5: equipped[1][0][0] stays -1 after
        // the first try, and the retry fills it only after heroLevels[1] is raised to 3.
        BattleData.heroLevels[0] = 5;
        BattleData.addItemById(1, 1);
        openItem(1);
        press(FIRE, FIRE);
        dismiss("等级不足");
        assertEquals(-1, BattleData.equipped[1][0][0]);
        BattleData.heroLevels[1] = 3;
        press(FIRE, FIRE, FIRE);
        dismiss("装备成功");
        assertEquals(1, BattleData.equipped[1][0][0]);
    }

    @Test
    public void theChestsTreasuresEquipAndAShortUpgradeOffersAPurchase() {
        midlet = newGame();
        standBy(11);
        press(UP, FIRE);
        confirmUntilWalking();
        press(LSK, LEFT, FIRE, FIRE, FIRE, FIRE);
        dismiss("装备成功");
        assertEquals(2, GameMenuScreen.equipSlots[0][1]);
        // The refused upgrade leaves scene 4; FIRE, FIRE there returns to scene 11.
        press(RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        dismiss("历练不足");
        assertEquals(4, GameScreen.sceneId);
        press(FIRE, FIRE);
        assertEquals(11, GameScreen.sceneId);
        assertEquals(1, GameMenuScreen.upgradeLevels[0]);
        assertEquals(0, BattleData.getSoul());
        press(RSK, RSK, RSK);
        assertEquals(10, GameScreen.sceneId);
    }

    @Test
    public void theShopSellsForGoldAndRefusesWhenShortOrFull() {
        midlet = newGame();
        press(RSK, DOWN, FIRE);
        assertEquals(11, GameScreen.sceneId);
        // The new game's 100 gold buys exactly one of item 0, leaving 0, so the next buy is
        // refused.
        press(FIRE, FIRE, FIRE);
        dismiss("购买成功");
        assertEquals(0, BattleData.getMoney());
        assertEquals(1, BattleData.getBuffValue(0));
        press(FIRE, FIRE);
        dismiss("金币不足");
        assertEquals(4, GameScreen.sceneId);
        press(RSK);
        assertEquals(11, GameScreen.sceneId);
        // With 1000 gold but slots 0 to 99 all holding item 200, the buy is refused for space and
        // no money is taken.
        BattleData.setMoney(1000);
        for (int i = 0; i < 100; i++) {
            BattleData.buffSlots[i][0] = 200;
        }
        press(FIRE, FIRE);
        dismiss("背包空间不足");
        assertEquals(1000, BattleData.getMoney());
    }

    @Test
    public void theSystemMenuShowsHelpAndQuitsToTheTitle() {
        midlet = newGame();
        press(RSK, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertArrayEquals(GameText.splitText(GameText.introText, 152), GameScreen.helpTextLines);
        press(FIRE, DOWN, FIRE, FIRE);
        waitFor(() -> GameScreen.sceneId == 0);
        assertFalse(GameScreen.stageReady);
    }
}
