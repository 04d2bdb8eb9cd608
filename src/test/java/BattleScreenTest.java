/*
 * Drives BattleScreen by feeding key presses to a shared GameScreen and then calling update(), and
 * reads the outcome from static state in BattleData, BattleSkills, UiDraw and GameScreen. boot()
 * keeps the map's object sprites so restore() can put them back. Before each test, setUp() resets
 * every hero and installs a one-foe scripted battle. The hit() helper builds a fresh BattleScreen
 * after its stats are set, so each test fixes its numbers first and only then starts the fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle rules, driven through keys and update(). The enemy kind is set here: sprite /n/20, a lot
 * of HP, attack 10, defence 20, speed 10, and 50 exp, 30 money, 5 soul.
 */
public class BattleScreenTest {
    /**
     * Phone key codes, the same ones GameDriver uses: FIRE confirms and DOWN moves the menu
     * cursor.
     */
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private static GameScreen screen;
    private static Sprite[] mapSprites;
    private BattleScreen battle;

    @BeforeClass
    public static void boot() {
        screen = new GameScreen();
        mapSprites = ResourceLoader.objectSprites;
    }

    // Later tests play whole games in this JVM.
    @AfterClass
    public static void restore() {
        ResourceLoader.objectSprites = mapSprites;
        GameScreen.scriptedBattle = false;
        GameScreen.battleScreen = null;
        // setUp() replaces the skill tables with a single test kind, so the real table is loaded
        // again for later tests.
        BattleSkills.load("b_sk");
    }

