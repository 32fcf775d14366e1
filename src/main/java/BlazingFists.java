/*
 * Starts the game: the constructor builds the Game canvas, startApp shows it and starts the game,
 * and destroyApp stops any sound playing through SoundManager.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BlazingFists extends MIDlet {

	private Game gameCanvas;
	private Display display;

	static {
		System.gc();
	}

	public BlazingFists() {
		display = Display.getDisplay( this );
		gameCanvas = new Game( this );
	}

	public void startApp() {
		display.setCurrent( gameCanvas  );
		gameCanvas.startGame();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional ) {

		SoundManager.stopCurrent();
	}
	
}
