// Stand-in for the host runtime: the base of an extension object.
package Extensions;

import RunLoop.CRun;

public class CRunExtension
{
	public CExtension ho;
	public CRun rh;

	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}
}
