// Stand-in for the host runtime: an action's parameters, as the host hands them to the object.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	Object[] params;

	public CActExtension(Object... params)
	{
		this.params=params;
	}

	public int getParamExpression(CRun rhPtr, int num)
	{
		return ((Number)params[num]).intValue();
	}

	public String getParamFilename(CRun rhPtr, int num)
	{
		return (String)params[num];
	}
}
