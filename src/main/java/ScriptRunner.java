/*
 * Runs stage event scripts as a small bytecode interpreter: loadChapterScript reads the shared
 * name tables and a stage file into scriptEntries and strings, and byte 0 of each entry selects an
 * action in runScript. Entry points such as resumeScript, seekEntry, startEvent, runTileEvent and
 * runCountdownEvent place pc on a header and call advance, and runScript then executes entries
 * while running stays true. Entries that must wait start a pan, walk, shake, timer, bubble or
 * animation, clear running and return. The matching wait or update method is polled each tick and
 * calls advance when its work ends, which re-arms running. All state is static, so one script runs
 * at a time, and a script must be loaded before any entry point is used.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Interpreter for the stage event scripts read from /s/e&lt;stage&gt;.hy.
 * The shared name tables are read once from /s/n.hy.
 */
public final class ScriptRunner {
    /**
     * Index of the entry being run. It starts at -1 so that the first advance, which
     * pre-increments, lands on entry 0; loadScript, resetScript and a resumeScript scan that finds
     * no header set it back to -1.
     */
    private static int pc = -1;
    /**
     * Sub-op of the last type-0 entry read by resumeScript or runScript. Cases 4, 20 and 32 set it
     * to 0, and runTileEvent and runCountdownEvent set it to 1. While it is 1 seekEntry does
     * nothing, and case 2 raises its pending unlock flags only while it is 0.
     */
    private static byte lastSubOp = -1;
    /**
     * String table of the loaded stage file; text entries index it with a value that packBytes
     * builds from two operand bytes.
     */
    private static String[] strings;
    /**
     * One byte array per entry, each read by loadScript after an unsigned length byte, so an entry
     * holds at most 255 bytes. Byte 0 is the opcode that runScript switches on and the later bytes
     * are its operands.
     */
    private static byte[][] scriptEntries;
    private static int entryCount;
    /**
     * First table of /s/n.hy; it is read once and kept across stage loads.
     */
    public static String[] speakerNames;
    /**
     * Second table of /s/n.hy; its length sets questCount.
     */
    public static String[] questTexts = null;
    public static String[] tags;
    /**
     * Half the number of quest texts. Case 7 stores a progress value at or above it without
     * showing a quest update, and applyStaticEntries applies type-27 entries only while progress
     * is below it.
     */
    public static int questCount = 0;
    /**
     * Text picked by the last type-2 entry and handed to showDialog or showNarration.
     */
    public static String currentText = "";
    /**
     * Keeps runScript looping; advance and skipAhead set it, and entries that wait or leave the
     * script clear it.
     */
    private static boolean running = false;
    /**
     * Set when startEvent opens the travel map and cleared by enterStage.
     */
    public static boolean travelMapActive = false;
    /**
     * Destination slot from byte 5 of a type-42 entry; its sprite is still drawn, but it is kept
     * out of destinationOrder and travelChoiceCount.
     */
    public static int specialIndex = -1;
    /**
     * Position in UiDraw.destinationOrder of the preselected slot, held inside the list by the
     * clamp in startEvent.
     */
    public static int travelCursor = 0;
    public static int travelChoiceCount = 0;
    /**
     * Rows are indexed by destination and read by enterStage as stage id, touchX, touchY and
     * touchMode. Row 0, for example, enters stage 7 at 233, 583 with touch mode 1.
     */
    public static int[][] travelDestinations = new int[][]{
        {7, 233, 583, 1},
        {8, 227, 427, 0},
        {16, 135, 595, 0},
        {23, 357, 314, 2},
        {29, 55, 605, 3}
    };
    /**
     * Set by spawnIcons when it places an icon sprite.
     */
    public static boolean iconShown = false;
    /**
     * True from case 59 until waitGroupBubbles sees every group bubble finish.
     */
    public static boolean groupBubblesActive = false;
    /**
     * bubbleActive tracks the single bubble sprite. bubbleWait additionally makes waitBubble hold
     * the script and advance once that bubble finishes.
     */
    private static boolean bubbleActive = false;
    /**
     * Set by playEffect; waitEffect clears it when the effect sprite finishes.
     */
    private static boolean effectActive = false;
    private static boolean bubbleWait = false;
    /**
     * Set by case 51 and cleared by updateMoveSequence when every listed actor has arrived.
     */
    private static boolean moveSeqActive = false;
    /**
     * Sprite indexes picked by case 43, one per listed id; a short type-43 entry sets it back to
     * null.
     */
    public static int[] overlayActors = null;
    /**
     * Sprite index used by the single-actor waits and updateSingleMove; cases 9, 10, 52 and 60 set
     * it before waiting, and -100 is its value until then.
     */
    public static int selectedActor = -100;
    /**
     * Per-tick step and destination of the case-10 single move. targetX and targetY are also the
     * party walk destination written by moveActors, so the two kinds of move share them.
     */
    private static int stepX = 0;
    private static int stepY = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Byte 8 of the case-10 entry; 0 makes updateSingleMove keep the camera on the moving actor.
     */
    private static byte moveCameraMode = 0;
    private static boolean moveOneActive = false;
    /**
     * Set by cases 9 and 60; waitActorSpawn advances once the selected sprite finishes.
     */
    private static boolean actorSpawnWait = false;
    /**
     * Set by case 52 when its frame byte is 1. The script has already moved on, so waitActorAnim
     * only hides the sprite when it finishes.
     */
    private static boolean actorAnimWait = false;
    /**
     * Set by case 62; waitBonusAnim hides the bonus sprite and advances when it finishes.
     */
    private static boolean bonusAnimWait = false;
    private static boolean groupWait = false;
    /**
     * Sprite indexes for the group animation of case 58 or the group bubbles of case 59; groupDone
     * marks which of them have finished.
     */
    public static byte[] groupActors = null;
    private static byte[] groupBubbleFrames = null;
    private static boolean[] groupDone = null;
    /**
     * Set by moveActors for a walk with nonzero speed; waitFollow advances when every member has
     * arrived.
     */
    private static boolean followWait = false;
    /**
     * Indexed by party position 0..BattleData.lastMember inclusive, so the arrays hold at most
     * four members. followDx and followDy share that range.
     */
    private static boolean[] followDone = new boolean[4];
    private static int[] followDx = new int[4];
    private static int[] followDy = new int[4];
    /**
     * Facing given to each member on arrival in a party walk; a negative value makes each member
     * use defaultDirs.
     */
    private static byte targetDir = -1;
    /**
     * Offsets from the walk target indexed by formation value, not party position, so formation
     * values must lie in 0..3. A member whose formation value is 1 gets x offset -23.
     */
    private static final byte[][] offsetsNear = new byte[][]{{0, -14}, {-23, 0}, {23, 0}, {0, 14}};
    /**
     * Puts every member on the target itself; moveActors picks it when flying and for type-12
     * walks.
     */
    private static final byte[][] offsetsZero = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Facing for each formation value, used on arrival when targetDir is negative.
     */
    private static final byte[] defaultDirs = new byte[]{1, 3, 2, 0};
    /**
     * Table picked by moveActors and read by waitFollow, so a walk keeps the same offsets until it
     * ends.
     */
    private static byte[][] offsets;
    /**
     * Step and destination of a camera pan set by startCameraPan. camTargetX is also the rest
     * position for shake and wave, which copy the current camera x into it.
     */
    private static int camStepX = 0;
    private static int camStepY = 0;
    private static int camTargetX = 0;
    private static int camTargetY = 0;
    private static boolean camMoving = false;
    /**
     * True only for pans started by case 1, so only those make waitCamera advance. Pans started by
     * moveActors end without moving pc, because waitFollow advances for them.
     */
    private static boolean camAutoEnd = false;
    /**
     * shakeCount is set by case 35 to twice its count byte and counts down in waitShake; shakeStep
     * is the x offset used on odd counts.
     */
    private static int shakeCount = 0;
    private static int shakeStep = 0;
    private static boolean shaking = false;
    /**
     * waveCount cycles from 0 to 9 in waitWave. waveOn is public so that case 44 and other code
     * can stop the wave.
     */
    private static int waveCount = 0;
    private static int waveAmp = 0;
    private static boolean waving = false;
    public static boolean waveOn = false;
    /**
     * timerLeft counts the ticks of a case-6 wait, and waitTimer advances once it drops below 0.
     */
    private static boolean timerActive = false;
    private static int timerLeft = -1;
    /**
     * Copies of one actor made by case 60.
     */
    public static Sprite[] sceneSprites;
    /**
     * movingActors and the arrays after it are parallel, sized by byte 1 of a case-51 entry and
     * released by updateMoveSequence. moveXPhase and moveYPhase say which axis moves, and
     * endFrameX and endFrameY are the frames set when the first axis arrives.
     */
    public static int[] movingActors;
    private static int[] moveDx;
    private static int[] moveDy;
    private static int[] moveTargetX;
    private static int[] moveTargetY;
    private static byte[] endFrameY;
    private static byte[] endFrameX;
    private static boolean[] moveDone;
    private static boolean[] moveXPhase;
    private static boolean[] moveYPhase;
    private static byte[] cameraModes;
    private static int stringCount;
    /**
     * Icon placed by spawnIcons; only the last type-53 entry's sprite stays here.
     */
    public static Sprite iconSprite;
    /**
     * One copy of the bubble sprite per group actor, built by showGroupBubbles and released by
     * waitGroupBubbles.
     */
    public static Sprite[] groupBubbles;

    /**
     * Polled each tick; returns true while the case-52 animation runs. It never advances, because
     * case 52 already did; when isDone(1) reports true it only hides the sprite. selectedActor
     * must be a valid sprite index while the wait is set.
     */
    public static boolean waitActorAnim() {
        boolean bl;
        if (actorAnimWait && ResourceLoader.objectSprites[selectedActor].isDone(1)) {
            ResourceLoader.objectSprites[selectedActor].setActive(false);
            actorAnimWait = false;
        }
        bl = actorAnimWait;
        return bl;
    }

    /**
     * Polled while a case-9 or case-60 entry waits. When the selected sprite reports isDone(1) it
     * advances past that entry, leaves the sprite active and returns false.
     */
    public static boolean waitActorSpawn() {
        boolean bl;
        if (actorSpawnWait && ResourceLoader.objectSprites[selectedActor].isDone(1)) {
            ScriptRunner.advance();
            actorSpawnWait = false;
        }
        bl = actorSpawnWait;
        return bl;
    }

