/*
 * Runs the game loop on its own thread, drawing stacked GameCanvas2 screens and feeding timed
 * updates and queued input to the topmost one. Screens sit in a Vector in add order: paint draws
 * all of them bottom to top, while updates and new events go only to the last one. Key presses and
 * commands become Object[] events {screen, type, data} in a synchronized queue that screens poll
 * through takePendingEvent. hideCanvas ends the loop by setting exiting, and any Throwable in the
 * loop is shown in an alert whose OK exits the MIDlet.
 */
package unnamed;

import com.zaltavel.corchestra.j2me.EleFuns;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	private Thread loopThread = new Thread(this);
	public boolean exiting;
	public EleFuns midlet;
	public Alert errorAlert;
	public Command okCommand;
	public int width = getWidth();
	public int height = getHeight();
	public Vector screens;
	public Vector eventQueue;
	public boolean painted;
	public boolean skipWait;

	public GameCanvas(EleFuns midlet) {
		this.midlet = midlet;
		initialize();
	}

	private void initialize() {
		// Registers this canvas in GameCanvas2's static field, through which
		// MediaManager.readResource reaches the MIDlet.
		GameCanvas2.game = this;
		okCommand = new Command("OK", Command.OK, 1);
		screens = new Vector();
		eventQueue = new Vector();
		errorAlert = new Alert("Exception");
		// The alert stays until OK is chosen.
		errorAlert.setTimeout(Alert.FOREVER);
		errorAlert.addCommand(okCommand);
		errorAlert.setCommandListener(this);
	}

	public final void show() {
		EleFuns.display.setCurrent(this);

		if (!loopThread.isAlive()) {
			exiting = false;
			loopThread.start();
		}
	}

	public final void addScreen(GameCanvas2 screen) {
		screens.addElement(screen);
	}

	public final void hideCanvas() {
		EleFuns.display.setCurrent(null);
		exiting = true;
	}

	/**
	 * The argument is the elapsed tick time in ms, 20 to 100; with no screens it is dropped.
	 */
	private void updateTopScreen(int elapsed) {
		try {
			((GameCanvas2) screens.lastElement()).update(elapsed);
		} catch (NoSuchElementException ex) {

		}
	}

	public final void paint(Graphics graphics) {
		// height only grows once painted: for example, a stored 160 and a 180-pixel clip give 180.
		if (painted) {
			height = Math.max(height, graphics.getClipHeight());
		}

		painted = true;
		int size = screens.size();

		for (int i = 0; i < size; i++) {
			((GameCanvas2) screens.elementAt(i)).paintCanvas(graphics);
		}
	}

	public final void sizeChanged(int w, int h) {
		width = w;
		height = Math.max(height, h);
	}

	public final void skipNextWait() {
		skipWait = true;
	}

	public final void run() {
		try {
			long lastTime = System.currentTimeMillis();
			long now = lastTime;
			repaint();
			setFullScreenMode(true);

			while (!exiting) {
				now = System.currentTimeMillis();
				// skipWait reports exactly the 20 ms minimum for one tick, whatever the real gap
				// was, and skips the wait loop.
				int delay = skipWait ? 20 : (int) (now - lastTime);
				skipWait = false;

				// Wait until at least 20 ms have passed since the previous tick
				for (; delay < 20; delay = (int) (now - lastTime)) {
					Thread.yield();
					now = System.currentTimeMillis();
				}

				// Caps the step, so a 450 ms stall is reported as 100.
				if (delay > 100) {
					delay = 100;
				}

				updateTopScreen(delay);
				lastTime = now;
				repaint();
				// serviceRepaints waits for the pending paint, so each tick's frame is drawn
				// before the next update.
				serviceRepaints();
				Thread.yield();
			}
		} catch (Throwable t) {
			errorAlert.setString(t.toString());
			EleFuns.display.setCurrent(errorAlert, this);
			// Reset so the thread stays parked until hideCanvas, reached through the alert's OK
			// and midlet.exit, sets exiting.
			exiting = false;

			while (!exiting) {
				Thread.yield();
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == errorAlert) {
			midlet.exit();
		} else {
			queueEvent(0, command);
		}
	}

	/**
	 * Only the newest queued event is checked: it is removed and returned if it belongs to the
	 * given screen, otherwise null is returned and the event stays queued.
	 */
	public final synchronized Object[] takePendingEvent(GameCanvas2 screen) {
		Object[] event = null;

		try {
			event = (Object[]) eventQueue.lastElement();

			if (event[0] != screen) {
				event = null;
			} else {
				eventQueue.removeElementAt(eventQueue.size() - 1);
			}
		} catch (NoSuchElementException ex) {

		}

		return event;
	}

	private synchronized void queueEvent(int type, Object data) {
		try {
			// The event is tagged with whatever screen is on top when it is queued; with no
			// screens it is dropped.
			eventQueue.addElement(new Object[] { screens.lastElement(), new Integer(type), data });
		} catch (NoSuchElementException ex) {

		}
	}

	public final void keyPressed(int keyCode) {
		queueEvent(1, new Integer(keyCode));
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * loadAllMidi returns at once if the MIDI bytes are already loaded; a type 4 event goes to the
	 * top screen.
	 */
	public final void pauseGame() {
		MediaManager.stopMidi();
		MediaManager.loadAllMidi();
		queueEvent(4, null);
		int size = screens.size();

		for (int i = 0; i < size; i++) {
			((GameCanvas2) screens.elementAt(i)).pauseMovie();
		}
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		pauseGame();
	}
}
