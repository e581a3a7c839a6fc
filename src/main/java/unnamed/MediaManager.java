/*
 * Holds the game's images and raw MIDI bytes in static arrays, along with one shared MIDI Player.
 * loadAllMidi loads only once, and prepareMidi and playMidi call it first. prepareMidi creates and
 * prefetches a player in advance and sets preloaded, so the next playMidi starts that player
 * instead of building one; stopMidi closes it. Resources are read through the MIDlet class,
 * reached via GameCanvas2.game, so the canvas must exist before loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MediaManager {
	public static Image[] images;
	public static byte[][] midiData;
	public static Player player;
	public static boolean preloaded;

	public static void loadAllMidi() {
		if (midiData != null) {
			return;
		} else {
			midiData = new byte[Resources.soundPaths.length][];
		}

		for (int index = 0; index < midiData.length; index++) {
			String path = Resources.soundPaths[index];

			try {
				// A failed read leaves that slot null while the other sounds still load.
				midiData[index] = readResource(path);
			} catch (Exception ex) {

			}
		}
	}

	public static void loadImages() {
		// Any failing image aborts the rest, including the MIDI load, and leaves later slots null.
		try {
			images = new Image[Resources.imagePaths.length];

			for (int index = 0; index < images.length; index++) {
				String path = Resources.imagePaths[index];
				images[index] = Image.createImage(path);
			}

			loadAllMidi();
		} catch (Exception ex) {

		}
	}

	public static byte[] readResource(String path) throws IOException {
		InputStream resourceStream = GameCanvas2.game.midlet.getClass().getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			for (int value = resourceStream.read(); value >= 0; value = resourceStream.read()) {
				out.write(value);
			}
		} finally {
			resourceStream.close();
		}

		return out.toByteArray();
	}

	public static synchronized void prepareMidi(int index) {
		// With music off, nothing is loaded or played.
		if (!GameCanvas2.musicOn) {
			return;
		}

		loadAllMidi();

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
			preloaded = true;
		} catch (Exception ex) {

		}

		try {
			player.prefetch();
		} catch (Exception ex) {

		}
	}

	public static synchronized void playMidi(int index) {
		if (!GameCanvas2.musicOn) {
			return;
		}

		loadAllMidi();

		if (!preloaded) {
			if (player != null) {
				player.close();
				player = null;
			}

			try {
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
			} catch (Exception ex) {

			}

			try {
				player.prefetch();
			} catch (Exception ex) {

			}
		}

		try {
			player.start();
		} catch (Exception ex) {

		}

		// Cleared after each play, so a later playMidi builds a fresh player unless prepareMidi
		// runs again.
		preloaded = false;
	}

	public static synchronized void stopMidi() {
		if (player != null) {
			player.close();
		}

		player = null;
		System.gc();
		Thread.yield();
	}
}
