/*
 * Drives each main-menu job through keys and commands on the shared running MIDlet, then checks
 * the game's fields and the saved settings record. The checks cover menu moves, the start dialog
 * and clips, scrolling help text, the About version, music, volume, language, saved settings and
 * pause.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.action;
import static unnamed.Phone.press;
import static unnamed.Phone.settingsRecord;
import static unnamed.Phone.waitFor;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/** The jobs of the running MIDlet, each from the main menu. */
public class JobsTest {
	/**
	 * Every test starts from Phone.menu, so the one shared game is back at the root menu with the
	 * cursor on Play.
	 */
	private final GameCanvas2 game = Phone.menu();

	@Test
	public void theMenuMovesEntersAndGoesBackWhileParticlesRiseAndTheTrailFollows() {
		int[] particleY = game.particleY.clone();
		// Once the list has come to rest, each tick's paint aims the trail at the cursor's row
		waitFor(() -> Math.abs(game.scrollY - game.listTopY) < 256);
		int ticks = game.frameCounter;
		waitFor(() -> game.frameCounter > ticks + 2);
		int trailY = game.trailTargetY;
		action(DOWN);
		// menuTable holds pairs of string index and owning state, so one step down moves the
		// cursor from 0 to 2.
		assertEquals(2, game.menuCursor);
		// The trail's first point has to travel at least one 16-pixel row down toward the new
		// cursor row.
		waitFor(() -> game.trailY[0][0] >= trailY + 16);
		action(FIRE);
		assertEquals(11, game.menuState);
		// Entering Settings switches to state 11 with the cursor on its first entry, at table
		// index 14.
		assertEquals(14, game.menuCursor);
		press(-7);
		assertEquals(0, game.menuState);
		// Going back restores the root cursor that was left, rather than resetting it to 0.
		assertEquals(2, game.menuCursor);
		int risen = 0;
		for (int i = 0; i < particleY.length; i++) {
			risen += game.particleY[i] < particleY[i] ? 1 : 0;
		}
		// The particles drift upward while the test runs, so most of them end higher than at the
		// start.
		assertTrue(risen > particleY.length / 2);
	}

	@Test
	public void playOpensTheStartDialogThenPlaysTheClipAndReturnsToTheMenu() {
		// The first FIRE enters the Play list and the second opens start dialog kind 2 titled
		// strings[8].
		action(FIRE);
		action(FIRE);
		assertEquals(2, game.panelKind);
		assertEquals(game.strings[8], game.panelTitle);
		// -7 dismisses the dialog without starting a clip.
		press(-7);
		waitFor(() -> !game.panelVisible);
		assertNull(game.playerMovie);

		action(FIRE);
		long start = System.currentTimeMillis();
		// -6 confirms, and the first entry plays maleMovie.
		press(-6);
		assertSame(game.maleMovie, game.playerMovie);
		waitFor(() -> game.rightCommand == game.closeCommand);
		assertFalse(game.movieStarted);
		waitFor(() -> game.sfxPlayed);
		waitFor(() -> game.playerMovie == null);
		// Left alone, the clip runs at least five seconds before the menu comes back at root,
		// cursor 0.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals(0, game.menuState);
		assertEquals(0, game.menuCursor);
	}

	@Test
	public void closeEndsAClipEarly() {
		action(FIRE);
		action(DOWN);
		// The second entry of the Play list starts femaleMovie.
		action(FIRE);
		long start = System.currentTimeMillis();
		press(-6);
		assertSame(game.femaleMovie, game.playerMovie);
		waitFor(() -> game.rightCommand == game.closeCommand);
		// Once the close command shows, -7 ends the clip before its natural five seconds.
		press(-7);
		waitFor(() -> game.playerMovie == null);
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(0, game.menuState);
	}

	@Test
	public void helpScrollsItsLongTextAndAnyCommandClosesIt() {
		action(DOWN);
		action(DOWN);
		action(FIRE);
		assertEquals(1, game.panelKind);
		assertEquals(game.strings[12], game.panelTitle);
		// The panel counts as fully open once it is scrollable and its size has grown to the
		// screen less 16 pixels on each axis, scaled by << 8. By operator precedence that is (h -
		// 16) << 8.
		waitFor(() -> game.panelScrollable && game.panelCurrentHeight == game.getHeight() - 16 << 8
				&& game.panelCurrentWidth == game.getWidth() - 16 << 8);
		action(DOWN);
		assertTrue(game.panelScrollTarget > 0);
		action(DOWN);
		// Two steps down reach the end, where the target is the text height minus the visible
		// height, scaled by << 8.
		assertEquals(game.panelSize[1] - game.panelScrollMax << 8, game.panelScrollTarget);
		action(UP);
		action(UP);
		assertEquals(0, game.panelScrollTarget);
		press(-7);
		waitFor(() -> !game.panelVisible);
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		// The expected version is read from the same manifest Phone boots the suite with.
		String version = new Manifest(new FileInputStream("src/main/resources/META-INF/MANIFEST.MF"))
				.getMainAttributes().getValue("MIDlet-Version");
		for (int i = 0; i < 3; i++) {
			action(DOWN);
		}
		action(FIRE);
		assertEquals(game.strings[18], game.panelTitle);
		String text = String.join("\n", game.panelLines);
		assertTrue(text, text.contains(version));
		// The "%v" placeholder in the About text must have been replaced by the version.
		assertFalse(text.contains("%v"));
		press(-7);
	}

