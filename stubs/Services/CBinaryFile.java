// Stand-in for the host runtime: reads the editor data that the host stored for the object,
// little-endian.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile
{
	ByteBuffer buffer;

	public CBinaryFile(byte[] data)
	{
		buffer=ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return buffer.getShort();
	}

	public int readInt()
	{
		return buffer.getInt();
	}

	/**
	 * Bytes R,G,B,0 give 0xBBGGRR.
	 */
	public int readColor()
	{
		return buffer.getInt();
	}

	/**
	 * Reads bytes up to a zero, one byte a character.
	 */
	public String readString()
	{
		StringBuilder s=new StringBuilder();
		byte b;
		while ((b=buffer.get())!=0)
			s.append((char)(b&0xFF));
		return s.toString();
	}

	public int getFilePointer()
	{
		return buffer.position();
	}

	public void seek(int pos)
	{
		buffer.position(pos);
	}
}
