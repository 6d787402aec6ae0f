/*
 * Decodes GIF data held whole in memory, given as an array or read fully from a stream, into an
 * LCDUI Image or, in matrix mode, a MatrixImage. While no frame has been decoded, decodeImage
 * first reads the signature and screen descriptor. It then walks blocks forward from dataPos,
 * skipping extensions (a graphics control block sets transparentIndex) and passing each image
 * descriptor on to decodeFrame. Every read goes through readBytes into the shared buffer as values
 * 0 to 255, so each step must use buffer before the next read; readCode refills it one data
 * sub-block at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GifDecoder {
	/**
	 * Index of the last frame decoded, -1 before any; the reader only moves forward, so a request
	 * at or below it returns null.
	 */
	private int frameCount = -1;

	/** Scratch buffer for bytes read from the data. */
	private int[] buffer = new int[280];

	/** Transparent color index, -1 if none. */
	private int transparentIndex = -1;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int backgroundIndex = 0;

	// Global color table.
	private int globalColorCount = 0;
	/**
	 * Set from bit 0x80 of the packed byte; the count is 2 << (packed & 7), so 7 gives 256
	 * entries.
	 */
	private boolean hasGlobalColorTable = false;
	private int[] globalColorTable = null;

	// Current image descriptor and local color table.
	private int imageLeft = 0;
	private int imageTop = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int localColorCount = 0;
	private boolean hasLocalColorTable = false;
	private boolean interlaced = false;
	private int[] localColorTable = null;

	/** Bytes left in the current data sub-block. */
	private int blockSize = 0;

	// LZW bit reader state.
	private boolean endOfData;
	private int blockPos;
	private long bitBuffer;
	private int bitCount = 0;

	int dataLength;
	int dataPos;
	byte data[];

	boolean matrixMode = false;
	MatrixImage matrix;

	// interlace pass offsets
	private static final int[] INTERLACE_STEP = {
		8, 8, 4, 2
	};
	private static final int[] INTERLACE_START = {
		0, 4, 2, 1
	};

	public GifDecoder(byte[] data) {
		this.data = data;
		this.dataLength = data.length;
		this.dataPos = 0;
	}

	/**
	 * Reads 1024-byte chunks, each filled by as many reads as it takes, until one comes up short at
	 * the end of stream; an error counts as zero bytes. The chunk table doubles when it is full.
	 */
	public GifDecoder(InputStream is) {
		int count;
		byte chunks[][] = new byte[32][1];
		int chunkCount = 0;
		int p = 0;
		while (true) {
			count = 1024;
			if (chunkCount == chunks.length) {
				byte more[][] = new byte[chunkCount * 2][];
				System.arraycopy(chunks, 0, more, 0, chunkCount);
				chunks = more;
			}
			chunks[chunkCount] = new byte[count];
			try {
				int n;
				count = 0;
				// A read may return fewer bytes before the end of stream.
				while (count < 1024 && (n = is.read(chunks[chunkCount], count, 1024 - count)) > 0)
					count += n;
			} catch (Exception e) {
				count = 0;
			}
			dataLength += count;
			// A short chunk is the last one, and chunkCount is left pointing at it; with exactly
			// 2048 bytes, chunk 2 reads 0 and is copied as 0 bytes.
			if (count != 1024) break;
			chunkCount++;
		}
		data = new byte[dataLength];
		dataPos = 0;
		int lastCount = count;
		for (int i = 0; i <= chunkCount; i++) {
			if (i==chunkCount)
				count = lastCount;
			else
				count = 1024;
			System.arraycopy(chunks[i], 0, data, p, count);
			p+=count;
		}
	}

	/**
	 * Matrix mode stays on for this decoder; decodeImage then returns null and the pixels are in
	 * matrix.
	 */
	public MatrixImage decodeMatrix() {
		matrixMode = true;
		decodeImage();
		return matrix;
	}

	public Image decodeImage() {
		return decodeImage(0);
	}
	
	public Image decodeImage(int n) {
		Image image = null;

		if (n <= frameCount) return null;

		if (frameCount < 0) {
			if (!checkSignature()) return null;
			if (!readScreenDescriptor()) return null;
		}

		while (readBytes(1)) {
			int separator = buffer[0];
			if (separator == 0x3B) {
				// trailer
				return null;
			} else if (separator == 0x21) {
				if (!skipExtension()) return null;
			} else if (separator == 0x2C) {
				if (!readImageDescriptor()) return null;
				image = decodeFrame();
				frameCount++;
				// Frames before n are still decoded in full, since their pixel data must be read
				// to reach the next block.
				if (frameCount >= n) break;
				image = null;
			}
		}

		return image;
	}

	public void clear() {
		data = null;
		matrix = null;
	
		buffer = null;
		globalColorTable = null;
		localColorTable = null;
	}
	
	private Image decodeFrame() {
		int width = imageWidth;
		int height = imageHeight;
		int x = 0;
		int y = 0;
		int pass = 0;

		int prefix[] = new int[(1 << BITS)];
		int suffix[] = new int[(1 << BITS)];
		int pixelstack[] = new int[(1 << (BITS + 1))];
		int count;

		// initial code size
		if (!readBytes(1)) return null;
		int codeSize = buffer[0];

		// create new canvas to hold frame
		Image newImage = null;
		Graphics g = null;
		if (!matrixMode) {
			newImage = Image.createImage(width, height);
			g = newImage.getGraphics();
		} else {
			matrix = new MatrixImage(width, height);
		}

		// get current color table
		int ctab[] = globalColorTable;
		if (hasLocalColorTable) ctab = localColorTable;
		// The entry is set to 0 in the shared table itself, so it stays 0 for later frames that
		// use this table.
		if (transparentIndex >= 0) {
			// replace transparent color index
			ctab[transparentIndex] = 0;
		}

		// calculate initial code size
		int data_size = codeSize;
		// With a code size of 8, clear is 256, end_of_info 257 and the first free entry 258, and
		// codes start 9 bits wide.
		int clear = 1 << data_size;
		int end_of_info = clear + 1;
		int available = clear + 2;
		int old_code = -1;
		int code_size = -1;
		int bits = 1 << BITS;
		for (int i = 0; i < clear; i++) suffix[i] = i;
		int top = 0;
		int first = 0;

		// initialize GIF data stream decoder
		codeSize = data_size + 1;
		code_size = codeSize;
		available = clear + 2;
		old_code = -1;
		resetBits();

		// read GIF pixel index data stream...
		for (y = 0, count = 0; count < height; count++) {
			x = 0;
			while ( x < width) {
				if (top == 0) {
					int code = readCode(code_size);
					if (code < 0) {
						// out of data
						return newImage;
					}
					int in_code = code;
					// A code past the next free entry is invalid; decoding stops and the partly
					// drawn image is returned.
					if ((code > available) || (code == end_of_info)) {
						return newImage;
					}
					// Clear resets the code width and the fill point; old entries are simply
					// overwritten as the table refills.
					if (code == clear) {
						code_size = codeSize;
						available = clear + 2;
						old_code = -1;
						continue;
					}
					if (old_code == -1) {
						pixelstack[top++] = suffix[code];
						old_code = code;
						first = code;
						continue;
					}
					code = in_code;
					// A code equal to the next free entry is not defined yet: its string is the
					// previous string plus that string's first pixel, so push first and expand
					// old_code.
					if (code == available) {
						pixelstack[top++] = first;
						code = old_code;
					}
					while (code > clear) {
						pixelstack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code];
					if (available >= bits) {
						return newImage;
					}
					pixelstack[top++] = first;
					prefix[available] = old_code;
					suffix[available] = first;
					available++;
					// Widen codes when the next entry needs another bit, e.g. available reaching
					// 512 with 9-bit codes gives 10; the width stops at 12 because available stays
					// below 4096.
					if ((available >= (1 << code_size)) && (available < bits)) {
						code_size++;
					}
					old_code = in_code;
				}
				int color = pixelstack[--top];
				if (color < 0) {
					return newImage;
				}
				if (!matrixMode) {
					g.setColor(ctab[color]);
					g.drawLine(x, y, x, y);
				} else {
					if (color == transparentIndex)
						matrix.setColor(x, y, 0xffffffff);
					else
						matrix.setColor(x, y, ctab[color]);
				}
				x++;
			}

			// With height 10 the rows run 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9; the while
			// skips any pass whose start row is past the bottom.
			if (interlaced) {
				y += INTERLACE_STEP[pass];
				while (y >= height) {
					if (++pass > 3) {
						return newImage;
					}
					y = INTERLACE_START[pass];
				}
			} else {
				y++;
			}
		}

		// done
		return newImage;
	}

	/**
	 * Takes size bits from bitBuffer, least significant first, loading more bytes from the current
	 * sub-block and reading the next sub-block into buffer when it runs out. If data ends
	 * mid-code, the remaining bits are returned as they are, and the next call that needs bits
	 * returns -1.
	 */
	private int readCode(int size) {
		while (bitCount < size) {
			if (endOfData)
				return -1;
			if (blockSize == 0) {
				blockSize = readBlockSize();
				blockPos = 0;
				if (blockSize <= 0) {
					endOfData = true;
					break;
				}
			}
			bitBuffer += buffer[blockPos]<<bitCount;
			blockPos++;
			bitCount += 8;
			blockSize--;
		}
		int code = (int)bitBuffer & ((1 << size) - 1);
		bitBuffer >>= size;
		bitCount -= size;
		return code;
	}

	private void resetBits() {
		bitCount = 0;
		blockSize = 0;
		bitBuffer = 0;
		endOfData = false;
		blockPos = -1;
	}

	private boolean checkSignature() {
		if (!readBytes(6)) return false;
		if ((buffer[0] != 'G') || (buffer[1] != 'I') || (buffer[2] != 'F')) return false;
		if ((buffer[3] != '8') || ((buffer[4] != '7') && (buffer[4] != '9')) || (buffer[5] != 'a')) return false;
		return true;
	}

	private boolean readScreenDescriptor() {
		if (!readBytes(7)) return false;
		screenWidth = makeWord(buffer[0], buffer[1]);
		screenHeight = makeWord(buffer[2], buffer[3]);

		int packed = buffer[4];
		backgroundIndex = buffer[5];
	
		globalColorCount = 2 << (packed & 0x07);
		hasGlobalColorTable = hasFlag(packed, 0x80);
		globalColorTable = null;
		if (hasGlobalColorTable) {
			if (!readColorTable(globalColorCount,true)) return false;
		}
		return true;
	}

	private boolean readImageDescriptor() {
		if (!readBytes(9)) return false;
		imageLeft = makeWord(buffer[0], buffer[1]);
		imageTop = makeWord(buffer[2], buffer[3]);
		imageWidth = makeWord(buffer[4], buffer[5]);
		imageHeight = makeWord(buffer[6], buffer[7]);

		int packed = buffer[8];
		hasLocalColorTable = hasFlag(packed, 0x80);
		localColorCount = 2 << (packed & 0x07);
		interlaced = hasFlag(packed, 0x40);
		localColorTable = null;
		if (hasLocalColorTable) {
			if (!readColorTable(localColorCount, false)) return false;
		}
		return true;
	}

	private boolean readColorTable(int count, boolean global) {
		int c[] = new int[count];
		for (int i = 0; i < count; i++) {
			if (!readBytes(3)) return false;
			// Builds opaque ARGB: bytes 0x12, 0x34, 0x56 give 0xFF123456.
			c[i] = (buffer[0] << 16) | (buffer[1] << 8) | buffer[2] | 0xff000000;
		}
		if (global)
			globalColorTable = c;
		else
			localColorTable = c;
		return true;
	}

	private boolean skipExtension() {
		if (!readBytes(1)) return false;
		int type = buffer[0];
		int size = -1;

		switch (type) {
			case 0xf9: // graphics control ext
				// The first sub-block of a graphics control extension lands in buffer; bit 0 of
				// its first byte flags transparency, and byte 3 holds the index.
				size = readBlockSize();
				if (size < 0) return true;

				if ((buffer[0] & 0x01) != 0) {
					transparentIndex = buffer[3] ;
				} else {
					transparentIndex = -1;
				}
				break;

			default:
				break;
		}

		// Discards the remaining sub-blocks up to the zero terminator or the end of data.
		for (size = readBlockSize(); size > 0; size = readBlockSize()) ;

		return true;
	}

	private int readBlockSize() {
		if (!readBytes(1)) return -1;
		// A size of 0 marks the end of a block sequence; otherwise the block's bytes are left in
		// buffer.
		int size = buffer[0];
		if (size != 0) {
			if (!readBytes(size)) {
				size = -1;
			}
		}
		return size;
	}

	private boolean readBytes(int n) {
		// read required number of bytes into buffer
		if (dataPos+n > dataLength) return false;
		for (int i=0; i<n; i++) {
			int value = data[dataPos+i];
			if (value<0) value += 256;
			buffer[i] = value;
		}
		dataPos += n;
		return true;
	}

	private static final int BITS = 12;

	private static final int makeWord(int a, int b) {
		return (b << 8) | a;
	}

	private static final boolean hasFlag(int b, int flag) {
		return (b & flag) == flag;
	}
}
