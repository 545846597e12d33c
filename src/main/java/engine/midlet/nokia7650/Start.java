/*
 * MIDlet entry point: the constructor builds one GameScreen and hands it this MIDlet, and each
 * lifecycle callback forwards to that screen's start, pause or destroy method.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class Start extends MIDlet {

	public GameScreen game;
	public Display display;

	public Start() {
		display = Display.getDisplay(this);
		game = new GameScreen();
		game.midlet = this;
	}

	public void startApp() {
		game.startGame(display);
	}

	public void pauseApp() {
		game.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		game.destroyGame();
	}

}
