/*
 * Loads two sprites through ResourceLoader and checks several behaviours: their edges against a
 * placement, painting into a 320x240 image, hiding, and SpriteCollision blocking by a sprite and
 * by the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** A sprite as ResourceLoader loads it: animation, rectangles, blocking, hiding. */
public class SpriteTest {
    private static int[] pixels(Image image) {
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    @Test
    public void aLoadedSpriteAnimatesFollowsItsPositionBlocksAndHides() {
        Sprite hero = ResourceLoader.loadSprite(0);
        Sprite rock = ResourceLoader.loadSprite(14);
        rock.setPlacement(new short[] {100, 100}, new byte[] {14, 0, 0, 0, 0, 0, 1, -8, -12, 16, 12, -2, -2, 4, 4});
        assertEquals(14, rock.getId());
        // At x 100 the left edge is 92. After shiftX(10) it is 102 and the box's left edge is 108,
        // so each follows x at a fixed offset, -8 and -2.
        assertEquals(92, rock.getLeft());
        assertEquals(100, rock.getBottom());
        rock.shiftX(10);
        assertEquals(102, rock.getLeft());
        assertEquals(108, rock.getBoxLeft());
        // Moving back to x 100 matters, because the rock must block the hero there further down.
        rock.shiftX(-10);

        Image screen = Image.createImage(320, 240);
        Graphics g = screen.getGraphics();
        TileMap.setCamera(0, 0);
        hero.setPosition(160, 120, (byte) 5);
        // The untouched image is the reference both for the first paint and for the hidden sprite.
        int[] blank = pixels(screen);
        for (int tick = 0; tick < 6; tick++) {
            assertFalse(hero.isDone(1));
            hero.paint(g);
        }
        assertTrue("a walk of six ticks has played once", hero.isDone(1));
        assertFalse(java.util.Arrays.equals(blank, pixels(screen)));
        hero.setActive(false);
        Image clean = Image.createImage(320, 240);
        hero.paint(clean.getGraphics());
        assertArrayEquals("a hidden sprite draws nothing", blank, pixels(clean));

        TileMap.mapIndex = 2;
        TileMap.mapName = "0m";
        TileMap.altMapName = "0c";
        TileMap.load();
        GameScreen.isFlying = false;
        ResourceLoader.objectSprites = new Sprite[] {hero, hero, hero, hero, rock};
        ResourceLoader.objectCount = 5;
        hero.setActive(true);
        hero.setPosition(100, 106, (byte) 4);
        // With the rock fifth in objectSprites, a step up from y 106 is blocked and snaps the hero
        // to y 105; once hidden, the rock no longer blocks.
        assertTrue("the rock stops a step up", SpriteCollision.snapIfBlocked(hero, 4));
        assertEquals(105, hero.y);
        rock.setActive(false);
        assertFalse("a hidden rock does not", SpriteCollision.snapIfBlocked(hero, 4));
        TileMap.mapIndex = 0;
        TileMap.load();
        // Map 0 has water above (376,102): the step up is blocked and x stays at 376.
        hero.setPosition(376, 102, (byte) 4);
        assertTrue("the water above stops a step up", SpriteCollision.snapIfBlocked(hero, 4));
        assertEquals("with no nudge aside", 376, hero.x);
    }
}
