/*
 * Models one shot for either side. The constructor picks a kind-specific image, loaded once into a
 * static field shared by all bullets, and an owner-dependent start point. Each step, advance moves
 * the shot, and paint draws it while alive. Owner 1 shots, which is the owner Enemy passes, follow
 * a pattern chosen by the caller's shotType and are removed on leaving the screen. Other owners
 * move by kind, and kind 3 acts at once on every enemy in GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet {
	/**
	 * For owner 0 the shot starts one image height above the given y and 15 px right of x, so it
	 * appears above the firing sprite; other owners start exactly at x, y.
	 */
	public Bullet(GameScreen game, short owner, short kind, int x, int y) {
		animFrame = 0;
		alive = true;
		this.game = game;
		this.kind = kind;
		this.owner = owner;
		switch (this.kind) {

        case 0:
    		// The null test makes the first bullet of each kind load its image; later bullets and
    		// paint reuse the shared static.
    		if(bulletImage == null)
    			bulletImage = GameScreen.loadImage("/bullet.png");
    		if(owner == 0)
    			this.y = y - Bullet.bulletImage.getHeight(); 
    		else
    			this.y = y;
            break;

        case 1:
    		if(cannonImage == null)
    			cannonImage = GameScreen.loadImage("/cannons.png");
    		if(owner == 0)
    			this.y = y - Bullet.cannonImage.getHeight(); 
    		else
    			this.y = y;
            break;

        case 2:
    		if(missileImage == null)
    			missileImage = GameScreen.loadImage("/missile.png");
    		if(owner == 0)
    			this.y = y - Bullet.missileImage.getHeight(); 
    		else
    			this.y = y;
            break;

        case 3:
    		if(bombImage == null)
    			bombImage = GameScreen.loadImage("/bomb.png");
    		if(owner == 0)
    			this.y = y - Bullet.bombImage.getHeight(); 
    		else
    			this.y = y;
            break;
            
        case 4:
    		if(bigBulletImage == null)
    			bigBulletImage = GameScreen.loadImage("/bigbullet.png");
    		if(owner == 0)
    			this.y = y - Bullet.bigBulletImage.getHeight(); 
    		else
    			this.y = y;
            break;
        }
        if(owner == 0)
        	this.x = x + 15;
        else
        	this.x = x;
    }

    public final void paint(Graphics g) {
		// Anchor 0 in MIDP drawImage is taken as top-left, so x, y is the image's top-left corner.
		if (alive) {
	        switch (this.kind) {
	        case 0:
            	g.drawImage(bulletImage, x, y, 0);
                break;
            
            case 1:
            	g.drawImage(cannonImage, x, y, 0);
            	break;
            
	        case 2:
            	g.drawImage(missileImage, x, y, 0);
	            break;
            
	        case 3:
                // The bomb image holds two frames side by side; each paint shows one half and
                // flips animFrame, so successive paints alternate between the two frames.
                if(animFrame == 0) {
                	game.drawRegion(g, x, y, bombImage, 0, 0, bombImage.getWidth() / 2, bombImage.getHeight());
                    animFrame = 1;
                    return;
                } else {
                	game.drawRegion(g, x, y, bombImage, bombImage.getWidth() / 2, 0, bombImage.getWidth() / 2, bombImage.getHeight());
                }
                animFrame = 0;
                break;

	        case 4:
            	g.drawImage(bigBulletImage, x, y, 0);
	            break;
	        }
        }
    }

    /**
     * shotType and enemyIndex are read only for owner 1; other owners move by kind and ignore
     * them, so callers may pass placeholder values.
     */
    public final void advance(int shotType, int enemyIndex) {
        if(owner == 1) {
            switch(shotType) {

            case 1:
                // While the target enemy exists, each step compares x with its image centre.
                // Example: enemy x 100 and width 40 give centre 120, so a bullet at 130 moves to
                // 133 and homeLeft becomes 120. The three home fields keep the last comparison so
                // the bullet keeps shifting 5 px a step after the target is gone.
                if(game.enemies[enemyIndex] != null && game.enemies[enemyIndex].alive) {
                	if(game.enemies[enemyIndex].x + game.enemies[enemyIndex].image.getWidth() / 2 < x) {
                		x += 3;
                		homeLeft = game.enemies[enemyIndex].x + game.enemies[enemyIndex].image.getWidth() / 2;
                	} else if(game.enemies[enemyIndex].x + game.enemies[enemyIndex].spacing == x) {
                		homeExact = game.enemies[enemyIndex].x + game.enemies[enemyIndex].spacing;
                	} else {
                		x -= 3;
                		homeRight = game.enemies[enemyIndex].x + game.enemies[enemyIndex].image.getWidth() / 2;
                	}
                } else {
                	if(homeRight > x)
                		x -= 5;
                	 else if (homeExact != x && homeLeft < x)
                		x += 5;
                }
                y += 5;
                break;

            case 3:
            	// Each bullet is identified by its slot in the enemy's bullets array: slots 0 to 3
            	// leave on the four diagonals, 4 px per axis per step, and a bullet in no slot
            	// does not move.
            	if (this == game.enemies[enemyIndex].bullets[0]) {
                    x += 4;
                    y += 4;
                }
                if(this == game.enemies[enemyIndex].bullets[1]) {
                    x += 4;
                    y -= 4;
                }
                if(this == game.enemies[enemyIndex].bullets[2]) {
                    x -= 4;
                    y -= 4;
                }
                if(this == game.enemies[enemyIndex].bullets[3]) {
                    x -= 4;
                    y += 4;
                }
                break;

            case 4:
                // Six slots fan out while falling 6 px a step: slots 0 to 2 shift right by 1, 2
                // and 3 px, and slots 3 to 5 shift left by the same amounts.
                y += 6;
                if (this == game.enemies[enemyIndex].bullets[0])
                    x++;
                if(this == game.enemies[enemyIndex].bullets[1])
                    x += 2;
                if(this == game.enemies[enemyIndex].bullets[2])
                    x += 3;
                if(this == game.enemies[enemyIndex].bullets[3])
                    x--;
                if(this == game.enemies[enemyIndex].bullets[4])
                    x -= 2;
                if(this == game.enemies[enemyIndex].bullets[5])
                    x -= 3;
                break;

            case 0:
            case 2:
                y += 5;
                break;
                
            case 5:
            	x += 3;
            	y += 5;
            	break;

            case 6:
            	x -= 3;
            	y += 5;
            	break;

	        }
	
	        // Enemy shots die on leaving the screen, whose lower edge is raised by hudHeight.
	        if(y > game.screenHeight - game.hudHeight || y < 0)
	            alive = false;
	        // x equal to screenWidth still counts as on screen; only x beyond it or below 0
	        // removes the shot.
	        if(x > game.screenWidth || x < 0)
	            alive = false;
		}
		else {
		    switch(kind) {
	        case 0:
            	y -= 5;
            	if(y < 0)
            		alive = false;
                break;

	        // Kind 1 neither moves nor is removed here.
	        case 1:
	            break;

	        case 2:
            	y -= 5;
            	if(y < 0)
            		alive = false;
	            break;

	        // Kind 3 is spent in the step it is first advanced. Each live enemy not in state 2 is
	        // hit: types 0, 5 and 6 score 100 and types 1 to 3 score 500, then enter state 1,
	        // which Enemy.paint animates as an explosion.
	        case 3:
	            alive = false;
	            for(int i = 0; i < game.enemyCount; i++) {
	            	if(game.enemies[i] != null)
	            		if(game.enemies[i].alive)
	            			if(game.enemies[i].type != 4)
	            				if(game.enemies[i].state != 2) {
	            	                switch(game.enemies[i].type) {
		        	                case 0:
		        	                case 5:
		        	                case 6:
		        	                    game.score += 100;
		        	                    break;
		
		        	                case 1:
		        	                    game.score += 500;
		        	                    break;
		
		        	                case 2:
		        	                case 3:
		        	                    game.score += 500;
		        	                    break;	
	            	                }
	        	                	game.enemies[i].state = 1;
	            				}
	            	if(game.enemies[i] != null) {
	            		if(game.enemies[i].alive) {
	        	            // A boss (type 4) loses 10 health, floored at 0. Health 15 becomes 5
	        	            // with state 3, a one-paint hit flash; health 8 becomes 0 with state
	        	            // 1, starting its explosion.
	        	            if(game.enemies[i].type == 4) {
	        	            	if(game.enemies[i].state != 2) {
	            	                if(game.enemies[i].health >= 10)
	            	                	game.enemies[i].health -= 10;
	            	                else
	            	                	game.enemies[i].health = 0;
	            	                
	            	                if(game.enemies[i].health != 0)
	            	                	game.enemies[i].state = 3;
	            	                else {
	            	                	game.enemies[i].state = 1;
	            	                	System.out.println("In Animation...");
	            	                }
	        	            	}
	        	            }
	            		}
	            	}
                }
	            break;
			}
		}
	}
	
	public int x;
	public int y;
	public int homeLeft;
	public int homeExact;
	public int homeRight;
	/**
	 * Values 0 to 4 match the five images loaded in the constructor and the cases of paint.
	 */
	public short kind;
	/**
	 * Enemy creates its shots with owner 1, which selects the pattern branch of advance.
	 */
	public short owner;
	public static Image bulletImage;
	public static Image bigBulletImage;
	public static Image missileImage;
	public static Image cannonImage;
	public static Image bombImage;
	/**
	 * Once false, paint draws nothing and Enemy may replace the bullet in its slot.
	 */
	public boolean alive;
	public GameScreen game;
	/**
	 * Only kind 3 uses this; it stays 0 or 1.
	 */
	public int animFrame;

}
