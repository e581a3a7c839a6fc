/*
 * Checks both ways out of the main menu. Pressing -7 at the root opens panel kind 0 titled
 * strings[20], and pressing -7 again closes it with the MIDlet still alive. The fifth menu item
 * opens the same panel, and pressing -6 there ends the MIDlet and sets the canvas's exiting flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;

import com.zaltavel.corchestra.j2me.EleFuns;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksFirstNoStaysAndYesEndsTheMidlet() {
		GameCanvas2 game = Phone.menu();
		press(-7);
		assertTrue(game.panelVisible);
		assertEquals(0, game.panelKind);
		assertEquals(game.strings[20], game.panelTitle);
		press(-7);
		waitFor(() -> !game.panelVisible);
		// A context still present means the refusal left the MIDlet running.
		assertNotNull(MIDletBridge.getMIDletContext(game.midlet));

		// Four steps down move the cursor from Play to Exit, the fifth item in the root menu.
		for (int i = 0; i < 4; i++) {
			Phone.action(Canvas.DOWN);
		}
		Phone.action(Canvas.FIRE);
		assertEquals(0, game.panelKind);
		press(-6);
		// destroyApp ends the tick loop, notifyDestroyed hands the phone back to its launcher
		waitFor(() -> MIDletBridge.getMIDletContext(game.midlet) == null);
		assertTrue(EleFuns.canvas.exiting);
	}
}
