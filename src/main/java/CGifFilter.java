/*
 * Decodes GIF animations for the animation manager by combining a hand-written header scan with
 * the ImageIO GIF reader. open first runs readHeaders, which walks the GIF block structure once to
 * collect the size, frame count, per-frame delays, offsets and transparency into imageList. It
 * then calls openFile to attach a forward-only ImageReader. getFrame composites decoded frames in
 * order onto the shared globalImage canvas through load, tracking progress in lastFrame. load and
 * makeTransparent index imageList, so the header scan must have run first.
 */
import Services.CFile;
import Services.CServices;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

// --------------------------------------------------------------------------------------
//
// GIF FILTER
//
// --------------------------------------------------------------------------------------
class CGifFilter extends CAnimFilter
{
	String			filename;
	BufferedInputStream					in=null;
	ImageInputStream					stream=null;
	ImageReadParam						imageParam=null;
	ImageReader							reader=null;
	BufferedImage						globalImage=null;	
	ArrayList<CGifImage>						imageList;
	/**
	 * Index of the frame last drawn onto globalImage; openFile resets it to -1 so the next load
	 * reads frame 0.
	 */
	int									lastFrame;
	int[]								palette;

	
	CGifFilter()
	{
		imageList=new ArrayList<CGifImage>();
		palette=new int[256];
	}
	
	public static boolean isFormat(CFile fc)
	{
		byte[] head=new byte[13];
		try
		{
			fc.seek(0);
			fc.read(head);
			// Accepts "GIF" followed by two digits and a letter, so both GIF87a and GIF89a pass;
			// an I/O error yields false.
			if (head[0]!='G' || head[1]!='I' || head[2]!='F'
			|| head[3]<'0' || head[3]>'9'
			|| head[4]<'0' || head[4]>'9'
			|| head[5]<'A' || head[5]>'z')
				return false;
			return true;
		}
		catch (IOException e1)
		{
			return false;
		}
	}
	
	
	public boolean open(String name, byte[] mem)
	{
		filename=name;
		this.mem=mem;
		if (readHeaders()==false)
			return false;
		// Rejects empty sizes and areas beyond Integer.MAX_VALUE before allocating the ARGB
		// canvas; the 16-bit fields allow 65535 x 65535, about 4.29 billion pixels, which fails
		// here.
		if (width<=0 || height<=0 || (long)width*height>Integer.MAX_VALUE)
			return false;
		if (openFile()==false)
			return false;
		globalImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		return true;	
	}
	
	public boolean openFile()
	{
		close();
		lastFrame=-1;
		try
		{
			if (filename!=null)
			{
				in=new BufferedInputStream(new FileInputStream(new File(filename)));
				stream=ImageIO.createImageInputStream(in);
			}
			else
			{
				in=new BufferedInputStream(new ByteArrayInputStream(mem));
				stream=ImageIO.createImageInputStream(in);
			}
		}
		catch (IOException e)
		{
			in=null;
			stream=null;
			return false;
		}		
		reader=CAnimManager.getReader("GIF");
		if (reader!=null)
		{
			// The stream is set seek-forward-only with metadata ignored, which is why getFrame
			// reopens the file instead of reading backwards.
			reader.setInput(stream, true, true);			
			imageParam=reader.getDefaultReadParam();			 
			return true;
		}
		try
		{
			stream.close();
			stream=null;
			in.close();
			in=null;
		}
		catch (IOException e)				
		{			
		}
		return false;
	}
	
	public void close()
	{
		try
		{
			if (reader!=null)
			{
				reader.dispose();
				reader=null;
			}				
			if (stream!=null)
			{
				stream.close();
				stream=null;
			}
			if (in!=null)
			{
				in.close();
				in=null;
			}
		}
		catch (IOException e)
		{			
		}
	}
	
