/*
 * Runs the in-game menu screen and its overlays: enterMenu saves the scene to return to, picks a
 * mode and a set of pages (menuItemIds), loads sheets and party data, and switches to scene 11.
 * Then handleInput reads key masks through GameScreen.consumeKey and changes the shared static
 * cursor fields (state, menuIndex, selectedIndex, listIndex, rowIndex, scrollOffset). It sets
 * needsRedraw, which paint checks before drawing the whole screen; otherwise paint redraws only
 * the treasure page and the overlays. Inventory and shop pages copy rows from BattleData tables
 * into itemTable or subItemTable, sort or filter them, and index those copies. Buying, selling,
 * equipping, using items, treasure upgrades and realm upgrades all write back to BattleData. close
 * clears the loaded sheets and fighters and restores the saved scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
    /**
     * Label ids for the category column drawn beside the item list in mode 0. Its length is also
     * the wrap limit when the category cursor moves up or down.
     */
    private static int[] menuTitleIds;
    private static int menuCount;
    /**
     * Page id for each tab. Both paint and handleInput switch on menuItemIds[menuIndex], so the
     * ids chosen in enterMenu decide which page code runs.
     */
    private static int[] menuItemIds;
    /**
     * Number of valid entries in messageLines. It is set together with messageLines in
     * buildUpgradeText and read by the case 87 drawing loops.
     */
    private static int messageLineCount;
    /**
     * shortTable label shown in the middle of the save page: 35 or 36 from initSavePage depending
     * on whether the slot's record is set, then 37 or 38 after a save attempt.
     */
    private static int saveLabelId;
    public static Image iconSheet;
    public static Image extraSheet;
    public static Image bagSheet;
    public static Image slotSheet;
    /**
     * Number of filled entries in heroSlots and heroFighters. loadParty rebuilds it from the
     * formation, and every party loop and cursor wrap in this class uses it as the bound.
     */
    private static int partySize;
    /**
     * Per-attribute totals (13 entries) of the item currently worn in the compared slot, built by
     * computeItemStats. paintCompare subtracts these from candidateStats to choose the arrow and
     * the difference it shows.
     */
    private static int[] equippedStats;
    /**
     * Per-attribute totals of the item under the cursor. It is paired with equippedStats, and both
     * must be rebuilt whenever the cursor, the hero or the slot changes.
     */
    private static int[] candidateStats;
    public static Image panelBackground;
    public static Image tabSheet;
    public static Image shopTabSheet;
    /**
     * Scene id captured by enterMenu before it switches to scene 11. close goes back to it. paint
     * also checks for 8 to draw the battle screen under the dimmer instead of the tile map.
     */
    public static int returnSceneId = -1;
    /**
     * Menu variant chosen by enterMenu (0 to 5). It selects the tab bar, what back does, and
     * whether confirming an item uses it in battle (2) or opens the action list (0).
     */
    private static int mode = -1;
    /**
     * Focus level inside the current page. -1 means the tab bar has focus; 0, 1 and 2 are deeper
     * levels whose meaning depends on the page (for example category, item list and candidate
     * list).
     */
    public static int state = -1;
    public static int menuIndex = 0;
    public static int selectedIndex = 0;
    public static int listIndex = 0;
    public static int subIndex = 0;
    public static int rowIndex = 0;
    /**
     * Animation counter. Drawing code passes animTick >> 3 as a phase, so the cursor corners and
     * side arrows change every eighth tick. It is reset to 0 in enterMenu.
     */
    private static byte animTick = 0;
    /**
     * Factor applied to shop prices both in the price column and in the unit price given to
     * openPurchase, so what is shown and what is charged stay equal.
     */
    private static int statMultiplier = 1;
    public static boolean needsRedraw = false;
    private static String[] helpLines = null;
    /**
     * bagSheet icon index for each of the three equipment slot rows on page 14, passed to
     * paintIcon in slot order.
     */
    private static byte[] gradeIndexes = {0, 4, 5, 3};
    /**
     * Working copy of inventory rows from BattleData.buffSlots, capped at 100 rows. Column 0 is
     * the item id (id / 100 is the group, id % 100 indexes the names and templates), 1 the bound
     * hero or -1, 2 the level requirement, 3 the count, 4 and 5 the main attribute and value, 6
     * the bonus count in its ones digit, and 7 onward the bonus attribute/value pairs.
     */
    public static short[][] itemTable = new short[100][15];
    public static int itemCount = 0;
    /**
     * shortTable label ids paired index by index with statSlotTypes: entry i labels maxStats
     * column statSlotTypes[i] in the two-column stat block of page 0.
     */
    private static final int[] statSlotKeys = { 23, 24, 26, 27, 25 };
    public static final int[] statBoostKeys = { 20, 21 };
    private static final byte[] statSlotTypes = { 0, 1, 4, 5, 6 };
    /**
     * Number of list rows on screen. Every scroll clamp uses it, and tab changes set it to 3 or 4,
     * so list paging and the row maths depend on it.
     */
    private static byte visibleRows = 4;
    /**
     * Index of the item shown in the top list row. Row r shows entry scrollOffset + r, and its
     * upper limit is itemCount - visibleRows.
     */
    public static int scrollOffset = 0;
    /**
     * Shop entries copied from BattleData.pairTable as {item id, base price}, selected by id / 100
     * in filterSubItems.
     */
    public static short[][] subItemTable = new short[100][2];
    public static int subItemCount = 0;
    /**
     * Offsets from (122, 41) for the four treasure icons on the treasure page. Entry 0 is where
     * the selected treasure is drawn and where the cursor frame sits.
     */
    public static int[][] anchorOffsets = {{25, 50}, {50, 25}, {25, 0}, {0, 25}};
    /**
     * Vertical scroll of the treasure description text. paintTreasurePage advances it, and every
     * treasure change resets it with scrollTicks.
     */
    public static int descScrollY = 0;
    public static int scrollTicks = 0;
    /**
     * Set when the hero list was opened from the treasure page. It makes equipSelecting equip a
     * treasure through equipSlot instead of using or equipping an inventory item.
     */
    private static boolean itemConfirmed = false;
    /**
     * Cost of the next treasure level, indexed [treasure][current level]. Treasures 0 and 1 are
     * paid in soul and 2 and 3 in money. Example: treasure 2 at level 1 costs 4000 money to reach
     * level 2.
     */
    public static int[][] upgradeCosts = {{0, 20, 30, 50, 70}, {0, 20, 30, 50, 70}, {0, 4000, 6000, 10000, 15000}, {0, 500, 2000, 3500, 10000}};
    /**
     * Level 0 to 5 for each of the four treasures. 0 means not obtained, which blocks equipping
     * and upgrading on the treasure page.
     */
    public static int[] upgradeLevels = {0, 0, 0, 0};
    /**
     * Treasure slot of each hero as {shortTable label, treasure index}. {54, -1} is the empty
     * state that resetBonuses restores, and label 54 is also what empty equipment rows display.
     */
    public static int[][] equipSlots = {{54, -1}, {54, -1}, {54, -1}};
    /**
     * Icon column for each treasure in iconSheet, set by buildDescription: 2 for level 0, 0 for
     * levels 1 to 3, 1 for level 4 and above.
     */
    public static int[] slotColors = {0, 0, 0, 0};
    public static String[] descriptionLines = null;
    public static String[] compareLines = null;
    public static String statusText = null;
    private static int upgradeTarget = 0;
    /**
     * Highest realm index reached by each hero, from -1 (none) to 9, the last index of
     * upgradeIcons. The realm list on page 87 starts just after this value.
     */
    public static int[] upgradeProgress = {-1, -1, -1};
    /**
     * Soul cost to reach realm target t, indexed by t. Example: target 2 costs 30.
     */
    private static int[] upgradeExpCosts = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * shortTable label for each realm index 0 to 9. Its length of 10 bounds upgradeTarget and the
     * list on page 87.
     */
    private static final int[] upgradeIcons = {102, 103, 104, 105, 106, 107, 108, 109, 110, 111};
    private static final String[] realmNames = {"散人", "灵虚", "和合", "元婴", "空冥", "履霜", "渡劫", "寂灭", "大乘", "上仙"};
    private static String messageText = null;
    /**
     * Per-stat gain per realm level. applyStatBoost adds each entry times the amount to columns 0
     * to 5 of heroStats and curStats; buildUpgradeText lists columns 2, 3, 0, 1 and 5 in its text.
     */
    private static int[] statGains = {30, 10, 60, 36, 0, 1};
    private static String[] messageLines = null;
    /**
     * Options of the main menu list on page 4. Each id selects both the 25 px row of tabSheet that
     * is drawn and the sub-page handled once state becomes 1.
     */
    private static int[] mainMenuIds = {0, 1, 5, 6, 7, 8};
    /**
     * Set after a save attempt so the save page waits for the mask 458784 before leaving, instead
     * of offering another save.
     */
    private static boolean waitingKey = false;
    /**
     * First help-text line shown on sub-page 7. It ranges from 0 to listSize - 1 and is also the
     * scroll bar position.
     */
    private static short listTop = 0;
    /**
     * Number of scroll positions for the help text, and the scroll bar's count.
     */
    private static short listSize = 0;
    /**
     * Number of help lines drawn per screen: 6, or fewer when the whole text is shorter.
     */
    private static short listPage = 0;
    /**
     * True while the quantity prompt is open. While true, handleInput only reads prompt keys and
     * paintCursor draws nothing.
     */
    private static boolean purchasePending = false;
    /**
     * Which prompt is open: 0 removes items with no money change, 1 buys from the shop, 2 adds
     * money then removes items. It also indexes buttonLabelIds for the prompt title.
     */
    private static byte purchaseType = -1;
    /**
     * Upper bound of purchaseCount. A value of 1 turns off the arrows and the count changes.
     */
    private static int purchaseMax = 99;
    private static int purchaseCount = 1;
    /**
     * Price per unit. Type 1 charges it and type 2 pays it, both multiplied by purchaseCount.
     */
    private static int purchaseUnitPrice = 1;
    private static int purchaseItemId = 1;
    private static boolean purchaseStackable = false;
    /**
     * Prompt title label for each purchaseType, indexed 0 to 2.
     */
    private static int[] buttonLabelIds = {16, 39, 40};
    /**
     * True while the small option or hero list overlay is open. The flags below choose which
     * variant of it is in charge, and handleInput checks them in a fixed order.
     */
    private static boolean selectionActive = false;
    private static boolean equipSelecting = false;
    private static boolean equipConfirming = false;
    private static boolean confirmPending = false;
    private static boolean upgradeSelecting = false;
    private static boolean itemActionPending = false;
    private static boolean useSelecting = false;
    /**
     * Hero the open hero list is fixed to, or -1. When it is not -1, the cursor keys do nothing,
     * because the list holds only that hero.
     */
    private static int lockedHero = -1;
    /**
     * Scroll offsets and delay counters for the two description boxes in the upgrade and replace
     * comparison overlays. They are reset whenever such an overlay opens.
     */
    private static int compareScroll = 0;
    private static int compareTick = 0;
    private static int compareScroll2 = 0;
    private static int compareTick2 = 0;
    /**
     * Hero ids of the current party, in formation order, filled by loadParty. selectedIndex
     * indexes it to find the hero whose data is shown.
     */
    private static int[] heroSlots = new int[3];
    /**
     * One sprite per party slot. These are created only when loadParty loads sprites and
     * are cleared by close.
     */
    private static Sprite[] heroFighters = new Sprite[3];

    /**
     * Rebuilds subItemTable from the pairTable entries whose id / 100 equals group, keeping table
     * order. For example group 3 keeps ids 300 to 399 such as 305. There are 100 destination rows,
     * so more matches than that would not fit.
     */
    private static void filterSubItems(int group) {
        subItemCount = 0;
        for (int i = 0; i < BattleData.entryCount; i++) {
            if (BattleData.pairTable[i][0] / 100 == group) {
                System.arraycopy(BattleData.pairTable[i], 0, subItemTable[subItemCount], 0, BattleData.pairTable[i].length);
                ++subItemCount;
            }
        }
    }

    /**
     * Sets statusText for the treasure page. Level 0 gives an empty string. Otherwise heroes 0 to
     * 2 are scanned for a slot holding treasure id: a match writes that hero's name and the
     * equipped text and returns, and if none matches the not-equipped text set during the loop
     * remains.
     */
    private static void updateEquipStatus(int id) {
        if (upgradeLevels[id] != 0) {
            for (int i = 0; i < 3; ++i) {
                if (equipSlots[i][1] == id) {
                    statusText = String.valueOf(BattleData.heroNames[i]) + "已装备";
                    return;
                }
                statusText = "未装备";
            }
        } else {
            statusText = "";
        }
    }

    /**
     * Fills messageLines for the realm page. -1 writes the congratulation text for the selected
     * hero wrapped at 136. Any other value lists the required realm, the gains statGains times
     * level and the soul cost, wrapped at 156. Example: level 3 with upgradeTarget 2 gives life
     * +180, mana +108, attack +90, defence +30, speed +3 and cost 30.
     */
    private static void buildUpgradeText(int level) {
        if (level == -1) {
            messageText = new StringBuffer("$恭喜您！$").append(BattleData.heroNames[heroSlots[selectedIndex]]).append("已经修炼到最高境界。").toString();
            messageLines = GameText.splitText(messageText, 136);
            messageLineCount = messageLines.length;
        } else {
            // Target realm 0 has no prerequisite, so its text says none. Other targets name the
            // realm just below them, realmNames[upgradeTarget - 1].
            if (upgradeTarget == 0) {
                messageText = new StringBuffer("$需修仙级别:无$生命+").append(statGains[2] * level).append(",魔力+").append(statGains[3] * level).append(",攻击+").append(statGains[0] * level).append(",防御+").append(statGains[1] * level).append(",速度+").append(statGains[5] * level).append(".升级需").append(upgradeExpCosts[upgradeTarget]).append("个精魄,是否升级?").toString();
            } else {
                messageText = new StringBuffer("$需修仙级别:").append(realmNames[upgradeTarget - 1]).append("$生命+").append(statGains[2] * level).append(",魔力+").append(statGains[3] * level).append(",攻击+").append(statGains[0] * level).append(",防御+").append(statGains[1] * level).append(",速度+").append(statGains[5] * level).append(".升级需").append(upgradeExpCosts[upgradeTarget]).append("个精魄,是否升级?").toString();
            }
            messageLines = GameText.splitText(messageText, 156);
            messageLineCount = messageLines.length;
        }
    }

    /**
     * Maps an attribute to a paintNumber style: 4, 6, 8 and 9 give style 2 (number followed by the
     * suffix glyph) and all others give the plain style 0.
     */
    private static int getBonusGroup(int attr) {
        switch (attr) {
            case 4:
            case 6:
            case 8:
            case 9: {
                attr = 2;
                break;
            }
            default: {
                attr = 0;
            }
        }
        return attr;
    }

    /**
     * Leaves the menu. The sheet images and the party fighters are dropped so they can be
     * released, and they must be reloaded by the next enterMenu.
     */
    public static void close() {
        extraSheet = null;
        bagSheet = null;
        iconSheet = null;
        for (int i = 0; i < partySize; ++i) {
            heroFighters[i] = null;
        }
        // A size of -1 makes the party loops do nothing until loadParty rebuilds it.
        partySize = -1;
        GameScreen.setScene(returnSceneId);
    }

    /**
     * Opens the quantity prompt and hides the option list, since paintPrompt and
     * paintSelectionPanel would otherwise both draw. The count starts at 1, and the last parameter
     * is not read.
     */
    private static void openPurchase(byte category, int maxCount, int itemId, int price, boolean bl) {
        selectionActive = false;
        purchasePending = true;
        purchaseType = category;
        purchaseCount = 1;
        purchaseMax = maxCount;
        purchaseItemId = itemId;
        purchaseUnitPrice = price;
        purchaseStackable = false;
        GameScreen.clearKeys();
    }

    /**
     * Copies the non-empty buffSlots rows (id not negative) whose group id / 100 equals type into
     * itemTable. With autoSelect, an empty result shows a title and leaves state unchanged;
     * otherwise it moves focus to the list at entry 0. It does not reset rowIndex or scrollOffset.
     */
    private static void filterItemsByType(byte type, boolean autoSelect) {
        itemCount = 0;
        for (int i = 0; i < BattleData.buffSlots.length; ++i) {
            if (BattleData.buffSlots[i][0] < 0 || BattleData.buffSlots[i][0] / 100 != type) continue;
            System.arraycopy(BattleData.buffSlots[i], 0, itemTable[itemCount], 0, BattleData.buffSlots[i].length);
            ++itemCount;
        }
        if (autoSelect) {
            if (itemCount == 0) {
                UiDraw.showTitle("无可用物品", 3085102);
            } else {
                state = 1;
                listIndex = 0;
            }
        }
    }

    /**
     * Entry point for every menu variant. The shared cursor fields are reset before the mode
     * switch, so a page never starts with indexes left from the last time the menu was open.
     */
    public static void enterMenu(int newMode) {
        returnSceneId = GameScreen.sceneId;
        mode = newMode;
        // returnSceneId is captured before the scene change, so close returns to the screen the menu
        // was opened from.
        GameScreen.setScene(11);
        animTick = 0;
        selectionActive = false;
        purchasePending = false;
        UiDraw.popupActive = false;
        UiDraw.messageActive = false;
        needsRedraw = true;
        menuIndex = 0;
        selectedIndex = 0;
        listIndex = 0;
        subIndex = 0;
        rowIndex = 0;
        scrollOffset = 0;
        // Each mode sets its page ids, and the starting state decides where focus begins: -1
        // starts on the tab bar, 0 or 1 starts inside a page.
        switch (mode) {
            case 0: {
                menuItemIds = new int[]{0, 14, 2, 3, 114};
                menuTitleIds = new int[]{80, 81, 82, 83, 85};
                menuCount = menuItemIds.length;
                state = -1;
                // Mode 0 loads the two sheets it draws from and builds the party with fighters
                // placed at camera + (111, 87). The page 0 drawing and handleMenuMove use the same
                // point.
                bagSheet = ResourceLoader.loadPackedImage("/u/p");
                iconSheet = ResourceLoader.loadPackedImage("/u/t");
                loadParty(true, TileMap.getCameraX() + 72 + 19 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                break;
            }
            case 1: {
                if (GameScreen.dialogOpen) {
                    GameScreen.isUnlocked(12);
                    statMultiplier = 1;
                }
                visibleRows = 4;
                // Shop mode: four tabs whose ids 80 to 83 all reach the shop list page.
                // filterSubItems(0) fills the first tab, and each later tab change refilters with
                // the tab index as the group.
                menuItemIds = new int[]{81, 82, 83, 80};
                menuCount = menuItemIds.length;
                filterSubItems(0);
                state = -1;
                break;
            }
            case 2: {
                visibleRows = 4;
                menuItemIds = new int[]{98};
                menuCount = menuItemIds.length;
                if (mode == 2) {
                    // Battle item mode shows only category 0 (group 3 entries) and goes straight
                    // to the list when it is not empty. loadParty runs without sprites, since only
                    // heroSlots is needed there.
                    filterItemsByCategory(0, true);
                } else {
                    state = 0;
                    filterItemsByCategory(0, false);
                }
                loadParty(false, 0, 0);
                break;
            }
            case 3: {
                // Save mode opens page 4 already at state 1 with selectedIndex 2. mainMenuIds[2]
                // is 5, so the save sub-page handles input right away.
                menuItemIds = new int[]{4};
                menuCount = menuItemIds.length;
                state = 1;
                selectedIndex = 2;
                initSavePage();
                break;
            }
            case 4: {
                visibleRows = 4;
                menuItemIds = new int[]{99};
                menuCount = menuItemIds.length;
                // Shop list limited to group 3, starting inside the list (state 0). Back from it
                // closes the menu instead of returning to a tab bar.
                filterSubItems(3);
                state = 0;
                break;
            }
            case 5: {
                // Opens the main menu list on page 4 at state 0. mode 1's back key calls
                // enterMenu(5) to reach it.
                menuItemIds = new int[]{4};
                menuCount = menuItemIds.length;
                state = 0;
                initSavePage();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives treasure to hero. Any hero already holding it first takes over hero's old slot
     * contents, so the two slots swap. The slot label is then picked by treasure and level:
     * 115/117/119/121 for levels 1 to 3, and 116/118/120/122 for any other level. Example: hero 1
     * holds treasure 2 and hero 0 holds treasure 0; equipSlot(0, 2) moves {label, 0} to hero 1 and
     * treasure 2 to hero 0.
     */
    private static void equipSlot(int hero, int treasure) {
        for (int i = 0; i < 3; ++i) {
            if (equipSlots[i][1] != treasure) continue;
            equipSlots[i][1] = equipSlots[hero][1];
            equipSlots[i][0] = equipSlots[hero][0];
        }
        if (upgradeLevels[treasure] > 0 && upgradeLevels[treasure] <= 3) {
            if (treasure == 0) {
                equipSlots[hero][0] = 115;
            } else if (treasure == 1) {
                equipSlots[hero][0] = 117;
            } else if (treasure == 2) {
                equipSlots[hero][0] = 119;
            } else if (treasure == 3) {
                equipSlots[hero][0] = 121;
            }
            equipSlots[hero][1] = treasure;
        } else {
            if (treasure == 0) {
                equipSlots[hero][0] = 116;
            } else if (treasure == 1) {
                equipSlots[hero][0] = 118;
            } else if (treasure == 2) {
                equipSlots[hero][0] = 120;
            } else if (treasure == 3) {
                equipSlots[hero][0] = 122;
            }
            equipSlots[hero][1] = treasure;
        }
        updateEquipStatus(treasure);
    }

    /**
     * Adds statGains[i] * amount to columns 0 to 5 of both heroStats and curStats for one hero, so
     * the current values rise with the base values. Example: amount 3 adds 90 to column 0 and 180
     * to column 2. The third parameter is not read.
     */
    private static void applyStatBoost(int hero, int amount, int unused) {
        for (int i = 0; i < statGains.length; ++i) {
            BattleData.heroStats[hero][i] += statGains[i] * amount;
            BattleData.curStats[hero][i] += statGains[i] * amount;
        }
    }

    /**
     * Turns the category tab index into an item group (0 to 3, 1 to 0, 2 to 1, 3 to 2), so the
     * first tab lists group 3 entries. Any other value copies every non-empty row. The result is
     * sorted by id in every case.
     */
    private static void filterItemsByCategory(int category, boolean autoSelect) {
        switch (category) {
            case 0: {
                GameMenuScreen.filterItemsByType((byte)3, autoSelect);
                break;
            }
            case 1: {
                GameMenuScreen.filterItemsByType((byte)0, autoSelect);
                break;
            }
            case 2: {
                GameMenuScreen.filterItemsByType((byte)1, autoSelect);
                break;
            }
            case 3: {
                GameMenuScreen.filterItemsByType((byte)2, autoSelect);
                break;
            }
            default: {
                itemCount = 0;
                for (int i = 0; i < BattleData.buffSlots.length; ++i) {
                    if (BattleData.buffSlots[i][0] < 0) continue;
                    System.arraycopy(BattleData.buffSlots[i], 0, itemTable[itemCount], 0, BattleData.buffSlots[i].length);
                    ++itemCount;
                }
                if (autoSelect) {
                    if (itemCount == 0) {
                        UiDraw.showTitle("无可用物品", 3085102);
                    } else {
                        state = 1;
                        listIndex = 0;
                    }
                }
            }
        }
        GameMenuScreen.sortItems();
    }

    public static void paint(Graphics graphics) {
        // Full redraw: background, dimmer, window, tab bar, then the page body. The trailing
        // overlays are drawn last so they stay on top.
        if (needsRedraw) {
            // After returning from battle (scene 8) the battle screen is drawn under the menu; any
            // other scene draws the tile map at the camera with its layers.
            switch (returnSceneId) {
                case 8: {
                    GameScreen.battleScreen.render(graphics);
                    UiDraw.paintDimmer(graphics, 0, 136);
                    break;
                }
                default: {
                    TileMap.render(graphics, TileMap.getCameraX(), TileMap.getCameraY());
                    UiDraw.paintLayers(graphics);
                    UiDraw.paintDimmer(graphics, 0, 136);
                }
            }
            UiDraw.paintWindow(graphics);
            // Modes 2 to 5 have no tab bar. Mode 1 draws shopTabSheet tabs 44 px apart, and mode 0
            // draws slotSheet tabs 35 px apart. The selected tab uses the right-hand frame, one
            // pixel up and to the left, and slightly larger.
            if (mode != 5 && mode != 3) {
                if (mode == 1) {
                    int n = 0;
                    while (n < menuCount) {
                        if (n == menuIndex) {
                            UiDraw.drawImageTransformed(graphics, shopTabSheet, 40, n * 21, 42, 21, 0, n * 44 + 72 - 1, 15);
                        } else {
                            UiDraw.drawImageTransformed(graphics, shopTabSheet, 0, n * 21, 40, 19, 0, n * 44 + 72, 16);
                        }
                        ++n;
                    }
                } else if (mode != 4 && mode != 2) {
                    int n = 0;
                    while (n < menuCount) {
                        if (n == menuIndex) {
                            UiDraw.drawImageTransformed(graphics, slotSheet, 35, n * 25, 35, 22, 0, n * 35 + 72 - 1, 15);
                        } else {
                            UiDraw.drawImageTransformed(graphics, slotSheet, 0, n * 25, 33, 20, 0, n * 35 + 72, 16);
                        }
                        ++n;
                    }
                }
            }
            switch (menuItemIds[menuIndex]) {
                case 0: {
                    // Page 0: sprite, name caption, level, stat bars, experience bar and the five
                    // statSlotKeys stats. In state 0, side arrows appear only when there is more
                    // than one hero to switch to.
                    GameMenuScreen.paintFrame(graphics, true, true);
                    UiDraw.paintButtonFrame(graphics, 87, 41, 46, 50, 6);
                    heroFighters[selectedIndex].paint(graphics);
                    GameMenuScreen.paintCaption(graphics, 160, 41, 60, BattleData.heroLabelIds[heroSlots[selectedIndex]]);
                    if (state == 0) {
                        if (partySize > 1) {
                            UiDraw.paintSideArrows(graphics, 87, 58, 46, animTick >> 3, false);
                        } else {
                            GameMenuScreen.paintCursor(graphics, 156, 40, 68, 22, -(animTick >> 3));
                        }
                    }
                    int hero = heroSlots[selectedIndex];
                    UiDraw.paintPanel(graphics, 83, 91, 60, 20, 1);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[19], 88, 96, 15526577, 0);
                    paintNumber(graphics, BattleData.getLevel(hero), 124, 96, 0);
                    UiDraw.paintPanel(graphics, 148, 67, 92, 50, 1);
                    UiDraw.paintStatBars(graphics, 153, 77, heroSlots[selectedIndex], 56, 15526577, true, true);
                    UiDraw.paintPanel(graphics, 82, 130, 156, 72, 1);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[22], 87, 142, 15526577, 0);
                    UiDraw.paintExpBar(graphics, 123, 142, heroSlots[selectedIndex]);
                    // Even indexes go in the left column and odd ones in the right, both moving
                    // down 14 px per pair. Example: i = 0 and 1 share y 156, i = 2 and 3 share y
                    // 170, and i = 4 is alone at y 184 on the left.
                    for (int i = 0; i < statSlotKeys.length; ++i) {
                        if (i % 2 == 0) {
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[statSlotKeys[i]], 87, (i / 2 + 1) * 14 + 142, 15526577, 0);
                            paintNumber(graphics, BattleData.maxStats[heroSlots[selectedIndex]][statSlotTypes[i]], 123, (i / 2 + 1) * 14 + 142, GameMenuScreen.getBonusGroup(statSlotTypes[i]));
                        } else {
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[statSlotKeys[i]], 160, (i + 1) / 2 * 14 + 142, 15526577, 0);
                            paintNumber(graphics, BattleData.maxStats[heroSlots[selectedIndex]][statSlotTypes[i]], 196, (i + 1) / 2 * 14 + 142, GameMenuScreen.getBonusGroup(statSlotTypes[i]));
                        }
                    }
                    break;
                }
                case 98:
                case 2: {
                    int currentMode = mode;
                    GameMenuScreen.paintFrame(graphics, true, true);
                    GameMenuScreen.paintMoneyBar(graphics);
                    // In battle mode the list spans the full width and there is no category
                    // column; the detail panel sits below the rows at y (visibleRows - 1) * 24 +
                    // 46, which is 118 for four rows.
                    if (currentMode == 2) {
                        UiDraw.paintPanel(graphics, 82, (visibleRows - 1) * 24 + 46, 154, 78, 1);
                        if (!equipSelecting && state == 1) {
                            GameMenuScreen.paintItemSlot(graphics, listIndex, 87, (visibleRows - 1) * 24 + 46 + 5, currentMode);
                        }
                        GameMenuScreen.paintRows(graphics, 0);
                        break;
                    }
                    // Category column: one 26 px box per menuTitleIds entry from y 41. The cursor
                    // is drawn over selectedIndex only while the category has focus (state 0).
                    for (int i = 0; i < menuTitleIds.length; ++i) {
                        int top = i * 26 + 41;
                        UiDraw.paintPanel(graphics, 82, top, 36, 26, 1);
                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[menuTitleIds[i]], 100, top + 13, 15526577, 3);
                    }
                    if (state == 0) {
                        GameMenuScreen.paintCursor(graphics, 80, selectedIndex * 26 + 40, 40, 28, -(animTick >> 3));
                    }
                    UiDraw.paintPanel(graphics, 118, (visibleRows - 1) * 24 + 46, 120, 78, 1);
                    if (!equipSelecting && (state == 1 || state == 0)) {
                        GameMenuScreen.paintItemSlot(graphics, listIndex, 123, (visibleRows - 1) * 24 + 46 + 5, currentMode);
                    }
                    GameMenuScreen.paintRows(graphics, 36);
                    break;
                }
                case 3: {
                    GameMenuScreen.paintFrame(graphics, false, true);
                    UiDraw.resetClip(graphics);
                    int n = 0;
                    while (n < helpLines.length) {
                        String string = helpLines[n];
                        // The help lines are centred vertically in a 183 px area below y 41.
                        // Example: 5 lines of height 16 leave (183 - 80) / 2 = 51, so the first
                        // line is drawn at y 92.
                        int top = (183 - helpLines.length * GameText.fontHeight) / 2 + 41;
                        UiDraw.drawTextAligned(graphics, string, 82, GameText.fontHeight * n + top, 6, 65280);
                        ++n;
                    }
                    break;
                }
                case 4: {
                    // Main menu list: mainMenuIds rows of 25 px centred in 240 px, starting at
                    // (240 - 150) / 2 = 45 for six entries. Once state leaves 0 the chosen
                    // sub-page is drawn instead.
                    if (state == 0) {
                        GameMenuScreen.paintFrame(graphics, true, true);
                        int n = 0;
                        while (n < mainMenuIds.length) {
                            if (n == selectedIndex) {
                                UiDraw.drawImageTransformed(graphics, tabSheet, 94, mainMenuIds[n] * 25, 94, 25, 0, 114, (240 - mainMenuIds.length * 25) / 2 + n * 25 - 1);
                            } else {
                                UiDraw.drawImageTransformed(graphics, tabSheet, 0, mainMenuIds[n] * 25, 91, 23, 0, 115, n * 25 + (240 - mainMenuIds.length * 25) / 2);
                            }
                            ++n;
                        }
                        break;
                    }
                    switch (mainMenuIds[selectedIndex]) {
                        case 5: {
                            GameMenuScreen.paintFrame(graphics, true, true);
                            UiDraw.paintPanel(graphics, 80, 90, 160, 60, 1);
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[saveLabelId], 160, 120, 15526577, 3);
                            break;
                        }
                        case 6: {
                            GameMenuScreen.paintFrame(graphics, true, false);
                            GameMenuScreen.paintVolumePanel(graphics);
                            break;
                        }
                        case 7: {
                            GameMenuScreen.paintFrame(graphics, true, true);
                            // Help text sub-page: listPage lines from listTop, 24 px apart, with a
                            // scroll bar over listSize positions.
                            UiDraw.paintScrollBar(graphics, 229, 39, 158, listSize, listTop);
                            UiDraw.resetClip(graphics);
                            int n = 0;
                            while (n < listPage) {
                                UiDraw.drawTextAligned(graphics, GameScreen.helpTextLines[listTop + n], 82, n * 24 + 46, 20, 15526577);
                                ++n;
                            }
                            break;
                        }
                        case 8: {
                            GameMenuScreen.paintFrame(graphics, true, true);
                            UiDraw.paintPanel(graphics, 80, 90, 160, 60, 1);
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[33], 160, 120, 15526577, 3);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 14: {
                    // Page 14: the hero's three equipment slots, one 22 px row each from y 61. It
                    // shows the item name when the slot's id is not negative and label 54
                    // otherwise, followed by the treasure row from equipSlots.
                    GameMenuScreen.paintFrame(graphics, true, true);
                    GameMenuScreen.paintCaption(graphics, 130, 38, 60, BattleData.heroLabelIds[heroSlots[selectedIndex]]);
                    if (state == 0) {
                        if (partySize > 1) {
                            UiDraw.paintSideArrows(graphics, 130, 43, 62, animTick >> 3, false);
                        } else {
                            GameMenuScreen.paintCursor(graphics, 126, 37, 68, 22, -(animTick >> 3));
                        }
                    }
                    for (int n = 0; n < 3; ++n) {
                        int top = n * 22 + 61;
                        int hero = heroSlots[selectedIndex];
                        UiDraw.paintPanel(graphics, 82, top, 26, 23, 1);
                        UiDraw.paintPanel(graphics, 108, top, 54, 23, 1);
                        short equippedId = BattleData.equipped[hero][n][0];
                        if (equippedId >= 0) {
                            GameMenuScreen.paintIcon(graphics, gradeIndexes[n], 95, top + 13);
                            UiDraw.drawBitmapText(graphics, BattleData.itemNames[equippedId / 100][equippedId % 100], 135, top + 13, 15526577, 3);
                        } else {
                            GameMenuScreen.paintIcon(graphics, gradeIndexes[n], 95, top + 13);
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[54], 135, top + 13, 15526577, 3);
                        }
                    }
                    UiDraw.paintPanel(graphics, 82, 127, 26, 23, 1);
                    UiDraw.paintPanel(graphics, 108, 127, 128, 23, 1);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[equipSlots[heroSlots[selectedIndex]][0]], 172, 140, 15526577, 3);
                    GameMenuScreen.paintIcon(graphics, 3, 95, 140);
                    UiDraw.paintPanel(graphics, 82, 149, 156, 50, 1);
                    for (int n = 0; n < visibleRows; ++n) {
                        UiDraw.paintPanel(graphics, 161, n * 22 + 41 + 20, 74, 23, 1);
                    }
                    // The candidate list and its comparison are hidden while an overlay is open. A
                    // candidate whose column 6 is between 1 and 9 shows label 32 instead of the
                    // stat comparison.
                    if (!selectionActive) {
                        if (state == 2) {
                            int index = subIndex;
                            if (index < itemCount) {
                                short itemId = itemTable[index][0];
                                if (itemId >= 0) {
                                    if (itemTable[index][6] > 0 && itemTable[index][6] < 10) {
                                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[32], 87, 140, 16711680, 0);
                                    } else {
                                        GameMenuScreen.paintCompare(graphics, itemId, 87, 154, 0);
                                    }
                                }
                            }
                        }
                        if (state == 1 || state == 2) {
                            // With fewer items than rows, the items are drawn and label 54 fills
                            // the empty rows. Otherwise exactly visibleRows items are drawn from
                            // scrollOffset.
                            if (itemCount < visibleRows) {
                                for (int n = 0; n < itemCount; ++n) {
                                    int top = n * 23 + 41 + 25;
                                    short itemId = itemTable[scrollOffset + n][0];
                                    UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 165, top, 15526577, 20);
                                    GameMenuScreen.paintItemCount(graphics, n, 213, top);
                                }
                                for (int n = itemCount; n < visibleRows; ++n) {
                                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[54], 201, n * 23 + 41 + 32, 15526577, 3);
                                }
                            } else {
                                for (int n = 0; n < visibleRows; ++n) {
                                    int top = n * 23 + 41 + 25;
                                    short itemId = itemTable[scrollOffset + n][0];
                                    UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 164, top, 15526577, 20);
                                    GameMenuScreen.paintItemCount(graphics, scrollOffset + n, 212, top);
                                }
                            }
                        }
                        if (state == 2) {
                            GameMenuScreen.paintCursor(graphics, 159, rowIndex * 22 + 41 + 19, 78, 24, -(animTick >> 3));
                        }
                        UiDraw.paintScrollBar(graphics, 234, 60, visibleRows * 24 - 4, state == 2 ? itemCount : 0, subIndex);
                    }
                    // State 1 puts the cursor on slot listIndex and, when the slot holds an item,
                    // shows its main attribute, its requirement and its bonus pairs.
                    if (state == 1) {
                        GameMenuScreen.paintCursor(graphics, 106, listIndex * 22 + 60, 57, 24, -(animTick >> 3));
                        short[] equipped = BattleData.equipped[heroSlots[selectedIndex]][listIndex];
                        if (equipped[0] >= 0) {
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[equipped[4]]], 87, 154, 3085102, 0);
                            paintNumber(graphics, equipped[5], 111, 154, 1);
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[18], 160, 154, 3085102, 20);
                            paintNumber(graphics, equipped[2], 220, 154, 0);
                            if (equipped[6] > 0) {
                                int offset = 14;
                                // Bonus pairs go in two columns 73 px apart, and the row moves
                                // down only after an odd index. Example: three bonuses go to
                                // (left, +14), (right, +14), (left, +28).
                                for (int n = 0; n < equipped[6] % 10; ++n) {
                                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[equipped[(n << 1) + 7]]], n % 2 * 73 + 87, offset + 154, 3085102, 0);
                                    paintNumber(graphics, equipped[(n << 1) + 8], n % 2 * 73 + 87 + 24, offset + 154, GameMenuScreen.getStatType(equipped[(n << 1) + 7]));
                                    offset = n % 2 != 0 ? offset + 14 : offset;
                                }
                            }
                        }
                    }
                    break;
                }
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 99: {
                    int currentMode = mode;
                    GameMenuScreen.paintFrame(graphics, true, true);
                    GameMenuScreen.paintMoneyBar(graphics);
                    UiDraw.paintPanel(graphics, 82, 118, 156, 78, 1);
                    int current = selectedIndex;
                    // Detail panel for the shop entry at selectedIndex. Group 3 entries show their
                    // effect line only. Other entries read the template: column 0 is the bound
                    // hero (when 0 or more), 1 the requirement value, and 5 the bonus count in its
                    // ones digit, with pairs from column 6.
                    if (current < subItemCount) {
                        short itemId = subItemTable[current][0];
                        if (itemId / 100 == 3) {
                            UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 87, 123, 15526577, 0);
                            GameMenuScreen.paintSetItem(graphics, current, 87, 137);
                        } else {
                            UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 87, 123, 15526577, 0);
                            if (BattleData.templates[itemId / 100][itemId % 100][0] >= 0) {
                                UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.heroLabelIds[BattleData.templates[itemId / 100][itemId % 100][0]]], 209, 137, 15526577, 24);
                                UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[17], 233, 137, 15526577, 24);
                            }
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[18], 87, 137, 15526577, 20);
                            paintNumber(graphics, BattleData.templates[itemId / 100][itemId % 100][1], 147, 137, 0);
                            if (BattleData.templates[itemId / 100][itemId % 100][5] > 0) {
                                GameMenuScreen.paintSetItem(graphics, current, 87, 151);
                                int offset = 42;
                                for (int n = 0; n < BattleData.templates[itemId / 100][itemId % 100][5] % 10; ++n) {
                                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[BattleData.templates[itemId / 100][itemId % 100][(n << 1) + 6]]], n % 2 * 73 + 87, offset + 123, 15526577, 0);
                                    paintNumber(graphics, BattleData.templates[itemId / 100][itemId % 100][(n << 1) + 7], n % 2 * 73 + 87 + 36, offset + 123, GameMenuScreen.getStatType(BattleData.templates[itemId / 100][itemId % 100][(n << 1) + 6]));
                                    offset = n % 2 != 0 ? offset + 14 : offset;
                                }
                            } else {
                                GameMenuScreen.paintSetItem(graphics, current, 87, 151);
                            }
                        }
                    }
                    // Shop rows are 19 px apart from y 41 and are hidden while the quantity prompt
                    // or appraisal panel is open. Each price is the table price times
                    // statMultiplier, so it matches what openPurchase charges.
                    if (!purchasePending && !itemActionPending) {
                        for (int n = 0; n < visibleRows; ++n) {
                            int top = n * 19 + 41;
                            if (n < subItemCount) {
                                UiDraw.paintPanel(graphics, 82, top, 151, 20, 1);
                                short itemId = subItemTable[scrollOffset + n][0];
                                UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 87, top + 5, 15526577, 0);
                                int price = subItemTable[scrollOffset + n][1] * statMultiplier;
                                top += 3;
                                paintNumber(graphics, price, 223, top, 5);
                            } else {
                                UiDraw.paintPanel(graphics, 82, top, 151, 20, 1);
                            }
                        }
                        if (state != -1) {
                            GameMenuScreen.paintCursor(graphics, 78, rowIndex * 19 + 41 - 1, 159, 21, -(animTick >> 3));
                        }
                        UiDraw.paintScrollBar(graphics, 233, 40, visibleRows * 20, subItemCount, selectedIndex);
                    }
                    break;
                }
                case 87: {
                    GameMenuScreen.paintFrame(graphics, true, true);
                    // Page 87 has two views: state 1 shows only the prepared message text, while
                    // state -1 or 0 shows the hero, the current realm label and the soul total.
                    if (state != -1 && state != 0) {
                        if (state == 1) {
                            for (int n = 0; n < messageLineCount; ++n) {
                                UiDraw.drawTextAligned(graphics, messageLines[n], 82, GameText.lineHeight * n + 41, 20, 15526577);
                            }
                        }
                        break;
                    }
                    UiDraw.paintButtonFrame(graphics, 82, 41, 40, 50, 6);
                    heroFighters[selectedIndex].paint(graphics);
                    if (state == 0 && partySize > 1) {
                        UiDraw.paintSideArrows(graphics, 151, 51, 60, animTick >> 3, false);
                    }
                    GameMenuScreen.paintCaption(graphics, 151, 46, 60, BattleData.heroLabelIds[heroSlots[selectedIndex]]);
                    UiDraw.paintButtonFrame(graphics, 127, 71, 108, 20, 0);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[112], 134, 81, 3085102, 6);
                    if (upgradeProgress[heroSlots[selectedIndex]] == -1) {
                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[113], 194, 81, 3085102, 6);
                    } else {
                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[upgradeIcons[upgradeProgress[heroSlots[selectedIndex]]]], 194, 81, 3085102, 6);
                    }
                    UiDraw.paintButtonFrame(graphics, 120, 198, 80, 20, 0);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[88], 130, 202, 3085102, 20);
                    GameMenuScreen.paintNumber(graphics, BattleData.getSoul(), 166, 202, 0);
                    // A hero whose progress is the last realm index gets the message box instead
                    // of a list, since there is no higher realm to offer.
                    if (upgradeProgress[heroSlots[selectedIndex]] + 1 == upgradeIcons.length) {
                        UiDraw.paintButtonFrame(graphics, 82, 96, 156, 96, 0);
                        for (int n = 0; n < messageLineCount; ++n) {
                            UiDraw.drawTextAligned(graphics, messageLines[n], 160, GameText.lineHeight * n + 101, 17, 3085102);
                        }
                        break;
                    }
                    for (int n = 0; n < visibleRows; ++n) {
                        UiDraw.paintButtonFrame(graphics, 82, n * 24 + 96, 146, 24, 0);
                        // Row n shows realm scrollOffset + n + progress + 1, and rows past the
                        // last realm index stay empty.
                        if (scrollOffset + n + upgradeProgress[heroSlots[selectedIndex]] + 1 <= upgradeIcons.length - 1) {
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[upgradeIcons[scrollOffset + n + upgradeProgress[heroSlots[selectedIndex]] + 1]], 150, n * 24 + 96 + 12, 3085102, 3);
                        }
                    }
                    if (state == 0) {
                        // The cursor row is upgradeTarget - scrollOffset - progress - 1, drawn at
                        // 96 + 24 px per row. Example: progress -1, target 2, scroll 0 gives row 2
                        // at y 144.
                        GameMenuScreen.paintCursor(graphics, 80, (upgradeTarget - scrollOffset - upgradeProgress[heroSlots[selectedIndex]] - 1) * 24 + 41 + 50 + 5, 150, 24, -(animTick >> 3));
                    }
                    // The scroll bar counts the realms still above the hero's progress, and it
                    // shows 0 entries unless the list has focus.
                    UiDraw.paintScrollBar(graphics, 230, 96, visibleRows * 24, state == 0 ? upgradeIcons.length - upgradeProgress[heroSlots[selectedIndex]] - 1 : 0, upgradeTarget - upgradeProgress[heroSlots[selectedIndex]] - 1);
                    break;
                }
                case 114: {
                    GameMenuScreen.paintTreasurePage(graphics);
                    break;
                }
                default:
                    break;
            }
            GameMenuScreen.paintSelectionPanel(graphics);
            GameMenuScreen.paintPrompt(graphics);
            UiDraw.paintTitleBanner(graphics);
            UiDraw.paintMessageBanner(graphics);
            // Cleared only after a full redraw, so any handler that sets needsRedraw gets exactly
            // one full repaint.
            needsRedraw = false;
        } else {
            // Partial frame: the treasure page is drawn again because it animates its description
            // scroll, and then the overlays.
            switch (menuItemIds[menuIndex]) {
                case 114: {
                    GameMenuScreen.paintTreasurePage(graphics);
                    break;
                }
                default:
                    break;
            }
            GameMenuScreen.paintSelectionPanel(graphics);
            GameMenuScreen.paintPrompt(graphics);
            UiDraw.paintTitleBanner(graphics);
            UiDraw.paintMessageBanner(graphics);
        }
    }

    /**
     * Draws the item list rows of pages 2 and 98, shifted right by indent for the category column.
     * The rows are filled only while the list or the category column has focus, and the cursor and
     * scroll bar use different positions in battle mode.
     */
    private static void paintRows(Graphics graphics, int indent) {
        for (int row = 0; row < visibleRows; ++row) {
            UiDraw.paintPanel(graphics, indent + 82, row * 19 + 41, 146 - indent, 20, 1);
        }
        if (state == 1 || state == 0) {
            // With fewer items than rows the list is drawn from entry 0. Otherwise the window
            // starts at scrollOffset, which must stay at most itemCount - visibleRows.
            if (itemCount < visibleRows) {
                for (int row = 0; row < itemCount; ++row) {
                    int x = indent + 82 + 5;
                    int y = row * 19 + 41 + 5;
                    short itemId = itemTable[row][0];
                    UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], x, y, 15526577, 0);
                    paintItemCount(graphics, row, x + 60, y);
                }
            } else {
                for (int row = 0; row < visibleRows; ++row) {
                    int x = indent + 82 + 5;
                    int y = row * 19 + 41 + 5;
                    short itemId = itemTable[scrollOffset + row][0];
                    UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], x, y, 15526577, 0);
                    paintItemCount(graphics, scrollOffset + row, x + 60, y);
                }
            }
        }
        if (mode == 2) {
            if (state == 1) {
                paintCursor(graphics, 78, rowIndex * 19 + 41 - 1, 154, 21, -(animTick >> 3));
            }
            UiDraw.paintScrollBar(graphics, 233, 40, visibleRows * 20, state == 1 ? itemCount : 0, listIndex);
        } else {
            if (state == 1) {
                paintCursor(graphics, indent + 82 - 4, rowIndex * 19 + 41 - 1, 154 - indent, 21, -(animTick >> 3));
            }
            UiDraw.paintScrollBar(graphics, 230, 39, visibleRows * 24 - 15, state == 1 ? itemCount : 0, listIndex);
        }
    }

    /**
     * Draws the count in column 3 of itemTable row index with style 4 (leading glyph then digits)
     * at (x, y).
     */
    private static void paintItemCount(Graphics target, int index, int x, int y) {
        for (int i = 0; i < BattleData.itemIds.length; ++i) {
            GameMenuScreen.paintNumber(target, itemTable[index][3], x, y, 4);
        }
    }

    /**
     * Detail block for itemTable row index. It draws nothing when the list is empty or the row's
     * id is negative. Group 3 items show name and effect; other items show the bound hero, a
     * requirement line only when it is above 1, the main attribute and up to the ones digit of
     * column 6 bonus pairs.
     */
    private static void paintItemSlot(Graphics target, int index, int x, int y, int menuMode) {
        if (itemCount == 0) {
            return;
        }
        short itemId = itemTable[index][0];
        if (itemId < 0) {
            return;
        }
        if (menuMode == 1) {
            UiDraw.drawBitmapText(target, ResourceLoader.shortTable[43], 160, y, 13762815, 0);
            UiDraw.drawNumber(target, itemTable[index][2] * 10, 196, y + 3, 2, 2, 0);
        }
        if (itemId / 100 == 3) {
            UiDraw.drawBitmapText(target, BattleData.itemNames[itemId / 100][itemId % 100], x, y, 15526577, 0);
            int effectY = y + 14;
            UiDraw.drawBitmapText(target, ResourceLoader.shortTable[BattleData.attrLabelIds[itemTable[index][4]]], x, effectY, 15526577, 0);
            // The effect value is pushed further right after longer labels: attribute 12 uses +84,
            // 11 uses +48, and all others +24.
            if (itemTable[index][4] == 12) {
                paintNumber(target, itemTable[index][5], x + 84, effectY, 2);
            } else if (itemTable[index][4] == 11) {
                paintNumber(target, itemTable[index][5], x + 48, effectY, 2);
            } else {
                paintNumber(target, itemTable[index][5], x + 24, effectY, 2);
            }
            return;
        }
        if (itemTable[index][1] >= 0) {
            UiDraw.drawBitmapText(target, ResourceLoader.shortTable[BattleData.heroLabelIds[itemTable[index][1]]], x, y, 15526577, 20);
            UiDraw.drawBitmapText(target, ResourceLoader.shortTable[17], x + 36, y, 15526577, 20);
        }
        int offset;
        // A requirement of 1 or less is not shown, and the attribute lines move up by 14 px to
        // take its place.
        if (itemTable[index][2] > 1) {
            UiDraw.drawBitmapText(target, ResourceLoader.shortTable[18], x, y + 14, 15526577, 20);
            paintNumber(target, itemTable[index][2], x + 60, y + 14, 0);
            offset = 28;
        } else {
            offset = 14;
        }
        if (itemTable[index][6] > 0) {
            paintMainAttr(target, index, x, y + offset);
            int bonusOffset = offset + 14;
            for (int i = 0; i < itemTable[index][6] % 10; ++i) {
                // Odd bonus indexes are drawn at x 180 (x + (180 - x)), even ones at x. The row
                // moves down 14 px after each odd index.
                UiDraw.drawBitmapText(target, ResourceLoader.shortTable[BattleData.attrLabelIds[itemTable[index][(i << 1) + 7]]], x + (180 - x) * (i % 2), y + bonusOffset, 15526577, 0);
                paintNumber(target, itemTable[index][(i << 1) + 8], (180 - x) * (i % 2) + x + 24, y + bonusOffset, GameMenuScreen.getStatType(itemTable[index][(i << 1) + 7]));
                bonusOffset = i % 2 != 0 ? bonusOffset + 14 : bonusOffset;
            }
        } else {
            paintMainAttr(target, index, x, offset + y);
        }
    }

    /**
     * A 20 px button: frame style 0 with text colour 3085102 when selected, and frame style 2 with
     * 15526577 otherwise. The label is centred.
     */
    private static void paintLabelButton(Graphics target, int x, int y, int width, int labelId, boolean selected) {
        UiDraw.paintButtonFrame(target, x, y, width, 20, selected ? 0 : 2);
        UiDraw.drawBitmapText(target, ResourceLoader.shortTable[labelId], x + (width >> 1), y + 11, selected ? 3085102 : 15526577, 3);
    }

    /**
     * Cursor corners are suppressed while a popup, message, option list or quantity prompt is up,
     * so the page below shows no cursor behind the overlay.
     */
    private static void paintCursor(Graphics target, int x, int y, int w, int h, int phase) {
        if (UiDraw.popupActive || UiDraw.messageActive || selectionActive || purchasePending) {
            return;
        }
        UiDraw.paintCorners(target, x, y, w, h, phase);
    }

    /**
     * Resets the clip and draws the left and/or right 14 x 13 corner piece from panelBackground at
     * y 207.
     */
    public static void paintFrame(Graphics target, boolean left, boolean right) {
        UiDraw.resetClip(target);
        if (left) {
            UiDraw.drawImageTransformed(target, panelBackground, 0, 0, 14, 13, 0, 76, 207);
        }
        if (right) {
            UiDraw.drawImageTransformed(target, panelBackground, 14, 0, 14, 13, 0, 230, 207);
        }
    }

    /**
     * Builds heroSlots from formation entries 0..lastMember inclusive. Only values 0..2 count,
     * and at most three are expected because heroSlots has three entries.
     */
    private static void loadParty(boolean loadSprites, int x, int y) {
        // i is declared here but only used as the sprite loop counter below.
        int i = 0;
        partySize = 0;
        for (int member = 0; member <= BattleData.lastMember; ++member) {
            // Formation entries outside 0 to 2 are skipped, so empty places do not take a party
            // slot.
            if (BattleData.formation[member] < 0 || BattleData.formation[member] > 2) continue;
            heroSlots[partySize] = BattleData.formation[member];
            ++partySize;
        }
        if (loadSprites) {
            // Each fighter is a copy of the hero's shared sprite, so moving it does not move the
            // map sprite. All of them start at the same (x, y).
            for (; i < partySize; ++i) {
                heroFighters[i] = Sprite.copyOf(ResourceLoader.objectSprites[heroSlots[i]]);
                heroFighters[i].setPosition(x, y, (byte)1);
            }
        }
    }

    private static int[] selectionOptions;
    private static int selectionCount;
    private static int selectionCursor;

    /**
     * Opens the option list with the given shortTable label ids and clears every sub-mode flag and
     * lockedHero, so the plain list handler takes the keys. The boolean parameter is not read.
     */
    private static void openSelectionList(int[] options, boolean bl) {
        selectionActive = true;
        equipSelecting = false;
        itemActionPending = false;
        useSelecting = false;
        selectionCursor = 0;
        selectionOptions = options;
        selectionCount = options.length;
        lockedHero = -1;
        GameScreen.clearKeys();
    }

    /**
     * Sums an item's attributes into a 13-slot array indexed by attribute id: the main attribute
     * from columns 4 and 5 plus each bonus pair. An empty row (id below 0) gives all zeros.
     * Example: {4]=0, [5]=12, [6]=2, [7]=0, [8]=3, [9]=6, [10]=5} gives slot 0 = 15 and slot 6 =
     * 5. Attribute ids must be below 13.
     */
    private static int[] computeItemStats(short[] item) {
        int[] stats = new int[13];
        if (item[0] >= 0) {
            stats[item[4]] += item[5];
            for (int i = 0; i < item[6] % 10; ++i) {
                stats[item[(i << 1) + 7]] += item[(i << 1) + 8];
            }
        }
        return stats;
    }

    public static void handleInput() {
        // default when moving left from the first equipment slot
        int prevSlot = 2;
        // Shared scratch value that starts at 0. It is the row used when moving up from row 0, the
        // loop counter when the party list is built, and the value written to rowIndex at the end
        // of the shop handler.
        int newRow = 0;
        // Title and message popups block all menu input until UiDraw clears them.
        if (UiDraw.popupActive || UiDraw.messageActive) {
            return;
        }
        // Overlay input takes priority over the page. Its variants are checked in order:
        // appraisal, appraisal from page 14, treasure replace confirm, treasure upgrade, hero
        // choice, and finally the plain option list.
        if (selectionActive) {
            if (UiDraw.popupActive || UiDraw.messageActive) {
                return;
            }
            // Appraisal of inventory entry listIndex in BattleData.buffSlots: the cost is column 2
            // times 20, and success adds 10 to column 6. Example: column 2 = 5 costs 100 money.
            // Without enough money only a title is shown.
            if (itemActionPending) {
                if (GameScreen.consumeKey(262144)) {
                    selectionActive = false;
                    itemActionPending = false;
                    needsRedraw = true;
                } else if (GameScreen.consumeKey(196640)) {
                    selectionActive = false;
                    itemActionPending = false;
                    if (BattleData.getMoney() >= BattleData.buffSlots[listIndex][2] * 20) {
                        BattleData.addMoney(-(BattleData.buffSlots[listIndex][2] * 20));
                        BattleData.buffSlots[listIndex][6] += 10;
                        UiDraw.showTitle("鉴定成功", 3085102);
                    } else {
                        UiDraw.showTitle("金币不足", 16711680);
                    }
                    needsRedraw = true;
                }
            } else if (useSelecting) {
                if (GameScreen.consumeKey(262144)) {
                    selectionActive = false;
                    useSelecting = false;
                    needsRedraw = true;
                } else if (GameScreen.consumeKey(196640)) {
                    selectionActive = false;
                    useSelecting = false;
                    if (BattleData.getMoney() >= itemTable[subIndex][2] * 20) {
                        BattleData.addMoney(-(itemTable[subIndex][2] * 20));
                        itemTable[subIndex][6] += 10;
                        UiDraw.showTitle("鉴定成功", 3085102);
                    } else {
                        UiDraw.showTitle("金币不足", 16711680);
                    }
                    needsRedraw = true;
                }
            } else if (equipConfirming) {
                if (GameScreen.consumeKey(262144)) {
                    if (!confirmPending) {
                        selectionActive = false;
                        equipConfirming = false;
                        itemConfirmed = false;
                        descScrollY = 0;
                        scrollTicks = 0;
                    } else {
                        confirmPending = false;
                    }
                    needsRedraw = true;
                } else if (GameScreen.consumeKey(196640)) {
                    if (confirmPending) {
                        GameMenuScreen.equipSlot(selectionOptions[selectionCursor], selectedIndex);
                        // All three heroes are recalculated because equipSlot may have moved the
                        // treasure away from another hero.
                        for (int i = 0; i < 3; ++i) {
                            BattleData.recalcStats(i);
                        }
                        UiDraw.showTitle("装备成功", 3085102);
                        selectionActive = false;
                        equipSelecting = false;
                        equipConfirming = false;
                        confirmPending = false;
                        itemConfirmed = false;
                    } else {
                        confirmPending = true;
                    }
                    needsRedraw = true;
                }
            } else if (upgradeSelecting) {
                if (GameScreen.consumeKey(262144)) {
                    if (!confirmPending) {
                        selectionActive = false;
                        upgradeSelecting = false;
                        itemConfirmed = false;
                        descScrollY = 0;
                        scrollTicks = 0;
                    } else {
                        confirmPending = false;
                    }
                    needsRedraw = true;
                } else if (GameScreen.consumeKey(196640)) {
                    // Second confirm of a treasure upgrade. The cost is upgradeCosts[t][current
                    // level], paid in soul for treasures 0 and 1 and in money for 2 and 3. A
                    // shortfall returns early with the question cleared and the level unchanged.
                    if (confirmPending) {
                        if (selectedIndex != 0 && selectedIndex != 1) {
                            if (BattleData.getMoney() < upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]) {
                                UiDraw.showTitle("金币不足", 16711680);
                                confirmPending = false;
                                return;
                            }
                            BattleData.addMoney(-upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]);
                        } else {
                            if (BattleData.getSoul() < upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]) {
                                UiDraw.showTitle("历练不足", 16711680);
                                confirmPending = false;
                                return;
                            }
                            BattleData.addSoul(-upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]);
                        }
                        // After the level rises, the description is rebuilt with updateStatus true
                        // so slotColors change icon column. The status line and all hero stats are
                        // refreshed too, and the score gains 80.
                        upgradeLevels[selectedIndex]++;
                        descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], true);
                        GameMenuScreen.updateEquipStatus(selectedIndex);
                        for (int i = 0; i < 3; ++i) {
                            BattleData.recalcStats(i);
                        }
                        UiDraw.showTitle("升级成功", 3085102);
                        GameScreen.score += 80;
                        selectionActive = false;
                        equipSelecting = false;
                        upgradeSelecting = false;
                        confirmPending = false;
                        itemConfirmed = false;
                    } else {
                        confirmPending = true;
                    }
                    needsRedraw = true;
                }
            } else if (equipSelecting) {
                if (GameScreen.consumeKey(262144)) {
                    selectionActive = false;
                    equipSelecting = false;
                    itemConfirmed = false;
                    needsRedraw = true;
                } else if (GameScreen.consumeKey(196640)) {
                    // From the treasure page: a hero with an empty treasure slot (label 54) is
                    // equipped at once. A hero already holding a treasure gets the replace
                    // comparison, with the held treasure's description in compareLines.
                    if (itemConfirmed) {
                        if (equipSlots[selectionOptions[selectionCursor]][0] == 54) {
                            itemConfirmed = false;
                            GameMenuScreen.equipSlot(selectionOptions[selectionCursor], selectedIndex);
                            for (int i = 0; i < 3; ++i) {
                                BattleData.recalcStats(i);
                            }
                            UiDraw.showTitle("装备成功", 3085102);
                            selectionActive = false;
                            equipSelecting = false;
                        } else {
                            compareLines = GameMenuScreen.buildDescription(equipSlots[selectionOptions[selectionCursor]][1], upgradeLevels[equipSlots[selectionOptions[selectionCursor]][1]], false);
                            equipSelecting = false;
                            equipConfirming = true;
                            compareScroll = 0;
                            compareTick = 0;
                            compareScroll2 = 0;
                            compareTick2 = 0;
                        }
                        needsRedraw = true;
                    } else {
                        // From an inventory list: the overlay is closed first, so the early
                        // returns below leave it closed with only a title shown.
                        selectionActive = false;
                        equipSelecting = false;
                        if (itemTable[listIndex][0] / 100 == 3) {
                            // Group 3 items cannot be used on a hero with curStats column 2 at 0
                            // or below unless their attribute is 12. Attribute 10 is refused when
                            // column 2 is already at max, and 11 when column 3 is.
                            if (BattleData.curStats[selectionOptions[selectionCursor]][2] <= 0 && itemTable[listIndex][4] != 12) {
                                UiDraw.showTitle("阵亡人物无法使用", 16711680);
                            } else {
                                if (itemTable[listIndex][4] == 10 && BattleData.curStats[selectionOptions[selectionCursor]][2] == BattleData.maxStats[selectionOptions[selectionCursor]][2]) {
                                    UiDraw.showTitle("血已满", 3085102);
                                    return;
                                }
                                if (itemTable[listIndex][4] == 11 && BattleData.curStats[selectionOptions[selectionCursor]][3] == BattleData.maxStats[selectionOptions[selectionCursor]][3]) {
                                    UiDraw.showTitle("内力已满", 3085102);
                                    return;
                                }
                                BattleData.useItem(selectionOptions[selectionCursor], listIndex);
                                listIndex = 0;
                                rowIndex = 0;
                                scrollOffset = 0;
                                // After useItem the list is rebuilt from BattleData with the
                                // cursor back at the top, and focus returns to the categories if
                                // the list is now empty.
                                GameMenuScreen.filterItemsByCategory(selectedIndex, false);
                                if (itemCount == 0) {
                                    state = 0;
                                }
                                UiDraw.showTitle("使用成功", 3085102);
                                // In battle mode the chosen list position is handed to
                                // BattleScreen and the menu closes right after the use.
                                if (mode == 2) {
                                    BattleScreen.pendingItemId = selectionCursor;
                                    GameMenuScreen.close();
                                }
                            }
                        } else if (itemTable[listIndex][2] > BattleData.getLevel(selectionOptions[selectionCursor])) {
                            UiDraw.showTitle("等级不足", 16711680);
                        } else {
                            int category = itemTable[listIndex][0] / 100;
                            BattleData.equipItem(selectionOptions[selectionCursor], listIndex);
                            listIndex = 0;
                            rowIndex = 0;
                            scrollOffset = 0;
                            GameMenuScreen.filterItemsByCategory(selectedIndex, false);
                            if (itemCount == 0) {
                                state = 0;
                            }
                            UiDraw.showTitle("装备成功", 3085102);
                            equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[selectionOptions[selectionCursor]][category]);
                            candidateStats = GameMenuScreen.computeItemStats(itemTable[listIndex]);
                        }
                        needsRedraw = true;
                    }
                } else if (GameScreen.consumeKey(16388)) {
                    // The hero cursor wraps at both ends, and for equipment the equipped-side
                    // totals follow the hero under it so the comparison stays current.
                    if (lockedHero == -1) {
                        if (--selectionCursor < 0) {
                            selectionCursor = (byte)(selectionCount - 1);
                        }
                        if (itemTable[listIndex][0] / 100 != 3) {
                            equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[heroSlots[selectionCursor]][itemTable[listIndex][0] / 100]);
                        }
                        needsRedraw = true;
                    }
                } else if (GameScreen.consumeKey(33024) && lockedHero == -1) {
                    if (++selectionCursor > selectionCount - 1) {
                        selectionCursor = 0;
                    }
                    if (itemTable[listIndex][0] / 100 != 3) {
                        equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[heroSlots[selectionCursor]][itemTable[listIndex][0] / 100]);
                    }
                    needsRedraw = true;
                }
            } else if (GameScreen.consumeKey(262144)) {
                selectionActive = false;
                itemConfirmed = false;
                needsRedraw = true;
            } else if (GameScreen.consumeKey(16388)) {
                if (lockedHero == -1) {
                    if (--selectionCursor < 0) {
                        selectionCursor = (byte)(selectionCount - 1);
                    }
                    needsRedraw = true;
                }
            } else if (GameScreen.consumeKey(33024)) {
                if (lockedHero == -1) {
                    if (++selectionCursor > selectionCount - 1) {
                        selectionCursor = 0;
                    }
                    needsRedraw = true;
                }
            } else if (GameScreen.consumeKey(196640)) {
                // Option ids are shortTable labels: 13 and 14 open the hero list, 15 the appraisal
                // panel, 16 the removal prompt (type 0, up to the held count), and 123 the
                // treasure upgrade. Other options just close the list.
                switch (selectionOptions[selectionCursor]) {
                    case 13:
                    case 14: {
                        // Treasure page path: every party member is offered, with newRow as the
                        // loop counter.
                        if (itemConfirmed) {
                            equipSelecting = true;
                            selectionActive = true;
                            selectionCursor = 0;
                            selectionOptions = new int[partySize];
                            for (; newRow < partySize; ++newRow) {
                                selectionOptions[newRow] = heroSlots[newRow];
                            }
                            selectionCount = selectionOptions.length;
                            GameScreen.clearKeys();
                        } else {
                            // An item bound to a hero who is not in the party cannot be equipped,
                            // and a title says so. Unbound items (owner -1) always pass.
                            short owner = itemTable[listIndex][1];
                            int found;
                            if (owner != -1) {
                                found = 0;
                                for (int i = 0; i < partySize; ++i) {
                                    if (heroSlots[i] == owner) {
                                        found = 1;
                                        break;
                                    }
                                }
                            } else {
                                found = 1;
                            }
                            if (found != 0) {
                                equipSelecting = true;
                                selectionActive = true;
                                selectionCursor = 0;
                                // An item bound to one hero offers only that hero and sets
                                // lockedHero, which freezes the cursor keys. An unbound item
                                // (owner -1) lists the whole party.
                                if ((lockedHero = itemTable[listIndex][1]) == -1) {
                                    selectionOptions = new int[partySize];
                                    for (int i = 0; i < partySize; ++i) {
                                        selectionOptions[i] = heroSlots[i];
                                    }
                                } else {
                                    selectionOptions = new int[]{lockedHero};
                                }
                                selectionCount = selectionOptions.length;
                                // Only equipment needs the comparison totals; group 3 items show a
                                // before and after bar preview instead.
                                if (itemTable[listIndex][0] / 100 != 3) {
                                    equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[selectionOptions[selectionCursor]][itemTable[listIndex][0] / 100]);
                                    candidateStats = GameMenuScreen.computeItemStats(itemTable[listIndex]);
                                }
                                GameScreen.clearKeys();
                            } else {
                                UiDraw.showTitle("无可装备对象", 16711680);
                            }
                        }
                        needsRedraw = true;
                        return;
                    }
                    case 15: {
                        itemActionPending = true;
                        return;
                    }
                    case 16: {
                        openPurchase((byte)0, itemTable[listIndex][3], itemTable[listIndex][0], 0, false);
                        break;
                    }
                    case 123: {
                        // Level 5 is the top, so upgradeCosts is never read past index 4.
                        // compareLines holds the next level's description for the right-hand box.
                        if (upgradeLevels[selectedIndex] >= 5) {
                            UiDraw.showTitle("已到最高级", 3085102);
                        } else {
                            compareScroll = 0;
                            compareTick = 0;
                            compareScroll2 = 0;
                            compareTick2 = 0;
                            upgradeSelecting = true;
                            compareLines = buildDescription(selectedIndex, upgradeLevels[selectedIndex] + 1, false);
                        }
                        needsRedraw = true;
                        return;
                    }
                    default:
                        break;
                }
                selectionActive = false;
                needsRedraw = true;
            }
        } else if (purchasePending) {
            if (UiDraw.popupActive || UiDraw.messageActive) {
                return;
            }
            // Quantity prompt. The count wraps: below 1 it goes to purchaseMax, above it back to
            // 1. Example: max 5 and count 1, decrement gives 5. A max of 1 keeps the count at 1.
            purchaseDone: {
                if (GameScreen.consumeKey(262144)) {
                    purchasePending = false;
                } else {
                    if (GameScreen.consumeKey(4112)) {
                        if (purchaseMax > 1 && --purchaseCount <= 0) {
                            purchaseCount = purchaseMax;
                        }
                        needsRedraw = true;
                        return;
                    }
                    if (GameScreen.consumeKey(8256)) {
                        if (purchaseMax > 1 && ++purchaseCount > purchaseMax) {
                            purchaseCount = 1;
                        }
                        needsRedraw = true;
                        return;
                    }
                    if (!GameScreen.consumeKey(196640)) {
                        return;
                    }
                    purchasePending = false;
                    // Type 1 exits through the labelled block and skips the inventory refresh
                    // below. Types 0 and 2 fall through to removeItems with the chosen count and a
                    // rebuilt list.
                    switch (purchaseType) {
                        case 0: {
                            break;
                        }
                        case 1: {
                            // Purchase total is unit price times count. Example: 30 each times 4
                            // is 120, which must not exceed the money held.
                            if (purchaseUnitPrice * purchaseCount <= BattleData.getMoney()) {
                                // A true result from lacksFreeSlots(1) blocks the purchase with a
                                // title, and no money is taken.
                                if (BattleData.lacksFreeSlots(1)) {
                                    UiDraw.showTitle("背包空间不足", 16711680);
                                    break purchaseDone;
                                }
                                BattleData.addMoney(-(purchaseUnitPrice * purchaseCount));
                                BattleData.addItemById(purchaseItemId, purchaseCount);
                                UiDraw.showTitle("购买成功", 3085102);
                                if (purchaseStackable) {
                                    GameScreen.saveCurrentSlot();
                                }
                                break purchaseDone;
                            }
                            UiDraw.showTitle("金币不足", 16711680);
                            break purchaseDone;
                        }
                        case 2: {
                            // Type 2 pays the total first, then removes the items through the same
                            // path as type 0.
                            BattleData.addMoney(purchaseUnitPrice * purchaseCount);
                            break;
                        }
                        default: {
                            break purchaseDone;
                        }
                    }
                    // Removal works on BattleData entry listIndex. The list is then rebuilt with
                    // the cursor at the top, and focus goes back to the categories when nothing is
                    // left.
                    BattleData.removeItems(listIndex, purchaseCount);
                    rowIndex = 0;
                    scrollOffset = 0;
                    listIndex = 0;
                    filterItemsByCategory(selectedIndex, false);
                    if (itemCount == 0) {
                        state = 0;
                    }
                }
            }
            needsRedraw = true;
        } else if (state == -1) {
            // Tab bar: in shop mode back opens the main menu list (enterMenu(5)); in other modes
            // it leaves the menu.
            if (GameScreen.consumeKey(262144)) {
                if (mode == 1) {
                    enterMenu(5);
                } else {
                    GameScreen.setScene(returnSceneId);
                    close();
                }
            } else if (GameScreen.consumeKey(4112)) {
                // Tabs wrap at both ends. In mode 0 each tab prepares its page on arrival: hero
                // sprite, 3 rows for equipment, 4 rows for items, the quest text, or the treasure
                // description.
                if (--menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
                switch (mode) {
                    case 0: {
                        if (menuIndex == 0) {
                            selectedIndex = 0;
                            placeHeroSprite(0, TileMap.getCameraX() + 72 + 19 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                            break;
                        }
                        if (menuIndex == 1) {
                            selectedIndex = 0;
                            visibleRows = 3;
                            break;
                        }
                        if (menuIndex == 2) {
                            selectedIndex = 0;
                            visibleRows = 4;
                            break;
                        }
                        if (menuIndex == 3) {
                            // The help page text is the odd entry of the quest text pair for the
                            // current questIndex, wrapped at 146.
                            helpLines = GameText.splitText(new StringBuffer("$").append(ScriptRunner.questTexts[(GameScreen.questIndex << 1) + 1]).toString(), 146);
                            break;
                        }
                        if (menuIndex == 4) {
                            // The treasure tab reuses selectedIndex as a treasure index 0..3, so
                            // lastTreasure must lie in that range to index upgradeLevels.
                            selectedIndex = BattleData.lastTreasure;
                            descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], true);
                            updateEquipStatus(selectedIndex);
                        }
                        break;
                    }
                    case 1: {
                        // In shop mode the tab index is used directly as the item group for
                        // filterSubItems.
                        filterSubItems(menuIndex);
                        break;
                    }
                    default:
                        break;
                }
                needsRedraw = true;
            } else if (GameScreen.consumeKey(8256)) {
                if (++menuIndex > menuCount - 1) {
                    menuIndex = 0;
                }
                switch (mode) {
                    case 0: {
                        if (menuIndex == 0) {
                            selectedIndex = 0;
                            placeHeroSprite(0, TileMap.getCameraX() + 72 + 19 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                            break;
                        }
                        if (menuIndex == 1) {
                            selectedIndex = 0;
                            visibleRows = 3;
                            break;
                        }
                        if (menuIndex == 2) {
                            selectedIndex = 0;
                            visibleRows = 4;
                            break;
                        }
                        if (menuIndex == 3) {
                            helpLines = GameText.splitText(new StringBuffer("$").append(ScriptRunner.questTexts[(GameScreen.questIndex << 1) + 1]).toString(), 146);
                            break;
                        }
                        if (menuIndex == 4) {
                            selectedIndex = BattleData.lastTreasure;
                            descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], true);
                            updateEquipStatus(selectedIndex);
                        }
                        break;
                    }
                    case 1: {
                        filterSubItems(menuIndex);
                        break;
                    }
                    default:
                        break;
                }
                needsRedraw = true;
            } else if (GameScreen.consumeKey(229664)) {
                switch (mode) {
                    case 0: {
                        if (menuIndex == 2) {
                            filterItemsByCategory(0, false);
                            break;
                        }
                        if (menuIndex != 3) {
                            if (menuIndex == 4) {
                                state = 0;
                                selectedIndex = BattleData.lastTreasure;
                                descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], true);
                                updateEquipStatus(selectedIndex);
                                needsRedraw = true;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    default:
                        break;
                }
                state = 0;
                selectedIndex = 0;
                listIndex = 0;
                needsRedraw = true;
            }
        } else {
            menuSwitch: switch (menuItemIds[menuIndex]) {
                case 0: {
                    GameMenuScreen.handleMenuMove();
                    break;
                }
                case 98:
                case 2: {
                    int currentMode = mode;
                    // Category column: moving wraps over menuTitleIds and refilters without
                    // entering the list. Mask 204896 enters the list only when it is not empty.
                    if (state == 0) {
                        if (GameScreen.consumeKey(262144)) {
                            state = -1;
                            selectedIndex = 0;
                            listIndex = 0;
                            needsRedraw = true;
                        } else if (GameScreen.consumeKey(16388)) {
                            int category;
                            if (selectedIndex - 1 < 0) {
                                category = menuTitleIds.length - 1;
                            } else {
                                category = selectedIndex - 1;
                            }
                            selectedIndex = category;
                            filterItemsByCategory(category, false);
                            needsRedraw = true;
                        } else if (GameScreen.consumeKey(33024)) {
                            int category;
                            if (selectedIndex + 1 > menuTitleIds.length - 1) {
                                category = 0;
                            } else {
                                category = selectedIndex + 1;
                            }
                            selectedIndex = category;
                            filterItemsByCategory(category, false);
                            needsRedraw = true;
                        } else if (GameScreen.consumeKey(204896)) {
                            filterItemsByCategory(selectedIndex, true);
                            needsRedraw = true;
                        }
                    }
                    // This block follows the category block with no else, so a switch to state 1
                    // above lets the list keys be read in the same call.
                    if (state == 1) {
                        if (GameScreen.consumeKey(266256)) {
                            if (currentMode == 2) {
                                GameMenuScreen.close();
                            } else {
                                state = 0;
                            }
                            listIndex = 0;
                            rowIndex = 0;
                            scrollOffset = 0;
                        } else {
                            if (GameScreen.consumeKey(196640)) {
                                // Mode 0 list confirm opens the action list: group 3 items get
                                // {13, 16} only when column 3 (the count) is above 0, and other
                                // items get {14, 16}. Battle mode passes the entry to the battle
                                // screen and closes.
                                switch (currentMode) {
                                    case 0: {
                                        if (itemTable[listIndex][0] / 100 == 3) {
                                            if (itemTable[listIndex][3] > 0) {
                                                openSelectionList(new int[]{13, 16}, false);
                                                break;
                                            }
                                            UiDraw.showTitle("请先购买", 16711680);
                                            break;
                                        }
                                        openSelectionList(new int[]{14, 16}, false);
                                        break;
                                    }
                                    case 2: {
                                        if (itemTable[listIndex][3] > 0) {
                                            GameScreen.battleScreen.selectItem(listIndex);
                                            GameScreen.battleScreen.confirmItem();
                                            close();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.consumeKey(16388)) {
                                // Moving up scrolls only when the cursor is on row 0 and scrolling
                                // back is still possible. rowIndex stays at newRow (0) at the top.
                                // Example: 10 items, 4 rows, scrollOffset 6, listIndex 6, rowIndex
                                // 0 gives scroll 5, index 5, row 0.
                                if (listIndex <= itemCount - visibleRows && rowIndex == 0) {
                                    scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                                }
                                listIndex = listIndex - 1 < 0 ? 0 : listIndex - 1;
                                rowIndex = rowIndex - 1 >= 0 ? rowIndex - 1 : newRow;
                            } else {
                                if (!GameScreen.consumeKey(33024)) {
                                    break;
                                }
                                // Moving down scrolls only from the last row, at most to itemCount
                                // - visibleRows. Example: 10 items, 4 rows, row 3, listIndex 5,
                                // scroll 2 gives scroll 3, index 6, row 3. With fewer items than
                                // rows, the row equals the index.
                                if (rowIndex == visibleRows - 1 && listIndex >= visibleRows - 1) {
                                    scrollOffset = scrollOffset + 1 > itemCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
                                }
                                listIndex = listIndex + 1 > itemCount - 1 ? listIndex : listIndex + 1;
                                rowIndex = itemCount < visibleRows ? listIndex : rowIndex + 1 > visibleRows - 1 ? rowIndex : rowIndex + 1;
                            }
                        }
                        needsRedraw = true;
                    }
                    break;
                }
                case 4: {
                    // Main menu list on page 4: back switches to scene 10, the cursor wraps over
                    // mainMenuIds, and confirm prepares the chosen sub-page and sets state 1.
                    if (state == 0) {
                        if (GameScreen.consumeKey(262144)) {
                            GameScreen.setScene(10);
                            break;
                        }
                        if (GameScreen.consumeKey(196640)) {
                            switch (mainMenuIds[selectedIndex]) {
                                case 0:
                                case 100: {
                                    GameScreen.openScreen(1, true);
                                    break;
                                }
                                case 1:
                                case 101: {
                                    enterMenu(1);
                                    break menuSwitch;
                                }
                                case 5: {
                                    // While UiDraw.saveLocked is set the save page cannot be
                                    // opened and the list keeps focus.
                                    if (UiDraw.saveLocked) {
                                        UiDraw.showTitle("不能存档", 3085102);
                                        break menuSwitch;
                                    }
                                    initSavePage();
                                    break;
                                }
                                case 7: {
                                    GameScreen.helpTextLines = GameText.splitText(GameText.introText, 152);
                                    listTop = 0;
                                    // Scroll positions are lines - 6 + 1 when at least 6 lines
                                    // exist. Example: 10 lines give 5 positions of 6 lines each. 3
                                    // lines give -2, so a single position showing all 3 lines is
                                    // used.
                                    if ((GameScreen.messagePageCount = GameScreen.helpTextLines.length - 6 + 1) > 0) {
                                        listSize = (short) GameScreen.messagePageCount;
                                        listPage = 6;
                                    } else {
                                        listSize = 1;
                                        listPage = (short) GameScreen.helpTextLines.length;
                                    }
                                    listIndex = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            state = 1;
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(16388)) {
                            if (--selectedIndex < 0) {
                                selectedIndex = mainMenuIds.length - 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(33024)) {
                            if (++selectedIndex > mainMenuIds.length - 1) {
                                selectedIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    switch (mainMenuIds[selectedIndex]) {
                        case 5: {
                            // After a save, only mask 458784 is read: save mode closes the menu,
                            // and otherwise the main list returns.
                            if (waitingKey) {
                                if (GameScreen.consumeKey(458784)) {
                                    if (mode == 3) {
                                        GameMenuScreen.close();
                                    } else {
                                        state = 0;
                                    }
                                    needsRedraw = true;
                                }
                                break;
                            }
                            if (GameScreen.consumeKey(196640)) {
                                // Only save slots 0 and 1 have a save record. For any other
                                // slot, saveLabelId keeps the label set by initSavePage.
                                byte slot = (byte) GameScreen.saveSlot;
                                waitingKey = true;
                                // saveStats runs before writing the record, and the label result
                                // is painted on the next full redraw.
                                GameScreen.saveStats();
                                switch (slot) {
                                    case 0: {
                                        if (GameScreen.saveRecord("ws_l1")) {
                                            // saveLabelId is a shortTable label id painted on the
                                            // save page: 37 after a successful save and 38 after a
                                            // failed one.
                                            saveLabelId = 37;
                                            break;
                                        }
                                        saveLabelId = 38;
                                        break;
                                    }
                                    case 1: {
                                        if (GameScreen.saveRecord("ws_l2")) {
                                            saveLabelId = 37;
                                            break;
                                        }
                                        saveLabelId = 38;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.consumeKey(262144)) {
                                if (mode == 3) {
                                    GameMenuScreen.close();
                                } else {
                                    state = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        case 6: {
                            if (GameScreen.consumeKey(196640)) {
                                state = 0;
                                needsRedraw = true;
                                break;
                            }
                            // Volume steps from 0 to 8, and the track is played again after each
                            // change.
                            if (GameScreen.consumeKey(8256)) {
                                if (ResourceLoader.musicVolumeLevel < 8) {
                                    ++ResourceLoader.musicVolumeLevel;
                                    ResourceLoader.playMusic(ResourceLoader.musicTrack);
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.consumeKey(4112)) {
                                if (ResourceLoader.musicVolumeLevel > 0) {
                                    --ResourceLoader.musicVolumeLevel;
                                    ResourceLoader.playMusic(ResourceLoader.musicTrack);
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        case 7: {
                            // Held keys scroll the help text once per call, limited to 0 to
                            // listSize - 1.
                            if (GameScreen.isKeyHeld(16388)) {
                                if (listTop > 0) {
                                    --listTop;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.isKeyHeld(33024)) {
                                if (listTop < listSize - 1) {
                                    ++listTop;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.consumeKey(458784)) {
                                state = 0;
                                needsRedraw = true;
                            }
                            break;
                        }
                        case 8: {
                            if (GameScreen.consumeKey(262144)) {
                                state = 0;
                                needsRedraw = true;
                                break;
                            }
                            if (GameScreen.consumeKey(196640)) {
                                // Confirming this sub-page changes to scene 13. Back returns to
                                // the main list.
                                GameScreen.changeScene((byte)13);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 14: {
                    // Candidate list for slot listIndex. Confirm equips entry subIndex after the
                    // level check and rebuilds the list; focus returns to the slots if nothing is
                    // left.
                    if (state == 2) {
                        if (GameScreen.consumeKey(266256)) {
                            state = 1;
                            subIndex = 0;
                            rowIndex = 0;
                            scrollOffset = 0;
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(196640)) {
                            if (subIndex < itemCount && itemTable[subIndex][0] >= 0) {
                                if (itemTable[subIndex][2] > BattleData.getLevel(heroSlots[selectedIndex])) {
                                    UiDraw.showTitle("等级不足", 16711680);
                                } else {
                                    BattleData.equipItem(heroSlots[selectedIndex], subIndex);
                                    rowIndex = 0;
                                    scrollOffset = 0;
                                    subIndex = 0;
                                    selectItems(listIndex, heroSlots[selectedIndex], false);
                                    if (itemCount == 0) {
                                        state = 1;
                                    }
                                    UiDraw.showTitle("装备成功", 3085102);
                                    equippedStats = computeItemStats(BattleData.equipped[heroSlots[selectedIndex]][listIndex]);
                                    candidateStats = computeItemStats(itemTable[subIndex]);
                                }
                            }
                            needsRedraw = true;
                            break;
                        }
                        // Same scrolling as the item list, except rowIndex stops at 0, and
                        // candidateStats follows each move so the comparison stays current.
                        if (GameScreen.consumeKey(16388)) {
                            if (subIndex <= itemCount - visibleRows && rowIndex == 0) {
                                scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                            }
                            subIndex = subIndex - 1 < 0 ? 0 : subIndex - 1;
                            rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
                            if (subIndex < itemCount && itemTable[subIndex][0] >= 0) {
                                candidateStats = computeItemStats(itemTable[subIndex]);
                            }
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(33024)) {
                            if (rowIndex == visibleRows - 1 && subIndex >= visibleRows - 1) {
                                scrollOffset = scrollOffset + 1 > itemCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
                            }
                            subIndex = subIndex + 1 > itemCount - 1 ? subIndex : subIndex + 1;
                            rowIndex = itemCount < visibleRows ? subIndex : rowIndex + 1 > visibleRows - 1 ? rowIndex : rowIndex + 1;
                            if (subIndex < itemCount && itemTable[subIndex][0] >= 0) {
                                candidateStats = computeItemStats(itemTable[subIndex]);
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    if (state == 0) {
                        GameMenuScreen.handleMenuMove();
                        // Entering the slots builds the candidate list for the current slot at
                        // once, so the comparison data is ready.
                        if (GameScreen.consumeKey(229664)) {
                            state = 1;
                            selectItems(listIndex, heroSlots[selectedIndex], false);
                            needsRedraw = true;
                        }
                        break;
                    }
                    if (state == 1) {
                        // Mask 204896 opens the candidate list for the current slot when there is
                        // anything to equip.
                        if (GameScreen.consumeKey(204896)) {
                            selectItems(listIndex, heroSlots[selectedIndex], true);
                            needsRedraw = true;
                            break;
                        }
                        // Slots wrap over 0 to 2 (prevSlot starts at 2 for the wrap from slot 0),
                        // and the candidate list is rebuilt for the new slot.
                        if (GameScreen.consumeKey(16388)) {
                            if (listIndex - 1 >= 0) {
                                prevSlot = listIndex - 1;
                            }
                            listIndex = prevSlot;
                            selectItems(prevSlot, heroSlots[selectedIndex], false);
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(33024)) {
                            int nextSlot;
                            if (listIndex + 1 > 2) {
                                nextSlot = 0;
                            } else {
                                nextSlot = listIndex + 1;
                            }
                            listIndex = nextSlot;
                            selectItems(nextSlot, heroSlots[selectedIndex], false);
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(262144)) {
                            listIndex = 0;
                            state = 0;
                            needsRedraw = true;
                        }
                    }
                    break;
                }
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 99: {
                    int currentMode = mode;
                    // Back in the shop: mode 4 closes the menu, and other modes return to the tab
                    // bar. Both fall to the shared tail, so rowIndex becomes newRow, which is 0.
                    if (GameScreen.consumeKey(262144)) {
                        if (currentMode == 4) {
                            GameMenuScreen.close();
                            break;
                        }
                        state = -1;
                        selectedIndex = 0;
                        scrollOffset = 0;
                    } else {
                        if (GameScreen.consumeKey(196640)) {
                            // A stock of 99 blocks the purchase. Otherwise the prompt allows up to
                            // 99 minus the stock. Example: 95 held allows 4 more.
                            if (BattleData.getBuffValue(subItemTable[selectedIndex][0]) == 99) {
                                UiDraw.showTitle("该物品已到上限", 16711680);
                            } else {
                                openPurchase((byte)1, 99 - BattleData.getBuffValue(subItemTable[selectedIndex][0]), subItemTable[selectedIndex][0], subItemTable[selectedIndex][1] * statMultiplier, false);
                            }
                            needsRedraw = true;
                            break;
                        }
                        if (GameScreen.consumeKey(16388)) {
                            if (selectedIndex <= subItemCount - visibleRows && rowIndex == 0) {
                                scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                            }
                            selectedIndex = selectedIndex - 1 < 0 ? 0 : selectedIndex - 1;
                            rowIndex = rowIndex - 1 >= 0 ? rowIndex - 1 : newRow;
                            needsRedraw = true;
                            break;
                        }
                        if (!GameScreen.consumeKey(33024)) {
                            break;
                        }
                        if (rowIndex == visibleRows - 1 && selectedIndex >= visibleRows - 1) {
                            scrollOffset = scrollOffset + 1 > subItemCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
                        }
                        selectedIndex = selectedIndex + 1 > subItemCount - 1 ? selectedIndex : selectedIndex + 1;
                        int nextRow = rowIndex + 1;
                        // lastRow is min(subItemCount, visibleRows) - 1. Example: 2 entries with 4
                        // rows make row 1 the last, so row 1 stays at 1.
                        int lastRow = subItemCount < visibleRows ? subItemCount : (int) visibleRows;
                        if (nextRow > --lastRow) {
                            newRow = rowIndex;
                        } else {
                            newRow = rowIndex + 1;
                        }
                    }
                    rowIndex = newRow;
                    needsRedraw = true;
                    break;
                }
                case 87: {
                    // Realm list: left and right change hero and put the target just past that
                    // hero's progress; up and down move the target over the remaining realms.
                    // Confirm shows the cost text unless the hero is already at index 9.
                    if (state == 0) {
                        if (GameScreen.consumeKey(262144)) {
                            state = -1;
                            upgradeTarget = 0;
                            scrollOffset = 0;
                            selectedIndex = 0;
                            buildUpgradeText(-1);
                            break;
                        }
                        if (!GameScreen.consumeKey(131072) && !GameScreen.consumeKey(65568)) {
                            if (GameScreen.consumeKey(4112)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = partySize - 1;
                                }
                                placeHeroSprite(selectedIndex, TileMap.getCameraX() + 82 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                                upgradeTarget = upgradeProgress[heroSlots[selectedIndex]] + 1;
                                scrollOffset = 0;
                                buildUpgradeText(-1);
                                break;
                            }
                            if (GameScreen.consumeKey(8256)) {
                                if (++selectedIndex > partySize - 1) {
                                    selectedIndex = 0;
                                }
                                placeHeroSprite(selectedIndex, TileMap.getCameraX() + 82 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                                upgradeTarget = upgradeProgress[heroSlots[selectedIndex]] + 1;
                                scrollOffset = 0;
                                buildUpgradeText(-1);
                                break;
                            }
                            if (GameScreen.consumeKey(16388)) {
                                // The target cannot go below progress + 1. When the row index
                                // would reach -1 (target - scroll equals progress) the list
                                // scrolls back one.
                                if (--upgradeTarget < upgradeProgress[heroSlots[selectedIndex]] + 1) {
                                    upgradeTarget = upgradeProgress[heroSlots[selectedIndex]] + 1;
                                    break;
                                }
                                if (upgradeTarget < upgradeIcons.length - visibleRows && upgradeTarget - scrollOffset == upgradeProgress[heroSlots[selectedIndex]] - 1 + 1) {
                                    --scrollOffset;
                                }
                                break;
                            }
                            if (GameScreen.consumeKey(33024)) {
                                if (++upgradeTarget > upgradeIcons.length - 1) {
                                    upgradeTarget = upgradeIcons.length - 1;
                                    break;
                                }
                                // The target stops at 9. When the row index would reach
                                // visibleRows the list scrolls on one. Example: progress -1 with 4
                                // rows, target 4 gives scroll 1 and row 3.
                                if (upgradeTarget > visibleRows - 1 + upgradeProgress[heroSlots[selectedIndex]] + 1 && upgradeTarget - scrollOffset == visibleRows + upgradeProgress[heroSlots[selectedIndex]] + 1) {
                                    ++scrollOffset;
                                }
                            }
                            break;
                        }
                        if (upgradeProgress[heroSlots[selectedIndex]] != 9) {
                            buildUpgradeText(upgradeTarget + 1);
                            state = 1;
                        }
                        break;
                    }
                    if (state == 1) {
                        if (!GameScreen.consumeKey(131072) && !GameScreen.consumeKey(65568)) {
                            if (GameScreen.consumeKey(262144)) {
                                state = 0;
                            }
                            break;
                        }
                        // The previous realm (target - 1) must already be reached. The upgrade
                        // costs upgradeExpCosts[target] soul and adds statGains times target + 1.
                        // Example: progress 1, target 2 costs 30 and adds three times each gain,
                        // then the target moves to 3.
                        if (upgradeProgress[heroSlots[selectedIndex]] < upgradeTarget - 1) {
                            UiDraw.showTitle("未达到修仙级别", 16711680);
                            break;
                        }
                        if (upgradeExpCosts[upgradeTarget] <= BattleData.getSoul()) {
                            BattleData.addSoul(-upgradeExpCosts[upgradeTarget]);
                            applyStatBoost(heroSlots[selectedIndex], upgradeTarget + 1, 1);
                            BattleData.recalcStats(heroSlots[selectedIndex]);
                            upgradeProgress[heroSlots[selectedIndex]] = upgradeTarget;
                            ++upgradeTarget;
                            UiDraw.showTitle("升级成功", 16711680);
                            break;
                        }
                        UiDraw.showTitle("历练不足", 16711680);
                    }
                    break;
                }
                case 114: {
                    // Back returns to the tab bar with the description scroll reset, and selects
                    // lastTreasure again as the treasure.
                    if (GameScreen.consumeKey(262144)) {
                        descScrollY = 0;
                        scrollTicks = 0;
                        selectedIndex = BattleData.lastTreasure;
                        state = -1;
                    } else {
                        if (GameScreen.consumeKey(196640)) {
                            if (upgradeLevels[selectedIndex] == 0) {
                                UiDraw.showTitle("尚未获得", 3085102);
                            } else {
                                openSelectionList(new int[]{14, 123}, false);
                                itemConfirmed = true;
                            }
                            needsRedraw = true;
                            break;
                        }
                        // Mask 4112 steps the treasure forward and 8256 steps it back, both
                        // wrapping over 0 to 3. The shared tail rebuilds the description, without
                        // refreshing slotColors.
                        if (GameScreen.consumeKey(4112)) {
                            descScrollY = 0;
                            scrollTicks = 0;
                            if (++selectedIndex >= 4) {
                                selectedIndex = 0;
                            }
                            descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], false);
                            updateEquipStatus(selectedIndex);
                            needsRedraw = true;
                            break;
                        }
                        if (!GameScreen.consumeKey(8256)) {
                            break;
                        }
                        descScrollY = 0;
                        scrollTicks = 0;
                        if (--selectedIndex < 0) {
                            selectedIndex = 3;
                        }
                    }
                    descriptionLines = GameMenuScreen.buildDescription(selectedIndex, upgradeLevels[selectedIndex], false);
                    updateEquipStatus(selectedIndex);
                    needsRedraw = true;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds the bonus of the treasure hero holds to that hero's maxStats, based on the treasure's
     * level. Treasure 0 raises column 0 by a percentage plus columns 5 and 6, treasure 1 raises
     * column 1 by a percentage, and treasure 3 adds flat values to columns 2 and 3. Each call adds
     * on top of the current values. Example: column 0 = 200 with treasure 0 at level 2 becomes
     * 260, column 5 gains 2 and column 6 gains 10.
     */
    public static void applyUpgrade(int hero) {
        switch (equipSlots[hero][1]) {
            case 0: {
                if (upgradeLevels[0] == 1) {
                    BattleData.maxStats[hero][0] += (short) (BattleData.maxStats[hero][0] * 20 / 100);
                    BattleData.maxStats[hero][5]++;
                } else if (upgradeLevels[0] == 2) {
                    BattleData.maxStats[hero][0] += (short) (BattleData.maxStats[hero][0] * 30 / 100);
                    BattleData.maxStats[hero][5] += 2;
                    BattleData.maxStats[hero][6] += 10;
                } else if (upgradeLevels[0] == 3) {
                    BattleData.maxStats[hero][0] += (short) (BattleData.maxStats[hero][0] * 40 / 100);
                    BattleData.maxStats[hero][5] += 4;
                    BattleData.maxStats[hero][6] += 20;
                } else if (upgradeLevels[0] == 4) {
                    BattleData.maxStats[hero][0] += (short) (BattleData.maxStats[hero][0] * 50 / 100);
                    BattleData.maxStats[hero][6] += 30;
                } else if (upgradeLevels[0] == 5) {
                    BattleData.maxStats[hero][0] += (short) (BattleData.maxStats[hero][0] * 80 / 100);
                    BattleData.maxStats[hero][6] += 40;
                }
                break;
            }
            case 1: {
                if (upgradeLevels[1] == 1) {
                    BattleData.maxStats[hero][1] += (short) (BattleData.maxStats[hero][1] * 25 / 100);
                } else if (upgradeLevels[1] == 2) {
                    BattleData.maxStats[hero][1] += (short) (BattleData.maxStats[hero][1] * 30 / 100);
                } else if (upgradeLevels[1] == 3) {
                    BattleData.maxStats[hero][1] += (short) (BattleData.maxStats[hero][1] * 35 / 100);
                } else if (upgradeLevels[1] == 4) {
                    BattleData.maxStats[hero][1] += (short) (BattleData.maxStats[hero][1] * 40 / 100);
                } else if (upgradeLevels[1] == 5) {
                    BattleData.maxStats[hero][1] += (short) (BattleData.maxStats[hero][1] * 60 / 100);
                }
                break;
            }
            case 3: {
                if (upgradeLevels[3] == 1) {
                    BattleData.maxStats[hero][2] += 150;
                } else if (upgradeLevels[3] == 2) {
                    BattleData.maxStats[hero][2] += 210;
                    BattleData.maxStats[hero][3] += 60;
                } else if (upgradeLevels[3] == 3) {
                    BattleData.maxStats[hero][2] += 260;
                    BattleData.maxStats[hero][3] += 80;
                } else if (upgradeLevels[3] == 4) {
                    BattleData.maxStats[hero][2] += 300;
                    BattleData.maxStats[hero][3] += 110;
                } else if (upgradeLevels[3] == 5) {
                    BattleData.maxStats[hero][2] += 360;
                    BattleData.maxStats[hero][3] += 140;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lists the equipment for one slot: rows 0 to 99 of buffSlots (so that table needs at least
     * 100 rows) whose group equals category and whose owner is heroIndex or -1. After sorting, the
     * comparison uses what the hero wears there against the first entry. With bl set, focus moves
     * to the list (state 2) unless it is empty.
     */
    private static void selectItems(int category, int heroIndex, boolean bl) {
        itemCount = 0;
        for (int i = 0; i < 100; ++i) {
            if (BattleData.buffSlots[i][0] < 0 || BattleData.buffSlots[i][0] / 100 != category || BattleData.buffSlots[i][1] != heroIndex && BattleData.buffSlots[i][1] != -1) continue;
            System.arraycopy(BattleData.buffSlots[i], 0, GameMenuScreen.itemTable[itemCount], 0, BattleData.buffSlots[i].length);
            ++itemCount;
        }
        GameMenuScreen.sortItems();
        if (bl) {
            if (itemCount == 0) {
                UiDraw.showTitle("无可用装备", 3085102);
            } else {
                GameMenuScreen.equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[heroIndex][category]);
                GameMenuScreen.candidateStats = GameMenuScreen.computeItemStats(itemTable[0]);
                state = 2;
                subIndex = 0;
            }
        } else {
            GameMenuScreen.equippedStats = GameMenuScreen.computeItemStats(BattleData.equipped[heroIndex][category]);
            GameMenuScreen.candidateStats = GameMenuScreen.computeItemStats(itemTable[0]);
        }
    }

    /**
     * Eight volume bars 10 px apart whose heights grow by 2 px and share a bottom at y 137: bar n
     * is (n + 1) * 2 px tall. Bars below musicVolumeLevel are filled with colour 0xFFFF00.
     */
    public static void paintVolumePanel(Graphics graphics) {
        UiDraw.paintPanel(graphics, 90, 90, 140, 60, 1);
        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[6], 160, 118, 15526577, 33);
        int n = 0;
        while (n < 8) {
            UiDraw.fillRectColor(graphics, n * 10 + 120, (7 - n) * 2 + 121, 9, (n + 1) * 2, n < ResourceLoader.musicVolumeLevel ? 0xFFFF00 : 0);
            ++n;
        }
        UiDraw.paintSideArrows(graphics, 110, 120, 100, animTick >> 3, false);
    }

    /**
     * Price tag: an 80 px frame at y with the imageMon icon and the value.
     */
    private static void paintTag(Graphics graphics, int y, int value) {
        UiDraw.paintButtonFrame(graphics, 120, y, 80, 20, 0);
        UiDraw.drawImageRegion(graphics, ResourceLoader.imageMon, 0, 130, y + 4, 0);
        UiDraw.drawNumber(graphics, value, 170, y + 14, 2, 2, 33);
    }

    private static void paintMainAttr(Graphics graphics, int index, int x, int y) {
        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[itemTable[index][4]]], x, y, 15526577, 0);
        GameMenuScreen.paintNumber(graphics, itemTable[index][5], x + 24, y, 1);
    }

    /**
     * For each attribute in the item group's cellLayouts row, draws its label, an up, down or
     * equal arrow (arrowImage x 14, 25 or 36) and the absolute difference of candidateStats and
     * equippedStats. The second column starts at 160 + extraWidth; with x 123 and extraWidth 28 it
     * is at 188.
     */
    private static void paintCompare(Graphics graphics, int itemId, int x, int y, int extraWidth) {
        int offset = 0;
        for (int i = 0; i < BattleData.layoutWidth; ++i) {
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[BattleData.cellLayouts[itemId / 100][i]]], x + (160 - x + extraWidth) * (i % 2), y + offset, 15526577, 0);
            byte attr = BattleData.cellLayouts[itemId / 100][i];
            if (candidateStats[attr] > equippedStats[attr]) {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, (160 - x + extraWidth) * (i % 2) + x + 24, y + offset);
                GameMenuScreen.paintNumber(graphics, candidateStats[attr] - equippedStats[attr], (160 - x + extraWidth) * (i % 2) + x + 36, y + offset, GameMenuScreen.getBonusGroup(attr));
            } else if (candidateStats[attr] < equippedStats[attr]) {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.arrowImage, 25, 0, 11, 11, 0, (160 - x + extraWidth) * (i % 2) + x + 24, y + offset);
                GameMenuScreen.paintNumber(graphics, equippedStats[attr] - candidateStats[attr], (160 - x + extraWidth) * (i % 2) + x + 36, y + offset, GameMenuScreen.getBonusGroup(attr));
            } else {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.arrowImage, 36, 0, 11, 11, 0, (160 - x + extraWidth) * (i % 2) + x + 24, y + offset);
                GameMenuScreen.paintNumber(graphics, 0, (160 - x + extraWidth) * (i % 2) + x + 36, y + offset, GameMenuScreen.getBonusGroup(attr));
            }
            offset = i % 2 != 0 ? offset + 14 : offset;
        }
    }

    /**
     * Effect line of a shop entry from template columns 3 (attribute) and 4 (value). Group 3
     * values use style 2, with attribute 11 pushed 60 px right, and other groups use style 1.
     */
    private static void paintSetItem(Graphics graphics, int index, int x, int y) {
        short itemId = subItemTable[index][0];
        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[BattleData.attrLabelIds[BattleData.templates[itemId / 100][itemId % 100][3]]], x, y, 15526577, 0);
        if (itemId / 100 == 3) {
            if (BattleData.templates[itemId / 100][itemId % 100][3] == 11) {
                GameMenuScreen.paintNumber(graphics, BattleData.templates[itemId / 100][itemId % 100][4], x + 60, y, 2);
            } else {
                GameMenuScreen.paintNumber(graphics, BattleData.templates[itemId / 100][itemId % 100][4], x + 36, y, 2);
            }
        } else {
            GameMenuScreen.paintNumber(graphics, BattleData.templates[itemId / 100][itemId % 100][4], x + 36, y, 1);
        }
    }

    /**
     * A 60 x 20 caption panel with a centred label. The width parameter is not read.
     */
    private static void paintCaption(Graphics graphics, int x, int y, int unused, int labelId) {
        UiDraw.paintPanel(graphics, x, y, 60, 20, 1);
        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[labelId], x + 30, y + 11, 15526577, 3);
    }

    /**
     * Returns the wrapped description (width 146) for treasure type at level. Level 0 is the
     * not-obtained text, and any level other than 1 to 4 gets the level 5 text. A type outside 0
     * to 3 gives an empty string. With updateStatus, every treasure's icon column in slotColors is
     * refreshed from upgradeLevels.
     */
    private static String[] buildDescription(int type, int level, boolean updateStatus) {
        String desc = "";
        if (type == 0) {
            desc = level == 0 ? "$法宝$尚未获得" : level == 1 ? "$桃木剑$攻击力+20%，速度+1" : (level == 2 ? "$桃木剑$攻击力+30%，速度+2，暴击概率+10%，暴击伤害2倍的普通攻击" : (level == 3 ? "$桃木剑$攻击力+40%，速度+4，暴击概率+20%，暴击伤害3倍的普通攻击" : (level == 4 ? "$伏魔杖$攻击力+50%，攻击次数+1，暴击概率+30%，暴击伤害4倍的普通攻击" : "$伏魔杖$攻击力+80%，攻击次数+2，暴击概率+40%，暴击伤害5倍的普通攻击")));
        } else if (type == 1) {
            desc = level == 0 ? "$法宝$尚未获得" : level == 1 ? "$玄武印$防御力+25%" : (level == 2 ? "$玄武印$防御力+30%，伤害豁免+5%" : (level == 3 ? "$玄武印$防御力+35%，伤害豁免+7%" : (level == 4 ? "$凌霄珠$防御力+40%，反弹30%的物理伤害" : "$凌霄珠$防御力+60%，反弹30%的物理伤害，反弹20%的技能伤害")));
        } else if (type == 2) {
            desc = level == 0 ? "$法宝$尚未获得" : level == 1 ? "$聚宝盆$金钱掉落+15%" : (level == 2 ? "$聚宝盆$物品掉落率+10%，金钱掉落+20%，获得经验值+10%" : (level == 3 ? "$聚宝盆$物品掉落率+12%，金钱掉落+25%，获得经验值+25%" : (level == 4 ? "$乾坤戒$物品掉落率+15%，金钱掉落+30%，获得经验值+40%" : "$乾坤戒$物品掉落率+18%，金钱掉落+50%，获得经验值+60%")));
        } else if (type == 3) {
            desc = level == 0 ? "$法宝$尚未获得" : level == 1 ? "$青铜镜$生命上限+150" : (level == 2 ? "$青铜镜$生命上限+210，内力上限+60" : (level == 3 ? "$青铜镜$生命上限+260，内力上限+80" : (level == 4 ? "$六合镜$生命上限+300，内力上限+110，每回合自动回复30%生命" : "$六合镜$生命上限+360，内力上限+140，每回合自动回复80%生命和50%内力")));
        }
        String[] result = GameText.splitText(desc, 146);
        if (updateStatus) {
            for (int idx = 0; idx < upgradeLevels.length; ++idx) {
                if (upgradeLevels[idx] == 0) {
                    slotColors[idx] = 2;
                } else if (upgradeLevels[idx] > 0 && upgradeLevels[idx] <= 3) {
                    slotColors[idx] = 0;
                } else {
                    slotColors[idx] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Chooses the save page label from column 9 of the current slot's info (36 when it is not -1,
     * 35 otherwise) and clears waitingKey so a new save can start.
     */
    private static void initSavePage() {
        if (GameScreen.slotInfo[GameScreen.saveSlot][9] != -1) {
            saveLabelId = 36;
        } else {
            saveLabelId = 35;
        }
        waitingKey = false;
    }

    /**
     * Maps an attribute to a paintNumber style: 4, 6, 8 and 9 give style 3 (glyph on both sides),
     * and all others give style 1 (leading glyph).
     */
    private static int getStatType(int attr) {
        switch (attr) {
            case 4:
            case 6:
            case 8:
            case 9: {
                attr = 3;
                break;
            }
            default: {
                attr = 1;
            }
        }
        return attr;
    }

    /**
     * Moves the menu fighter at index to (x, y).
     */
    private static void placeHeroSprite(int index, int x, int y) {
        for (int i = 0; i < partySize; ++i) {
            GameMenuScreen.heroFighters[index].setPosition(x, y, (byte)1);
        }
    }

    /**
     * Draws a 16 x 16 cell of bagSheet centred on (x, y), six cells per row. Example: icon 7 is
     * column 1, row 1, so the source is (16, 16).
     */
    private static void paintIcon(Graphics renderTarget, int icon, int x, int y) {
        UiDraw.drawImageTransformed(renderTarget, GameMenuScreen.bagSheet, icon % 6 << 4, icon / 6 << 4, 16, 16, 0, x - 8, y - 8);
    }

    /**
     * Draws a number with an optional glyph, 2 px below y. Styles 2 and 3 put the suffix after the
     * digits using the count drawNumber returns, 6 px per digit. Example: style 2 with 125 draws 3
     * digits and the suffix at x + 19. Style 5 draws the number 24 px left of x with the imageMon
     * icon before it.
     */
    public static void paintNumber(Graphics graphics, int value, int x, int y, int style) {
        int top = y + 2;
        switch (style) {
            case 1: {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.labelImages[2], 77, 0, 7, 9, 0, x, top);
                UiDraw.drawNumber(graphics, value, x + 7, top, 2, 2, 0);
                break;
            }
            case 2: {
                int digits = UiDraw.drawNumber(graphics, value, x, top, 2, 2, 0);
                UiDraw.drawImageTransformed(graphics, ResourceLoader.labelImages[2], 84, 0, 7, 9, 0, x + 1 + digits * 6, top);
                break;
            }
            case 3: {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.labelImages[2], 77, 0, 7, 9, 0, x, top);
                int digits = UiDraw.drawNumber(graphics, value, x + 6, top, 2, 2, 0);
                UiDraw.drawImageTransformed(graphics, ResourceLoader.labelImages[2], 84, 0, 7, 9, 0, x + 7 + digits * 6, top);
                break;
            }
            case 4: {
                UiDraw.drawImageTransformed(graphics, ResourceLoader.labelImages[2], 91, 0, 7, 9, 0, x, top);
                UiDraw.drawNumber(graphics, value, x + 7, top, 2, 2, 0);
                break;
            }
            case 5: {
                UiDraw.drawNumber(graphics, value, x - 24, top, 2, 2, 20);
                UiDraw.drawImageRegion(graphics, ResourceLoader.imageMon, 0, x - 24 - 5, top - 1, 24);
                break;
            }
            default: {
                UiDraw.drawNumber(graphics, value, x, top, 2, 2, 0);
                break;
            }
        }
    }

    /**
     * Treasure page: money and soul, the four treasure icons, and the scrolling description. It is
     * called on every paint, not only on full redraws, so the auto-scroll moves each frame.
     */
    private static void paintTreasurePage(Graphics graphics) {
        GameMenuScreen.paintFrame(graphics, true, true);
        UiDraw.paintPanel(graphics, 97, 202, 63, 20, 1);
        UiDraw.paintPanel(graphics, 160, 202, 63, 20, 1);
        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[88], 162, 204, 15526577, 20);
        UiDraw.drawImageRegion(graphics, ResourceLoader.imageMon, 0, 99, 204, 0);
        UiDraw.drawNumber(graphics, BattleData.getMoney(), 120, 214, 2, 2, 36);
        GameMenuScreen.paintNumber(graphics, BattleData.getSoul(), 196, 204, 0);
        // Icons are rotated so the selected treasure is at position 0. Example: selectedIndex 2
        // places treasures 2, 3, 0, 1. The source column comes from slotColors and the row from
        // the treasure index.
        for (int i = 0; i < 4; ++i) {
            UiDraw.drawImageTransformed(graphics, GameMenuScreen.iconSheet, GameMenuScreen.slotColors[(selectedIndex + i) % 4] * 25, (selectedIndex + i) % 4 * 25, 25, 25, 0, GameMenuScreen.anchorOffsets[i][0] + 122, GameMenuScreen.anchorOffsets[i][1] + 41);
        }
        UiDraw.paintPanel(graphics, 82, 119, 156, 80, 1);
        UiDraw.clipRect(graphics, 82, 122, 156, 74);
        UiDraw.drawTextAligned(graphics, statusText, GameText.charWidth * 3 + 87 + 5, 124 - GameMenuScreen.descScrollY, 20, 15526577);
        for (int i = 0; i < descriptionLines.length; ++i) {
            UiDraw.drawTextAligned(graphics, descriptionLines[i], 87, GameText.fontHeight * i + 124 - GameMenuScreen.descScrollY, 20, i == 0 ? 0xFF0000 : 15526577);
        }
        if (state == 0) {
            // Text taller than 75 px starts scrolling after 10 frames, 1 px per frame. Once it has
            // all scrolled past, it restarts at -75 so it comes in from below the 74 px clip.
            if (descriptionLines.length * GameText.fontHeight > 75) {
                if (++GameMenuScreen.scrollTicks > 10) {
                    ++GameMenuScreen.descScrollY;
                }
                if (descriptionLines.length * GameText.fontHeight - GameMenuScreen.descScrollY <= 0) {
                    GameMenuScreen.descScrollY = -75;
                }
            }
            GameMenuScreen.paintCursor(graphics, GameMenuScreen.anchorOffsets[0][0] + 120, GameMenuScreen.anchorOffsets[0][1] + 39, 29, 29, -1);
        }
    }

    /**
     * Quantity prompt overlay: title, count, side arrows only when the count can change, and a
     * price tag with unit price times count for types 1 and 2.
     */
    private static void paintPrompt(Graphics graphics) {
        if (purchasePending) {
            UiDraw.paintButtonFrame(graphics, 82, 41, 156, 72, 0);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[buttonLabelIds[purchaseType]], 160, 48, 3085102, 24);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[42], 160, 48, 3085102, 20);
            UiDraw.drawNumber(graphics, purchaseCount, 160, 69, 2, 2, 17);
            if (purchaseMax > 1) {
                UiDraw.paintSideArrows(graphics, 140, 66, 40, animTick >> 3, false);
            }
            if (purchaseType != 0) {
                GameMenuScreen.paintTag(graphics, 84, purchaseUnitPrice * purchaseCount);
            }
        }
    }

    /**
     * Draws the open overlay variant in the same priority order handleInput uses, so the panel
     * shown matches the handler reading keys.
     */
    private static void paintSelectionPanel(Graphics graphics) {
        if (!selectionActive) {
            return;
        }
        if (itemActionPending) {
            UiDraw.paintButtonFrame(graphics, 82, 41, 156, 72, 0);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[52], 160, 51, 3085102, 17);
            GameMenuScreen.paintTag(graphics, 69, BattleData.buffSlots[selectedIndex][2] * 20);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[53], 160, 96, 255, 17);
        } else if (useSelecting) {
            UiDraw.paintButtonFrame(graphics, 82, 41, 156, 72, 0);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[52], 160, 51, 3085102, 17);
            GameMenuScreen.paintTag(graphics, 69, itemTable[subIndex][2] * 20);
            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[53], 160, 96, 255, 17);
        } else if (equipSelecting) {
            // Hero list centred near y 80. Example: 3 heroes give a frame from y 34 and buttons at
            // y 44, 68 and 92.
            UiDraw.paintButtonFrame(graphics, 120, 80 - (selectionCount * 12 + 10), 80, selectionCount * 24 + 16, 2);
            for (int i = 0; i < selectionCount; ++i) {
                GameMenuScreen.paintLabelButton(graphics, 130, i * 24 + (80 - selectionCount * 12), 60, BattleData.heroLabelIds[GameMenuScreen.selectionOptions[i]], selectionCursor == i);
            }
            UiDraw.paintCorners(graphics, 126, 80 - selectionCount * 12 + selectionCursor * 24 - 4, 68, 28, -(animTick >> 3));
            // Preview for the highlighted hero. Group 3 items show a before and after bar:
            // attribute 10 adds value percent of max to the current value (50 + 30 * 200 / 100 =
            // 110), 11 does the same for column 3, and 12 shows the full bar. Equipment shows the
            // requirement and the stat comparison.
            if (!itemConfirmed) {
                int index = listIndex;
                int y = (visibleRows - 1) * 24 + 46 + 5;
                short itemId = itemTable[index][0];
                if (itemId >= 0) {
                    if (itemId / 100 == 3) {
                        UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 123, y, 15526577, 0);
                        short hp = BattleData.curStats[selectionOptions[selectionCursor]][2];
                        if (hp <= 0 && itemTable[index][4] != 12) {
                            y += 14;
                            UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[58], 123, y, 16711680, 0);
                            return;
                        }
                        short mp = BattleData.curStats[selectionOptions[selectionCursor]][3];
                        short maxHp = BattleData.maxStats[selectionOptions[selectionCursor]][2];
                        short maxMp = BattleData.maxStats[selectionOptions[selectionCursor]][3];
                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[56], 123, y + 14, 15526577, 0);
                        switch (itemTable[index][4]) {
                            case 10: {
                                UiDraw.paintStatBar(graphics, 147, y + 14, selectionOptions[selectionCursor], hp, 70, 0);
                                int restored = hp + itemTable[index][5] * maxHp / 100;
                                UiDraw.paintStatBar(graphics, 147, y + 42, selectionOptions[selectionCursor], restored, 70, 0);
                                break;
                            }
                            case 11: {
                                UiDraw.paintStatBar(graphics, 147, y + 14, selectionOptions[selectionCursor], mp, 70, 1);
                                int restored = mp + itemTable[index][5] * maxMp / 100;
                                UiDraw.paintStatBar(graphics, 147, y + 42, selectionOptions[selectionCursor], restored, 70, 1);
                                break;
                            }
                            case 12: {
                                UiDraw.paintStatBar(graphics, 147, y + 14, selectionOptions[selectionCursor], hp, 70, 0);
                                UiDraw.paintStatBar(graphics, 159, y + 42, selectionOptions[selectionCursor], maxHp, 70, 0);
                                break;
                            }
                            default:
                                break;
                        }
                        y += 42;
                        UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[57], 123, y, 15526577, 0);
                        return;
                    }
                    UiDraw.drawBitmapText(graphics, BattleData.itemNames[itemId / 100][itemId % 100], 123, y, 3085102, 0);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[18], 170, y, 15526577, 20);
                    GameMenuScreen.paintNumber(graphics, itemTable[index][2], 218, y, 0);
                    UiDraw.drawBitmapText(graphics, ResourceLoader.shortTable[55], 123, y + 14, 15526577, 0);
                    GameMenuScreen.paintCompare(graphics, itemId, 123, y + 28, 28);
                    return;
                }
            }
        } else if (upgradeSelecting) {
            // Upgrade comparison: the current level's text on top and the next level's below. Each
            // box scrolls on its own after 15 frames, and confirmPending adds the cost question,
            // in money for treasures 2 and 3 and in the other unit for 0 and 1.
            UiDraw.paintPanelBox(graphics, 82, 39, 156, 80, 0);
            UiDraw.clipRect(graphics, 82, 42, 156, 74);
            for (int i = 0; i < descriptionLines.length; ++i) {
                UiDraw.drawTextAligned(graphics, descriptionLines[i], 87, GameText.fontHeight * i + 44 - GameMenuScreen.compareScroll, 20, i == 0 ? 0xFF0000 : 3085102);
            }
            UiDraw.drawTextAligned(graphics, "(\u5347\u7ea7\u524d)", GameText.charWidth * 4 + 87, 44 - GameMenuScreen.compareScroll, 20, 3085102);
            if (descriptionLines.length * GameText.fontHeight > 75) {
                if (++GameMenuScreen.compareTick > 15) {
                    ++GameMenuScreen.compareScroll;
                }
                if (descriptionLines.length * GameText.fontHeight - GameMenuScreen.compareScroll <= 0) {
                    GameMenuScreen.compareScroll = -75;
                }
            }
            UiDraw.paintPanelBox(graphics, 82, 121, 156, 80, 0);
            UiDraw.clipRect(graphics, 82, 124, 156, 74);
            for (int i = 0; i < compareLines.length; ++i) {
                UiDraw.drawTextAligned(graphics, compareLines[i], 87, GameText.fontHeight * i + 126 - GameMenuScreen.compareScroll2, 20, i == 0 ? 0xFF0000 : 3085102);
            }
            UiDraw.drawTextAligned(graphics, "(\u5347\u7ea7\u540e)", GameText.charWidth * 4 + 87, 126 - GameMenuScreen.compareScroll2, 20, 3085102);
            if (compareLines.length * GameText.fontHeight > 75) {
                if (++GameMenuScreen.compareTick2 > 15) {
                    ++GameMenuScreen.compareScroll2;
                }
                if (compareLines.length * GameText.fontHeight - GameMenuScreen.compareScroll2 <= 0) {
                    GameMenuScreen.compareScroll2 = -75;
                }
            }
            if (confirmPending) {
                UiDraw.paintPanelBox(graphics, 72, 120 - (GameText.fontHeight + 10), 176, (GameText.fontHeight + 10) * 2, 0);
                if (selectedIndex != 0 && selectedIndex != 1) {
                    UiDraw.drawTextAligned(graphics, new StringBuffer("\u9700").append(upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]).append("\u91d1\u94b1").toString(), 160, 120, 33, 16711680);
                } else {
                    UiDraw.drawTextAligned(graphics, new StringBuffer("\u9700").append(upgradeCosts[selectedIndex][upgradeLevels[selectedIndex]]).append("\u5386\u7ec3").toString(), 160, 120, 33, 16711680);
                }
                UiDraw.drawTextAligned(graphics, "\u662f\u5426\u5347\u7ea7\uff1f", 160, 120, 17, 3085102);
            }
        } else if (equipConfirming) {
            // Replace comparison: the held treasure's description (compareLines) on top and the
            // selected one's (descriptionLines) below, with the same independent scrolling and an
            // optional question box.
            UiDraw.paintPanelBox(graphics, 82, 39, 156, 80, 0);
            UiDraw.clipRect(graphics, 82, 42, 156, 74);
            for (int i = 0; i < compareLines.length; ++i) {
                UiDraw.drawTextAligned(graphics, compareLines[i], 87, GameText.fontHeight * i + 44 - GameMenuScreen.compareScroll, 20, i == 0 ? 0xFF0000 : 3085102);
            }
            UiDraw.drawTextAligned(graphics, "(\u5f53\u524d\u88c5\u5907)", GameText.charWidth * 4 + 87, 44 - GameMenuScreen.compareScroll, 20, 3085102);
            if (compareLines.length * GameText.fontHeight > 75) {
                if (++GameMenuScreen.compareTick > 15) {
                    ++GameMenuScreen.compareScroll;
                }
                if (compareLines.length * GameText.fontHeight - GameMenuScreen.compareScroll <= 0) {
                    GameMenuScreen.compareScroll = -75;
                }
            }
            UiDraw.paintPanelBox(graphics, 82, 121, 156, 80, 0);
            UiDraw.clipRect(graphics, 82, 124, 156, 74);
            for (int i = 0; i < descriptionLines.length; ++i) {
                UiDraw.drawTextAligned(graphics, descriptionLines[i], 87, GameText.fontHeight * i + 126 - GameMenuScreen.compareScroll2, 20, i == 0 ? 0xFF0000 : 3085102);
            }
            UiDraw.drawTextAligned(graphics, "(\u66ff\u6362\u88c5\u5907)", GameText.charWidth * 4 + 87, 126 - GameMenuScreen.compareScroll2, 20, 3085102);
            if (descriptionLines.length * GameText.fontHeight > 75) {
                if (++GameMenuScreen.compareTick2 > 15) {
                    ++compareScroll2;
                }
                if (descriptionLines.length * GameText.fontHeight - compareScroll2 <= 0) {
                    compareScroll2 = -75;
                }
            }
            if (confirmPending) {
                UiDraw.paintPanelBox(graphics, 72, 100, 176, 40, 0);
                UiDraw.drawTextAligned(graphics, "\u662f\u5426\u66ff\u6362\uff1f", 160, 120 - GameText.halfFontHeight, 17, 3085102);
            }
        } else {
            // Plain option list centred near y 85, one 24 px button per option label, with corners
            // around the cursor.
            UiDraw.paintButtonFrame(graphics, 130, 85 - (selectionCount * 12 + 10), 60, selectionCount * 24 + 16, 2);
            for (int i = 0; i < selectionCount; ++i) {
                GameMenuScreen.paintLabelButton(graphics, 140, i * 24 + (85 - selectionCount * 12), 40, GameMenuScreen.selectionOptions[i], selectionCursor == i);
            }
            UiDraw.paintCorners(graphics, 136, 85 - selectionCount * 12 + selectionCursor * 24 - 4, 48, 28, -(animTick >> 3));
        }
    }

    /**
     * Money box under the list pages: an 80 px panel at y 200 with the imageMon icon and the
     * current money.
     */
    private static void paintMoneyBar(Graphics graphics) {
        UiDraw.paintPanel(graphics, 120, 200, 80, 20, 1);
        UiDraw.drawImageRegion(graphics, ResourceLoader.imageMon, 0, 130, 204, 0);
        UiDraw.drawNumber(graphics, BattleData.getMoney(), 170, 214, 2, 2, 33);
    }

    /**
     * Sets every treasure to level 0 and every hero's treasure slot to the empty {54, -1}, the
     * same values as the field initialisers.
     */
    public static void resetBonuses() {
        for (int i = 0; i < 4; ++i) {
            GameMenuScreen.upgradeLevels[i] = 0;
        }
        for (int i = 0; i < 3; ++i) {
            GameMenuScreen.equipSlots[i][0] = 54;
            GameMenuScreen.equipSlots[i][1] = -1;
        }
    }

    /**
     * Hero switching for pages 0 and 14: wraps over the party and moves the fighter to the page's
     * point. Back returns focus to the tab bar with hero 0, which also repositions the fighter and
     * requests a redraw.
     */
    private static void handleMenuMove() {
        if (GameScreen.consumeKey(262144)) {
            state = -1;
            selectedIndex = 0;
        } else {
            if (GameScreen.consumeKey(4112)) {
                if (--selectedIndex < 0) {
                    selectedIndex = partySize - 1;
                }
                placeHeroSprite(selectedIndex, TileMap.getCameraX() + 72 + 19 + 20, TileMap.getCameraY() + 41 - 4 + 50);
                GameMenuScreen.needsRedraw = true;
                return;
            }
            if (!GameScreen.consumeKey(8256)) {
                return;
            }
            if (++selectedIndex > partySize - 1) {
                selectedIndex = 0;
            }
        }
        placeHeroSprite(selectedIndex, TileMap.getCameraX() + 72 + 19 + 20, TileMap.getCameraY() + 41 - 4 + 50);
        GameMenuScreen.needsRedraw = true;
    }

    /**
     * Bubble-sorts the first itemCount rows of itemTable by item id, ascending, by swapping row
     * references. Only a strictly smaller id moves forward, so rows with equal ids keep their
     * order. Example: 305, 102, 305 becomes 102, 305, 305.
     */
    private static void sortItems() {
        short[][] swap = new short[100][15];
        int n = 0;
        while (n < itemCount - 1) {
            int j = 0;
            while (j < itemCount - 1 - n) {
                if (GameMenuScreen.itemTable[j + 1][0] < GameMenuScreen.itemTable[j][0]) {
                    swap[j] = GameMenuScreen.itemTable[j];
                    GameMenuScreen.itemTable[j] = GameMenuScreen.itemTable[j + 1];
                    GameMenuScreen.itemTable[j + 1] = swap[j];
                }
                ++j;
            }
            ++n;
        }
    }
}
