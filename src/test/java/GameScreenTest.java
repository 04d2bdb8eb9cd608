/*
 * Plays each job of the main game screen from the title. Tests place the leader by setting its x
 * and y, press keys and wait on GameScreen's static fields. The scenes asserted are 0 title, 3
 * help, 8 battle, 9 script, 10 map and 18 travel map.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs of the main game screen, each played from the title. */
public class GameScreenTest extends GameDriver {
    private Midlet midlet;

    @After
    public void tearDown() {
        stop(midlet);
    }

    @Test
    public void bootShowsTheTitleAndExitEndsTheProgram() {
        midlet = start();
        assertNotNull(ResourceLoader.shortTable);
        assertNotNull(ResourceLoader.labelImages[1]);
        // The fifth title entry exits, and the destroyed MIDlet leaves Midlet.gameScreen null.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitFor(() -> midlet.isDestroyed());
        assertNull(Midlet.gameScreen);
    }

    @Test
    public void helpAndAboutPageThroughTheirTexts() {
        midlet = start();
        press(DOWN, DOWN, FIRE);
        assertEquals(3, GameScreen.sceneId);
        assertArrayEquals(GameText.splitText(GameText.introText, 280), GameScreen.pageLines);
        press(DOWN);
        assertEquals(9, GameScreen.pageTop);
        press(RSK, DOWN, FIRE);
        assertArrayEquals(GameText.splitText(GameText.creditsText, 280), GameScreen.pageLines);
        press(RSK);
        assertEquals(0, GameScreen.sceneId);
    }

    @Test
    public void newGameRunsTheOpeningScriptThenWalks() {
        midlet = start();
        // A new game opens scene 9 on stage 0 with 100 gold; finishing its script leaves progress
        // and questIndex at 1.
        press(FIRE, FIRE);
        waitFor(() -> GameScreen.sceneId == 9);
        assertEquals(100, BattleData.getMoney());
        assertEquals(0, GameScreen.stageId);
        confirmUntilWalking();
        assertEquals(1, GameScreen.progress);
        assertEquals(1, GameScreen.questIndex);
    }

    @Test
    public void walkingMovesTheLeaderStopsAtWallsAndFollowersTrail() {
        midlet = newGame();
        int x = leader().x;
        // keyPressed and keyReleased are called separately so that RIGHT stays down for the whole
        // 600 ms. Frame 7 is asserted while walking right and frame 3 once standing.
        Midlet.gameScreen.keyPressed(RIGHT);
        sleep(600);
        assertEquals("walking right", 7, leader().frame);
        Midlet.gameScreen.keyReleased(RIGHT);
        sleep(100);
        assertEquals("standing right", 3, leader().frame);
        assertTrue(leader().x > x + 20);
        Sprite second = ResourceLoader.objectSprites[BattleData.formation[1]];
        assertTrue(second.x < leader().x && second.x > x);
        hold(LEFT, 2000);
        // Holding LEFT for 2000 ms must leave the left edge in 16..19, against the wall.
        assertTrue("the left wall stops the leader", leader().getLeft() >= 16 && leader().getLeft() < 20);
    }

    @Test
    public void talkingRunsTheScriptWithItsRewardsAndSave() {
        midlet = newGame();
        standBy(10);
        press(UP, FIRE);
        assertEquals(9, GameScreen.sceneId);
        confirmUntilWalking();
        // Object 10's script leaves 2 of item 300, 200 gold (100 above the start), 10 soul and
        // level 2. Once the script saves, slotInfo[0][9] reads 0.
        assertEquals(2, BattleData.getBuffValue(300));
        assertEquals(200, BattleData.getMoney());
        assertEquals(10, BattleData.getSoul());
        assertEquals(2, BattleData.getLevel(0));
        assertEquals("the script saved the game", 0, GameScreen.slotInfo[0][9]);
    }

    @Test
    public void aTileEventAndADoorRunTheirScripts() {
        midlet = newGame();
        // From (104,70), one UP step hits a tile event that opens scene 9.
        leader().x = 104;
        leader().y = 70;
        press(UP);
        assertEquals(9, GameScreen.sceneId);
        confirmUntilWalking();
        toStageOne();
        assertEquals(40, leader().x);
    }

    /**
     * Places the leader at (440,156) so that one RIGHT step goes through the door to stage 1, then
     * waits for scene 10.
     */
    private void toStageOne() {
        leader().x = 440;
        leader().y = 156;
        press(RIGHT);
        waitFor(() -> GameScreen.stageId == 1 && GameScreen.sceneId == 10);
    }

