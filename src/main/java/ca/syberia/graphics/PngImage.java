/*
 * Encodes an Image as a PNG with an 8-bit palette. write emits the chunk sequence, and writeChunk
 * frames each chunk with a length and a CRC. getAsStream collects that same output in memory. The
 * pixel rows come straight from the inherited array, whose extra first byte in each row is the PNG
 * filter type, set to none by createPixels.
 */
package ca.syberia.graphics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngImage extends Image
{
	private static final int PNG_BYTES_PER_PIXEL = 3;
	private static final int BIT_DEPTH_8 = 8;
	private static final int COLOUR_TYPE_PALETTE = 3;
	private static final int COMPRESSION_METHOD_DEFLATE = 0;
	private static final int FILTER_METHOD_ADAPTIVE = 0;
	private static final int INTERLACE_METHOD_NONE = 0;
	private static final int FILTER_TYPE_NONE = 0;
	
	public PngImage(int width, int height) 
	{
		super(width, height);
	}

	public ByteArrayOutputStream getAsStream()
	{
		// The initial capacity is only a size hint; the stream grows as needed.
		ByteArrayOutputStream pngStream = new ByteArrayOutputStream( getWidth() * getHeight() * PNG_BYTES_PER_PIXEL );
		write(pngStream);
		return pngStream;
	}

	public void write(OutputStream out)
	{
		// Chunk order is fixed by PNG: header first, palette before data, end last. An IO failure
		// of out is rethrown as an UncheckedIOException, which stops the write.
		writeSignature(out);
		writeHeader(out);
		writePalette(out);
		writeData(out);
		writeEnd(out);	
	}

	/**
	 * Called from the Image constructor after width and height are set but before the PngImage
	 * constructor body runs, so it relies only on the inherited getters.
	 */
	protected byte[] createPixels()
	{
		// Extend by 1 wide - extra byte used for PNG encode filter type.
		byte[] pixels = new byte[(getWidth()+1)*getHeight()];
		// Set filter type to none.
		for (int i=0; i<getHeight(); i++)
		{
			pixels[i*(getWidth()+1)] = FILTER_TYPE_NONE;
		}
		
		return pixels;
	}

	private void writeSignature(OutputStream out)
	{
		byte[] sig = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
		
		try
		{
			out.write(sig);
		} 
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	private void writeHeader(OutputStream out)
	{
		byte[] type = {73, 72, 68, 82};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		
		try
		{
			// Width and height go out as 4-byte big-endian integers, which with the five
			// single-byte fields makes a 13-byte header body.
			data.writeInt(getWidth());
			data.writeInt(getHeight());
			data.writeByte(BIT_DEPTH_8);			
			data.writeByte(COLOUR_TYPE_PALETTE);
			data.writeByte(COMPRESSION_METHOD_DEFLATE);
			data.writeByte(FILTER_METHOD_ADAPTIVE);
			data.writeByte(INTERLACE_METHOD_NONE);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		writeChunk(type, bytes.toByteArray(), out);
	}

	private void writePalette(OutputStream out)
	{
		byte[] type = {80, 76, 84, 69};
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		try
		{
			// Entries are written in palette order, so each pixel's stored index selects the
			// matching entry.
			for (int i=0; i<getPaletteColors().size(); i++)
			{
				Color colour = (Color)getPaletteColors().get(i);
				data.write(colour.getBytes());
			}			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		writeChunk(type, data.toByteArray(), out);
	}
	
	private void writeData(OutputStream out)
	{
		byte[] type = {73, 68, 65, 84};
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	    // Deflates the whole pixel array, filter bytes included, as one zlib stream with no
	    // compression; end releases the Deflater's native memory once finish has flushed
	    // everything.
	    Deflater compresser = new Deflater(Deflater.NO_COMPRESSION);
	    DeflaterOutputStream deflater = new DeflaterOutputStream( data, compresser);

		try
		{
	     	deflater.write(getPixels());
	     	deflater.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		compresser.end();
		
		writeChunk(type, data.toByteArray(), out);
	}
	
	private void writeEnd(OutputStream out)
	{
		byte[] type = {73, 69, 78, 68};
		writeChunk(type, null, out);
	}
	
	private void writeChunk(byte[] type, byte[] data, OutputStream out)
	{
		DataOutputStream dataOut = new DataOutputStream( out);
		int length = 0;
		
		// A null body means an empty chunk, which is how writeEnd uses it.
		if (data != null)
		{
			length = data.length;
		}
		
		CRC32 crc = new CRC32();
		// The CRC covers the type and the body but not the length field.
		crc.update(type);
		if (data != null) 
		{
			crc.update(data);
		}

		try
		{
			// The length counts only the body bytes.
			dataOut.writeInt(length);
			out.write(type);			
			if (data != null) 
			{
				out.write(data);
			}
			// getValue returns the 32-bit CRC in a long; the int cast keeps those 32 bits for
			// writeInt.
			dataOut.writeInt((int)crc.getValue());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
