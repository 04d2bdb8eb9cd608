/*
 * Draws screen weather particles and a full-screen flash. init() picks the effect and allocates
 * one short array per particle. Each render() call then advances and draws every particle,
 * respawning any that have finished, so particle state lives only in cells between calls. Effect 0
 * draws slanted streaks that end in growing ellipses; effect 1 draws falling circles kept in map
 * coordinates and offset by the TileMap camera. renderFlash() runs separately, driven by
 * flashFrames.
 */
import javax.microedition.lcdui.Graphics;

public final class WeatherEffect {
    public static int effectType;
    public static int spawnRate;
    /**
     * Signed slant for effect 0 in sixteenths: a streak of length L leans L * windSpeed / 16 px
     * sideways.
     */
    public static byte windSpeed;
    /**
     * Counts up to 9, and 9 means idle, so setting it lower starts a flash that lasts 9 -
     * flashFrames calls.
     */
    public static int flashFrames;
    public static int flashTick;
    public static int flashMode;
    // per particle: effect 0 = {frames, x, y, length}, effect 1 = {active, size, x, y, drift tick}
    private static short[][] cells;

    static {
        spawnRate = -1;
        effectType = 0;
        windSpeed = 6;
        flashFrames = 9;
        flashTick = 0;
        flashMode = 0;
    }

    /**
     * Other effect values keep the previous cells. A count of 0 sets cells to null, and render
     * reads cells.length for effects 0 and 1, so those effects need a positive count.
     */
    public static void init(final int effect, final int count, final int rate) {
        WeatherEffect.spawnRate = rate;
        WeatherEffect.effectType = effect;
        switch (WeatherEffect.effectType) {
            case 0: {
                WeatherEffect.cells = new short[count][4];
                break;
            }
            case 1: {
                WeatherEffect.cells = new short[count][5];
                break;
            }
        }
        if (count == 0) {
            WeatherEffect.cells = null;
        }
    }

