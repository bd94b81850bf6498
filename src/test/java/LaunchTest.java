/*
 * Checks the MIDlet's opening screens and its exit, judging each screen by one pixel compared with
 * the colour of the placeholder image it shows.
 */
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

/** Opening the MIDlet and leaving it; each JVM starts the MIDlet once, so these run in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @Test
    public void job01StartShowsLogoTitleThenSoundScreen() throws Exception {
        // The logo, state 0, is seen only if this call launches the emulator, so job01 has to be
        // the first start in the JVM.
        GameScreen s = Emu.start();
        assertEquals(0, s.state);
        Emu.paint(1);
        assertEquals(Emu.colour("companyLogo.png"), Emu.pixel(88, 110));
        // paintUntil fails the test if 1000 paints pass without the screen changing.
        Emu.paintUntil(() -> s.state != 0);
        assertEquals(1, s.state);
        Emu.paint(1);
        assertEquals(Emu.colour("title.png"), Emu.pixel(88, 110));
        Emu.paintUntil(() -> s.state != 1);
        assertEquals(6, s.state);
        Emu.paint(1);
        assertEquals(Emu.colour("menu_bg.png"), Emu.pixel(5, 5));
    }

    @Test
    public void job14ExitStopsSoundAndDestroysTheMidlet() throws Exception {
        GameScreen s = Emu.fresh();
        // Sound is turned on first so that the exit can be seen stopping the tune.
        Emu.key(-6);
        Emu.menu();
        assertEquals(Player.STARTED, s.bgMusicPlayer.getState());
        // From index 1, -1 wraps to 5, the exit entry.
        Emu.key(-1);
        assertEquals(5, s.menuIndex);
        Emu.key(-5);
        assertNotEquals(Player.STARTED, s.bgMusicPlayer.getState());
        // Once the MIDlet is destroyed, the emulator's current MIDlet is its launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
