package unnamed;

import static org.junit.Assert.assertTrue;

import com.zaltavel.corchestra.j2me.EleFuns;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless inside the test's JVM, with the suite's own
 * attributes, and drives it as a user does.
 */
final class Phone {
	static GameCanvas2 game;

	static GameCanvas2 boot() {
		Headless.main(new String[] { "--appclassloader", "system", EleFuns.class.getName(), "--propertiesjad",
				"src/main/resources/META-INF/MANIFEST.MF" });
		return game = (GameCanvas2) EleFuns.canvas.screens.elementAt(0);
	}

	/** Started, past the intro, at the main menu with the cursor on its first item. */
	static GameCanvas2 menu() {
		if (game == null) {
			boot();
			waitFor(() -> game.introSkippable);
			press(-6);
		}
		waitFor(() -> !game.panelVisible && game.playerMovie == null);
		while (game.menuState != 0) {
			press(-7);
		}
		while (game.menuCursor != 0) {
			action(Canvas.UP);
		}
		return game;
	}

	/** Presses a key and returns once the tick that handled it is over. */
	static void press(int keyCode) {
		EleFuns.canvas.keyPressed(keyCode);
		settle();
	}

	static void action(int gameAction) {
		press(EleFuns.canvas.getKeyCode(gameAction));
	}

	static void settle() {
		waitFor(() -> EleFuns.canvas.eventQueue.isEmpty());
		synchronized (game) {
			// update holds this lock while it handles an event
		}
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	static byte[] settingsRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("cosav", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}
}
