/*
 * Runs a complete vertically scrolling shooter on a fixed 176 by 220 canvas: a background thread
 * asks for a repaint every 100 ms, and paint both draws and advances the screen chosen by state,
 * so during play one paint is one game tick. Key events move between screens by setting state and
 * subState, and then loadStateImages fills the static image fields that screen needs. During play,
 * drawGamePlay spawns enemies from levelSpawnTable, moves them, tests shots and bodies with
 * collides, and turns hits into score, bonus ammo and lost energy, while drawHud shows time and
 * lives and stops sounds after their countdowns. Sounds are Mobile Media API MIDI players built
 * from resources, and longer text is word-wrapped by drawText and drawn glyph by glyph from a
 * bitmap font whose widths come from a binary table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All game state lives in public fields, and Player2, Enemy and Bullet are each built with this
 * canvas as an argument. MIDP calls paint and the key callbacks one at a time, so the state they
 * share changes between paints, not during one.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Fixed at 176 by 220 in the constructor rather than read from the display; the layout
     * arithmetic, the background loop and the spawn placement all assume these values.
     */
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Gives access to the Display that shows alerts and to the exit calls used by the menu and by
     * the error paths.
     */
    public SkyWarrior midlet;
    public Thread gameThread;
    /**
     * Reassigned by paint, drawLevelIntro, drawLevelComplete and drawHud; later stringWidth and
     * getHeight calls in the same paint measure whichever font was set last.
     */
    public Font font;
    /**
     * Menu options (order matters).
     */
    public String[] menuItems = {"Resume", "Start", "Options", "Instructions", "About", "Exit"};
    /**
     * Read by position: 9 is the level prefix, 10 the time label and 11 the lives label.
     * labelsSpanish is read with the same indices, so both arrays must keep those entries at the
     * same places.
     */
    public String[] labelsEnglish = {"Play Sound", "ON", "OFF", "Select", "Back", "Menu", "Change", "Start", "Next", "Level ", "Time: ", "Lives: ", "Accept"};
    public String[] labelsSpanish = {"Reproducir sonido", "Encendido", "Apagado", "Seleccionar", "Men\u00fa", "Atr\u00e1s", "Cambiar", "Comenzar", "Siguiente", "Nivel ", "Tiempo: ", "Vidas: ", "Aceptar"};
    /**
     * Screen code dispatched by paint and keyPressed: 0 logo, 1 title, 2 splash, 3 language, 4
     * main menu, 5 game, 6 sound option, 7 about, 8 instructions.
     */
    public short state = 0;
    /**
     * Step inside state 5: 0 level intro, 2 play, 3 lost, 4 level complete (for level 15, a
     * closing blink), 5 win screen, 7 story.
     */
    public int subState = 0;
    public boolean soundOn = false;
    /**
     * Starts at 1, Start, because the menu keys skip index 0, Resume, until inGameMenu is set.
     */
    public int menuIndex = 1;
    /**
     * Stays -1 until a game is started; Resume refuses while it is -1, and leaving the win screen
     * sets it back to -1.
     */
    public int level = -1;
    /**
     * loseSoundDelay and hitSoundDelay are divided by 100000 in drawHud to get paint counts:
     * 300000 gives 3, 90909 gives 0.
     */
    public int loseSoundTimer = 0, hitSoundTimer = 0, winSoundTimer = 0, bossSoundTimer = 0, loseSoundDelay = 300000, hitSoundDelay = 90909;
    public int winSoundDelay = 0;
    public int bossSoundDelay = 6260868;
    public boolean bossDefeated = false;
    public short languageIndex = 0;
    /**
     * Set when the menu is opened from a running level, which draws Resume and makes menuIndex 0
     * reachable; cleared after leaving the lose or win screen.
     */
    public boolean inGameMenu = false;
    public Player2 player;
    /**
     * Sized to enemyCount by initLevel; a slot that is null or no longer alive is refilled by the
     * spawner in drawGamePlay.
     */
    public Enemy[] enemies;
    /**
     * lives is derived from player.energy each time energy changes; bulletCount is the ammo fired
     * by weaponType 1 and missileCount the ammo fired by weaponType 2.
     */
    public int lives, missileCount = 0, bulletCount = 0;
    /**
     * frameCounter rises once per paint and gates the fire key; maxEnemyShots bounds the loops
     * over each enemy's bullets and enemyCount the loops over the enemies array.
     */
    public short frameCounter = 0, maxEnemyShots = 6, enemyCount = 7;
    public short shotCounter = 0;
    /**
     * Number of slots scanned in player.bullets and player.sideBullets; initLevel and resetLevel
     * clear this many bullet slots.
     */
    public short playerShotCount = 10;
    /**
     * weaponType 0 is the basic gun, 1 fires from bulletCount and 2 from missileCount; key '9'
     * cycles 0, 1, 2, 0. islandX and islandY place the first island and are rolled again whenever
     * it scrolls off.
     */
    public short weaponType = 0, islandX = 20;
    public short islandY = -100, islandType, island2X = 20, island2Y = -100, island2Type;
    /**
     * Raised only by kills in drawGamePlay and zeroed by initLevel; reaching 500 also turns on the
     * side gun and moves the main shot 8 px right.
     */
    public int score = 0;
    /**
     * Score marks for bonus drops: a drop needs score to have grown by 1000 since lastScore or
     * 5000 since bestScore.
     */
    public int lastScore = 0;
    public int bestScore = 0;
    /**
     * Set when the boss spawns; while true no slot is refilled, so the boss fights alone once
     * earlier enemies are gone. resetLevel clears it.
     */
    public boolean levelEnding = false;
    /**
     * Each island flag is cleared once its island has fully left the screen, which makes the next
     * play paint roll a new type and position.
     */
    public boolean island1Active = false;
    public boolean island2Active = false;
    /**
     * Set when a sound starts so drawHud can stop all sounds after that sound's delay has passed.
     */
    public boolean bossSoundPending = false, hitSoundPending = false, winSoundPending = false, loseSoundPending = false;
    /**
     * hudHeight is the band kept free at the bottom for the time and lives text; powerBarGap is
     * the empty part of the power bar in pixels.
     */
    public int hudHeight = 0, powerBarGap = 0;
    /**
     * Next position in the current level's row of levelSpawnTable; reset to 0 when a level starts
     * and when the boss spawns.
     */
    public int spawnIndex = 0;
    /**
     * heldDirection holds the direction code set by the game keys; keyReleased zeroes both fields.
     */
    public int tilt = 0, heldDirection = 0;
    // enemy types spawned in order for each level; the boss follows the list
    public short[][] levelSpawnTable
            = {{0, 5, 0, 6, 5, 6, 5, 0, 0, 6, 0, 1, 1, 0, 4},
            {5, 0, 6, 0, 0, 0, 6, 0, 0, 5, 0, 5, 0, 0, 4},
            {5, 5, 5, 6, 6, 6, 0, 0, 0, 6, 6, 5, 0, 0, 4},
            {6, 6, 6, 0, 5, 0, 0, 6, 0, 5, 0, 5, 5, 0, 4},
            {5, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 5, 5, 4},
            {1, 1, 1, 6, 1, 1, 5, 5, 6, 5, 6, 6, 6, 6, 4},
            {0, 1, 2, 0, 2, 5, 5, 2, 1, 0, 2, 2, 2, 1, 4},
            {6, 5, 0, 3, 2, 1, 0, 3, 0, 1, 1, 6, 6, 5, 4},
            {0, 1, 2, 3, 5, 6, 1, 2, 3, 0, 0, 5, 6, 2, 4},
            {2, 6, 0, 1, 3, 5, 6, 0, 1, 2, 3, 0, 1, 0, 4},
            {5, 5, 5, 6, 6, 6, 2, 2, 2, 1, 1, 1, 3, 0, 4},
            {3, 2, 2, 0, 2, 0, 0, 0, 0, 1, 1, 1, 1, 0, 4},
            {2, 5, 2, 3, 1, 2, 0, 0, 1, 5, 6, 5, 3, 5, 1, 0, 2, 4},
            {2, 1, 2, 1, 2, 2, 3, 0, 5, 0, 1, 6, 0, 1, 0, 1, 0, 1, 3, 2, 4},
            {3, 2, 1, 2, 3, 5, 1, 2, 6, 2, 1, 6, 2, 1, 3, 1, 2, 0, 2, 1, 5, 6, 0, 0, 2, 4}
    };

    /**
     * Builds the canvas with key events delivered (GameCanvas(false)), loads the bitmap font and
     * starts the repaint thread last, after screenWidth and screenHeight are set, so the first
     * paint sees the final sizes.
     */
    public GameScreen(SkyWarrior m) {
        super(false);
        String[] menuItemsSpanish = {"Retomar", "Comenzar", "Opciones", "Instrucciones", "Acerca de", "Salir"};
        super.setFullScreenMode(true);
        midlet = m;
        state = 0;

        try {
            // loadFontData swallows its own failures, so the fallback below retries only the font
            // image when the table could not supply it.
            loadFontData("/f.bin");

            if (fontImage == null) {
                fontImage = Image.createImage("/f.png");
            }
        } catch (Exception e) {
            System.out.println("Err in reading " + e.toString());
        }

        screenWidth = 176;
        screenHeight = 220;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Static, so each image stays loaded across screens and games once read; menuBgImage,
     * menuBgCopy, loseBgImage and winBgImage all come from menu_bg.png but are separate fields
     * checked separately.
     */
    public static Image logoImage, menuBgImage, titleImage, gameBgImage,
            menuBgCopy, menuTextStrip, buttonsImage, selectionImage, languageImage, winBgImage,
            transRectImage, levelBgImage, powerImage, loseBgImage, livesImage,
            island1Image, bombImage, bulletImage, missileImage, loseTextImage,
            winTextImage, scrollCursorImage;
    /**
     * Slot 0 holds island2.png, drawn after the player so it covers the plane, and slot 1
     * island3.png, drawn before the enemies so they pass over it.
     */
    public static Image[] islandImages = new Image[2];
    /**
     * Shared counter: drawTitle and drawSplash count paints on it, the level-15 blink counts on
     * it, and during play the ram and pickup tests use it to act only on every second contact.
     */
    public int animFrame;
    /**
     * Climbs by 8 per logo paint until it reaches the limit worked out in drawLogo.
     */
    public int logoTimer;
    /**
     * Cycles 0 to 3 while the level-15 blink runs.
     */
    public int blinkCounter = 0;
    /**
     * Paints since the last spawn attempt; compared with 31 - level.
     */
    public int spawnTick = 0;
    /**
     * One-shot flags: each is set when a screen is entered and cleared once its music or sound has
     * been started, so a sound starts once per entry and not on every paint.
     */
    public boolean playMenuMusic = true, playLevelMusic = true;
    /**
     * Clock units since the level started; drawHud adds one every 11 paints and derives minutes
     * and seconds from it.
     */
    public int elapsedTicks = 0;
    public short secondTick = 0;
    public int minutes = 0, seconds = 0;
    /**
     * Two copies of the background placed 220 px apart, one screen height, so together they fill
     * the screen while both scroll down.
     */
    public int backgroundY1 = 0, backgroundY2 = 220;
    /**
     * Set on the final win screen; Resume then refuses, and initLevel clears it.
     */
    public boolean levelWon = false;
    /**
     * Each sound keeps a resource stream and the Player built from it; stopSound nulls the stream,
     * which makes the next playSound build a fresh pair.
     */
    public InputStream bgMusicStream;
    public Player bgMusicPlayer;
    public InputStream bombStream;
    public Player bombPlayer;
    public InputStream loseStream;
    public Player losePlayer;
    public InputStream winStream;
    public Player winPlayer;
    public InputStream impactStream;
    public Player impactPlayer;
    public InputStream shootStream;
    public Player shootPlayer;
    public InputStream bossStream;
    public Player bossPlayer;
    /**
     * menuScroll is changed by the about keys and zeroed when leaving the about, instructions and
     * story screens.
     */
    public int menuScroll = 0, helpScroll;
    /**
     * Measured from menuTextStrip by loadStateImages on entering the main menu.
     */
    public int textStripWidth = 0, textStripRowHeight = 0;
    /**
     * Menu rows sit at menuY + menuRowGap * row, so rows 0 to 5 land at y 70, 92, 114, 136, 158
     * and 180, all at x 30. buttonWidth and buttonRowHeight are replaced by measurements of
     * buttonsImage in loadStateImages.
     */
    public int menuX = 30, menuY = 70, menuRowGap = 22, buttonBottomOffset = 11, buttonWidth = 88, buttonRowHeight = 16,
            buttonX = 0, buttonRightInset = 8;
    /**
     * Shared source for island types and positions and spawn x values, always read through
     * randomInt.
     */
    public Random random = new Random();

    /**
     * Height of the font image, used as the height of every glyph cut.
     */
    private int glyphRowHeight;
    /**
     * glyphChars, glyphWidths and glyphOffsets are parallel: entry i gives a character, its width
     * and its x offset in the font image.
     */
    private char[] glyphChars;
    private byte[] glyphWidths;   // real width per glyph
    /**
     * Running sums of glyphWidths, so each entry is where that glyph's column starts in the font
     * image.
     */
    private int[] glyphOffsets;

    /**
     * Instance initializers run before the constructor body, so this null assignment happens
     * before loadFontData and does not undo the image it loads.
     */
    public Image fontImage = null;

    /**
     * Line window for wrapped text: lines with a number above textScroll and below textScrollEnd
     * are drawn.
     */
    public int textScroll = 0, textScrollEnd = 0;
    /**
     * lineCounter is the line count of the last drawText call, lineStep the page size and
     * scrollPosition how far the window has moved.
     */
    public int lineCounter, lineStep, scrollPosition = 0;
    /**
     * Static; it only grows inside drawText, holding the most lines one text has produced, until
     * resetTextScroll zeroes it.
     */
    public static int maxLineCount;
    /**
     * Control the two scroll arrows on the story and instructions screens.
     */
    private boolean scrollUpVisible = false, scrollDownVisible = false;

    private static void logMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Since paint also advances the game, the game's speed is this 100 ms sleep plus the paint
     * time. An exception from repaint is ignored, while an interrupt during sleep leaves the loop,
     * logs and ends the thread, after which nothing repaints.
     */
    public final void run() {
        try {
            while (true) {
                try {
                    // repaint only queues a request; paint itself runs later on the event thread.
                    repaint();
                } catch (Exception e) {
                }

                Thread.sleep(100L);
            }
        } catch (Exception e) {
            logMessage("Error in Run method : " + e.toString());
        }
    }

    // Load images required for the current state
    public final void loadStateImages() {
        // Loads images keyed by the state and subState already assigned, so callers set those
        // fields first. Only images still null are loaded, except menuTextStrip and buttonsImage,
        // which are read again on every call so a language change takes effect. loadImage returns
        // null for a missing file, and the getWidth and getHeight calls here then throw.
        switch (state) {
            case 4:
                if (menuBgImage == null) {
                    menuBgImage = loadImage("/menu_bg.png");
                }
                if (languageIndex == 0) {
                    menuTextStrip = loadImage("/menu_text_strip.png");
                } else {
                    menuTextStrip = loadImage("/menu_text_strip1.png");
                }
                textStripWidth = menuTextStrip.getWidth();
                // The strip holds twelve equal rows, six plain labels and six highlighted, so a
                // 240 px tall strip gives 20 px rows.
                textStripRowHeight = menuTextStrip.getHeight() / (menuItems.length * 2);

                break;
            case 3:
                if (gameBgImage == null) {
                    gameBgImage = loadImage("/game_bg.png");
                }
                if (languageImage == null) {
                    languageImage = loadImage("/language.png");
                }
                break;
            case 6:
                if (menuBgCopy == null) {
                    menuBgCopy = loadImage("/menu_bg.png");
                }
                break;
            case 7:
                if (menuBgImage == null) {
                    menuBgImage = loadImage("/menu_bg.png");
                }
                break;
            case 8:
                if (menuBgImage == null) {
                    menuBgImage = loadImage("/menu_bg.png");
                }
                break;
            case 5:
                // Each game subState gets its backdrop: 0 and 7 the menu background, 3 the lose
                // art, 4 the level-complete background, and 2 every sprite used in play.
                switch (subState) {
                    case 4:
                        if (levelBgImage == null) {
                            levelBgImage = loadImage("/game_bg.png");
                        }
                        break;
                    case 0:
                        if (menuBgImage == null) {
                            menuBgImage = loadImage("/menu_bg.png");
                        }
                        break;
                    case 3:
                        if (loseBgImage == null) {
                            loseBgImage = loadImage("/menu_bg.png");
                        }
                        if (loseTextImage == null) {
                            loseTextImage = loadImage("/you_lose_text.png");
                        }
                        break;
                    case 7:
                        if (menuBgImage == null) {
                            menuBgImage = loadImage("/menu_bg.png");
                        }
                        break;

                    case 2:
                        if (gameBgImage == null) {
                            gameBgImage = loadImage("/game_bg.png");
                        }
                        if (transRectImage == null) {
                            transRectImage = loadImage("/trans_rect.png");
                        }
                        if (powerImage == null) {
                            powerImage = loadImage("/power.png");
                            powerImage = copyImage(powerImage);
                        }
                        if (missileImage == null) {
                            missileImage = loadImage("/missile.png");
                        }
                        if (bulletImage == null) {
                            bulletImage = loadImage("/bullet.png");
                        }
                        if (bombImage == null) {
                            bombImage = loadImage("/bomb.png");
                        }
                        if (livesImage == null) {
                            livesImage = loadImage("/lives.png");
                        }
                        if (island1Image == null) {
                            island1Image = loadImage("/island1.png");
                        }
                        if (islandImages[1] == null) {
                            islandImages[1] = loadImage("/island3.png");
                        }
                        if (islandImages[0] == null) {
                            islandImages[0] = loadImage("/island2.png");
                        }
                        break;
                }
        }
        // With languageIndex neither 0 nor 1 no sheet is read and the previous buttonsImage stays.
        if (languageIndex == 0) {
            buttonsImage = loadImage("/buttons.png");
        } else if (languageIndex == 1) {
            buttonsImage = loadImage("/buttons1.png");
        }
        buttonWidth = buttonsImage.getWidth();
        // The sheet is measured as five equal rows; drawButton picks a row by multiplying
        // buttonRowHeight.
        buttonRowHeight = buttonsImage.getHeight() / 5;

    }

    // Load an image with error handling
    public static Image loadImage(String fileName) {
        // Returns null instead of throwing when the resource is missing or cannot be decoded, so
        // callers must check or be ready for a NullPointerException when they draw or measure it.
        Image img = null;
        try {
            img = Image.createImage(fileName);
        } catch (Exception e) {
            logMessage("Error in Create Image" + fileName + " " + e.toString());
            img = null;
        }
        return img;
    }

    private void clearScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows a two-second warning; when an Alert is passed to Display.setCurrent, the display goes
     * back to the previously shown screen, here this canvas, once it times out.
     */
    private void showAlert(String title, String msg) {
        Alert alert = new Alert(title);
        alert.setString(msg);
        alert.setTimeout(2000);
        alert.setType(AlertType.WARNING);
        midlet.display.setCurrent(alert);
    }

    /**
     * Clears to white, resets the system font and draws the screen for state. Several draw methods
     * also change state, so one paint can both render a screen and switch to the next one.
     */
    public final void paint(Graphics g) {
        clearScreen(g);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        switch (state) {
            case 0:
                drawLogo(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 2:
                drawSplash(g);
                break;
            case 6:
                drawSoundOption(g);
                break;
            case 3:
                drawLanguageMenu(g);
                break;
            case 4:
                drawMainMenu(g);
                break;
            case 8:
                drawInstructions(g);
                break;
            // Exceptions during the game screen are printed and the paint ends, so the next paint
            // still runs.
            case 5:
                try {
                    drawLevelScreen(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    if (menuBgCopy == null) {
                        menuBgCopy = loadImage("/menu_bg.png");
                    }

                    g.drawImage(menuBgCopy, 0, 0, 0);

                    // (220 - 72) / 2 = 74, so the four lines start at y 74, 92, 120 and 138: each
                    // step adds 18 and the last two lines get 10 more.
                    int y = (screenHeight - 72) / 2;

                    for (int i = 1; i <= 4; i++) {
                        switch (i) {
                            case 1:
                                // Mode 2 draws each wrapped line at the same spot, which suits
                                // these short strings that fit one 30-character line; x values
                                // subtract fixed widths instead of measuring the text.
                                drawText("Sky Warrior", g, 2, (screenWidth - 58) / 2, y);
                                break;
                            case 2:
                                drawText("Version: 1.0", g, 2, (screenWidth - 60) / 2, y);
                                break;
                            case 3:
                                drawText("Developed by:", g, 2, (screenWidth - 60) / 2, y + 10);
                                break;
                            case 4:
                                drawText("Nimbus Works", g, 2, (screenWidth - 70) / 2, y + 10);
                                break;
                        }
                        y += 18;
                    }

                    drawButton(10, g);
                } catch (Exception e) {
                    // Any failure while drawing the about screen ends the application.
                    midlet.exitMIDlet();
                    e.printStackTrace();
                }
                break;
        }
        // A short counter; the fire key sets it to 0 only when it equals 100, otherwise it wraps
        // from 32767 to -32768, and % 5 still gives 0 on every fifth value.
        frameCounter++;
    }

    private void drawLogo(Graphics g) {
        if (logoImage == null) {
            logoImage = loadImage("/companyLogo.png");
        }
        g.setColor(255, 255, 255); // white background
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The logo is drawn centred on each paint while logoTimer climbs 8 per paint up to (176 -
        // w) / 2 + 2w. A 100 px logo gives 238, reached after 30 paints, about 3 s.
        if (logoTimer < (screenWidth - logoImage.getWidth()) / 2 + logoImage.getWidth() * 2) {
            logoTimer += 8;
        }

        g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                (screenHeight - logoImage.getHeight()) / 2, 0);

        if (logoTimer >= (screenWidth - logoImage.getWidth()) / 2 + logoImage.getWidth() * 2) {
            // Dropping the static reference lets the logo be collected; animFrame is reset because
            // drawTitle counts paints on it.
            logoImage = null;
            animFrame = 0;
            state = 1;
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }

        g.drawImage(titleImage, 0, 0, 0);
        // The title shows for 15 paints, about 1.5 s at the thread's rate.
        animFrame++;
        if (animFrame >= 15) {
            titleImage = null;
            // loadStateImages runs while state is still 1, which has no case, so only buttonsImage
            // is loaded; drawSoundOption loads its own background.
            loadStateImages();
            state = 6;
            animFrame = 0;
        }
    }

    /**
     * Same 15-paint timing as drawTitle, reusing titleImage for the splash art; here state is set
     * before loadStateImages, so the menu images for state 4 are loaded.
     */
    private void drawSplash(Graphics g) {
        if (titleImage == null) {
            titleImage = loadImage("/splash.png");
        }
        g.drawImage(titleImage, 0, 0, 0);
        animFrame++;
        if (animFrame >= 15) {
            titleImage = null;
            animFrame = 0;
            state = 4;
            loadStateImages();
        }
    }

    /**
     * languageImage is cut into four equal rows: English plain, Spanish plain, English
     * highlighted, Spanish highlighted. Both plain rows are drawn first, and the highlighted row
     * of the chosen language is then drawn over its plain copy.
     */
    private void drawLanguageMenu(Graphics g) {
        Image buttons = null, buttons1;
        if (gameBgImage == null) {
            gameBgImage = loadImage("/game_bg.png");
        }
        g.drawImage(gameBgImage, 0, 0, 0);
        if (languageImage == null) {

            languageImage = loadImage("/language.png");
            languageImage = copyImage(languageImage);
        }
        drawRegion(g, (screenWidth - languageImage.getWidth()) / 2, screenHeight / 2 - languageImage.getHeight() / 4 - 10, languageImage,
                0, 0, languageImage.getWidth(),
                languageImage.getHeight() / 4);

        drawRegion(g, (screenWidth - languageImage.getWidth()) / 2, screenHeight / 2 + 5, languageImage,
                0, languageImage.getHeight() / 4, languageImage.getWidth(),
                languageImage.getHeight() / 4);

        if (selectionImage == null) {
            selectionImage = loadImage("/selection.png");
            selectionImage = copyImage(selectionImage);
        }
        // Both button sheets are read on every paint so the soft-key label matches the highlighted
        // language; each draws its row 1 (height / 5 tall) starting at screenHeight - height / 3.
        buttons = loadImage("/buttons.png");
        buttons = copyImage(buttons);
        buttons1 = loadImage("/buttons1.png");
        buttons1 = copyImage(buttons1);
        titleImage = null;
        if (languageIndex == 0) {
            // selection highlight for English (index 0)
            g.drawImage(selectionImage,
                    (screenWidth - languageImage.getWidth()) / 2 - selectionImage.getWidth(),
                    screenHeight / 2 - languageImage.getHeight() / 4 - 6,
                    0);
            // highlighted English text over the plain one (same coordinates as above)
            drawRegion(g,
                    (screenWidth - languageImage.getWidth()) / 2,
                    screenHeight / 2 - languageImage.getHeight() / 4 - 10,
                    languageImage,
                    0, languageImage.getHeight() / 2,
                    languageImage.getWidth(),
                    languageImage.getHeight() / 4);
            drawRegion(g, 0, screenHeight - buttons.getHeight() / 3, buttons,
                    0, buttons.getHeight() / 5, buttons.getWidth(),
                    buttons.getHeight() / 5);

        } else {
            // selection highlight for Spanish (index 1)
            g.drawImage(selectionImage,
                    (screenWidth - languageImage.getWidth()) / 2 - selectionImage.getWidth(),
                    screenHeight / 2 + 10, 0);
            // highlighted Spanish text over the plain one (same coordinates as above)
            drawRegion(g,
                    (screenWidth - languageImage.getWidth()) / 2,
                    screenHeight / 2 + 5,
                    languageImage,
                    0, languageImage.getHeight() * 3 / 4,
                    languageImage.getWidth(),
                    languageImage.getHeight() / 4);
            drawRegion(g, 0, screenHeight - buttons1.getHeight() / 3, buttons1,
                    0, buttons1.getHeight() / 5, buttons1.getWidth(), buttons1.getHeight() / 5);
        }
    }

    /**
     * The level number is appended to the localized prefix and centred by measuring the whole
     * string; the green fill shows only where menuBgImage leaves pixels uncovered.
     */
    private void drawLevelIntro(Graphics g) {
        g.setColor(0, 255, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuBgImage, 0, 0, 0);
        g.setColor(255, 255, 0);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(255, 255, 255);

        if (languageIndex == 0) {
            String text = "" + labelsEnglish[9] + level;
            // compute the full string's width
            int w = font.stringWidth(text);
            // center it horizontally and vertically
            int x = screenWidth / 2 - w / 2;
            int y = screenHeight / 2 - font.getHeight() / 2;
            g.drawString(text, x, y, 0);
        } else {
            // Spanish
            String text = "" + labelsSpanish[9] + level;
            int w = font.stringWidth(text);
            int x = screenWidth / 2 - w / 2;
            int y = screenHeight / 2 - font.getHeight() / 2;
            g.drawString(text, x, y, 0);
        }
        // Draws the left-side row-4 label and the right-side row-0 label of the button sheet.
        drawButton(12, g);
        drawButton(10, g);
    }

    /**
     * Levels 1 to 14 use drawGameState; level 15 uses drawWinState, which adds the closing blink
     * and the win screen; any other level draws nothing over the cleared screen.
     */
    private void drawLevelScreen(Graphics g) {
        switch (level) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                drawGameState(g);
                return;
            case 15:
                drawWinState(g);

                break;
            default:
                break;
        }
    }

    /**
     * Drawn for levels 1 to 14 while subState is 4; the label is built here from level, not from
     * the label arrays, and needs levelBgImage loaded by loadStateImages for subState 4.
     */
    private void drawLevelComplete(Graphics g) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(255, 0, 0);

        g.drawImage(levelBgImage, 0, 0, 0);
        if (languageIndex == 0) {
            String label = "LEVEL " + level + " COMPLETE";
            int x = screenWidth / 2 - font.stringWidth(label) / 2;  // center
            int y = screenHeight / 2 - font.getHeight() / 2;  // center
            g.drawString(label, x, y, 0);
        } else {
            // Spanish
            String label = "NIVEL " + level + " COMPLETADO";
            int x = screenWidth / 2 - font.stringWidth(label) / 2;
            int y = screenHeight / 2 - font.getHeight() / 2;
            g.drawString(label, x, y, 0);
        }
    }

    /**
     * loseTextImage holds two stacked rows, English on top and Spanish below. The lose sound plays
     * once per entry because playLevelMusic is set when subState 3 is entered and cleared here.
     */
    private void drawLoseScreen(Graphics g) {
        g.drawImage(loseBgImage, 0, 0, 0);
        int loseW = loseTextImage.getWidth();
        int loseH = loseTextImage.getHeight() / 2;
        if (languageIndex == 0) {
            drawRegion(g, screenWidth / 2 - loseW / 2, screenHeight / 2 - loseTextImage.getHeight() / 2, loseTextImage, 0, 0, loseW, loseH);
        } else {
            // Spanish
            drawRegion(g, screenWidth / 2 - loseW / 2, loseTextImage.getHeight() / 4, loseTextImage, 0, loseH, loseW, loseH);
        }

        if (soundOn && playLevelMusic) {
            playSound((short) 5);
            playLevelMusic = false;
        }
        drawButton(10, g);
    }

    private void drawGameState(Graphics g) {

        switch (subState) {
            case 0:
                drawLevelIntro(g);
                drawButton(12, g);
                break;
            case 2:
                drawGamePlay(g);
                break;
            case 3:

                drawLoseScreen(g);

                break;
            case 4:
                drawLevelComplete(g);
                break;
            case 7:
                drawStory(g);
                drawButton(12, g);
                break;
        }
    }

    private void drawWinState(Graphics g) {
        switch (subState) {
            case 0:
                drawLevelIntro(g);
                break;
            case 4:
                if (levelBgImage == null) {
                    levelBgImage = loadImage("/game_bg.png");
                }

                g.drawImage(levelBgImage, 0, 0, 0);
                // On level 15, subState 4 lasts 21 paints counted on animFrame, cycling
                // blinkCounter 0 to 3, then moves to subState 5 and sets playLevelMusic so the win
                // sound plays once there.
                animFrame++;
                if (animFrame <= 20) {
                    if (blinkCounter < 3) {
                        blinkCounter++;
                    } else {
                        blinkCounter = 0;
                    }
                    break;
                }
                animFrame = 0;
                subState = 5;
                playLevelMusic = true;
                break;
            case 2:
                drawGamePlay(g);
                break;
            case 3:
                drawLoseScreen(g);
                break;
            case 5:
                if (winBgImage == null) {
                    winBgImage = loadImage("/menu_bg.png");
                }
                if (winTextImage == null) {
                    winTextImage = loadImage("/you_win_text.png");
                }
                int winW = winTextImage.getWidth();
                int winH = winTextImage.getHeight() / 2;
                g.drawImage(winBgImage, 0, 0, 0);
                if (languageIndex == 0) {
                    drawRegion(g, screenWidth / 2 - winW / 2, screenHeight / 2 - winTextImage.getHeight() / 2, winTextImage, 0, 0, winW, winH);
                } else {
                    // Spanish
                    drawRegion(g, screenWidth / 2 - winW / 2, winTextImage.getHeight() / 4, winTextImage, 0, winH, winW, winH);
                }
                // Set on every win-screen paint; it makes Resume refuse until a new game starts.
                levelWon = true;

                drawButton(13, g);
                if (soundOn && playLevelMusic) {
                    playSound((short) 4);
                    playLevelMusic = false;
                }
        }
    }

    /**
     * Per new game: fresh player and enemy array, score and bonus marks at 0, and ammo cleared.
     * hudHeight 16 keeps the player and the ammo display above the bottom text band.
     */
    private void initLevel() {
        hudHeight = 16;

        player = new Player2(this);

        // Every slot starts null, so the spawner fills them in order on the first ticks.
        enemies = new Enemy[enemyCount];

        spawnIndex = 0;
        elapsedTicks = 0;
        levelWon = false;
        bulletCount = 0;
        missileCount = 0;
        weaponType = 0;
        score = 0;
        lastScore = 0;
        bestScore = 0;
        // lives counts the whole 16-point blocks of energy above the current one, and drawHud
        // draws them as icons. lifeEnergy is the rest, 1 to 16 for any energy of 1 or more.
        // powerBarGap is the empty part of the power bar at 4 px per point. Energy 48 gives 2, 16,
        // 0; energy 40 gives 2, 8, 32; energy 17 gives 1, 1, 60. Every change to energy repeats
        // these lines.
        lives = (player.energy - 1) / 16;
        player.lifeEnergy = player.energy - lives * 16;
        powerBarGap = (16 - player.lifeEnergy) * 4;
        for (int i = 0; i < playerShotCount; i++) {
            player.bullets[i] = null;
        }
    }

    /**
     * Runs when a level's intro is accepted. The player goes to x 88 - 18 = 70, one hudHeight
     * above the bottom, and levelEnding and bossDefeated are cleared so spawning restarts from the
     * row's start.
     */
    private void resetLevel() {
        player.x = screenWidth / 2 - 18;
        player.y = screenHeight - player.height - hudHeight;
        bossDefeated = false;
        levelEnding = false;
        for (int i = 0; i < playerShotCount; i++) {
            player.bullets[i] = null;
        }
        spawnIndex = 0;
    }

    /**
     * One play tick in a fixed order: scroll the background, roll and move islands, maybe spawn
     * one enemy, then for each live enemy update and paint it, test the player's shots and side
     * shots, rams, pickups and its shots at the player, advance every enemy shot, update the
     * player or end the run, and last draw the top island, power bar, ammo and HUD. That order
     * also sets the layers on screen.
     */
    private void drawGamePlay(Graphics g) {
        gameBgImage = loadImage("/game_bg.png");
        g.drawImage(gameBgImage, 0, backgroundY1, 0);
        g.drawImage(gameBgImage, 0, backgroundY2, 0);
        // Each copy moves down 1 px per paint and jumps to -219 once it reaches 220. The first
        // paint moves backgroundY1 from 0 to 1 and backgroundY2 from 220 to -219, so the two stay
        // exactly one screen apart and the loop has no gap.
        if (backgroundY1 < screenHeight) {
            backgroundY1++;
        } else {
            backgroundY1 = -screenHeight + 1;
        }
        if (backgroundY2 < screenHeight) {
            backgroundY2++;
        } else {
            backgroundY2 = -screenHeight + 1;
        }
        // randomInt(1) is always 0, so islandType is 0 and islandY starts at -69; islandX is
        // randomInt(176) - 20, from -20 to 155.
        if (!island1Active) {
            islandType = (short) randomInt(1);
            islandX = (short) randomInt(screenWidth);
            islandX -= 20;
            islandY = (short) (-69 - randomInt(1));
            island1Active = true;
        }
        if (!island2Active) {
            // island2Type is 0 or 1: 0 picks island2.png, drawn later above the player, and 1
            // picks island3.png, drawn now below the enemies; x runs from -10 to 165 and y starts
            // at -100.
            island2Type = (short) randomInt(2);
            island2X = (short) randomInt(screenWidth);
            island2X -= 10;
            island2Y = (short) (-100 - randomInt(1));
            island2Active = true;
        }
        if (islandType == 0) {
            if (island1Image == null) {
                island1Image = loadImage("/island1.png");
            }
            g.drawImage(island1Image, islandX, islandY, 0);
            // Moves 2 px per paint and is marked inactive once its top is more than a full image
            // height below the screen bottom, well out of view.
            islandY += 2;
            if (islandY > screenHeight + island1Image.getHeight()) {
                island1Active = false;
            }
        }
        if (island2Type == 1) {
            if (islandImages[1] == null) {
                islandImages[1] = loadImage("/island3.png");
            }
            g.drawImage(islandImages[1], island2X, island2Y, 0);
            island2Y += 3;
            if (island2Y > screenHeight + islandImages[1].getHeight()) {
                island2Active = false;
            }
        }
        spawnTick++;
        // A spawn is tried when spawnTick passes 31 - level: level 1 tries every 31 paints and
        // level 15 every 17, so later levels bring enemies faster.
        if (spawnTick > 31 - level) {
            for (int i = 0; i < enemyCount; i++) {
                // levelEnding stops every refill once the boss has come, so the boss is the only
                // enemy spawned after it.
                if ((enemies[i] == null || !enemies[i].alive) && !levelEnding) {
                    short spawnType;
                    // The last entry of each row is never read here, since at spawnIndex length -
                    // 1 the boss is spawned as type 4 directly. Row 1 has 15 entries, so the first
                    // 14 spawns come from the table and the 15th is the boss.
                    if (spawnIndex < levelSpawnTable[level - 1].length - 1) {
                        spawnType = levelSpawnTable[level - 1][spawnIndex++];
                    } else {
                        // spawn list exhausted: the boss comes
                        levelEnding = true;
                        spawnIndex = 0;
                        spawnType = 4;
                        if (soundOn) {
                            playSound((short) 6);
                            bossSoundPending = true;
                        }
                    }
                    enemies[i] = new Enemy(this, spawnType);
                    // Type 3 appears 60 px right of the first island when that island is in the
                    // left half; otherwise type 3 gets a random x in the left half, type 5 the
                    // left edge, type 6 the right edge and the rest a random x keeping the image
                    // on screen. Every spawn starts just above the top at y = -height.
                    if (island1Active && spawnType == 3 && islandX < screenWidth / 2) {
                        enemies[i].x = islandX + 60;
                    } else
                    switch (spawnType) {
                        case 3:
                            enemies[i].x = randomInt(screenWidth / 2 - enemies[i].image.getWidth());
                            break;
                        case 5:
                            enemies[i].x = 0;
                            break;
                        case 6:
                            enemies[i].x = screenWidth - enemies[i].image.getWidth();
                            break;
                        default:
                            enemies[i].x = randomInt(screenWidth - enemies[i].image.getWidth());
                            break;
                    }
                    enemies[i].y = -enemies[i].image.getHeight();
                    // one enemy per spawn tick
                    i = 10;
                }
            }
            // The timer restarts even when no slot was free, so a full array delays the next
            // attempt by a whole interval.
            spawnTick = 0;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && enemies[i].alive) {
                enemies[i].update();
                enemies[i].paint(g);
                for (int j = 0; j < playerShotCount; j++) {
                    // A shot counts only while the enemy has no bonus pending, so shots pass
                    // through a dropped bonus; each shot is a 4 by 4 box tested against the
                    // enemy's hit box, which starts at hitY rather than y.
                    if (player.bullets[j] != null && player.bullets[j].alive && !enemies[i].powerPending
                            && collides(enemies[i].x, enemies[i].hitY, enemies[i].hitWidth, enemies[i].hitHeight,
                                    player.bullets[j].x, player.bullets[j].y, 4, 4)) {
                        // Damage follows the weaponType selected now, not the kind of shot in
                        // flight: 0 removes one point of health and 1 kills any non-boss at once.
                        // A kill scores 100 for types 0, 5 and 6, 500 for type 1, 1000 for types 2
                        // and 3 and 5000 for the boss.
                        switch (enemies[i].type) {
                            case 0:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 100;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            case 1:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 500;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            case 2:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 1000;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            case 3:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 1000;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            case 4:
                                // The boss loses 1, 5 or 10 health per hit for weaponType 0, 1 or
                                // 2, never going below 0: from 12 health, weaponType 1 hits leave
                                // 7, then 2, then 0. Boss hits start no impact sound.
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        if (enemies[i].health >= 5) {
                                            enemies[i].health -= 5;
                                        } else {
                                            enemies[i].health = 0;
                                        }
                                    } else if (enemies[i].health >= 10) {
                                        enemies[i].health -= 10;
                                    } else {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health <= 0) {
                                        score += 5000;
                                    }
                                }
                                break;
                            case 5:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 100;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            case 6:
                                if (enemies[i].health > 0) {
                                    if (weaponType == 0) {
                                        enemies[i].health--;
                                    } else if (weaponType == 1) {
                                        enemies[i].health = 0;
                                    }
                                    if (enemies[i].health == 0) {
                                        score += 100;
                                    }
                                }
                                if (soundOn) {
                                    playSound((short) 2);
                                    hitSoundPending = true;
                                }
                                break;
                            default:
                                break;
                        }
                        // The shot is used up whether or not it changed health.
                        player.bullets[j].alive = false;
                        if (enemies[i].health == 0) {
                            // A kill drops a bonus when the score has grown by 5000 since
                            // bestScore (type 2, one missile on pickup) or by 1000 since lastScore
                            // (type 1, three bullets). From 0, a boss kill worth 5000 gives type 2
                            // and sets both marks to 5000; the next type 1 drop needs a score of
                            // 6000. Enemy.powerType is static, so the latest drop decides what
                            // every pending pickup gives.
                            if (score - bestScore >= 5000) {
                                enemies[i].powerPending = true;
                                Enemy.powerType = 2;
                                bestScore = score;
                                lastScore = score;
                            } else if (score - lastScore >= 1000) {
                                enemies[i].powerPending = true;
                                Enemy.powerType = 1;
                                lastScore = score;
                            }
                            // Every kill sets state 1, whether or not a bonus was marked.
                            enemies[i].state = 1;
                        }
                    }
                }
                // the second gun is active from 500 points on
                if (score >= 500) {
                    // Side shots take one point from any non-boss enemy whatever weaponType is;
                    // only the boss case reads weaponType. Types 0 and 2 start no impact sound on
                    // a side-shot hit.
                    for (int j = 0; j < playerShotCount; j++) {
                        if (player.sideBullets[j] != null && player.sideBullets[j].alive && !enemies[i].powerPending
                                && collides(enemies[i].x, enemies[i].hitY, enemies[i].hitWidth, enemies[i].hitHeight,
                                        player.sideBullets[j].x, player.sideBullets[j].y, 4, 4)) {
                            switch (enemies[i].type) {
                                case 0:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 100;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 500;
                                        }
                                    }
                                    if (soundOn) {
                                        playSound((short) 2);
                                        hitSoundPending = true;
                                    }
                                    break;
                                case 2:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 1000;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 1000;
                                        }
                                    }
                                    if (soundOn) {
                                        playSound((short) 2);
                                        hitSoundPending = true;
                                    }
                                    break;
                                case 4:
                                    if (enemies[i].health > 0) {
                                        if (weaponType == 0) {
                                            enemies[i].health--;
                                        } else if (weaponType == 1) {
                                            if (enemies[i].health >= 5) {
                                                enemies[i].health -= 5;
                                            } else {
                                                enemies[i].health = 0;
                                            }
                                        } else if (enemies[i].health >= 10) {
                                            enemies[i].health -= 10;
                                        } else {
                                            enemies[i].health = 0;
                                        }
                                        if (enemies[i].health <= 0) {
                                            score += 5000;
                                        }
                                    }
                                    break;
                                case 5:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 100;
                                        }
                                    }
                                    if (soundOn) {
                                        playSound((short) 2);
                                        hitSoundPending = true;
                                    }
                                    break;
                                case 6:
                                    if (enemies[i].health > 0) {
                                        enemies[i].health--;
                                        if (enemies[i].health == 0) {
                                            score += 100;
                                        }
                                    }
                                    if (soundOn) {
                                        playSound((short) 2);
                                        hitSoundPending = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            player.sideBullets[j].alive = false;
                            // Same bonus marks as for main shots, so kills by either gun share
                            // lastScore and bestScore.
                            if (enemies[i].health == 0) {
                                if (score - bestScore >= 5000) {
                                    enemies[i].powerPending = true;
                                    Enemy.powerType = 2;
                                    bestScore = score;
                                    lastScore = score;
                                } else if (score - lastScore >= 1000) {
                                    enemies[i].powerPending = true;
                                    Enemy.powerType = 1;
                                    lastScore = score;
                                }
                                enemies[i].state = 1;
                            }
                        }
                    }
                }
                // enemy rams the player
                if (enemies[i].type != 3 && enemies[i].state == 0 && enemies[i].type != 4
                        && collides(enemies[i].x, enemies[i].bodyY, enemies[i].bodyWidth, enemies[i].bodyHeight, player.x, player.y, 35, 9)) {
                    if (soundOn) {
                        playSound((short) 2);
                        hitSoundPending = true;
                    }
                    enemies[i].state = 1;
                    animFrame++;
                    if (animFrame > 1) {
                        animFrame = 0;
                        player.energy--;
                        lives = (player.energy - 1) / 16;
                        player.lifeEnergy = player.energy - lives * 16;
                        powerBarGap = (16 - player.lifeEnergy) * 4;
                    }
                }
                // player picks up a dropped bonus
                if (enemies[i].state == 2 && collides(enemies[i].x, enemies[i].y, enemies[i].bodyWidth, enemies[i].bodyHeight, player.x, player.y + 7, 34, 10)) {
                    enemies[i].state = 1;
                    animFrame++;
                    if (animFrame > 1) {
                        animFrame = 0;
                        enemies[i].alive = false;
                        if (Enemy.powerType == 2) {
                            missileCount++;
                        } else {
                            bulletCount += 3;
                        }
                        if (enemies[i].type == 4) {
                            bossDefeated = true;
                        }
                    }
                }
                // Each enemy shot is a 5 by 5 box; a hit costs one energy point and removes the
                // shot, and lives, lifeEnergy and powerBarGap are worked out again from the new
                // energy.
                for (int j = 0; j < maxEnemyShots; j++) {
                    if (enemies[i].bullets[j] != null && enemies[i].bullets[j].alive
                            && collides(enemies[i].bullets[j].x, enemies[i].bullets[j].y, 5, 5, player.x, player.y, 34, 10)) {
                        player.energy--;
                        lives = (player.energy - 1) / 16;
                        player.lifeEnergy = player.energy - lives * 16;
                        powerBarGap = (16 - player.lifeEnergy) * 4;
                        enemies[i].bullets[j].alive = false;
                    }
                }
            }
            // Runs for every non-null enemy, alive or not, so shots fired before a kill keep
            // moving and drawing; only shots of live enemies are tested against the player above.
            for (int j = 0; j < maxEnemyShots; j++) {
                if (enemies[i] != null && enemies[i].bullets[j] != null && enemies[i].bullets[j].alive) {
                    enemies[i].bullets[j].advance(enemies[i].type, i);
                    enemies[i].bullets[j].paint(g);
                }
            }
        }
        g.setColor(255, 255, 255);
        // Energy 0 still plays, with an empty bar: (0 - 1) / 16 is 0 because Java division
        // truncates toward zero, so lives and lifeEnergy are 0 and powerBarGap 64. A value below 0
        // stops player updates, shows the lose screen, refills energy to 48 and restarts the
        // clock.
        if (player.energy >= 0) {
            player.update();
            player.draw(g);
        } else {
            player.energy--;
            if (player.energy <= 0) {
                subState = 3;
                playLevelMusic = true;
                loadStateImages();
                player.energy = 48;
                lives = (player.energy - 1) / 16;
                player.lifeEnergy = player.energy - lives * 16;
                elapsedTicks = 0;
            } else {
                player.energy = 48;
                lives = (player.energy - 1) / 16;
                player.lifeEnergy = player.energy - lives * 16;
                powerBarGap = (16 - player.lifeEnergy) * 4;
            }
        }
        // Drawn after the enemies and the player, so this island covers them as it passes.
        if (island2Type == 0) {
            if (islandImages[0] == null) {
                islandImages[0] = loadImage("/island2.png");
            }
            g.drawImage(islandImages[0], island2X, island2Y, 0);
            island2Y += 3;
            if (island2Y > screenHeight + islandImages[0].getHeight()) {
                island2Active = false;
            }
        }
        // Dark band drawn at the bottom before the power bar, ammo and text so they sit on top of
        // it.
        g.drawImage(transRectImage, 0, screenHeight - transRectImage.getHeight(), 0);
        // Skips the top powerBarGap rows of powerImage and moves the destination down by the same
        // amount, so the bar shrinks from the top while its bottom stays at screenHeight -
        // hudHeight.
        drawRegion(g, screenWidth - powerImage.getWidth(), screenHeight - hudHeight - powerImage.getHeight() + powerBarGap,
                powerImage, 0, powerBarGap, 7, powerImage.getHeight() - powerBarGap);
        // weaponType 0 shows four bullet icons in two columns, 3 and 6 bullet widths left of the
        // power bar; weaponType 1 shows a missile icon with bulletCount above it, the ammo that
        // weapon spends; weaponType 2 shows a bomb icon with missileCount.
        if (weaponType == 0) {
            drawRegion(g, screenWidth - powerImage.getWidth() - bulletImage.getWidth() * 3, screenHeight - hudHeight - bulletImage.getHeight() * 2,
                    bulletImage, 0, 0, bulletImage.getWidth(), bulletImage.getHeight());
            drawRegion(g, screenWidth - powerImage.getWidth() - bulletImage.getWidth() * 3, screenHeight - hudHeight - bulletImage.getHeight(),
                    bulletImage, 0, 0, bulletImage.getWidth(), bulletImage.getHeight());
            drawRegion(g, screenWidth - powerImage.getWidth() - bulletImage.getWidth() * 6, screenHeight - hudHeight - bulletImage.getHeight() * 2,
                    bulletImage, 0, 0, bulletImage.getWidth(), bulletImage.getHeight());
            drawRegion(g, screenWidth - powerImage.getWidth() - bulletImage.getWidth() * 6, screenHeight - hudHeight - bulletImage.getHeight(),
                    bulletImage, 0, 0, bulletImage.getWidth(), bulletImage.getHeight());
        } else if (weaponType == 1) {
            drawRegion(g, screenWidth - powerImage.getWidth() - missileImage.getWidth() * 3, screenHeight - hudHeight - missileImage.getHeight(),
                    missileImage, 0, 0, missileImage.getWidth(), missileImage.getHeight());
            g.drawString("" + bulletCount,
                    screenWidth - powerImage.getWidth() - missileImage.getWidth() * 3, screenHeight - hudHeight - missileImage.getHeight() * 3, 0);
        } else {
            drawRegion(g, screenWidth - powerImage.getWidth() - bombImage.getWidth(), screenHeight - hudHeight - bombImage.getHeight(),
                    bombImage, 0, 0, bombImage.getWidth(), bombImage.getHeight());
            g.drawString("" + missileCount, screenWidth - powerImage.getWidth() - bombImage.getWidth(),
                    screenHeight - hudHeight - bombImage.getHeight() * 2, 0);
        }
        // Drawn last so the time and lives text stay above every sprite.
        drawHud(g);
    }

    /**
     * Runs once per play paint: counts down at most one pending sound, advances the clock, then
     * draws the time, the lives label and one icon per spare life.
     */
    private void drawHud(Graphics g) {
        // stop all sounds once the pending effect has had time to play
        if (bossSoundPending) {
            bossSoundTimer++;
            // Only one pending sound counts down at a time, boss first. Each delay is a field
            // divided by 100000: bossSoundDelay 6260868 gives 62 paints, hitSoundDelay 90909 gives
            // 0 (stops on the next paint), loseSoundDelay 300000 gives 3 and winSoundDelay 0 gives
            // 0. stopSound(7) also stops the background music.
            if (bossSoundTimer >= bossSoundDelay / 100000) {
                bossSoundTimer = 0;
                bossSoundPending = false;
                stopSound((short) 7);
            }
        } else if (hitSoundPending) {
            hitSoundTimer++;
            if (hitSoundTimer >= hitSoundDelay / 100000) {
                hitSoundTimer = 0;
                hitSoundPending = false;
                stopSound((short) 7);
            }
        } else if (loseSoundPending) {
            loseSoundTimer++;
            if (loseSoundTimer >= loseSoundDelay / 100000) {
                loseSoundTimer = 0;
                loseSoundPending = false;
                stopSound((short) 7);
            }
        } else if (winSoundPending) {
            winSoundTimer++;
            if (winSoundTimer >= winSoundDelay / 100000) {
                winSoundTimer = 0;
                winSoundPending = false;
                stopSound((short) 7);
            }
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(255, 255, 255);
        // The 11th paint resets secondTick and adds one unit to elapsedTicks, a little over a
        // second at the 100 ms sleep; the while runs at most once per paint because it resets
        // secondTick.
        secondTick++;
        while (secondTick > 10) {
            secondTick = 0;
            elapsedTicks++;
            minutes = elapsedTicks / 60;
            seconds = elapsedTicks % 60;
        }
        if (languageIndex == 0) {
            g.setColor(255, 255, 255);
            g.drawString(labelsEnglish[10], 5, screenHeight - font.getHeight() + 3, 0);
            g.setColor(255, 0, 255);
            // Seconds are printed without zero padding, so 65 units show as 1:5.
            g.drawString("" + minutes + ":" + seconds,
                    5 + font.stringWidth(labelsEnglish[10]), screenHeight - font.getHeight() + 3, 0);
            g.setColor(255, 255, 255);
            g.drawString(labelsEnglish[11], screenWidth / 2, screenHeight - font.getHeight() + 3, 0);
        } else {
            g.setColor(255, 255, 255);
            g.drawString(labelsSpanish[10], 5, screenHeight - font.getHeight() + 3, 0);
            g.setColor(255, 0, 255);
            g.drawString("" + minutes + ":" + seconds,
                    5 + font.stringWidth(labelsSpanish[10]), screenHeight - font.getHeight() + 3, 0);
            g.setColor(255, 255, 255);
            g.drawString(labelsSpanish[11], screenWidth / 2 + 5, screenHeight - font.getHeight() + 3, 0);
        }
        g.setColor(255, 0, 255);
        // lives counts spare blocks of energy, so 48 energy shows two icons; in both languages the
        // icons start after the width of labelsSpanish[11], at screenWidth / 2 plus that width
        // plus 5.
        for (int i = 0; i < lives; i++) {
            drawRegion(g, screenWidth / 2 + font.stringWidth(labelsSpanish[11]) + 5 + livesImage.getWidth() * i, screenHeight - livesImage.getHeight(),
                    livesImage, 0, 0, livesImage.getWidth(), livesImage.getHeight());
        }
    }

    /**
     * Sound ids: 0 background loop, 1 bomb, 2 bullet impact, 3 player shot, 4 win, 5 lose, 6 boss.
     * Every failure, such as a missing resource or a call in the wrong player state, is caught and
     * logged, so a sound problem does not stop the game.
     */
    private void playSound(short id) {
        try {
            switch (id) {
                case 0:
                    // A player is built once and reused. stopSound closes the player and its
                    // stream, and that null stream makes the next call build a new Player from a
                    // fresh resource stream.
                    if (bgMusicStream == null || bgMusicPlayer == null) {
                        bgMusicStream = getClass().getResourceAsStream("/sound/bg.mid");
                        bgMusicPlayer = Manager.createPlayer(bgMusicStream, "audio/midi");
                    }
                    // realize and prefetch return at once for a player already in that state or
                    // beyond. setLoopCount throws on a player that is already started, so asking
                    // again while the music plays is caught and logged; -1 loops without end.
                    bgMusicPlayer.realize();
                    bgMusicPlayer.prefetch();
                    bgMusicPlayer.setLoopCount(-1);
                    bgMusicPlayer.start();
                    break;
                case 1:
                    if (bombStream == null || bombPlayer == null) {
                        bombStream = getClass().getResourceAsStream("/sound/bomb.mid");
                        bombPlayer = Manager.createPlayer(bombStream, "audio/midi");
                    }
                    bombPlayer.realize();
                    bombPlayer.prefetch();
                    bombPlayer.start();
                    break;
                case 2:
                    if (impactStream == null || impactPlayer == null) {
                        impactStream = getClass().getResourceAsStream("/sound/bulletimpact.mid");
                        impactPlayer = Manager.createPlayer(impactStream, "audio/midi");
                    }
                    impactPlayer.realize();
                    impactPlayer.prefetch();
                    impactPlayer.start();
                    break;
                case 3:
                    if (shootStream == null || shootPlayer == null) {
                        shootStream = getClass().getResourceAsStream("/sound/heroshoot.mid");
                        shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
                    }
                    shootPlayer.realize();
                    shootPlayer.prefetch();
                    shootPlayer.start();
                    break;
                case 4:
                    if (winStream == null || winPlayer == null) {
                        winStream = getClass().getResourceAsStream("/sound/youwin.mid");
                        winPlayer = Manager.createPlayer(winStream, "audio/midi");
                    }
                    winPlayer.realize();
                    winPlayer.prefetch();
                    winPlayer.start();
                    break;
                case 5:
                    if (loseStream == null || losePlayer == null) {
                        loseStream = getClass().getResourceAsStream("/sound/youlose.mid");
                        losePlayer = Manager.createPlayer(loseStream, "audio/midi");
                    }
                    losePlayer.realize();
                    losePlayer.prefetch();
                    losePlayer.start();
                    break;
                case 6:
                    if (bossStream == null || bossPlayer == null) {
                        bossStream = getClass().getResourceAsStream("/sound/bigboss.mid");
                        bossPlayer = Manager.createPlayer(bossStream, "audio/midi");
                    }
                    bossPlayer.realize();
                    bossPlayer.prefetch();
                    // A loop count of 1, the default, plays the boss theme once.
                    bossPlayer.setLoopCount(1);
                    bossPlayer.start();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            logMessage("error in play sound " + e.toString());
        }
    }

    // 7 stops every sound
    private void stopSound(short id) {
        // Stops only a player that is STARTED; a finished or never-started one stays open with its
        // stream. Stopping closes both and nulls the stream so playSound builds a new pair. Cases
        // 0 to 6 use their player without a null check while case 7 checks each, and any exception
        // ends the method quietly, so in case 7 a failing close leaves the later players running.
        try {
            switch (id) {
                case 0:
                    if (bgMusicPlayer.getState() == Player.STARTED) {
                        bgMusicPlayer.stop();
                        bgMusicPlayer.close();
                        bgMusicStream.close();
                        bgMusicStream = null;
                    }
                    break;
                case 1:
                    if (bombPlayer.getState() == Player.STARTED) {
                        bombPlayer.stop();
                        bombPlayer.close();
                        bombStream.close();
                        bombStream = null;
                    }
                    break;
                case 2:
                    if (impactPlayer.getState() == Player.STARTED) {
                        impactPlayer.stop();
                        impactPlayer.close();
                        impactStream.close();
                        impactStream = null;
                    }
                    break;
                case 3:
                    if (shootPlayer.getState() == Player.STARTED) {
                        shootPlayer.stop();
                        shootPlayer.close();
                        shootStream.close();
                        shootStream = null;
                    }
                    break;
                case 4:
                    if (winPlayer.getState() == Player.STARTED) {
                        winPlayer.stop();
                        winPlayer.close();
                        winStream.close();
                        winStream = null;
                    }
                    break;
                case 5:
                    if (losePlayer.getState() == Player.STARTED) {
                        losePlayer.stop();
                        losePlayer.close();
                        loseStream.close();
                        loseStream = null;
                    }
                    break;
                case 6:
                    if (bossPlayer.getState() == Player.STARTED) {
                        bossPlayer.stop();
                        bossPlayer.close();
                        bossStream.close();
                        bossStream = null;
                    }
                    break;
                case 7:
                    if (bgMusicPlayer != null && bgMusicPlayer.getState() == Player.STARTED) {
                        bgMusicPlayer.stop();
                        bgMusicPlayer.close();
                        bgMusicStream.close();
                        bgMusicStream = null;
                    }
                    if (bombPlayer != null && bombPlayer.getState() == Player.STARTED) {
                        bombPlayer.stop();
                        bombPlayer.close();
                        bombStream.close();
                        bombStream = null;
                    }
                    if (impactPlayer != null && impactPlayer.getState() == Player.STARTED) {
                        impactPlayer.stop();
                        impactPlayer.close();
                        impactStream.close();
                        impactStream = null;
                    }
                    if (shootPlayer != null && shootPlayer.getState() == Player.STARTED) {
                        shootPlayer.stop();
                        shootPlayer.close();
                        shootStream.close();
                        shootStream = null;
                    }
                    if (winPlayer != null && winPlayer.getState() == Player.STARTED) {
                        winPlayer.stop();
                        winPlayer.close();
                        winStream.close();
                        winStream = null;
                    }
                    if (losePlayer != null && losePlayer.getState() == Player.STARTED) {
                        losePlayer.stop();
                        losePlayer.close();
                        loseStream.close();
                        loseStream = null;
                    }
                    if (bossPlayer != null && bossPlayer.getState() == Player.STARTED) {
                        bossPlayer.stop();
                        bossPlayer.close();
                        bossStream.close();
                        bossStream = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Asks the VM to collect the closed players and streams.
        System.gc();
    }

    /**
     * States 0, 1 and 2 ignore keys, so the logo, title and splash cannot be skipped. Codes 50 to
     * 57 are the Canvas KEY_NUM codes for '2' to '9'; the handlers pair -1 with '2', -2 with '8',
     * -3 with '4', -4 with '6', treat -5 and -6 like '5', and use -7 to go back.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 3:
                handleLanguageKey(keyCode);
                return;
            case 4:
                handleMainMenuKey(keyCode);
                return;
            case 5:
                handleGameKey(keyCode);
                return;
            case 6:
                handleSoundOptionKey(keyCode);
                return;
            case 7:
                handleAboutKey(keyCode);
                break;
            case 8:
                handleInstructionsKey(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * Any key release, fire included, zeroes both fields, so tapping fire while holding a
     * direction ends the movement when fire is released.
     */
    public final void keyReleased(int keyCode) {
        tilt = 0;
        heldDirection = 0;
    }

    /**
     * Selecting goes to the main menu, whose loadStateImages reads the strip and buttons for the
     * chosen language; any up or down key toggles between the two languages.
     */
    private void handleLanguageKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                state = 4;
                loadStateImages();
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                if (languageIndex == 0) {
                    languageIndex = 1;
                    return;
                }
                languageIndex = 0;
                return;
            default:
                break;
        }
    }

    /**
     * -7 returns to the main menu; down raises menuScroll only while helpScroll exceeds the screen
     * height, and up lowers it while it is above 0.
     */
    private void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = 4;
                loadStateImages();
                menuScroll = 0;
                return;
            case -2:
            case 56:
                if (helpScroll > screenHeight) {
                    menuScroll++;
                }
                break;
            case -1:
            case 50:
                if (menuScroll > 0) {
                    menuScroll--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls in pages of lineStep lines. Down moves while textScrollEnd - 1 is below
     * maxLineCount: with 25 lines the window 0-13 becomes 12-25 and then 24-37, and stops since 36
     * is not below 25. Up moves back a page while textScroll is above 0.
     */
    private void handleInstructionsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = 4;
                loadStateImages();
                menuScroll = 0;
                return;
            case -2:
            case 56:
                if (textScrollEnd - 1 < maxLineCount) {
                    textScroll += lineStep;
                    textScrollEnd += lineStep;
                    scrollPosition += lineStep;
                    scrollDownVisible = true;
                    if (scrollPosition + lineStep >= maxLineCount) {
                        scrollUpVisible = false;
                    }
                }
                break;
            case -1:
            case 50:
                if (textScroll > 0) {
                    textScroll -= lineStep;
                    textScrollEnd -= lineStep;
                    scrollUpVisible = true;
                    scrollPosition -= lineStep;
                    if (scrollPosition == 0) {
                        scrollDownVisible = false;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * -7 moves on to the language screen; -6 toggles sound, starting the background loop or
     * stopping every sound.
     */
    private void handleSoundOptionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = 3;
                loadStateImages();
                break;
            case -6:
                if (soundOn) {
                    soundOn = false;
                    stopSound((short) 7);
                    return;
                }
                soundOn = true;
                playSound((short) 0);
                return;
            default:
                break;
        }
    }

    private void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (menuIndex) {
                    // Resume works only after a game has started and before the final win; the
                    // alert cases still reload images and stop sounds. Setting state 5 keeps the
                    // previous subState, so play continues where it left off.
                    case 0:
                        if (level == -1) {
                            showAlert("Sky Warrior", "No Previous Level to resume");
                        } else if (!levelWon) {
                            state = 5;
                        } else {
                            showAlert("Sky Warrior", "No Previous Level to resume");
                        }
                        loadStateImages();
                        stopSound((short) 7);
                        return;
                    case 1:
                        // Start always begins at level 1 with the story screen, a fresh text
                        // window and fresh score, ammo and lives.
                        state = 5;
                        subState = 7;
                        resetTextScroll();
                        level = 1;
                        initLevel();
                        loadStateImages();
                        stopSound((short) 7);
                        return;
                    case 2:
                        state = 6;
                        loadStateImages();
                        return;
                    case 3:
                        state = 8;
                        resetTextScroll();
                        loadStateImages();
                        return;
                    case 4:
                        state = 7;
                        loadStateImages();
                        return;
                    case 5:
                        // The background music is stopped before destroyApp.
                        stopSound((short) 0);
                        midlet.destroyApp(false);
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
                // "Resume" (index 0) is only selectable while a game is in progress
                if (!inGameMenu) {
                    if (menuIndex < menuItems.length - 1) {
                        menuIndex++;
                        return;
                    }
                    menuIndex = 1;
                    return;
                }
                // In a game the cycle includes Resume: down from 5 wraps to 0 and up from 0 to 5;
                // outside one, down from 5 wraps to 1 and up from 1 to 5.
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;
            case -1:
            case 50:
                if (!inGameMenu) {
                    if (menuIndex > 1) {
                        menuIndex--;
                        return;
                    }
                    menuIndex = menuItems.length - 1;
                    return;
                }
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = menuItems.length - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Keys act by subState: 0 intro, 2 play, 3 lost, 4 level complete, 5 win, 7 story. -7 goes to
     * the main menu from each; from intro, play, level complete and story it also sets inGameMenu
     * so Resume can come back.
     */
    private void handleGameKey(int keyCode) {
        switch (subState) {
            case 0:
                switch (keyCode) {
                    case -7:
                        state = 4;
                        loadStateImages();
                        playMenuMusic = true;
                        inGameMenu = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Accepting the intro loads the play sprites and places the player before
                        // the first play paint.
                        subState = 2;
                        loadStateImages();
                        resetLevel();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        state = 4;
                        inGameMenu = true;
                        loadStateImages();
                        if (soundOn) {
                            stopSound((short) 7);
                            playLevelMusic = true;
                            playMenuMusic = true;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A press is refused when frameCounter % 5 is 0, as on paints 0, 5 and 10.
                        shotCounter++;
                        if (frameCounter % 5 != 0) {
                            // Takes the first free bullet slot. weaponType 0 always fires, from
                            // player.x + 8 once score reaches 500; weaponType 1 and 2 fire only
                            // while bulletCount or missileCount is above 0 and spend one. With no
                            // ammo the slot stays empty but the search still ends.
                            for (int i = 0; i < playerShotCount; i++) {
                                if (player.bullets[i] == null || !player.bullets[i].alive) {
                                    if (weaponType == 0) {
                                        if (score < 500) {
                                            player.bullets[i] = new Bullet(this, (short) 0, (short) 0, player.x, player.y);
                                        } else {
                                            player.bullets[i] = new Bullet(this, (short) 0, (short) 0, player.x + 8, player.y);
                                        }
                                    } else if (weaponType == 1) {
                                        if (bulletCount > 0) {
                                            player.bullets[i] = new Bullet(this, (short) 0, (short) 2, player.x, player.y);
                                            bulletCount--;
                                        }
                                    } else if (weaponType == 2 && missileCount > 0) {
                                        player.bullets[i] = new Bullet(this, (short) 0, (short) 3, player.x, player.y);
                                        missileCount--;
                                    }
                                    // one shot per key press
                                    i = playerShotCount;
                                }
                            }
                            // From 500 points the basic gun also fires a side shot from player.x -
                            // 8 into the first free sideBullets slot.
                            if (weaponType == 0 && score >= 500) {
                                for (int i = 0; i < playerShotCount; i++) {
                                    if (player.sideBullets[i] == null || !player.sideBullets[i].alive) {
                                        player.sideBullets[i] = new Bullet(this, (short) 0, (short) 0, player.x - 8, player.y);
                                        i = playerShotCount;
                                    }
                                }
                            }
                            if (frameCounter == 100) {
                                frameCounter = 0;
                            }
                        }
                        break;
                    // Direction keys store a code in heldDirection: 1 for '4', 2 for '6', 3 for '2',
                    // 4 for '8'. keyReleased puts it back to 0.
                    case -4:
                    case 54:
                        heldDirection = 2;
                        break;
                    case -3:
                    case 52:
                        heldDirection = 1;
                        break;
                    case -2:
                    case 56:
                        heldDirection = 4;
                        break;
                    case -1:
                    case 50:
                        heldDirection = 3;
                        break;
                    // Cycles weapons even when the chosen one has no ammo; firing it then does
                    // nothing.
                    case 57:
                        if (weaponType < 2) {
                            weaponType++;
                            break;
                        }
                        weaponType = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Leaving the lose screen clears inGameMenu and selects Start, so Resume is hidden
                // until the next game.
                if (keyCode == -7) {
                    state = 4;
                    loadStateImages();
                    inGameMenu = false;
                    menuIndex = 1;
                    playMenuMusic = true;
                    if (soundOn) {
                        stopSound((short) 7);
                    }
                }
                break;
            case 4:
                // -6 and '5' start the next level's intro; -5 is not handled here. Level 15 never
                // advances, since its end runs through drawWinState's subStates 4 and 5.
                if (level != 15 && (keyCode == -6 || keyCode == 53)) {
                    level++;
                    subState = 0;
                    loadStateImages();
                }
                if (keyCode == -7) {
                    state = 4;
                    loadStateImages();
                    inGameMenu = true;
                    playMenuMusic = true;
                    return;
                }
                break;
            case 5:
                // Leaving the win screen resets level to -1, which makes Resume refuse.
                if (keyCode == -7) {
                    state = 4;
                    inGameMenu = false;
                    loadStateImages();
                    playMenuMusic = true;
                    level = -1;
                }
                break;
            case 7:
                switch (keyCode) {
                    case -7:
                        state = 4;
                        playMenuMusic = true;
                        inGameMenu = true;
                        loadStateImages();
                        menuScroll = 0;
                        break;
                    // Accepting the story goes to the level intro; up and down below scroll the
                    // story exactly as on the instructions screen.
                    case -6:
                    case -5:
                    case 53:
                        subState = 0;
                        loadStateImages();
                        menuScroll = 0;
                        break;
                    case -2:
                    case 56:
                        if (textScrollEnd - 1 < maxLineCount) {
                            textScroll += lineStep;
                            textScrollEnd += lineStep;
                            scrollPosition += lineStep;
                            scrollDownVisible = true;
                            if (scrollPosition + lineStep >= maxLineCount) {
                                scrollUpVisible = false;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (textScroll > 0) {
                            textScroll -= lineStep;
                            textScrollEnd -= lineStep;
                            scrollUpVisible = true;
                            scrollPosition -= lineStep;
                            if (scrollPosition == 0) {
                                scrollDownVisible = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Story shown before level 1: the text is wrapped left-aligned from (21, 20) and only the
     * lines in the window are drawn.
     */
    private void drawStory(Graphics g) {
        try {
            if (scrollCursorImage == null) {
                scrollCursorImage = loadImage("/scrollcursor.png");
            }
            if (menuBgCopy == null) {
                menuBgCopy = loadImage("/menu_bg.png");
            }
            g.drawImage(menuBgCopy, 0, 0, 0);
            // drawText updates maxLineCount after this test, so it compares the previous paint's
            // count; after resetTextScroll the more-lines arrow appears from the second paint.
            if (maxLineCount >= textScrollEnd) {
                scrollUpVisible = true;
            }
            drawText("In midst of the new Century\u2026 Evil powers have conquered most of the territories. The only hope lies on an Air Attack that can penetrate and destabilse the headquarters to give infantry the time to hit back. The Mission: You are our hero, an ace Fighter Pilot. You have to go and get them and Blow all of them into Space!!",
                    g, 1, 21, 20);
            // scrollUpVisible draws the cursor part at x 11 near the bottom while lines remain
            // below the window; scrollDownVisible draws the part at x 1, 6 px higher, once the
            // text has moved from the top.
            if (scrollUpVisible) {
                drawRegion(g, screenWidth / 2 - 5, screenHeight - 20, scrollCursorImage, 11, 2, 10, 5);
            }
            if (scrollDownVisible) {
                drawRegion(g, screenWidth / 2 - 5, screenHeight - 26, scrollCursorImage, 1, 2, 10, 5);
            }
            drawButton(10, g);
            drawButton(12, g);
        } catch (Exception e) {
            midlet.exitMIDlet();
            e.printStackTrace();
        }
    }

    /**
     * Same scrolling text screen as the story, starting at (15, 20), with only the right-side back
     * label.
     */
    private void drawInstructions(Graphics g) {
        try {
            if (scrollCursorImage == null) {
                scrollCursorImage = loadImage("/scrollcursor.png");
            }
            if (menuBgCopy == null) {
                menuBgCopy = loadImage("/menu_bg.png");
            }
            g.drawImage(menuBgCopy, 0, 0, 0);
            if (maxLineCount >= textScrollEnd) {
                scrollUpVisible = true;
            }
            drawText(" Games Screen: In this game Player has to shoot down enemy planes coming from the upper part of the screen. At the end of every level the Player will have to confront the Big Boss, if defeated the Player will reach the next level. As the level increases game becomes more difficult asnumber of enemy planes increases, also advanced planes, along with battleships are added. Using the 2 (up), 8 (down), 6 (right), 4 (left) keys the Player will be able to move his plane throughout the play screen. To shoot the enemies press the numkey 5 and press numkey 9 to  select the desired weapon. (When a certain weapon is selected it will be highlighted at the bottom right of the screen). Navigation Keys:  Left \tArrow/Num 4 - Move Left, Right Arrow/Num 6 - Move Right, Up Arrow/Num 2 - MoveUp, Down Arrow/Num 8 - Move Down.",
                    g, 1, 15, 20);
            if (scrollUpVisible) {
                drawRegion(g, screenWidth / 2 - 5, screenHeight - 20, scrollCursorImage, 11, 2, 10, 5);
            }
            if (scrollDownVisible) {
                drawRegion(g, screenWidth / 2 - 5, screenHeight - 26, scrollCursorImage, 1, 2, 10, 5);
            }
            drawButton(10, g);
        } catch (Exception e) {
            midlet.exitMIDlet();
            e.printStackTrace();
        }
    }

    /**
     * Shows the current sound setting centred at mid-height with the labels for -7 and -6 below.
     */
    private void drawSoundOption(Graphics g) {
        if (menuBgCopy == null) {
            menuBgCopy = loadImage("/menu_bg.png");
        }
        g.drawImage(menuBgCopy, 0, 0, 0);
        if (soundOn) {
            drawText("Play sound : ON", g, 2, screenWidth / 2 - font.stringWidth("Play sound : ON") / 2 - 2, screenHeight / 2);
        } else {
            drawText("Play sound : OFF", g, 2, screenWidth / 2 - font.stringWidth("Play sound : OFF") / 2, screenHeight / 2);
        }
        drawButton(10, g);
        drawButton(8, g);
    }

    /**
     * On entering the menu with sound on, every sound is stopped and the background loop started,
     * once per entry because playMenuMusic is cleared.
     */
    private void drawMainMenu(Graphics g) {
        g.setColor(0, 255, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuBgImage, 0, 0, 0);
        if (soundOn && playMenuMusic) {
            stopSound((short) 7);
            playSound((short) 0);
            playMenuMusic = false;
        }
        // the strip holds the plain labels followed by the highlighted ones
        if (inGameMenu) {
            drawRegion(g, menuX, menuY, menuTextStrip, 0, textStripRowHeight, textStripWidth, textStripRowHeight);
        }
        drawRegion(g, menuX, menuY + menuRowGap, menuTextStrip, 0, 0, textStripWidth, textStripRowHeight);
        drawRegion(g, menuX, menuY + menuRowGap * 2, menuTextStrip, 0, textStripRowHeight * 2, textStripWidth, textStripRowHeight);
        drawRegion(g, menuX, menuY + menuRowGap * 3, menuTextStrip, 0, textStripRowHeight * 3, textStripWidth, textStripRowHeight);
        drawRegion(g, menuX, menuY + menuRowGap * 4, menuTextStrip, 0, textStripRowHeight * 4, textStripWidth, textStripRowHeight);
        drawRegion(g, menuX, menuY + menuRowGap * 5, menuTextStrip, 0, textStripRowHeight * 5, textStripWidth, textStripRowHeight);
        switch (menuIndex) {
            case 0:
                if (inGameMenu) {
                    drawRegion(g, menuX, menuY, menuTextStrip, 0, textStripRowHeight * 7, textStripWidth, textStripRowHeight);
                }
                break;
            case 1:
                drawRegion(g, menuX, menuY + menuRowGap, menuTextStrip, 0, textStripRowHeight * 6, textStripWidth, textStripRowHeight);
                break;
            case 2:
                drawRegion(g, menuX, menuY + menuRowGap * 2, menuTextStrip, 0, textStripRowHeight * 8, textStripWidth, textStripRowHeight);
                break;
            case 3:
                drawRegion(g, menuX, menuY + menuRowGap * 3, menuTextStrip, 0, textStripRowHeight * 9, textStripWidth, textStripRowHeight);
                break;
            case 4:
                drawRegion(g, menuX, menuY + menuRowGap * 4, menuTextStrip, 0, textStripRowHeight * 10, textStripWidth, textStripRowHeight);
                break;
            case 5:
                drawRegion(g, menuX, menuY + menuRowGap * 5, menuTextStrip, 0, textStripRowHeight * 11, textStripWidth, textStripRowHeight);
                break;
            default:
                break;
        }
        drawButton(11, g);
    }

    /**
     * Each id picks a row of buttonsImage by multiplying buttonRowHeight, and a side: 10, 13 and
     * 14 sit at the right at screenWidth - sheet width + buttonRightInset, so with an 88 px sheet
     * the label spans x 96 to 183 and its last 8 px fall off screen; the rest sit at buttonX on
     * the left, all buttonBottomOffset px above the bottom.
     */
    private void drawButton(int id, Graphics g) {
        switch (id) {
            case 8:
                drawRegion(g, buttonX, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight * 2, buttonWidth, buttonRowHeight);
                return;
            case 9:
                drawRegion(g, buttonX, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight * 5, buttonWidth, buttonRowHeight);
                return;
            case 10:
                drawRegion(g, screenWidth - buttonsImage.getWidth() + buttonRightInset, screenHeight - buttonBottomOffset, buttonsImage, 0, 0, buttonWidth, buttonRowHeight);
                return;
            case 11:
                drawRegion(g, buttonX, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight, buttonWidth, buttonRowHeight);
                return;
            case 12:
                drawRegion(g, buttonX, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight * 4, buttonWidth, buttonRowHeight);
                return;
            case 13:
                drawRegion(g, screenWidth - buttonsImage.getWidth() + buttonRightInset, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight * 6, buttonWidth, buttonRowHeight);
                return;
            case 14:
                drawRegion(g, screenWidth - buttonsImage.getWidth() + buttonRightInset, screenHeight - buttonBottomOffset, buttonsImage, 0, buttonRowHeight * 3, buttonWidth, buttonRowHeight);
                break;
            default:
                break;
        }
    }

    // Rectangle overlap test
    private static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Overlap on each axis means one box starts inside the other's half-open span, so boxes
        // that only touch do not collide: (0, 0, 10, 10) and (9, 9, 4, 4) overlap, but moving the
        // second to x 10 gives false.
        boolean hit = false;
        if ((x2 >= x1 && x2 < x1 + w1 || x1 >= x2 && x1 < x2 + w2) && (y2 >= y1 && y2 < y1 + h1 || y1 >= y2 && y1 < y2 + h2)) {
            hit = true;
        }
        return hit;
    }

    private int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so the result runs from 0 to bound - 1:
        // randomInt(176) gives 0 to 175 and randomInt(1) always 0; a bound of 0 throws
        // ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    private static Image copyImage(Image image) {
        // Returns the same Image object, so callers hold no separate copy.
        return image;
    }

    // Draws the (srcX, srcY, w, h) part of an image at (x, y)
    public final void drawRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int w, int h) {
        try {
            // Clips to the destination box and shifts the whole image so source pixel (srcX, srcY)
            // lands at (x, y): a glyph at offset 11, 4 px wide, drawn at x 20 puts the image at x
            // 9 and shows its columns 11 to 14. The clip is then reset to the full screen, so a
            // caller's own clip does not survive this call.
            g.setClip(x, y, w, h);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            logMessage("exception: " + e);
        }
    }

    // Reads the bitmap font table: glyph count, then a char and a width per glyph
    private boolean loadFontData(String path) throws IOException {
        // DataInputStream reads the table big-endian: an int count, then per glyph a 2-byte char
        // and a signed byte width, then an int length and that many bytes, which are read and
        // dropped. Any failure returns false and can leave the arrays half filled, and the offsets
        // stay 0 when the font image is missing.
        boolean loaded = false;
        try {
            // The leading '/' makes the name absolute, so the
            // class only supplies the lookup.
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            int count = stream.readInt();
            glyphChars = new char[count];
            glyphWidths = new byte[count];
            glyphOffsets = new int[count];
            for (int i = 0; i < count; i++) {
                glyphChars[i] = stream.readChar();
                glyphWidths[i] = stream.readByte();
            }
            int skipLength = stream.readInt();
            // A short read is harmless here because the bytes are discarded and the stream is
            // closed next.
            stream.read(new byte[skipLength], 0, skipLength);
            stream.close();
            try {
                if (fontImage == null) {
                    fontImage = Image.createImage("/f.png");
                }
            } catch (Exception e) {
            }
            if (fontImage != null) {
                glyphRowHeight = fontImage.getHeight();
                int offset = 0;
                // Offsets are running sums of the widths, so widths 5, 6 and 4 give offsets 0, 5
                // and 11 across the image.
                for (int i = 0; i < count; i++) {
                    glyphOffsets[i] = offset;
                    offset += glyphWidths[i];
                }
            }
            loaded = true;
        } catch (Exception e) {
        }
        return loaded;
    }

    // Draws one line with the bitmap font; unknown characters are skipped
    private boolean drawFontString(String text, Graphics g, int x, int y) {
        // Glyphs are laid left to right, each advancing x by its own width; characters missing
        // from the table take no space. Returns false only when drawing throws, for example when
        // the font was not loaded.
        boolean drawn = false;
        try {
            int length = text.length();
            int[] glyphs = new int[length];
            for (int i = 0; i < length; i++) {
                glyphs[i] = glyphIndex(text.charAt(i));
            }
            int offsetX = 0;
            for (int i = 0; i < glyphs.length; i++) {
                int glyph = glyphs[i];
                if (glyph != -1) {
                    drawRegion(g, x + offsetX, y, fontImage, glyphOffsets[glyph], 0, glyphWidths[glyph], glyphRowHeight);
                    offsetX += glyphWidths[glyph];
                }
            }
            drawn = true;
        } catch (Exception e) {
        }
        return drawn;
    }

    /**
     * Linear search returning the first matching position or -1; the continue leaves the loop with
     * index still on the match because found is now true.
     */
    private int glyphIndex(char c) {
        int index = 0;
        boolean found = false;
        while (!found && index < glyphChars.length) {
            if (glyphChars[index] == c) {
                found = true;
                continue;
            }
            index++;
        }
        if (!found) {
            index = -1;
        }
        return index;
    }

    // Word-wraps text into lines of up to 30 characters.
    // mode 0: centred, scrolled lines; mode 1: left-aligned, scrolled lines; mode 2: every line at the same spot
    private boolean drawText(String text, Graphics g, int mode, int x, int y) {
        // Each pass copies up to 30 characters into lineChars, noting the last space. At the end
        // of the text the rest is printed; otherwise the line breaks at its last space and reading
        // resumes after it, and with no space it prints 29 characters plus '-' and backs up one. A
        // 35-letter word thus prints as 29 letters and a hyphen, then the last 6.
        char[] chars = text.toCharArray();
        int lastSpaceInLine = 0;
        int lastSpaceInText = 0;
        int tailLength = 0;
        boolean reachedEnd = false;
        boolean foundSpace = true;
        int textPos = 0;
        lineCounter = 0;
        int lineY = y;
        int lineX = x;
        char[] lineChars = new char[30];
        char[] outChars = new char[30];
        try {
            while (true) {
                int col = 0;
                while (col < 30) {
                    if (textPos > chars.length - 1) {
                        tailLength = col;
                        reachedEnd = true;
                        break;
                    }
                    lineChars[col] = chars[textPos];
                    if (lineChars[col] == ' ') {
                        lastSpaceInLine = col;
                        lastSpaceInText = textPos;
                        foundSpace = true;
                    }
                    col++;
                    textPos++;
                }
                if (reachedEnd) {
                    for (int k = 0; k < tailLength; k++) {
                        outChars[k] = lineChars[k];
                    }
                } else if (foundSpace) {
                    for (int k = 0; k < lastSpaceInLine; k++) {
                        outChars[k] = lineChars[k];
                    }
                    textPos = lastSpaceInText + 1;
                } else {
                    // no space in the line: hyphenate
                    int k;
                    for (k = 0; k < 29; k++) {
                        outChars[k] = lineChars[k];
                    }
                    outChars[k] = '-';
                    textPos--;
                }
                // outChars is refilled with spaces after each line, so trim removes the unused
                // tail of a shorter next line.
                String line = new String(outChars);
                for (int k = 0; k < 30; k++) {
                    outChars[k] = ' ';
                }
                lineCounter++;
                String trimmed = line.trim();
                // Keeps the largest line count seen, which the scroll keys compare against.
                if (lineCounter > maxLineCount) {
                    maxLineCount = lineCounter;
                }
                switch (mode) {
                    case 0:
                        if (lineCounter > textScroll && lineCounter < textScrollEnd) {
                            drawFontString(trimmed, g, (screenWidth - trimmed.length() * 8) / 2, lineY);
                            lineY += 13;
                        }
                        break;
                    case 1:
                        if (lineCounter > textScroll && lineCounter < textScrollEnd) {
                            drawFontString(trimmed, g, lineX, lineY);
                            lineY += 13;
                        }
                        break;
                    case 2:
                        // Mode 2 draws every line at the same point without moving down, so a
                        // longer text would overprint itself.
                        drawFontString(trimmed, g, lineX, lineY);
                        break;
                    default:
                        break;
                }
                if (reachedEnd) {
                    return false;
                }
                foundSpace = false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean resetTextScroll() {
        boolean done = false;
        try {
            textScroll = 0;
            textScrollEnd = 13;
            lineStep = textScrollEnd - 1;
            lineCounter = 0;
            maxLineCount = 0;
            scrollPosition = 0;
            scrollUpVisible = false;
            scrollDownVisible = false;
            done = true;
        } catch (Exception e) {
        }
        return done;
    }
}
