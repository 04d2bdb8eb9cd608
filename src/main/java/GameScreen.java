/*
 * Drives the whole game from one canvas. run ticks and repaints about every 50 ms; tick dispatches
 * on sceneId to each scene's input and logic, and paint draws the same scene into an off-screen
 * 320x240 frame that is then copied to the screen in one draw. Key events set bits that scene code
 * consumes one press at a time. Static state is shared with the battle, menu, script and loader
 * code: story flags, the quest index, purchase unlocks, the open dialog and the save slots. Saving
 * writes one record per slot, led by a ten-int summary that the slot list reads on its own.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import billing.Billing;

/**
 * The canvas, the game loop and the scenes: 0 title, 2 save slots, 3 text pages, 4 purchase prompt,
 * 7 load, 8 battle, 9 script, 10 walking, 11 menu, 13 leave, 14 battle over, 15 shop, 18 travel
 * map, 19 warp. Key bits: n for digit n, 10 '*', 11 '#', 12-15 left, right, up, down, 16 fire, 17
 * left soft key, 18 right soft key.
 */
public class GameScreen extends Canvas implements Runnable {
    public static int sceneId = 0;
    /**
     * Counts frames modulo 16; paintTitle uses it to cycle its animation.
     */
    public static int frameIndex = 0;
    public static BattleScreen battleScreen;
    public static byte stageId = 0;
    public static byte progress = 0;
    public static byte eventId;
    public static int questIndex = 0;
    public static int choiceIndex = 0;
    public static byte spawnX;
    public static byte spawnY;
    public static byte battleId = -100;
    public static boolean stageReady = false;
    public static boolean pendingReload = false;
    public static int sceneMode = 0;
    public static long elapsedLow;
    public static long elapsedHigh;
    public static boolean startNew;
    public static boolean continueGame;
    public static boolean pendingUnlockA;
    public static boolean pendingUnlockB;
    public static boolean pendingUnlockC;
    public static int score = 0;
    public static int saveSlot = 0;
    /**
     * The ten summary ints of each save slot, or all -1 when the slot can't be read. Index 0 is
     * hero 0's level and index 9 the stage, as the slot list shows.
     */
    public static int[][] slotInfo = new int[2][10];
    public static boolean dialogOpen;
    public static String[] helpTextLines;
    public static int messagePageCount;
    public static boolean isFlying;
    public static boolean scriptedBattle;
    public static boolean encounterBattle;
    public static boolean hazardMode;
    public static boolean itemMode;
    public static boolean battleItemMode;
    public static boolean shopOpen;
    public static Image frameImage;
    public static Image backdropImage;
    public static boolean backdropOn;
    public static Image sideImage;
    private static final String[] SLOT_NAMES = {"ws_l1", "ws_l2"};
    private static final String[] TITLE_ITEMS = {"新游戏", "继续游戏", "帮助", "关于", "退出"};
    private static Graphics frameGraphics;
    /**
     * Presses not yet consumed. heldKeys follows the keys currently down. Both use the bits from
     * keyBit.
     */
    static int pressedKeys;
    private static int heldKeys;
    /**
     * Ticks since the last setScene; the first tick of a scene sees 1.
     */
    private static int sceneTick;
    private static int titleIndex;
    private static boolean newGame;
    static String[] pageLines;
    static int pageTop;
    /**
     * Story flags, indexed by the unsigned value of a byte id; ownedFlags works the same way.
     */
    private static boolean[] flags = new boolean[256];
    private static boolean[] ownedFlags = new boolean[256];
    /**
     * One bit per purchased item id.
     */
    private static int unlocks;
    static boolean encounters = true;
    /**
     * Object slot met during the last step, or -1. Each new step clears it before collision can
     * set it again.
     */
    private static int hitSlot = -1;
    /**
     * Bytes from the latest saveStats; saveRecord writes them.
     */
    private static byte[] saveData;
    private static String dialogTitle;
    static String[] dialogLines;
    private static short[] dialogGlyphs;
    private static int dialogTop;
    private static boolean dialogChoice;
    private static int dialogStyle;
    private static int purchaseItem;
    /**
     * Scene that closing the purchase prompt returns to.
     */
    private static int purchaseBack;
    private static int purchaseMenuState;
    private static String purchaseText;
    private static boolean purchaseDone;
    /**
     * Item of a purchase check raised by the script, or -1 when none is waiting.
     */
    private static int pendingCondition = -1;

    /**
     * Tables and images load first. Both slot summaries are read so the slot list can show them
     * before any save.
     */
    public GameScreen() {
        ResourceLoader.loadTables();
        ResourceLoader.loadImages();
        sideImage = ResourceLoader.loadPackedImage("/u/s");
        frameImage = Image.createImage(320, 240);
        frameGraphics = frameImage.getGraphics();
        for (int i = 0; i < 2; i++) {
            readSlotInfo(i);
        }
        titleIndex = 0;
        setScene(0);
    }

