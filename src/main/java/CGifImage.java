/**
 * Per-frame GIF metadata: delay in milliseconds, transparency and placement offsets.
 */
class CGifImage
{
	int				delay;
	boolean			bTransparent;
	int				transparentColor;
	short			left;
	short			top;
	short			width;
	short			height;

	CGifImage()
	{
		delay=0;
		bTransparent=false;
		transparentColor=0;
	}

}
