/*
 * Checks the rules behind the jobs one at a time. Each test starts in play after Emu.quiet has
 * ended spawning and cleared enemies, shots and scores, so only what the test places acts. Private
 * collides and drawText are reached by reflection; enemies and shots are driven either by calling
 * update and advance directly or by painting frames, with Emu.shoot placing a player's shot where
 * the enemy's next move runs into it.
 */
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, each through the game's own code in play or on its screens. */
public class RulesTest {
    private GameScreen s;
    private Player2 p;

    @Before
    public void play() throws Exception {
        s = Emu.fresh();
        Emu.play();
        Emu.quiet();
        p = s.player;
    }

    /**
     * collides is static, so it is invoked with a null target; the eight ints are two boxes, each
     * given as x, y, width and height.
     */
    private boolean collides(int... a) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("collides",
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
    }

    @Test
    public void boxesThatOnlyTouchDoNotCollide() throws Exception {
        // A second box starting at x 10 only touches the 0-10 box and does not collide; starting
        // at 9 it overlaps one pixel and does; the same holds on y and with the boxes swapped.
        assertFalse(collides(0, 0, 10, 10, 10, 0, 4, 4));
        assertTrue(collides(0, 0, 10, 10, 9, 0, 4, 4));
        assertFalse(collides(0, 0, 10, 10, 0, 10, 4, 4));
        assertTrue(collides(0, 0, 10, 10, 0, 9, 4, 4));
        assertFalse(collides(10, 10, 4, 4, 0, 0, 10, 10));
        assertTrue(collides(9, 9, 4, 4, 0, 0, 10, 10));
    }

