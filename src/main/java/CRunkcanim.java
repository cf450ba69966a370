/*
 * Plays an animation file as a frame-timed object. createRunObject reads the stored flags, file
 * name and transparent color, then calls startAnim unless the object starts hidden; startAnim
 * opens the file through CAnimManager and shows frame 0. Each handleRunObject call turns elapsed
 * wall-clock milliseconds into frame advances, and getRunObjectSurface hands the current frame
 * image to the host. Conditions, actions and expressions are dispatched by number and share these
 * fields: animManager null means nothing is loaded, jumpToFrame holds a pending jump, and reFlags
 * carries the visible and pause bits.
 */
import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.swing.JFileChooser;

public class CRunkcanim extends CRunExtension
{
	// Flags
	public static final short OLD_FF_TRANSPARENT = 0x0001;
	public static final short FF_SKIPFRAMES = 0x0002;
	public static final short FF_PLAYFROMDISK = 0x0004;
	public static final short FF_EXTERNALFILE = 0x0008;
	public static final short OLD_FF_QUICKDISPLAY = 0x0010;
	public static final short FF_LOOP = 0x0020;
	public static final short FF_HIDDENATSTART = 0x0040;
	public static final short FF_NEWFLAGS = 0x0080;

	public static final short FF_TRANSP_FIRSTPIXEL = 0x0100;

	public static final short FF_VISIBLE = 0x1000;
	public static final short FF_PAUSE = 0x2000;
	public static final short FF_OPEN = 0x4000;

	// Specific flags
	public static final int NFF_DISPLAYERRORMSG = 0x0001;

	// Datas
	short reFlags;
	short reMaxFramesToSkip;
	int reNbFramesToPlay;
	int reNewFlags;
	int oldFlags;
	String rFileName;
	boolean bReleaseFile;
	boolean bLocalFile;
	int jumpToFrame;
	int rTimeOfCurrentFrame;
	boolean bFirstFrameLoaded;
	int dwTranspColor;
	int forcedFrameDelay;

	byte[] data = null;

	// To play
	CAnimManager			animManager = null;
	BufferedImage			image = null;
	long 					oldTime;
	int						delay;
	int						frameDelay;
	int						currentFrame;
	int						nbFrames;
	boolean 				bStopped;
	boolean					bLoop = false;

	byte[] 					pData;

	public int getNumberOfConditions()
	{
		return 4;
	}

	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		reFlags = file.readShort();
		reMaxFramesToSkip = file.readShort();

		// The file name occupies a fixed-size 264 byte field
		int pos=file.getFilePointer();
		rFileName = file.readString();
		rFileName = ho.relocatePathname(rFileName);

		file.seek(pos+264);
		reNewFlags = file.readInt();
		dwTranspColor = file.readColor();

		// Keeps the skip flag and count consistent: a zero count clears the flag and a clear flag
		// zeroes the count, so handleRunObject can read the count alone.
		if (reMaxFramesToSkip==0)
		{
			reFlags &= ~(FF_SKIPFRAMES);
		}
		if ((reFlags&FF_SKIPFRAMES)==0)
		{
			reMaxFramesToSkip = 0;
		}
		jumpToFrame = -1;
		bFirstFrameLoaded = false;
		forcedFrameDelay = 0;

		// Read the file
		if ((reFlags&FF_HIDDENATSTART)==0)
			startAnim();

