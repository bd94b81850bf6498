/*
 * Drives the shared emulated game through each job a player does. Every test starts from the sound
 * screen that Emu.fresh resets the state, language, sound, menu and level fields to; score,
 * enemies and the plane are not reset there and keep what the last test left unless the game
 * itself changes them. Emu.key sends a press and its release together, and Emu.paint advances the
 * game one frame per call, because the game's own paint thread is stopped. Results are read from
 * state and sub-state numbers, from one pixel compared with a single-colour placeholder image,
 * from strings the recording Graphics noted, and from distinct bitmap-glyph y values, each of
 * which is one text line.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** One test for each job a player does, from the sound screen that start-up reaches. */
public class JobsTest {
    /**
     * The one GameScreen created by Emu.start for the whole JVM, so every test in every class
     * changes the same object.
     */
    private GameScreen s;

    @Before
    public void fresh() throws Exception {
        s = Emu.fresh();
    }

    @Test
    public void job02SoundOnLoopsTheBackgroundTuneAndOffStopsIt() throws Exception {
        // From the menu at index 1, one -2 press moves to the next entry and -5 opens it, which
        // the next assertion shows is the sound screen again.
        Emu.menu();
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(6, s.state);
        Emu.key(-6);
        assertTrue(s.soundOn);
        // The wait gives the background player time to reach STARTED before its state and its
        // sequencer are checked.
        Thread.sleep(2500);
        assertEquals(Player.STARTED, s.bgMusicPlayer.getState());
        assertTrue(Emu.playing(s.bgMusicPlayer));
        // Turning sound off closes the player rather than only stopping it, so its state is
        // CLOSED.
        Emu.key(-6);
        assertFalse(s.soundOn);
        assertEquals(Player.CLOSED, s.bgMusicPlayer.getState());
        assertFalse(Emu.playing(s.bgMusicPlayer));
    }

    @Test
    public void job03SpanishShowsSpanishStripsAndLabels() throws Exception {
        // From the sound screen -7 leads to the language screen, state 3, where -2 moves from
        // index 0 to index 1.
        Emu.key(-7);
        assertEquals(3, s.state);
        Emu.paint(1);
        Emu.key(-2);
        assertEquals(1, s.languageIndex);
        Emu.key(-5);
        assertEquals(4, s.state);
        Emu.paint(1);
        // The pixel just inside the second menu row must have the colour of the Spanish strip
        // image, which shows that language 1 picked that strip.
        assertEquals(Emu.colour("menu_text_strip1.png"), Emu.pixel(s.menuX + 1, s.menuY + s.menuRowGap + 1));
        assertEquals(Emu.colour("buttons1.png"), Emu.pixel(1, 215));
        // Two -5 presses go from Start past the story to the level intro, whose title is drawn as
        // a string.
        Emu.key(-5);
        Emu.key(-5);
        Emu.paint(1);
        assertTrue(Emu.texts.contains("Nivel 1"));
        Emu.key(-5);
        Emu.paint(1);
        // Play draws its HUD labels as strings, so they show up in Emu.texts.
        assertTrue(Emu.texts.contains("Tiempo: "));
        assertTrue(Emu.texts.contains("Vidas: "));
    }

    @Test
    public void job04MenuWrapsPastResumeOnlyInAGame() {
        // Outside a game the index wraps between 1 and 5 and never reaches 0, the Resume entry.
        Emu.menu();
        assertEquals(1, s.menuIndex);
        Emu.key(-1);
        assertEquals(5, s.menuIndex);
        Emu.key(-2);
        assertEquals(1, s.menuIndex);
        // Starting a game and leaving it with -7 opens the menu with inGameMenu set, after which
        // the index runs 1 to 0 to 5 and back to 0.
        Emu.key(-5);
        Emu.key(-7);
        assertTrue(s.inGameMenu);
        Emu.key(-1);
        assertEquals(0, s.menuIndex);
        Emu.key(-1);
        assertEquals(5, s.menuIndex);
        Emu.key(-2);
        assertEquals(0, s.menuIndex);
    }