    @Before
    public void setUp() {
        BattleData.initStats();
        BattleData.heroStats = new short[3][];
        BattleData.colCount = 10;
        for (int h = 0; h < 3; h++) {
            BattleData.heroStats[h] = BattleData.maxStats[h].clone();
            BattleData.heroLevels[h] = 1;
            BattleData.heroExp[h] = 0;
            // Index 6 is the crit stat that hit() sets, so every hero starts with no crits.
            BattleData.curStats[h][6] = 0;
            for (int r = 0; r < 3; r++) {
                BattleData.equipped[h][r][0] = -1;
            }
        }
        // GameDriver.leader() reads objectSprites through formation, so slots 0-3 hold the party;
        // each gets sprite 20 here.
        ResourceLoader.objectSprites = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            ResourceLoader.objectSprites[i] = ResourceLoader.loadSprite(20);
        }
        BattleSkills.names = new String[]{"木人"};
        BattleSkills.spriteIds = new byte[]{20};
        BattleSkills.stats = new short[][]{{10000, 10, 20, 10, 50, 30, 5}};
        GameScreen.scriptedBattle = true;
        BattleScreen.scriptFoeCount = 1;
        BattleScreen.scriptFoeKinds[0] = 0;
        UiDraw.bannerActive = false;
        // The battle tests stay in scene 8 while fighting and leave it to 14 after a win or
        // escape, or to 13 after a loss.
        GameScreen.changeScene((byte) 8);
        party(1);
    }

    private static void party(int n) {
        for (byte i = 0; i < 4; i++) {
            BattleData.formation[i] = i;
        }
        // Heroes 0 through n-1 take part, so party(2) brings in hero 1 as well.
        BattleData.lastMember = (byte) (n - 1);
    }

    private void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        // Pressing and releasing before the single update() lets the battle see exactly one press
        // per tick.
        battle.update();
    }

    // Paints frames as the game does (battle, then banner) and dismisses the banner with confirm.
    private void dismissBanner() {
        GameScreen.battleScreen = battle;
        for (int i = 0; i < 5; i++) {
            screen.serviceRepaints();
        }
        screen.keyPressed(FIRE);
        screen.keyReleased(FIRE);
        screen.serviceRepaints();
        assertFalse(UiDraw.bannerActive);
    }

    // Hero 0 alone attacks the enemy once; returns the damage done.
    private int hit(int attack, int crit, int defence) {
        BattleData.curStats[0][0] = (short) attack;
        BattleData.curStats[0][6] = (short) crit;
        BattleSkills.stats[0][2] = (short) defence;
        battle = new BattleScreen();
        press(FIRE);
        press(FIRE);
        // The foe kind starts with 10000 HP, so what is missing from foeHp is the damage dealt.
        return 10000 - battle.foeHp[0];
    }

    private static void assertBetween(int min, int max, int value) {
        assertTrue(value + " not in " + min + ".." + max, value >= min && value <= max);
    }

    @Test
    public void damageFollowsAttackDefenceAndCrit() {
        int weak = hit(40, 0, 20);
        int strong = hit(200, 0, 20);
        // Each range is a centre plus or minus 10%: 30, 190, 10, and 60 with full crit. These fit
        // attack minus half the defence, doubled on a crit.
        assertBetween(27, 33, weak);
        assertBetween(171, 209, strong);
        assertBetween(9, 11, hit(40, 0, 60));
        assertBetween(54, 66, hit(40, 100, 20));
    }

    @Test
    public void damageIsNeverBelowOne() {
        BattleData.curStats[0][1] = 9999;
        // With attack 1 against defence 100 the formula falls below one, yet the hit still does 1.
        // With defence 9999 the enemy's attack of 10 likewise takes 1 from HP 60.
        assertEquals(1, hit(1, 0, 100));
        // the enemy's strike back against defence 9999
        assertEquals(59, BattleData.curStats[0][2]);
    }

    @Test
    public void winGivesExpLevelsMoneyAndSoulToLivingHeroes() {
        party(2);
        // Hero 1 is at 0 HP, so it is dead and must gain no exp.
        BattleData.curStats[1][2] = 0;
        BattleSkills.stats[0][0] = 1;
        int money = BattleData.getMoney();
        int soul = BattleData.getSoul();
        hit(40, 0, 20);
        // The 50 exp takes hero 0 to level 2 with 10 left over, so level 2 costs 40.
        assertEquals(2, BattleData.getLevel(0));
        assertEquals(10, BattleData.getExp(0));
        assertEquals(0, BattleData.getExp(1));
        assertEquals(money + 30, BattleData.getMoney());
        assertEquals(soul + 5, BattleData.getSoul());
        dismissBanner();
        assertEquals(14, GameScreen.sceneId);
    }

    @Test
    public void escapeEndsBattleWithBanner() {
        BattleData.curStats[0][5] = 200;
        battle = new BattleScreen();
        // Two DOWNs put the cursor on escape; speed 200 makes it succeed here, and -200 in the
        // next test makes it fail.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        dismissBanner();
        assertEquals(14, GameScreen.sceneId);
    }

    @Test
    public void failedEscapeLetsEnemiesStrike() {
        BattleData.curStats[0][5] = -200;
        battle = new BattleScreen();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse(UiDraw.bannerActive);
        assertTrue(BattleData.curStats[0][2] < 60);
    }

    @Test
    public void lossShowsBannerThenLeavesToTitle() {
        BattleData.curStats[0][2] = 1;
        hit(40, 0, 20);
        dismissBanner();
        assertEquals(8, GameScreen.sceneId);
        battle.update();
        assertEquals(13, GameScreen.sceneId);
    }

    @Test
    public void itemHealsActingHeroUsesOneAndEndsItsTurn() {
        party(2);
        for (int i = 0; i < 100; i++) {
            Arrays.fill(BattleData.buffSlots[i], (short) -1);
        }
        // bag 3 item 0: two of them, effect 10 = HP +50%
        short[] potion = {300, -1, 1, 2, 10, 50, 0};
        // A buffSlots row holds 7 values; index 3 is the count, which drops from 2 to 1.
        System.arraycopy(potion, 0, BattleData.buffSlots[0], 0, potion.length);
        BattleData.curStats[0][2] = 10;
        BattleData.curStats[1][2] = 20;
        battle = new BattleScreen();
        GameScreen.battleScreen = battle;
        press(DOWN);
        press(FIRE);
        assertEquals(11, GameScreen.sceneId);
        assertTrue(GameScreen.battleItemMode);
        screen.keyPressed(FIRE);
        screen.keyReleased(FIRE);
        GameMenuScreen.handleInput();
        assertEquals(8, GameScreen.sceneId);
        // Healing 50% of max HP 60 adds 30 to 10. Hero 1 keeps its 20, so only the acting hero is
        // healed.
        assertEquals(40, BattleData.curStats[0][2]);
        assertEquals(20, BattleData.curStats[1][2]);
        assertEquals(1, BattleData.buffSlots[0][3]);
        // hero 1 acts next, and after its attack the enemy strikes (1 damage)
        press(FIRE);
        assertFalse(GameScreen.battleItemMode);
        press(FIRE);
        // HP was 40 + 20 = 60, and the enemy's 1-damage strike leaves 59 in total.
        assertEquals(59, BattleData.curStats[0][2] + BattleData.curStats[1][2]);
    }
}
