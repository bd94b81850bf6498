import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs SkyWarrior in MicroEmulator headless, as a phone runs it, once per test JVM. The game's own
 * paint thread is ended and the tests paint and press keys by hand, onto a 176x220 image whose
 * Graphics also notes the strings and bitmap-font glyphs drawn.
 */
final class Emu {
    static GameScreen s;
    static Image frame;
    static Graphics g;
    static final List<String> texts = new ArrayList<String>();
    /** y of every glyph drawn from f.png, in drawing order. */
    static final List<Integer> glyphYs = new ArrayList<Integer>();
    /** Where a fighter's shot band starts below its y, by type, once it has moved. */
    static final int[] BAND = {10, 18, 24, 48, 31, 10, 18};

    static GameScreen start() throws Exception {
        if (s == null) {
            Headless.main(new String[] {"--appclassloader", "system", "SkyWarrior"});
            s = ((SkyWarrior) MIDletBridge.getCurrentMIDlet()).screen;
            s.gameThread.interrupt();
            s.gameThread.join();
            frame = Image.createImage(176, 220);
            final Graphics real = frame.getGraphics();
            g = new Graphics() {
                public void setClip(int x, int y, int w, int h) { real.setClip(x, y, w, h); }
                public void setColor(int r, int gr, int b) { real.setColor(r, gr, b); }
                public void setFont(Font f) { real.setFont(f); }
                public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
                public void drawString(String t, int x, int y, int a) {
                    texts.add(t);
                    real.drawString(t, x, y, a);
                }
                public void drawImage(Image i, int x, int y, int a) {
                    if (i == s.fontImage) {
                        glyphYs.add(y);
                    }
                    real.drawImage(i, x, y, a);
                }
            };
        }
        return s;
    }

    /** The sound screen with the settings a new start has. */
    static GameScreen fresh() throws Exception {
        start();
        s.state = 6;
        s.languageIndex = 0;
        s.soundOn = false;
        s.inGameMenu = false;
        s.menuIndex = 1;
        s.level = -1;
        s.levelWon = false;
        return s;
    }

    /** From the sound screen through the language screen to the menu. */
    static void menu() {
        key(-7);
        key(-5);
        paint(1);
    }

    /** From the sound screen: Start, past the story and the level intro, into play. */
    static void play() {
        menu();
        key(-5);
        key(-5);
        key(-5);
    }

    /** No spawning, no enemy or shot on screen, score and bonus marks at 0. */
    static void quiet() {
        s.levelEnding = true;
        s.enemies = new Enemy[s.enemyCount];
        s.score = s.lastScore = s.bestScore = 0;
        for (int i = 0; i < 10; i++) {
            s.player.bullets[i] = s.player.sideBullets[i] = null;
        }
    }

    static Enemy enemy(int slot, int type, int x, int y) {
        Enemy e = new Enemy(s, (short) type);
        e.x = x;
        e.y = y;
        s.enemies[slot] = e;
        return e;
    }

    /** Puts a player's shot of the given gun on e's hit band as it stands after its next move. */
    static void shoot(Bullet[] gun, Enemy e) {
        Bullet b = new Bullet(s, (short) 0, (short) 0, 0, 0);
        b.x = e.x - 1;
        b.y = e.y + 1 + BAND[e.type];
        gun[0] = b;
        paint(1);
    }

    /** Fires once, on a paint count that takes fire presses. */
    static void fire() {
        if (s.frameCounter % 5 == 0) {
            paint(1);
        }
        key(53);
    }

    static void key(int code) {
        s.keyPressed(code);
        s.keyReleased(code);
    }

    static void paint(int n) {
        for (int i = 0; i < n; i++) {
            texts.clear();
            glyphYs.clear();
            s.paint(g);
        }
    }

    static void paintUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            paint(1);
        }
        fail("never happened");
    }

    /** Whether the emulator's MIDI player really plays on Java Sound's sequencer. */
    static boolean playing(Player p) throws Exception {
        java.lang.reflect.Field f = p.getClass().getDeclaredField("sequencer");
        f.setAccessible(true);
        Sequencer q = (Sequencer) f.get(p);
        return q != null && q.isRunning();
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        frame.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The colour of a placeholder image. */
    static int colour(String name) throws Exception {
        int[] p = new int[1];
        Image.createImage("/" + name).getRGB(p, 0, 1, 0, 0, 1, 1);
        return p[0] & 0xffffff;
    }
}
