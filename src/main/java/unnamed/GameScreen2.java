/*
 * Abstract game canvas on top of ConvKeyCanvas: remapped key and touch codes arrive in keyPress_m
 * and keyReleas_m, which keep held-key booleans for subclasses to read. startGame shows the canvas
 * and starts a thread running run(), which paces each loop to about 15 frames per second, calls
 * updateFrame once screenReady is set, and repaints synchronously so that paint calls renderFrame.
 * Subclasses supply initGame, stopGame, updateFrame and renderFrame, and quit needs midlet to be
 * set first.
 */
package unnamed;

import com.belritro.j2me.ConvKeyCanvas;

import engine.midlet.nokia7650.Start;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 extends ConvKeyCanvas implements
		Runnable {
	public Start midlet;

	// Threading
	private Thread gameThread;

	// Generic states
	public int initStep;
	public boolean screenReady;
	public boolean initialized;

	// Key states
	public boolean softKeyPressed;
	public boolean clearKeyHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean upHeld;
	public boolean downHeld;
	public boolean softKeyHeld;
	public boolean starKeyHeld;
	public boolean anyKeyPressed;

	// Random generator
	private int randomSeed;

	private Display display;
	private long previousTime;
	private long currentTime;

	public GameScreen2() {
		super(false);
		setFullScreenMode(true);
		initStep = 0;
		randomSeed = 12345;
		leftHeld = rightHeld = upHeld = downHeld = softKeyHeld=starKeyHeld = false;
		initialized = false;
		
		// The fixed seed above is replaced here; the cast keeps only the low 32 bits of the clock.
		randomSeed = (int) System.currentTimeMillis();

		// initGame runs inside this constructor, before any subclass field initializers have run.
		initGame();
	}

	public final void startGame(Display display) {
		// A second call finds display already set and does nothing, so no second thread is
		// started.
		if (this.display == null) {
			this.display = display;
			this.display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void pauseGame() {
		stopGame();
	}

	public final void destroyGame() {
		gameThread = null;
		stopGame();
	}

	public void keyPress_m(int k) {
		anyKeyPressed = true;
		// Codes -6 and -5 set the soft-key flags; with ConvKeyCanvas's mapping, -30 arrives as -6
		// and the centre touch cell sends -5.
		if (k != -6 && k != -5) {
			if (k == -7) {
				clearKeyHeld = true;
			} else {
				// the star key also goes on to the direction checks
				if (k == Canvas.KEY_STAR) {
					starKeyHeld = true;
				}
				// getGameAction throws IllegalArgumentException for codes that are not valid key
				// codes, such as a touch cell mapped to 0, and the catch then skips the direction
				// update.
				try {
					// Only the first match in the order left, right, up, down is set; for example
					// KEY_NUM4, sent by the left-middle touch cell, sets leftHeld.
					if (getGameAction(k) == Canvas.LEFT || k == -3 || k == Canvas.KEY_NUM4) {
						leftHeld = true;
					} else if (getGameAction(k) == Canvas.RIGHT || k == -4 || k == Canvas.KEY_NUM6) {
						rightHeld = true;
					} else if (getGameAction(k) == Canvas.UP || k == -1 || k == Canvas.KEY_NUM2) {
						upHeld = true;
					} else if (getGameAction(k) == Canvas.DOWN || k == -2 || k == Canvas.KEY_NUM8) {
						downHeld = true;
					}

				} catch (IllegalArgumentException e) {
				}
			}
		} else {
			softKeyPressed = true;
			softKeyHeld = true;
		}
	}

	public void keyReleas_m(int k) {
		// Any release clears anyKeyPressed, even while another key is still down.
		anyKeyPressed = false;
		if (k != -6 && k != -5) {
			if (k == -7) {
				clearKeyHeld = false;
			} else {
				// the star key also goes on to the direction checks
				if (k == Canvas.KEY_STAR) {
					starKeyHeld = false;
				}
				try {
					if (getGameAction(k) == Canvas.LEFT || k == -3 || k == Canvas.KEY_NUM4) {
						leftHeld = false;
					} else if (getGameAction(k) == Canvas.RIGHT || k == -4 || k == Canvas.KEY_NUM6) {
						rightHeld = false;
					} else if (getGameAction(k) == Canvas.UP || k == -1 || k == Canvas.KEY_NUM2) {
						upHeld = false;
					} else if (getGameAction(k) == Canvas.DOWN || k == -2 || k == Canvas.KEY_NUM8) {
						downHeld = false;
					}
				} catch (IllegalArgumentException e) {
				}
			}
		} else {
			softKeyPressed = false;
			softKeyHeld = false;
		}
	}

	public void run() {
		try {
			while (true) {
				// With 15, each loop aims for 1000 / 15 = 66 ms.
				limitFrameRate(15);
				if (screenReady) {
					updateFrame();
				}
				repaint();
				// serviceRepaints waits until paint has run, so drawing a frame finishes before
				// the next update starts.
				serviceRepaints();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Running out of memory ends the MIDlet, while other exceptions are printed and end
			// only this loop.
			quit();
		}
	}

	public final void limitFrameRate(int frameRate) {
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - previousTime;
		long targetTime = 1000 / frameRate;

		// A zero or negative gap, from two calls within one clock tick or the clock stepping back,
		// counts as 10 ms, so the loop sleeps 66 - 10 = 56 ms.
		if (elapsedTime <= 0) {
			elapsedTime = 10;
		}
		if (elapsedTime < targetTime) {
			sleepMillis((int) (targetTime - elapsedTime));
			// The clock is read again after sleeping, so the next call measures from wake-up.
			currentTime = System.currentTimeMillis();
		}
	}

	public static void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public void paint(Graphics g) {
		// initStep of -2 comes from reportError, after which nothing more is drawn.
		if (initStep != -2 && screenReady) {
			renderFrame(g);
		}
	}

	public abstract void initGame();

	public abstract void stopGame();

	public abstract void updateFrame();

	public abstract void renderFrame(Graphics g);

	public final void reportError(String message) {
		// screenReady ends true, so updateFrame keeps running each frame while paint skips
		// renderFrame.
		screenReady = false;
		initStep = -2;
		screenReady = true;
	}

	public final Image loadImage(String filePath) {
		Image image = null;
		try {
			// For example "gfx/title" is read as "/gfx/title.png"; on failure the method returns
			// null.
			image = Image.createImage("/" + filePath + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			reportError("load failed: " + filePath);
		}
		return image;
	}

	/**
	 * Returns a value in 0 to range-1 for positive range; the value comes from 15 high bits of the
	 * seed, so range above 32768 never reaches its top values.
	 */
	public final int nextRandom(int range) {
		if (range == 0) {
			return 0;
		}
		// Linear congruential step; int overflow wraps modulo 2^32.
		randomSeed = randomSeed * 12345 + 1103515245;
		return (randomSeed >>> 16 & 32767) % range;
	}

	public final void quit() {
		// Needs midlet set, as Start's constructor does for its screen.
		midlet.notifyDestroyed();
	}

}
