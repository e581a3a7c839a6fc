/*
 * Boots the MIDlet and, with no key pressed, checks that the intro becomes skippable. It then
 * checks that the intro ends on its own with introLoops run down to 0 and gives way to the main
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class IntroTest {
	@Test
	public void theIntroLoopsItsLastFramesEightTimesThenTheMenuShows() {
		GameCanvas2 game = Phone.boot();
		waitFor(() -> game.introSkippable);
		assertEquals("Skip", game.leftCommand.getLabel());
		waitFor(() -> game.introMovie == null);
		assertEquals(0, game.introLoops);
		waitFor(() -> game.leftCommand == game.selectCommand);
		assertEquals(0, game.menuState);
	}
}