    @Test
    public void job05StartShowsTheOnePageStoryThenIntroThenPlay() {
        Emu.menu();
        // Start enters state 5 with sub-state 7 for the story, and level 1 is set already.
        Emu.key(-5);
        assertEquals(5, s.state);
        assertEquals(7, s.subState);
        assertEquals(1, s.level);
        Emu.paint(1);
        // Twelve distinct glyph rows mean twelve lines drawn, the same as maxLineCount, so the
        // story fits one page and the -2 press below cannot scroll it.
        assertEquals(12, Emu.glyphYs.stream().distinct().count());
        assertEquals(12, GameScreen.maxLineCount);
        Emu.key(-2);
        assertEquals(0, s.textScroll);
        // One -5 goes from the story to the intro, sub-state 0, and the next -5 goes into play,
        // sub-state 2.
        Emu.key(-5);
        assertEquals(0, s.subState);
        Emu.paint(1);
        assertTrue(Emu.texts.contains("Level 1"));
        Emu.key(-5);
        assertEquals(2, s.subState);
    }

    @Test
    public void job06PlaneMovesFiresAndShootsDownASpawnedFighter() {
        Emu.play();
        Player2 p = s.player;
        int x = p.x;
        // The key stays held across paints, so each paint moves the plane: one paint moves it 10
        // to the right.
        s.keyPressed(54);
        Emu.paint(1);
        assertEquals(x + 10, p.x);
        // Twenty more paints would move it 200 further, but x stops at 140 (176 - 36), its
        // right-hand limit.
        Emu.paint(20);
        s.keyReleased(54);
        assertEquals(176 - 36, p.x);
        Emu.fire();
        Bullet shot = p.bullets[0];
        int y = shot.y;
        Emu.paint(1);
        // The player's shot climbs 5 pixels per paint.
        assertEquals(y - 5, shot.y);
        // At level 1 this sets the tick to 30, which makes the very next paint spawn the first
        // enemy of the level's table row.
        s.spawnTick = 31 - s.level;
        Emu.paint(1);
        Enemy e = s.enemies[0];
        assertEquals(s.levelSpawnTable[0][0], e.type);
        // Putting the enemy straight above the plane lets a fired shot reach it; state leaving 0
        // means it was hit, and 100 is the kill score.
        e.x = p.x;
        e.y = 20;
        Emu.fire();
        Emu.paintUntil(() -> e.state != 0);
        assertEquals(100, s.score);
        Emu.paintUntil(() -> !e.alive);
        Enemy f = Emu.enemy(1, 0, 0, 20);
        // An enemy shot placed just inside the plane's box hits on the next paint, taking one
        // point of energy, 48 to 47.
        f.bullets[0] = new Bullet(s, (short) 1, (short) 0, p.x + 1, p.y + 1);
        Emu.paint(1);
        assertEquals(47, p.energy);
        assertTrue(Emu.texts.contains("Time: "));
    }