    /**
     * Holds the script while the case-62 bonus animation plays, then hides the bonus sprite and
     * advances.
     */
    public static boolean waitBonusAnim() {
        boolean bl;
        if (bonusAnimWait && ResourceLoader.bonusSprite.isDone(1)) {
            ResourceLoader.bonusSprite.setActive(false);
            ScriptRunner.advance();
            bonusAnimWait = false;
        }
        bl = bonusAnimWait;
        return bl;
    }

    /**
     * Marks each group sprite once it reports isDone(1), and the marks are kept between polls.
     * When every mark is set it advances and drops groupActors and groupDone. A group of zero
     * actors advances on the first poll.
     */
    public static boolean waitGroupAnim() {
        boolean bl;
        if (groupWait) {
            boolean flag;
            int i = 0;
            while (i < groupActors.length) {
                if (ResourceLoader.objectSprites[groupActors[i]].isDone(1)) {
                    groupDone[i] = true;
                }
                ++i;
            }
            i = 0;
            do {
                if (i >= groupActors.length) {
                    flag = true;
                    break;
                }
                if (!groupDone[i]) {
                    flag = false;
                    break;
                }
                ++i;
            } while (true);
            if (flag) {
                ScriptRunner.advance();
                groupWait = false;
                groupActors = null;
                groupDone = null;
            }
        }
        bl = groupWait;
        return bl;
    }

    /**
     * Polled each tick while a party walk runs; returns true while still waiting. Each member
     * steps per axis and snaps when within one step. For example, x 100, target 107, step 5 goes
     * to 105, then snaps to 107. On arrival each member takes targetDir, or its default direction
     * when targetDir is negative. The step advances once every member from 0 to lastMember has
     * arrived.
     */
    public static boolean waitFollow() {
        boolean bl;
        if (followWait) {
            // Walking party: each member heads for the target plus its offset, looked up by
            // formation value, and each axis snaps when within one step.
            if (!GameScreen.isFlying) {
                for (int i = 0; i <= BattleData.lastMember; i++) {
                    if (!followDone[i]) {
                        if (Math.abs(ResourceLoader.objectSprites[BattleData.formation[i]].x - (targetX + offsets[BattleData.formation[i]][0])) <= Math.abs(followDx[i])) {
                            ResourceLoader.objectSprites[BattleData.formation[i]].x = (short) (targetX + offsets[BattleData.formation[i]][0]);
                        } else {
                            ResourceLoader.objectSprites[BattleData.formation[i]].shiftX(followDx[i]);
                        }
                        if (Math.abs(ResourceLoader.objectSprites[BattleData.formation[i]].y - (targetY + offsets[BattleData.formation[i]][1])) <= Math.abs(followDy[i])) {
                            ResourceLoader.objectSprites[BattleData.formation[i]].y = (short) (targetY + offsets[BattleData.formation[i]][1]);
                        } else {
                            ResourceLoader.objectSprites[BattleData.formation[i]].shiftY(followDy[i]);
                        }
                        if (ResourceLoader.objectSprites[BattleData.formation[i]].x == targetX + offsets[BattleData.formation[i]][0] && ResourceLoader.objectSprites[BattleData.formation[i]].y == targetY + offsets[BattleData.formation[i]][1]) {
                            followDone[i] = true;
                            if (targetDir >= 0) {
                                ResourceLoader.objectSprites[BattleData.formation[i]].setFrame(targetDir);
                            } else {
                                ResourceLoader.objectSprites[BattleData.formation[i]].setFrame(defaultDirs[BattleData.formation[i]]);
                            }
                        }
                    }
                }
                boolean flag;
                int j = 0;
                // Only positions 0..lastMember are checked, so followDone entries above lastMember
                // do not hold the walk.
                do {
                    if (j > BattleData.lastMember) {
                        flag = true;
                        break;
                    }
                    if (!followDone[j]) {
                        flag = false;
                        break;
                    }
                    ++j;
                } while (true);
                if (flag) {
                    ScriptRunner.advance();
                    followWait = false;
                }
            } else if (!followDone[0]) {
                if (Math.abs(ResourceLoader.overlaySprite.x - targetX) <= Math.abs(followDx[0])) {
                    ResourceLoader.overlaySprite.x = (short) targetX;
                } else {
                    ResourceLoader.overlaySprite.shiftX(followDx[0]);
                }
                if (Math.abs(ResourceLoader.overlaySprite.y - targetY) <= Math.abs(followDy[0])) {
                    ResourceLoader.overlaySprite.y = (short) targetY;
                } else {
                    ResourceLoader.overlaySprite.shiftY(followDy[0]);
                }
                BattleData.seatLeader(targetDir, true);
                if (ResourceLoader.overlaySprite.x == targetX && ResourceLoader.overlaySprite.y == targetY) {
                    followDone[0] = true;
                    ScriptRunner.advance();
                    followWait = false;
                }
            }
        }
        bl = followWait;
        return bl;
    }

    /**
     * Moves the camera one step per axis per tick and snaps when within one step. For example, x
     * 100, target 110, step 4 goes to 104, then 108, then snaps to 110. It advances only when
     * camAutoEnd is set; it returns true while panning.
     */
    public static boolean waitCamera() {
        boolean bl;
        if (camMoving) {
            if (Math.abs(TileMap.getCameraX() - camTargetX) <= Math.abs(camStepX)) {
                TileMap.setCameraX(camTargetX, true);
            } else {
                TileMap.setCameraX(TileMap.getCameraX() + camStepX, true);
            }
            if (Math.abs(TileMap.getCameraY() - camTargetY) <= Math.abs(camStepY)) {
                TileMap.setCameraY(camTargetY);
            } else {
                TileMap.setCameraY(TileMap.getCameraY() + camStepY);
            }
            if (TileMap.getCameraX() == camTargetX && TileMap.getCameraY() == camTargetY) {
                if (camAutoEnd) {
                    ScriptRunner.advance();
                }
                camMoving = false;
            }
        }
        bl = camMoving;
        return bl;
    }

    /**
     * Holds the script for a case-35 shake and advances once shakeCount drops below 0.
     */
    public static boolean waitShake() {
        boolean bl;
        if (shaking) {
            // shakeCount % 2 alternates the offset between shakeStep and 0. Because case 35
            // doubles the requested count, a count of 3 starts at 6, is offset while it is 5, 3
            // and 1, and on the seventh tick reaches -1 and restores camTargetX.
            TileMap.setCameraX(camTargetX + shakeStep * (shakeCount % 2), false);
            if (--shakeCount < 0) {
                TileMap.setCameraX(camTargetX, true);
                ScriptRunner.advance();
                shaking = false;
            }
        }
        bl = shaking;
        return bl;
    }

    /**
     * Keeps the camera wave going while waveOn is set. It never advances, because case 44 already
     * moved on, so the wave runs alongside later entries. Odd waveCount values add waveAmp, so
     * amplitude 3 gives offsets 0, 3, 0, 3 and so on. Once waveOn is cleared, the next poll
     * restores camTargetX and ends the wave.
     */
    public static boolean waitWave() {
        boolean bl;
        if (waving) {
            if (waveOn) {
                TileMap.setCameraX(camTargetX + waveAmp * (waveCount % 2), false);
                if (++waveCount > 9) {
                    waveCount = 0;
                }
            } else {
                TileMap.setCameraX(camTargetX, true);
                waving = false;
                waveAmp = 0;
            }
        }
        bl = waving;
        return bl;
    }

    /**
     * Counts down a case-6 wait and also polls waitEffect, so an effect can finish and hide while
     * the timer runs. A count of 3 goes to 2, 1, 0 and then -1, so the script advances on the
     * fourth tick.
     */
    public static boolean waitTimer() {
        boolean bl;
        if (timerActive) {
            ScriptRunner.waitEffect();
            if (--timerLeft < 0) {
                timerActive = false;
                ScriptRunner.advance();
            }
        }
        bl = timerActive;
        return bl;
    }

    /**
     * Only these waits are cleared. actorAnimWait, bonusAnimWait, group, group-bubble,
     * move-sequence and wave state are left as they are.
     */
    public static void resetWaits() {
        timerActive = false;
        shaking = false;
        camMoving = false;
        camAutoEnd = false;
        followWait = false;
        moveOneActive = false;
        actorSpawnWait = false;
        bubbleActive = false;
        effectActive = false;
        bubbleWait = false;
    }

    /**
     * Moves to the next entry and re-arms running. The pollers call it when a wait ends, and
     * runScript calls it after each entry that breaks out of its switch.
     */
    public static void advance() {
        ++pc;
        running = true;
    }

    /**
     * Enters the stage of the chosen travelDestinations row, so index must be 0..4, and then
     * closes the travel map through clearScene.
     */
    public static void enterStage(int index) {
        travelMapActive = false;
        GameScreen.stageId = (byte) travelDestinations[index][0];
        BattleData.touchX = travelDestinations[index][1];
        BattleData.touchY = travelDestinations[index][2];
        BattleData.touchMode = (byte) travelDestinations[index][3];
        GameScreen.changeScene((byte) 7);
        ScriptRunner.clearScene();
    }

