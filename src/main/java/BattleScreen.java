/*
 * Runs one turn-based fight. The constructor builds the hero side from the formation and rolls or
 * copies the enemy list, scaled by level, then gives the first turn to the first living hero.
 * update reads keys in two modes: choosing a command while target is -1, and choosing an enemy
 * otherwise. attack (unless it fells the last enemy), a failed escape and confirmItem hand over
 * through endTurn, which moves to the next living hero and, after the last one, runs the enemies'
 * strikes. Enemy hit points live in foeHp and hero hit points in BattleData.curStats index 2,
 * which the rest of the game shares.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A battle: enemies on the left, the heroes on the right. Each living hero in turn attacks, uses
 * an item or tries to escape; then every living enemy hits a random living hero.
 */
public final class BattleScreen {
    /**
     * Enemy count and kinds for a scripted battle. The constructor reads them only when
     * GameScreen.scriptedBattle is set, and only the first scriptFoeCount kinds; there is one
     * enemy per ROW_Y row, so at most 3.
     */
    public static byte scriptFoeCount;
    public static byte[] scriptFoeKinds = new byte[3];
    /**
     * Level of random encounters; the constructor scales every table stat by (9 + level) / 10 with
     * it.
     */
    public static int baseLevel;
    public static int pendingItemId;
    private static final String[] COMMANDS = {"攻击", "物品", "逃跑"};
    // feet of the sprites on screen, by row
    private static final int[] ROW_Y = {76, 116, 156};
    /**
     * Hero ids 0-2 by screen slot. heroSprites and heroHits use the same slot index, not the hero
     * id.
     */
    private byte[] heroes = new byte[3];
    private int heroCount;
    private Sprite[] heroSprites = new Sprite[3];
    /**
     * Damage each slot took in the last enemy phase, summed when one hero is hit by several
     * enemies; render shows it while it is above 0.
     */
    private int[] heroHits = new int[3];
    private byte[] kinds;
    // per enemy: hp, attack, defence, speed, exp, money, soul at its level
    private int[][] foes;
    int[] foeHp;
    private Sprite[] foeSprites;
    /**
     * Damage from the latest hero attack only: attack replaces the whole array, so older numbers
     * disappear.
     */
    private int[] foeHits;
    /**
     * Slot of the hero whose turn it is. It equals heroCount only while endTurn runs the enemy
     * phase.
     */
    private int actor;
    private int command;
    /**
     * -1 while a command is being chosen; otherwise the index of the enemy under the cursor.
     */
    private int target = -1;
    /**
     * Row chosen in the item menu through selectItem; confirmItem uses it.
     */
    private int itemRow;
    private String message = "";
    /**
     * Non-null once win has run; render then draws the reward panel from it.
     */
    private String[] results;
    private boolean lost;