    @Test
    public void job07WeaponsCycleBonusesArmThemAndABombStrikesAll() {
        Emu.play();
        Emu.quiet();
        // Each 57 press steps the weapon 0, 1, 2 and back to 0.
        Emu.key(57);
        Emu.key(57);
        assertEquals(2, s.weaponType);
        Emu.key(57);
        assertEquals(0, s.weaponType);
        Player2 p = s.player;
        // At 900, the 100 for killing a type-0 fighter makes exactly 1000, the score at which a
        // bonus drops; state 2 is the falling bonus.
        s.score = 900;
        Enemy e = Emu.enemy(0, 0, 40, 20);
        Emu.shoot(p.bullets, e);
        assertTrue(e.powerPending);
        Emu.paintUntil(() -> e.state == 2);
        // Moving the bonus onto the plane collects it, which arms three shots of weapon 1.
        e.x = p.x;
        e.y = p.y;
        Emu.paintUntil(() -> !e.alive);
        assertEquals(3, s.bulletCount);
        Emu.key(57);
        // Four fire presses use up the three shots; the fourth fires nothing, so slot 3 stays
        // empty.
        for (int i = 0; i < 4; i++) {
            Emu.fire();
        }
        assertEquals(0, s.bulletCount);
        assertEquals(2, p.bullets[2].kind);
        assertNull(p.bullets[3]);
        Emu.key(57);
        s.missileCount = 1;
        Enemy a = Emu.enemy(0, 0, 10, 20);
        Enemy b = Emu.enemy(1, 2, 90, 20);
        s.score = 0;
        // One bomb strikes both enemies at once: 100 for the type-0 fighter plus 500 for the
        // type-2 one gives 600.
        Emu.fire();
        Emu.paint(1);
        assertEquals(0, s.missileCount);
        assertEquals(600, s.score);
        assertEquals(1, a.state);
        assertEquals(1, b.state);
    }

    @Test
    public void job08BossBouncesFiresFansAndItsFallOpensTheNextLevel() {
        Emu.play();
        Emu.quiet();
        Player2 p = s.player;
        s.levelEnding = false;
        // With the index on the table's last entry and the tick primed, the next paint spawns the
        // boss, type 4, and marks the level as ending.
        s.spawnIndex = s.levelSpawnTable[0].length - 1;
        s.spawnTick = 31 - s.level;
        Emu.paint(1);
        Enemy boss = s.enemies[0];
        assertEquals(4, boss.type);
        assertTrue(s.levelEnding);
        boss.x = 0;
        // The boss descends until y reaches 0 and only then starts moving sideways, rightward when
        // it is at x 0.
        Emu.paintUntil(() -> boss.y >= 0);
        Emu.paint(1);
        assertTrue(boss.x > 0);
        // At x 97 (176 - 79) the boss turns and one paint moves it 2 to the left, to 95.
        boss.x = 176 - 79;
        Emu.paint(1);
        assertEquals(176 - 79 - 2, boss.x);
        // The boss fires a fan of six shots, all still flying when the last slot is filled.
        Emu.paintUntil(() -> boss.bullets[5] != null);
        for (int i = 0; i < 6; i++) {
            assertTrue(boss.bullets[i].alive);
        }
        boss.health = 1;
        Emu.shoot(p.bullets, boss);
        assertEquals(5000, s.score);
        // Removing the boss's shots and putting the plane on the half of the screen away from the
        // boss keeps the plane unhurt while the wreck falls.
        boss.bullets = new Bullet[6];
        p.x = boss.x > 88 ? 0 : 140;
        p.energy = 40;
        Emu.paintUntil(() -> s.bossDefeated);
        Emu.paintUntil(() -> s.subState == 0);
        assertEquals(2, s.level);
        // Energy goes from 40 to 44 across the change to level 2.
        assertEquals(44, p.energy);
        Emu.paint(1);
        assertTrue(Emu.texts.contains("Level 2"));
    }

    @Test
    public void job09LosingAllEnergyShowsTheLoseScreenThenTheMenu() throws Exception {
        Emu.play();
        Emu.quiet();
        // With sound on but level music off, the only tune that should start is the lose tune.
        s.soundOn = true;
        s.playLevelMusic = false;
        Player2 p = s.player;
        // Energy at 0 still plays; the shot placed on the plane takes it below 0, which ends the
        // game in sub-state 3.
        p.energy = 0;
        Enemy e = Emu.enemy(0, 0, 0, 20);
        e.bullets[0] = new Bullet(s, (short) 1, (short) 0, p.x + 1, p.y + 1);
        Emu.paint(2);
        assertEquals(3, s.subState);
        Emu.paint(1);
        int text = Emu.colour("you_lose_text.png");
        // The lose text covers y 95 on the centre column but not y 112, which shows where the text
        // image is drawn.
        assertEquals(text, Emu.pixel(88, 95));
        assertNotEquals(text, Emu.pixel(88, 112));
        assertEquals(Player.STARTED, s.losePlayer.getState());
        // After the test stops the lose tune, a further paint does not start it again.
        s.losePlayer.stop();
        Emu.paint(1);
        assertNotEquals(Player.STARTED, s.losePlayer.getState());
        // Leaving the lose screen opens the menu at index 1 without the Resume entry.
        Emu.key(-7);
        assertEquals(4, s.state);
        assertEquals(1, s.menuIndex);
        assertFalse(s.inGameMenu);
    }

