// Stand-in for the host runtime: the services the object calls.
package Services;

import java.awt.image.BufferedImage;
import java.io.File;

public class CServices
{
	/**
	 * The text after the last dot of the name, or null.
	 */
	public static String getExtension(File f)
	{
		String name=f.getName();
		int i=name.lastIndexOf('.');
		if (i<0)
			return null;
		return name.substring(i+1);
	}

	/**
	 * Gives alpha 0 to every pixel of the 0xBBGGRR colour; 0xFFFFFFFF means the colour of the
	 * top-left pixel.
	 */
	public static void createTransparency(BufferedImage image, int color)
	{
		if (color==0xFFFFFFFF)
			color=toBGR(image.getRGB(0, 0));
		for (int y=0; y<image.getHeight(); y++)
		{
			for (int x=0; x<image.getWidth(); x++)
			{
				int rgb=image.getRGB(x, y);
				if (toBGR(rgb)==color)
					image.setRGB(x, y, rgb&0xFFFFFF);
			}
		}
	}

	static int toBGR(int rgb)
	{
		return ((rgb&0xFF)<<16)|(rgb&0xFF00)|((rgb>>16)&0xFF);
	}
}