		return false;
	}

	public void destroyRunObject(boolean bFast)
	{
	}

	public void startAnim()
	{
		// Returns at once when an animation is open, so starting a running animation does not
		// restart it; actNewFile clears animManager first to force a reopen.
		if (animManager!=null)
			return;
		animManager=new CAnimManager();
		// On failure animManager stays null, which the conditions, expressions and handleRunObject
		// treat as nothing loaded.
		if (animManager.open(rFileName, data)==false)
			animManager=null;
		else
		{
			currentFrame=0;
			frameDelay=animManager.getFrameDelay(0);
			nbFrames=animManager.getNFrames();
			oldTime=System.currentTimeMillis();
			delay=0;
			bLoop=false;
			if ((reFlags&FF_LOOP)!=0)
				bLoop=true;
			bStopped=false;
			ho.setWidth(animManager.getWidth());
			ho.setHeight(animManager.getHeight());
			if ((ho.ros.rsEffect&0x10000000)!=0)
			{
				int tc=dwTranspColor;
				// With first-pixel transparency the all-ones value is passed instead of the stored
				// color.
				if ((reFlags&FF_TRANSP_FIRSTPIXEL)!=0)
					tc=0xFFFFFFFF;
				animManager.setGlobalTransparent(tc);
			}
			image=animManager.getFrame(0);
			ho.reHandle();
			reFlags|=FF_VISIBLE;
			reFlags&=~FF_PAUSE;
		}
	}

	void stopAnim()
	{
		animManager=null;
	}

	/**
	 * Returns 1 when a new frame image was fetched, 0 when nothing changed and 2 when no animation
	 * is open.
	 */
	public int handleRunObject()
	{
		// The clock is sampled before any early return, so each call measures time since the
		// previous call.
		long newTime=System.currentTimeMillis();
		int elapsedTime = (int)(newTime-oldTime);
		oldTime=newTime;
		delay+=elapsedTime;

		if (animManager==null)
			return 2;

		// A pending jump is applied once; it resets the accumulated time and uses the file's delay
		// for the new frame.
		if (jumpToFrame>=0)
		{
			currentFrame=jumpToFrame;
			jumpToFrame=-1;
			frameDelay=animManager.getFrameDelay(currentFrame);
			delay=0;
			image=animManager.getFrame(currentFrame);
			return 1;
		}

		// No changes
		if (((reFlags&FF_PAUSE)!=0) || (bStopped==true))
			return 0;
		if (delay<frameDelay)
			return 0;

		// Advances one frame per elapsed frame delay, but at most reMaxFramesToSkip plus one
		// frames per call, and drops any leftover time. E.g. with every delay at 100 ms, 350 ms
		// accumulated and a skip count of 1, it advances two frames and discards the remaining 150
		// ms; with a count of 0 it advances one.
		int nbFrameToSkip = reMaxFramesToSkip;

		while (delay>=frameDelay)
		{
			delay-=frameDelay;

			currentFrame++;
			if (currentFrame>=nbFrames)
			{
				// A non-looping animation stops on its last frame and stays there, while a looping
				// one wraps to frame 0.
				if (bLoop==false)
				{
					currentFrame=nbFrames-1;
					bStopped=true;
					break;
				}
				currentFrame=0;
			}
			frameDelay=animManager.getFrameDelay(currentFrame);
			if (forcedFrameDelay>0)
				frameDelay=forcedFrameDelay;

			if (delay<frameDelay)
			{
				break;
			}
			nbFrameToSkip--;
			if (nbFrameToSkip<0)
			{
				delay=0;
				break;
			}
		}
		image=animManager.getFrame(currentFrame);
		return 1;
	}
	public void displayRunObject(Graphics2D g)
	{
	}

	public void pauseRunObject()
	{
		reFlags|=FF_PAUSE;
	}
	public void continueRunObject()
	{
		// Resets the clock so the first call after resuming does not count the interval since the
		// last call.
		oldTime=System.currentTimeMillis();
		reFlags&=~FF_PAUSE;
	}
	public boolean saveRunObject(DataOutputStream bs)
	{
		return true;
	}
	public boolean loadRunObject(DataInputStream bs)
	{
		return true;
	}

	public void saveBackground(BufferedImage image)
	{
	}

	public void restoreBackground(Graphics2D g)
	{
	}

	public void killBackground()
	{
	}

	public CFontInfo getRunObjectFont()
	{
		return null;
	}
	public void setRunObjectFont(CFontInfo fi, CRect rc)
	{
	}
	public int getRunObjectTextColor()
	{
		return 0;
	}
	public void setRunObjectTextColor(int rgb)
	{
	}
	public CMask getRunObjectCollisionMask(int flags)
	{
		return null;
	}
	public BufferedImage getRunObjectSurface()
	{
		// A hidden object returns no surface, but the image field is kept so showing it again
		// needs no reload.
		if ((reFlags&FF_VISIBLE)!=0)
			return image;
		else
			return null;
	}
	public void getZoneInfos()
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		switch(num)
		{
		case 0:
			return cnd_CompareFrame(cnd);
		case 1:
			return cnd_EndOfAnim(cnd);
		case 2:
			return cnd_IsRunning(cnd);
		case 3:
			return cnd_IsStopped(cnd);
		case 4:
			return cnd_IsInvisible(cnd);
		case 5:
			return cnd_IsVisible(cnd);
		default:
			return false;
		}
	}

	boolean cnd_CompareFrame(CCndExtension cnd)
	{
		if (animManager!=null)
			return cnd.compareValues(rh, 0, new CValue(currentFrame));
		else
			return false;
	}
	boolean cnd_EndOfAnim(CCndExtension cnd)
	{
		if (animManager==null)
			return false;
		else if (bLoop==true)
			return false;
		else if (currentFrame==nbFrames-1)
			return true;
		else
			return false;
	}
	boolean cnd_IsRunning(CCndExtension cnd)
	{
		// Depends on the manager and the pause bit only; the stopped state set when a non-looping
		// animation ends is not read here.
		if (animManager==null)
			return false;
		else if ((reFlags&FF_PAUSE)==0)
			return true;
		else
			return false;
	}
	boolean cnd_IsStopped(CCndExtension cnd)
	{
		if (animManager==null)
			return true;
		else if ((reFlags&FF_PAUSE)!=0)
			return true;
		else
			return false;
	}
	boolean cnd_IsInvisible(CCndExtension cnd)
	{
		if ((reFlags&FF_VISIBLE)==0)
			return true;
		else
			return false;
	}
	boolean cnd_IsVisible(CCndExtension cnd)
	{
		if ((reFlags&FF_VISIBLE)!=0)
			return true;
		else
			return false;
	}

	public void action(int num, CActExtension act)
	{
		switch(num)
		{
		case 0:
			actStart(act);
			break;
		case 1:
			actStop(act);
			break;
		case 2:
			actPause(act);
			break;
		case 3:
			actResume(act);
			break;
		case 4:
			actChangeSpeed(act);
			break;
		case 5:
			actMakeInvisible(act);
			break;
		case 6:
			actMakeVisible(act);
			break;
		case 7:
			actGotoFrame(act);
			break;
		case 8:
			actNextFrame(act);
			break;
		case 9:
			actPrevFrame(act);
			break;
		case 10:
			actNewFile(act);
			break;
		case 11:
			actNewFileSelector(act);
			break;
		}
	}

	void actStart(CActExtension act)
	{
		startAnim();
	}
	void actStop(CActExtension act)
	{
		stopAnim();
	}
	void actPause(CActExtension act)
	{
		pauseRunObject();
	}

	void actResume(CActExtension act)
	{
		continueRunObject();
	}

	void actChangeSpeed(CActExtension act)
	{
		// Negative values are ignored, and 0 restores the file's own delays because the forced
		// delay is used only when positive.
		int forceSpeed=act.getParamExpression(rh, 0);
		if (forceSpeed>=0)
		{
			forcedFrameDelay=forceSpeed;
		}
	}

	void actMakeInvisible(CActExtension act)
	{
		reFlags&=~FF_VISIBLE;
	}
	void actMakeVisible(CActExtension act)
	{
		reFlags|=FF_VISIBLE;
	}

	void actGotoFrame(CActExtension act)
	{
		if (animManager==null)
			startAnim();
		int n=act.getParamExpression(rh, 0);
		// Clamps into 0..nbFrames-1, e.g. 15 with 10 frames becomes 9. The jump is recorded only
		// when it differs from the current frame, and the next handleRunObject applies it.
		if (n>=nbFrames)
			n=nbFrames-1;
		if (n<0)
			n=0;
		if (n!=currentFrame)
			jumpToFrame=n;
	}

	void actNextFrame(CActExtension act)
	{
		if (animManager==null)
			startAnim();
		int n=currentFrame+1;
		// Past the end, wraps to 0 when looping and otherwise stays on the last frame.
		if (n>=nbFrames)
		{
			n=nbFrames-1;
			if (bLoop==true)
				n=0;
		}
		if (currentFrame!=n)
			jumpToFrame=n;
		// Stepping pauses playback so the chosen frame stays displayed.
		actPause(act);
	}
	void actPrevFrame(CActExtension act)
	{
		if (animManager==null)
			startAnim();
		int n=currentFrame-1;
		if (n<0)
			n=0;
		if (currentFrame!=n)
			jumpToFrame=n;
		actPause(act);
	}

	void actNewFile(CActExtension act)
	{
		String name = act.getParamFilename(rh, 0);
		// The name comparison ignores case, so naming the current file again does nothing.
		if (name.compareToIgnoreCase(rFileName)!=0)
		{
			stopAnim();
			rFileName=name;
			startAnim();
		}
	}
	void actNewFileSelector(CActExtension act)
	{
		int r;
		// The object is paused while the modal chooser blocks, then resumed whatever the user
		// chose.
		ho.pause();
		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(new CLoadAppFilter());

		//Show it.
		r = fc.showOpenDialog(null);
		ho.resume();

		//Process the results.
		if (r != JFileChooser.APPROVE_OPTION)
			return;

		String name = fc.getSelectedFile().getAbsolutePath();
		if (name.compareToIgnoreCase(rFileName)!=0)
		{
			stopAnim();
			rFileName=name;
			startAnim();
		}
	}

	public CValue expression(int num)
	{
		switch (num)
		{
		case 0:
			return exp_GetCurrentFrame();
		case 1:
			return exp_GetNumberOfFrames();
		case 2:
			return exp_GetWidth();
		case 3:
			return exp_GetHeight();
		case 4:
			return exp_GetSpeed();
		default:
			return null;
		}
	}

	CValue exp_GetCurrentFrame()
	{
		int r=0;
		if (animManager!=null)
			r=currentFrame;
		return new CValue(r);
	}
	CValue exp_GetNumberOfFrames()
	{
		int r=0;
		if (animManager!=null)
			r=nbFrames;
		return new CValue(r);
	}
	CValue exp_GetWidth()
	{
		int r=0;
		if (animManager!=null)
			r=animManager.getWidth();
		return new CValue(r);
	}
	CValue exp_GetHeight()
	{
		int r=0;
		if (animManager!=null)
			r=animManager.getHeight();
		return new CValue(r);
	}
	CValue exp_GetSpeed()
	{
		int r=0;
		if (animManager!=null)
			r=animManager.getFrameDelay(currentFrame);
		// A positive forced delay overrides the file delay, matching what handleRunObject uses.
		if (forcedFrameDelay>0)
			r=forcedFrameDelay;
		return new CValue(r);
	}

}
