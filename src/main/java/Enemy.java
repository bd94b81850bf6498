/*
 * Represents one enemy craft of type 0 to 6 through a state machine in state: 0 flying and firing,
 * 1 exploding, 2 a falling power-up, 3 a one-paint hit flash. The constructor sets the per-type
 * sprite, hit and body sizes and health. Each game step, update moves the craft and fills its own
 * bullets array with volleys. paint draws according to state and also advances the explosion, so
 * leaving state 1 depends on paint being called. Code outside this class sets states 1 and 3 on
 * hits, as Bullet does for bombs, and reads the hit and body fields, alive and bullets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
    public Enemy(GameScreen game, short type)
    {
        // spacing 15 is the gap between type 1's three shots. centerOffset 39 is the point the
        // boss's six-shot fan is built around. Six bullet slots are the most any type fills.
        image = null;
        spacing = 15;
        centerOffset = 39;
        shotCounter = 0;
        health = 0;
        explodeFrame = 0;
        powerPending = false;
        movingRight = false;
        bullets = new Bullet[6];
        // Every bullet this enemy creates gets owner 1, which selects the pattern branch of
        // Bullet.advance.
        bulletOwner = 1;
        frameTick = 0;
        bulletTick = 0;
        explodeTick = 0;
    	// Every new enemy starts alive in state 0.
    	this.game=game;
    	this.type=type;
    	this.alive=true;
    	this.state=0;
    	
        switch(this.type)
        {
        case 0:
        {
            this.image = GameScreen.loadImage("/fighter_a.png");
            hitWidth = 35;
            hitHeight = 8;
            bodyWidth = 35;
        	this.bodyHeight=2;
        	this.health=1;
            break;
        }
        case 1:
        {
            // Type 1 sets only image and health, so its hit and body sizes stay 0.
            this.image = GameScreen.loadImage("/fighter_b.png");
        	this.health=4;
            break;
        }
        case 2:
        {
            this.image = GameScreen.loadImage("/bomber.png");
            hitWidth = 59;
            hitHeight = 10;
            bodyWidth = 59;
        	this.bodyHeight=10;
        	this.health=10;
            break;
        }
        case 3:
        {
            this.image = GameScreen.loadImage("/battleship.png");
            hitWidth = 15;
            hitHeight = 5;
            bodyWidth = 15;
        	this.bodyHeight=5;
        	this.health=10;
            break;
        }
        case 4:
        {
            // At 10 damage per bomb hit, health 50 takes five hits when nothing else lowers it.
            this.image = GameScreen.loadImage("/boss.png");
            hitWidth = 79;
            hitHeight = 15;
            bodyWidth=79;
            this.bodyHeight = 5;
            this.health=50;
            break;
        }
        case 5:
        {
            this.image = GameScreen.loadImage("/cross_a.png");
            hitWidth = 36;
            hitHeight = 15;
            bodyWidth = 36;
        	this.bodyHeight=2;
        	this.health=1;
            break;
        }
        case 6:
        {
            this.image = GameScreen.loadImage("/cross_b.png");
            hitWidth = 34;
            hitHeight = 15;
            bodyWidth = 34;
        	this.bodyHeight=2;
        	this.health=1;
            break;
        }
        }
    }

    /**
     * Called once per game step. In state 0 it moves the craft and recomputes hitY and bodyY from
     * the new y with per-type offsets. In state 2 it moves the dropped power-up, and states 1 and
     * 3 do nothing here.
     */
    public final void update()
    {
        if(this.state == 0)
        {
            switch(this.type)
            {
            case 0:
            {
                // frameTick is reset whenever it passes 0, so the test holds on every call and the
                // craft moves 2 px down per update; passing below screenHeight marks it dead.
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 10;
                bodyY = y + 17;
                break;
            }
            case 5:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    // Type 5 also moves 1 px right per step and type 6 moves 1 px left, giving
                    // diagonal paths.
                    x++;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 10;
                bodyY = y + 17;
                break;
            }
            case 6:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    x--;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 18;
                bodyY = y + 23;
                break;
            }
            case 1:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 18;
                bodyY = y + 23;
                break;
            }
            case 2:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 24;
                bodyY = y + 24;
                break;
            }
            case 3:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    if(y > game.screenHeight)
                        alive = false;
                }
                hitY = y + 48;
                bodyY = y + 17;
                break;
            }
            case 4:
            {
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    // The boss first descends until y reaches 0, then only moves sideways,
                    // bouncing between 0 and screenWidth minus its width. With screenWidth 240 and
                    // an 80 px wide sprite it turns back at x 160.
                    if(y < 0)
                    {
                        y += 2;
                    } else
                    {
                        if(x <= 0)
                            movingRight = true;
                        if(x >= game.screenWidth - image.getWidth())
                            movingRight = false;
                        if(movingRight)
                            x += 2;
                        if(!movingRight)
                            x -= 2;
                    }
                }
                hitY = y + 31;
                bodyY = y + 17;
                break;
            }
            }
            // bulletTick exceeds 9 on the tenth update, so a volley is attempted every tenth
            // update and the counter then restarts.
            bulletTick++;
            if(bulletTick > 9)
            {
                // the update step jumps past the bound, so the body runs once per volley
                for(int i = 0; i < 6; i = 10, i++)
                {
                	// A volley is built only while slot 0 is empty or dead. Types 1 and 3 also
                	// skip the volley while their checked slot is alive.
                	if(bullets[0] == null || !bullets[0].alive)
                		switch(type)
                		{
                		case 0:
                	        bullets[0] = new Bullet(game, bulletOwner, (short)0, x + 14, y + 21);
                	        break;

                        case 1:
                            if(bullets[2] != null && bullets[2].alive)
                                continue;
                            // Three shots in a row 15 px apart, at x, x + 15 and x + 30, all at y
                            // + 24.
                            bullets[2] = new Bullet(game, bulletOwner, (short)0, x, y + 24);
                            bullets[1] = new Bullet(game, bulletOwner, (short)0, x + 2 * spacing, y + 24);
                            bullets[0] = new Bullet(game, bulletOwner, (short)0, x + spacing, y + 24);
                            break;
                        
                        case 2:
                            // Type 2 drops a kind 3 bomb, which Bullet draws from a two-frame
                            // image.
                            bullets[0] = new Bullet(game, bulletOwner, (short)3, x + 23, y + 37);
                            break;
                            
                        case 3:
                            if(bullets[0] != null && bullets[0].alive)
                                continue;
                            // Four shots start at one point; Bullet.advance's four-way pattern
                            // separates them by their slots.
                            bullets[0] = new Bullet(game, bulletOwner, (short)0, x + 7, y + 46);
                            bullets[1] = new Bullet(game, bulletOwner, (short)0, x + 7, y + 46);
                            bullets[2] = new Bullet(game, bulletOwner, (short)0, x + 7, y + 46);
                            bullets[3] = new Bullet(game, bulletOwner, (short)0, x + 7, y + 46);
                            break;
                            
                        case 4:
                            // shotCounter advances only on attempts where slot 0 is free, and the
                            // boss fires on every third such attempt.
                            shotCounter++;
                            if(shotCounter >= 3)
                            	shotCounter = 0;
                            else
                                break;
                            if(bullets[0] == null || !bullets[0].alive)
                            {
                                // The fan sits around x + 39: offsets +4, +12 and +20 go into
                                // slots 0 to 2, and -4, -12 and -20 into slots 3 to 5. With x 0
                                // the shots start at 43, 51, 59, 35, 27 and 19, matching the right
                                // and left shifts of Bullet's six-slot pattern.
                                bullets[0] = new Bullet(game, bulletOwner, (short)0, x + centerOffset + 4, y + 35);
                                bullets[1] = new Bullet(game, bulletOwner, (short)0, x + centerOffset + 12, y + 35);
                                bullets[2] = new Bullet(game, bulletOwner, (short)0, x + centerOffset + 20, y + 35);
                                bullets[3] = new Bullet(game, bulletOwner, (short)0, x + centerOffset - 4, y + 35);
                                bullets[4] = new Bullet(game, bulletOwner, (short)0, x + centerOffset - 12, y + 35);
                                bullets[5] = new Bullet(game, bulletOwner, (short)0, x + centerOffset - 20, y + 35);
                            }
                            break;
                            
                        case 5:
                	        bullets[0] = new Bullet(game, bulletOwner, (short)0, x + 14, y + 21);
                            break;
                            
                        case 6:
                	        bullets[0] = new Bullet(game, bulletOwner, (short)0, x + 14, y + 21);
                	        break;
                		}
                }

                bulletTick = 0;
            }
        } else
        if(this.state == 2)
        {
        	// In state 2 the enemy stands for a dropped power-up. Its body box becomes 21 by 14
        	// for every type, and it sinks 2 px per update. If the boss's drop leaves the bottom,
        	// bossDefeated is set.
        	bodyWidth = 21;
            bodyHeight = 14;
            switch(type)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                frameTick++;
                if(frameTick > 0)
                {
                    frameTick = 0;
                    y += 2;
                    if(y > game.screenHeight)
                    {
                        alive = false;
                        if(type == 4)
                        	game.bossDefeated = true;
                    }
                }
                bodyY = y + 17;
                break;
            }
        }
    }

    /**
     * Draws by state and, in states 1 and 3, also drives the explosion, so its timing follows
     * paint calls rather than update.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
            case 0:
            	g.drawImage(image, x, y, 0);	
                break;

            case 1:
                switch(type)
                {
                case 0:
                case 1:
                case 5:
                case 6:
                    // The explosion image is a strip of six equal frames, shared by all enemies
                    // and loaded on first use.
                    if(explodeImage == null)
                    	explodeImage = GameScreen.loadImage("/explode.png");
                    explodeTick++;
                    if(explodeTick > 0)
                    {
                        explodeTick = 0;
                        // Starting from explodeFrame 0, the first two paints draw strip frames 1
                        // and 2, the third only moves to 3 and draws nothing, and the fourth
                        // resolves the enemy. Because drawing needs explodeFrame below 3, the
                        // image cleared here is not drawn.
                        if(explodeFrame <= 2)
                        {
                            explodeFrame++;
                        } else
                        {
                        	image = null;
                            // With powerPending set, the wreck becomes a power-up in state 2 whose
                            // sprite depends on the static powerType; otherwise the enemy is
                            // removed.
                            if(powerPending)
                            {
                            	state = 2;
                                if(powerType == 1)
                                	image = GameScreen.loadImage("/missilePower.png");
                                else
                                	image = GameScreen.loadImage("/bombPower.png");
                            } else
                            {
                            	alive = false;
                            	powerPending = false;
                            }
                        }
                    }
                    if(explodeFrame < 3)
                    {
                        if(explodeFrame < 1)
                        	g.drawImage(image, x, y, 0);
                        g.drawImage(image, x, y, 0);
                        // Source x is explodeFrame times a sixth of the strip width, and the draw
                        // point adds half the size difference to centre the frame. Example: a 60
                        // px sprite and a 180 px strip give 30 px frames, drawn at x + 15.
                        game.drawRegion(g, x + (image.getWidth() - explodeImage.getWidth() / 6) / 2, y + (image.getHeight() - explodeImage.getHeight()) / 2, explodeImage, explodeFrame * explodeImage.getWidth() / 6, 0, explodeImage.getWidth() / 6, explodeImage.getHeight());
                    }
                    break;

                case 2:
                case 3:
                case 4:
                    if(explodeImage == null)
                    	explodeImage = GameScreen.loadImage("/explode.png");
                    explodeTick++;
                    if(explodeTick > 0)
                    {
                        explodeTick = 0;
                        // Types 2 to 4 run to explodeFrame 6: strip frames 1 to 5 are drawn, the
                        // step to 6 draws nothing, and the next paint resolves.
                        if(explodeFrame <= 5)
                        {
                            explodeFrame++;
                        } else
                        {
                        	image = null;
                            if(powerPending)
                            {
                                // On level 15 a boss with a pending power-up sets subState 5 and
                                // playLevelMusic instead of dropping one; its state stays 1.
                                if(game.level == 15 && type == 4)
                                {
                                	game.subState = 5;
                                	game.playLevelMusic = true;
                                } else
                                {
                                	state = 2;
                                    if(powerType == 1)
                                    	image = GameScreen.loadImage("/missilePower.png");
                                    else
                                    if(powerType == 2)
                                    	image = GameScreen.loadImage("/bombPower.png");
                                }
                            } else
                            {
                                // A boss that drops nothing raises bossDefeated, which
                                // Player2.update uses to fly the ship off and load the next level.
                                if(type == 4)
                                	game.bossDefeated = true;
                                alive = false;
                                powerPending = false;
                            }
                        }
                    }
                    if(explodeFrame < 6)
                    {
                        if(explodeFrame < 1)
                        	g.drawImage(image, x, y, 0);
                        g.drawImage(image, x, y, 0);
                        game.drawRegion(g, x + (image.getWidth() - explodeImage.getWidth() / 6) / 2, y + (image.getHeight() - explodeImage.getHeight()) / 2, explodeImage, explodeFrame * explodeImage.getWidth() / 6, 0, explodeImage.getWidth() / 6, explodeImage.getHeight());
                    }
                    break;
                }
                break;
                
            case 2:
            	g.drawImage(image, this.x, y, 0);
                break;
                
            // After a hit that leaves health, this draws the sprite plus the strip frame at the
            // current explodeFrame for one paint. It then returns to state 0, so flying and firing
            // resume on the next update.
            case 3:
                if(explodeImage == null)
                	explodeImage = GameScreen.loadImage("/explode.png");
                explodeTick++;
                if(explodeFrame < 3)
                {
                    if(explodeFrame < 3)
                    	g.drawImage(image, x, y, 0);
                    g.drawImage(image, x, y, 0);
                    game.drawRegion(g, x + (image.getWidth() - explodeImage.getWidth() / 6) / 2, y + (image.getHeight() - explodeImage.getHeight()) / 2, explodeImage, explodeFrame * explodeImage.getWidth() / 6, 0, explodeImage.getWidth() / 6, explodeImage.getHeight());
                }
                state = 0;
                break;
        }
    }

    public int x;
    public int y;
    public int shotCounter;
    public int spacing;
    public int centerOffset;
    public Image image;
    public int type;
    /**
     * Being static, one value decides the power-up image for every enemy that drops one; 1 selects
     * the missile image.
     */
    public static int powerType = 0;
    public int health;
    public int hitWidth;
    public int hitHeight;
    /**
     * hitY is recomputed from y on each update in state 0, and bodyY in states 0 and 2.
     */
    public int hitY;
    public int bodyY;
    public int bodyWidth;
    public int bodyHeight;
    public int explodeFrame;
    public GameScreen game;
    public Bullet bullets[];
    public boolean alive;
    /**
     * When set before the explosion ends, the enemy becomes a power-up instead of disappearing.
     */
    public boolean powerPending;
    /**
     * 0 flying, 1 exploding, 2 power-up, 3 hit flash, as handled in update and paint.
     */
    public short state;
    private boolean movingRight;
    private short bulletOwner;
    private short frameTick;
    private short bulletTick;
    private short explodeTick;
    public static Image explodeImage;
}