    /** Glyphs drawn on each line of drawText in mode 1 from y 20. */
    private int[] lineGlyphs(String text) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("drawText",
                String.class, javax.microedition.lcdui.Graphics.class, int.class, int.class, int.class);
        m.setAccessible(true);
        // Scroll 0 and end 13 keep every line on the page; lines are 13 pixels apart from y 20, so
        // line i's glyphs sit at y 20 + 13 i.
        s.textScroll = 0;
        s.textScrollEnd = 13;
        Emu.glyphYs.clear();
        m.invoke(s, text, Emu.g, 1, 15, 20);
        int[] lines = new int[s.lineCounter];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = Collections.frequency(Emu.glyphYs, 20 + 13 * i);
        }
        return lines;
    }

    @Test
    public void textWrapsAtTheLastSpaceAndHyphenatesLongWordsAndPagesStopAtTheEnd() throws Exception {
        // Line one holds 21 glyphs, two words and their space, since a third word would need 32;
        // the 36-letter word is split as 29 letters plus a hyphen, 30 glyphs, leaving 7 for line
        // three.
        assertArrayEquals(new int[] {21, 16}, lineGlyphs("aaaaaaaaaa aaaaaaaaaa aaaaaaaaaa bbbbb"));
        assertArrayEquals(new int[] {2, 30, 7}, lineGlyphs("ab cccccccccccccccccccccccccccccccccccc"));
        s.state = 6;
        Emu.menu();
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        Emu.paint(1);
        int lines = GameScreen.maxLineCount;
        // Ten -2 presses go past the end, yet the scroll stops at the last page's start: with 30
        // lines it would stop at 24, leaving 6 lines drawn.
        for (int i = 0; i < 10; i++) {
            Emu.key(-2);
        }
        assertEquals(12 * ((lines - 1) / 12), s.textScroll);
        Emu.paint(1);
        assertEquals(lines - s.textScroll, Emu.glyphYs.stream().distinct().count());
        // Ten -1 presses likewise stop at the first page instead of going below 0.
        for (int i = 0; i < 10; i++) {
            Emu.key(-1);
        }
        assertEquals(0, s.textScroll);
    }

    /** Hits a fresh enemy once with the main gun and returns its health after the hit. */
    private int hit(int type, int weapon, int health) {
        // quiet runs again so the score starts at 0 and the earlier enemy is gone before each hit.
        Emu.quiet();
        s.weaponType = (short) weapon;
        Enemy e = Emu.enemy(0, type, 40, -10);
        e.health = health;
        Emu.shoot(p.bullets, e);
        // A hit uses up the shot, so one call means exactly one hit.
        assertFalse(p.bullets[0].alive);
        return e.health;
    }

    @Test
    public void damageDependsOnWeaponAndTypeAndOnlyTheKillScores() {
        // Kill score by type; with health 1, one main-gun hit kills each type, and the score then
        // equals that type's value.
        int[] killScore = {100, 500, 1000, 1000, 5000, 100, 100};
        for (int type = 0; type < 7; type++) {
            assertEquals(0, hit(type, 0, 1));
            assertEquals(killScore[type], s.score);
            assertEquals(1, s.enemies[0].state);
        }
        // A hit that does not kill takes health (10 to 9) and adds nothing to the score.
        assertEquals(9, hit(2, 0, 10));
        assertEquals(0, s.score);
        // Type 3 loses all 10 to weapon 1 and nothing to weapon 2.
        assertEquals(0, hit(3, 1, 10));
        assertEquals(10, hit(3, 2, 10));
        // The boss loses 5 to weapon 1 (50 to 45) and 10 to weapon 2 (50 to 40), and health stops
        // at 0 when less is left.
        assertEquals(45, hit(4, 1, 50));
        assertEquals(0, hit(4, 1, 4));
        assertEquals(40, hit(4, 2, 50));
        assertEquals(0, hit(4, 2, 9));
        // Only the last call killed, so its 5000 is the whole score.
        assertEquals(5000, s.score);
    }

    @Test
    public void theSideGunFromScore500TakesOnePointWhateverTheWeapon() {
        // Weapon 1 is set to show that the side gun's damage does not follow it: one point, 10 to
        // 9.
        s.weaponType = 1;
        s.score = 500;
        s.lastScore = 500;
        Enemy e = Emu.enemy(0, 2, 40, 20);
        e.health = 10;
        Emu.shoot(p.sideBullets, e);
        assertEquals(9, e.health);
        // At a score of 499 the side shot takes nothing.
        s.score = 499;
        Emu.shoot(p.sideBullets, e);
        assertEquals(9, e.health);
    }

    @Test
    public void aBombScoresEveryFlyingEnemyAndTakesTenFromTheBoss() {
        s.weaponType = 2;
        s.missileCount = 2;
        Enemy a = Emu.enemy(0, 5, 0, 20);
        Enemy b = Emu.enemy(1, 1, 40, 20);
        Enemy c = Emu.enemy(2, 3, 80, 20);
        Enemy bonus = Emu.enemy(3, 0, 120, 20);
        // An enemy already turned into a falling bonus, state 2, is left as it is by the bomb.
        bonus.state = 2;
        Enemy boss = Emu.enemy(4, 4, 40, -40);
        Emu.fire();
        Emu.paint(1);
        assertEquals(1100, s.score);
        assertEquals(1, a.state);
        assertEquals(1, b.state);
        assertEquals(1, c.state);
        assertEquals(2, bonus.state);
        // The boss is not destroyed by the bomb; it loses ten health, leaving 40, and goes to
        // state 3.
        assertEquals(40, boss.health);
        assertEquals(3, boss.state);
        // With only 5 health left, the second bomb brings the boss to 0 and destroys it, and no
        // bombs remain.
        boss.health = 5;
        Emu.fire();
        Emu.paint(1);
        assertEquals(0, boss.health);
        assertEquals(1, boss.state);
        assertEquals(0, s.missileCount);
    }

    @Test
    public void bonusesDropAt1000AndAt5000PointsAndTheBombBonusArmsOneBomb() {
        // Killing a type-2 fighter from 0 gives 1000, which drops bonus kind 1; the type-5 kill
        // that follows, at 1100, drops none.
        Enemy e = Emu.enemy(0, 2, 40, 20);
        e.health = 1;
        Emu.shoot(p.bullets, e);
        assertTrue(e.powerPending);
        assertEquals(1, Enemy.powerType);
        Enemy f = Emu.enemy(1, 5, 40, 20);
        f.health = 1;
        Emu.shoot(p.bullets, f);
        assertFalse(f.powerPending);
        // From 4000 a type-3 kill reaches 5000, which drops bonus kind 2 and raises both the best
        // and last score marks to 5000.
        s.score = 4000;
        Enemy g = Emu.enemy(2, 3, 40, 20);
        g.health = 1;
        Emu.shoot(p.bullets, g);
        assertTrue(g.powerPending);
        assertEquals(2, Enemy.powerType);
        assertEquals(5000, s.bestScore);
        assertEquals(5000, s.lastScore);
        // Clearing the other two enemies leaves g's bonus as the only one the plane can collect.
        s.enemies[0] = s.enemies[1] = null;
        Emu.paintUntil(() -> g.state == 2);
        g.x = p.x;
        g.y = p.y;
        Emu.paintUntil(() -> !g.alive);
        // Collecting bonus kind 2 arms one bomb and no shots.
        assertEquals(1, s.missileCount);
        assertEquals(0, s.bulletCount);
    }

    @Test
    public void energyBlocksShowAsLivesIconsAndThePowerBar() throws Exception {
        assertEquals(48, p.energy);
        Enemy e = Emu.enemy(0, 3, 0, 20);
        e.bullets[0] = new Bullet(s, (short) 1, (short) 0, p.x + 1, p.y + 1);
        Emu.paint(1);
        // Energy 47 is two full blocks of 16 plus 15, so 2 lives with 15 in the current block; the
        // one missing point leaves a 4-pixel gap at the top of the power bar.
        assertEquals(47, p.energy);
        assertEquals(2, s.lives);
        assertEquals(15, p.lifeEnergy);
        assertEquals(4, s.powerBarGap);
        int power = Emu.colour("power.png");
        // The bar starts at y 140, so with a gap of 4 its first coloured pixel is at 144.
        assertEquals(power, Emu.pixel(172, 140 + 4));
        assertNotEquals(power, Emu.pixel(172, 140 + 3));
        p.energy = 33;
        e.bullets[0] = new Bullet(s, (short) 1, (short) 0, p.x + 1, p.y + 1);
        Emu.paint(1);
        // At 33 the hit leaves 32, one block of 16 plus a full current block of 16, so 1 life and
        // no gap.
        assertEquals(1, s.lives);
        assertEquals(16, p.lifeEnergy);
        assertEquals(0, s.powerBarGap);
        int lives = Emu.colour("lives.png");
        // Life icons are drawn 5 pixels right of the label's end; with one life, x + 1 is inside
        // the icon and x + 11 is past it.
        int x = 88 + s.font.stringWidth(s.labelsSpanish[11]) + 5;
        assertEquals(lives, Emu.pixel(x + 1, 215));
        assertNotEquals(lives, Emu.pixel(x + 11, 215));
    }

    @Test
    public void everySecondRamCostsEnergyAndBattleshipsAndTheBossDoNotRam() {
        // Each enemy is put 19 above the plane for one paint; types 3 and 4 stay as they are, type
        // 0 is destroyed at no cost, and type 5, the next ram, costs one point.
        s.animFrame = 0;
        int[] types = {3, 4, 0, 5};
        int[] energy = {48, 48, 48, 47};
        for (int i = 0; i < types.length; i++) {
            Enemy e = Emu.enemy(i, types[i], p.x, p.y - 19);
            Emu.paint(1);
            assertEquals(types[i] == 3 || types[i] == 4 ? 0 : 1, e.state);
            assertEquals(energy[i], p.energy);
        }
    }

    @Test
    public void energyZeroStillPlaysAndBelowZeroLosesWithEnergyRefilled() {
        p.energy = 0;
        int x = p.x;
        // At energy 0 the plane still moves and the game stays in play, sub-state 2.
        s.keyPressed(54);
        Emu.paint(1);
        s.keyReleased(54);
        assertEquals(x + 10, p.x);
        assertEquals(2, s.subState);
        // Going below 0 loses: energy refills to 48, three blocks, shown as 2 lives and 16, and
        // the elapsed time restarts.
        p.energy = -1;
        Emu.paint(1);
        assertEquals(3, s.subState);
        assertEquals(48, p.energy);
        assertEquals(2, s.lives);
        assertEquals(16, p.lifeEnergy);
        assertEquals(0, s.elapsedTicks);
    }

    /** Paints until an enemy appears, notes its type, clears it and returns the paints it took. */
    private int nextSpawn(int[] type) {
        // Each enemy found is marked dead at once, so the next search begins with an empty field;
        // after 99 paints with no enemy it returns -1.
        for (int n = 1; n < 100; n++) {
            Emu.paint(1);
            for (int i = 0; i < s.enemyCount; i++) {
                if (s.enemies[i] != null && s.enemies[i].alive) {
                    type[0] = s.enemies[i].type;
                    s.enemies[i].alive = false;
                    return n;
                }
            }
        }
        return -1;
    }

    @Test
    public void enemiesSpawnInTableOrderThenTheBossAtALevelsInterval() {
        s.levelEnding = false;
        s.spawnTick = 0;
        short[] row = s.levelSpawnTable[0];
        int[] type = new int[1];
        for (int i = 0; i < row.length - 1; i++) {
            // At level 1 each table entry appears 31 paints after the last, in table order.
            assertEquals(31, nextSpawn(type));
            assertEquals(row[i], type[0]);
        }
        // The table's last slot brings the boss, type 4, and ends spawning, so nothing more
        // appears.
        assertEquals(31, nextSpawn(type));
        assertEquals(4, type[0]);
        assertTrue(s.levelEnding);
        assertEquals(-1, nextSpawn(type));
        // At level 14 the gap shrinks to 18 paints (31 - 14 + 1), and row 13 of the table is used.
        s.level = 14;
        s.levelEnding = false;
        s.spawnTick = 0;
        assertEquals(18, nextSpawn(type));
        assertEquals(s.levelSpawnTable[13][0], type[0]);
    }

    @Test
    public void enemiesFireTheirVolleysEveryTenthMoveAndTheBossEveryThirtieth() {
        // A type-0 fighter fires on its tenth update, one shot 14 right of its x and 21 below its
        // y.
        Enemy f = Emu.enemy(0, 0, 50, 0);
        for (int i = 0; i < 9; i++) {
            f.update();
        }
        assertNull(f.bullets[0]);
        f.update();
        assertEquals(64, f.bullets[0].x);
        assertEquals(f.y + 21, f.bullets[0].y);
        // A type-1 enemy fires three shots at once, at x, x + 30 and x + 15.
        Enemy b = Emu.enemy(1, 1, 50, 0);
        for (int i = 0; i < 10; i++) {
            b.update();
        }
        assertEquals(50, b.bullets[2].x);
        assertEquals(80, b.bullets[1].x);
        assertEquals(65, b.bullets[0].x);
        // The boss fires only on its thirtieth update, six shots whose x offsets from the boss are
        // listed in muzzles.
        Enemy boss = Emu.enemy(2, 4, 50, 0);
        for (int i = 0; i < 20; i++) {
            boss.update();
        }
        assertNull(boss.bullets[0]);
        for (int i = 0; i < 10; i++) {
            boss.update();
        }
        int[] muzzles = {43, 51, 59, 35, 27, 19};
        for (int i = 0; i < 6; i++) {
            assertEquals(boss.x + muzzles[i], boss.bullets[i].x);
        }
    }

    @Test
    public void eachShotTypeMovesItsOwnWay() throws Exception {
        Enemy boss = Emu.enemy(0, 4, 50, 0);
        // Types 0 and 2 move straight down 5; types 5 and 6 also drift 3 right or 3 left.
        int[][] moves = {{0, 5}, {0, 5}, {3, 5}, {-3, 5}};
        int[] types = {0, 2, 5, 6};
        for (int i = 0; i < types.length; i++) {
            Bullet b = new Bullet(s, (short) 1, (short) 0, 80, 100);
            b.advance(types[i], 0);
            assertEquals(80 + moves[i][0], b.x);
            assertEquals(105, b.y);
        }
        int[][] diagonal = {{4, 4}, {4, -4}, {-4, -4}, {-4, 4}};
        // A shot in boss slot i drifts sideways by this amount and falls 6; in slots 0 to 3, type
        // 3 moves 4 on each axis in the slot's direction instead.
        int[] drift = {1, 2, 3, -1, -2, -3};
        for (int i = 0; i < 6; i++) {
            Bullet b = boss.bullets[i] = new Bullet(s, (short) 1, (short) 0, 80, 100);
            b.advance(4, 0);
            assertEquals(80 + drift[i], b.x);
            assertEquals(106, b.y);
            if (i < 4) {
                b.x = 80;
                b.y = 100;
                b.advance(3, 0);
                assertEquals(80 + diagonal[i][0], b.x);
                assertEquals(100 + diagonal[i][1], b.y);
            }
        }
        // A shot starting at y 201 (220 - 16 - 3) that moves down is removed.
        Bullet low = new Bullet(s, (short) 1, (short) 0, 80, 220 - 16 - 3);
        low.advance(0, 0);
        assertFalse(low.alive);
        // A kind-0 player shot made at y 10 ends 13 higher, at -3, above the screen, and is
        // removed.
        Bullet shot = new Bullet(s, (short) 0, (short) 0, 0, 10);
        shot.advance(99, 99);
        assertEquals(10 - 8 - 5, shot.y);
        assertFalse(shot.alive);
        // A kind-1 player shot is not moved by advance and stays alive.
        Bullet cannon = new Bullet(s, (short) 0, (short) 1, 0, 100);
        int y = cannon.y;
        cannon.advance(99, 99);
        assertEquals(y, cannon.y);
        assertTrue(cannon.alive);
        // With the shared image cleared, a kind-4 shot is made 6 above the given y and paints the
        // big-bullet image.
        Bullet.bulletImage = null;
        Bullet big = new Bullet(s, (short) 0, (short) 4, 0, 100);
        assertEquals(100 - 6, big.y);
        big.paint(Emu.g);
        assertEquals(Emu.colour("bigbullet.png"), Emu.pixel(big.x + 1, big.y + 1));
    }
}