    /**
     * Starts a party walk to x, y. Speed 0 places the sprites at once and returns without setting
     * followWait, so the caller moves on; any other speed sets equal steps on both axes and leaves
     * waitFollow to finish. cameraMode 0 either sets the camera to x - 160, y - 120 at once or
     * pans there at the same speed; other values leave the camera alone. While walking, spread
     * picks offsetsNear instead of offsetsZero; flying always uses offsetsZero.
     */
    private static void moveActors(int x, int y, int speed, byte dir, byte cameraMode, boolean spread) {
        ScriptRunner.targetX = x;
        ScriptRunner.targetY = y;
        ScriptRunner.targetDir = dir;
        if (GameScreen.isFlying) {
            offsets = offsetsZero;
            if (speed == 0) {
                ResourceLoader.overlaySprite.x = (short) ScriptRunner.targetX;
                ResourceLoader.overlaySprite.y = (short) ScriptRunner.targetY;
                ResourceLoader.overlaySprite.setActive(true);
                if (ScriptRunner.targetDir >= 0) {
                    BattleData.seatLeader(ScriptRunner.targetDir, true);
                } else {
                    BattleData.seatLeader((byte) 1, true);
                }
                if (cameraMode == 0) {
                    TileMap.setCamera(x - 160, y - 120);
                }
                return;
            }
            if (cameraMode == 0) {
                ScriptRunner.startCameraPan(x, y, speed, false);
            }
            ScriptRunner.followDone[0] = false;
            // Flying facing follows the longer axis: with dx 10 and dy -40 the vertical branch
            // runs and seatLeader gets 0, because the target y is smaller. Both axes still step by
            // speed, so the path runs diagonally until the shorter axis snaps.
            int dx = x - ResourceLoader.overlaySprite.x;
            int dy = y - ResourceLoader.overlaySprite.y;
            if (Math.abs(dx) < Math.abs(dy)) {
                if (x < ResourceLoader.overlaySprite.x) {
                    ScriptRunner.followDx[0] = -speed;
                } else {
                    ScriptRunner.followDx[0] = speed;
                }
                if (y < ResourceLoader.overlaySprite.y) {
                    BattleData.seatLeader((byte) 0, true);
                    ScriptRunner.followDy[0] = -speed;
                } else {
                    BattleData.seatLeader((byte) 1, true);
                    ScriptRunner.followDy[0] = speed;
                }
            } else {
                if (y < ResourceLoader.overlaySprite.y) {
                    ScriptRunner.followDy[0] = -speed;
                } else {
                    ScriptRunner.followDy[0] = speed;
                }
                if (x < ResourceLoader.overlaySprite.x) {
                    BattleData.seatLeader((byte) 2, true);
                    ScriptRunner.followDx[0] = -speed;
                } else {
                    BattleData.seatLeader((byte) 3, true);
                    ScriptRunner.followDx[0] = speed;
                }
            }
        } else {
            if (spread) {
                offsets = offsetsNear;
            } else {
                offsets = offsetsZero;
            }
            if (speed == 0) {
                for (int i = 0; i <= BattleData.lastMember; ++i) {
                    ResourceLoader.objectSprites[BattleData.formation[i]].x = (short) (ScriptRunner.targetX + ScriptRunner.offsets[BattleData.formation[i]][0]);
                    ResourceLoader.objectSprites[BattleData.formation[i]].y = (short) (ScriptRunner.targetY + ScriptRunner.offsets[BattleData.formation[i]][1]);
                    ResourceLoader.objectSprites[BattleData.formation[i]].setActive(true);
                    if (ScriptRunner.targetDir >= 0) {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame(ScriptRunner.targetDir);
                    } else {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame(ScriptRunner.defaultDirs[BattleData.formation[i]]);
                    }
                }
                if (cameraMode == 0) {
                    TileMap.setCamera(x - 160, y - 120);
                }
                return;
            }
            if (cameraMode == 0) {
                ScriptRunner.startCameraPan(x, y, speed, false);
            }
            for (int i = 0; i <= BattleData.lastMember; ++i) {
                ScriptRunner.followDone[i] = false;
                // Each walking member makes the same choice, with frames 4 and 5 for a vertical
                // lead and 6 and 7 for a horizontal one. Example: member at 100, 100, target 110,
                // 140, speed 4: dy is longer and y grows, so frame 5 is set and both steps are +4.
                int dx = ScriptRunner.offsets[BattleData.formation[i]][0] + x - ResourceLoader.objectSprites[BattleData.formation[i]].x;
                int dy = ScriptRunner.offsets[BattleData.formation[i]][1] + y - ResourceLoader.objectSprites[BattleData.formation[i]].y;
                if (Math.abs(dx) < Math.abs(dy)) {
                    if (ScriptRunner.offsets[BattleData.formation[i]][0] + x < ResourceLoader.objectSprites[BattleData.formation[i]].x) {
                        ScriptRunner.followDx[i] = -speed;
                    } else {
                        ScriptRunner.followDx[i] = speed;
                    }
                    if (ScriptRunner.offsets[BattleData.formation[i]][1] + y < ResourceLoader.objectSprites[BattleData.formation[i]].y) {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame((byte) 4);
                        ScriptRunner.followDy[i] = -speed;
                    } else {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame((byte) 5);
                        ScriptRunner.followDy[i] = speed;
                    }
                } else {
                    if (ScriptRunner.offsets[BattleData.formation[i]][1] + y < ResourceLoader.objectSprites[BattleData.formation[i]].y) {
                        ScriptRunner.followDy[i] = -speed;
                    } else {
                        ScriptRunner.followDy[i] = speed;
                    }
                    if (ScriptRunner.offsets[BattleData.formation[i]][0] + x < ResourceLoader.objectSprites[BattleData.formation[i]].x) {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame((byte) 6);
                        ScriptRunner.followDx[i] = -speed;
                    } else {
                        ResourceLoader.objectSprites[BattleData.formation[i]].setFrame((byte) 7);
                        ScriptRunner.followDx[i] = speed;
                    }
                }
            }
        }
        // Reached only by the nonzero-speed paths; from here waitFollow moves the sprites.
        ScriptRunner.followWait = true;
    }

    /**
     * Puts the target 160 right of and 120 below the camera origin, clamps that through TileMap,
     * and signs each step from the current camera. Example: speed 3, camera x 300, target x 400:
     * 400 - 160 is 240, and if clamping keeps 240 the x step is -3.
     */
    private static void startCameraPan(int x, int y, int speed, boolean autoEnd) {
        int clampedX = TileMap.clampX(x - 160);
        int clampedY = TileMap.clampY(y - 120);
        ScriptRunner.camTargetX = clampedX;
        ScriptRunner.camTargetY = clampedY;
        ScriptRunner.camStepX = speed;
        if (ScriptRunner.camTargetX - TileMap.getCameraX() < 0) {
            ScriptRunner.camStepX = -speed;
        }
        ScriptRunner.camStepY = speed;
        if (ScriptRunner.camTargetY - TileMap.getCameraY() < 0) {
            ScriptRunner.camStepY = -speed;
        }
        ScriptRunner.camAutoEnd = autoEnd;
        ScriptRunner.camMoving = true;
    }