	public boolean readHeaders()
	{		
		CFile fc;
		if (filename!=null)
		{
			try 
			{				
				fc=new CFile(filename, "r");
			}
			catch (IOException e)
			{
				return false;
			}
		}
		else
		{
			fc=new CFile(mem);
		}
		nFrames=0;
		animDuration=0;
		loop=-1;
		
		byte[] head=new byte[13];
		try
		{
			fc.seek(0);
			fc.read(head);
			if (head[0]!='G' || head[1]!='I' || head[2]!='F'
			|| head[3]<'0' || head[3]>'9'
			|| head[4]<'0' || head[4]>'9'
			|| head[5]<'A' || head[5]>'z')
			{
				fc.close();
				return false;
			}
			width=(head[6]&0xFF)|((head[7]&0xFF)<<8);
			height=(head[8]&0xFF)|((head[9]&0xFF)<<8);
			int i;
			boolean bGlobal=false;			
			// Table size is 2 to the power of the low three bits plus one, e.g. bits 7 give 256
			// entries of three bytes each.
			short nc=(short)(1<<((head[10]&0x7)+1));			
			if ((head[10]&0x80)!=0)
			{
				bGlobal=true;
				for (i=0; i<nc; i++)
				{
					int r=fc.readUnsignedByte();
					int g=fc.readUnsignedByte();
					int b=fc.readUnsignedByte();
					palette[i]=(b<<16)|(g<<8)|r;
				}
				for (i=nc; i<256; i++)
					palette[i]=0;
			}
							
			for(;;)
			{
				byte code=fc.readByte();
				if (code==0x3B)
					break;
				if (code==0x21)
				{
					code=fc.readByte();
					switch(code)
					{
						case (byte)0xFF:
							byte nSize=fc.readByte();
							// An 11-byte application identifier may be the looping block;
							// tryReadLoop then consumes it and returns 0, otherwise it rewinds and
							// returns 11 so the identifier and its sub-blocks are skipped here.
							if (nSize==11)
								nSize=tryReadLoop(fc);
							if (nSize>0)
							{
								fc.skipBytes(nSize&0xFF);
								byte block=fc.readByte();
								while (block!=0)
								{
									fc.skipBytes(block&0xFF);
									block=fc.readByte();
								}
							}
							break;
						case (byte)0xFE:		// Comment
							nSize=fc.readByte();
							while (nSize!=0)
							{
								fc.skipBytes(nSize&0xFF);
								nSize=fc.readByte();
							}
							break;
						case (byte)0xF9:            // Graphic Control Extension
							fc.skipBytes(1);
							byte[] data=new byte[4];
							fc.read(data);
							CGifImage img=new CGifImage();
							if ((data[0]&1)!=0)
							{
								img.bTransparent=true;
								img.transparentColor=palette[data[3]&0xFF];
							}
							// The delay is stored in hundredths of a second, so a value of 5
							// becomes 50 milliseconds.
							img.delay=((data[1]&0xFF)|(data[2]&0xFF)<<8)*10;
							imageList.add(img);
							animDuration+=img.delay;
							fc.skipBytes(1);
							break;
						case 1:
							nSize=fc.readByte();
							if (nSize>0)
								fc.skipBytes(nSize&0xFF);
 							byte block=fc.readByte();
							while (block!=0)
							{
								fc.skipBytes(block&0xFF);
								block=fc.readByte();
							}
							break;
					}
					continue;
				}
				if (code==0x2C)
				{
					CGifImage img;
					// A preceding graphic control extension already created this frame's entry;
					// without one a fresh entry with zero delay is added.
					if (nFrames<imageList.size())
						img=imageList.get(nFrames);
					else
					{
						img=new CGifImage();
						imageList.add(img);
					}
					img.left=fc.readAShort();
					img.top=fc.readAShort();						
					img.width=fc.readAShort();
					img.height=fc.readAShort();
					byte bit=fc.readByte();
					if ((bit&0x80)!=0)
					{
						if (nFrames==0 && !bGlobal)
						{
							int n=(1<<((bit&0x07)+1));
							for (i=0; i<n; i++)
								fc.skipBytes(3);
						}
						else 
							fc.skipBytes(3*(1<<((bit&0x07)+1)));
					}
					nFrames++;
					fc.skipBytes(1);
					byte block=fc.readByte();
					while (block!=0)
					{
						fc.skipBytes(block&0xFF);
						block=fc.readByte();
					}
				}
				else break;
			}
			fc.close();
		}
		catch (IOException e)
		{
			fc.close();
			return false;
		}
		return true;
	}
						
	/**
	 * Reads 13-byte chunks looking for the NETSCAPE2.0 identifier followed by sub-block size 3 and
	 * id 1, until one matches or a read comes back short. On a match it stores the little-endian
	 * repeat count in loop, e.g. bytes 0x00 0x00 give 0, skips the terminator and returns 0.
	 * Otherwise, or on an I/O error, it seeks back to its start and returns 11.
	 */
	byte tryReadLoop(CFile fc)
	{
		byte[] signature ={'N','E','T','S','C','A','P','E','2','.','0',3,1};
		byte[] buf=new byte[13];
		long pos=0;
		try
		{
			pos=fc.getFilePointer();
			int n=fc.read(buf);
			while (n==13)
			{
				int i;
				for (i=0; i<13; i++)
				{
					if (buf[i]!=signature[i])
						break;
				}
				if (i==13)
				{
					loop=(fc.readByte()&0xFF)|((fc.readByte()&0xFF)<<8);
					fc.skipBytes(1);
					return 0;
				}
				n=fc.read(buf);
			}
		}
		catch (IOException e)
		{			
		}
		try
		{
			fc.seek(pos);
		}
		catch(IOException e)
		{
		}
		return 11;
	}
	
	public void load()
	{
		// Advances before reading, so frames are requested strictly in sequence; if the read fails
		// lastFrame still moves on and the canvas keeps its previous contents.
		lastFrame++;
		CGifImage img=imageList.get(lastFrame);
		BufferedImage im;
		try
		{
			im=reader.read(lastFrame);
		}
		catch (IOException e)
		{
			return;
		}
		Graphics g=globalImage.createGraphics();
		g.drawImage(im, img.left, img.top, null);
		g.dispose();
	}
	
	public BufferedImage getFrame(int n)
	{
		if (n<nFrames)
		{
			// Forward requests load every intermediate frame so the composite stays correct. A
			// request for the same or an earlier frame reopens the file and replays from 0, e.g.
			// lastFrame 5 and n 2 loads frames 0, 1 and 2.
			if (lastFrame+1==n)
				load();
			else if (lastFrame<n)
			{
				while (lastFrame!=n)
					load();
			}
			else 
			{
				openFile();
				while (lastFrame!=n)
					load();
			}
			makeTransparent(n);
			return globalImage;
		}
		else
			return null;
	}

	public void makeTransparent(int frame)
	{
		CGifImage img=imageList.get(frame);
		// Only acts when global transparency is enabled, and a frame's own transparent color takes
		// precedence over the global one.
		if (bGlobalTransparent)
		{
			int tc;
			if (img.bTransparent)
				tc=img.transparentColor;
			else
				tc=globalTransparentColor;
			CServices.createTransparency(globalImage, tc);
		}
	}
	
	public int getFrameDelay(int frame)
	{
		return imageList.get(frame).delay;
	}
}
