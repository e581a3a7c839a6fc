/*
 * Plays an animation stored as one shared header and footer plus per-frame byte chunks, turning
 * each chunk into an Image by splicing it between header and footer in a reusable buffer. load
 * must run first; it fills frames with byte arrays or Integer back-references and sizes the buffer
 * for the largest chunk. update advances playback by one frame per 100 ms of wall time, composites
 * each frame onto canvasImage at its stored offset and caches snapshots for later frames that
 * refer back to it, while draw blits canvasImage. The CRC state is static and shared by all
 * instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSequence {
	private byte[] header;
	private byte[] footer;
	/**
	 * Sized in load to header plus footer plus the largest chunk, so any frame fits; renderFrame
	 * overwrites it on each call.
	 */
	private byte[] buffer;
	/**
	 * Each entry is either a byte[] chunk or an Integer naming an earlier frame whose composited
	 * picture it reuses.
	 */
	private Vector frames;
	/**
	 * Indexed like frames; holds composited snapshots and is created on the first update pass.
	 */
	private Image[] frameCache;
	private Image blankFrame;
	private Image canvasImage;
	public int currentFrame;
	/**
	 * 0 means playback has not started, and update then sets it to the current time.
	 */
	private long lastFrameTime;
	private int startFrame;
	private int endFrame;
	private static int crc;
	private static final int[] crcTable = new int[256];
	private boolean stopped;

	// Builds the CRC-32 lookup table from the polynomial's tap positions
	static {
		byte[] taps = { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
		int poly = 0;

		for (int t = 0; t < taps.length; t++) {
			// Sets bit 31 - tap for each tap, so tap 0 sets the top bit; this reversed bit order
			// suits the right-shifting loop below.
			poly |= (1 << (31 - taps[t]));
		}

		for (int n = 0; n < 256; n++) {
			int value = n;

			for (int k = 0; k < 8; k++) {
				// The mask clears the sign bit that >> copies in, making this a logical shift.
				int shifted = (value >> 1) & 0x7FFFFFFF;
				value = (value & 1) != 0 ? poly ^ shifted : shifted;
			}

			crcTable[n] = value;
		}
	}

	public ImageSequence() {
		frames = new Vector();
		blankFrame = Image.createImage(1, 1);
	}

	public final boolean isLoaded() {
		return buffer != null;
	}

	public final void load(InputStream stream) throws IOException {
		DataInputStream data = new DataInputStream(stream);

		// Stream layout: an int length and the header bytes, an int length and the footer bytes,
		// then frames as int length plus bytes until the stream ends.
		header = new byte[data.readInt()];
		data.readFully(header);

		footer = new byte[data.readInt()];
		data.readFully(footer);

		int maxSize = 0;

		try {
			while (true) {
				int len = data.readInt();

				// A negative length marks a frame that reuses an earlier frame's image
				if (len < 0) {
					// -len - 1 maps -1 to frame 0 and -3 to frame 2.
					frames.addElement(new Integer(-len - 1));
				} else {
					byte[] frame = new byte[len];

					if (len > 0) {
						data.readFully(frame);
					}

					if (maxSize < len) {
						maxSize = len;
					}

					frames.addElement(frame);
				}
			}
		} catch (EOFException ex) {
			// End of stream is the normal exit, and only here is the buffer allocated, so isLoaded
			// stays false if another read error propagates.
			buffer = new byte[maxSize + header.length + footer.length];
		} finally {
			data.close();
		}
	}

	private static void writeInt(byte[] buf, int offset, int value) {
		buf[offset + 0] = (byte) ((value >> 24) & 0xFF);
		buf[offset + 1] = (byte) ((value >> 16) & 0xFF);
		buf[offset + 2] = (byte) ((value >> 8) & 0xFF);
		buf[offset + 3] = (byte) (value & 0xFF);
	}

	private static int readInt(byte[] buf, int offset) {
		return ((buf[offset + 0] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}

	private static int readShort(byte[] buf, int offset) {
		return ((buf[offset + 0] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
	}

	/**
	 * The first two big-endian shorts of a chunk are its x and y offsets; width and height follow
	 * at 4 and 6, and the image bytes start at 8.
	 */
	private int getOffsetX(int index) {
		byte[] frame = (byte[]) frames.elementAt(index);

		if (frame.length == 0) {
			return -1;
		}

		return readShort(frame, 0);
	}

	private int getOffsetY(int index) {
		byte[] frame = (byte[]) frames.elementAt(index);

		if (frame.length == 0) {
			return -1;
		}

		return readShort(frame, 2);
	}

	// Rebuilds a complete image for the frame: copies the header, patches its size fields and CRC,
	// then appends the frame data and the footer
	public final Image renderFrame(int index) {
		byte[] frame = (byte[]) frames.elementAt(index);

		if (frame.length == 0) {
			return blankFrame;
		}

		int width = readShort(frame, 4);
		int height = readShort(frame, 6);
		// The CRC covers chunkLength + 4 bytes from offset 12 and is written just after them:
		// chunkLength 20 gives a CRC over 12..35 stored at 36.
		int chunkLength = readInt(header, 8);
		System.arraycopy(header, 0, buffer, 0, header.length);
		writeInt(buffer, 16, width);
		writeInt(buffer, 20, height);
		resetCrc();
		updateCrcBytes(buffer, 12, chunkLength + 4);
		writeInt(buffer, 16 + chunkLength, finishCrc());
		int headerLength = header.length;
		// Skips the 8-byte offset and size prefix.
		System.arraycopy(frame, 8, buffer, headerLength, frame.length - 8);
		int outPos = headerLength + (frame.length - 8);
		System.arraycopy(footer, 0, buffer, outPos, footer.length);
		return Image.createImage(buffer, 0, outPos + footer.length);
	}

	/**
	 * endFrame is inclusive: start 3 and length 4 give frames 3 to 6.
	 */
	public final void setRange(int start, int length) {
		startFrame = start;
		endFrame = (start + length) - 1;
	}

	public final void seekToStart() {
		currentFrame = startFrame;
	}

	public final void draw(Graphics graphics) {
		if (canvasImage != null) {
			graphics.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void update() {
		stopped = false;

		if (lastFrameTime == 0L) {
			lastFrameTime = System.currentTimeMillis();
		}

		long now = System.currentTimeMillis();

		while (true) {
			if (stopped) {
				break;
			}

			boolean drawNeeded = false;
			boolean advanceFrame = false;
			int totalFrames = frames.size();
			// frameIndex is taken before any advance, so this pass draws the frame that was
			// current; the modulo keeps it in range.
			int frameIndex = currentFrame % totalFrames;

			// At most one frame advances per pass and lastFrameTime moves by exactly 100, so lag
			// is caught up by looping: 350 ms behind gives three advancing passes and leaves 50.
			if (now - lastFrameTime > 100L) {
				advanceFrame = true;
				currentFrame++;
				lastFrameTime += 100L;
			}

			// Playback holds on the last frame instead of wrapping.
			if (currentFrame >= totalFrames) {
				currentFrame = totalFrames - 1;
			}

			if (canvasImage == null) {
				// First pass: frame 0 sizes the canvas and is drawn at 0,0 without offsets, then
				// the cache array is made.
				Image frame = renderFrame(0);

				canvasImage = Image.createImage(frame.getWidth(), frame.getHeight());
				canvasImage.getGraphics().drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
				frameCache = new Image[frames.size()];
				drawNeeded = true;
			} else if (frameCache[frameIndex] != null) {
				canvasImage.getGraphics().drawImage(frameCache[frameIndex], 0, 0, Graphics.TOP | Graphics.LEFT);

				// Once passed, cached frames outside the start-end range are dropped; the last frame,
				// which playback holds on, is kept.
				if (advanceFrame && currentFrame != frameIndex && (frameIndex < startFrame || frameIndex > endFrame)) {
					frameCache[frameIndex] = null;
				}
			} else {
				// An uncached chunk is drawn over the current picture at its own offset, so it
				// replaces only the area it covers.
				Image frame = renderFrame(frameIndex);

				canvasImage.getGraphics().drawImage(frame, getOffsetX(frameIndex), getOffsetY(frameIndex), Graphics.TOP | Graphics.LEFT);
				drawNeeded = true;
			}

			if (drawNeeded) {
				Image cacheCopy = null;

				// Store a snapshot for later frames that refer back to this one
				for (int j = frameIndex + 1; j < frames.size(); j++) {
					Object entry = frames.elementAt(j);

					if (entry instanceof Integer && ((Integer) entry).intValue() == frameIndex) {
						// One snapshot is shared by every frame that refers to this index.
						if (cacheCopy == null) {
							cacheCopy = Image.createImage(canvasImage);
						}

						frameCache[j] = cacheCopy;
					}
				}
			}

			// Loop again while playback is still more than 100 ms behind.
			if (now - lastFrameTime > 100L) {
				continue;
			} else {
				break;
			}
		}
	}

	/**
	 * resetCrc, the update calls and finishCrc must run as one sequence, as renderFrame does,
	 * because crc is a single static value.
	 */
	private static void resetCrc() {
		crc = -1;
	}

	private static int finishCrc() {
		return ~crc;
	}

	private static void updateCrcByte(byte value) {
		crc = crcTable[(crc ^ value) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF);
	}

	private static void updateCrcBytes(byte[] buf, int offset, int length) {
		for (int k = 0; k < length; k++) {
			updateCrcByte(buf[k + offset]);
		}
	}

	public final boolean isAtLastFrame() {
		// Requires currentFrame > 0, so a one-frame sequence never reports being at its last
		// frame.
		return currentFrame > 0 && currentFrame == frames.size() - 1;
	}

	public final int getFrameCount() {
		return frames.size();
	}

	/**
	 * frameCache is created by update, so this relies on update having run; canvasImage is kept
	 * until redrawn.
	 */
	public final void reset() {
		currentFrame = 0;

		for (int i = 0; i < frameCache.length; i++) {
			frameCache[i] = null;
		}

		lastFrameTime = 0L;
	}

	public final void stop() {
		stopped = true;
	}
}
