// Stand-in for the host runtime: a condition with its comparison operator and operand.
package Conditions;

import Expressions.CValue;
import RunLoop.CRun;

public class CCndExtension
{
	String operator;
	int operand;

	/**
	 * operator is one of =, <>, <, <=, >, >=.
	 */
	public CCndExtension(String operator, int operand)
	{
		this.operator=operator;
		this.operand=operand;
	}

	public boolean compareValues(CRun rhPtr, int num, CValue value)
	{
		int v=value.getInt();
		switch (operator)
		{
		case "<>":
			return v!=operand;
		case "<":
			return v<operand;
		case "<=":
			return v<=operand;
		case ">":
			return v>operand;
		case ">=":
			return v>=operand;
		default:
			return v==operand;
		}
	}
}
