import javax.microedition.lcdui.Image;

public class PngImageUtil {

	private static int[] crcTable      = new int[256];
	private static boolean crcTableReady  = false;

	/**
	 * Works on a copy so the caller's bytes stay unmodified. The image comes out mirrored left to
	 * right.
	 */
	public static Image loadImage(byte[] data) {
		byte[] png = new byte[data.length];
		System.arraycopy(data, 0, png, 0, png.length);
		flipHorizontal(png);
		return Image.createImage(png, 0, png.length);
	}

	public static void flipHorizontal(byte[] png) {

		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// Find the position of the IDAT chunk (there may be more than one of
		// them, but we'll ignore that.)
		int idatOffset = findChunk(png, 0x49444154, 8);

		// Skip the chunk length, the chunk type and the 7 bytes of zlib and
		// stored-block header; this is the first scanline's filter byte.
		idatOffset += 4;
		idatOffset += 4;
		idatOffset += 7;
		// Skip the filter byte: left and right start at the first and last pixel of row 0. All
		// offsets count one byte per pixel and one filter byte before each row.
		int left = idatOffset + 1;
		int right = left + (width - 1);

		int lineWidth = width + 1;
		int iterations = lineWidth * height;
		int iterator;
		int halfWidth = width >> 1;
		byte pivot;

		// Swaps width >> 1 column pairs. An odd width leaves the middle column in place.
		while (--halfWidth >= 0) {

			// This loop swaps each pixel of one side of the image with the
			// pixels of the other side.
			iterator = height;
			while (--iterator >= 0) {
				pivot = png[left];
				png[left] = png[right];
				png[right] = pivot;
				left += lineWidth;
				right += lineWidth;
			}
			// Both indices moved lineWidth * height over the rows. This rewinds them to row 0
			// before stepping one column inward.
			left -= iterations;
			right -= iterations;

			left++;
			right--;

		}

		// Update Adler32 checksum of the raw data.
		int idatLength = findChunkLength(png, 0x49444154, 8);
		idatLength -= 7; // Subtract size of header.
		idatLength -= 4; // Subtract size of Adler32 checksum.
		// Covers the filter bytes and pixels, which in a stored block are the uncompressed data.
		// It must precede writeCrc, whose range includes these Adler-32 bytes.
		writeAdler32(png, idatOffset, idatLength);

		// Update PNG CRC over the chunk type and data.
		idatOffset -= 7; // Back over the header.
		idatOffset -= 4; // Back over the chunk type.
		// The range covers type, header, raw data and Adler-32, e.g. 25 bytes for a 4x2 image. The
		// CRC goes right after it.
		writeCrc(png, idatOffset, 11 + idatLength + 4);

	}

	public static void flipVertical(byte[] png) {
		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// Find the position of the IDAT chunk (there may be more than one of
		// them, but we'll ignore that.)
		int idatOffset = findChunk(png, 0x49444154, 8);

		// Skip the chunk length, the chunk type and the 7 bytes of zlib and
		// stored-block header; this is the first scanline's filter byte.
		idatOffset += 4;
		idatOffset += 4;
		idatOffset += 7;
		int north = idatOffset + 1;
		// Starts at the first pixel of the last row; rows are width + 1 bytes apart.
		int south = north + ((height - 1) * (width + 1));

		byte[] tempRow = new byte[width];

		int halfHeight = height >> 1;
		while (--halfHeight >= 0) {

			// Only pixel bytes move, and each row keeps its own filter byte. An odd height leaves
			// the middle row.
			System.arraycopy(png, north, tempRow, 0, width);
			System.arraycopy(png, south, png, north, width);
			System.arraycopy(tempRow, 0, png, south, width);

			north += width + 1;
			south -= width + 1;
		}
		// Update Adler32 checksum of the raw data.
		int idatLength = findChunkLength(png, 0x49444154, 8);
		idatLength -= 7; // Subtract size of header.
		idatLength -= 4; // Subtract size of Adler32 checksum.
		writeAdler32(png, idatOffset, idatLength);

		// Update PNG CRC over the chunk type and data.
		idatOffset -= 7; // Back over the header.
		idatOffset -= 4; // Back over the chunk type.
		writeCrc(png, idatOffset, 11 + idatLength + 4);

	}

