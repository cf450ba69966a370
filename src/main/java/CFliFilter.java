import Services.CFile;
import Services.CServices;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

// --------------------------------------------------------------------------------------
//
// FLI / FLC FILTER
//
// --------------------------------------------------------------------------------------
class CFliFilter extends CAnimFilter
{
	/**
	 * pixels holds the palette index of every pixel; each frame's chunks change it and the palette,
	 * then the canvas is drawn from both. position is the offset of the next frame's chunk, and
	 * lastFrame the index last decoded, or -1 before any frame.
	 */
	CFile				fc=null;
	BufferedImage		globalImage=null;
	byte[]				pixels;
	int[]				palette;
	int					frameDelay;
	long				firstFrame;
	long				position;
	int					lastFrame;

	CFliFilter()
	{
		palette=new int[256];
	}

	/**
	 * Accepts the magic number 0xAF11 (FLI) or 0xAF12 (FLC) at offset 4. A read failure counts as
	 * neither.
	 */
	public static boolean isFormat(CFile fc)
	{
		try
		{
			fc.seek(4);
			int magic=fc.readAShort()&0xFFFF;
			return magic==0xAF11 || magic==0xAF12;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the 128-byte header. Every frame lasts the speed: FLC gives it in milliseconds, FLI in
	 * 1/70 s. The first FLC frame is at the offset stored at 80, the first FLI frame at 128.
	 */
	public boolean open(String name, byte[] mem)
	{
		this.mem=mem;
		try
		{
			if (name!=null)
				fc=new CFile(name, "r");
			else
				fc=new CFile(mem);
			fc.seek(4);
			boolean bFlc=(fc.readAShort()&0xFFFF)==0xAF12;
			nFrames=fc.readAShort()&0xFFFF;
			width=fc.readAShort()&0xFFFF;
			height=fc.readAShort()&0xFFFF;
			// Skips the depth and the flags.
			fc.skipBytes(4);
			if (bFlc)
			{
				frameDelay=readInt();
				fc.seek(80);
				firstFrame=readInt();
			}
			else
			{
				frameDelay=(fc.readAShort()&0xFFFF)*1000/70;
				firstFrame=128;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		if (width<=0 || height<=0 || (long)width*height>Integer.MAX_VALUE)
			return false;
		animDuration=frameDelay*nFrames;
		pixels=new byte[width*height];
		globalImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		rewind();
		return true;
	}

	int readInt() throws IOException
	{
		return (fc.readAShort()&0xFFFF)|(fc.readAShort()<<16);
	}

	/**
	 * Goes back to before frame 0, with every pixel and palette entry 0.
	 */
	void rewind()
	{
		Arrays.fill(pixels, (byte)0);
		Arrays.fill(palette, 0);
		position=firstFrame;
		lastFrame=-1;
	}

	/**
	 * Decodes the next frame chunk; chunks of another type are skipped by their size. On a read
	 * error the canvas is unchanged but lastFrame has still advanced.
	 */
	public void load()
	{
		lastFrame++;
		try
		{
			int type=0;
			while (type!=0xF1FA)
			{
				fc.seek(position);
				int size=readInt();
				if (size<=0)
					return;
				type=fc.readAShort()&0xFFFF;
				position+=size;
			}
			int nChunks=fc.readAShort()&0xFFFF;
			fc.skipBytes(8);
			long chunk=fc.getFilePointer();
			for (int c=0; c<nChunks; c++)
			{
				fc.seek(chunk);
				chunk+=readInt();
				switch (fc.readAShort())
				{
					case 4:			// COLOR_256
						readColors(255);
						break;
					case 11:		// COLOR_64
						readColors(63);
						break;
					case 13:		// BLACK
						Arrays.fill(pixels, (byte)0);
						break;
					case 15:		// BYTE_RUN
						byteRun();
						break;
					case 16:		// FLI_COPY
						fc.read(pixels);
						break;
					case 12:		// DELTA_FLI
						deltaFli();
						break;
					case 7:			// DELTA_FLC
						deltaFlc();
						break;
				}
			}
		}
		catch (IOException e)
		{
			return;
		}
		int[] argb=new int[pixels.length];
		for (int i=0; i<pixels.length; i++)
		{
			int c=palette[pixels[i]&0xFF];
			argb[i]=0xFF000000|((c&0xFF)<<16)|(c&0xFF00)|((c>>16)&0xFF);
		}
		globalImage.setRGB(0, 0, width, height, argb, 0, width);
	}

	/**
	 * Packets of entries to skip and entries to set (0 means 256), then R,G,B for each, from 0 to
	 * max. Colors are kept as 0xBBGGRR, as in CGifFilter.
	 */
	void readColors(int max) throws IOException
	{
		int nPackets=fc.readAShort()&0xFFFF;
		int index=0;
		for (int p=0; p<nPackets; p++)
		{
			index+=fc.readUnsignedByte();
			int n=fc.readUnsignedByte();
			if (n==0)
				n=256;
			for (int i=0; i<n; i++, index++)
			{
				int r=fc.readUnsignedByte()*255/max;
				int g=fc.readUnsignedByte()*255/max;
				int b=fc.readUnsignedByte()*255/max;
				palette[index&0xFF]=(b<<16)|(g<<8)|r;
			}
		}
	}

	/**
	 * Pixels outside the canvas are dropped.
	 */
	void setPixel(int x, int y, byte index)
	{
		if (x>=0 && x<width && y>=0 && y<height)
			pixels[y*width+x]=index;
	}

	/**
	 * Each line: a packet count to ignore, then signed counts until the line is full: positive
	 * repeats the next byte, negative copies that many bytes.
	 */
	void byteRun() throws IOException
	{
		for (int y=0; y<height; y++)
		{
			fc.skipBytes(1);
			int x=0;
			while (x<width)
			{
				int count=fc.readByte();
				if (count>0)
				{
					byte index=fc.readByte();
					for (int i=0; i<count; i++)
						setPixel(x++, y, index);
				}
				else
				{
					for (int i=0; i<-count; i++)
						setPixel(x++, y, fc.readByte());
				}
			}
		}
	}

	/**
	 * The first line and the line count, then for each line packets of an x skip and a signed
	 * count: positive copies that many bytes, negative repeats the next byte.
	 */
	void deltaFli() throws IOException
	{
		int y=fc.readAShort()&0xFFFF;
		int nLines=fc.readAShort()&0xFFFF;
		for (int l=0; l<nLines; l++, y++)
		{
			int nPackets=fc.readUnsignedByte();
			int x=0;
			for (int p=0; p<nPackets; p++)
			{
				x+=fc.readUnsignedByte();
				int count=fc.readByte();
				if (count>0)
				{
					for (int i=0; i<count; i++)
						setPixel(x++, y, fc.readByte());
				}
				else
				{
					byte index=fc.readByte();
					for (int i=0; i<-count; i++)
						setPixel(x++, y, index);
				}
			}
		}
	}

	/**
	 * The line count, then each line starts with words until its packet count: top bits 11 skip
	 * -word lines, 10 set the line's last pixel to the low byte. Each packet: an x skip and a
	 * signed count of words of 2 pixels, positive copied, negative the next word repeated.
	 */
	void deltaFlc() throws IOException
	{
		int nLines=fc.readAShort()&0xFFFF;
		int y=0;
		for (int l=0; l<nLines; l++, y++)
		{
			short word=fc.readAShort();
			while ((word&0x8000)!=0)
			{
				if ((word&0x4000)!=0)
					y-=word;
				else
					setPixel(width-1, y, (byte)word);
				word=fc.readAShort();
			}
			int x=0;
			for (int p=0; p<word; p++)
			{
				x+=fc.readUnsignedByte();
				int count=fc.readByte();
				if (count>0)
				{
					for (int i=0; i<count*2; i++)
						setPixel(x++, y, fc.readByte());
				}
				else
				{
					byte first=fc.readByte();
					byte second=fc.readByte();
					for (int i=0; i<-count; i++)
					{
						setPixel(x++, y, first);
						setPixel(x++, y, second);
					}
				}
			}
		}
	}

	/**
	 * Returns the shared canvas, which the next call overwrites. Each frame builds on all earlier
	 * ones, so going backwards replays from frame 0. Returns null when n >= nFrames.
	 */
	public BufferedImage getFrame(int n)
	{
		if (n<nFrames)
		{
			if (lastFrame>=n)
				rewind();
			while (lastFrame!=n)
				load();
			makeTransparent(n);
			return globalImage;
		}
		else
			return null;
	}

	/**
	 * FLI and FLC have no transparency of their own: only the global transparent color applies.
	 */
	public void makeTransparent(int frame)
	{
		if (bGlobalTransparent)
			CServices.createTransparency(globalImage, globalTransparentColor);
	}

	public int getFrameDelay(int frame)
	{
		return frameDelay;
	}
}
