// Stand-in for the host runtime: the object's side in the host (ho), for one extension.
package Extensions;

import Sprites.CRSpr;

import java.io.File;

public class CExtension
{
	public CRunExtension ext;
	public CRSpr ros=new CRSpr();
	public int width;
	public int height;

	public CExtension(CRunExtension ext)
	{
		this.ext=ext;
		ext.ho=this;
	}

	/**
	 * A relative name is taken from the working directory.
	 */
	public String relocatePathname(String name)
	{
		return new File(name).getAbsolutePath();
	}

	public void setWidth(int width)
	{
		this.width=width;
	}

	public void setHeight(int height)
	{
		this.height=height;
	}

	/**
	 * Nothing to do: the example calls handleRunObject every tick.
	 */
	public void reHandle()
	{
	}

	public void pause()
	{
		ext.pauseRunObject();
	}

	public void resume()
	{
		ext.continueRunObject();
	}
}