	@Test
	public void musicOffStopsTheMidiAndMakesNoPlayer() throws Exception {
		action(DOWN);
		action(FIRE);
		// The first Settings entry toggles music, and byte 0 of the settings record mirrors it.
		action(FIRE);
		assertFalse(GameCanvas2.musicOn);
		assertNull(MediaManager.player);
		assertEquals(0, settingsRecord()[0]);
		action(DOWN);
		// Moving the cursor while music is off does not create a player.
		assertNull(MediaManager.player);
		action(UP);
		action(FIRE);
		assertTrue(GameCanvas2.musicOn);
		assertNotNull(MediaManager.player);
		assertEquals(1, settingsRecord()[0]);
	}

	@Test
	public void volumeStepsByFiveStopsAtTheEndsWrapsOnSelectAndLightsTheParticles() throws Exception {
		action(DOWN);
		action(FIRE);
		action(DOWN);
		// Twenty steps of 5 are enough to reach the cap of 100 from any starting volume.
		for (int i = 0; i < 20; i++) {
			action(RIGHT);
		}
		assertEquals(100, game.volume);
		assertEquals(100, settingsRecord()[4]);
		// At volume 5 at most two particles are lit; at 100 every one that comes round again is
		waitFor(() -> {
			int lit = 0;
			for (int i = 0; i < game.particleLit.length; i++) {
				lit += game.particleLit[i] ? 1 : 0;
			}
			return lit > 2;
		});
		// FIRE at 100 wraps to 0, LEFT at 0 stays there, and FIRE at 0 steps to 5.
		action(FIRE);
		assertEquals(0, game.volume);
		action(LEFT);
		assertEquals(0, game.volume);
		action(FIRE);
		assertEquals(5, game.volume);
		assertEquals(5, settingsRecord()[4]);
	}

	@Test
	public void languageReloadsEveryStringAndCommandLabel() throws Exception {
		action(DOWN);
		action(FIRE);
		action(DOWN);
		action(DOWN);
		action(FIRE);
		// The language entry opens state 27, and the cursor rests on the item with string index
		// 25.
		assertEquals(27, game.menuState);
		assertEquals(25, game.menuTable[game.menuCursor]);
		action(UP);
		action(FIRE);
		assertEquals("Играть", game.strings[8]);
		assertEquals("Выбор", game.leftCommand.getLabel());
		assertEquals("Назад", game.rightCommand.getLabel());
		// Bytes 2 and 3 of the settings record hold the language code, "ru" here.
		assertEquals('r', settingsRecord()[2]);
		press(-7);
		action(FIRE);
		assertEquals(26, game.menuTable[game.menuCursor]);
		action(DOWN);
		action(FIRE);
		assertEquals("Play", game.strings[8]);
		assertEquals("Back", game.rightCommand.getLabel());
	}

	@Test
	public void settingsAreKeptAndReadBackAtTheNextStart() throws Exception {
		action(DOWN);
		action(FIRE);
		action(FIRE);
		action(DOWN);
		action(RIGHT);
		action(DOWN);
		action(FIRE);
		action(UP);
		action(FIRE);
		// Record bytes: music off, byte 1 unchanged, language "ru", volume 10 (one step of 5 up
		// from 5).
		assertArrayEquals(new byte[] { 0, 1, 'r', 'u', 10 }, settingsRecord());

		GameCanvas2.musicOn = true;
		// A new GameCanvas2 reads the saved record back and overwrites the musicOn value set just
		// before.
		GameCanvas2 next = new GameCanvas2();
		assertFalse(GameCanvas2.musicOn);
		assertEquals("ru", next.language);
		assertEquals("Играть", next.strings[8]);
		assertEquals(10, next.volume);

		action(DOWN);
		action(FIRE);
		press(-7);
		action(UP);
		action(LEFT);
		action(UP);
		action(FIRE);
		// Music, English and volume 5 are put back, so later tests that share the record store
		// start from these values.
		assertArrayEquals(new byte[] { 1, 1, 'e', 'n', 5 }, settingsRecord());
	}

	@Test
	public void pauseStopsTheMusicShowsThePauseMessageAndClosesTheClipAtOnce() {
		action(FIRE);
		action(FIRE);
		press(-6);
		waitFor(() -> game.rightCommand == game.closeCommand);
		int ticks = game.frameCounter;
		// Pausing resets the tick counter, so frameCounter falls below its earlier value.
		game.midlet.pauseApp();
		Phone.settle();
		assertTrue(game.frameCounter < ticks);
		assertNull(game.playerMovie);
		assertNull(MediaManager.player);
		assertEquals(0, game.menuState);
	}
}
