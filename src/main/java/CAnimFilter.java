import java.awt.image.BufferedImage;

// --------------------------------------------------------------------------------------
//
// ANIMATION FILTER
//
// --------------------------------------------------------------------------------------
/**
 * Base of the filters that decode one animation format. open reads the headers and fills the size,
 * the frame count, the total duration in milliseconds and the loop count.
 */
abstract class CAnimFilter
{
	byte[]			mem;
	int				width;
	int				height;
	int				nFrames;
	int				animDuration;
	int				loop;
	boolean			bGlobalTransparent=false;
	int				globalTransparentColor;

	/**
	 * color is 0xBBGGRR, or 0xFFFFFFFF for the colour of the top-left pixel.
	 */
	public void setGlobalTransparent(int color)
	{
		bGlobalTransparent=true;
		globalTransparentColor=color;
	}

	public abstract boolean open(String name, byte[] mem);

	public abstract BufferedImage getFrame(int n);

	public abstract int getFrameDelay(int frame);
}
