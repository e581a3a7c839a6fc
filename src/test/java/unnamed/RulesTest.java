/*
 * Checks rules of GameCanvas2 directly on the shared running game. It calls the private static
 * wrapText by reflection to test where text breaks and the size it reports. It also tests the menu
 * cursor's limits, scrolling with an enlarged button image, and how takePendingEvent picks an
 * event from the queue.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.action;

import com.zaltavel.corchestra.j2me.EleFuns;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {
	private final GameCanvas2 game = Phone.menu();

	@Test
	public void panelTextBreaksAtSpacesAfterSoftBreaksAtNewlinesAndWhereItOverflows() throws Exception {
		Font font = game.font;
		short[] size = new short[2];
		// The width "aaaa b" leaves no room for the second word, so the line breaks at the space.
		// size gets the widest line's width and the height of all lines.
		assertArrayEquals(new String[] { "aaaa", "bbbb" }, wrap("aaaa bbbb", width("aaaa b"), size));
		assertEquals(font.stringWidth("aaaa"), size[0]);
		assertEquals(2 * font.getHeight(), size[1]);
		assertArrayEquals(new String[] { "aaaa-", "bbbb" }, wrap("aaaa-bbbb", width("aaaa-b"), size));
		assertArrayEquals(new String[] { "ab", "cd" }, wrap("ab\ncd", 1000, size));
		// A run with no space is cut wherever it overflows: 8 characters at a 3-character width
		// give 3, 3 and 2.
		assertArrayEquals(new String[] { "aaa", "aaa", "aa" }, wrap("aaaaaaaa", width("aaa"), size));
		assertEquals(3 * font.getHeight(), size[1]);
	}

	@Test
	public void theCursorStopsAtTheEndsBackAtTheRootDoesNothingAndAnOverflowingListScrolls() {
		action(UP);
		assertEquals(0, game.menuCursor);
		for (int i = 0; i < 5; i++) {
			action(DOWN);
		}
		// Five steps down stop at the last of the five items, at table index 8.
		assertEquals(8, game.menuCursor);
		EleFuns.canvas.commandAction(game.backCommand, EleFuns.canvas);
		Phone.settle();
		assertEquals(0, game.menuState);
		assertEquals(8, game.menuCursor);

		Phone.menu();
		Image button = MediaManager.images[0];
		// With 60 px buttons two of the five items fit
		MediaManager.images[0] = Image.createImage(64, 60);
		try {
			action(DOWN);
			assertEquals(0, game.scrollOffset);
			action(DOWN);
			assertEquals(1, game.scrollOffset);
			action(UP);
			action(UP);
			assertEquals(0, game.scrollOffset);
		} finally {
			MediaManager.images[0] = button;
		}
	}

	@Test
	public void onlyTheNewestEventIsTakenAndOnlyByItsScreen() {
		GameCanvas canvas = EleFuns.canvas;
		// Holding the screen holds the tick loop
		synchronized (game) {
			canvas.keyPressed(1);
			canvas.keyPressed(3);
			assertNull(canvas.takePendingEvent(null));
			// Only the newest key, 3, is handed out, and only to its own screen; a null screen
			// gets nothing.
			assertEquals(new Integer(3), canvas.takePendingEvent(game)[2]);
			assertEquals(1, canvas.eventQueue.size());
			// The older event is still queued, so it is cleared before the lock is released and
			// the loop can run.
			canvas.eventQueue.removeAllElements();
		}
	}

	private int width(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += game.font.charWidth(text.charAt(i));
		}
		return width;
	}

	private String[] wrap(String text, int width, short[] size) throws Exception {
		Method wrap = GameCanvas2.class.getDeclaredMethod("wrapText", String.class, Font.class, short[].class, int.class);
		wrap.setAccessible(true);
		return (String[]) wrap.invoke(null, text, game.font, size, width);
	}
}