    public void run() {
        // Runs while this canvas is still the MIDlet's current one. A 12-ms tick sleeps 38 ms and
        // a 70-ms tick sleeps the 1-ms floor, so the pace is at most about 20 frames a second.
        while (Midlet.gameScreen == this) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Precedence makes this (frameIndex + 1) & 15, wrapping 15 to 0.
            frameIndex = frameIndex + 1 & 15;
            sleepMillis((int) Math.max(1, 50 - (System.currentTimeMillis() - start)));
        }
    }

    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Input -----------------------------------------------------------------------------------

    static int keyBit(int keyCode) {
        // Maps MIDP key codes to the bits in the class comment: '*' (42), '#' (35), the codes
        // -1..-7, and digits by code - 48, so '7' (55) gives 1 << 7. Any other code gives 0, which
        // sets and clears nothing.
        switch (keyCode) {
            case 42:
                return 1 << 10;
            case 35:
                return 1 << 11;
            case -3:
                return 1 << 12;
            case -4:
                return 1 << 13;
            case -1:
                return 1 << 14;
            case -2:
                return 1 << 15;
            case -5:
                return 1 << 16;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            default:
                return keyCode >= 48 && keyCode <= 57 ? 1 << keyCode - 48 : 0;
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyBit(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyBit(keyCode), false);
    }

    /**
     * A release clears only heldKeys, so a press released before the next tick still waits in
     * pressedKeys. The lock is shared with consumeKey, takeKeys and clearKeys, so a press can't be
     * lost between their read and their write.
     */
    private static synchronized void setKey(int bit, boolean down) {
        if (down) {
            pressedKeys |= bit;
            heldKeys |= bit;
        } else {
            heldKeys &= ~bit;
        }
    }

    protected void hideNotify() {
        ResourceLoader.pauseMusic();
    }

    protected void showNotify() {
        if (stageReady) {
            ResourceLoader.playMusic(ResourceLoader.musicTrack);
        }
    }

    // True for a press of a key in mask not yet consumed; the press is consumed.
    public static synchronized boolean consumeKey(int mask) {
        // A mask with several bits succeeds on any one of them and clears them all. For example,
        // 196640 covers fire, 5 and the left soft key.
        if ((pressedKeys & mask) == 0) {
            return false;
        }
        pressedKeys &= ~mask;
        return true;
    }

    /**
     * Like consumeKey, but returns the bits taken, for callers that need to know which key came.
     */
    private static synchronized int takeKeys(int mask) {
        int keys = pressedKeys & mask;
        pressedKeys &= ~mask;
        return keys;
    }

    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static synchronized void clearKeys() {
        pressedKeys = 0;
    }

    // Scenes ----------------------------------------------------------------------------------

    public static void setScene(int scene) {
        // Resetting sceneTick lets scenes tell their first tick. shopOpen is true only while scene
        // 11 is current.
        sceneId = scene;
        sceneTick = 0;
        shopOpen = scene == 11;
    }

    // A requested change also drops the presses that led to it.
    public static void changeScene(byte scene) {
        clearKeys();
        setScene(scene);
    }

    private static void tick() {
        // Incremented before dispatch, so a scene's first tick sees 1.
        sceneTick++;
        switch (sceneId) {
            case 0:
                tickTitle();
                break;
            case 2:
                tickSlots();
                break;
            case 3:
                // Nine lines a page: with 20 lines pageTop goes 0, 9, 18 and stops there, since 18
                // + 9 is not below 20. The up press is consumed even on the first page, because
                // consumeKey runs before the bound test.
                if (consumeKey(16388) && pageTop > 0) {
                    pageTop -= 9;
                } else if (consumeKey(33024) && pageTop + 9 < pageLines.length) {
                    pageTop += 9;
                } else if (consumeKey(458784)) {
                    setScene(0);
                }
                break;
            case 4:
                tickPurchase();
                break;
            case 7:
                // An encounter waits for its effect to finish before the battle is built.
                if (encounterBattle && ScriptRunner.waitEffect()) {
                    break;
                }
                if (scriptedBattle || encounterBattle) {
                    battleScreen = new BattleScreen();
                    setScene(8);
                } else if (sceneTick > 1) {
                    loadStage();
                }
                break;
            case 8:
                // Battle input waits while a banner is up, such as the win, wipe or escape title.
                if (!UiDraw.bannerActive) {
                    battleScreen.update();
                }
                break;
            case 9:
                tickScript();
                break;
            case 10:
                tickWalk();
                break;
            case 11:
                if (!UiDraw.bannerActive) {
                    GameMenuScreen.handleInput();
                }
                break;
            case 13:
                leaveGame();
                break;
            case 14:
                // Disposes of the battle, restores map music, and returns to the script after a
                // scripted battle or to walking otherwise. scriptedBattle is read before it is
                // cleared.
                battleScreen.release();
                battleScreen = null;
                encounterBattle = false;
                ResourceLoader.pauseMusic();
                ResourceLoader.playMusic((byte) 2);
                setScene(scriptedBattle ? 9 : 10);
                scriptedBattle = false;
                break;
            case 15:
                setScene(10);
                // Opens menu 4 on top of walking.
                GameMenuScreen.enterMenu(4);
                break;
            case 18:
                // The travel cursor stays within 0..travelChoiceCount - 1 and does not wrap.
                if (consumeKey(4112) && ScriptRunner.travelCursor > 0) {
                    ScriptRunner.travelCursor--;
                } else if (consumeKey(8256) && ScriptRunner.travelCursor < ScriptRunner.travelChoiceCount - 1) {
                    ScriptRunner.travelCursor++;
                } else if (consumeKey(196640)) {
                    ScriptRunner.enterStage(UiDraw.destinationOrder[ScriptRunner.travelCursor]);
                }
                break;
            case 19:
                // Spawn tiles become pixel centres: tile 3 gives 3 * 16 + 8 = 56.
                BattleData.touchX = (spawnX << 4) + 8;
                BattleData.touchY = (spawnY << 4) + 8;
                BattleData.touchMode = leader().direction;
                BattleData.respawnParty(true);
                setScene(10);
                break;
            default:
                break;
        }
    }

    private static void tickTitle() {
        if (UiDraw.bannerActive) {
            return;
        }
        // Up, 2, left or 4 move back with wrap-around: from 0, (0 + 5 - 1) % 5 = 4, the last item.
        if (consumeKey(16388 | 4112)) {
            titleIndex = (titleIndex + TITLE_ITEMS.length - 1) % TITLE_ITEMS.length;
        } else if (consumeKey(33024 | 8256)) {
            titleIndex = (titleIndex + 1) % TITLE_ITEMS.length;
        } else if (consumeKey(196640)) {
            switch (titleIndex) {
                case 0:
                case 1:
                    // New game and continue both go through the slot list; newGame decides what
                    // confirm does there.
                    newGame = titleIndex == 0;
                    saveSlot = 0;
                    setScene(2);
                    break;
                case 2:
                case 3:
                    pageLines = GameText.splitText(titleIndex == 2 ? GameText.introText : GameText.creditsText, 280);
                    pageTop = 0;
                    setScene(3);
                    break;
                default:
                    Midlet.instance.destroyApp();
                    break;
            }
        }
    }

    private static void tickSlots() {
        if (UiDraw.bannerActive) {
            return;
        }
        if (consumeKey(16388 | 33024)) {
            // Up or down toggles between the two slots.
            saveSlot ^= 1;
        } else if (consumeKey(262144)) {
            setScene(0);
        } else if (consumeKey(196640)) {
            if (newGame) {
                startGame();
            } else if (slotInfo[saveSlot][9] == -1 || !loadRecord(SLOT_NAMES[saveSlot])) {
                UiDraw.showTitle("没有存档", 16711680);
            } else {
                setScene(7);
            }
        }
    }

    private static void startGame() {
        // Stats are rebuilt before loadData, and startNew is true only for the duration of that
        // call.
        BattleData.initStats();
        BattleData.loadHeroStats("h");
        startNew = true;
        continueGame = false;
        BattleData.loadData();
        startNew = false;
        progress = 0;
        questIndex = 0;
        stageId = 0;
        isFlying = false;
        scriptedBattle = false;
        encounterBattle = false;
        encounters = true;
        flags = new boolean[256];
        ownedFlags = new boolean[256];
        // touchX -1 makes loadStage place the party where the stage puts its first hero.
        BattleData.touchX = -1;
        setScene(7);
    }

    // Scene 7: the order follows what each step reads from the one before.
    private static void loadStage() {
        ScriptRunner.resetWaits();
        // Objects are unloaded only if a stage was already loaded.
        if (stageReady) {
            ResourceLoader.unloadObjects();
        }
        // Keeps the player's position, taken from the flying sprite when flying, as the respawn
        // point.
        if (pendingReload) {
            Sprite s = isFlying ? ResourceLoader.overlaySprite : leader();
            BattleData.touchX = s.x;
            BattleData.touchY = s.y;
            BattleData.touchMode = s.direction;
            pendingReload = false;
        }
        ResourceLoader.loadStageInfo();
        ResourceLoader.resetLevel();
        ResourceLoader.loadObjects();
        // The overlay sprite is created once and starts hidden.
        if (ResourceLoader.overlaySprite == null) {
            ResourceLoader.overlaySprite = ResourceLoader.loadSprite(5);
            ResourceLoader.overlaySprite.setActive(false);
        }
        // A new game starts where the stage places its first hero.
        if (BattleData.touchX < 0) {
            BattleData.touchX = ResourceLoader.objectSprites[0].x;
            BattleData.touchY = ResourceLoader.objectSprites[0].y;
            BattleData.touchMode = ResourceLoader.objectSprites[0].direction;
        }
        ResourceLoader.refreshScreen();
        BattleData.respawnParty(true);
        ScriptRunner.unlockDestinations();
        ScriptRunner.spawnIcons();
        ResourceLoader.pauseMusic();
        ResourceLoader.playMusic((byte) 2);
        stageReady = true;
        // The script resumes last, after the stage, party and icons exist.
        ScriptRunner.resumeScript(false);
    }

    private static void leaveGame() {
        // Stops scripts, music and overlays, drops the level and any dialog, then returns to the
        // title.
        ScriptRunner.resetWaits();
        ScriptRunner.stopRunning();
        ScriptRunner.cancelBubble();
        ResourceLoader.pauseMusic();
        ResourceLoader.unloadLevel();
        stageReady = false;
        isFlying = false;
        UiDraw.overlayMode = false;
        UiDraw.popupActive = false;
        WeatherEffect.init(0, 0, 0);
        backdropOn = false;
        closeDialog();
        setScene(0);
    }

    private static Sprite leader() {
        // The map sprite of the hero in formation slot 0.
        return ResourceLoader.objectSprites[BattleData.formation[0]];
    }

    // A wave, a balloon or an effect may outlast its event, so these also run on the map.
    private static void pollEffects() {
        ScriptRunner.waitWave();
        ScriptRunner.waitBubble();
        ScriptRunner.waitEffect();
    }

    private static void tickScript() {
        // While a dialog is open or a banner shows, the script waits. Otherwise every pending wait
        // is polled before runScript, and a purchase check raised during the run opens its prompt
        // afterwards, returning to this scene.
        if (tickDialog() || UiDraw.bannerActive) {
            return;
        }
        pollEffects();
        ScriptRunner.waitActorAnim();
        ScriptRunner.waitActorSpawn();
        ScriptRunner.waitBonusAnim();
        ScriptRunner.waitGroupAnim();
        ScriptRunner.waitFollow();
        ScriptRunner.waitCamera();
        ScriptRunner.waitShake();
        ScriptRunner.waitTimer();
        ScriptRunner.waitGroupBubbles();
        ScriptRunner.updateMoveSequence();
        ScriptRunner.updateSingleMove();
        ScriptRunner.runScript();
        if (pendingCondition >= 0) {
            openScreen(pendingCondition, true);
        }
    }

    private static void tickWalk() {
        pollEffects();
        if (UiDraw.bannerActive || UiDraw.messageActive) {
            return;
        }
        Sprite p = isFlying ? ResourceLoader.overlaySprite : leader();
        // Held keys plus any press taken since the last tick, so a tap released between ticks
        // still moves one step.
        int keys = heldKeys | takeKeys(16388 | 33024 | 4112 | 8256);
        // Only one direction moves at a time, in priority up, down, left, right. Directions 0-3
        // also pick frames: walk frame dir + 4 and idle frame dir.
        byte dir = (keys & 16388) != 0 ? 0 : (keys & 33024) != 0 ? 1 : (keys & 4112) != 0 ? 2 : (keys & 8256) != 0 ? 3 : (byte) -1;
        if (dir >= 0) {
            hitSlot = -1;
            if (p.frame != dir + 4) {
                p.setFrame((byte) (dir + 4));
                if (isFlying) {
                    BattleData.seatLeader(dir, true);
                }
            }
            // Moves 4 px per tick unless snapIfBlocked reports a block.
            if (!SpriteCollision.snapIfBlocked(p, 4)) {
                p.shiftX(dir == 2 ? -4 : dir == 3 ? 4 : 0);
                p.shiftY(dir == 0 ? -4 : dir == 1 ? 4 : 0);
            }
            if (isFlying) {
                BattleData.seatLeader(dir, false);
            } else {
                BattleData.shiftTrails();
            }
        } else if (p.frame >= 4 && p.frame < 8) {
            p.setFrame(p.direction);
            if (isFlying) {
                BattleData.seatLeader(p.direction, true);
            }
        }
        // Stops here if anything above has left scene 10.
        if (sceneId != 10) {
            return;
        }
        // The encounter setting decides which collision pass runs.
        if (encounters) {
            SpriteCollision.updateSprites(p);
        } else {
            SpriteCollision.checkOverlaps(p);
        }
        // Collision may also change the scene, so the check repeats.
        if (sceneId != 10) {
            return;
        }
        // The camera follows the player, and objects are sorted by y for drawing.
        TileMap.followTarget(p);
        MathUtil.sortVisibleByY(ResourceLoader.objectSlots);
        // The object met by the last step stays the target until the next step, while it still answers.
        Sprite target = hitSlot < 0 ? null : ResourceLoader.objectSprites[hitSlot];
        if (target != null && SpriteCollision.getHitType(p, target) == -1) {
            target = null;
        }
        // Stepping into a damaging object starts its event at once. Otherwise the keys below are
        // tried in order, and only the first pressed one acts this tick.
        if (dir >= 0 && target != null && target.damaging) {
            startTalk(target);
        } else if (consumeKey(131072)) {
            GameMenuScreen.enterMenu(0);
        } else if (consumeKey(196640)) {
            if (isFlying) {
                BattleData.land();
            } else if (target != null) {
                startTalk(target);
            }
        } else if (consumeKey(262144)) {
            GameMenuScreen.enterMenu(5);
        } else if (consumeKey(1)) {
            if (ScriptRunner.questTexts != null && questIndex < ScriptRunner.questCount) {
                UiDraw.showMessage(ScriptRunner.questTexts[questIndex << 1], ScriptRunner.questTexts[(questIndex << 1) + 1], 0);
            }
        } else if (consumeKey(512)) {
            encounters = !encounters;
            UiDraw.showTitle(encounters ? "遇敌：开" : "遇敌：关", 3085102);
        } else if (consumeKey(1024)) {
            if (UiDraw.saveLocked) {
                UiDraw.showTitle("不能存档", 3085102);
            } else {
                saveStats();
                UiDraw.showTitle(saveRecord(SLOT_NAMES[saveSlot]) ? "保存成功" : "保存失败", 3085102);
            }
        }
    }

    private static void startTalk(Sprite target) {
        // Starts the object's event in the script scene.
        eventId = target.eventId;
        setScene(9);
        ScriptRunner.seekEntry();
    }

    // Hits of the last step: a targetable (64), ranged (32) or damaging (8) object.
    public static void recordHit(int slot, int type) {
        // Only the slot is kept; type is not stored.
        hitSlot = slot;
    }

    // Flags -----------------------------------------------------------------------------------

    public static void setFlag(byte id) {
        // id & 0xFF maps negative bytes to 128-255, e.g. (byte) -1 to 255, so all 256 entries are
        // reachable.
        flags[id & 0xFF] = true;
    }

    public static void clearFlag(byte id) {
        flags[id & 0xFF] = false;
    }

    public static boolean isFlagSet(byte id) {
        return flags[id & 0xFF];
    }

    public static boolean isFlagClear(byte id) {
        return !flags[id & 0xFF];
    }

    public static void setOwnedFlag(byte id) {
        ownedFlags[id & 0xFF] = true;
    }

    public static void clearOwnedFlag(byte id) {
        ownedFlags[id & 0xFF] = false;
    }

    public static boolean isOwnedFlagClear(byte id) {
        return !ownedFlags[id & 0xFF];
    }

    // Purchases -------------------------------------------------------------------------------

    public static boolean isUnlocked(int item) {
        // Item 4 tests bit 16. Java uses only the low five bits of item for the shift.
        return (unlocks & 1 << item) != 0;
    }

    // Prompts are offered only where the billing service takes that kind of payment.
    public static boolean isCombatAllowed(int kind) {
        return Billing.accepts(kind);
    }

    // Op 99: a locked purchase halts the script and its prompt follows; see closePurchase.
    public static boolean checkCondition(byte item) {
        // Records item so tickScript opens the prompt after this script step; false halts the
        // script there.
        if (isUnlocked(item)) {
            return true;
        }
        pendingCondition = item;
        return false;
    }

    public static void openScreen(int item, boolean back) {
        // With back, closing returns to the scene that asked; without it, closing goes to scene 0.
        // The menu state is saved so closing can restore it. Item -6 offers money, -12 offers
        // soul, and any other item offers content.
        purchaseItem = item;
        purchaseBack = back ? sceneId : 0;
        purchaseMenuState = GameMenuScreen.state;
        purchaseDone = false;
        purchaseText = item == -6 ? "购买10000金币？" : item == -12 ? "购买100历练？" : "开启完整内容？";
        clearKeys();
        setScene(4);
    }

    private static void tickPurchase() {
        // Before the first confirm only the right soft key leaves; after the attempt, fire, 5 or
        // either soft key do. Money and soul purchases are added at once, and other items set
        // their unlock bit.
        if (!purchaseDone && consumeKey(196640)) {
            purchaseDone = true;
            if (!Billing.purchase(purchaseItem)) {
                purchaseText = "未付费，购买失败";
            } else {
                purchaseText = "购买成功";
                if (purchaseItem == -6) {
                    BattleData.addMoney(10000);
                } else if (purchaseItem == -12) {
                    BattleData.addSoul(100);
                } else {
                    unlocks |= 1 << purchaseItem;
                }
            }
        } else if (consumeKey(purchaseDone ? 458784 : 262144)) {
            setScene(purchaseBack);
            GameMenuScreen.state = purchaseMenuState;
            GameMenuScreen.needsRedraw = true;
            // A prompt raised by the script resumes it: skipAhead when the item is now unlocked,
            // advance otherwise.
            if (pendingCondition >= 0) {
                pendingCondition = -1;
                if (isUnlocked(purchaseItem)) {
                    ScriptRunner.skipAhead();
                } else {
                    ScriptRunner.advance();
                }
            }
        }
    }

    // Dialogs ---------------------------------------------------------------------------------

    private static void openDialog(String title, String text, short[] glyphs) {
        // Text wraps at 280 px. Each dialog starts on its first line in plain style, and keys are
        // cleared so a press made before it opened does not count.
        dialogTitle = title;
        dialogLines = GameText.splitText("$" + text, 280);
        dialogGlyphs = glyphs;
        dialogTop = 0;
        dialogChoice = false;
        dialogStyle = 0;
        clearKeys();
    }

    private static String speaker(byte id) {
        // Null, and so no title line, when there are no names or the id is out of range.
        return ScriptRunner.speakerNames != null && id >= 0 && id < ScriptRunner.speakerNames.length ? ScriptRunner.speakerNames[id] : null;
    }

    // The battle style of the same dialog.
    public static void showDialog(String text, byte id) {
        openDialog(speaker(id), text, null);
        dialogStyle = 1;
    }

    public static void showNarration(String text, byte id) {
        openDialog(speaker(id), text, null);
    }

    // Op 29: the lines are choices; confirm sets choiceIndex for op 31.
    public static void showDialogLines(String[] lines) {
        // A choice list has no title or glyphs and starts with the first choice marked.
        dialogTitle = null;
        dialogLines = lines;
        dialogGlyphs = null;
        dialogTop = 0;
        dialogChoice = true;
        dialogStyle = 0;
        choiceIndex = 0;
        clearKeys();
    }

    public static void addItemStack(byte bag, byte id, byte count) {
        BattleData.addItem(bag, id, count);
        openDialog(null, "获得物品 x" + count, BattleData.itemNames[bag][id]);
    }

    public static void showMoneyReward(int amount) {
        BattleData.addMoney(amount);
        openDialog(null, "获得金币 " + amount, null);
    }

    public static void showSoulReward(int amount) {
        BattleData.addSoul(amount);
        openDialog(null, "获得历练 " + amount, null);
    }

    public static void showExpReward(byte hero, int amount) {
        // The level is compared before and after addExp to decide whether to add the level-up
        // line.
        int level = BattleData.getLevel(hero);
        BattleData.addExp(hero, amount);
        openDialog(BattleData.heroNames[hero], "获得经验 " + amount + (BattleData.getLevel(hero) > level ? "$等级提升到 " + BattleData.getLevel(hero) : ""), null);
    }

    // Op 7: the quest moves to index v.
    public static void showQuestUpdate(byte v) {
        progress = v;
        questIndex = v;
        // Entry v << 1 is shown, so quest 3 shows entry 6.
        openDialog("任务更新", ScriptRunner.questTexts[v << 1], null);
    }

    private static void closeDialog() {
        dialogLines = null;
        dialogGlyphs = null;
    }

    // Confirm pages through the open dialog and closes it, which lets the script go on.
    private static boolean tickDialog() {
        // Returns true while a dialog is up, which keeps tickScript from running the script.
        if (dialogLines == null) {
            return false;
        }
        if (dialogChoice) {
            // Choices wrap: up from 0 in a list of 3 gives (0 + 3 - 1) % 3 = 2.
            if (consumeKey(16388)) {
                choiceIndex = (choiceIndex + dialogLines.length - 1) % dialogLines.length;
            } else if (consumeKey(33024)) {
                choiceIndex = (choiceIndex + 1) % dialogLines.length;
            }
        }
        if (!consumeKey(196640)) {
            return true;
        }
        // Confirm shows the next three lines until the last page. A choice list closes on the
        // first confirm.
        if (!dialogChoice && dialogTop + 3 < dialogLines.length) {
            dialogTop += 3;
            return true;
        }
        closeDialog();
        dialogOpen = false;
        ScriptRunner.advance();
        // At most one prompt opens: money first, then soul, then item 4. All three requests are
        // cleared.
        if (pendingUnlockA || pendingUnlockB || pendingUnlockC) {
            openScreen(pendingUnlockA ? -6 : pendingUnlockB ? -12 : 4, true);
            pendingUnlockA = pendingUnlockB = pendingUnlockC = false;
        }
        return true;
    }

    // Saving ----------------------------------------------------------------------------------

    // Gathers the game into saveData: the slot summary first, then everything continue restores.
    public static void saveStats() {
        // The field order must match loadRecord exactly.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Sprite s = isFlying ? ResourceLoader.overlaySprite : leader();
            // These first ten ints are what readSlotInfo reads on its own: levels of heroes 0-2,
            // money, soul, progress, quest, position and stage.
            int[] summary = {BattleData.heroLevels[0], BattleData.heroLevels[1], BattleData.heroLevels[2], BattleData.getMoney(),
                    BattleData.getSoul(), progress, questIndex, s.x, s.y, stageId};
            for (int i = 0; i < 10; i++) {
                out.writeInt(summary[i]);
            }
            out.writeByte(s.direction);
            out.writeBoolean(isFlying);
            out.writeBoolean(encounters);
            out.writeByte(ResourceLoader.musicVolumeLevel);
            out.writeInt(score);
            out.writeInt(unlocks);
            // Each flag and owned flag are written as a pair, 512 booleans in all.
            for (int i = 0; i < 256; i++) {
                out.writeBoolean(flags[i]);
                out.writeBoolean(ownedFlags[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(BattleData.heroExp[i]);
                out.writeByte(BattleData.heroLevels[i]);
                out.writeByte(BattleData.formation[i]);
                out.writeInt(GameMenuScreen.upgradeLevels[i]);
            }
            out.writeByte(BattleData.lastMember);
            out.writeInt(BattleData.lastTreasure);
            for (int h = 0; h < 3; h++) {
                out.writeShort(BattleData.curStats[h][2]);
                out.writeShort(BattleData.curStats[h][3]);
                out.writeInt(GameMenuScreen.equipSlots[h][0]);
                out.writeInt(GameMenuScreen.equipSlots[h][1]);
                out.writeInt(GameMenuScreen.upgradeProgress[h]);
                for (int r = 0; r < 3; r++) {
                    writeShorts(out, BattleData.equipped[h][r]);
                }
            }
            for (int i = 0; i < 100; i++) {
                writeShorts(out, BattleData.buffSlots[i]);
            }
            for (int i = 0; i < BattleData.typeCount; i++) {
                out.writeInt(BattleData.counters[i][0]);
                out.writeInt(BattleData.counters[i][1]);
            }
            for (int i = 0; i < UiDraw.destinationUnlocked.length; i++) {
                out.writeInt(UiDraw.destinationUnlocked[i]);
            }
            // If writing fails, saveData keeps its earlier contents.
            saveData = bytes.toByteArray();
        } catch (IOException e) {
        }
    }

    private static void writeShorts(DataOutputStream out, short[] row) throws IOException {
        for (int i = 0; i < row.length; i++) {
            out.writeShort(row[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] row) throws IOException {
        for (int i = 0; i < row.length; i++) {
            row[i] = in.readShort();
        }
    }

    // Writes saveData to the named record store; the menu shows whether it worked.
    public static boolean saveRecord(String name) {
        try {
            // Record 1 is the only record: it is added when the store is new and overwritten after
            // that.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
            // Any name other than slot 0's refreshes slot 1's summary.
            readSlotInfo(name.equals(SLOT_NAMES[0]) ? 0 : 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Saves into the current slot.
    public static void saveCurrentSlot() {
        saveRecord(SLOT_NAMES[saveSlot]);
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Null when the store is empty or can't be opened; opening with false fails for a
            // store that does not exist.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void readSlotInfo(int slot) {
        // A null or short record ends in the catch, which marks all ten entries -1; the slot list
        // reads that as empty.
        byte[] data = readRecord(SLOT_NAMES[slot]);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 10; i++) {
                slotInfo[slot][i] = in.readInt();
            }
        } catch (Exception e) {
            for (int i = 0; i < 10; i++) {
                slotInfo[slot][i] = -1;
            }
        }
    }

    // Restores a saved game and leaves it ready for scene 7 to load its stage.
    private static boolean loadRecord(String name) {
        // Fields are read in the order saveStats wrote them.
        byte[] data = readRecord(name);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int[] summary = new int[10];
            for (int i = 0; i < 10; i++) {
                summary[i] = in.readInt();
            }
            // The three level ints of the summary are not applied here; levels are read again
            // below.
            BattleData.setMoney(summary[3]);
            BattleData.setSoul(summary[4]);
            progress = (byte) summary[5];
            questIndex = summary[6];
            BattleData.touchX = summary[7];
            BattleData.touchY = summary[8];
            stageId = (byte) summary[9];
            BattleData.touchMode = in.readByte();
            isFlying = in.readBoolean();
            encounters = in.readBoolean();
            ResourceLoader.musicVolumeLevel = in.readByte();
            score = in.readInt();
            unlocks = in.readInt();
            for (int i = 0; i < 256; i++) {
                flags[i] = in.readBoolean();
                ownedFlags[i] = in.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                BattleData.heroExp[i] = in.readInt();
                BattleData.heroLevels[i] = in.readByte();
                BattleData.formation[i] = in.readByte();
                GameMenuScreen.upgradeLevels[i] = in.readInt();
            }
            BattleData.lastMember = in.readByte();
            BattleData.lastTreasure = in.readInt();
            // Each hero's curStats 2 and 3 are held aside and written back at the end, after
            // initStats, loadHeroStats and loadData. The saved values therefore replace whatever
            // those calls set.
            short[][] pools = new short[3][2];
            for (int h = 0; h < 3; h++) {
                pools[h][0] = in.readShort();
                pools[h][1] = in.readShort();
                GameMenuScreen.equipSlots[h][0] = in.readInt();
                GameMenuScreen.equipSlots[h][1] = in.readInt();
                GameMenuScreen.upgradeProgress[h] = in.readInt();
                for (int r = 0; r < 3; r++) {
                    readShorts(in, BattleData.equipped[h][r]);
                }
            }
            for (int i = 0; i < 100; i++) {
                readShorts(in, BattleData.buffSlots[i]);
            }
            // continueGame is true only for the duration of loadData.
            BattleData.initStats();
            BattleData.loadHeroStats("h");
            startNew = false;
            continueGame = true;
            BattleData.loadData();
            continueGame = false;
            // Counters and destinations come after loadData in the stream as well, matching the
            // save order.
            for (int i = 0; i < BattleData.typeCount; i++) {
                BattleData.counters[i][0] = in.readInt();
                BattleData.counters[i][1] = in.readInt();
            }
            for (int i = 0; i < UiDraw.destinationUnlocked.length; i++) {
                UiDraw.destinationUnlocked[i] = in.readInt();
            }
            for (int h = 0; h < 3; h++) {
                BattleData.curStats[h][2] = pools[h][0];
                BattleData.curStats[h][3] = pools[h][1];
            }
            // Clears the battle flags so scene 7 loads the stage instead of building a battle.
            scriptedBattle = false;
            encounterBattle = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Painting --------------------------------------------------------------------------------

    protected void paint(Graphics g) {
        // Each scene draws into frameImage, and the canvas receives one finished image per paint.
        Graphics f = frameGraphics;
        switch (sceneId) {
            case 0:
                paintTitle(f);
                break;
            case 2:
                // The slot list is drawn over the title screen.
                paintTitle(f);
                UiDraw.paintPanel(f, 60, 70, 200, 100, 1);
                for (int i = 0; i < 2; i++) {
                    // Reads the summary: the stage from index 9 and hero 0's level from index 0,
                    // or empty when index 9 is -1.
                    String text = "存档" + (i + 1) + "  " + (slotInfo[i][9] == -1 ? "空" : "第" + slotInfo[i][9] + "关  等级" + slotInfo[i][0]);
                    UiDraw.drawTextAligned(f, text, 160, 100 + i * 40, 3, i == saveSlot ? 16776960 : 15526577);
                }
                break;
            case 3:
                UiDraw.fillScreen(f, 0);
                UiDraw.paintPanel(f, 10, 10, 300, 220, 1);
                for (int i = 0; i < 9 && pageTop + i < pageLines.length; i++) {
                    UiDraw.drawTextAligned(f, pageLines[pageTop + i], 20, 20 + i * GameText.lineHeight, 20, 15526577);
                }
                UiDraw.paintButtons(f, true, true);
                break;
            case 4:
                UiDraw.paintPanel(f, 40, 80, 240, 80, 0);
                UiDraw.drawTextAligned(f, purchaseText, 160, 120, 3, 16776960);
                UiDraw.paintButtons(f, true, true);
                break;
            case 7:
                // An encounter keeps the map on screen while its effect plays. A stage load shows
                // the loading text only on its first tick.
                if (encounterBattle) {
                    paintMap(f);
                } else if (sceneTick <= 1) {
                    UiDraw.fillScreen(f, 0);
                    UiDraw.drawTextAligned(f, "载入中……", 160, 110, 3, 15526577);
                    UiDraw.drawTextAligned(f, GameText.getHintText(MathUtil.randomRange(0, 5)), 160, 200, 3, 15526577);
                }
                break;
            case 8:
                if (battleScreen != null) {
                    battleScreen.render(f);
                }
                UiDraw.paintTitleBanner(f);
                break;
            case 9:
            case 10:
                paintMap(f);
                break;
            case 11:
                GameMenuScreen.paint(f);
                break;
            case 18:
                paintMap(f);
                UiDraw.paintTravelMap(f);
                break;
            default:
                break;
        }
        // Resets the canvas clip before the frame is copied at 0, 0.
        UiDraw.resetClip(g);
        g.drawImage(frameImage, 0, 0, 0);
    }

    private static void paintTitle(Graphics f) {
        UiDraw.fillScreen(f, 1608620);
        // frameIndex >> 2 & 3 steps the animation every four frames through 0-3: frame 9 gives 2.
        UiDraw.paintSideIcons(f, 0, 0, 0, frameIndex >> 2 & 3, false);
        UiDraw.resetClip(f);
        UiDraw.drawTextAligned(f, TITLE_ITEMS[titleIndex], 160, 211, 3, 16776960);
        UiDraw.paintTitleBanner(f);
    }

    private static void paintMap(Graphics f) {
        // Layers draw back to front: tiles, flying sprite, map layers, script icon and sprites,
        // backdrop, popup, dialog, banners, flash.
        TileMap.render(f, TileMap.getCameraX(), TileMap.getCameraY());
        if (isFlying) {
            ResourceLoader.overlaySprite.paint(f);
        }
        UiDraw.paintLayers(f);
        if (ScriptRunner.iconShown) {
            ScriptRunner.iconSprite.paint(f);
        }
        if (ScriptRunner.sceneSprites != null) {
            for (int i = 0; i < ScriptRunner.sceneSprites.length; i++) {
                ScriptRunner.sceneSprites[i].paint(f);
            }
        }
        if (backdropOn) {
            UiDraw.drawImageRegion(f, backdropImage, 0, 0, 0, 0);
        }
        UiDraw.tickPopup(f);
        paintDialog(f);
        UiDraw.paintTitleBanner(f);
        UiDraw.paintMessageBanner(f);
        WeatherEffect.renderFlash(f);
    }

    private static void paintDialog(Graphics f) {
        if (dialogLines == null) {
            return;
        }
        // Text starts at y 158 and stops before 220. A title and a glyph row each take one line,
        // leaving fewer lines for the text.
        UiDraw.paintPanel(f, 4, 150, 312, 86, dialogStyle);
        int y = 158;
        if (dialogTitle != null) {
            UiDraw.drawShadowedText(f, dialogTitle, 12, y, 0, 0, 16776960);
            y += GameText.lineHeight;
        }
        if (dialogGlyphs != null) {
            UiDraw.drawBitmapText(f, dialogGlyphs, 12, y + 2, 16776960, 0);
            y += GameText.lineHeight;
        }
        for (int i = dialogTop; i < dialogLines.length && y < 220; i++) {
            // In a choice list the chosen line uses the highlight colour.
            int color = dialogChoice && i == choiceIndex ? 16776960 : 16777215;
            UiDraw.drawTextAligned(f, dialogLines[i], 12, y, 20, color);
            y += GameText.lineHeight;
        }
    }
}
