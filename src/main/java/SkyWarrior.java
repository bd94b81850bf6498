/*
 * Application entry point: builds the GameScreen once at construction and makes it the current
 * displayable whenever the application starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SkyWarrior extends MIDlet {
	
    public Display display;
	public GameScreen screen=null;
	
    public SkyWarrior() {
        display = Display.getDisplay(this);
        screen = new GameScreen(this);
    }

    public void startApp() {
        display.setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

	/**
	 * Lets game code end the application.
	 */
	public void exitMIDlet() {
		destroyApp(true);
		notifyDestroyed();
	}
    
}
