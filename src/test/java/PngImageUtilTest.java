/*
 * Tests PngImageUtil's flips, rotations, transposes and palette hue change on small palette PNGs
 * built here byte by byte. Each result is checked chunk by chunk for a matching CRC and then read
 * with ImageIO back into palette indexes. The image data is one uncompressed zlib block, so the
 * pixel bytes sit plainly in IDAT. Flips, rotations and the hue change edit the given array in
 * place; transposes return a new array.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngImageUtilTest {

	// palette colours: index i is PALETTE[i]
	static final int[] PALETTE = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x808080, 0xFFFFFF, 0x000000, 0x800000};

	// an 8-bit palette PNG whose IDAT is a zlib header and one stored block, filter 0 on each row
	static byte[] png(int[][] rows) throws Exception {
		int w = rows[0].length, h = rows.length;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Every row starts with filter byte 0, meaning no filtering.
			raw.write(0);
			for (int x = 0; x < w; x++) raw.write(rows[y][x]);
		}
		byte[] data = raw.toByteArray();
		Adler32 adler = new Adler32();
		adler.update(data);
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		// 0x78 0xDA is the zlib header, then a final stored block: type byte 1, LEN low byte
		// first, and NLEN its ones' complement. WIDE gives 2 rows of 1+3 bytes, so LEN is 8; a
		// stored block holds at most 65535 bytes.
		idat.write(new byte[] {0x78, (byte) 0xDA, 1, (byte) data.length, (byte) (data.length >> 8), (byte) ~data.length, (byte) (~data.length >> 8)});
		idat.write(data);
		// The Adler-32 of the raw data closes the zlib stream, high byte first.
		new DataOutputStream(idat).writeInt((int) adler.getValue());
		ByteArrayOutputStream plte = new ByteArrayOutputStream();
		for (int i = 0; i < PALETTE.length; i++) plte.write(new byte[] {(byte) (PALETTE[i] >> 16), (byte) (PALETTE[i] >> 8), (byte) PALETTE[i]});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		// Bit depth 8 and colour type 3, palette; compression, filter and interlace are all 0.
		d.write(new byte[] {8, 3, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "PLTE", plte.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Each chunk is its data length, the four-letter type, the data, and a CRC-32 over the type
	 * and data only.
	 */
	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// decodes the PNG, checking every chunk's CRC, into rows of palette indexes
	static int[][] decode(byte[] png) throws Exception {
		// Starts after the 8-byte signature; an edit that changed bytes without updating the
		// chunk's CRC fails the assertion here.
		for (int pos = 8; pos < png.length; ) {
			int len = ((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255);
			CRC32 crc = new CRC32();
			// len+4 covers the type and the data.
			crc.update(png, pos + 4, len + 4);
			int at = pos + 8 + len;
			int stored = ((png[at] & 255) << 24) | ((png[at + 1] & 255) << 16) | ((png[at + 2] & 255) << 8) | (png[at + 3] & 255);
			assertEquals("chunk CRC", (int) crc.getValue(), stored);
			pos = at + 4;
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		int[][] rows = new int[img.getHeight()][img.getWidth()];
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[0].length; x++) {
				// Each pixel is mapped back by searching the palette, which works because all ten
				// colours differ.
				int rgb = img.getRGB(x, y) & 0xFFFFFF, i = 0;
				while (PALETTE[i] != rgb) i++;
				rows[y][x] = i;
			}
		}
		return rows;
	}

	static final int[][] WIDE = {{0, 1, 2}, {3, 4, 5}};
	static final int[][] SQUARE = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

	@Test
	public void flipsMirrorTheRowsOrTheColumns() throws Exception {
		byte[] png = png(WIDE);
		// The horizontal flip reverses each row; the vertical flip reverses the order of the rows.
		PngImageUtil.flipHorizontal(png);
		assertArrayEquals(new int[][] {{2, 1, 0}, {5, 4, 3}}, decode(png));
		png = png(WIDE);
		PngImageUtil.flipVertical(png);
		assertArrayEquals(new int[][] {{3, 4, 5}, {0, 1, 2}}, decode(png));
	}

	@Test
	public void rotationsTurnASquareInPlaceRingByRing() throws Exception {
		// A 4x4 square: turned clockwise, its first column read bottom up, 3 8 4 0, becomes the
		// top row, and turning it back must restore it.
		int[][] square = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 0, 1, 2}, {3, 4, 5, 6}};
		byte[] png = png(square);
		PngImageUtil.rotateClockwise(png);
		assertArrayEquals(new int[][] {{3, 8, 4, 0}, {4, 0, 5, 1}, {5, 1, 6, 2}, {6, 2, 7, 3}}, decode(png));
		PngImageUtil.rotateCounterClockwise(png);
		assertArrayEquals(square, decode(png));
	}

	@Test
	public void transposesTurnAWideImageIntoATallOneAndSquaresTheSameWay() throws Exception {
		// The 2x3 image becomes 3x2: counter-clockwise puts the last column, 2 5, on top;
		// clockwise puts the first column, read bottom up, 3 0, on top.
		int[][] ccw = {{2, 5}, {1, 4}, {0, 3}};
		int[][] cw = {{3, 0}, {4, 1}, {5, 2}};
		assertArrayEquals(ccw, decode(PngImageUtil.transposeCounterClockwise(png(WIDE))));
		assertArrayEquals(cw, decode(PngImageUtil.transposeClockwise(png(WIDE))));
		assertArrayEquals(new int[][] {{2, 5, 8}, {1, 4, 7}, {0, 3, 6}}, decode(PngImageUtil.transposeCounterClockwise(png(SQUARE))));
	}

	@Test
	public void paletteHueChangesColoursAndKeepsGreys() throws Exception {
		byte[] png = png(WIDE);
		// Hue 85 turns pure red to green, with G over 240 and R and B under 16.
		PngImageUtil.setPaletteHue(png, 85);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		int red = img.getRGB(0, 0);
		assertTrue("red turns green", ((red >> 8) & 255) > 240 && ((red >> 16) & 255) < 16 && (red & 255) < 16);
		png = png(new int[][] {{6}});
		PngImageUtil.setPaletteHue(png, 85);
		// Decoded only to check the CRCs after the palette change.
		decode(png);
		int grey = ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0);
		assertEquals(grey & 255, (grey >> 16) & 255);
		assertEquals(grey & 255, (grey >> 8) & 255);
		// Red and dark red under hue 21 keep the same green to red ratio within 0.02, so the hue
		// is set whatever the brightness.
		png = png(new int[][] {{0, 9}});
		PngImageUtil.setPaletteHue(png, 21);
		img = ImageIO.read(new ByteArrayInputStream(png));
		int bright = img.getRGB(0, 0), dark = img.getRGB(1, 0);
		assertEquals("a dark red takes the same hue", (double) ((bright >> 8) & 255) / ((bright >> 16) & 255), (double) ((dark >> 8) & 255) / ((dark >> 16) & 255), 0.02);
	}
}
