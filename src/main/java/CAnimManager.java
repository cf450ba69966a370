import Services.CFile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

// --------------------------------------------------------------------------------------
//
// ANIMATION MANAGER
//
// --------------------------------------------------------------------------------------
/**
 * Opens an animation file with the filter that accepts its format, and hands the calls on to it.
 */
class CAnimManager
{
	CAnimFilter			filter=null;

	/**
	 * Opens the file name, or mem when name is null. Returns false when no filter accepts it or
	 * the filter fails to open it.
	 */
	public boolean open(String name, byte[] mem)
	{
		CFile fc;
		try
		{
			if (name!=null)
				fc=new CFile(name, "r");
			else
				fc=new CFile(mem);
		}
		catch (IOException e)
		{
			return false;
		}
		if (CGifFilter.isFormat(fc))
			filter=new CGifFilter();
		else if (CFliFilter.isFormat(fc))
			filter=new CFliFilter();
		else
			return false;
		fc.close();
		return filter.open(name, mem);
	}

	public int getNFrames()
	{
		return filter.nFrames;
	}

	public int getWidth()
	{
		return filter.width;
	}

	public int getHeight()
	{
		return filter.height;
	}

	public int getFrameDelay(int frame)
	{
		return filter.getFrameDelay(frame);
	}

	public BufferedImage getFrame(int n)
	{
		return filter.getFrame(n);
	}

	public void setGlobalTransparent(int color)
	{
		filter.setGlobalTransparent(color);
	}

	/**
	 * A new ImageIO reader for the format, or null when there is none.
	 */
	static ImageReader getReader(String format)
	{
		Iterator<ImageReader> readers=ImageIO.getImageReadersByFormatName(format);
		if (readers.hasNext())
			return readers.next();
		return null;
	}
}
