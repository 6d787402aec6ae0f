/*
 * Builds small GIFs in memory with javax.imageio from an eight-colour indexed image whose pixel
 * indices come from a hash of the coordinates, then decodes them with GifDecoder over a
 * ByteArrayInputStream. Each decoded ARGB pixel is checked against the palette entry for that
 * hash. The cases cover a transparent index, interlaced rows, streams longer than 32 KiB, streams
 * that return short reads, and a damaged header.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** GifDecoder on GIFs written here by javax.imageio, read through the stream, as MapCanvas does. */
public class GifDecoderTest {
	/**
	 * Eight entries, so any 3-bit index from index() picks a colour.
	 */
	static final int[] PALETTE = { 0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0x808080, 0x123456, 0xabcdef, 0xff8000 };

	static byte[] gif(int w, int h, int transparent, boolean interlaced) throws Exception {
		byte[] r = new byte[8], g = new byte[8], b = new byte[8];
		for (int i = 0; i < 8; i++) {
			r[i] = (byte) (PALETTE[i] >> 16);
			g[i] = (byte) (PALETTE[i] >> 8);
			b[i] = (byte) PALETTE[i];
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(3, 8, r, g, b, transparent));
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				image.getRaster().setSample(x, y, 0, index(x, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// MODE_DEFAULT makes the GIF writer interlace the rows, and MODE_DISABLED writes them in
		// order.
		param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		return out.toByteArray();
	}

	static int index(int x, int y) {
		// Mixes x and y, multiplies by an odd constant, and keeps the top three bits with >>> 29,
		// so the result is always 0 to 7; index(0, 0) is 0.
		return ((x * 73856093 ^ y * 19349663) * 0x9E3779B1) >>> 29;
	}

	static MatrixImage decode(byte[] data) {
		return new GifDecoder(new ByteArrayInputStream(data)).decodeMatrix();
	}

	static void assertPixels(MatrixImage m, int transparent) {
		for (int x = 0; x < m.width; x++)
			for (int y = 0; y < m.height; y++) {
				int i = index(x, y);
				// A transparent index must decode to -1, and any other index to its palette colour
				// with full alpha 0xff000000.
				assertEquals("pixel " + x + "," + y, i == transparent ? -1 : 0xff000000 | PALETTE[i], m.matrix[x][y]);
			}
	}

	@Test
	public void decodesColoursAndTransparentIndex() throws Exception {
		MatrixImage m = decode(gif(5, 3, -1, false));
		assertEquals(5, m.width);
		assertEquals(3, m.height);
		assertPixels(m, -1);
		assertPixels(decode(gif(5, 3, 4, false)), 4);
	}

	@Test
	public void interlacedRowsOverSeveralChunksLandInPlace() throws Exception {
		byte[] data = gif(61, 67, -1, true);
		// More than 1024 bytes means the image data runs across many of GIF's 255-byte data
		// sub-blocks.
		assertTrue(data.length > 1024);
		assertPixels(decode(data), -1);
	}

	@Test
	public void streamIsReadToItsEndPast32KiBAndShortReads() throws Exception {
		byte[] data = gif(300, 300, -1, false);
		assertTrue(data.length > 32 * 1024);
		assertPixels(decode(data), -1);
		assertPixels(new GifDecoder(new ByteArrayInputStream(data) {
			// Caps every read at 100 bytes, so the decoder has to keep reading until the stream
			// ends.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100));
			}
		}).decodeMatrix(), -1);
	}

	@Test
	public void badSignatureGivesNull() throws Exception {
		byte[] data = gif(4, 4, -1, false);
		// Overwrites the first version character after "GIF", so the header no longer matches.
		data[3] = '6';
		assertNull(decode(data));
	}
}
