/*
 * Builds small movies by hand in the layout ImageSequence reads and feeds them in seven bytes at a
 * time. Each test then checks the decoded result. The layout is a PNG header block, an IEND footer
 * block, and then one length-prefixed record per frame. The tests check that a frame is rebuilt
 * into a PNG of its own size with a valid IHDR CRC. They also check that a negative length reuses
 * an earlier picture, and that playback holds on its last frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageSequenceTest {
	/**
	 * Colours are plain 0xRRGGBB because pixel masks off the alpha byte.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00;

	@BeforeClass
	public static void phone() {
		// Images need the emulator's device
		Phone.boot();
	}

	@Test
	public void aFrameIsRebuiltIntoAPngOfItsOwnSizeWithTheIhdrCrcMended() throws Exception {
		// The three frames are a 5 by 3 red picture, an empty frame and a reference with length
		// -1.
		ImageSequence movie = load(new int[][] { { 0, 0, 5, 3, RED }, {}, { -1 } });
		assertTrue(movie.isLoaded());
		assertEquals(3, movie.getFrameCount());

		Image frame = movie.renderFrame(0);
		assertEquals(5, frame.getWidth());
		assertEquals(3, frame.getHeight());
		assertEquals(RED, pixel(frame, 4, 2));
		Field field = ImageSequence.class.getDeclaredField("buffer");
		field.setAccessible(true);
		byte[] png = (byte[]) field.get(movie);
		CRC32 crc = new CRC32();
		// In the rebuilt PNG, the 8-byte signature and 4-byte length put the IHDR type at offset
		// 12. The 4 type bytes and 13 data bytes make the 17 bytes the CRC covers, so the stored
		// CRC starts at 29.
		crc.update(png, 12, 17);
		assertEquals((int) crc.getValue(), new DataInputStream(new ByteArrayInputStream(png, 29, 4)).readInt());

		// The empty frame renders at the 1 by 1 size written into the template IHDR.
		assertEquals(1, movie.renderFrame(1).getWidth());
	}

	@Test
	public void aNegativeLengthReusesAnEarlierFrameAndPlaybackHoldsOnTheLast() throws Exception {
		ImageSequence movie = load(new int[][] { { 0, 0, 4, 4, RED }, { 0, 0, 4, 4, GREEN }, { -1 }, {} });
		// After one update over range 1 to 3, the drawn picture is red, the colour of frame 0.
		movie.setRange(1, 3);
		movie.update();
		assertEquals(RED, drawn(movie));
		// Frame 2 is drawn from the picture kept after frame 0: rendering it as data would throw
		waitFor(() -> {
			movie.update();
			return movie.isAtLastFrame();
		});
		// The wait lets the frame time pass, so the next update would move on if playback did not
		// hold at the end.
		Thread.sleep(250);
		movie.update();
		assertEquals(3, movie.currentFrame);
		movie.seekToStart();
		// Seeking goes back to the first frame of the range, 1, not to frame 0.
		assertEquals(1, movie.currentFrame);
		assertFalse(movie.isAtLastFrame());

		// A reference as the last frame, past the range, is still drawn while playback holds on it
		ImageSequence held = load(new int[][] { { 0, 0, 4, 4, RED }, { 0, 0, 4, 4, GREEN }, { -1 } });
		held.setRange(0, 2);
		waitFor(() -> {
			held.update();
			return held.isAtLastFrame();
		});
		Thread.sleep(250);
		held.update();
		held.update();
		// Extra updates leave playback on frame 2, the reference frame.
		assertEquals(2, held.currentFrame);

		ImageSequence still = load(new int[][] { { 0, 0, 4, 4, GREEN } });
		still.update();
		Thread.sleep(250);
		still.update();
		// A one-frame movie does not report being at its last frame, yet it still draws its only
		// picture.
		assertFalse(still.isAtLastFrame());
		assertEquals(GREEN, drawn(still));
	}

	/**
	 * Paints the movie onto a fresh 4 by 4 image and samples its centre pixel.
	 */
	private static int drawn(ImageSequence movie) {
		Image canvas = Image.createImage(4, 4);
		movie.draw(canvas.getGraphics());
		return pixel(canvas, 2, 2);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, so the mask keeps only the colour to compare with RED and GREEN.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A movie in the layout ImageSequence reads: frames of { x, y, width, height, colour } in one
	 * flat colour, { -n } for a reference and {} for an empty frame.
	 */
	private static ImageSequence load(int[][] frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The IHDR describes a 1 by 1 image with 8-bit depth, colour type 2 (RGB), and default
		// compression, filter and interlace.
		byte[] header = join(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' },
				chunk("IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0 }));
		byte[] footer = chunk("IEND", new byte[0]);
		out.writeInt(header.length);
		out.write(header);
		out.writeInt(footer.length);
		out.write(footer);
		for (int[] f : frames) {
			if (f.length < 5) {
				// An empty frame is stored as length 0, and a reference as its negative value with
				// no body.
				out.writeInt(f.length == 0 ? 0 : f[0]);
				continue;
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
			for (int row = 0; row < f[3]; row++) {
				// Each PNG scanline starts with filter byte 0 (none) before its raw RGB bytes.
				deflater.write(0);
				for (int col = 0; col < f[2]; col++) {
					deflater.write(new byte[] { (byte) (f[4] >> 16), (byte) (f[4] >> 8), (byte) f[4] });
				}
			}
			deflater.close();
			byte[] idat = chunk("IDAT", pixels.toByteArray());
			// The record length counts the four 2-byte shorts x, y, width and height, plus the
			// whole IDAT chunk.
			out.writeInt(8 + idat.length);
			for (int i = 0; i < 4; i++) {
				out.writeShort(f[i]);
			}
			out.write(idat);
		}
		ImageSequence movie = new ImageSequence();
		// Handed over a few bytes a read, as a jar's or a network's stream may do
		movie.load(new ByteArrayInputStream(bytes.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping every read at 7 bytes makes the loader cope with short reads, including
				// ones that split an int or a chunk.
				return super.read(b, off, Math.min(len, 7));
			}
		});
		return movie;
	}

	private static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Following PNG, the CRC covers the chunk type and data but not the length field.
		byte[] typed = join(type.getBytes("US-ASCII"), data);
		CRC32 crc = new CRC32();
		crc.update(typed);
		out.writeInt(data.length);
		out.write(typed);
		out.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] ab = new byte[a.length + b.length];
		System.arraycopy(a, 0, ab, 0, a.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		return ab;
	}
}