    @Test
    public void touchingARoamingMonsterStartsABattleThatCanBeEscaped() {
        midlet = newGame();
        toStageOne();
        Sprite monster = ResourceLoader.objectSprites[5];
        monster.pendingAction = 1;
        sleep(100);
        // The leader goes 4 px below the monster so that one UP step touches it; the battle that
        // opens has baseLevel 2 and hides the monster.
        leader().x = monster.x;
        leader().y = (short) (monster.y + 4);
        press(UP);
        waitFor(() -> GameScreen.sceneId == 8);
        assertEquals(2, BattleScreen.baseLevel);
        assertFalse(monster.active);
        // With curStats[0][5] at 200, the escape command (DOWN, DOWN, FIRE) succeeds, and leaving
        // the battle nulls battleScreen.
        BattleData.curStats[0][5] = 200;
        press(DOWN, DOWN, FIRE);
        dismiss("逃跑成功");
        waitFor(() -> GameScreen.sceneId == 10);
        assertNull(GameScreen.battleScreen);
    }

    @Test
    public void aScriptedBattleWonGoesBackToItsScript() {
        midlet = newGame();
        toStageOne();
        standBy(20);
        press(UP, FIRE, FIRE);
        waitFor(() -> GameScreen.sceneId == 8);
        assertEquals(2, GameScreen.battleScreen.foeHp.length);
        // Setting curStats[h][0] to 999 for the three heroes lets four FIRE presses win the
        // two-foe battle. The win returns to scene 9, the script, not to the map.
        for (int h = 0; h < 3; h++) {
            BattleData.curStats[h][0] = 999;
        }
        press(FIRE, FIRE, FIRE, FIRE);
        dismiss("获得魂");
        waitFor(() -> GameScreen.sceneId == 9);
        assertTrue(BattleData.getExp(0) > 0 || BattleData.getLevel(0) > 1);
        confirmUntilWalking();
        assertTrue(GameScreen.isFlagSet((byte) 8));
        assertFalse(ResourceLoader.objectSprites[6].active);
    }

    @Test
    public void theVehicleTakesOffFliesOverWallsAndLandsOnlyOnOpenGround() {
        midlet = newGame();
        standBy(17);
        press(UP, FIRE);
        confirmUntilWalking();
        assertTrue(GameScreen.isFlying);
        Sprite vehicle = ResourceLoader.overlaySprite;
        vehicle.x = 260;
        vehicle.y = 180;
        hold(DOWN, 500);
        // Holding DOWN from y 180 carries the vehicle past y 210, over a wall row. Landing at y
        // 200 is refused with a banner, while at y 240 it lands and puts the leader at y 252.
        assertTrue("flew over the wall row", vehicle.y > 210);
        vehicle.y = 200;
        press(FIRE);
        assertTrue(UiDraw.bannerActive);
        assertTrue(GameScreen.isFlying);
        press(FIRE);
        vehicle.y = 240;
        press(FIRE);
        assertFalse(GameScreen.isFlying);
        assertEquals(252, leader().y);
    }

    @Test
    public void theTravelMapChoosesADestinationStage() {
        midlet = newGame();
        leader().x = 240;
        leader().y = 292;
        hold(UP, 200);
        waitFor(() -> GameScreen.sceneId == 18);
        assertEquals(2, ScriptRunner.travelChoiceCount);
        for (int i = 0; i < 8; i++) {
            // (frameIndex >> 3) << 2 is below 8 only while frameIndex is under 16: 15 gives 4 and
            // 16 gives 8. So frameIndex must stay within 0..15 across all eight samples.
            assertTrue("the marker bobs in place", (GameScreen.frameIndex >> 3 << 2) < 8);
            sleep(100);
        }
        press(LEFT, FIRE);
        waitFor(() -> GameScreen.stageId == 7 && GameScreen.sceneId == 10);
        assertEquals(233, leader().x);
        assertEquals(583, leader().y);
    }

    @Test
    public void keyZeroShowsTheQuestAndKeyNineSwitchesEncounters() {
        midlet = newGame();
        press(48);
        assertTrue(UiDraw.messageActive);
        assertEquals(ScriptRunner.questTexts[3], UiDraw.subtitle);
        sleep(400);
        press(FIRE);
        waitFor(() -> !UiDraw.messageActive);
        press(57);
        assertFalse(GameScreen.encounters);
    }
}
