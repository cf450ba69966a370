import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The start: plays the host runtime's part for one CRunkcanim object. Usage:
 * KcanimExample FILE [flags=N] [skip=N] [color=N] [effect=N], then one command a line on standard
 * input: wait MS, action N [PARAM], condition N [OP VALUE], expression N, save FILE.png.
 */
public class KcanimExample
{
	static final String[] OPTIONS={"flags=", "skip=", "color=", "effect="};

	/**
	 * Builds the editor data (flags, frame-skip limit, the file in the 264-byte name field, new
	 * flags 0, the 0xBBGGRR colour as bytes R,G,B,0), creates the object with its ho and rh, and
	 * calls createRunObject, as the host does. effect is the object's effect bits.
	 */
	public static CRunkcanim create(String file, int flags, int skip, int color, int effect)
	{
		ByteBuffer data=ByteBuffer.allocate(4+264+8).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short)flags);
		data.putShort((short)skip);
		byte[] name=file.getBytes(StandardCharsets.ISO_8859_1);
		data.put(name, 0, Math.min(name.length, 263));
		data.position(4+264);
		data.putInt(0);
		data.putInt(color&0xFFFFFF);

		CRunkcanim object=new CRunkcanim();
		new CExtension(object).ros.rsEffect=effect;
		object.rh=new CRun();
		object.createRunObject(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
		return object;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length<1)
		{
			System.err.println("usage: KcanimExample FILE [flags=N] [skip=N] [color=N] [effect=N]");
			System.exit(1);
		}
		int[] values=new int[OPTIONS.length];
		for (int i=1; i<args.length; i++)
		{
			for (int n=0; n<OPTIONS.length; n++)
			{
				if (args[i].startsWith(OPTIONS[n]))
					values[n]=Long.decode(args[i].substring(OPTIONS[n].length())).intValue();
			}
		}
		CRunkcanim object=create(args[0], values[0], values[1], values[2], values[3]);

		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line=in.readLine())!=null)
		{
			String[] w=line.trim().split("\\s+", 3);
			switch (w[0])
			{
			case "wait":
				// The host's ticks: handleRunObject every 20 ms of real time.
				long end=System.currentTimeMillis()+Long.parseLong(w[1]);
				do
				{
					Thread.sleep(Math.max(0, Math.min(20, end-System.currentTimeMillis())));
					object.handleRunObject();
				}
				while (System.currentTimeMillis()<end);
				break;
			case "action":
				CActExtension act;
				if (w.length<3)
					act=new CActExtension();
				else if (w[2].matches("-?\\d+"))
					act=new CActExtension(Integer.valueOf(w[2]));
				else
					act=new CActExtension(w[2]);
				object.action(Integer.parseInt(w[1]), act);
				break;
			case "condition":
				String[] compare={"=", "0"};
				if (w.length>2)
					compare=w[2].split("\\s+");
				CCndExtension cnd=new CCndExtension(compare[0], Integer.parseInt(compare[1]));
				System.out.println(object.condition(Integer.parseInt(w[1]), cnd));
				break;
			case "expression":
				CValue value=object.expression(Integer.parseInt(w[1]));
				System.out.println(value!=null ? String.valueOf(value.getInt()) : "no such expression");
				break;
			case "save":
				BufferedImage surface=object.getRunObjectSurface();
				if (surface==null)
					System.out.println("no surface (hidden or no animation)");
				else
					ImageIO.write(surface, "png", new File(w[1]));
				break;
			case "":
				break;
			default:
				System.out.println("unknown command: "+w[0]);
			}
		}
	}
}