    /**
     * Reads /s/ plus name plus .hy: a foe count byte and that many foe kinds into BattleData, an
     * int entry count with length-prefixed entries, then an int string count with UTF strings. pc,
     * lastSubOp and the timer are reset first, so no wait or header state carries over. An
     * IOException stops the reading; tables not yet replaced keep their earlier contents.
     */
    private static void loadScript(String name) {
        int i = 0;
        timerActive = false;
        pc = -1;
        lastSubOp = -1;
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.v(new StringBuffer("/s/").append(name).append(".hy")
                    .toString()));
            BattleData.stageFoeKinds = new byte[BattleData.stageFoeCount = stream.readByte()];
            for (int j = 0; j < BattleData.stageFoeCount; j++) {
                BattleData.stageFoeKinds[j] = stream.readByte();
            }
            scriptEntries = new byte[entryCount = stream.readInt()][];
            for (int j = 0; j < entryCount; j++) {
                int length = stream.readUnsignedByte();
                scriptEntries[j] = new byte[length];
                for (int k = 0; k < length; k++) {
                    scriptEntries[j][k] = stream.readByte();
                }
            }
            strings = new String[stringCount = stream.readInt()];
            for (; i < stringCount; i++) {
                strings[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Used by case 99: pc moves two entries, so the entry after the current one is skipped.
     */
    public static void skipAhead() {
        pc += 2;
        running = true;
    }

    /**
     * Places the shared effect sprite on the given sprite with the given frame. The script is not
     * held; waitEffect, also called from waitTimer, hides the sprite when it finishes.
     */
    public static void playEffect(Sprite sprite, byte frame) {
        ResourceLoader.effectSprite.setPosition(sprite.x, sprite.y, frame);
        ResourceLoader.effectSprite.setActive(true);
        effectActive = true;
    }

    /**
     * With wait false the bubble shows, but waitBubble returns false at once and never advances;
     * cancelBubble hides it.
     */
    public static void showBubble(Sprite sprite, byte frame, boolean wait) {
        // The bubble is drawn 10 left of and 45 above the sprite; showGroupBubbles uses the same
        // offset.
        ResourceLoader.bubbleSprite.setPosition(sprite.x - 10, sprite.y - 45, frame);
        ResourceLoader.bubbleSprite.setActive(true);
        bubbleActive = true;
        bubbleWait = wait;
    }

    /**
     * Scans for the next type-0 header after pc. Sub-op 0 ends the event, respawning the party
     * with commit and setting scene 10. Sub-op 1 runs only when its byte 2 equals progress or is
     * -1; otherwise pc moves onto it and the labelled scan restarts after it. Example: headers at
     * 10 for progress 2 and 30 for progress 5, with progress 5: the scan passes 10 and runs entry
     * 31. If no header is found, pc becomes -1.
     */
    public static void resumeScript(boolean commit) {
        scan:
        while (true) {
            for (int i = pc + 1; i < entryCount; i++) {
                if (scriptEntries[i][0] == 0) {
                    switch (lastSubOp = scriptEntries[i][1]) {
                        case 0:
                            pc = i;
                            BattleData.respawnParty(commit);
                            GameScreen.setScene(10);
                            running = false;
                            return;
                        case 1:
                            if (scriptEntries[i][2] != GameScreen.progress && scriptEntries[i][2] != -1) {
                                pc = i;
                                continue scan;
                            }
                            if (scriptEntries[i].length > 3) {
                                TileMap.setCamera(MathUtil.packBytes(scriptEntries[i][3], scriptEntries[i][4]) - 160,
                                        MathUtil.packBytes(scriptEntries[i][5], scriptEntries[i][6]) - 120);
                            }
                            GameScreen.setScene(9);
                            pc = i;
                            ScriptRunner.advance();
                            // Writes a fixed line to standard output when a matching header
                            // starts.
                            System.out.println("\u7b2c\u4e00\u6b21\u8fdb\u5165");
                            return;
                        default:
                            break;
                    }
                }
            }
            pc = -1;
            return;
        }
    }

    /**
     * Applies a static entry to every sprite whose id equals byte 2. An entry longer than 3 bytes
     * shows the sprite at the position built from bytes 3..6 with frame byte 7; a shorter one
     * hides it.
     */
    private static void applyActorState(int entry) {
        for (int i = 0; i < ResourceLoader.objectCount; i++) {
            if (ResourceLoader.objectSprites[i].getId() == scriptEntries[entry][2]) {
                if (scriptEntries[entry].length > 3) {
                    ResourceLoader.objectSprites[i].setActive(true);
                    ResourceLoader.objectSprites[i].setPosition(MathUtil.packBytes(scriptEntries[entry][3], scriptEntries[entry][4]),
                            MathUtil.packBytes(scriptEntries[entry][5], scriptEntries[entry][6]), scriptEntries[entry][7]);
                } else {
                    ResourceLoader.objectSprites[i].setActive(false);
                }
            }
        }
    }

    /**
     * Starts the first type-3 entry for GameScreen.eventId whose byte 2 matches progress or is -1,
     * and does nothing while lastSubOp is 1. For event 74, once isUnlocked(4) holds, pc goes one
     * past the header, so advance skips the first entry after it: a header at 20 runs entry 22
     * instead of 21.
     */
    public static void seekEntry() {
        if (lastSubOp != 1) {
            for (int i = 0; i < entryCount; i++) {
                if (scriptEntries[i][0] == 3 && scriptEntries[i][1] == GameScreen.eventId
                        && (scriptEntries[i][2] == GameScreen.progress || scriptEntries[i][2] == -1)) {
                    if (scriptEntries[i][1] == 74) {
                        if (GameScreen.isUnlocked(4)) {
                            i++;
                            pc = i;
                        } else {
                            pc = i;
                        }
                    } else {
                        pc = i;
                    }
                    ScriptRunner.advance();
                    return;
                }
            }
        }
    }

    /**
     * Handles the first matching type-8 entry: it either changes stage when progress has reached
     * byte 3, or runs the following entries. Matching type-42 entries build the travel map when
     * progress allows. When progress is still below byte 3, the entries after the 42 entry run
     * instead.
     */
    public static void startEvent(byte eventId) {
        int n = 0;
        while (n < entryCount) {
            // Other entry types are passed over. A type-42 entry for the event either starts its
            // following entries and returns, or builds the map and lets the scan go on; the first
            // type-8 entry ends the scan.
            if (scriptEntries[n][0] != 8 || scriptEntries[n][1] != eventId) {
                if (scriptEntries[n][0] == 42 && scriptEntries[n][1] == eventId) {
                    if (scriptEntries[n][3] > GameScreen.progress) {
                        pc = n;
                        ScriptRunner.advance();
                        return;
                    }
                    // A type-42 entry holds the minimum progress in byte 3, the preselected slot
                    // in byte 4, specialIndex in byte 5 and, in byte 6, the value stored as the
                    // preselected slot's unlock flag.
                    specialIndex = scriptEntries[n][5];
                    UiDraw.destinationUnlocked[scriptEntries[n][4]] = scriptEntries[n][6];
                    ResourceLoader.travelMapImage = ResourceLoader.loadPackedImage("/u/w");
                    ResourceLoader.destinationSprites = new Sprite[6];
                    for (int slot = 0; slot < UiDraw.destinationUnlocked.length; slot++) {
                        if (UiDraw.destinationUnlocked[slot] == 1) {
                            if (slot != specialIndex) {
                                // travelChoiceCount only grows here. clearScene is what resets
                                // it, so it must run before the travel map opens again.
                                travelChoiceCount++;
                            }
                            if (slot == 0) {
                                ResourceLoader.destinationSprites[slot] = ResourceLoader.loadSprite(204);
                            } else {
                                // Slots other than 0 copy destinationSprites[0], so slot 0 must be
                                // flagged. It is loaded first in this loop.
                                ResourceLoader.destinationSprites[slot] = Sprite.copyOf(ResourceLoader.destinationSprites[0]);
                            }
                            // When slot 2 is flagged, an extra sprite in slot 5 is drawn at
                            // destinationOffsets[5] with frame 10.
                            if (slot == 2) {
                                ResourceLoader.destinationSprites[5] = Sprite.copyOf(ResourceLoader.destinationSprites[0]);
                                ResourceLoader.destinationSprites[5].setPosition(TileMap.getCameraX() + 160 + UiDraw.destinationOffsets[5][0],
                                        TileMap.getCameraY() + 160 + UiDraw.destinationOffsets[5][1], (byte) 10);
                                ResourceLoader.destinationSprites[5].setActive(true);
                            }
                            // Frames are the slot times two, plus one for the preselected slot, so
                            // slot 3 uses 6, or 7 when preselected. Both axes are placed at camera
                            // + 160 plus destinationOffsets.
                            if (slot == scriptEntries[n][4]) {
                                ResourceLoader.destinationSprites[slot].setPosition(TileMap.getCameraX() + 160 + UiDraw.destinationOffsets[slot][0],
                                        TileMap.getCameraY() + 160 + UiDraw.destinationOffsets[slot][1], (byte) ((slot << 1) + 1));
                            } else {
                                ResourceLoader.destinationSprites[slot].setPosition(TileMap.getCameraX() + 160 + UiDraw.destinationOffsets[slot][0],
                                        TileMap.getCameraY() + 160 + UiDraw.destinationOffsets[slot][1], (byte) (slot << 1));
                            }
                            ResourceLoader.destinationSprites[slot].setActive(true);
                        }
                    }
                    // destinationOrder lists the counted slots in slot order, and travelCursor
                    // becomes the position of the preselected slot. Example: slots 0, 1 and 3
                    // flagged, special 1, preselected 3: the order is 0, 3, the count 2 and the
                    // cursor 1.
                    UiDraw.destinationOrder = new int[travelChoiceCount];
                    int order = 0;
                    for (int slot = 0; slot < UiDraw.destinationUnlocked.length; slot++) {
                        if (UiDraw.destinationUnlocked[slot] == 1 && slot != specialIndex) {
                            UiDraw.destinationOrder[order] = slot;
                            if (slot == scriptEntries[n][4]) {
                                travelCursor = order;
                            }
                            order++;
                        }
                    }
                    // Keeps travelCursor inside destinationOrder when the preselected slot was
                    // excluded or not flagged.
                    if (travelCursor >= travelChoiceCount) {
                        travelCursor = travelChoiceCount - 1;
                    }
                    travelMapActive = true;
                    GameScreen.changeScene((byte) 18);
                }
                n++;
                continue;
            }
            // A type-8 entry holds the stage in byte 2, the minimum progress in byte 3, the touch
            // point built from bytes 4..7 and the touch mode in byte 8, the same layout that case
            // 8 reads.
            if (scriptEntries[n][3] <= GameScreen.progress) {
                GameScreen.stageId = scriptEntries[n][2];
                BattleData.touchX = MathUtil.packBytes(scriptEntries[n][4], scriptEntries[n][5]);
                BattleData.touchY = MathUtil.packBytes(scriptEntries[n][6], scriptEntries[n][7]);
                BattleData.touchMode = scriptEntries[n][8];
                GameScreen.changeScene((byte) 7);
                running = false;
            } else {
                pc = n;
                ScriptRunner.advance();
            }
            break;
        }
    }

    /**
     * Unlocks destinations by stage: up to stage 7 gives 1, up to 8 gives 2, up to 16 gives 3, up
     * to 23 gives 4, beyond that 5. The limits match the stage column of travelDestinations. Flags
     * are only set here, not cleared.
     */
    public static void unlockDestinations() {
        int count;
        if (GameScreen.stageId <= 7) {
            count = 1;
        } else if (GameScreen.stageId <= 8) {
            count = 2;
        } else if (GameScreen.stageId <= 16) {
            count = 3;
        } else if (GameScreen.stageId <= 23) {
            count = 4;
        } else {
            count = 5;
        }
        for (int i = 0; i < count; ++i) {
            UiDraw.destinationUnlocked[i] = 1;
        }
    }

    /**
     * Starts the first entry with opcode 14 for this tile. lastSubOp 1 makes seekEntry do
     * nothing until it is changed again. pc lands on the header and advance runs the entry after
     * it. runCountdownEvent works the same way for opcode 54, sub-op 2.
     */
    public static void runTileEvent(byte tile) {
        int n = 0;
        while (n < entryCount) {
            if (scriptEntries[n][0] != 14 || scriptEntries[n][1] != tile) {
                n++;
                continue;
            }
            lastSubOp = 1;
            GameScreen.setScene(9);
            if (GameScreen.isFlying) {
                // The leading sprite, the overlay when flying and otherwise formation member 0,
                // gets actionState -1, as runScript also does on each step.
                ResourceLoader.overlaySprite.actionState = -1;
            } else {
                ResourceLoader.objectSprites[BattleData.formation[0]].actionState = -1;
            }
            pc = n;
            ScriptRunner.advance();
            break;
        }
    }

    /**
     * Ends runScript's loop without moving pc, so a later advance resumes at the following entry.
     */
    public static void stopRunning() {
        running = false;
    }

    /**
     * ResourceLoader.destinationSprites must already be allocated with at least six slots.
     */
    public static void clearScene() {
        ResourceLoader.travelMapImage = null;
        // All six slots, including the extra slot 5, are dropped.
        for (int i = 0; i < 6; i++) {
            ResourceLoader.destinationSprites[i] = null;
        }
        UiDraw.destinationOrder = null;
        travelChoiceCount = 0;
    }

    public static void runCountdownEvent() {
        int n = 0;
        while (n < entryCount) {
            // Only the type-54 entry with sub-op 2 counts as a header here. pc lands on it and
            // advance moves past it, so its popup step in runScript is not run.
            if (scriptEntries[n][0] != 54 || scriptEntries[n][1] != 2) {
                n++;
                continue;
            }
            lastSubOp = 1;
            GameScreen.setScene(9);
            if (GameScreen.isFlying) {
                ResourceLoader.overlaySprite.actionState = -1;
            } else {
                ResourceLoader.objectSprites[BattleData.formation[0]].actionState = -1;
            }
            pc = n;
            ScriptRunner.advance();
            break;
        }
    }

    /**
     * Each type-53 entry loads a fresh sprite at camera + 310, + 10 with frame byte 1. Only the
     * last one stays in iconSprite.
     */
    public static void spawnIcons() {
        for (int n = 0; n < entryCount; n++) {
            if (scriptEntries[n][0] == 53) {
                (ScriptRunner.iconSprite = ResourceLoader.loadSprite(201)).setPosition(TileMap.getCameraX() + 320 - 10,
                        TileMap.getCameraY() + 10, scriptEntries[n][1]);
                ScriptRunner.iconSprite.setActive(true);
                iconShown = true;
            }
        }
    }

    /**
     * Executes entries from pc while running stays true, pausing 10 ms before each one and writing
     * pc and the opcode to standard output. pc must point at a valid entry whenever running is
     * true.
     */
    public static void runScript() {
        while (running) {
            GameScreen.sleepMillis(10);
            System.out.println(new StringBuffer("EA[").append(pc).append("][0]=").append(scriptEntries[pc][0]).toString());
            if (GameScreen.isFlying) {
                ResourceLoader.overlaySprite.actionState = -1;
            } else {
                ResourceLoader.objectSprites[BattleData.formation[0]].actionState = -1;
            }
            // Dispatch on the opcode in byte 0. Cases that break out of the switch reach the
            // shared advance at the bottom. Cases that continue or return skip it: most have
            // stopped running to wait on a poller or already advanced, and an actor that is not
            // found leaves pc where it is, so the entry runs again.
            switch (scriptEntries[pc][0]) {
                case 0:
                    // A type-0 entry met during a run is a header. Sub-op 0 ends the event: the
                    // party respawns without commit, the trail is recorded and scene 10 is set.
                    switch (lastSubOp = scriptEntries[pc][1]) {
                        case 0:
                            BattleData.respawnParty(false);
                            BattleData.recordTrail();
                            GameScreen.setScene(10);
                            running = false;
                            return;
                        case 1:
                            // A header for another progress value hands over to resumeScript,
                            // which scans on from pc. A matching header takes bytes 3..6 as a
                            // camera position, sets scene 9 and advances; the return leaves the
                            // following entry for a later runScript call.
                            if (scriptEntries[pc][2] != GameScreen.progress && scriptEntries[pc][2] != -1) {
                                ScriptRunner.resumeScript(false);
                                return;
                            }
                            if (scriptEntries[pc].length > 3) {
                                TileMap.setCamera(MathUtil.packBytes(scriptEntries[pc][3], scriptEntries[pc][4]) - 160,
                                        MathUtil.packBytes(scriptEntries[pc][5], scriptEntries[pc][6]) - 120);
                            }
                            GameScreen.setScene(9);
                            ScriptRunner.advance();
                            return;
                        case 2:
                            // Sub-op 2 starts a scripted battle with the foe count in byte 2 and
                            // three foe kinds in bytes 3..5; pc already points past this entry
                            // when the scene changes.
                            GameScreen.scriptedBattle = true;
                            BattleScreen.scriptFoeCount = scriptEntries[pc][2];
                            BattleScreen.scriptFoeKinds[0] = scriptEntries[pc][3];
                            BattleScreen.scriptFoeKinds[1] = scriptEntries[pc][4];
                            BattleScreen.scriptFoeKinds[2] = scriptEntries[pc][5];
                            GameScreen.changeScene((byte) 7);
                            ScriptRunner.advance();
                            return;
                        default:
                            // Other sub-ops are passed over.
                            ScriptRunner.advance();
                            continue;
                    }
                case 1: {
                    int x;
                    int y;
                    byte speed;
                    // A three-byte entry pans to an actor, with the id in byte 1 and the speed in
                    // byte 2; longer entries carry coordinates in bytes 1..4 and the speed in byte
                    // 5. An id with no matching sprite gives 0, 0.
                    if (scriptEntries[pc].length == 3) {
                        // Look up the actor's current position
                        int i = 0;
                        short foundY;
                        short foundX;
                        while (true) {
                            if (i >= ResourceLoader.objectCount) {
                                foundY = 0;
                                foundX = 0;
                                break;
                            }
                            if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                                foundX = ResourceLoader.objectSprites[i].x;
                                foundY = ResourceLoader.objectSprites[i].y;
                                break;
                            }
                            i = (byte) (i + 1);
                        }
                        speed = scriptEntries[pc][2];
                        x = foundX;
                        y = foundY;
                    } else {
                        x = MathUtil.packBytes(scriptEntries[pc][1], scriptEntries[pc][2]);
                        y = MathUtil.packBytes(scriptEntries[pc][3], scriptEntries[pc][4]);
                        speed = scriptEntries[pc][5];
                    }
                    // Speed 0 or less sets the camera at once and falls through to the shared
                    // advance. Otherwise the pan runs in waitCamera, which advances because
                    // autoEnd is true.
                    if (speed <= 0) {
                        y -= 120;
                        TileMap.setCamera(x - 160, y);
                        break;
                    }
                    ScriptRunner.startCameraPan(x, y, speed, true);
                    running = false;
                    continue;
                }
                case 2:
                    currentText = strings[MathUtil.packBytes(scriptEntries[pc][2], scriptEntries[pc][3])];
                    // Byte 1 is passed to the dialog or narration call. While lastSubOp is 0,
                    // values 72 and 73 raise pending unlock flags, and 74 does so only while
                    // isUnlocked(4) is false.
                    if (lastSubOp == 0) {
                        if (scriptEntries[pc][1] == 72) {
                            GameScreen.pendingUnlockA = true;
                        }
                        if (scriptEntries[pc][1] == 73) {
                            GameScreen.pendingUnlockB = true;
                        }
                        if (scriptEntries[pc][1] == 74 && !GameScreen.isUnlocked(4)) {
                            GameScreen.pendingUnlockC = true;
                        }
                    }
                    if (GameScreen.scriptedBattle) {
                        GameScreen.showDialog(currentText, scriptEntries[pc][1]);
                    } else {
                        GameScreen.showNarration(currentText, scriptEntries[pc][1]);
                    }
                    GameScreen.dialogOpen = true;
                    running = false;
                    continue;
                case 4:
                    // Ends the event in scene 10 and closes the dialog; lastSubOp returns to 0, so
                    // seekEntry works again.
                    if (lastSubOp != 0) {
                        lastSubOp = 0;
                    }
                    BattleData.recordTrail();
                    GameScreen.setScene(10);
                    GameScreen.dialogOpen = false;
                    running = false;
                    continue;
                case 5:
                    GameScreen.dialogOpen = true;
                    // Byte 1 picks the reward. 0 is an item stack whose buff key is byte 2 times
                    // 100 plus byte 3, so 3 and 12 give 312. If the current value plus the count
                    // in byte 4 would exceed 99, a title in 0xff0000 is shown and the script stops
                    // with pc still on this entry. 1 is money and any other value souls, with the
                    // amount built from bytes 2 and 3.
                    if (scriptEntries[pc][1] == 0) {
                        if (BattleData.getBuffValue(scriptEntries[pc][2] * 100 + scriptEntries[pc][3]) + scriptEntries[pc][4] > 99) {
                            UiDraw.showTitle("\u8be5\u7269\u54c1\u5df2\u5230\u4e0a\u9650", 0xff0000);
                            running = false;
                            return;
                        }
                        GameScreen.addItemStack(scriptEntries[pc][2], scriptEntries[pc][3], scriptEntries[pc][4]);
                    } else if (scriptEntries[pc][1] == 1) {
                        GameScreen.showMoneyReward(MathUtil.packBytes(scriptEntries[pc][2], scriptEntries[pc][3]));
                    } else {
                        GameScreen.showSoulReward(MathUtil.packBytes(scriptEntries[pc][2], scriptEntries[pc][3]));
                    }
                    running = false;
                    continue;
                case 6:
                    // Waits byte 1 ticks through waitTimer.
                    timerLeft = scriptEntries[pc][1];
                    timerActive = true;
                    running = false;
                    continue;
                case 7:
                    // Values at or above questCount only set progress and continue. Lower values
                    // show the quest update and wait for the dialog.
                    if (scriptEntries[pc][1] >= questCount) {
                        GameScreen.progress = scriptEntries[pc][1];
                        ScriptRunner.advance();
                        return;
                    }
                    GameScreen.showQuestUpdate(scriptEntries[pc][1]);
                    GameScreen.dialogOpen = true;
                    running = false;
                    continue;
                case 8:
                    // Changes stage once progress has reached byte 3; a move to stage 9 also
                    // zeroes both elapsed counters. Below that progress the entry is skipped.
                    if (scriptEntries[pc][3] <= GameScreen.progress) {
                        if ((GameScreen.stageId = scriptEntries[pc][2]) == 9) {
                            GameScreen.elapsedLow = 0L;
                            GameScreen.elapsedHigh = 0L;
                        }
                        BattleData.touchX = MathUtil.packBytes(scriptEntries[pc][4], scriptEntries[pc][5]);
                        BattleData.touchY = MathUtil.packBytes(scriptEntries[pc][6], scriptEntries[pc][7]);
                        BattleData.touchMode = scriptEntries[pc][8];
                        GameScreen.changeScene((byte) 7);
                        running = false;
                        return;
                    }
                    ScriptRunner.advance();
                    continue;
                case 9:
                    // Shows the actor, using byte 2 as its frame when it is not negative, and
                    // waits in waitActorSpawn.
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            if (scriptEntries[pc][2] >= 0) {
                                ResourceLoader.objectSprites[i].setFrame(scriptEntries[pc][2]);
                            }
                            ResourceLoader.objectSprites[i].setActive(true);
                            selectedActor = i;
                            actorSpawnWait = true;
                            running = false;
                            return;
                        }
                    }
                    continue;
                case 10:
                    // Moves one actor: byte 1 is the id, bytes 2..5 the destination, byte 6 the
                    // frame, byte 7 the speed and byte 8 the camera mode.
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            int destX = MathUtil.packBytes(scriptEntries[pc][2], scriptEntries[pc][3]);
                            int destY = MathUtil.packBytes(scriptEntries[pc][4], scriptEntries[pc][5]);
                            if (scriptEntries[pc][6] >= 0) {
                                ResourceLoader.objectSprites[i].setFrame(scriptEntries[pc][6]);
                            }
                            int speed = scriptEntries[pc][7];
                            if (speed <= 0) {
                                ResourceLoader.objectSprites[i].x = (short) destX;
                                ResourceLoader.objectSprites[i].y = (short) destY;
                                if (scriptEntries[pc][8] == 0) {
                                    TileMap.setCamera(destX - 160, destY - 120);
                                }
                                ResourceLoader.objectSprites[i].setActive(true);
                                // objectSlots is re-sorted with sortByY after the position
                                // changes, as case 61 also does.
                                ResourceLoader.objectSlots = MathUtil.sortByY(ResourceLoader.objectSlots);
                                ScriptRunner.advance();
                                return;
                            }
                            // A zero destination coordinate leaves that axis unchanged
                            int speedX = destX != 0 ? ResourceLoader.objectSprites[i].x - destX > 0 ? -speed : speed : 0;
                            if (destY != 0) {
                                if (ResourceLoader.objectSprites[i].y - destY > 0) {
                                    speed = -speed;
                                }
                            } else {
                                speed = 0;
                            }
                            // Example: actor x 50, destination x 30, speed 2 gives stepX -2, and
                            // updateSingleMove reaches 30 on the tenth tick.
                            byte cameraMode = scriptEntries[pc][8];
                            selectedActor = i;
                            stepX = speedX;
                            stepY = speed;
                            targetX = destX;
                            targetY = destY;
                            moveCameraMode = cameraMode;
                            moveOneActive = true;
                            running = false;
                            // The break leaves only the search loop; the continue below then ends
                            // runScript, because running is false.
                            break;
                        }
                    }
                    continue;
                case 11:
                    // Jumps: pc becomes the target built from bytes 1 and 2, and the shared
                    // advance runs the entry after it, so a target of 40 runs entry 41 next.
                    pc = MathUtil.packBytes(scriptEntries[pc][1], scriptEntries[pc][2]);
                    break;
                case 12:
                case 16:
                    // Party walk; type 16 spreads members with offsetsNear and type 12 puts them
                    // all on the target. Only with speed 0, which moveActors finishes at once,
                    // does the shared advance run.
                    ScriptRunner.moveActors(MathUtil.packBytes(scriptEntries[pc][1], scriptEntries[pc][2]),
                            MathUtil.packBytes(scriptEntries[pc][3], scriptEntries[pc][4]), scriptEntries[pc][5],
                            scriptEntries[pc][6], scriptEntries[pc][7], scriptEntries[pc][0] == 16);
                    if (scriptEntries[pc][5] != 0) {
                        running = false;
                        continue;
                    }
                    break;
                case 13:
                    for (int i = 0; i < ResourceLoader.objectCount; i = (byte) (i + 1)) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            // Shows a waited bubble over the actor; waitBubble advances when it
                            // finishes.
                            ScriptRunner.showBubble(ResourceLoader.objectSprites[i], scriptEntries[pc][2], true);
                            running = false;
                            return;
                        }
                    }
                    continue;
                case 15:
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            ResourceLoader.objectSprites[i].setActive(false);
                            ScriptRunner.advance();
                            return;
                        }
                    }
                    continue;
                case 17:
                    // Member operands are stored as -(byte + 1), so byte 0 passes -1 and byte 2
                    // passes -3. Cases 18, 19, 49, 50, 56 and 57 use the same encoding.
                    BattleData.addMember((byte) -(scriptEntries[pc][1] + 1));
                    break;
                case 18:
                    // A byte 2 of 0 passes true as the second argument of removeMember.
                    BattleData.removeMember((byte) -(scriptEntries[pc][1] + 1), scriptEntries[pc][2] == 0);
                    break;
                case 19:
                    // Experience is byte 2 times 100, so 5 grants 500; the script waits for the
                    // dialog.
                    GameScreen.showExpReward((byte) -(scriptEntries[pc][1] + 1), scriptEntries[pc][2] * 100);
                    GameScreen.dialogOpen = true;
                    running = false;
                    continue;
                case 20:
                    // Byte 1 of 1 changes to scene 15, and 2 sets the spawn point from bytes 2 and
                    // 3 and sets scene 19; both stop with pc on this entry. Any other value
                    // becomes battleId and the script goes on.
                    if (scriptEntries[pc][1] == 1) {
                        GameScreen.changeScene((byte) 15);
                        lastSubOp = 0;
                        running = false;
                        return;
                    }
                    if (scriptEntries[pc][1] == 2) {
                        GameScreen.spawnX = scriptEntries[pc][2];
                        GameScreen.spawnY = scriptEntries[pc][3];
                        GameScreen.setScene(19);
                        lastSubOp = 0;
                        running = false;
                        return;
                    }
                    GameScreen.battleId = scriptEntries[pc][1];
                    break;
                case 21:
                    for (int i = 0; i < ResourceLoader.objectCount; i = (byte) (i + 1)) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            // Starts an effect on the actor without waiting for it.
                            ScriptRunner.playEffect(ResourceLoader.objectSprites[i], scriptEntries[pc][2]);
                            ScriptRunner.advance();
                            return;
                        }
                    }
                    continue;
                case 24:
                    // Flag byte 1 is set when byte 2 is 0 and cleared otherwise; case 36 does the
                    // same.
                    if (scriptEntries[pc][2] == 0) {
                        GameScreen.setFlag(scriptEntries[pc][1]);
                    } else {
                        GameScreen.clearFlag(scriptEntries[pc][1]);
                    }
                    ScriptRunner.advance();
                    continue;
                case 25:
                    if (!GameScreen.isFlying) {
                        // Type 25 takes off only when not already flying, and type 26 syncs
                        // positions only when flying; both move on.
                        BattleData.takeOff();
                    }
                    ScriptRunner.advance();
                    continue;
                case 26:
                    if (GameScreen.isFlying) {
                        BattleData.syncPositions();
                    }
                    ScriptRunner.advance();
                    continue;
                case 27:
                // Types 27 and 100 do nothing here; applyStaticEntries reads type-27 entries when
                // the script loads.
                case 100:
                    break;
                case 28:
                    if (scriptEntries[pc][2] == 0) {
                        GameScreen.setOwnedFlag(scriptEntries[pc][1]);
                    } else {
                        GameScreen.clearOwnedFlag(scriptEntries[pc][1]);
                    }
                    ScriptRunner.advance();
                    continue;
                case 29: {
                    // Shows byte 1 consecutive strings starting at the index built from bytes 2
                    // and 3, so 3 lines from 40 use strings 40, 41 and 42.
                    String[] lines = new String[scriptEntries[pc][1]];
                    for (int i = 0; i < scriptEntries[pc][1]; i++) {
                        lines[i] = strings[MathUtil.packBytes(scriptEntries[pc][2], scriptEntries[pc][3]) + i];
                    }
                    GameScreen.showDialogLines(lines);
                    running = false;
                    continue;
                }
                case 30:
                    // When owned flag byte 1 is set, byte 2 entries are skipped: from pc 20 with
                    // offset 3, entry 24 runs next instead of 21.
                    if (!GameScreen.isOwnedFlagClear(scriptEntries[pc][1])) {
                        pc += scriptEntries[pc][2];
                    }
                    ScriptRunner.advance();
                    continue;
                case 31:
                    // Branches on the player's choice. The offset is read from operand
                    // choiceIndex + 1 and added to pc before the shared advance. With pc 50,
                    // choiceIndex 1 and operand 4, entry 55 runs next. Each selectable choice needs
                    // its own operand in the entry.
                    pc += scriptEntries[pc][GameScreen.choiceIndex + 1];
                    break;
                case 32:
                    // Opens menu 3 over scene 10 and stops, with lastSubOp reset to 0.
                    lastSubOp = 0;
                    GameScreen.setScene(10);
                    GameMenuScreen.enterMenu(3);
                    running = false;
                    continue;
                case 35: {
                    // Byte 1 is the shake offset and byte 2 the count, which is doubled; the
                    // current camera x becomes the rest position.
                    byte step = scriptEntries[pc][1];
                    byte count = scriptEntries[pc][2];
                    shaking = true;
                    shakeStep = step;
                    shakeCount = count << 1;
                    camTargetX = TileMap.getCameraX();
                    running = false;
                    continue;
                }
                case 36:
                    if (scriptEntries[pc][2] == 0) {
                        GameScreen.setFlag(scriptEntries[pc][1]);
                    } else {
                        GameScreen.clearFlag(scriptEntries[pc][1]);
                    }
                    ScriptRunner.advance();
                    continue;
                case 38:
                    // Changes to scene 13 and stops with pc on this entry.
                    running = false;
                    GameScreen.changeScene((byte) 13);
                    continue;
                case 39:
                    // Stops without moving pc, so the script stays on this entry until something
                    // else advances it.
                    running = false;
                    continue;
                case 40:
                    // Starts the weather effect with bytes 1..3; case 41 sets its flash frames,
                    // tick and mode.
                    WeatherEffect.init(scriptEntries[pc][1], scriptEntries[pc][2], scriptEntries[pc][3]);
                    break;
                case 41: {
                    byte frames = scriptEntries[pc][1];
                    byte tick = scriptEntries[pc][2];
                    byte mode = scriptEntries[pc][3];
                    WeatherEffect.flashFrames = frames;
                    WeatherEffect.flashTick = tick;
                    WeatherEffect.flashMode = mode;
                    break;
                }
                case 43:
                    // An entry of two bytes or fewer ends overlay mode and clears overlayActors.
                    // Otherwise [2] ids follow from byte 3. An id with no matching sprite leaves
                    // that member at index 0.
                    if (scriptEntries[pc].length <= 2) {
                        UiDraw.overlayMode = false;
                        overlayActors = null;
                        ScriptRunner.advance();
                        return;
                    }
                    if (scriptEntries[pc][1] == 1) {
                        UiDraw.overlayMode = true;
                    }
                    if (scriptEntries[pc][2] == 0) {
                        ScriptRunner.advance();
                        return;
                    }
                    // Every sprite is checked against every listed id, so when two sprites share
                    // an id the later one wins.
                    overlayActors = new int[scriptEntries[pc][2]];
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        for (int j = 0; j < scriptEntries[pc][2]; j++) {
                            if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][j + 3]) {
                                overlayActors[j] = i;
                            }
                        }
                    }
                    break;
                case 44:
                    if (scriptEntries[pc][2] == 1) {
                        // Byte 2 of 1 starts a wave with amplitude byte 1 around the current
                        // camera x. Any other value clears waveOn, so waitWave restores the
                        // camera. The script moves on at once either way.
                        byte amplitude = scriptEntries[pc][1];
                        waving = true;
                        waveAmp = amplitude;
                        waveCount = 0;
                        camTargetX = TileMap.getCameraX();
                        waveOn = true;
                    } else {
                        waveOn = false;
                    }
                    ScriptRunner.advance();
                    continue;
                case 45:
                    // Byte 1 of 1 builds a backdrop from frameImage by byte 2: 0 inverts it, 1
                    // turns it to luminance and 2 to grayscale. Another byte 2 keeps the previous
                    // backdropImage but still turns the backdrop on. Any other byte 1 removes the
                    // backdrop.
                    if (scriptEntries[pc][1] == 1) {
                        switch (scriptEntries[pc][2]) {
                            case 0:
                                GameScreen.backdropImage = ResourceLoader.invert(GameScreen.frameImage);
                                break;
                            case 1:
                                GameScreen.backdropImage = ResourceLoader.toLuminance(GameScreen.frameImage);
                                break;
                            case 2:
                                GameScreen.backdropImage = ResourceLoader.toGrayscale(GameScreen.frameImage);
                                break;
                            default:
                                break;
                        }
                        GameScreen.backdropOn = true;
                    } else {
                        GameScreen.backdropImage = null;
                        GameScreen.backdropOn = false;
                    }
                    ScriptRunner.advance();
                    continue;
                case 49:
                    BattleData.gainLevels((byte) -(scriptEntries[pc][1] + 1), scriptEntries[pc][2]);
                    break;
                case 50:
                    BattleData.swapLeader((byte) -(scriptEntries[pc][1] + 1));
                    break;
                case 51: {
                    // Moves several actors along L-shaped paths. Byte 1 is the count and byte 2
                    // the stride between records. Each record at i * stride + 3 holds the id, x in
                    // +4..5, y in +6..7, two frames in +8 and +9, speed in +10, camera mode in +11
                    // and the first axis in +12, where 1 means x first. A stride below 10 makes
                    // records overlap.
                    movingActors = new int[scriptEntries[pc][1]];
                    moveTargetX = new int[scriptEntries[pc][1]];
                    moveTargetY = new int[scriptEntries[pc][1]];
                    int[] speeds = new int[scriptEntries[pc][1]];
                    moveDx = new int[scriptEntries[pc][1]];
                    moveDy = new int[scriptEntries[pc][1]];
                    moveDone = new boolean[scriptEntries[pc][1]];
                    moveXPhase = new boolean[scriptEntries[pc][1]];
                    moveYPhase = new boolean[scriptEntries[pc][1]];
                    cameraModes = new byte[scriptEntries[pc][1]];
                    endFrameY = new byte[scriptEntries[pc][1]];
                    endFrameX = new byte[scriptEntries[pc][1]];
                    byte stride = scriptEntries[pc][2];
                    for (int i = 0; i < scriptEntries[pc][1]; i++) {
                        for (int actor = 0; actor < ResourceLoader.objectCount; actor++) {
                            if (ResourceLoader.objectSprites[actor].getId() == scriptEntries[pc][i * stride + 3]) {
                                moveTargetX[i] = MathUtil.packBytes(scriptEntries[pc][i * stride + 4], scriptEntries[pc][i * stride + 5]);
                                moveTargetY[i] = MathUtil.packBytes(scriptEntries[pc][i * stride + 6], scriptEntries[pc][i * stride + 7]);
                                // With x first, frame +8 is set now if the actor must move on x,
                                // and +9 is kept for when x arrives; y first swaps the roles of
                                // the two frames.
                                if (scriptEntries[pc][i * stride + 12] == 1) {
                                    moveXPhase[i] = true;
                                    moveYPhase[i] = false;
                                    if (scriptEntries[pc][i * stride + 8] >= 0 && ResourceLoader.objectSprites[actor].x != moveTargetX[i]) {
                                        ResourceLoader.objectSprites[actor].setFrame(scriptEntries[pc][i * stride + 8]);
                                    }
                                    endFrameX[i] = scriptEntries[pc][i * stride + 9];
                                } else {
                                    moveYPhase[i] = true;
                                    moveXPhase[i] = false;
                                    if (scriptEntries[pc][i * stride + 9] >= 0 && ResourceLoader.objectSprites[actor].y != moveTargetY[i]) {
                                        ResourceLoader.objectSprites[actor].setFrame(scriptEntries[pc][i * stride + 9]);
                                    }
                                    endFrameY[i] = scriptEntries[pc][i * stride + 8];
                                }
                                // Step signs come from the current position, so x 80 to 40 at
                                // speed 4 gives moveDx -4.
                                speeds[i] = scriptEntries[pc][i * stride + 10];
                                moveDx[i] = speeds[i];
                                if (ResourceLoader.objectSprites[actor].x - moveTargetX[i] > 0) {
                                    moveDx[i] = -speeds[i];
                                }
                                moveDy[i] = speeds[i];
                                if (ResourceLoader.objectSprites[actor].y - moveTargetY[i] > 0) {
                                    moveDy[i] = -speeds[i];
                                }
                                movingActors[i] = actor;
                                cameraModes[i] = scriptEntries[pc][i * stride + 11];
                                moveDone[i] = false;
                            }
                        }
                    }
                    moveSeqActive = true;
                    running = false;
                    continue;
                }
                case 52:
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            // Shows the actor with frame byte 2; frame 1 also arms waitActorAnim,
                            // which hides the sprite when it finishes. The script moves on either
                            // way.
                            if (scriptEntries[pc][2] >= 0) {
                                ResourceLoader.objectSprites[i].setFrame(scriptEntries[pc][2]);
                            }
                            ResourceLoader.objectSprites[i].setActive(true);
                            if (scriptEntries[pc][2] == 1) {
                                selectedActor = i;
                                actorAnimWait = true;
                            }
                            ScriptRunner.advance();
                            return;
                        }
                    }
                    continue;
                case 54:
                    // Byte 1 of 1 shows the popup for target byte 2; any other value hides it and
                    // resets its tick.
                    if (scriptEntries[pc][1] == 1) {
                        UiDraw.popupActive = true;
                        UiDraw.popupTarget = scriptEntries[pc][2];
                    } else {
                        UiDraw.popupActive = false;
                        UiDraw.popupTick = 0;
                        UiDraw.popupTarget = scriptEntries[pc][2];
                    }
                    ScriptRunner.advance();
                    continue;
                case 56:
                    // equipSpecial and removeSpecial take the same member encoding as case 17.
                    BattleData.equipSpecial((byte) -(scriptEntries[pc][1] + 1));
                    break;
                case 57:
                    BattleData.removeSpecial((byte) -(scriptEntries[pc][1] + 1));
                    break;
                case 58: {
                    // Group animation: byte 1 actors with stride byte 2, each record holding the
                    // id at +3 and a frame at +4 that is skipped when negative. waitGroupAnim
                    // advances when all finish.
                    groupActors = new byte[scriptEntries[pc][1]];
                    groupBubbleFrames = new byte[scriptEntries[pc][1]];
                    groupDone = new boolean[scriptEntries[pc][1]];
                    byte stride = scriptEntries[pc][2];
                    for (int i = 0; i < scriptEntries[pc][1]; i++) {
                        for (int actor = 0; actor < ResourceLoader.objectCount; actor++) {
                            if (ResourceLoader.objectSprites[actor].getId() == scriptEntries[pc][i * stride + 3]) {
                                groupActors[i] = (byte) actor;
                                if (scriptEntries[pc][i * stride + 4] >= 0) {
                                    ResourceLoader.objectSprites[actor].setFrame(scriptEntries[pc][i * stride + 4]);
                                }
                                ResourceLoader.objectSprites[actor].setActive(true);
                            }
                            groupDone[i] = false;
                        }
                    }
                    groupWait = true;
                    running = false;
                    continue;
                }
                case 59:
                    // Group bubbles: same record layout as case 58, but +4 is the bubble frame;
                    // showGroupBubbles places them and waitGroupBubbles advances.
                    groupActors = new byte[scriptEntries[pc][1]];
                    groupBubbleFrames = new byte[scriptEntries[pc][1]];
                    groupDone = new boolean[scriptEntries[pc][1]];
                    for (int i = 0; i < scriptEntries[pc][1]; i++) {
                        for (int actor = 0; actor < ResourceLoader.objectCount; actor = (byte) (actor + 1)) {
                            if (ResourceLoader.objectSprites[actor].getId() == scriptEntries[pc][scriptEntries[pc][2] * i + 3]) {
                                groupActors[i] = (byte) actor;
                                groupBubbleFrames[i] = scriptEntries[pc][scriptEntries[pc][2] * i + 4];
                            }
                        }
                        groupDone[i] = false;
                    }
                    ScriptRunner.showGroupBubbles();
                    running = false;
                    continue;
                case 60:
                    for (int i = 0; i < ResourceLoader.objectCount; i++) {
                        // Makes byte 2 active copies of the actor in sceneSprites, then waits on
                        // the original through waitActorSpawn.
                        if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][1]) {
                            sceneSprites = new Sprite[scriptEntries[pc][2]];
                            for (int j = 0; j < scriptEntries[pc][2]; j++) {
                                sceneSprites[j] = Sprite.copyOf(ResourceLoader.objectSprites[i]);
                                sceneSprites[j].setActive(true);
                            }
                            selectedActor = i;
                            actorSpawnWait = true;
                            running = false;
                            return;
                        }
                    }
                    continue;
                case 61: {
                    // Copy position and frame of the first listed actor to the others
                    byte frame = 0;
                    short sourceY = 0;
                    short sourceX = 0;
                    // Ids run from byte 1 to the end; index 0 is the source, and each later id
                    // receives its position, frame and visibility.
                    for (int j = 0; j < scriptEntries[pc].length - 1; j++) {
                        for (int i = 0; i < ResourceLoader.objectCount; i++) {
                            if (j == 0) {
                                if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][j + 1]) {
                                    sourceX = ResourceLoader.objectSprites[i].x;
                                    sourceY = ResourceLoader.objectSprites[i].y;
                                    frame = ResourceLoader.objectSprites[i].frame;
                                }
                            } else if (ResourceLoader.objectSprites[i].getId() == scriptEntries[pc][j + 1]) {
                                ResourceLoader.objectSprites[i].x = sourceX;
                                ResourceLoader.objectSprites[i].y = sourceY;
                                ResourceLoader.objectSprites[i].setFrame(frame);
                                ResourceLoader.objectSprites[i].setActive(true);
                            }
                        }
                    }
                    ResourceLoader.objectSlots = MathUtil.sortByY(ResourceLoader.objectSlots);
                    break;
                }
                case 62:
                    // Plays bonus animation byte 1 and waits in waitBonusAnim.
                    ResourceLoader.bonusSprite.startAnim(scriptEntries[pc][1]);
                    bonusAnimWait = true;
                    running = false;
                    continue;
                case 63:
                    BattleData.gainTreasure(scriptEntries[pc][1]);
                    break;
                case 64:
                    // Saves the stats and the current slot, then moves on.
                    GameScreen.saveStats();
                    GameScreen.saveCurrentSlot();
                    break;
                case 65:
                    // Reloads the stage: stageReady, pendingReload and battleId -100 are set
                    // before scene 7, and pc still moves past this entry.
                    GameScreen.stageReady = false;
                    GameScreen.pendingReload = true;
                    GameScreen.battleId = -100;
                    GameScreen.changeScene((byte) 7);
                    break;
                case 98:
                    // Plain skip, the same as a break to the shared advance.
                    ScriptRunner.advance();
                    continue;
                case 99:
                    // A false condition stops with pc on this entry; a true one skips the
                    // following entry through skipAhead, so at pc 30 entry 32 runs next.
                    if (!GameScreen.checkCondition(scriptEntries[pc][1])) {
                        running = false;
                        continue;
                    }
                    ScriptRunner.skipAhead();
                    continue;
                default:
                    break;
            }
            // Shared step for every case that breaks out of the switch; after the jumps of cases
            // 11, 30 and 31 it adds one more.
            ScriptRunner.advance();
        }
    }

    /**
     * Drops the stage tables, so loadChapterScript must run before any entry point uses them
     * again. The name tables and questCount are kept.
     */
    public static void resetScript() {
        pc = -1;
        stringCount = 0;
        strings = null;
        entryCount = 0;
        scriptEntries = null;
    }

    /**
     * The shared name tables are read only while speakerNames is null. questCount is half the quest
     * text count, so 40 texts give 20. The stage script name is "e" plus stageId, so stage 7 loads
     * /s/e7.hy.
     */
    public static void loadChapterScript() {
        if (speakerNames == null) {
            try {
                InputStream inputStream = MIDPHelper.v("/s/n.hy");
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                // The file holds three tables, each an unsigned count byte followed by that many
                // UTF strings, so each table holds at most 255 strings.
                int labelCount = dataInputStream.readUnsignedByte();
                speakerNames = new String[labelCount];
                for (int i = 0; i < labelCount; ++i) {
                    speakerNames[i] = dataInputStream.readUTF();
                }
                int nameCount = dataInputStream.readUnsignedByte();
                questCount = nameCount >> 1;
                questTexts = new String[nameCount];
                for (int i = 0; i < nameCount; ++i) {
                    questTexts[i] = dataInputStream.readUTF();
                }
                int tagCount = dataInputStream.readUnsignedByte();
                tags = new String[tagCount];
                for (int i = 0; i < tagCount; ++i) {
                    tags[i] = dataInputStream.readUTF();
                }
                dataInputStream.close();
                System.gc();
            } catch (IOException e) {
            }
        }
        loadScript(new StringBuffer("e").append(GameScreen.stageId).toString());
        // Static entries are applied once the script is loaded, so actors start where progress and
        // flags place them before any event runs.
        ScriptRunner.applyStaticEntries();
    }

    /**
     * Type-27 entries apply while byte 1 <= progress < questCount; type-37 entries apply when
     * their flag is set. Entries apply in file order, so a later entry for the same actor wins.
     */
    private static void applyStaticEntries() {
        for (int i = 0; i < entryCount; i++) {
            if (scriptEntries[i][0] == 27) {
                if (scriptEntries[i][1] <= GameScreen.progress && GameScreen.progress < questCount) {
                    ScriptRunner.applyActorState(i);
                }
            } else if (scriptEntries[i][0] == 37 && GameScreen.isFlagSet(scriptEntries[i][1])) {
                ScriptRunner.applyActorState(i);
            }
        }
    }

    /**
     * Needs groupActors and groupBubbleFrames from case 59. Each bubble is a Sprite.copyOf of
     * bubbleSprite placed on its actor.
     */
    private static void showGroupBubbles() {
        groupBubbles = new Sprite[groupActors.length];
        for (int i = 0; i < groupActors.length; i++) {
            ScriptRunner.groupBubbles[i] = Sprite.copyOf(ResourceLoader.bubbleSprite);
            ScriptRunner.groupBubbles[i].setPosition(ResourceLoader.objectSprites[groupActors[i]].x - 10, ResourceLoader.objectSprites[groupActors[i]].y - 45, groupBubbleFrames[i]);
            ScriptRunner.groupBubbles[i].setActive(true);
        }
        ScriptRunner.groupBubblesActive = true;
    }

    /**
     * Hides each bubble as it finishes and marks it in groupDone. When all are marked it advances
     * and drops groupActors, groupBubbleFrames and groupBubbles; groupDone stays until the next
     * group entry replaces it.
     */
    public static boolean waitGroupBubbles() {
        boolean bl;
        if (groupBubblesActive) {
            for (int i = 0; i < groupActors.length; i++) {
                if (groupBubbles[i].isDone(1)) {
                    ScriptRunner.groupBubbles[i].setActive(false);
                    groupDone[i] = true;
                }
            }
            boolean flag;
            int i = 0;
            do {
                if (i >= groupActors.length) {
                    flag = true;
                    break;
                }
                if (!groupDone[i]) {
                    flag = false;
                    break;
                }
                ++i;
            } while (true);
            if (flag) {
                ScriptRunner.advance();
                groupBubblesActive = false;
                groupActors = null;
                groupBubbleFrames = null;
                groupBubbles = null;
            }
        }
        bl = groupBubblesActive;
        return bl;
    }

    /**
     * Returns bubbleWait, not bubbleActive, so a bubble shown without waiting does not hold the
     * caller. A waited bubble is hidden and the script advances once it finishes.
     */
    public static boolean waitBubble() {
        boolean bl;
        if (bubbleActive && bubbleWait && ResourceLoader.bubbleSprite.isDone(1)) {
            ResourceLoader.bubbleSprite.setActive(false);
            ScriptRunner.advance();
            bubbleActive = false;
            bubbleWait = false;
        }
        bl = bubbleWait;
        return bl;
    }

    /**
     * Hides the bubble and clears both flags without advancing, so pc stays on the bubble entry.
     */
    public static void cancelBubble() {
        if (bubbleActive) {
            ResourceLoader.bubbleSprite.setActive(false);
            bubbleActive = false;
            bubbleWait = false;
        }
    }

    /**
     * Hides the effect sprite once it finishes and returns whether it is still playing; it never
     * advances.
     */
    public static boolean waitEffect() {
        boolean bl;
        if (effectActive && ResourceLoader.effectSprite.isDone(1)) {
            ResourceLoader.effectSprite.setActive(false);
            effectActive = false;
        }
        bl = effectActive;
        return bl;
    }

    /**
     * Moves each case-51 actor along an L-shaped path: one axis first, then the other once the
     * first arrives, setting the first axis's end frame at that point. Example: from 10, 10 to 20,
     * 30 at speed 5 with x first: x goes to 15, then snaps to 20 while y starts at 15 in the same
     * tick, and y reaches 30 on the fifth tick. It advances and releases the arrays when all have
     * arrived.
     */
    public static boolean updateMoveSequence() {
        boolean bl;
        if (moveSeqActive) {
            for (int i = 0; i < movingActors.length; i++) {
                if (!moveDone[i]) {
                    if (moveXPhase[i]) {
                        if (Math.abs(ResourceLoader.objectSprites[movingActors[i]].x - moveTargetX[i]) <= Math.abs(moveDx[i])) {
                            ResourceLoader.objectSprites[movingActors[i]].x = (short) moveTargetX[i];
                        } else {
                            ResourceLoader.objectSprites[movingActors[i]].shiftX(moveDx[i]);
                        }
                        if (ResourceLoader.objectSprites[movingActors[i]].x == moveTargetX[i] && ResourceLoader.objectSprites[movingActors[i]].y != moveTargetY[i]) {
                            ResourceLoader.objectSprites[movingActors[i]].setFrame(endFrameX[i]);
                            moveYPhase[i] = true;
                        }
                    }
                    if (moveYPhase[i]) {
                        if (Math.abs(ResourceLoader.objectSprites[movingActors[i]].y - moveTargetY[i]) <= Math.abs(moveDy[i])) {
                            ResourceLoader.objectSprites[movingActors[i]].y = (short) moveTargetY[i];
                        } else {
                            ResourceLoader.objectSprites[movingActors[i]].shiftY(moveDy[i]);
                        }
                        if (ResourceLoader.objectSprites[movingActors[i]].y == moveTargetY[i] && ResourceLoader.objectSprites[movingActors[i]].x != moveTargetX[i]) {
                            ResourceLoader.objectSprites[movingActors[i]].setFrame(endFrameY[i]);
                            moveXPhase[i] = true;
                        }
                    }
                    // Camera mode 0 makes the camera follow this actor; when several actors have
                    // mode 0, the last one in the list sets the camera each tick.
                    if (cameraModes[i] == 0) {
                        TileMap.setCamera(ResourceLoader.objectSprites[movingActors[i]].x - 160, ResourceLoader.objectSprites[movingActors[i]].y - 120);
                    }
                    if (ResourceLoader.objectSprites[movingActors[i]].x == moveTargetX[i] && ResourceLoader.objectSprites[movingActors[i]].y == moveTargetY[i]) {
                        moveDone[i] = true;
                    }
                }
            }
            boolean flag;
            int i = 0;
            do {
                if (i >= movingActors.length) {
                    flag = true;
                    break;
                }
                if (!moveDone[i]) {
                    flag = false;
                    break;
                }
                ++i;
            } while (true);
            if (flag) {
                ScriptRunner.advance();
                moveSeqActive = false;
                movingActors = null;
                moveDx = null;
                moveDy = null;
                moveTargetX = null;
                moveTargetY = null;
                moveDone = null;
                moveXPhase = null;
                moveYPhase = null;
                cameraModes = null;
                endFrameY = null;
                endFrameX = null;
            }
        }
        bl = moveSeqActive;
        return bl;
    }

    /**
     * Steps the case-10 actor each tick, snapping each axis when within one step, and advances
     * once both coordinates match. For example, x 50 to 30 with stepX -2 reaches 32 after nine
     * ticks and snaps to 30 on the tenth.
     */
    public static boolean updateSingleMove() {
        boolean bl;
        if (moveOneActive) {
            if (Math.abs(ResourceLoader.objectSprites[selectedActor].x - targetX) <= Math.abs(stepX)) {
                ResourceLoader.objectSprites[selectedActor].x = (short) targetX;
            } else {
                ResourceLoader.objectSprites[selectedActor].shiftX(stepX);
            }
            if (Math.abs(ResourceLoader.objectSprites[selectedActor].y - targetY) <= Math.abs(stepY)) {
                ResourceLoader.objectSprites[selectedActor].y = (short) targetY;
            } else {
                ResourceLoader.objectSprites[selectedActor].shiftY(stepY);
            }
            if (moveCameraMode == 0) {
                TileMap.setCamera(ResourceLoader.objectSprites[selectedActor].x - 160, ResourceLoader.objectSprites[selectedActor].y - 120);
            }
            if (ResourceLoader.objectSprites[selectedActor].x == targetX && ResourceLoader.objectSprites[selectedActor].y == targetY) {
                ScriptRunner.advance();
                moveOneActive = false;
            }
            // A zero target on one axis means only the other axis has to arrive
            if (targetX == 0 && ResourceLoader.objectSprites[selectedActor].y == targetY) {
                ScriptRunner.advance();
                moveOneActive = false;
            }
            if (ResourceLoader.objectSprites[selectedActor].x == targetX && targetY == 0) {
                ScriptRunner.advance();
                moveOneActive = false;
            }
        }
        bl = moveOneActive;
        return bl;
    }
}
