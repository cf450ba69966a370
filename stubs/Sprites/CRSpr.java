// Stand-in for the host runtime: the object's sprite settings (ros).
package Sprites;

public class CRSpr
{
	public int rsEffect;
}