	public static void rotateClockwise(byte[] png) {
		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// Find the position of the IDAT chunk (there may be more than one of
		// them, but we'll ignore that.)
		int idatOffset = findChunk(png, 0x49444154, 8);

		// Align to the first scanline's filter byte.
		idatOffset += 4;
		idatOffset += 4;
		idatOffset += 7;

		int topLeft = idatOffset + 1;

		int bottomLeft = topLeft + ((height - 1) * (width + 1));
		int bottomRight = bottomLeft + (width - 1);
		int topRight = topLeft + (width - 1);

		// Perform the pixel swapping, one ring of the square at a time.

		int effLeft, tmpOffset;
		byte tempByte;

		// An odd size leaves the centre pixel, which maps onto itself.
		int layers = height >> 1;
		int layerPos, pixelPos;

		for (layerPos = 0; layerPos < layers; layerPos++) {
			pixelPos = layerPos;
			// Runs height - 2 * layerPos - 1 times, once per pixel of a ring side with the shared
			// corner counted once. That is 4 for the outer ring of a 5x5 image.
			while (++pixelPos < (height - layerPos)) {

				// Bottom-left moves into top-left and so on round the ring, which turns the image
				// clockwise.
				tempByte = png[topLeft];
				png[topLeft] = png[bottomLeft];
				png[bottomLeft] = png[bottomRight];
				png[bottomRight] = png[topRight];
				png[topRight] = tempByte;

				topLeft++;
				bottomLeft -= width + 1;
				bottomRight -= 1;
				topRight += width + 1;

			}
			// Step to the next ring. 3 + 2 * layerPos goes from this ring's top-right corner to
			// the next ring's top-left, which holds only when width equals height. effLeft is the
			// next ring's side minus one, e.g. 2 after layer 0 of a 5x5 image.
			tmpOffset = layerPos << 1;
			effLeft = (width - 3) - tmpOffset;
			topLeft += 3 + tmpOffset;
			topRight = topLeft + effLeft;
			bottomRight -= 3 + tmpOffset;
			bottomLeft = bottomRight - effLeft;
		}

		// Update Adler32 checksum of the raw data.
		int idatLength = findChunkLength(png, 0x49444154, 8);
		idatLength -= 7; // Subtract size of header.
		idatLength -= 4; // Subtract size of Adler32 checksum.
		writeAdler32(png, idatOffset, idatLength);

		// Update PNG CRC over the chunk type and data.
		idatOffset -= 7; // Back over the header.
		idatOffset -= 4; // Back over the chunk type.
		writeCrc(png, idatOffset, 11 + idatLength + 4);
	}

	public static void rotateCounterClockwise(byte[] png) {
		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// Find the position of the IDAT chunk (there may be more than one of
		// them, but we'll ignore that.)
		int idatOffset = findChunk(png, 0x49444154, 8);

		// Align to the first scanline's filter byte.
		idatOffset += 4;
		idatOffset += 4;
		idatOffset += 7;

		int topLeft = idatOffset + 1;

		int bottomLeft = topLeft + ((height - 1) * (width + 1));
		int bottomRight = bottomLeft + (width - 1);
		int topRight = topLeft + (width - 1);

		// Perform the pixel swapping, one ring of the square at a time.

		int effLeft, tmpOffset;
		byte tempByte;

		int layers = height >> 1;
		int layerPos, pixelPos;

		for (layerPos = 0; layerPos < layers; layerPos++) {
			pixelPos = layerPos;
			while (++pixelPos < (height - layerPos)) {

				// Top-right moves back into bottom-right... the reverse cycle turns the image
				// counter-clockwise.
				tempByte = png[topRight];
				png[topRight] = png[bottomRight];
				png[bottomRight] = png[bottomLeft];
				png[bottomLeft] = png[topLeft];
				png[topLeft] = tempByte;

				topLeft++;
				bottomLeft -= width + 1;
				bottomRight -= 1;
				topRight += width + 1;

			}
			// Same ring step as in rotateClockwise; it too holds only for square images.
			tmpOffset = layerPos << 1;
			effLeft = (width - 3) - tmpOffset;
			topLeft += 3 + tmpOffset;
			topRight = topLeft + effLeft;
			bottomRight -= 3 + tmpOffset;
			bottomLeft = bottomRight - effLeft;
		}

		// Update Adler32 checksum of the raw data.
		int idatLength = findChunkLength(png, 0x49444154, 8);
		idatLength -= 7; // Subtract size of header.
		idatLength -= 4; // Subtract size of Adler32 checksum.
		writeAdler32(png, idatOffset, idatLength);

		// Update PNG CRC over the chunk type and data.
		idatOffset -= 7; // Back over the header.
		idatOffset -= 4; // Back over the chunk type.
		writeCrc(png, idatOffset, 11 + idatLength + 4);

	}

