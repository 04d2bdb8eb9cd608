/*
 * Keeps the party, bag and money state in static fields and provides the methods that change it.
 * loadData and loadHeroStats read item templates, name data and stat tables from data streams.
 * addItem fills the 100-slot bag in buffSlots from templates, and the equip methods copy item rows
 * into equipped. recalcStats then combines base stats, equipment bonuses and upgrades into
 * maxStats and curStats. The movement methods place party sprites either behind a walking leader,
 * using trail histories, or on a flying overlay. initStats and loadHeroStats must run before
 * recalcStats, loadData must run before addItem, and recordTrail must run after any jump so that
 * shiftTrails starts from valid histories.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;

public final class BattleData {
    public static int entryCount;
    public static byte typeCount;
    public static int[][] counters;
    /**
     * Per-hero current values. Columns 2 and 3 are the refillable pair: recalcStats only lowers
     * them to their maximum, and refreshStats or useItem raise them.
     */
    public static short[][] curStats;
    /**
     * Per-hero maximum values: the base row from heroStats plus equipment bonuses, rebuilt by
     * recalcStats.
     */
    public static short[][] maxStats;
    public static int rowCount;
    public static int colCount;
    public static String[] labels;
    public static short[][] pairTable;
    public static short[][] rowTable;
    /**
     * Bag slots, 100 rows of 15 fields. Field 0 holds the item code (bag type * 100 + index), with
     * -1 meaning empty, and field 3 holds the count. Until clearBuffs runs, the slots are
     * zero-filled, so they read as code 0 rather than empty.
     */
    public static short[][] buffSlots;
    public static short[][] extraSlots;
    public static short[][] heroStats;
    /**
     * Indexed [hero][slot][field]. The slot is the item code / 100, and an equipped item row is
     * laid out like a bag row.
     */
    public static short[][][] equipped;

    /**
     * 从背包中删除物品
     *
     * @param itemRow GameMenuScreen.itemTable 中的行
     */
    public static void removeItems(int itemRow, int count) {
        // The item code is taken from the itemTable row, and all buffSlots rows are scanned, so
        // every stack with that code is reduced.
        for (int i = 0; i < buffSlots.length; i++) {
            // Every slot holding the item's code loses count, and counts never go below 0. A slot
            // reaching 0 is set to -1 in all 15 fields, which frees it for addItem.
            if (GameMenuScreen.itemTable[itemRow][0] == buffSlots[i][0]) {
                buffSlots[i][3] -= count;
                if (buffSlots[i][3] < 0)
                    buffSlots[i][3] = 0;

                if (buffSlots[i][3] == 0) {
                    for (int j = 0; j < 15; j++)
                        buffSlots[i][j] = -1;
                }
            }
        }
    }

    /**
     * 设置技能的描述语句还有所需要消耗的内力值
     *
     * @param skillId 对应技能的技能ID
     * @param ip      此技能可消耗的内力值
     */
    public static void setSkillTooltip(int skillId, int ip) {
        // The tip text is chosen by skill id, the cost label and ip are appended, and the result
        // is wrapped into tooltipLines for display.
        String tips = null;
        String tooltNmp;

        switch (skillId) {
            case 0:
                tips = "$\u7fa4\u4f53\u653b\u51fb\u6280\u80fd$\u9020\u6210\u5c11\u91cf\u4f24\u5bb3";
                break;

            case 1:
            case 2:
                tips = "$\u5355\u4f53\u653b\u51fb\u6280\u80fd$\u9020\u6210\u4e2d\u91cf\u4f24\u5bb3";
                break;

            case 10:
                tips = "$\u63d0\u5347\u5168\u961f100%\u7269\u7406\u6297\u6027\uff0c\u964d\u4f4e\u5168\u961f30%\u6280\u80fd\u6297\u6027";
                break;

            case 11:
                tips = "$\u63d0\u5347\u5168\u961f20%\u7269\u7406\u653b\u51fb\u529b\uff0c\u964d\u4f4e\u5168\u961f25%\u7269\u7406\u6297\u6027";
                break;

            case 12:
                tips = "$\u63d0\u5347\u5168\u961f\u7684\u901f\u5ea6+5\uff0c\u964d\u4f4e\u5168\u961f25%\u7269\u7406\u6297\u6027\u300120%\u6280\u80fd\u6297\u6027\u548c20%\u4f1a\u5fc3\u4e00\u51fb\u7387";
                break;

            case 13:
                tips = "$\u964d\u4f4e\u654c\u65b9\u5168\u961f\u7684\u901f\u5ea6-5\u548c20%\u653b\u51fb\u529b\uff0c\u63d0\u5347\u5168\u961f20%\u6280\u80fd\u653b\u51fb\u529b";
                break;

            case 3:
            case 4:
            case 8:
                tips = "$\u5355\u4f53\u653b\u51fb\u6280\u80fd$\u9020\u6210\u5927\u91cf\u4f24\u5bb3";
                break;

            case 5:
                tips = "$\u5355\u4f53\u653b\u51fb\u6280\u80fd$\u9020\u6210\u5c11\u91cf\u4f24\u5bb3";
                break;

            case 6:
            case 7:
            case 9:
                tips = "$\u7fa4\u4f53\u653b\u51fb\u6280\u80fd$\u9020\u6210\u5927\u91cf\u4f24\u5bb3";
                break;

            case 14:
                tips = "$\u63d0\u5347\u5168\u961f100%\u653b\u3001200%\u9632\u3001\u901f+5\u300110%\u95ea\u907f\u300110%\u66b4\u51fb";
                break;

            default:
                break;
        }

        // For example, ip 30 adds the cost label followed by 30 after the chosen tip.
        tooltNmp = tips + "$消耗内力：" + ip;

        // The text is split into lines for a width of 146. The lines replace tooltipLines, which
        // other code reads to draw the tooltip.
        tooltipLines = GameText.splitText(tooltNmp, 146);
    }

    public static int[] heroExp = new int[4];
    public static byte[] heroLevels = new byte[4];
    /**
     * Sprite ids in march order. Slot 0 is the leader, and -1 marks an empty slot. addMember and
     * removeMember keep the filled slots packed at the front.
     */
    public static byte[] formation = new byte[4];
    public static byte[] stageFoeKinds;
    public static byte stageFoeCount;
    /**
     * Set to levelGains[0].length, which is 4, so applyGrowth changes stat columns 2 and 3 only.
     */
    private static final byte statCount;
    private static int money = 0;
    private static int soul = 0;
    private static final byte[][][] moveOffsets;
    /**
     * Trail histories indexed [entry][follower]. Entry 0 is the newest position of the member in
     * front, and entry 3 is the oldest, which is where the follower is placed.
     */
    private static byte[][] trailDir;
    private static short[][] trailX;
    private static short[][] trailY;

    public static final short[][] rewardTable = new short[][]{
            {45, 500, 0, 0},
            {46, 500, 1, 6},
            {47, 500, 2, 12},
            {48, 500, -1, 18},};

    /**
     * 属性的增长数量
     */
    public static final byte[][] levelGains = {{10, 5, 26, 10},
            {9, 6, 20, 10},
            {11, 4, 30, 15}};
    public static final byte[] heroLabelIds = new byte[]{9, 10, 11, 12};
    public static final String[] heroNames;

    public static short[][][] templates = null;
    public static short[][][] itemNames = null;

    public static final int[] attrLabelIds = {23, 24, 20,
            21, 26, 27,
            25, 28,
            22, 30,
            29, 28, 31};

    public static final byte[][] cellLayouts = {{0, 1, 2, 5, 3, 6},
            {1, 4, 2, 5, 3, 6},
            {1, 4, 2, 5, 3, 6},
            {1, 0, 2, 5, 3, 4}};
    public static final int layoutWidth = cellLayouts[0].length;
    public static final byte[][] gridIndex = {{0, 1, 2, 3, 4},
            {5, 6, 7, 8, 9},
            {10, 11, 12, 13, 14}};

    public static final byte[] weights = {1, 1, 1};
    public static final byte[][] growthTable = {{5, 10, 15, 20, 25, 30, 35, 40, 45, 50},
            {8, 10, 12, 14, 16, 18, 20, 22, 24, 26},
            {12, 15, 18, 21, 24, 27, 30, 33, 36, 39},
            {14, 18, 22, 26, 30, 34, 38, 42, 46, 50},
            {12, 16, 18, 22, 26, 30, 34, 38, 42, 46},
            {20, 25, 30, 35, 40, 45, 50, 55, 60, 65},
            {20, 28, 36, 44, 52, 60, 68, 76, 84, 92}};
    public static final byte[] thresholds = {50, 50, 100, 100, 100, -1};
    public static final byte[] stateCodes = {0, 0, 2, 1, 2,
            2, 0, 2,
            2, 0, 0, 2,
            0, 2, 2,
            1, 0, 2};

    /**
     * Filled by setSkillTooltip, and null until it first runs.
     */
    public static String[] tooltipLines = null;
    public static final int[] itemIds = {62,
            63,
            64,
            65, 66, 67,
            68, 69, 70, 71, 72,
            73, 74, 75, 76, 77};

    public static byte pendingAction = 0;

    /**
     * Index of the last filled formation slot, so the party occupies slots 0 to lastMember.
     */
    public static byte lastMember = 0;
    public static int lastTreasure = 0;
    public static byte lastSlot = 0;

    /**
     * touchX, touchY and touchMode give the position and animation used by respawnParty when
     * reposition is true.
     */
    public static int touchX;
    public static int touchY;
    public static byte touchMode;

    static {
        heroNames = new String[]{"宗正", "元美青", "诗雨", "丢丢兔"};
        statCount = (byte) levelGains[0].length;

        // Array.newInstance creates zero-filled arrays of the given dimensions, so every bag field
        // starts at 0 rather than -1.
        buffSlots = (short[][]) Array.newInstance(Short.TYPE, 100, 15);
        extraSlots = (short[][]) Array.newInstance(Short.TYPE, 100, 15);
        equipped = (short[][][]) Array.newInstance(Short.TYPE, 3, 3, 15);

        touchX = -1;
        touchY = -1;
        touchMode = 1;

        // 跟随者相对队首的偏移
        moveOffsets = new byte[][][]{
                {{0, -28}},
                {{-13, -28}, {13, -28}},
                {{0, -30}, {-17, -26}, {17, -26}},
                {{6, -34}, {-20, -27}, {20, -27}, {-6, -24}}
        };

        // Four history entries for each of three followers, since the leader needs no trail.
        trailX = (short[][]) Array.newInstance(Short.TYPE, 4, 3);
        trailY = (short[][]) Array.newInstance(Short.TYPE, 4, 3);
        trailDir = (byte[][]) Array.newInstance(Byte.TYPE, 4, 3);

        byte[] triangleSteps = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 1};
        byte[] oddSteps = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 0};
    }

    public static int getMoney() {
        return money;
    }

    /**
     * 获取玩家当前的历练值
     */
    public static int getSoul() {
        return soul;
    }

    public static void setMoney(int money) {
        BattleData.money = money;
    }

    /**
     * Pushes the current position and direction of formation[hero] onto trail hero, then moves
     * formation[hero + 1] to the oldest entry. The follower therefore lags its front member by
     * three calls.
     */
    private static void shiftTrail(int hero) {
        for (byte i = 3; i > 0; i--) {
            trailX[i][hero] = trailX[i - 1][hero];
            trailY[i][hero] = trailY[i - 1][hero];
            trailDir[i][hero] = trailDir[i - 1][hero];
        }

        trailX[0][hero] = ResourceLoader.objectSprites[formation[hero]].x;
        trailY[0][hero] = ResourceLoader.objectSprites[formation[hero]].y;
        trailDir[0][hero] = ResourceLoader.objectSprites[formation[hero]].direction;
        ResourceLoader.objectSprites[formation[hero + 1]].x = trailX[3][hero];
        ResourceLoader.objectSprites[formation[hero + 1]].y = trailY[3][hero];

        // setDirection is called only when the direction changes, so an unchanged direction does
        // not restart the animation.
        if (ResourceLoader.objectSprites[formation[hero + 1]].direction != trailDir[3][hero])
            ResourceLoader.objectSprites[formation[hero + 1]].setDirection(trailDir[3][hero]);
    }

    /**
     * Same as recalcStats, except that columns 2 and 3 are also refilled to their new maxima.
     * Equipping, unequipping and levelling up use it to fully restore those values.
     */
    private static void refreshStats(int attrCode) {
        recalcStats(attrCode);
        curStats[attrCode][2] = maxStats[attrCode][2];
        curStats[attrCode][3] = maxStats[attrCode][3];
    }

    /**
     * 获取背包中某物品的数量
     */
    public static int getBuffValue(int itemCode) {
        short value;

        // Code -1 reports 99. For any other code, every slot is scanned and the last matching
        // slot's count wins. A code with no match returns 0.
        if (itemCode == -1) {
            value = 99;
        } else {
            value = 0;
            for (int i = 0; i < 100; i++) {
                if (buffSlots[i][0] == itemCode)
                    value = buffSlots[i][3];
            }
        }

        return value;
    }

    /**
     * Columns 2 and 3 of the base stats are capped at 9999 before copying. Each filled equipment
     * slot then adds field 5 to the stat named by field 4, plus field 6 % 10 extra pairs read from
     * fields 7 and 8, then 9 and 10, and so on.
     */
    public static void recalcStats(int attrCode) {
        int tmpRow;
        int s;

        if (heroStats[attrCode][2] > 9999)
            heroStats[attrCode][2] = 9999;

        if (heroStats[attrCode][3] > 9999)
            heroStats[attrCode][3] = 9999;

        for (tmpRow = 0; tmpRow < colCount; tmpRow++)
            maxStats[attrCode][tmpRow] = heroStats[attrCode][tmpRow];

        for (tmpRow = 0; tmpRow < 3; tmpRow++) {
            if (equipped[attrCode][tmpRow][0] >= 0) {
                maxStats[attrCode][equipped[attrCode][tmpRow][4]] += equipped[attrCode][tmpRow][5];

                if (equipped[attrCode][tmpRow][6] > 0) {
                    // For example, field 6 equal to 12 gives 12 % 10 = 2 extra pairs: stat[f7] +=
                    // f8 and stat[f9] += f10.
                    for (s = 0; s < equipped[attrCode][tmpRow][6] % 10; s++)
                        maxStats[attrCode][equipped[attrCode][tmpRow][(s << 1) + 7]] += equipped[attrCode][tmpRow][(s << 1) + 8];
                }
            }
        }

        // Upgrade bonuses are applied after the equipment bonuses and before current values are
        // synced, so they count toward the maximum.
        GameMenuScreen.applyUpgrade(attrCode);

        // Every column except 2 and 3 is copied from max to current. Columns 2 and 3 keep their
        // current value unless it now exceeds the maximum. For example, a current value of 80 with
        // a new max of 60 drops to 60, while 50 stays 50.
        for (int j = 0; j < colCount; j++) {
            if ((j == 2 || j == 3) && curStats[attrCode][j] <= maxStats[attrCode][j])
                continue;

            curStats[attrCode][j] = maxStats[attrCode][j];
        }
    }

    public static int getRowValue(int dataRow) {
        // Negative values in column 2 are reported as 0.
        return rowTable[dataRow][2] < 0 ? 0 : (int) rowTable[dataRow][2];
    }

    public static void setSoul(int ip) {
        soul = ip;
    }

    /**
     * 获取英雄的等级
     *
     * @param attrCode 英雄编号
     */
    public static byte getLevel(int attrCode) {
        return heroLevels[attrCode];
    }

    /**
     * 检查背包空位是否不足
     *
     * @param count 需要的格子数
     * @return 空位不足时为true
     */
    public static boolean lacksFreeSlots(int count) {
        int freeNum;

        // A request above 100 can never fit. Otherwise the free count is 100 minus the slots whose
        // code is at least 0. For example, 95 used slots leave 5 free, so a request for 6 returns
        // true.
        if (count <= 100) {
            freeNum = 100;

            for (int i = 0; i < 100; i++) {
                if (buffSlots[i][0] >= 0)
                    freeNum--;
            }
        } else {
            return true;
        }

        return (count > freeNum ? true : false);
    }

    /**
     * 往剩余的金钱属性上添加一笔
     *
     * @param money 这笔有多少钱
     */
    public static boolean addMoney(int money) {
        boolean hasMoney;
        BattleData.money += money;

        // The total is capped at 999999 before the negative check.
        if (BattleData.money > 999999)
            BattleData.money = 999999;

        // A payment that would take the total below zero is undone and reported as false. For
        // example, a total of 50 with a change of -80 reaches -30, goes back to 50, and returns
        // false.
        if (money < 0 && BattleData.money < 0) {
            BattleData.money -= money;
            hasMoney = false;
        } else {
            hasMoney = true;
        }

        return hasMoney;
    }

    // 在历练上加
    public static boolean addSoul(int amount) {
        boolean hasSoul;
        soul += amount;

        // Works the same way as addMoney, but with no upper cap. A deduction that would drive soul
        // negative is reverted and returns false.
        if (amount < 0 && soul < 0) {
            soul -= amount;
            hasSoul = false;
        } else {
            hasSoul = true;
        }

        return hasSoul;
    }

    /**
     * 往背包里放入物品
     *
     * @return 物品所在的格子，失败为-1
     */
    public static int addItem(byte bagId, byte id, int itemCount) {
        boolean f = true;

        // A negative id or bag, or a count of 0 or less, returns -1 without touching the bag.
        if (id < 0 || bagId < 0 || itemCount <= 0)
            return -1;
        // 先把剩下的格子全部捏到前面去
        for (int i = 0; i < 99; i++) {
            // Compaction moves each occupied slot into the earliest empty slot and marks the old
            // position -1. It stops once no occupied slot remains after i. Afterwards all stacks
            // sit before any empty slot, so the loop below finds an existing stack before it
            // reaches a free slot.
            if (buffSlots[i][0] == -1) {
                for (int j = i + 1; j < 100; j++) {
                    if (buffSlots[j][0] >= 0) {
                        for (int k = 0; k < 15; k++) {
                            buffSlots[i][k] = buffSlots[j][k];
                            buffSlots[j][k] = 0;
                        }

                        buffSlots[j][0] = -1;
                        break;
                    }

                    if (j == 99) {
                        f = false;
                        break;
                    }
                }
            }

            if (!f)
                break;
        }

        // Slots are scanned in order. The first empty slot creates a new stack with code bagId *
        // 100 + id, and a slot with the same code gets count added. For example, addItem(2, 5, 3)
        // creates or grows the stack with code 205.
        for (int i = 0; i < 100; i++) {
            if (buffSlots[i][0] == -1) {
                // Bag type 3 copies template fields 0, 1, 3 and 4 into fields 1, 2, 4 and 5 and
                // sets field 6 to 0. Other bags copy the whole template starting at field 1.
                if (bagId == 3) {
                    buffSlots[i][0] = (short) (bagId * 100 + id);
                    buffSlots[i][1] = templates[bagId][id][0];
                    buffSlots[i][2] = templates[bagId][id][1];
                    buffSlots[i][3] = (short) itemCount;
                    buffSlots[i][4] = templates[bagId][id][3];
                    buffSlots[i][5] = templates[bagId][id][4];
                    buffSlots[i][6] = 0;
                    return i;
                }

                buffSlots[i][0] = (short) (bagId * 100 + id);
                System.arraycopy(templates[bagId][id], 0, buffSlots[i], 1, templates[bagId][id].length);
                // The count overwrites field 3, which the template copy had filled from template
                // field 2.
                buffSlots[i][3] = (short) itemCount;
                return i;
            }

            if (buffSlots[i][0] == (short) (bagId * 100 + id)) {
                buffSlots[i][3] += itemCount;
                return i;
            }
        }

        return -1;
    }

    /**
     * 读取物品模板与其他数据表
     */
    public static void loadData() {
        int i;

        try {
            // Five groups are read in sequence. Each group has an unsigned byte count, then that
            // many name arrays (each a short length followed by shorts), then that many templates
            // (each an unsigned byte length followed by shorts).
            DataInputStream stream = new DataInputStream(MIDPHelper.v("/d/i.hy"));

            templates = new short[5][][];
            itemNames = new short[5][][];

            for (i = 0; i < 5; i++) {
                int count = stream.readUnsignedByte();

                itemNames[i] = new short[count][];
                for (int j = 0; j < count; j++) {
                    short len = stream.readShort();
                    itemNames[i][j] = new short[len];
                    for (int k = 0; k < len; k++)
                        itemNames[i][j][k] = stream.readShort();
                }

                templates[i] = new short[count][];
                for (int j = 0; j < count; j++) {
                    int len = stream.readUnsignedByte();
                    templates[i][j] = new short[len];
                    for (int k = 0; k < len; k++)
                        templates[i][j][k] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }

        // An IOException above ends the item read without a report, and these loads still run.
        // loadLabels must run before resetFormation, because resetFormation clears counters.
        loadPairTable("s");
        loadLabels("sk");
        BattleSkills.load("b_sk");

        // A new game clears the bag and itemTable, resets the formation and levels, and starts
        // with 100 money and 0 soul. A continued game reapplies level growth to the base stats in
        // heroStats, which must already be loaded, and rebuilds all three heroes' stats.
        if (GameScreen.startNew) {
            clearBuffs();
            resetFormation();
            money = 100;
            soul = 0;
            GameMenuScreen.resetBonuses();
        } else if (GameScreen.continueGame) {
            for (i = 0; i < 3; i++) {
                applyGrowth(i, heroLevels[i] - 1);
                recalcStats(i);
            }
        }
    }

    /**
     * 计算升级所需的经验值
     *
     * @param level 当前等级
     * @return 升到下一级所需经验
     */
    public static int expForLevel(int level) {
        int exp;

        if (level == 1)
            exp = 40;  // 第一级要40经验升
        else if (level > 1) {
            // Equal to 60 * level - 50. Level 2 needs 70, level 3 needs 130, and level 10 needs
            // 550. Level 1 is a special case at 40, and level 0 or below needs 0.
            exp = (level - 1) * 35 + 35 + (level - 2) * 25;
        } else {
            exp = 0;
        }

        return exp;
    }

    /**
     * 读取角色的主要属性
     *
     * @param fileTitle .hy之前的名字
     */
    public static void loadHeroStats(String fileTitle) {
        DataInputStream stream;
        InputStream in;

        try {
            in = MIDPHelper.v("/d/" + fileTitle + ".hy");

            stream = new DataInputStream(in);

            // Two signed bytes give the row and column counts, followed by rowCount * colCount
            // shorts in row order.
            rowCount = stream.readByte();
            colCount = stream.readByte();

            heroStats = (short[][]) Array.newInstance(Short.TYPE, rowCount, colCount);

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    heroStats[i][j] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * 读取成对的数据表
     */
    private static void loadPairTable(String fileTitle) {
        try {
            int[] dims = new int[2];
            DataInputStream stream = new DataInputStream(MIDPHelper.v("/d/" + fileTitle + ".hy"));

            // The count is also stored in entryCount. The second byte sets the row width, but only
            // the first two shorts of each row are read, so that byte must be at least 2.
            byte count = stream.readByte();
            entryCount = count;
            dims[0] = count;
            dims[1] = stream.readByte();
            pairTable = (short[][]) Array.newInstance(Short.TYPE, dims);

            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 2; j++) {
                    pairTable[i][j] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * 读取名称与对应的数据行
     */
    private static void loadLabels(String fileTitle) {
        try {
            int[] dims = new int[2];
            DataInputStream stream = new DataInputStream(MIDPHelper.v("/d/" + fileTitle + ".hy"));

            // The unsigned count sizes counters (typeCount rows of two ints), labels and rowTable.
            // It is followed by typeCount UTF strings, a column byte, and typeCount * cols shorts.
            dims[0] = typeCount = (byte) stream.readUnsignedByte();
            dims[1] = 2;
            counters = (int[][]) Array.newInstance(Integer.TYPE, dims);
            labels = new String[typeCount];

            for (int i = 0; i < typeCount; i++) {
                labels[i] = stream.readUTF();
            }

            int cols = stream.readUnsignedByte();
            rowTable = (short[][]) Array.newInstance(Short.TYPE, typeCount, cols);

            for (int i = 0; i < typeCount; i++) {
                for (int j = 0; j < cols; j++) {
                    rowTable[i][j] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * 把角色从队伍中移除
     */
    public static void removeMember(byte spriteId, boolean isLoad) {
        // The scan runs from slot 3 down to 0. A match is cleared, the sprite's active flag is set
        // to isLoad, and the members behind it shift forward. For example, removing 1 from {0, 1,
        // 2, 3} gives {0, 2, 3, -1} and lowers lastMember from 3 to 2.
        int tmp;

        for (tmp = 3; tmp >= 0; --tmp) {
            if (formation[tmp] == spriteId) {
                formation[tmp] = -1;
                ResourceLoader.objectSprites[spriteId].setActive(isLoad);

                for (int k = tmp; k < 3; k++) {
                    formation[k] = formation[k + 1];
                    formation[k + 1] = -1;
                }

                lastMember--;
            }
        }
    }

    /**
     * 为角色装备24号物品，已装备时再放一个进背包
     */
    public static void equipSpecial(int id) {
        // Item 24 occupies equipment slot 0, so a second copy goes into the bag through
        // addItemById(24, 1), which is bag 0, index 24.
        if (equipped[id][0][0] == 24) {
            addItemById(24, 1);
            return;
        }

        // The code goes in field 0, and template [0][24] fills the fields after it, matching the
        // bag row layout that recalcStats reads.
        equipped[id][0][0] = 24;
        System.arraycopy(templates[0][24], 0, equipped[id][0], 1, templates[0][24].length);

        refreshStats(id);
    }

    /**
     * brief: 添加经验值的操作需要做
     *
     * @param id 哪个人添加经验值
     * @param exp 最好添加多少 exp 经验值
     */
    public static void addExp(int id, int exp) {
        heroExp[id] += exp;
        if (heroLevels[id] < 99) {
            byte oldLevel = heroLevels[id];

            // Each level's cost is subtracted until the remaining experience falls short or level
            // 99 is reached. For example, level 1 with 0 experience gaining 120 spends 40 to reach
            // level 2, then 70 to reach level 3, and keeps 10.
            while (heroLevels[id] < 99 && heroExp[id] >= expForLevel(heroLevels[id])) {
                heroExp[id] -= expForLevel(heroLevels[id]);
                heroLevels[id]++; // 升一级
            }

            if (oldLevel < heroLevels[id]) {
                int gotLv = heroLevels[id] - oldLevel;
                // Growth is applied only for the levels actually gained, and refreshStats then
                // fills columns 2 and 3 to the new maxima.
                applyGrowth(id, gotLv);
                refreshStats(id);
                // Each level gained adds 30 to GameScreen.score.
                GameScreen.score += gotLv * 30;
            }
        } else {
            heroLevels[id] = 99;
            // At the cap, experience is pinned to the level-99 cost, which is 60 * 99 - 50 = 5890.
            heroExp[id] = expForLevel(heroLevels[id]);
        }
    }

    /**
     * 初始化角色的属性值
     */
    public static void initStats() {
        //角色的属性值
        curStats = new short[][]{
                {40, 20, 60, 100, 15, 30, 10, 10, 100, 100},
                {36, 24, 56, 100, 15, 27, 10, 10, 100, 100},
                {44, 16, 64, 100, 15, 24, 10, 10, 100, 100}};
        // A separate literal from curStats, so the two arrays never share rows. Both must exist
        // before recalcStats or refreshStats run.
        maxStats = new short[][]{
                {40, 20, 60, 100, 15, 30, 10, 10, 100, 100},
                {36, 24, 56, 100, 15, 27, 10, 10, 100, 100},
                {44, 16, 64, 100, 15, 24, 10, 10, 100, 100}};
    }

    /**
     * 把队首放到飞行物旁边
     *
     * @param dir 移动方向系数
     * @param animate 是否重新设置动画
     */
    public static void seatLeader(byte dir, boolean animate) {
        if (animate) {
            // The leader sits at the overlay plus moveOffsets[0][0], which is (0, -28), using
            // animation dir % 4 + 8. Without animate only the position is updated.
            ResourceLoader.objectSprites[formation[0]].setPosition((ResourceLoader.overlaySprite.x
                            + moveOffsets[0][0][0]),
                    ResourceLoader.overlaySprite.y
                            + moveOffsets[0][0][1], (byte) (dir % 4 + 8)); // 设置左右站立动画
            ResourceLoader.objectSprites[formation[0]].animFrame = ResourceLoader.overlaySprite.animFrame;
            ResourceLoader.objectSprites[formation[0]].setActive(true);
        } else {
            // The casts to short are needed because the sum of a short and a byte is an int.
            ResourceLoader.objectSprites[formation[0]].x = (short) (ResourceLoader.overlaySprite.x
                    + moveOffsets[0][0][0]);
            ResourceLoader.objectSprites[formation[0]].y = (short) (ResourceLoader.overlaySprite.y
                    + moveOffsets[0][0][1]);
        }
    }

    /**
     * 卸下24号物品，未装备时从背包中减去一个
     *
     * @param id 角色编号
     */
    public static void removeSpecial(int id) {
        int i;
        // When item 24 is not equipped, one is taken from each bag stack with code 24 instead. A
        // stack reaching 0 is wiped to -1 in all fields.
        if (equipped[id][0][0] == 24) {
            equipped[id][0][0] = -1;
            refreshStats(id);
        } else {
            for (i = 0; i < buffSlots.length; i++) {
                if (buffSlots[i][0] == 24) {
                    buffSlots[i][3]--;
                    if (buffSlots[i][3] < 0)
                        buffSlots[i][3] = 0;

                    if (buffSlots[i][3] == 0) {
                        for (int j = 0; j < 15; j++)
                            buffSlots[i][j] = -1;
                    }
                }
            }
        }
    }

    /**
     * 重置队伍的等级与装备
     *
     * @param flag true 时重置
     */
    public static void resetParty(boolean flag) {
        int i;
        if (flag) {
            // Heroes 0 to 2 lose all three equipment slots and return to level 1 with 0
            // experience. applyGrowth then adds nothing, and refreshStats rebuilds their stats
            // from base values.
            for (i = 0; i < 3; i++) {
                equipped[i][0][0] = -1;
                equipped[i][1][0] = -1;
                equipped[i][2][0] = -1;
                heroLevels[i] = 1;
                heroExp[i] = 0;
                applyGrowth(i, heroLevels[i] - 1);
                refreshStats(i);
            }

            // Index 3 has no stat rows here, and its level is fixed at 99.
            heroLevels[3] = 99;
        }

        // startNew is set whether or not the reset ran.
        GameScreen.startNew = flag;
    }

    /**
     * 动作结束时清除精灵的动作状态
     */
    public static void resetAction(Sprite spr) {
        // The action state is cleared only when advance returns false.
        boolean s = spr.advance((byte) -1);
        if (!s) {
            spr.actionState = -1;
        }
    }

    /**
     * 从飞行物上降落
     */
    public static void land() {
        // A blocked tile keeps the party flying and shows a message. Otherwise every member is
        // placed on the centre of the overlay's tile, 4 pixels lower. For example, overlay x 37
        // gives (37 >> 4 << 4) + 8 = 40.
        if (SpriteCollision.isTileBlocked(ResourceLoader.overlaySprite)) {
            GameScreen.isFlying = true;
            UiDraw.showTitle("这里不能降落", 3085102);
        } else {
            GameScreen.isFlying = false;

            for (int i = 0; i <= lastMember; ++i) {
                if (formation[i] != -1) {
                    ResourceLoader.objectSprites[formation[i]].setPosition((ResourceLoader.overlaySprite.x >> 4 <<
                            4) + 8, (ResourceLoader.overlaySprite.y >> 4 << 4) + 8 + 4, (byte) 1);
                    ResourceLoader.objectSprites[formation[i]].setActive(true);
                }
            }

            // Every history entry is filled with the leader's new position, so followers do not
            // slide back to old positions on the next shiftTrails.
            recordTrail();
            ResourceLoader.objectSprites[formation[0]].actionState = -1;
            ResourceLoader.overlaySprite.setActive(false);
        }
    }

    /**
     * Marks the given upgrade as owned, remembers it in lastTreasure and adds 300 to the score.
     */
    public static void gainTreasure(byte treasure) {
        lastTreasure = treasure;
        GameMenuScreen.upgradeLevels[treasure] = 1;
        GameScreen.score += 300;
    }

    /**
     * Like land, but with no blocking check and no tile snapping. All members are placed exactly
     * at the overlay's position.
     */
    public static void syncPositions() {
        GameScreen.isFlying = false;
        ResourceLoader.overlaySprite.setActive(false);
        for (int i = 0; i <= lastMember; i++) {
            ResourceLoader.objectSprites[formation[i]].setPosition(ResourceLoader.overlaySprite.x, ResourceLoader.overlaySprite.y, (byte) 1);
            ResourceLoader.objectSprites[formation[i]].setActive(true);

        }
        recordTrail();
        ResourceLoader.objectSprites[formation[0]].actionState = -1;
    }

    /**
     * 把角色加入队伍
     */
    public static void addMember(byte spriteId) {
        boolean notExist = true;

        // The duplicate check covers slots 0 to lastMember. A new member goes into the first -1
        // slot from 1 up, so slot 0 is never filled here.
        for (int i = 0; i <= lastMember; i++) {
            if (formation[i] == spriteId) {
                notExist = false;
                break;
            }
        }

        if (notExist) {
            // The first free slot from 1 up is used. The sort below then orders slots 0 to
            // lastMember by sprite id, so a new member with a lower id can become the leader. For
            // example, {2, -1} plus 1 becomes {1, 2}.
            for (int i = 1; i < 4; i++) {
                if (formation[i] == -1) {
                    formation[i] = spriteId;
                    ResourceLoader.objectSprites[spriteId].setActive(true);
                    lastMember++;

                    // 按照sprite的ID有小到大排列
                    for (int j = 0; j < lastMember; j++) {
                        for (int k = j + 1; k <= lastMember; k++) {
                            if (formation[k] < formation[j]) {
                                byte t = formation[k];
                                formation[k] = formation[j];
                                formation[j] = t;
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * 获取角色当前经验值
     *
     * @param id 角色编号
     * @return 当前经验值
     */
    public static int getExp(int id) {
        return heroExp[id];
    }

    /**
     * 重新显示队伍，可选择放回保存的位置
     */
    public static void respawnParty(boolean reposition) {
        // On the ground, every member is shown and optionally moved to the saved touch point. In
        // flight, only the overlay moves, and the leader is seated on it.
        if (!GameScreen.isFlying) {
            for (int i = 0; i <= lastMember; i++) {
                if (reposition)
                    ResourceLoader.objectSprites[formation[i]].setPosition(touchX, touchY, touchMode);
                ResourceLoader.objectSprites[formation[i]].setActive(true);
            }

            if (reposition) {
                recordTrail();
                // The camera is set 160 pixels left of and 120 pixels above the point.
                TileMap.setCamera(touchX - 160, touchY - 120);
            }

            ResourceLoader.objectSprites[formation[0]].actionState = -1;
            return;
        }

        if (reposition) {
            ResourceLoader.overlaySprite.setPosition(touchX, touchY, (byte) 0);
            recordTrail();
            TileMap.setCamera(touchX - 160, touchY - 120);
        }

        ResourceLoader.overlaySprite.setActive(true);
        seatLeader((byte) 1, true);
        ResourceLoader.overlaySprite.actionState = -1;
    }

    /**
     * Swaps the leader with the given slot. Trails are not rebuilt here.
     */
    public static void swapLeader(byte swapId) {
        int tmp = formation[0];
        formation[0] = formation[swapId];
        formation[swapId] = (byte) tmp;
    }

    public static void takeOff() {
        GameScreen.isFlying = true;
        // The tile coordinates are the leader's pixel position divided by 16.
        int tileX = ResourceLoader.objectSprites[formation[0]].x >> 4;
        int tileY = ResourceLoader.objectSprites[formation[0]].y >> 4;
        // Puts the overlay at the centre of the leader's tile, 4 pixels lower.
        ResourceLoader.overlaySprite.setPosition((tileX << 4) + 8, (tileY << 4) + 8 + 4, (byte) 0);
        // With dir 1, the leader gets standing animation 1 % 4 + 8 = 9.
        seatLeader((byte) 1, true);
        ResourceLoader.overlaySprite.actionState = -1;
        ResourceLoader.overlaySprite.setActive(true);
    }

    /**
     * Falls through. With lastMember 3 the trails shift for 2, then 1, then 0. Going back to front
     * lets each history record the member in front before that member is moved in the same pass.
     */
    public static void shiftTrails() {
        switch (lastMember) {
            case 3:
                shiftTrail(2);

            case 2:
                shiftTrail(1);

            case 1:
                shiftTrail(0);

            default:
                return;
        }
    }

    /**
     * Copies the leader's position and direction into all 12 history entries, so any earlier trail
     * is discarded.
     */
    public static void recordTrail() {
        int k;
        for (byte i = 0; i < 4; ++i) {
            for (k = 0; k < 3; ++k) {
                trailX[i][k] = ResourceLoader.objectSprites[formation[0]].x;
                trailY[i][k] = ResourceLoader.objectSprites[formation[0]].y;
                trailDir[i][k] = ResourceLoader.objectSprites[formation[0]].direction;
            }
        }
    }

    /**
     * 释放物品模板数据
     */
    public static void clearTemplates() {
        // After this call, addItem and equipSpecial cannot build rows until loadData runs again.
        templates = null;
        itemNames = null;
    }

    /**
     * 开新游戏时重置队伍
     */
    private static void resetFormation() {
        //设置跟随点
        formation[0] = 0;
        formation[1] = 1;
        formation[2] = 2;
        formation[3] = 3;

        // lastMember 3 matches the four filled slots. resetParty(true) also sets
        // GameScreen.startNew to true.
        lastSlot = 0;
        lastMember = 3;
        resetParty(true);

        for (int i = 0; i < typeCount; i++)
            for (int j = 0; j < 2; j++)
                counters[i][j] = 0;
    }

    /**
     * 清楚背包所有的条目
     */
    private static void clearBuffs() {
        // The bag and GameMenuScreen.itemTable are both wiped to -1, so both must have at least
        // 100 rows of 15.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 15; j++) {
                buffSlots[i][j] = -1;
                GameMenuScreen.itemTable[i][j] = -1;
            }
        }
    }

    /**
     * 让角色升gainLv级
     * @param id 角色编号
     */
    public static void gainLevels(int id,int gainLv){
        // Levels are added directly, and experience is left unchanged, unlike addExp.
        heroLevels[id] += gainLv;
        applyGrowth((byte) id, gainLv);
        refreshStats((byte) id);
        // Adds 30 to the score per level gained, as addExp does.
        GameScreen.score += gainLv * 30;
    }

    /**
     * 装备一个武器
     * @param id
     * @param itemId
     */
    public static void equipItem(int id, int itemId){
        // The code divided by 100 is the bag type, which selects the equipment slot. For example,
        // code 205 goes into slot 2. An item whose code is already equipped there is ignored.
        int tmpRow = GameMenuScreen.itemTable[itemId][0] / 100;
        if (GameMenuScreen.itemTable[itemId][0] == equipped[id][tmpRow][0]) {
            return;
        }

        // The previous equipment row is saved so it can return to the bag or to the itemTable row.
        short[] tmpItem = new short[15];
        System.arraycopy(equipped[id][tmpRow], 0, tmpItem, 0, tmpItem.length);
        System.arraycopy(GameMenuScreen.itemTable[itemId], 0, equipped[id][tmpRow], 0, equipped[id][tmpRow].length);

        // If the old item already has a bag stack, that stack gains one (up to a total of 99), and
        // one of the new item is removed.
        for (int i = 0; i < buffSlots.length; i++) {
            if (buffSlots[i][0] >= 0 &&
                    tmpItem[0] ==
                            buffSlots[i][0]) {
                if ((getBuffValue(buffSlots[i][0]) + 1) <= 99) {
                    buffSlots[i][3]++;
                }
                removeItems(itemId, 1);
                BattleData.recalcStats(id);
                return;
            }
        }

        // If no stack exists and the chosen row still has a count, one is taken from that row and
        // the old item is added as a new stack. With an empty slot, the old code is -1, and
        // addItemById(-1, 1) returns -1 without changes. Otherwise the old item is written back
        // into the chosen row.
        if (GameMenuScreen.itemTable[itemId][3] > 0) {
            removeItems(itemId, 1);
            addItemById(tmpItem[0], 1);
        } else {
            System.arraycopy(tmpItem, 0, GameMenuScreen.itemTable[itemId], 0, GameMenuScreen.itemTable[itemId].length);
        }
        BattleData.recalcStats(id);
    }

    /**
     * 检查还能升级吗?
     * @param id
     * @param gainExp 再得到多少exp？
     * @return 还的升几级
     */
    public static int previewLevels(int id, int gainExp) {
        // Follows the same loop as addExp on copies, so nothing changes. For example, level 2 with
        // 0 experience gaining 200 spends 70 and then 130, reaching level 4, and returns 2.
        int levels = 0;

        if (heroLevels[id] < 99) {
            byte tmpLevel = heroLevels[id];
            int tmpExp = BattleData.heroExp[id] + gainExp;

            while (tmpExp >= BattleData.expForLevel(tmpLevel)) {
                tmpExp -= BattleData.expForLevel(tmpLevel);
                tmpLevel++;
            }
            levels = tmpLevel > heroLevels[id] ? tmpLevel - heroLevels[id] : 0;
        }

        return levels;
    }

    /**
     * 使用道具
     */
    public static void useItem(int id,int itemId){
        // Field 4 of the row selects the effect, and field 5 gives the percentage. Effect 12 sets
        // both column 2 and column 3 to that percentage of their maxima. Effect 10 adds to column
        // 2 and effect 11 adds to column 3, each capped at the maximum.
        if (GameMenuScreen.itemTable[itemId][4] == 12) {
            BattleData.curStats[id][2] =
            (short)((BattleData.maxStats[id][2] *
                    GameMenuScreen.itemTable[itemId][5]) / 100);
            BattleData.curStats[id][3] =
            (short)((BattleData.maxStats[id][3] *
                    GameMenuScreen.itemTable[itemId][5]) / 100);
        } else if (GameMenuScreen.itemTable[itemId][4] ==
                10) {
            // For example, a maximum of 200 and a value of 30 add 60.
            BattleData.curStats[id][2] +=
            (BattleData.maxStats[id][2] *
                    GameMenuScreen.itemTable[itemId][5]) / 100;
            if (BattleData.curStats[id][2] >
                    BattleData.maxStats[id][2]) {
                BattleData.curStats[id][2] =
                BattleData.maxStats[id][2];
            }
        } else if (GameMenuScreen.itemTable[itemId][4] ==
                11) {
            BattleData.curStats[id][3] +=
            (BattleData.maxStats[id][3] *
                            GameMenuScreen.itemTable[itemId][5]) / 100;
            if (BattleData.curStats[id][3] >
                    BattleData.maxStats[id][3]) {
                BattleData.curStats[id][3] =
                BattleData.maxStats[id][3];
            }
        }
        // One item is removed whatever the effect code was.
        removeItems(itemId, 1);
    }

    /**
     * For each column from 2 to statCount - 1, the value grows by levelGains[heroId][column] *
     * levels. Nothing changes while the hero is at level 1. For example, hero 0 gaining 2 levels
     * gets +52 in column 2 and +20 in column 3.
     */
    private static void applyGrowth(int heroId, int levels) {
        int stats;

        if (heroLevels[heroId] != 1) {
            for (stats = 2; stats < statCount; stats++) {
                heroStats[heroId][stats] =
                        (short) (heroStats[heroId][stats] +
                                levelGains[heroId][stats] * levels);
            }
        }
    }

    // 物品编号 = 背包类型 * 100 + 序号
    public static int addItemById(int itemId, int count) {
        // The code is split back into bag and index. For example, 305 becomes bag 3, index 5.
        return addItem((byte) (itemId / 100), (byte) (itemId % 100), count);
    }
}