    public static void render(final Graphics graphics) {
        switch (WeatherEffect.effectType) {
            case 0: {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(16777215);
                for (byte index = 0; index < WeatherEffect.cells.length; ++index) {
                    if (WeatherEffect.cells[index][0] == 0) {
                        WeatherEffect.cells[index][0] = (short)MathUtil.randomRange(13, 17);
                        if (WeatherEffect.windSpeed > 0) {
                            // Spawn x is widened toward the side the streaks drift from: windSpeed
                            // 6 gives 6 * 320 >> 4 = 120, so x falls in 0 to 440 and streaks can
                            // enter from off-screen.
                            WeatherEffect.cells[index][1] = (short)MathUtil.randomRange(0, (WeatherEffect.windSpeed * 320 >> 4) + 320);
                        }
                        else {
                            WeatherEffect.cells[index][1] = (short)MathUtil.randomRange(WeatherEffect.windSpeed * 320 >> 4, 320);
                        }
                        WeatherEffect.cells[index][2] = 0;
                        // The counter starts at 13 to 17, giving 9 to 13 streak frames before the
                        // ellipse phase at counts 4 down to 1.
                        WeatherEffect.cells[index][3] = (short)MathUtil.randomRange(4, 20);
                    }
                    else if (WeatherEffect.cells[index][2] > 240) {
                        WeatherEffect.cells[index][0] = 0;
                    }
                    else {
                        if (WeatherEffect.cells[index][0] < 5) {
                            // The ellipse is length >> counter, doubled for width: length 16 gives
                            // width 2 at count 4 and width 16 at count 1, so it grows as the
                            // counter runs down at the streak's last position.
                            graphics.drawArc(WeatherEffect.cells[index][1] - (WeatherEffect.cells[index][3] >> WeatherEffect.cells[index][0]), WeatherEffect.cells[index][2] - (WeatherEffect.cells[index][3] >> WeatherEffect.cells[index][0] >> 1), WeatherEffect.cells[index][3] >> WeatherEffect.cells[index][0] << 1, WeatherEffect.cells[index][3] >> WeatherEffect.cells[index][0], 0, 360);
                        }
                        else {
                            // Each streak frame moves x by length * windSpeed / 8 away from the
                            // line's upper end and y down by twice the length, so length 10 falls
                            // 20 px per call.
                            graphics.drawLine(WeatherEffect.cells[index][1], WeatherEffect.cells[index][2], WeatherEffect.cells[index][1] + (WeatherEffect.cells[index][3] * WeatherEffect.windSpeed >> 4), WeatherEffect.cells[index][2] - WeatherEffect.cells[index][3]);
                            WeatherEffect.cells[index][1] -= WeatherEffect.cells[index][3] * WeatherEffect.windSpeed >> 3;
                            WeatherEffect.cells[index][2] += WeatherEffect.cells[index][3] << 1;
                        }
                        WeatherEffect.cells[index][0]--;
                    }
                }
                break;
            }
            case 1: {
                graphics.setClip(0, 0, TileMap.getPixelWidth(), TileMap.getPixelHeight());
                for (byte index = 0; index < WeatherEffect.cells.length; ++index) {
                    // Spawn y lies in the 240 px above the camera's top edge and x anywhere across
                    // the map width, so circles enter from above.
                    if (WeatherEffect.cells[index][0] == 0) {
                        WeatherEffect.cells[index][0] = 1;
                        WeatherEffect.cells[index][1] = (short)MathUtil.randomRange(4, 6);
                        WeatherEffect.cells[index][2] = (short)MathUtil.randomRange(0, TileMap.getPixelWidth());
                        WeatherEffect.cells[index][3] = (short)MathUtil.randomRange(TileMap.getCameraY() - 240, TileMap.getCameraY());
                        // The drift tick starts at the size, 4 to 6 and thus above 2, so the first
                        // update already jitters x.
                        WeatherEffect.cells[index][4] = WeatherEffect.cells[index][1];
                    }
                    else {
                        WeatherEffect.cells[index][3] += WeatherEffect.cells[index][1];
                        // Every fourth update x jitters by up to twice the size either way: size 5
                        // gives -10 to 10.
                        if (WeatherEffect.cells[index][4] > 2) {
                            WeatherEffect.cells[index][2] += MathUtil.randomRange(-WeatherEffect.cells[index][1] << 1, WeatherEffect.cells[index][1] << 1);
                            WeatherEffect.cells[index][4] = 0;
                        }
                        else {
                            WeatherEffect.cells[index][4]++;
                        }
                        final short size = WeatherEffect.cells[index][1];
                        final int screenX = WeatherEffect.cells[index][2] - TileMap.getCameraX();
                        final int screenY = WeatherEffect.cells[index][3] - TileMap.getCameraY();
                        graphics.setColor(16777215);
                        graphics.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, 0, 360);
                        graphics.setColor(16777215);
                        // Inner diameter is size - 2 - size / 8: sizes 4, 5 and 6 give 2, 3 and 4.
                        graphics.fillArc(screenX - (size - 2 - (size >> 3) >> 1), screenY - (size - 2 - (size >> 3) >> 1), size - 2 - (size >> 3), size - 2 - (size >> 3), 0, 360);
                        // Once past the bottom of the view, in map coordinates, the particle is
                        // freed and respawns on the next call.
                        if (WeatherEffect.cells[index][3] > TileMap.getCameraY() + 240) {
                            WeatherEffect.cells[index][0] = 0;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static void renderFlash(final Graphics graphics) {
        UiDraw.resetClip(graphics);
        if (WeatherEffect.flashFrames < 9) {
            // Fills on two of every three calls: starting from flashTick 0 and flashFrames 0 it
            // fills on ticks 0, 1, 3, 4, 6 and 7, then stops at 9. Modes other than 1 and 2 only
            // advance the counters.
            if (WeatherEffect.flashTick % 3 < 2) {
                if (WeatherEffect.flashMode == 1) {
                    UiDraw.fillScreen(graphics, 16777215);
                }
                else if (WeatherEffect.flashMode == 2) {
                    UiDraw.fillScreen(graphics, 16711680);
                }
            }
            ++WeatherEffect.flashTick;
            ++WeatherEffect.flashFrames;
        }
    }
}