	public static byte[] transposeCounterClockwise(byte[] png) {
		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);
		int ihdrPosition = ihdrOffset;
		int ihdrLength = findChunkLength(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));
		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// A square image keeps its dimensions, so it can be rotated in place.
		if (width == height) {
			// Works on a copy so the caller's array is unchanged, as in the other branch.
			byte[] transposedData = new byte[png.length];
			System.arraycopy(png, 0, transposedData, 0, transposedData.length);
			rotateCounterClockwise(transposedData);
			return transposedData;

		} else {

			// Each scanline carries one filter byte, so width lines of height bytes need width -
			// height more bytes. A 4x2 image grows from 10 to 12; when height exceeds width the
			// array shrinks.
			byte[] expandedData = new byte[png.length + width - height];

			// Find the position of the IDAT chunk (there may be more than one
			// of them, but we'll ignore that.)
			int idatOffset = findChunk(png, 0x49444154, 8);
			int idatPosition = idatOffset;
			// Copies the signature and every chunk before IDAT, including the old IHDR, whose
			// fields are rewritten next.
			System.arraycopy(png, 0, expandedData, 0, idatOffset);

			// Update IHDR chunk.
			{
				ihdrOffset = ihdrPosition;
				ihdrOffset += 4; // Length
				ihdrOffset += 4; // Type

				// Copy switched width. (height is now width)
				expandedData[ihdrOffset] = (byte) (height >> 24);
				expandedData[ihdrOffset + 1] = (byte) (height >> 16);
				expandedData[ihdrOffset + 2] = (byte) (height >> 8);
				expandedData[ihdrOffset + 3] = (byte) (height);
				ihdrOffset += 4;

				// Copy switched height. (width is now height)
				expandedData[ihdrOffset] = (byte) (width >> 24);
				expandedData[ihdrOffset + 1] = (byte) (width >> 16);
				expandedData[ihdrOffset + 2] = (byte) (width >> 8);
				expandedData[ihdrOffset + 3] = (byte) (width);

				// Update PNG CRC over the chunk type and data.
				ihdrOffset -= 4; // Back to the start of the data.
				ihdrOffset -= 4; // Back over the chunk type.
				// ihdrOffset is at the chunk type. The CRC covers the type plus ihdrLength data
				// bytes and lands right after them.
				writeCrc(expandedData, ihdrOffset, ihdrLength + 4);

			}

			// Update IDAT chunk.
			{
				idatOffset = idatPosition;

				// Size: one filter byte per scanline, and the scanline count
				// changes from height to width.
				int idatLength = findChunkLength(png, 0x49444154, 8) + (width - height);

				expandedData[idatOffset] = (byte) (idatLength >> 24);
				expandedData[idatOffset + 1] = (byte) (idatLength >> 16);
				expandedData[idatOffset + 2] = (byte) (idatLength >> 8);
				expandedData[idatOffset + 3] = (byte) (idatLength);
				idatOffset += 4;

				// Chunk type. Not technically part of chunk data.
				expandedData[idatOffset] = (byte) 0x49;
				expandedData[idatOffset + 1] = (byte) 0x44;
				expandedData[idatOffset + 2] = (byte) 0x41;
				expandedData[idatOffset + 3] = (byte) 0x54;
				idatOffset += 4;

				// Write fake header for uncompressed data.
				idatLength -= 7; // Subtract size of header.
				idatLength -= 4; // Subtract size of Adler32 checksum.

				// A two-byte zlib header follows. Then 0x01 marks a single, final stored block.
				expandedData[idatOffset] = (byte) 0x78;
				expandedData[idatOffset + 1] = (byte) 0xDA;
				expandedData[idatOffset + 2] = (byte) 0x01;
				// Stored-block LEN is little-endian, followed by its one's complement NLEN. Only
				// 16 bits are kept, so the raw data must not exceed 65535 bytes.
				expandedData[idatOffset + 3] = (byte) (idatLength);
				expandedData[idatOffset + 4] = (byte) (idatLength >> 8);
				expandedData[idatOffset + 5] = (byte) (0xFFFF - idatLength);
				expandedData[idatOffset + 6] = (byte) ((0xFFFF - idatLength) >> 8);
				idatOffset += 7;
				// The first scanline's filter byte stays 0.
				idatOffset++;

				{
					// Each source column, last one first, becomes a scanline.
					int largePixelPosition = idatOffset + width - 1;

					for (int linePos = 0; linePos < width; linePos++) {
						for (int scanlineOffset = 0; scanlineOffset < height; scanlineOffset++) {

							expandedData[idatOffset] = png[largePixelPosition];
							idatOffset++;
							largePixelPosition += width + 1;

						}
						// Filter byte of the next scanline, which is always 0.
						expandedData[idatOffset] = (byte) (0);
						idatOffset++;
						// Back from one row below the bottom to row 0, then one column left. For a
						// 4x2 source this subtracts 2 * 5 + 1 = 11.
						largePixelPosition -= height * (width + 1) + 1;
					}

				}

				// Update Adler32 checksum of the raw data.
				idatOffset = idatPosition;
				idatOffset += 4; // Length
				idatOffset += 4; // Type
				idatOffset += 7; // Header
				// idatLength is now the raw byte count, (height + 1) * width.
				writeAdler32(expandedData, idatOffset, idatLength);

				// Update PNG CRC over the chunk type and data.
				idatOffset -= 7; // Back over the header.
				idatOffset -= 4; // Back over the chunk type.
				writeCrc(expandedData, idatOffset, 11 + idatLength + 4);

				// Arraycopy remaining data.
				{
					int srcOffset = idatPosition;
					srcOffset += 4; // Length
					srcOffset += 4; // Type
					srcOffset += 7; // Header
					// The source IDAT must hold exactly one stored block of (width + 1) * height
					// bytes. The tail copy starts where that layout ends.
					srcOffset += (width + 1) * height; // Data & filter byte.
					srcOffset += 4; // Adler32 checksum
					srcOffset += 4; // Chunk CRC

					// idatOffset is at the chunk type here. 15 covers type (4), header (7) and
					// Adler-32 (4), and the last 4 the CRC, so this is the first byte after the
					// new IDAT.
					int destOffset = idatOffset + (15 + idatLength + 4);

					int length = png.length - srcOffset;

					System.arraycopy(png, srcOffset, expandedData, destOffset, length);

				}
			}
			return expandedData;
		}
	}

	public static byte[] transposeClockwise(byte[] png) {
		// Find the position of the IHDR chunk (should always be immediately
		// after the signature.)
		int ihdrOffset = findChunk(png, 0x49484452, 8);
		int ihdrPosition = ihdrOffset;
		int ihdrLength = findChunkLength(png, 0x49484452, 8);

		// The pixel array's width and height are stored as 4-byte integers
		// starting at the IHDR's data-offset (8 bytes beyond its
		// chunk-offset.)
		ihdrOffset += 8;
		int width = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));
		ihdrOffset += 4;
		int height = (((png[ihdrOffset] & 0xFF) << 24) + ((png[ihdrOffset + 1] & 0xFF) << 16) + ((png[ihdrOffset + 2] & 0xFF) << 8) + (png[ihdrOffset + 3] & 0xFF));

		// A square image keeps its dimensions, so it can be rotated in place.
		if (width == height) {
			byte[] transposedData = new byte[png.length];
			System.arraycopy(png, 0, transposedData, 0, transposedData.length);
			rotateClockwise(transposedData);
			return transposedData;

		} else {

			byte[] expandedData = new byte[png.length + width - height];

			// Find the position of the IDAT chunk (there may be more than one
			// of them, but we'll ignore that.)
			int idatOffset = findChunk(png, 0x49444154, 8);
			int idatPosition = idatOffset;
			System.arraycopy(png, 0, expandedData, 0, idatOffset);

			// Update IHDR chunk.
			{
				ihdrOffset = ihdrPosition;
				ihdrOffset += 4; // Length
				ihdrOffset += 4; // Type

				// Copy switched width. (height is now width)
				expandedData[ihdrOffset] = (byte) (height >> 24);
				expandedData[ihdrOffset + 1] = (byte) (height >> 16);
				expandedData[ihdrOffset + 2] = (byte) (height >> 8);
				expandedData[ihdrOffset + 3] = (byte) (height);
				ihdrOffset += 4;

				// Copy switched height. (width is now height)
				expandedData[ihdrOffset] = (byte) (width >> 24);
				expandedData[ihdrOffset + 1] = (byte) (width >> 16);
				expandedData[ihdrOffset + 2] = (byte) (width >> 8);
				expandedData[ihdrOffset + 3] = (byte) (width);

				// Update PNG CRC over the chunk type and data.
				ihdrOffset -= 4; // Back to the start of the data.
				ihdrOffset -= 4; // Back over the chunk type.
				writeCrc(expandedData, ihdrOffset, ihdrLength + 4);

			}

			// Update IDAT chunk.
			{
				idatOffset = idatPosition;

				// Size: one filter byte per scanline, and the scanline count
				// changes from height to width.
				int idatLength = findChunkLength(png, 0x49444154, 8) + (width - height);

				expandedData[idatOffset] = (byte) (idatLength >> 24);
				expandedData[idatOffset + 1] = (byte) (idatLength >> 16);
				expandedData[idatOffset + 2] = (byte) (idatLength >> 8);
				expandedData[idatOffset + 3] = (byte) (idatLength);
				idatOffset += 4;

				// Chunk type. Not technically part of chunk data.
				expandedData[idatOffset] = (byte) 0x49;
				expandedData[idatOffset + 1] = (byte) 0x44;
				expandedData[idatOffset + 2] = (byte) 0x41;
				expandedData[idatOffset + 3] = (byte) 0x54;
				idatOffset += 4;

				// Write fake header for uncompressed data.
				idatLength -= 7; // Subtract size of header.
				idatLength -= 4; // Subtract size of Adler32 checksum.

				expandedData[idatOffset] = (byte) 0x78;
				expandedData[idatOffset + 1] = (byte) 0xDA;
				expandedData[idatOffset + 2] = (byte) 0x01;
				expandedData[idatOffset + 3] = (byte) (idatLength);
				expandedData[idatOffset + 4] = (byte) (idatLength >> 8);
				expandedData[idatOffset + 5] = (byte) (0xFFFF - idatLength);
				expandedData[idatOffset + 6] = (byte) ((0xFFFF - idatLength) >> 8);
				idatOffset += 7;
				// The first scanline's filter byte stays 0.
				idatOffset++;

				{
					// Each source column, read from the bottom row upwards,
					// becomes a scanline.
					int largePixelPosition = idatOffset + (width + 1) * (height - 1);

					for (int linePos = 0; linePos < width; linePos++) {
						for (int scanlineOffset = 0; scanlineOffset < height; scanlineOffset++) {

							expandedData[idatOffset] = png[largePixelPosition];
							idatOffset++;
							largePixelPosition -= width + 1;

						}
						// Filter byte of the next scanline, which is always 0.
						expandedData[idatOffset] = (byte) (0);
						idatOffset++;
						// Back from one row above the top to the bottom row, then one column
						// right.
						largePixelPosition += height * (width + 1) + 1;
					}

				}

				// Update Adler32 checksum of the raw data.
				idatOffset = idatPosition;
				idatOffset += 4; // Length
				idatOffset += 4; // Type
				idatOffset += 7; // Header
				writeAdler32(expandedData, idatOffset, idatLength);

				// Update PNG CRC over the chunk type and data.
				idatOffset -= 7; // Back over the header.
				idatOffset -= 4; // Back over the chunk type.
				writeCrc(expandedData, idatOffset, 11 + idatLength + 4);

				// Arraycopy remaining data.
				{
					int srcOffset = idatPosition;
					srcOffset += 4; // Length
					srcOffset += 4; // Type
					srcOffset += 7; // Header
					srcOffset += (width + 1) * height; // Data & filter byte.
					srcOffset += 4; // Adler32 checksum
					srcOffset += 4; // Chunk CRC

					int destOffset = idatOffset + (15 + idatLength + 4);

					int length = png.length - srcOffset;

					System.arraycopy(png, srcOffset, expandedData, destOffset, length);

				}
			}
			return expandedData;
		}
	}

	/**
	 * Gives every PLTE entry the given hue while keeping its lightness and saturation. Pixels
	 * change through their palette indices.
	 */
	public static void setPaletteHue(byte[] png, int hue) {
		// Palette (PLTE) chunk.
		int plteOffset = findChunk(png, 0x504C5445, 8);
		int plteLength = findChunkLength(png, 0x504C5445, 8);

		int pos = plteOffset + 8;

		int r;
		int g;
		int b;

		int c;
		int l;
		int s;

		int a;
		int x;
		int y;
		int z;

		int rise;
		int fall;

		int hueInt;
		int hueDec;
		int hueMantissa;

		// One pass per 3-byte entry. A 6-byte palette gives remaining 5, then 2, then -1 ends the
		// loop.
		int remaining = plteLength - 1;
		while (remaining >= 0) {
			// Read pixel data into memory.
			r = png[pos] & 0xFF;
			pos++;
			g = png[pos] & 0xFF;
			pos++;
			b = png[pos] & 0xFF;

			// Write calculated data.
			{
				// HSL
				{

					int max = Math.max(Math.max(r, g), b);
					int min = Math.min(Math.min(r, g), b);

					// Lightness value
					l = (min + max) >> 1;

					// Chroma (difference between max & min values)
					c = (max - min);

					// Saturation value
					if (l <= 0) {
						s = 0; // Fully desaturated
					} else {
						if (l <= 127) {
							// max + min is at least 2 here, because l <= 0 catches sums of 0 and
							// 1. For r 200, g 100, b 0: l 100, c 200, s 256.
							s = (c << 8) / (max + min);

						} else {
							// max + min is at most 510, so the divisor is at least 2.
							s = (c << 8) / ((512 - max) - min);
						}
					}

					// Rebuild the colour with the given hue.
					{

						if (l <= 128) {
							// Fixed point, with 256 standing for 1.0.
							a = (l * (256 + s)) >> 8;
						} else {
							a = (l + s) - ((l * s) >> 8);
						}

						if (a <= 0) {
							r = 0;
							g = 0;
							b = 0;

						} else {
							z = l + l - a;
							y = a - z;

							// Hue sector (0..5) and the position within it.
							hueMantissa = (hue + 1) * 6 - 1;
							hueInt = hueMantissa + 1 >> 8;
							hueDec = hueMantissa - (hueInt << 8);

							x = (1 + y) * (1 + hueDec) >> 8;

							rise = z + x;
							fall = a - x;

							// Only sectors 0..5 recolour. A hue of 255 or above gives 6 or more,
							// which falls to default and keeps the colour as read.
							switch (hueInt) {

							case 0:
								r = a;
								g = rise;
								b = z;
								break;

							case 1:
								r = fall;
								g = a;
								b = z;
								break;

							case 2:
								r = z;
								g = a;
								b = rise;
								break;

							case 3:
								r = z;
								g = fall;
								b = a;
								break;

							case 4:
								r = rise;
								g = z;
								b = a;
								break;

							case 5:
								r = a;
								g = z;
								b = fall;
								break;

							default:
								break;

							}
						}

					}

				}

				// BGR
				png[pos] = (byte) b;
				pos -= 1;
				png[pos] = (byte) g;
				pos -= 1;
				png[pos] = (byte) r;

			}
			// pos ends each pass on the entry's red byte, so +3 reaches the next entry.
			pos += 3;
			remaining -= 3;
		}

		// CRC
		pos -= plteLength + 4;
		writeCrc(png, pos, 4 + plteLength);

	}

	/**
	 * This method returns the position of the first chunk of a given type
	 * within a PNG image.
	 * 
	 * @param png The PNG image's byte array.
	 * @param type The integer type of chunk to search for.
	 * @param start The position to begin searching from.
	 * @return The position of the chunk's length field, or -1.
	 */
	public static int findChunk(byte[] png, int type, int start) {
		// Callers pass 8 to skip the PNG signature.
		int pos = start;
		int len = 0;
		int tmpType = 0;
		boolean found = false;

		do {
			len = (((png[pos] & 0xFF) << 24) + ((png[pos + 1] & 0xFF) << 16) + ((png[pos + 2] & 0xFF) << 8) + (png[pos + 3] & 0xFF));

			tmpType = (((png[pos + 4] & 0xFF) << 24) + ((png[pos + 5] & 0xFF) << 16) + ((png[pos + 6] & 0xFF) << 8) + (png[pos + 7] & 0xFF));
			if (tmpType == type) {
				found = true;
			} else {
				// Each skipped chunk takes 12 bytes plus its data length.
				pos += 8; // Length & type
				pos += len; // Data
				pos += 4; // CRC
			}
		} while (!found && pos < png.length);

		// -1 when the walk passes the end without a match.
		if (pos < png.length) {
			return pos;
		} else {
			return -1;
		}

	}

	/**
	 * This method returns the size of the first chunk of a given type within a
	 * PNG image.
	 * 
	 * @param png The PNG image's byte array.
	 * @param type The integer type of chunk to search for.
	 * @param start The position to begin searching from.
	 * @return The size of the chunk's data portion, or -1.
	 */
	public static int findChunkLength(byte[] png, int type, int start) {
		int pos = start;
		int len = 0;
		int tmpType = 0;
		boolean found = false;

		do {
			len = (((png[pos] & 0xFF) << 24) + ((png[pos + 1] & 0xFF) << 16) + ((png[pos + 2] & 0xFF) << 8) + (png[pos + 3] & 0xFF));

			tmpType = (((png[pos + 4] & 0xFF) << 24) + ((png[pos + 5] & 0xFF) << 16) + ((png[pos + 6] & 0xFF) << 8) + (png[pos + 7] & 0xFF));
			if (tmpType == type) {
				found = true;
			} else {
				pos += 8; // Length & type
				pos += len; // Data
				pos += 4; // CRC
			}
		} while (!found && pos < png.length);

		if (pos < png.length) {
			// len was read from the matching chunk's own length field.
			return len;
		} else {
			return -1;
		}

	}

	/**
	 * Builds the lookup table for the CRC-32 used by PNG chunks.
	 */
	private static void initCrcTable() {
		final long POLYNOMIAL = 0xEDB88320L;
		int i, j;
		long r;
		i = 256;
		while (--i >= 0) {
			r = i;
			for (j = 0; j < 8; j++) {
				if ((r & 1) != 0) {
					// Reflected polynomial, processing low bits first. long keeps the shifts free
					// of sign bits.
					r = POLYNOMIAL ^ (r >> 1);
				} else {
					r >>= 1;
				}
			}
			crcTable[i] = (int) r;
		}
		crcTableReady = true;
	}

	/**
	 * This method writes a CRC to a PNG chunk.
	 * 
	 * @param png The PNG image's byte array.
	 * @param offset The offset of the first byte covered (the chunk type).
	 * @param length The number of bytes covered; the CRC is written after them.
	 */
	public static void writeCrc(byte[] png, int offset, int length) {
		// The table is built on first use.
		if (!crcTableReady) {
			initCrcTable();
		}
		
		long c = 0xFFFFFFFFL;

		for (int n = 0; n < length; n++) {
			// The mask stops table entries with the top bit set from sign-extending into the long.
			c = (crcTable[(int) ((c ^ (png[offset + n] & 0xFF)) & 0xFF) ] & 0xFFFFFFFFL) ^ (c >> 8);
		}

		c ^= 0xFFFFFFFFL;

		// Written big-endian, as PNG stores chunk CRCs.
		png[offset + length] = (byte) ((c >> 24));
		png[offset + length + 1] = (byte) ((c >> 16));
		png[offset + length + 2] = (byte) ((c >> 8));
		png[offset + length + 3] = (byte) ((c));
	}

	/**
	 * This method writes an Adler-32 checksum after a block of data.
	 * 
	 * @param png The PNG image's byte array.
	 * @param offset The offset of the data.
	 * @param length The length of the data.
	 */
	public static void writeAdler32(byte[] png, int offset, int length) {
		final int ADLER32_BASE = 65521;

		int s1 = 1;
		int s2 = 0;

		for (int n = 0; n < length; n++) {
			s1 += png[offset + n] & 0xFF;
			// Reducing after every byte keeps s1 and s2 below 65521, so the int sums cannot
			// overflow.
			s1 %= ADLER32_BASE;
			s2 += s1;
			s2 %= ADLER32_BASE;
		}

		int adlerSum = (s2 << 16) + s1;

		png[offset + length] = (byte) (adlerSum >> 24);
		png[offset + length + 1] = (byte) (adlerSum >> 16);
		png[offset + length + 2] = (byte) (adlerSum >> 8);
		png[offset + length + 3] = (byte) (adlerSum);
	}
}
