/*
 * Boots the MIDlet and follows a user from the intro to the main menu. The test checks that
 * resources are loaded once the canvas shows, and that Skip and fire are ignored before the first
 * loop ends. It then checks that fire skips the intro later, and that the root menu's items and
 * title match the English strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.waitFor;

import com.zaltavel.corchestra.j2me.EleFuns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void theIntroPlaysUntilSkippedThenTheMainMenuShows() {
		GameCanvas2 game = Phone.boot();
		waitFor(() -> EleFuns.display.getCurrent() == EleFuns.canvas);
		// Images, MIDI data and the clips are in place by the time the canvas is current.
		assertNotNull(MediaManager.images[12]);
		assertNotNull(MediaManager.midiData[8]);
		assertNotNull(game.femaleMovie);

		waitFor(() -> game.introMovie.currentFrame > 1);
		// Before the first loop neither Skip nor fire ends the intro
		synchronized (game) {
			assertFalse(game.introSkippable);
			EleFuns.canvas.keyPressed(-6);
		}
		Phone.settle();
		assertNotNull(game.introMovie);
		// The intro sound has started
		waitFor(() -> MediaManager.player != null);

		// introLoops counts down, so any value under 7 means at least one loop has finished and
		// Skip is offered.
		waitFor(() -> game.introLoops < 7);
		assertEquals("Skip", game.leftCommand.getLabel());
		Phone.action(Canvas.FIRE);
		assertNull(game.introMovie);

		waitFor(() -> game.leftCommand == game.selectCommand);
		List<String> items = new ArrayList<String>();
		// Items belong to the root menu when the state half of a table pair equals menuState, and
		// their labels come from the string half.
		for (int i = 0; i < game.menuTable.length; i += 2) {
			if (game.menuTable[i + 1] == game.menuState) {
				items.add(game.strings[game.menuTable[i]]);
			}
		}
		assertEquals(Arrays.asList("Play", "Settings", "Help", "About", "Exit"), items);
		assertEquals("Main menu", game.strings[game.menuState]);
	}
}
