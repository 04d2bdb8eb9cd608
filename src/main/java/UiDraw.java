/*
 * Static 2D drawing helpers for a fixed 320x240 screen, holding the state of the title banner, the
 * message banner, the countdown popup and the travel map. Most helpers reset the clip to the full
 * screen first, because drawNumber and the region blitters leave a narrow clip set behind them.
 * Transformed blits go through the Nokia DirectGraphics extension with its horizontal flip bit
 * 0x2000 and vertical flip bit 0x4000, and fall back to plain MIDP drawImage when no flip is asked
 * for. Callers start the banners with showTitle or showMessage, then call paintTitleBanner or
 * paintMessageBanner once per frame; those calls animate the banner, poll input and close it. The
 * title and message banners share bannerText, bannerColor and bannerTick, so starting one restarts
 * the shared tick.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw
{
    /**
     * When set and not flying, paintLayers blacks out the scene and paints only the actors listed
     * in ScriptRunner.overlayActors.
     */
    public static boolean overlayMode = false;
    /**
     * Frame counter for the countdown popup; tickPopup shows popupTarget minus popupTick / 20, so
     * the count drops by one every 20 calls.
     */
    public static int popupTick = 0;
    public static int popupTarget = -1;
    public static boolean popupActive = false;
    /**
     * One flag per map destination, where 1 means the travel map paints that destination's sprite;
     * only the first starts at 1.
     */
    public static int[] destinationUnlocked = { 1, 0, 0, 0, 0 };
    /**
     * Marker offsets for the travel map, relative to (110, 60) and picked through
     * destinationOrder.
     */
    public static int[][] destinationOffsets;
    /**
     * One row of ARGB pixels for fillAlphaRect; its 320 entries cap the width that can be filled.
     */
    private static int[] rowBuffer;
    private static int[][] gradientRows;
    /**
     * Maps ScriptRunner.travelCursor to a row of destinationOffsets.
     */
    public static int[] destinationOrder;
    /**
     * Per digit size: clip width and step in the digit strip image, glyph height, and horizontal
     * advance.
     */
    public static final byte[][] digitMetrics;
    public static boolean bannerActive;
    static String bannerText;
    private static int bannerColor;
    /**
     * Counts frames for the banners: the grow-in animation first, then the auto-close delay of the
     * title banner.
     */
    private static int bannerTick;
    /**
     * Picks one of the three grow-in animations in paintTitleBanner; values other than 0 and 1 use
     * the combined one.
     */
    private static int bannerStyle;
    public static boolean messageActive;
    public static String subtitle;
    public static boolean saveLocked;
    
    /**
     * Builds a DirectGraphics flip mask: b adds horizontal flip (0x2000) and b2 adds vertical flip
     * (0x4000). Both false gives 0, which the blit helpers treat as a plain draw.
     */
    public static int combineAlignBits(final boolean b, final boolean b2) {
        int n = 0;
        if (b) {
            n |= 0x2000;
        }
        if (b2) {
            n |= 0x4000;
        }
        return n;
    }
    
    /**
     * Paints the world layers in back-to-front order and then the shared overlays on top: speech
     * bubble, effect, the optional bonus and spare sprites, group bubbles and weather.
     */
    public static void paintLayers(final Graphics renderTarget) {
        int i = 0;
        if (GameScreen.isFlying) {
            // Objects not in the formation first, formation members on top
            for (int j = 0; j < ResourceLoader.objectCount; ++j) {
                final int n = ResourceLoader.objectSlots[j];
                boolean b = false;
                // lastMember is an inclusive index, so the check covers formation[0] through
                // formation[lastMember].
                for (int n2 = 0; n2 <= BattleData.lastMember; ++n2) {
                    if (BattleData.formation[n2] == n) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    ResourceLoader.objectSprites[ResourceLoader.objectSlots[j]].paint(renderTarget);
                }
            }
            // Formation members are painted in formation order, so a later member is drawn over an
            // earlier one.
            for (int k = 0; k <= BattleData.lastMember; ++k) {
                ResourceLoader.objectSprites[BattleData.formation[k]].paint(renderTarget);
            }
        }
        else {
            if (UiDraw.overlayMode) {
                fillScreen(renderTarget, 0);
                if (ScriptRunner.overlayActors != null) {
                    // Here the loop index is used directly as the sprite index, not mapped through
                    // objectSlots as in the other branches.
                    for (int n3 = 0; n3 < ResourceLoader.objectCount; ++n3) {
                        for (int n4 = 0; n4 < ScriptRunner.overlayActors.length; ++n4) {
                            if (n3 == ScriptRunner.overlayActors[n4]) {
                                ResourceLoader.objectSprites[n3].paint(renderTarget);
                            }
                        }
                    }
                }
                ResourceLoader.bubbleSprite.paint(renderTarget);
                if (WeatherEffect.spawnRate == 1) {
                    WeatherEffect.render(renderTarget);
                }
                // Returning early leaves out the effect, bonus, spare and group-bubble layers
                // while the overlay is shown.
                return;
            }
            for (int j = 0; j < ResourceLoader.objectCount; ++j) {
                ResourceLoader.objectSprites[ResourceLoader.objectSlots[j]].paint(renderTarget);
            }
        }
        ResourceLoader.bubbleSprite.paint(renderTarget);
        ResourceLoader.effectSprite.paint(renderTarget);
        if (ResourceLoader.bonusSprite != null) {
            ResourceLoader.bonusSprite.paint(renderTarget);
        }
        if (ResourceLoader.spareSprite != null) {
            ResourceLoader.spareSprite.paint(renderTarget);
        }
        if (ScriptRunner.groupBubblesActive) {
            // i starts at 0 from its declaration and is only advanced here.
            for (; i < ScriptRunner.groupActors.length; ++i) {
                ScriptRunner.groupBubbles[i].paint(renderTarget);
            }
        }
        if (WeatherEffect.spawnRate == 1) {
            WeatherEffect.render(renderTarget);
        }
    }
    
    public static void paintDimmer(final Graphics renderTarget, final int n, final int n2) {
        // Covers the whole screen in black at alpha 136 of 255, so the scene below stays partly
        // visible.
        fillAlphaRect(renderTarget, 0, 0, 320, 240, 0, 136);
    }
    
    /**
     * Draws one corner image four times, inset by n5 inside the box (n, n2, n3, n4): unflipped at
     * top-left, horizontally flipped at top-right (8192), vertically flipped at bottom-left
     * (16384) and flipped both ways at bottom-right (24576). Each copy is anchored by the matching
     * TOP/BOTTOM and LEFT/RIGHT flags.
     */
    public static void paintCorners(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5) {
        resetClip(renderTarget);
        drawImageRegion(renderTarget, ResourceLoader.cornerImage, 0, n + n5, n2 + n5, 20);
        drawImageRegion(renderTarget, ResourceLoader.cornerImage, 8192, n + n3 - n5, n2 + n5, 24);
        drawImageRegion(renderTarget, ResourceLoader.cornerImage, 16384, n + n5, n2 + n4 - n5, 36);
        drawImageRegion(renderTarget, ResourceLoader.cornerImage, 24576, n + n3 - n5, n2 + n4 - n5, 40);
    }
    
    /**
     * Fills the row buffer with one ARGB value, alpha n6 in the top byte and RGB n5 below it. For
     * example, n6 = 136 and n5 = 0 gives a half-dark black veil. Width n3 must not exceed the
     * 320-entry buffer.
     */
    public static void fillAlphaRect(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        resetClip(renderTarget);
        for (int i = 0; i < n3; ++i) {
            UiDraw.rowBuffer[i] = (n6 << 24 | n5);
        }
        // Scan length 0 repeats the single row for every line
        renderTarget.drawRGB(UiDraw.rowBuffer, 0, 0, n, n2, n3, n4, true);
    }
    
    /**
     * Draws a bar: n7 black rows from n to n + n6 inclusive, then n7 - 2 rows of fill colour n3
     * inset by one pixel and n8 wide, then one highlight line of colour n4 on the third row.
     */
    public static void paintProgressBar(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        renderTarget.setClip(0, 0, 320, 240);
        renderTarget.setColor(0);
        for (int i = 0; i < n7; ++i) {
            renderTarget.drawLine(n, n2 + i, n + n6, n2 + i);
        }
        int n8 = n5;
        // A zero fill is bumped to 1, so drawLine's end point n + n8 - 1 never falls left of its
        // start.
        if (n8 == 0) {
            n8 = 1;
        }
        renderTarget.setColor(n3);
        for (int j = 0; j < n7 - 2; ++j) {
            renderTarget.drawLine(n + 1, n2 + j + 1, n + n8 - 1, n2 + j + 1);
        }
        renderTarget.setColor(n4);
        renderTarget.drawLine(n, n2 + 2, n + n8 - 2, n2 + 2);
    }
    
    /**
     * Draws the bars for stats 2 and 3 of member n3, one below the other 18 px apart and n4 px
     * wide. Each bar gets a fill of cur * n4 / max, so the max entries must be nonzero. Example:
     * cur 30, max 60, n4 = 80 gives a 40 px fill. The readout is centred on the bar: the current
     * value right-aligned, a 6 px separator slice cut from labelImages[2] at x 70, then the
     * maximum left-aligned.
     */
    public static void paintStatBars(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final boolean b2) {
        int n6 = n3;
        // A negative member index is clamped to 0 before it is used to index the stat tables.
        if (n6 < 0) {
            n6 = 0;
        }
        resetClip(renderTarget);
        if (b) {
            for (int i = 0; i < 2; ++i) {
                drawBitmapText(renderTarget, ResourceLoader.shortTable[GameMenuScreen.statBoostKeys[i]], n, n2 + 2 + i * 18, 15526577, 0);
            }
        }
        for (int j = 0; j < 2; ++j) {
            // GameText.colors holds pairs: entry 2j is the fill colour and 2j + 1 the highlight
            // colour for stat row j.
            paintProgressBar(renderTarget, n + 25, j * 18 + (n2 + 7), GameText.colors[j << 1], GameText.colors[(j << 1) + 1], BattleData.curStats[n6][j + 2] * n4 / BattleData.maxStats[n6][j + 2], n4, 5);
            drawNumber(renderTarget, BattleData.curStats[n6][j + 2], (n4 >> 1) - 2 + (n + 25), j * 18 + (n2 + 7 - 8), 2, 2, 24);
            drawImageTransformed(renderTarget, ResourceLoader.labelImages[2], 70, 0, 6, 9, 0, (n4 >> 1) - 2 + (n + 25), j * 18 + (n2 + 7 - 8));
            drawNumber(renderTarget, BattleData.maxStats[n6][j + 2], n + 25 + ((n4 >> 1) - 2) + 6, j * 18 + (n2 + 7 - 8), 2, 2, 20);
        }
    }
    
    /**
     * Draws a 14x11 arrow on each side of the span from n to n + n3, each n4 px away from it. b
     * decides which arrow is mirrored: when true the left one is drawn as stored and the right one
     * flipped, and when false the other way round.
     */
    public static void paintSideArrows(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final boolean b) {
        int n5 = 0;
        if (!b) {
            n5 = 8192;
        }
        drawImageTransformed(renderTarget, ResourceLoader.arrowImage, 0, 0, 14, 11, n5, n - 14 - n4, n2);
        int n6;
        if (b) {
            n6 = 8192;
        }
        else {
            n6 = 0;
        }
        drawImageTransformed(renderTarget, ResourceLoader.arrowImage, 0, 0, 14, 11, n6, n + n3 + n4, n2);
    }
    
    /**
     * n is a DirectGraphics manipulation mask; 0 keeps the standard MIDP call, so anchor n4
     * applies. Any other mask goes through the Nokia extension with the same anchor.
     */
    public static void drawImageRegion(final Graphics renderTarget, final Image bitmap, final int n, final int n2, final int n3, final int n4) {
        resetClip(renderTarget);
        if (n == 0) {
            renderTarget.drawImage(bitmap, n2, n3, n4);
            return;
        }
        DirectUtils.getDirectGraphics(renderTarget).drawImage(bitmap, n2, n3, n4, n);
    }
    
    /**
     * Blits the n3 x n4 region at (n, n2) of the bitmap to (n6, n7) by clipping to the destination
     * box and shifting the whole image so the region lands in it. The clip is left set afterwards.
     */
    public static void drawImageTransformed(final Graphics renderTarget, final Image bitmap, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        clipRect(renderTarget, n6, n7, n3, n4);
        if (n5 == 0) {
            renderTarget.drawImage(bitmap, n6 - n, n7 - n2, 0);
            return;
        }
        // Mirrored drawing: the source region is measured from the opposite edge
        int n8;
        if ((n5 & 0x2000) != 0x0) {
            // After a horizontal flip the region starts at width - n - n3. Example: a 100 px image
            // with region x 10, width 14 lands at 76, so the image is drawn 76 px left of n6.
            n8 = bitmap.getWidth() - n - n3;
        }
        else {
            n8 = n;
        }
        int n9;
        if ((n5 & 0x4000) != 0x0) {
            n9 = bitmap.getHeight() - n2 - n4;
        }
        else {
            n9 = n2;
        }
        DirectUtils.getDirectGraphics(renderTarget).drawImage(bitmap, n6 - n8, n7 - n9, 0, n5);
    }
    
    /**
     * MIDP drawString rejects the VCENTER anchor (0x2). This emulates it by moving the baseline
     * down half a font height and swapping VCENTER for BOTTOM (0x20); the other anchor bits are
     * kept.
     */
    public static void drawTextAligned(final Graphics renderTarget, final String s, final int n, final int n2, final int n3, final int color) {
        int n4 = n3;
        int n5 = n2;
        // Vertical centering is emulated with a baseline shift and a BOTTOM anchor
        if ((n4 & 0x2) != 0x0) {
            n5 += GameText.halfFontHeight;
            n4 = ((n4 & 0xFFFFFFFD) | 0x20);
        }
        renderTarget.setFont(GameText.font);
        renderTarget.setColor(color);
        renderTarget.drawString(s, n, n5, n4);
    }
    
    /**
     * Draws a 1 px black drop shadow down and to the right, then the text in colour, both anchored
     * TOP|LEFT (20).
     */
    public static void drawShadowedText(final Graphics renderTarget, final String s, final int n, final int n2, final int n3, final int n4, final int color) {
        renderTarget.setFont(GameText.font);
        renderTarget.setColor(0);
        renderTarget.drawString(s, n + 1, n2 + 1, 20);
        renderTarget.setColor(color);
        renderTarget.drawString(s, n, n2, 20);
    }
    
    /**
     * Puts s at the bottom-left and s2 at the bottom-right corner, 4 px in from the screen edges,
     * both in outlined text of colour n.
     */
    public static void paintTwoLabels(final Graphics renderTarget, final String s, final String s2, final int n) {
        resetClip(renderTarget);
        drawOutlinedText(renderTarget, s, 4, 236, 36, n, 3085102);
        drawOutlinedText(renderTarget, s2, 316, 236, 40, n, 3085102);
    }
    
    /**
     * Draws imageY bottom-left anchored at (76, 220), and imageN bottom-right anchored at (244,
     * 220) only when b2 is set.
     */
    public static void paintButtons(final Graphics renderTarget, final boolean b, final boolean b2) {
        resetClip(renderTarget);
        drawImageRegion(renderTarget, ResourceLoader.imageY, 0, 76, 220, 36);
        if (b2) {
            drawImageRegion(renderTarget, ResourceLoader.imageN, 0, 244, 220, 40);
        }
    }
    
    public static void paintButtonsAt(final Graphics renderTarget, final boolean b, final boolean b2, final int n, final int n2, final int n3, final int n4) {
        resetClip(renderTarget);
        // Both images sit 4 px above the bottom edge n2 + n4 of the given box; their x positions
        // stay fixed.
        drawImageRegion(renderTarget, ResourceLoader.imageY, 0, 76, n2 + n4 - 4, 36);
        drawImageRegion(renderTarget, ResourceLoader.imageN, 0, 244, n2 + n4 - 4, 40);
    }
    
    /**
     * Draws a string of glyph indices from ResourceLoader.byteTable. Each glyph advances 12 px,
     * and n3 is a MIDP anchor that moves the start point by the total width (length * 12) and the
     * 12 px height. For example, 3 glyphs with anchor 3 (HCENTER|VCENTER) shift x by 18 and y by
     * 6. Anchors not listed draw from the top-left.
     */
    public static void drawBitmapText(final Graphics renderTarget, final short[] array, final int n, final int n2, final int color, final int n3) {
        final int length = array.length;
        int n4 = n;
        int n5 = n2;
        switch (n3) {
            case 3: {
                n4 -= length * 12 >> 1;
                n5 -= 6;
                break;
            }
            case 10: {
                n4 -= length * 12;
                n5 -= 6;
                break;
            }
            case 17: {
                n4 -= length * 12 >> 1;
                break;
            }
            case 24: {
                n4 -= length * 12;
                break;
            }
            case 6: {
                n5 -= 6;
                break;
            }
            case 33: {
                n4 -= length * 12 >> 1;
                n5 -= 12;
                break;
            }
            case 40: {
                n4 -= length * 12;
                n5 -= 12;
                break;
            }
            case 36: {
                n5 -= 12;
                break;
            }
        }
        renderTarget.setColor(color);
        resetClip(renderTarget);
        // Each glyph is 24 bytes: 12 rows of 16 one-bit pixels
        final byte[] array2 = new byte[24];
        for (int i = 0; i < length; ++i) {
            System.arraycopy(ResourceLoader.byteTable, array[i] * 24, array2, 0, 24);
            final int n6 = n4 + i * 12;
            for (int j = 0; j < 12; ++j) {
                for (int k = 0; k < 2; ++k) {
                    for (int l = 0; l < 8; ++l) {
                        // Bits are read most significant first, so bit 7 of the first byte of a
                        // row is the leftmost pixel. Every set bit is plotted as a one-point line
                        // in the current colour.
                        if ((array2[j * 2 + k] & 128 >> l) != 0x0) {
                            renderTarget.drawLine(n6 + k * 8 + l, n5 + j, n6 + k * 8 + l, n5 + j);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Starts the two-line message banner in a fixed colour. Input is cleared so the key that
     * triggered it does not close it at once, and the shared tick restarts the grow-in animation.
     * The int argument is not read.
     */
    public static void showMessage(final String bannerText, final String subtitle, final int n) {
        UiDraw.messageActive = true;
        UiDraw.bannerText = bannerText;
        UiDraw.subtitle = subtitle;
        UiDraw.bannerColor = 3085102;
        GameScreen.clearKeys();
        UiDraw.bannerTick = 0;
    }
    
    /**
     * Counts down once per call while active and draws the remaining value at the top of the
     * screen. Example: popupTarget = 3 shows 3 for 20 calls, then 2, then 1; after the 60th call
     * it reaches 0, and the popup closes and fires ScriptRunner.runCountdownEvent.
     */
    public static void tickPopup(final Graphics renderTarget) {
        if (UiDraw.popupActive) {
            resetClip(renderTarget);
            drawNumber(renderTarget, UiDraw.popupTarget - UiDraw.popupTick / 20, 160, 20, 1, 1, 20);
            ++UiDraw.popupTick;
            if (UiDraw.popupTarget - UiDraw.popupTick / 20 == 0) {
                UiDraw.popupActive = false;
                UiDraw.popupTick = 0;
                UiDraw.popupTarget = -1;
                ScriptRunner.runCountdownEvent();
            }
        }
    }
    
    public static void fillScreen(final Graphics renderTarget, final int color) {
        resetClip(renderTarget);
        renderTarget.setColor(color);
        renderTarget.fillRect(0, 0, 320, 240);
    }
    
    /**
     * Fills an inset rectangle with a translucent colour and then draws a rounded border with 10
     * px arcs. Style n5 picks the fill alpha, fill colour and border colour; values other than 0
     * and 1 use the last set.
     */
    public static void paintPanel(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5) {
        resetClip(renderTarget);
        // n6: fill alpha, n7: fill color, n8: border color
        int n6;
        int n7;
        int n8;
        switch (n5) {
            case 0: {
                n7 = 1608620;
                n6 = 136;
                n8 = 14335812;
                break;
            }
            case 1: {
                n7 = 148340;
                n6 = 187;
                n8 = 14335812;
                break;
            }
            default: {
                n6 = 14335812;
                n7 = 14335812;
                n8 = 1007731;
                break;
            }
        }
        // The fill is inset one pixel on each side, so it stays inside the round-rect outline
        // drawn over it.
        fillAlphaRect(renderTarget, n + 1, n2 + 1, n3 - 2, n4 - 2, n7, n6);
        renderTarget.setColor(n8);
        renderTarget.drawRoundRect(n, n2, n3, n4, 10, 10);
    }
    
    /**
     * Draws a 10-column wedge of colour n5 at alpha n6: column i is one pixel wide at x n + i,
     * starts at n2 and is 10 - i pixels tall. This gives a triangle aligned to the top.
     */
    public static void paintGradient(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        resetClip(renderTarget);
        for (int i = 0; i < 10; ++i) {
            UiDraw.gradientRows[i][0] = (n6 << 24 | n5);
            // With scan length 0 drawRGB repeats the single pixel held in gradientRows[i] down the
            // whole column.
            renderTarget.drawRGB(UiDraw.gradientRows[i], 0, 0, n + i, n2, 1, 10 - i * 10 / 10, true);
        }
    }
    
    /**
     * Draws a black 32x5 frame at (n, n2), then an inner bar n6 wide and 3 tall in colour n4. A
     * one-pixel line in colour n5 runs along the middle row of that bar.
     */
    public static void paintFramedBox(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        resetClip(renderTarget);
        paintNestedRect(renderTarget, n, n2, 32, 5, 0);
        paintNestedRect(renderTarget, n + 1, n2 + 1, n6, 3, n4);
        renderTarget.setColor(n5);
        renderTarget.fillRect(n + 1, n2 + 2, n6, 1);
    }
    
    public static void paintSideIcons(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final boolean b) {
        // Draws the 30x32 side image at y 195, plain on the left and mirrored on the right. The
        // two move apart by n4 px each as n4 grows.
        drawImageTransformed(renderTarget, GameScreen.sideImage, 0, 0, 30, 32, 0, 75 - n4, 195);
        drawImageTransformed(renderTarget, GameScreen.sideImage, 0, 0, 30, 32, 8192, n4 + 213, 195);
    }
    
    /**
     * Same region blit as drawImageTransformed, but the clip is first cut to the screen so a box
     * partly off screen still draws its visible part. Example: n6 = -5 with height 20 clips to y 0
     * with height 15, while the image is still placed from y -5.
     */
    public static void drawImageClippedAt(final Graphics renderTarget, final Image bitmap, final int n, final int n2, final int width, final int n3, final int n4, final int n5, final int n6) {
        // The clip is kept inside the 320x240 screen; drawing uses the unclipped position
        int n7 = width;
        int n8 = n3;
        int clipY = n6;
        if (n6 < 0) {
            n8 = n3 + n6;
            clipY = 0;
        }
        if (clipY + n8 > 240) {
            n8 = 240 - clipY;
        }
        int clipX = n5;
        if (n5 < 0) {
            // The left edge is cut before the right-edge check, so the clip width is computed from
            // clipX and the shortened width.
            n7 = width + n5;
            clipX = 0;
        }
        clipRect(renderTarget, clipX, clipY, (clipX + n7 > 320) ? (320 - clipX) : n7, n8);
        if (n4 == 0) {
            renderTarget.drawImage(bitmap, n5 - n, n6 - n2, 0);
            return;
        }
        int n9;
        if ((n4 & 0x2000) != 0x0) {
            n9 = bitmap.getWidth() - n - width;
        }
        else {
            n9 = n;
        }
        int n10;
        if ((n4 & 0x4000) != 0x0) {
            n10 = bitmap.getHeight() - n2 - n3;
        }
        else {
            n10 = n2;
        }
        DirectUtils.getDirectGraphics(renderTarget).drawImage(bitmap, n5 - n9, n6 - n10, 0, n4);
    }
    
    /**
     * Draws the text at the eight neighbouring one-pixel offsets in a fixed outline colour, then
     * draws it in colour on top. The n4 argument is not read.
     */
    public static void drawOutlinedText(final Graphics renderTarget, final String s, final int n, final int n2, final int n3, final int color, final int n4) {
        resetClip(renderTarget);
        renderTarget.setFont(GameText.font);
        renderTarget.setColor(3085102);
        renderTarget.drawString(s, n, n2 - 1, n3);
        renderTarget.drawString(s, n - 1, n2, n3);
        renderTarget.drawString(s, n - 1, n2 - 1, n3);
        renderTarget.drawString(s, n - 1, n2 + 1, n3);
        renderTarget.drawString(s, n + 1, n2 - 1, n3);
        renderTarget.drawString(s, n, n2 + 1, n3);
        renderTarget.drawString(s, n + 1, n2, n3);
        renderTarget.drawString(s, n + 1, n2 + 1, n3);
        renderTarget.setColor(color);
        renderTarget.drawString(s, n, n2, n3);
    }
    
    public static void paintSlantGradient(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        resetClip(renderTarget);
        for (int i = 0; i < 10; ++i) {
            UiDraw.gradientRows[i][0] = (n6 << 24 | n5);
            renderTarget.drawRGB(UiDraw.gradientRows[i], 0, 0, n + i, n2 + i * 10 / 10, 1, 10 - i * 10 / 10, true);
        }
    }
    
    /**
     * Starts the single-line title banner with its colour, restarts the shared tick and picks a
     * random grow-in style for paintTitleBanner.
     */
    public static void showTitle(final String bannerText, final int bannerColor) {
        UiDraw.bannerActive = true;
        UiDraw.bannerText = bannerText;
        UiDraw.bannerColor = bannerColor;
        GameScreen.clearKeys();
        UiDraw.bannerTick = 0;
        UiDraw.bannerStyle = MathUtil.randomBetween(0, 2);
    }
    
    public static void clipRect(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4) {
        renderTarget.setClip(n, n2, n3, n4);
    }
    
    /**
     * Builds a bevelled frame from four corner-cut rectangles, each inset one more pixel, coloured
     * n9 (outermost) through n6 (innermost). Style n5 selects the four colours, and unknown styles
     * use the default set. Width and height should be at least 8 so the innermost rectangle keeps
     * a positive size.
     */
    public static void paintButtonFrame(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5) {
        resetClip(renderTarget);
        int n6;
        int n7;
        int n8;
        int n9;
        switch (n5) {
            case 0: {
                n6 = 15526577;
                n7 = 15526577;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 1: {
                n6 = 15122709;
                n7 = 11963924;
                n8 = 4053247;
                n9 = 4268032;
                break;
            }
            case 2: {
                n6 = 1007731;
                n7 = 4793859;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 3: {
                n6 = 4268032;
                n7 = 6765845;
                n8 = 14335812;
                n9 = 1007731;
                break;
            }
            case 4: {
                n6 = 3881787;
                n7 = 6710886;
                n8 = 9473935;
                n9 = 3881787;
                break;
            }
            case 5: {
                n6 = 11858175;
                n7 = 10018801;
                n8 = 5622761;
                n9 = 38588;
                break;
            }
            case 6: {
                n6 = 4605510;
                n7 = 4605510;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 7: {
                n6 = 10476018;
                n7 = 10476018;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 8: {
                n6 = 16756409;
                n7 = 15629452;
                n8 = 15291754;
                n9 = 13697567;
                break;
            }
            default: {
                n6 = 15526577;
                n7 = 6765845;
                n8 = 14335812;
                n9 = 1007731;
                break;
            }
        }
        paintNestedRect(renderTarget, n, n2, n3, n4, n9);
        paintNestedRect(renderTarget, n + 1, n2 + 1, n3 - 2, n4 - 2, n8);
        paintNestedRect(renderTarget, n + 2, n2 + 2, n3 - 4, n4 - 4, n7);
        paintNestedRect(renderTarget, n + 3, n2 + 3, n3 - 6, n4 - 6, n6);
    }
    
    /**
     * Draws a single stat bar for member n3 and stat row n6. The value is clamped to the maximum,
     * and the fill is n4 * 70 / max inside a 72x11 black frame. Example: 50 of 100 gives a 35 px
     * fill. The readout is centred around x n + 46.
     */
    public static void paintStatBar(final Graphics renderTarget, final int n, final int n2, final int n3, int n4, final int n5, final int n6) {
        if (n4 > BattleData.maxStats[n3][n6 + 2]) {
            n4 = BattleData.maxStats[n3][n6 + 2];
        }
        final int n7 = n + 13;
        final int n8 = n2 + 6;
        final int n9 = GameText.colors[n6 << 1];
        final int n10 = GameText.colors[(n6 << 1) + 1];
        final int n11 = n4 * 70 / BattleData.maxStats[n3][n6 + 2];
        resetClip(renderTarget);
        paintNestedRect(renderTarget, n7, n8, 72, 11, 0);
        paintNestedRect(renderTarget, n7 + 1, n8 + 1, n11, 9, n9);
        renderTarget.setColor(n10);
        renderTarget.fillRect(n7 + 1, n8 + 4, n11, 3);
        drawImageTransformed(renderTarget, ResourceLoader.labelImages[2], 70, 0, 6, 9, 0, n + 13 + 33, n2);
        drawNumber(renderTarget, n4, n + 13 + 33, n2, 2, 2, 24);
        drawNumber(renderTarget, BattleData.maxStats[n3][n6 + 2], n + 13 + 33 + 6, n2, 2, 2, 20);
    }
    
    /**
     * Draws a non-negative integer from a digit strip image and returns how many digits it has.
     * Zero still counts as one digit. n4 picks the size row in digitMetrics, n5 the strip image,
     * and n6 is a MIDP anchor. The switch moves x to the right edge of the number and y to its
     * top, because digits are laid out from the right.
     */
    public static int drawNumber(final Graphics renderTarget, int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int i = n;
        int n7 = n2;
        int n8 = n3;
        int n9 = 0;
        do {
            ++n9;
            i /= 10;
        } while (i != 0);
        switch (n6) {
            case 6: {
                n7 += UiDraw.digitMetrics[n4][2] * n9;
                n8 -= UiDraw.digitMetrics[n4][1] >> 1;
                break;
            }
            case 3: {
                n7 += UiDraw.digitMetrics[n4][2] * n9 >> 1;
                n8 -= UiDraw.digitMetrics[n4][1] >> 1;
                break;
            }
            case 17: {
                n7 += UiDraw.digitMetrics[n4][2] * n9 >> 1;
                break;
            }
            case 10: {
                n8 -= UiDraw.digitMetrics[n4][1] >> 1;
                break;
            }
            case 20:
            case 0: {
                // For TOP|LEFT (20) or 0, x moves right by the full width. Example: 305 at size 2
                // moves x by 3 * 6 = 18, so the digits end up at x + 12, x + 6 and x. Anchors that
                // are not listed, such as TOP|RIGHT (24), leave x as the right edge.
                n7 += UiDraw.digitMetrics[n4][2] * n9;
                break;
            }
            case 40: {
                n8 -= UiDraw.digitMetrics[n4][1];
                break;
            }
            case 33: {
                n7 += UiDraw.digitMetrics[n4][2] * n9 >> 1;
                n8 -= UiDraw.digitMetrics[n4][1];
                break;
            }
            case 36: {
                n7 += UiDraw.digitMetrics[n4][2] * n9;
                n8 -= UiDraw.digitMetrics[n4][1];
                break;
            }
        }
        // Digits are drawn right to left, each clipped out of a digit strip image
        do {
            n7 -= UiDraw.digitMetrics[n4][2];
            renderTarget.setClip(n7, n8, UiDraw.digitMetrics[n4][0], UiDraw.digitMetrics[n4][1]);
            // The strip holds the digits 0 to 9 side by side, each digitMetrics[n4][0] px wide.
            // Drawing the image that many pixels left per digit value brings the wanted digit into
            // the clip.
            renderTarget.drawImage(ResourceLoader.labelImages[n5], n7 - n % 10 * UiDraw.digitMetrics[n4][0], n8, 20);
            n /= 10;
        } while (n != 0);
        return n9;
    }
    
    /**
     * Draws an experience bar 100 px wide whose fill is the percentage of the current level's
     * requirement, with a negative result shown as empty. Above it, the current and required
     * values sit either side of the separator slice. expForLevel must not return 0 for the
     * member's level.
     */
    public static void paintExpBar(final Graphics renderTarget, final int n, final int n2, final int n3) {
        int n4 = n3;
        if (n4 < 0) {
            n4 = 0;
        }
        final int n5 = BattleData.getExp(n4);
        final int exp = BattleData.expForLevel(BattleData.getLevel(n4));
        resetClip(renderTarget);
        final int n6 = n5 * 100 / exp;
        paintProgressBar(renderTarget, n, n2 + 5, 14130025, 16776960, (n6 < 0) ? 0 : n6, 100, 5);
        drawImageTransformed(renderTarget, ResourceLoader.labelImages[2], 70, 0, 6, 9, 0, n + 2 + 45, n2 - 4);
        drawNumber(renderTarget, n5, n + 2 + 45, n2 - 4, 2, 2, 24);
        drawNumber(renderTarget, exp, n + 2 + 45 + 6, n2 - 4, 2, 2, 20);
    }
    
    /**
     * Fills a rectangle with its corners cut by two pixels using three overlapping fillRects,
     * which gives a rounded look. n3 and n4 should be at least 4.
     */
    private static void paintNestedRect(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int color) {
        renderTarget.setColor(color);
        renderTarget.fillRect(n, n2 + 2, n3, n4 - 4);
        renderTarget.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        renderTarget.fillRect(n + 2, n2, n3 - 4, n4);
    }
    
    /**
     * Draws a vertical scrollbar track 6 px wide and n3 tall for item n5 of n4 items. Nothing is
     * drawn for a negative index, and n4 = 0 draws only the track. Example: n3 = 106, n4 = 10, n5
     * = 3 places a 13 px thumb 32 px below the top.
     */
    public static void paintScrollBar(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n5 < 0) {
            return;
        }
        paintButtonFrame(renderTarget, n, n2, 6, n3, 0);
        if (n4 != 0) {
            paintButtonFrame(renderTarget, n + 1, n2 + 2 + (n3 - 6) * 10000 * n5 / n4 / 10000, 4, (n3 - 6) / n4 + 1 + 2, 5);
        }
    }
    
    public static void fillRectColor(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int color) {
        resetClip(renderTarget);
        renderTarget.setColor(color);
        renderTarget.fillRect(n, n2, n3, n4);
    }
    
    public static void paintWindow(final Graphics renderTarget) {
        // A 176x208 panel placed 72 px and 16 px from the edges, which centres it on the 320x240
        // screen.
        paintPanel(renderTarget, 72, 16, 176, 208, 0);
    }
    
    /**
     * While the map is active, draws the map image centred on the screen, the sprite of each
     * unlocked destination and the marker for the destination under the cursor.
     */
    public static void paintTravelMap(final Graphics renderTarget) {
        if (ScriptRunner.travelMapActive) {
            drawImageRegion(renderTarget, ResourceLoader.travelMapImage, 0, 160, 120, 3);
            resetClip(renderTarget);
            for (int i = 0; i < UiDraw.destinationUnlocked.length; ++i) {
                if (UiDraw.destinationUnlocked[i] == 1) {
                    ResourceLoader.destinationSprites[i].paint(renderTarget);
                    // Destination 2 also paints sprite 5, so destinationSprites needs at least six
                    // entries.
                    if (i == 2) {
                        ResourceLoader.destinationSprites[5].paint(renderTarget);
                    }
                }
            }
            // The marker slides left 4 px for every 8 frames of GameScreen.frameIndex.
            drawImageTransformed(renderTarget, ResourceLoader.markerImage, 0, 0, 18, 16, 0, UiDraw.destinationOffsets[UiDraw.destinationOrder[ScriptRunner.travelCursor]][0] + 110 - ((GameScreen.frameIndex >> 3) << 2), UiDraw.destinationOffsets[UiDraw.destinationOrder[ScriptRunner.travelCursor]][1] + 60);
        }
    }
    
    public static void resetClip(final Graphics renderTarget) {
        // Restores the full 320x240 clip that drawNumber and the region blitters narrow.
        renderTarget.setClip(0, 0, 320, 240);
    }
    
    /**
     * Per-frame driver for the title banner. For its first four calls it grows the panel toward
     * the final 156x40 box at (82, 100): style 0 grows vertically by 10 px a step around y 120,
     * style 1 grows horizontally by 39 px a step, and other styles grow both ways. After that it
     * shows the centred text and waits for input, except for one message that closes on its own.
     */
    public static void paintTitleBanner(final Graphics renderTarget) {
        if (!UiDraw.bannerActive) {
            return;
        }
        if (UiDraw.bannerTick < 4) {
            ++UiDraw.bannerTick;
            switch (UiDraw.bannerStyle) {
                case 0: {
                    paintPanelBox(renderTarget, 82, 120 - UiDraw.bannerTick * 5, 156, UiDraw.bannerTick * 10, 0);
                    break;
                }
                case 1: {
                    paintPanelBox(renderTarget, 160 - UiDraw.bannerTick * 19, 100, UiDraw.bannerTick * 39, 40, 0);
                    break;
                }
                default: {
                    paintPanelBox(renderTarget, 160 - UiDraw.bannerTick * 19, 120 - UiDraw.bannerTick * 5, UiDraw.bannerTick * 39, UiDraw.bannerTick * 10, 0);
                    break;
                }
            }
        }
        else {
            paintPanelBox(renderTarget, 82, 100, 156, 40, 0);
            drawTextAligned(renderTarget, UiDraw.bannerText, 160, 120 - GameText.halfFontHeight, 17, UiDraw.bannerColor);
            // This suffix makes the banner close without input: the tick keeps counting from 4 and
            // closes the banner at 40, 36 frames after it is fully shown.
            if (UiDraw.bannerText.endsWith("没有存档")) {
                ++UiDraw.bannerTick;
                if (UiDraw.bannerTick >= 40) {
                    UiDraw.bannerActive = false;
                    GameScreen.clearKeys();
                }
            }
            else if (GameScreen.consumeKey(196640)) {
                UiDraw.bannerActive = false;
                GameScreen.clearKeys();
                if (UiDraw.bannerText.endsWith("逃跑成功") || UiDraw.bannerText.endsWith("获得魂")) {
                    GameScreen.changeScene((byte)14);
                }
                if (UiDraw.bannerText.endsWith("无可用物品") && (GameScreen.itemMode || GameScreen.battleItemMode)) {
                    GameMenuScreen.close();
                    GameMenuScreen.listIndex = 0;
                    GameMenuScreen.rowIndex = 0;
                    GameMenuScreen.scrollOffset = 0;
                }
                if (UiDraw.bannerText.endsWith("该物品已到上限") && GameScreen.dialogOpen) {
                    GameScreen.dialogOpen = false;
                    ScriptRunner.advance();
                }
                if (GameScreen.shopOpen) {
                    if (UiDraw.bannerText.endsWith("金币不足")) {
                        if (GameScreen.isCombatAllowed(1)) {
                            GameScreen.openScreen(-6, true);
                        }
                    }
                    else if (UiDraw.bannerText.endsWith("历练不足") && GameScreen.isCombatAllowed(1)) {
                        GameScreen.openScreen(-12, true);
                    }
                }
                // Marks the menu for repaint so the area under the closed banner is redrawn.
                GameMenuScreen.needsRedraw = true;
            }
        }
    }
    
    /**
     * Per-frame driver for the two-line message banner. Over six calls it grows to 156x60 around y
     * 120, ending at exactly (82, 90); then it shows the banner text and subtitle 20 px apart and
     * closes on the same key mask as the title banner.
     */
    public static void paintMessageBanner(final Graphics renderTarget) {
        if (!UiDraw.messageActive) {
            return;
        }
        if (UiDraw.bannerTick < 6) {
            ++UiDraw.bannerTick;
            paintPanelBox(renderTarget, 82, 120 - UiDraw.bannerTick * 5, 156, UiDraw.bannerTick * 10, 0);
        }
        else {
            paintPanelBox(renderTarget, 82, 90, 156, 60, 0);
            drawTextAligned(renderTarget, UiDraw.bannerText, 160, 110 - GameText.halfFontHeight, 17, UiDraw.bannerColor);
            drawTextAligned(renderTarget, UiDraw.subtitle, 160, 130 - GameText.halfFontHeight, 17, UiDraw.bannerColor);
            if (GameScreen.consumeKey(196640)) {
                UiDraw.messageActive = false;
                GameScreen.clearKeys();
            }
        }
    }
    
    /**
     * Panel boxes are button frames of the given style.
     */
    public static void paintPanelBox(final Graphics renderTarget, final int n, final int n2, final int n3, final int n4, final int n5) {
        paintButtonFrame(renderTarget, n, n2, n3, n4, n5);
    }
    
    static {
        // Six offset rows, reached only through destinationOrder.
        UiDraw.destinationOffsets = new int[][] { { -40, 120 }, { 40, 95 }, { 85, 60 }, { 20, 30 }, { 30, -50 }, { 90, 10 } };
        UiDraw.rowBuffer = new int[320];
        UiDraw.gradientRows = new int[320][1];
        // Rows are sizes 0 to 2 from large to small: step/clip width, height, and advance.
        digitMetrics = new byte[][] { { 16, 22, 16 }, { 13, 18, 11 }, { 7, 9, 6 } };
        UiDraw.bannerActive = false;
        UiDraw.bannerText = "";
        UiDraw.bannerColor = 0;
        UiDraw.bannerTick = 0;
        UiDraw.bannerStyle = 0;
        UiDraw.messageActive = false;
    }
}
