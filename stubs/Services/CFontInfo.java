// Stand-in for the host runtime: an empty type the object only passes on.
package Services;

public class CFontInfo
{
}
