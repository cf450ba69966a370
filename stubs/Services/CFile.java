// Stand-in for the host runtime: reads a file, or bytes in memory, little-endian.
package Services;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CFile
{
	byte[] data;
	int pointer=0;

	public CFile(String name, String mode) throws IOException
	{
		this(Files.readAllBytes(Paths.get(name)));
	}

	public CFile(byte[] data)
	{
		this.data=data;
	}

	public void seek(long pos) throws IOException
	{
		pointer=(int)pos;
	}

	/**
	 * Returns the count read, less than the buffer's length at the end of the data.
	 */
	public int read(byte[] buffer) throws IOException
	{
		int n=Math.max(0, Math.min(buffer.length, data.length-pointer));
		System.arraycopy(data, pointer, buffer, 0, n);
		pointer+=n;
		return n;
	}

	public byte readByte() throws IOException
	{
		if (pointer>=data.length)
			throw new EOFException();
		return data[pointer++];
	}

	public int readUnsignedByte() throws IOException
	{
		return readByte()&0xFF;
	}

	public short readAShort() throws IOException
	{
		int low=readUnsignedByte();
		return (short)(low|(readUnsignedByte()<<8));
	}

	public void skipBytes(int n) throws IOException
	{
		pointer+=n;
	}

	public long getFilePointer() throws IOException
	{
		return pointer;
	}

	public void close()
	{
	}
}
