/*
 * JUnit tests that drive CRunkcanim objects built by KcanimExample.create from animation files
 * under src/test/resources. The helpers wrap the object's action, condition and expression calls
 * with plain numbers and read single pixels from getRunObjectSurface. Every test builds its own
 * objects, so tests share no state. Within a test, a frame step waits for a tick, so each step is
 * followed by tick(o, 0) before its result is checked. Pixels are compared as ARGB, and
 * transparency is checked by an alpha byte of 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import Actions.CActExtension;
import Conditions.CCndExtension;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The jobs, each through an object created by the example as the host creates it. Time is stepped
 * by moving oldTime back before each tick.
 */
class KcanimTest
{
	/**
	 * Passed as rsEffect; only with it does the chosen colour get alpha 0, while without it the
	 * lime pixel stays opaque.
	 */
	static final int TRANSPARENT_EFFECT=0x10000000;
	/**
	 * ARGB as getRGB returns it, unlike the 0xBBGGRR colours passed to create: 0x00FF00 is lime in
	 * both orders, but 0x0000FF as 0xBBGGRR is red.
	 */
	static final int RED=0xFFFF0000, LIME=0xFF00FF00, BLUE=0xFF0000FF, WHITE=0xFFFFFFFF;

	static CRunkcanim create(String name, int flags, int skip, int color, int effect)
	{
		return KcanimExample.create("src/test/resources/"+name, flags, skip, color, effect);
	}

	static CRunkcanim create(int flags)
	{
		return create("three.gif", flags, 0, 0, 0);
	}

	/**
	 * Setting oldTime ms back makes this handleRunObject see about ms of elapsed time whatever the
	 * real clock did; ms 0 only applies pending frame steps.
	 */
	static void tick(CRunkcanim o, int ms)
	{
		o.oldTime=System.currentTimeMillis()-ms;
		o.handleRunObject();
	}

	/**
	 * Throws NullPointerException on a hidden object or one without an animation, since the
	 * surface is then null.
	 */
	static int pixel(CRunkcanim o, int x, int y)
	{
		return o.getRunObjectSurface().getRGB(x, y);
	}

	static int expression(CRunkcanim o, int num)
	{
		return o.expression(num).getInt();
	}

	/**
	 * Read by the tests as current frame, frame count, width, height and a delay in ms, e.g. {0,
	 * 2, 4, 3, 50} for anim.flc.
	 */
	static int[] expressions(CRunkcanim o)
	{
		return new int[] {expression(o, 0), expression(o, 1), expression(o, 2), expression(o, 3), expression(o, 4)};
	}

	/**
	 * indices: the palette index of each pixel, a line of 4 at a time.
	 */
	static void assertFrame(CRunkcanim o, int[] palette, String indices)
	{
		// Only digits 0 to 9 work, as charAt minus '0'; character i is pixel (i%4, i/4), so "1120
		// 0011 2222" checks a 4x3 image row by row.
		String s=indices.replace(" ", "");
		for (int i=0; i<s.length(); i++)
			assertEquals(palette[s.charAt(i)-'0'], pixel(o, i%4, i/4), "pixel "+i);
	}

	static boolean condition(CRunkcanim o, int num)
	{
		return o.condition(num, new CCndExtension("=", 0));
	}

	static void action(CRunkcanim o, int num, Object... params)
	{
		o.action(num, new CActExtension(params));
	}

	@Test
	void createOpensTheRelocatedFileAndShowsFrameZero()
	{
		CRunkcanim o=create(0);
		assertEquals(new File("src/test/resources/three.gif").getAbsolutePath(), o.rFileName);
		assertEquals(3, expression(o, 1));
		assertEquals(RED, pixel(o, 0, 0));
		assertEquals(LIME, pixel(o, 3, 0));

		// Hidden at start gives no surface and a frame count of 0 until action 0 shows frame 0.
		CRunkcanim hidden=create(CRunkcanim.FF_HIDDENATSTART);
		assertNull(hidden.getRunObjectSurface());
		assertEquals(0, expression(hidden, 1));
		action(hidden, 0);
		assertEquals(RED, pixel(hidden, 0, 0));
	}

