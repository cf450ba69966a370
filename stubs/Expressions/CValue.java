// Stand-in for the host runtime: the value an expression returns.
package Expressions;

public class CValue
{
	int value;

	public CValue(int value)
	{
		this.value=value;
	}

	public int getInt()
	{
		return value;
	}
}