    @Test
    public void job10KillingTheLastBossWinsAndANewGameCanBeResumed() throws Exception {
        Emu.play();
        Emu.quiet();
        s.level = 15;
        s.languageIndex = 1;
        s.soundOn = true;
        s.playLevelMusic = false;
        // The boss is placed above the top edge, and health 1 lets one shot kill it at what is set
        // as the last level.
        Enemy boss = Emu.enemy(0, 4, 40, -10);
        boss.health = 1;
        Emu.shoot(s.player.bullets, boss);
        Emu.paintUntil(() -> s.subState == 5);
        Emu.paint(1);
        int text = Emu.colour("you_win_text.png");
        // The win text covers y 15 on the centre column but not y 35.
        assertEquals(text, Emu.pixel(88, 15));
        assertNotEquals(text, Emu.pixel(88, 35));
        assertEquals(Player.STARTED, s.winPlayer.getState());
        s.winPlayer.stop();
        Emu.paint(1);
        assertNotEquals(Player.STARTED, s.winPlayer.getState());
        // Leaving the win screen sets level back to -1 and offers no Resume.
        Emu.key(-7);
        assertEquals(4, s.state);
        assertEquals(-1, s.level);
        assertFalse(s.inGameMenu);
        // A new game started after the win can be left and resumed: from index 1 one -1 press
        // selects Resume, index 0.
        Emu.key(-5);
        Emu.key(-7);
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(5, s.state);
    }

    @Test
    public void job11PauseAndResumeKeepLevelScoreAndPlane() {
        Emu.play();
        // Holding 52 for one paint moves the plane, so the kept x below is not simply its start
        // value.
        s.keyPressed(52);
        Emu.paint(1);
        s.keyReleased(52);
        s.score = 1200;
        int x = s.player.x;
        Emu.key(-7);
        assertEquals(4, s.state);
        Emu.key(-1);
        assertEquals(0, s.menuIndex);
        Emu.key(-5);
        assertEquals(5, s.state);
        // Resume goes straight back into play, sub-state 2, rather than to the story or the intro.
        assertEquals(2, s.subState);
        assertEquals(1, s.level);
        assertEquals(1200, s.score);
        assertEquals(x, s.player.x);
    }

    @Test
    public void job12InstructionsAreDrawnInTheBitmapFontAndPaged() {
        Emu.menu();
        // From index 1 two -2 presses reach index 3, which opens the instructions, state 8.
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(8, s.state);
        Emu.paint(1);
        assertEquals(12, Emu.glyphYs.stream().distinct().count());
        // Paging moves by whole pages of twelve lines, down with -2 and up with -1.
        Emu.key(-2);
        assertEquals(12, s.textScroll);
        Emu.key(-1);
        assertEquals(0, s.textScroll);
        Emu.key(-7);
        assertEquals(4, s.state);
    }

    @Test
    public void job13AboutShowsFourLines() {
        Emu.menu();
        // From index 1, -1 wraps to 5 and a second -1 reaches 4, which opens the about screen,
        // state 7.
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(7, s.state);
        Emu.paint(1);
        assertEquals(4, Emu.glyphYs.stream().distinct().count());
        Emu.key(-7);
        assertEquals(4, s.state);
    }
}