	@Test
	void framesAdvanceByTheirDelaysAndStopOrWrapAtTheEnd()
	{
		CRunkcanim o=create(0);
		// three.gif's frames last 100, 200 and 100 ms: 50 then 60 reach 110, past 100, so frame 1;
		// 150 more stays under 200, and 60 more makes 210.
		tick(o, 50);
		assertEquals(0, expression(o, 0));
		tick(o, 60);
		assertEquals(1, expression(o, 0));
		assertEquals(BLUE, pixel(o, 0, 0));
		tick(o, 150);
		assertEquals(1, expression(o, 0));
		tick(o, 60);
		assertEquals(2, expression(o, 0));
		// The third frame covers only its 2x2 corner: the rest still shows the second.
		assertEquals(WHITE, pixel(o, 2, 2));
		assertEquals(BLUE, pixel(o, 0, 0));
		tick(o, 500);
		assertEquals(2, expression(o, 0));
		assertTrue(condition(o, 1));

		// Looping: 110 reaches frame 1, 210 frame 2, and 110 wraps to frame 0 with condition 1
		// false.
		CRunkcanim looping=create(CRunkcanim.FF_LOOP);
		tick(looping, 110);
		tick(looping, 210);
		tick(looping, 110);
		assertEquals(0, expression(looping, 0));
		assertFalse(condition(looping, 1));

		// A looping frame with no delay moves on once a tick instead of hanging the game.
		CRunkcanim zero=create("zero.gif", CRunkcanim.FF_LOOP, 0, 0, 0);
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> tick(zero, 20));
		assertEquals(0, expression(zero, 0));
	}

	@Test
	void lateTicksSkipAtMostTheLimitThenDropTheRest()
	{
		// Each case is {flags, skip limit, expected frame} after one 1000 ms tick; the following
		// 50 ms tick keeps the frame, so the rest of the late time is dropped.
		int[][] cases={{CRunkcanim.FF_SKIPFRAMES, 1, 2}, {CRunkcanim.FF_SKIPFRAMES, 0, 1}, {0, 1, 1}};
		for (int[] c : cases)
		{
			CRunkcanim o=create("three.gif", c[0]|CRunkcanim.FF_LOOP, c[1], 0, 0);
			tick(o, 1000);
			assertEquals(c[2], expression(o, 0));
			tick(o, 50);
			assertEquals(c[2], expression(o, 0));
		}
	}

	@Test
	void fliAndFlcPlayFrameByFrameWithTheirPalettes()
	{
		// anim.flc: palette indices 0, 1, 2 are red, lime and blue; action 7 with 0 and a zero
		// tick return to frame 0.
		CRunkcanim flc=create("anim.flc", 0, 0, 0, 0);
		assertArrayEquals(new int[] {0, 2, 4, 3, 50}, expressions(flc));
		int[] flcPalette={RED, LIME, BLUE};
		assertFrame(flc, flcPalette, "1120 0011 2222");
		tick(flc, 60);
		assertFrame(flc, flcPalette, "0021 0011 2012");
		action(flc, 7, 0);
		tick(flc, 0);
		assertFrame(flc, flcPalette, "1120 0011 2222");

		// COLOR_64 values: 63 gives 255, 32 gives 129.
		CRunkcanim fli=create("anim.fli", 0, 0, 0, 0);
		// FLI speed is in 1/70 s, so a speed of 7 gives 7*1000/70 = 100 ms.
		assertArrayEquals(new int[] {0, 3, 4, 3, 100}, expressions(fli));
		// Index 0 is never set, so it stays black; index 2 holds R 0, G 32, B 63.
		int[] fliPalette={0xFF000000, RED, 0xFF0081FF};
		assertFrame(fli, fliPalette, "1111 0120 2200");
		tick(fli, 110);
		assertFrame(fli, fliPalette, "1111 0111 1102");
		tick(fli, 110);
		assertFrame(fli, fliPalette, "2100 0012 1111");
		// Going back replays from frame 0, as CFliFilter.getFrame rewinds when asked for an
		// earlier frame.
		action(fli, 9);
		tick(fli, 0);
		assertFrame(fli, fliPalette, "1111 0111 1102");
	}

	@Test
	void transparencyFollowsTheEffectBitAndTheColourRules()
	{
		assertEquals(0, pixel(create("three.gif", 0, 0, 0x00FF00, TRANSPARENT_EFFECT), 3, 0)>>>24);
		assertEquals(LIME, pixel(create("three.gif", 0, 0, 0x00FF00, 0), 3, 0));

		// The top-left red pixel goes transparent instead of the editor's lime.
		CRunkcanim first=create("three.gif", CRunkcanim.FF_TRANSP_FIRSTPIXEL, 0, 0x00FF00, TRANSPARENT_EFFECT);
		assertEquals(0, pixel(first, 0, 0)>>>24);
		assertEquals(LIME, pixel(first, 3, 0));

		// The frame's own transparent colour goes before the editor's white.
		CRunkcanim own=create("transp.gif", 0, 0, 0xFFFFFF, TRANSPARENT_EFFECT);
		assertEquals(0, pixel(own, 0, 0)>>>24);
		assertEquals(WHITE, pixel(own, 3, 0));

		CRunkcanim flc=create("anim.flc", 0, 0, 0x0000FF, TRANSPARENT_EFFECT);
		// The 0x0000FF red at (3,0) loses its alpha, while lime stays opaque.
		assertEquals(0, pixel(flc, 3, 0)>>>24);
		assertEquals(LIME, pixel(flc, 0, 0));
	}

	@Test
	void startStopPauseResume()
	{
		CRunkcanim o=create(0);
		// Action 2 halts playback, so 500 ms changes nothing; action 3 resumes it; action 1 leaves
		// a frame count of 0; action 0 brings back frame 0 and the count of 3.
		assertTrue(condition(o, 2));
		action(o, 2);
		assertTrue(condition(o, 3));
		assertFalse(condition(o, 2));
		tick(o, 500);
		assertEquals(0, expression(o, 0));
		action(o, 3);
		assertTrue(condition(o, 2));
		tick(o, 110);
		assertEquals(1, expression(o, 0));
		action(o, 1);
		assertTrue(condition(o, 3));
		assertEquals(0, expression(o, 1));
		action(o, 0);
		assertEquals(0, expression(o, 0));
		assertEquals(3, expression(o, 1));
	}

	@Test
	void frameStepsApplyAtTheNextTickEvenWhilePaused()
	{
		CRunkcanim o=create(0);
		action(o, 2);
		action(o, 7, 99);
		assertEquals(0, expression(o, 0));
		tick(o, 0);
		assertEquals(2, expression(o, 0));
		assertEquals(WHITE, pixel(o, 2, 2));
		action(o, 3);
		action(o, 9);
		assertFalse(condition(o, 2));
		tick(o, 0);
		// Going back replays from frame 0, so the third frame's corner is gone.
		assertEquals(1, expression(o, 0));
		assertEquals(BLUE, pixel(o, 2, 2));
		action(o, 8);
		tick(o, 0);
		action(o, 8);
		tick(o, 0);
		assertEquals(2, expression(o, 0));
		action(o, 7, -5);
		tick(o, 0);
		assertEquals(0, expression(o, 0));

		CRunkcanim looping=create(CRunkcanim.FF_LOOP);
		// Looping: back from frame 0 stays at 0, while forward from frame 2 wraps to 0.
		action(looping, 9);
		tick(looping, 0);
		assertEquals(0, expression(looping, 0));
		action(looping, 7, 2);
		tick(looping, 0);
		action(looping, 8);
		tick(looping, 0);
		assertEquals(0, expression(looping, 0));
	}

	@Test
	void changeSpeedForcesTheDelayOfFramesReachedLater()
	{
		CRunkcanim o=create(0);
		// Frame 0 keeps its 100 ms: 60 stays, 110 moves on, then 60 passes the forced 50. A speed
		// of -1 leaves 50, and 0 restores the file's 100.
		action(o, 4, 50);
		assertEquals(50, expression(o, 4));
		tick(o, 60);
		assertEquals(0, expression(o, 0));
		tick(o, 50);
		assertEquals(1, expression(o, 0));
		tick(o, 60);
		assertEquals(2, expression(o, 0));
		action(o, 4, -1);
		assertEquals(50, expression(o, 4));
		action(o, 4, 0);
		assertEquals(100, expression(o, 4));
	}

	@Test
	void invisibleObjectsGiveNoSurface()
	{
		CRunkcanim o=create(0);
		action(o, 5);
		assertTrue(condition(o, 4));
		assertFalse(condition(o, 5));
		assertNull(o.getRunObjectSurface());
		action(o, 6);
		assertFalse(condition(o, 4));
		assertTrue(condition(o, 5));
		assertEquals(RED, pixel(o, 0, 0));
	}

	@Test
	void newFileLoadsByName()
	{
		CRunkcanim o=create(0);
		// A missing file leaves a frame count of 0 and condition 3 true.
		action(o, 10, "src/test/resources/transp.gif");
		assertEquals(1, expression(o, 1));
		assertEquals(200, expression(o, 4));
		action(o, 10, "src/test/resources/missing.gif");
		assertEquals(0, expression(o, 1));
		assertTrue(condition(o, 3));
	}

	@Test
	void fileSelectorOffersFoldersAndAnimations()
	{
		// Accepts folders and names ending in lower-case .fli, .flc or .gif.
		CLoadAppFilter filter=new CLoadAppFilter();
		assertTrue(filter.accept(new File("src/test/resources")));
		for (String name : new String[] {"a.fli", "a.flc", "a.b.gif"})
			assertTrue(filter.accept(new File(name)), name);
		for (String name : new String[] {"a.GIF", "a.png", "gif", "a.gif.txt"})
			assertFalse(filter.accept(new File(name)), name);
	}

	@Test
	void conditionsCompareFrameAndEndOfAnimation()
	{
		CRunkcanim o=create(0);
		assertFalse(o.condition(0, new CCndExtension(">=", 1)));
		assertFalse(condition(o, 1));
		tick(o, 110);
		assertTrue(o.condition(0, new CCndExtension(">=", 1)));
		action(o, 1);
		// After action 1, "<> 5" is false, which any frame number other than 5 would pass.
		assertFalse(o.condition(0, new CCndExtension("<>", 5)));
		assertFalse(condition(o, 1));
	}

	@Test
	void expressionsGiveFrameCountAndSize()
	{
		CRunkcanim o=create(0);
		tick(o, 110);
		assertArrayEquals(new int[] {1, 3, 4, 4, 200}, expressions(o));
		assertNull(o.expression(5));
	}

	@Test
	void gifHeadersGiveFramesDelaysLoopAndTransparency()
	{
		CGifFilter gif=new CGifFilter();
		assertTrue(gif.open("src/test/resources/three.gif", null));
		assertEquals(3, gif.nFrames);
		// The frame delays sum to 400; transp.gif, without a loop count, gives -1.
		assertEquals(2, gif.loop);
		assertEquals(400, gif.animDuration);
		assertEquals(200, gif.getFrameDelay(1));

		// The transparent index 1 is magenta in the palette, kept as 0xBBGGRR.
		CGifFilter transp=new CGifFilter();
		assertTrue(transp.open("src/test/resources/transp.gif", null));
		assertEquals(-1, transp.loop);
		CGifImage img=(CGifImage)transp.imageList.get(0);
		assertTrue(img.bTransparent);
		assertEquals(0xFF00FF, img.transparentColor);

		// The PNG signature has "\r\n" (0x0A0D) at offset 4, neither FLI magic, and is not a GIF
		// either.
		assertFalse(new CGifFilter().open(null, "GIF8xa not a gif".getBytes()));
		assertFalse(new CAnimManager().open(null, "\u0089PNG\r\n\u001a\n".getBytes()));
	}
}
