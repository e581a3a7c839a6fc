package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import com.zaltavel.corchestra.j2me.EleFuns;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ErrorReportTest {
	@Test
	public void anExceptionInTheTickLoopIsShownAndOkExits() throws Exception {
		GameCanvas2 game = Phone.menu();
		GameCanvas canvas = EleFuns.canvas;
		// A command event that carries no Command fails its cast in update
		canvas.eventQueue.addElement(new Object[] { game, new Integer(0), "no command" });
		waitFor(() -> EleFuns.display.getCurrent() == canvas.errorAlert);
		assertTrue(canvas.errorAlert.getString().startsWith("java.lang.ClassCastException"));
		// A user's OK comes well after the loop has begun waiting for it
		Thread.sleep(200);
		canvas.commandAction(canvas.okCommand, canvas.errorAlert);
		waitFor(() -> MIDletBridge.getMIDletContext(game.midlet) == null);
		assertTrue(canvas.exiting);
	}
}
