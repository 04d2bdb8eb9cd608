/*
 * Checks that the system menu's volume page creates and releases ResourceLoader.player, that a
 * change of stage changes musicTrack, and that pausing stops the music until showNotify.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The stage's track and the system menu's volume page. */
public class MusicTest extends GameDriver {
    private Midlet midlet;

    @After
    public void tearDown() {
        stop(midlet);
    }

    @Test
    public void theVolumePageTurnsTheMusicOnAndOffAndStagesChangeTheTrack() {
        midlet = newGame();
        assertNull("volume 0 is silence", ResourceLoader.player);
        // The fourth system-menu entry is the volume page; two RIGHT presses raise
        // musicVolumeLevel from 0 to 2, which starts the player at VolumeControl level 24.
        press(RSK, DOWN, DOWN, DOWN, FIRE, RIGHT, RIGHT);
        waitFor(() -> ResourceLoader.player != null
                && ((VolumeControl) ResourceLoader.player.getControl("VolumeControl")).getLevel() == 24);
        assertEquals(2, ResourceLoader.musicVolumeLevel);
        assertEquals(Player.STARTED, ResourceLoader.player.getState());
        assertEquals(0, ResourceLoader.musicTrack);
        press(FIRE, RSK);
        leader().x = 240;
        leader().y = 292;
        hold(UP, 200);
        waitFor(() -> GameScreen.sceneId == 18);
        press(FIRE);
        // FIRE on the travel map's first choice goes to stage 8, whose track is 2 instead of stage
        // 0's track 0.
        waitFor(() -> GameScreen.stageId == 8 && GameScreen.sceneId == 10);
        assertEquals(2, ResourceLoader.musicTrack);
        assertEquals(Player.STARTED, ResourceLoader.player.getState());
        midlet.pauseApp();
        assertNull("pausing the MIDlet stops the music", ResourceLoader.player);
        Midlet.gameScreen.showNotify();
        assertEquals(Player.STARTED, ResourceLoader.player.getState());
        // Two LEFT presses bring the level back to 0, which releases the player.
        press(RSK, DOWN, DOWN, DOWN, FIRE, LEFT, LEFT);
        waitFor(() -> ResourceLoader.player == null);
    }
}