    public BattleScreen() {
        int cx = TileMap.getCameraX();
        int cy = TileMap.getCameraY();
        for (int i = 0; i <= BattleData.lastMember; i++) {
            byte h = BattleData.formation[i];
            if (h < 0 || h > 2) continue;
            heroes[heroCount] = h;
            heroSprites[heroCount] = Sprite.copyOf(ResourceLoader.objectSprites[h]);
            // Slots alternate x: slots 0 and 2 sit at camera x + 280 and slot 1 at + 256, so the
            // rows stagger. y is the row's feet line.
            heroSprites[heroCount].setPosition(cx + 280 - (heroCount & 1) * 24, cy + ROW_Y[heroCount], (byte) 2);
            // A fallen hero keeps its slot but is hidden, so slot numbers follow the formation
            // whether a hero is alive or not.
            heroSprites[heroCount].setActive(BattleData.curStats[h][2] > 0);
            heroCount++;
        }
        // Random battles roll 1 to 3 enemies, one per ROW_Y row.
        int count = GameScreen.scriptedBattle ? scriptFoeCount : MathUtil.randomRange(1, 3);
        // A scripted battle uses the kinds' level-1 values; +10% per level above 1.
        int level = GameScreen.scriptedBattle ? 1 : baseLevel;
        kinds = new byte[count];
        foes = new int[count][7];
        foeHp = new int[count];
        foeHits = new int[count];
        foeSprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            if (GameScreen.scriptedBattle) {
                kinds[i] = scriptFoeKinds[i];
            } else if (BattleData.stageFoeCount > 0) {
                kinds[i] = BattleData.stageFoeKinds[MathUtil.randomRange(0, BattleData.stageFoeCount - 1)];
            }
            for (int j = 0; j < 7; j++) {
                // Integer scaling. Level 1 keeps the table value, and baseLevel 4 turns hp 50 into
                // 50 * 13 / 10 = 65.
                foes[i][j] = BattleSkills.stats[kinds[i]][j] * (9 + level) / 10;
            }
            foeHp[i] = foes[i][0];
            foeSprites[i] = ResourceLoader.loadSprite(BattleSkills.spriteIds[kinds[i]]);
            // Enemies mirror the heroes on the left, at camera x + 40 and + 64.
            foeSprites[i].setPosition(cx + 40 + (i & 1) * 24, cy + ROW_Y[i], (byte) 3);
        }
        // The first living slot gets the turn. Frame 6 marks the acting hero, and endTurn puts it
        // back to frame 2.
        actor = nextHero(-1);
        heroSprites[actor].setFrame((byte) 6);
        // Map music stops before battle track 1 starts; scene 14 switches back to track 2.
        ResourceLoader.pauseMusic();
        ResourceLoader.playMusic((byte) 1);
    }

    // max(1, attack - defence / 2), varied by ±10% and doubled on a critical hit.
    private static int damage(int attack, int defence, boolean crit) {
        // Attack 20 against defence 10 gives 15, varied to 13..16, or 26..33 on a crit. Attack 4
        // against defence 10 gives -1 * 90 / 100 = 0 by integer division, and max lifts it to 1,
        // so each hit deals at least 1.
        int d = (attack - defence / 2) * MathUtil.randomRange(90, 110) / 100;
        return Math.max(1, crit ? d * 2 : d);
    }

    public void update() {
        // Cleared every tick, so it is true only during the update that opens the item menu.
        GameScreen.battleItemMode = false;
        if (lost) {
            // Scene 13 tears down the stage and returns to the title.
            GameScreen.changeScene((byte) 13);
        } else if (target < 0) {
            // Up or 2 and down or 8 move the command cursor with wrap-around: (0 + 2) % 3 = 2
            // moves from the first entry to the last.
            if (GameScreen.consumeKey(16388)) {
                command = (command + 2) % 3;
            } else if (GameScreen.consumeKey(33024)) {
                command = (command + 1) % 3;
            } else if (GameScreen.consumeKey(196640)) {
                if (command == 0) {
                    target = nextFoe(-1, 1);
                } else if (command == 1) {
                    GameScreen.battleItemMode = true;
                    GameMenuScreen.enterMenu(2);
                } else {
                    escape();
                }
            }
        } else if (GameScreen.consumeKey(4112)) {
            target = nextFoe(target, -1);
        } else if (GameScreen.consumeKey(8256)) {
            target = nextFoe(target, 1);
        } else if (GameScreen.consumeKey(262144)) {
            target = -1;
        } else if (GameScreen.consumeKey(196640)) {
            attack(target);
            // Resetting target returns to command selection for the hero who acts next.
            target = -1;
        }
        // a key this state doesn't use is dropped rather than kept for a later one
        GameScreen.clearKeys();
    }

    /**
     * Steps from index from in direction step and skips enemies at 0 hp or below. Adding the
     * length keeps the modulo positive, so from 0 with step -1 and three enemies lands on 2, and
     * from -1 with step 1 starts at 0. The loop only returns on a living enemy, so callers need
     * one to remain.
     */
    private int nextFoe(int from, int step) {
        int i = from;
        do {
            i = (i + step + foeHp.length) % foeHp.length;
        } while (foeHp[i] <= 0);
        return i;
    }

    /**
     * Returns the first slot after from whose hero still has hit points, or heroCount when none is
     * left. nextHero(-1) finds the first living slot.
     */
    private int nextHero(int from) {
        int i = from + 1;
        while (i < heroCount && BattleData.curStats[heroes[i]][2] <= 0) {
            i++;
        }
        return i;
    }

    private int livingHeroes() {
        int n = 0;
        for (int i = 0; i < heroCount; i++) {
            if (BattleData.curStats[heroes[i]][2] > 0) n++;
        }
        return n;
    }

    private void attack(int t) {
        int h = heroes[actor];
        // curStats index 6 acts as a percent chance: with 15, rolls 0..14 out of 0..99 are crits.
        boolean crit = MathUtil.randomRange(0, 99) < BattleData.curStats[h][6];
        // A fresh array clears earlier numbers, so only this hit is drawn.
        foeHits = new int[foeHits.length];
        foeHits[t] = damage(BattleData.curStats[h][0], foes[t][2], crit);
        foeHp[t] -= foeHits[t];
        message = BattleData.heroNames[h] + (crit ? " 暴击 " : " 攻击 ") + BattleSkills.names[kinds[t]];
        // A surviving target just passes the turn. A felled one is hidden and the rest are
        // checked, and win runs only when no enemy has hp above 0.
        if (foeHp[t] > 0) {
            endTurn();
            return;
        }
        foeSprites[t].setActive(false);
        for (int i = 0; i < foeHp.length; i++) {
            if (foeHp[i] > 0) {
                endTurn();
                return;
            }
        }
        win();
    }

    private void escape() {
        // The fastest living enemy sets the odds: chance = 50 + the hero's stat 5 - that speed,
        // e.g. 50 + 12 - 20 = 42 rolls out of 100. A result at or below 0 never succeeds, and one
        // at or above 100 always does.
        int speed = 0;
        for (int i = 0; i < foeHp.length; i++) {
            if (foeHp[i] > 0) speed = Math.max(speed, foes[i][3]);
        }
        if (MathUtil.randomRange(0, 99) < 50 + BattleData.curStats[heroes[actor]][5] - speed) {
            // Success raises the banner only and does not pass the turn.
            UiDraw.showTitle("逃跑成功", 3085102);
        } else {
            message = "逃跑失败";
            endTurn();
        }
    }

    // The turn passes to the next living hero; after the last one the enemies strike.
    private void endTurn() {
        heroSprites[actor].setFrame((byte) 2);
        command = 0;
        actor = nextHero(actor);
        if (actor == heroCount) {
            // Cleared once per enemy phase, so damage from several enemies on one hero adds up.
            heroHits = new int[3];
            for (int i = 0; i < foeHp.length; i++) {
                if (foeHp[i] <= 0) continue;
                // Picks a random living hero. n chooses which one, and k walks n living slots on
                // from the first: with slots 0 and 2 alive and n = 1, k goes 0 then 2. The living
                // count is taken again for each enemy because an earlier enemy may have felled a
                // hero.
                int n = MathUtil.randomRange(0, livingHeroes() - 1);
                int k = nextHero(-1);
                for (; n > 0; n--) {
                    k = nextHero(k);
                }
                int d = damage(foes[i][1], BattleData.curStats[heroes[k]][1], false);
                heroHits[k] += d;
                // Clamped at 0 and stored back as a short in the shared stats. A hero at 0 is
                // hidden and skipped by nextHero.
                BattleData.curStats[heroes[k]][2] = (short) Math.max(0, BattleData.curStats[heroes[k]][2] - d);
                if (BattleData.curStats[heroes[k]][2] == 0) {
                    heroSprites[k].setActive(false);
                    // When the last hero falls, the phase stops at once and leaves lost for the
                    // next update.
                    if (livingHeroes() == 0) {
                        lost = true;
                        UiDraw.showTitle("全军覆没", 16711680);
                        return;
                    }
                }
            }
            // A new round starts with the first living slot.
            actor = nextHero(-1);
        }
        heroSprites[actor].setFrame((byte) 6);
    }

    private void win() {
        int exp = 0;
        int money = 0;
        int soul = 0;
        // Rewards add up over every enemy of the fight.
        for (int i = 0; i < foes.length; i++) {
            exp += foes[i][4];
            money += foes[i][5];
            soul += foes[i][6];
        }
        String text = "$经验+" + exp + " 金币+" + money + " 历练+" + soul;
        for (int i = 0; i < heroCount; i++) {
            int h = heroes[i];
            if (BattleData.curStats[h][2] <= 0) continue;
            // The level-up count is taken before addExp so the text can report it. Heroes at 0 hit
            // points get nothing.
            int levels = BattleData.previewLevels(h, exp);
            BattleData.addExp(h, exp);
            if (levels > 0) {
                text += "$" + BattleData.heroNames[h] + " 升到" + BattleData.getLevel(h) + "级";
            }
        }
        BattleData.addMoney(money);
        BattleData.addSoul(soul);
        // Lines are wrapped to 190 px to fit the 200-px-wide panel that render draws.
        results = GameText.splitText(text, 190);
        UiDraw.showTitle("战斗胜利 获得魂", 3085102);
    }

    public void render(Graphics g) {
        UiDraw.fillScreen(g, 1054760);
        for (int i = 0; i < foeHp.length; i++) {
            foeSprites[i].paint(g);
        }
        for (int i = 0; i < heroCount; i++) {
            heroSprites[i].paint(g);
        }
        // Sprite.paint leaves its clip set
        UiDraw.resetClip(g);
        for (int i = 0; i < foeHp.length; i++) {
            int x = 40 + (i & 1) * 24;
            if (foeHp[i] > 0) {
                UiDraw.drawTextAligned(g, BattleSkills.names[kinds[i]], x + 20, ROW_Y[i] - 30, 20, 16777215);
                // The bar fill is current hp over level-scaled max hp on a 40-px bar: 30 of 60
                // fills 20 px.
                UiDraw.paintProgressBar(g, x + 20, ROW_Y[i] - 10, GameText.colors[0], GameText.colors[1], foeHp[i] * 40 / foes[i][0], 40, 5);
            }
            if (foeHits[i] > 0) {
                UiDraw.drawTextAligned(g, "-" + foeHits[i], x + 64, ROW_Y[i] - 16, 20, 16711680);
            }
            if (i == target) {
                g.setColor(16776960);
                g.drawRect(x - 18, ROW_Y[i] - 36, 36, 40);
            }
        }
        for (int i = 0; i < heroCount; i++) {
            if (heroHits[i] > 0) {
                // Hero damage is drawn left of the staggered slot x, above the sprite.
                UiDraw.drawTextAligned(g, "-" + heroHits[i], 280 - (i & 1) * 24 - 20, ROW_Y[i] - 30, 24, 16711680);
            }
        }
        UiDraw.drawTextAligned(g, message, 160, 6, 17, 16777215);
        UiDraw.paintPanel(g, 0, 178, 320, 62, 1);
        for (int i = 0; i < 3; i++) {
            UiDraw.drawTextAligned(g, COMMANDS[i], 16, 184 + i * 18, 20, i == command ? 16776960 : 15526577);
        }
        for (int i = 0; i < heroCount; i++) {
            int h = heroes[i];
            UiDraw.drawTextAligned(g, BattleData.heroNames[h], 80, 184 + i * 18, 20, i == actor ? 16776960 : 15526577);
            // Same scaling on an 80-px bar: 80 * current / max from BattleData's stats.
            UiDraw.paintProgressBar(g, 140, 190 + i * 18, GameText.colors[0], GameText.colors[1], BattleData.curStats[h][2] * 80 / BattleData.maxStats[h][2], 80, 5);
            UiDraw.drawTextAligned(g, BattleData.curStats[h][2] + "/" + BattleData.maxStats[h][2], 310, 184 + i * 18, 24, 15526577);
        }
        if (results != null) {
            // The panel height grows with the number of reward lines.
            UiDraw.paintPanel(g, 60, 24, 200, results.length * GameText.lineHeight + 12, 1);
            for (int i = 0; i < results.length; i++) {
                UiDraw.drawTextAligned(g, results[i], 72, 30 + i * GameText.lineHeight, 20, 16777215);
            }
        }
    }

    public void selectItem(int row) {
        itemRow = row;
    }

    /**
     * Called once an item row is chosen. The item goes to the acting hero, and the turn passes as
     * it does after an attack.
     */
    public void confirmItem() {
        BattleData.useItem(heroes[actor], itemRow);
        message = BattleData.heroNames[heroes[actor]] + " 使用物品";
        endTurn();
    }

    /**
     * Scene 14 calls this before it drops the battle.
     */
    public void release() {
        heroSprites = null;
        foeSprites = null;
    }
}
