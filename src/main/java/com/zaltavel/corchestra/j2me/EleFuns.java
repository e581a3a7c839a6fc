/*
 * MIDlet entry point: the first startApp sets up the shared Display and canvas, loads media, adds
 * a GameCanvas2 and shows the canvas; pause and destroy go to the canvas.
 */
package com.zaltavel.corchestra.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MediaManager;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;

public final class EleFuns extends MIDlet {
	public static Display display;
	public static GameCanvas canvas;
	public GameCanvas2 game;

	public final void startApp() {
		// Guards against setup running again when startApp follows pauseApp.
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);

			MediaManager.loadImages();
			game = new GameCanvas2();
			game.addToCanvas();

			canvas.show();

		}
	}

	public final void pauseApp() {
		canvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		canvas.hideCanvas();
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
