/*
 * Holds the ship's position, energy and two arrays of shots, moves it by the held direction each
 * update, and draws the sprite matching the current tilt. When bossDefeated is set, update instead
 * flies the ship off the top. It then moves GameScreen to the next level with energy, lives and
 * power bar recomputed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {
	public Player2(GameScreen game) {
		x = y = lifeEnergy = 0;
		energy = 48;
		
		this.game = game;
		// Both arrays are sized from playerShotCount, which update and draw also use as their loop
		// bound, so that count must not grow after construction.
		bullets = new Bullet[game.playerShotCount];
		sideBullets = new Bullet[game.playerShotCount];
		
		if(sprites[0] == null)
			sprites[0] = game.loadImage("/player.png");
		
		if(sprites[1] == null)
			sprites[1] = game.loadImage("/playerleft.png");
		
		if(sprites[2] == null)
			sprites[2] = game.loadImage("/playerright.png");
		
		height = sprites[0].getHeight();
		// Starts 18 px left of the screen centre, with its bottom edge resting on top of the HUD.
		x = game.screenWidth / 2 - 18;
		y = game.screenHeight - height - game.hudHeight;
	
	}

	public final void update() {
		for(int i = 0; i < game.playerShotCount; i++) {
			if(bullets[i] != null) {
				// The 99 arguments are placeholders; Bullet.advance reads them only for owner 1
				// shots.
				if(bullets[i].alive)
					bullets[i].advance(99, 99);
			}
			if (sideBullets[i] != null && sideBullets[i].alive)
	            sideBullets[i].advance(99, 99);
			
		}
		
		if(game.bossDefeated) {
			// The ship climbs 3 px per update until y is at or above -height, fully off the top;
			// only then does the level change run, once.
			if (y > -height) {
	            y -= 3;
	        }
			else
			{
				game.subState = 0;
	            game.level++;
	            game.loadStateImages();
	            game.bossDefeated = false;
	            energy += 4;
	            if(energy > 48)
	            	energy = 48;
	            // energy rises by 4, capped at 48. Energy 24 gives lives 1, lifeEnergy 8 and
	            // powerBarGap 32; energy 48 gives 2, 16 and 0.
	            game.lives = (energy - 1) / 16;
	            lifeEnergy = energy - game.lives * 16;
	            game.powerBarGap = (16 - lifeEnergy) * 4;
	            game.levelEnding = false;
	        }
		}		
		else {
		    switch(game.heldDirection) {
		    	case 1:
		    		if (x > 0)
		    			x -= 10;
		    		// tilt picks the tilted sprite in draw. Up and down leave it as is, and
		    		// other keys reset it to level.
		    		game.tilt = 1;
		    		return;
		
		        case 2:
		        	// Uses the right-tilt sprite's width, since that sprite is the one drawn while
		        	// moving right.
		        	if (x + sprites[2].getWidth() < game.screenWidth)
		        		x += 10;
		            game.tilt = 2;
		            return;
		
		        case 3:
		        	if(y > 0) {
		        		y -= 10;
		        		return;
		        	}
		        	break;
		
		        case 4:
		        	if ((y + game.hudHeight + height) < game.screenHeight) {
		        		y += 10;
		        		return;
		        	}
		            break;
		
		        	default:
		            game.tilt = 0;
		            break;
	        }
		}
	}

	  public final void draw(final Graphics g) {
	    if (game.tilt == 1) {
	    	g.drawImage(sprites[1], x, y, 0);
	    } else if (game.tilt == 2) {
	    	g.drawImage(sprites[2], x, y, 0);
	    } else {
	    	g.drawImage(sprites[0], x, y, 0);
	    }

	    // Shots are drawn after the sprite, so they appear over it.
	    for (int i = 0; i < game.playerShotCount; i++) {
	      if(bullets[i] != null) {
	        if(bullets[i].alive)
	          bullets[i].paint(g);
	      }

	      if(sideBullets[i] != null) {
	        if(sideBullets[i].alive) {
	          sideBullets[i].paint(g);
	        }
	      }
	    }
	  }
	
	public int x, y, energy, lifeEnergy;
	public int height;
	public Bullet bullets[];
	public Bullet sideBullets[];
	public GameScreen game;
	/**
	 * Static and filled once, so every instance shares them: index 0 is drawn level, 1 for tilt 1
	 * and 2 for tilt 2.
	 */
	public static Image sprites[];
	
	static {
		sprites = new Image[3];
	}
	  
}
