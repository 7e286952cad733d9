/*
 * Tests LD22_Alone end to end. start launches the sketch through main and finds its component in a
 * newly opened frame. It waits for the first counted frame and then halts Processing's draw loop,
 * so from then on only the tests advance the game. Helpers stand in for that loop and for input:
 * frames ticks the player and the world, press and release set the key state and call the
 * handlers, and grab and drag build throws and mouse drags. Each test asserts on positions,
 * velocities and flags, many read back through Bodies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fisica.Bodies;
import fisica.FBody;
import fisica.FWorld;
import processing.core.PVector;

/** Runs the sketch as main() starts it (under Xvfb where there is no screen), then drives it by hand. */
public class LD22_AloneTest
{
	/**
	 * Set once by start and never cleared; every helper and test reaches the game through it.
	 */
	LD22_Alone sketch;

	@Before
	public void start() throws Exception
	{
		// Frame.getFrames also lists frames that have been disposed, so without this snapshot a
		// frame and sketch left by an earlier test could be picked up.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		// The polling loop below waits until main's window holds the sketch as the first component
		// of its content pane.
		LD22_Alone.main(new String[0]);
		while (null == sketch)
		{
			Thread.sleep(50);
			for (Frame frame : Frame.getFrames())
			{
				Container pane = ((JFrame) frame).getContentPane();
				if (!before.contains(frame) && (pane.getComponentCount() > 0) && (pane.getComponent(0) instanceof LD22_Alone))
					sketch = (LD22_Alone) pane.getComponent(0);
			}
		}
		// frameCount is still 0 until Processing has run setup and finished a frame, so the world
		// exists before the loop is stopped.
		while (0 == sketch.frameCount)
			Thread.sleep(20);
		// Stop the sketch's own loop, then wait for the frame in progress to end.
		sketch.noLoop();
		int frameCount;
		// Two equal counts taken 200 ms apart are taken to mean that no draw is running any more.
		do
		{
			frameCount = sketch.frameCount;
			Thread.sleep(200);
		}
		while (frameCount != sketch.frameCount);
	}

	@After
	public void stop()
	{
		sketch.frame.dispose();
		sketch.dispose();
	}

	/**
	 * Replaces the halted draw loop. Each tick is one player update, then one world step of a
	 * fixed 1/60 s, with nothing drawn.
	 */
	void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			sketch.player.update();
			sketch.world.step();
		}
	}

	/**
	 * Sets key and the keyPressed flag as Processing would before calling the handler. keyCode is
	 * left alone, so the arrow-key test sets it itself.
	 */
	void press(char key)
	{
		sketch.key = key;
		sketch.keyPressed = true;
		sketch.keyPressed();
	}

	/**
	 * key keeps the last pressed value, so keyReleased still sees which key it was.
	 */
	void release()
	{
		sketch.keyPressed = false;
		sketch.keyReleased();
	}

	/** Throws the player at a wall and waits until it holds it. */
	void grab(float x, float y, float vx, float vy, String wall)
	{
		sketch.player.setPosition(x, y);
		sketch.player.setVelocity(vx, vy);
		// Runs at most 300 frames and stops as soon as the player leaves freefall. If it is
		// already out of freefall, no frame runs, so callers call setFreefall(true) first.
		for (int i = 0; (i < 300) && sketch.player.isInFreefall; i++)
			frames(1);
		frames(1);
		assertEquals(wall, sketch.player.climbingBody.getName());
	}

	@Test
	public void startsWithBoxesWallsAndThePlayerDriftingRight()
	{
		FWorld world = sketch.world;
		// The boxes are counted by the name prefix; Freebody0 and Freebody9 are the first and
		// last.
		assertEquals(10, Bodies.count(world, "Freebody"));
		assertEquals(6, sketch.walls.size());
		for (LD22_Alone.Wall wall : sketch.walls)
			assertTrue(Bodies.isIn(world, wall));
		assertTrue(Bodies.isIn(world, sketch.player));
		assertEquals(984f, Bodies.named(world, "Freebody9").getX(), 0.01f);
		assertEquals(128f, Bodies.named(world, "Freebody9").getY(), 0.01f);
		// Thirty frames are half a second at 1/60 s a step. Moving more than 20 px means drifting
		// faster than 40 px/s, while y must stay within 1 px of 300.
		float x = sketch.player.getX();
		frames(30);
		assertTrue(sketch.player.getX() > x + 20f);
		assertEquals(300f, sketch.player.getY(), 1f);
	}

	@Test
	public void driftingPlayerGrabsTheWestFaceOfWall1()
	{
		// 400 frames, about 6.7 s, carry the player from its start at x = 40 onto Wall1, where it
		// must stay static at x = 288 facing PI/2.
		frames(400);
		assertFalse(sketch.player.isInFreefall);
		assertEquals("Wall1", sketch.player.climbingBody.getName());
		assertEquals(288f, sketch.player.getX(), 0.01f);
		assertEquals(Math.PI / 2, Bodies.rotation(sketch.player), 0.01);
		assertTrue(Bodies.isStatic(sketch.player));
		frames(30);
		assertEquals(288f, sketch.player.getX(), 0.01f);

		// A wall added after the player comes second in the contact, so the normal points into it.
		LD22_Alone.Wall wall = sketch.new Wall(new PVector(100f, 100f));
		wall.setName("Wall3");
		wall.setPosition(512f, 680f);
		sketch.world.add(wall);
		sketch.walls.add(wall);
		// Without this, the player is still holding Wall1 and grab's loop would end at once.
		sketch.player.setFreefall(true);
		grab(380f, 680f, 100f, 0f, "Wall3");
		// The expected hold on the new wall's west face is at x = 438, with the same PI/2 facing.
		assertEquals(438f, sketch.player.getX(), 0.01f);
		assertEquals(Math.PI / 2, Bodies.rotation(sketch.player), 0.01);
	}

	@Test
	public void greyWallsAndBoxesAreNotGrabbed()
	{
		// A level throw at 200 px/s from (950, 650) must bounce back (vx below 0) with no wall
		// grabbed.
		sketch.player.setPosition(950f, 650f);
		sketch.player.setRotation(0f);
		sketch.player.setAngularVelocity(0f);
		sketch.player.setVelocity(200f, 0f);
		frames(60);
		assertTrue(sketch.player.isInFreefall);
		assertNull(sketch.player.climbingBody);
		assertTrue(Bodies.velocityX(sketch.player) < 0f);

		// An upward throw from (40, 220) must push Freebody0, which starts at y = 128, above y =
		// 120 while the player stays in freefall.
		sketch.player.setPosition(40f, 220f);
		sketch.player.setVelocity(0f, -200f);
		frames(60);
		assertTrue(sketch.player.isInFreefall);
		assertTrue(Bodies.named(sketch.world, "Freebody0").getY() < 120f);
	}

	@Test
	public void climbingStopsAtTheEndOfTheFaceAndAtAnotherWall()
	{
		grab(250f, 300f, 100f, 0f, "Wall1");
		// Holding w for 40 frames must climb to y in [184, 190), where the face ends, and y must
		// stay there once the key is released.
		press('w');
		frames(40);
		float y = sketch.player.getY();
		assertTrue((184f <= y) && (y < 190f));
		release();
		frames(5);
		assertEquals(y, sketch.player.getY(), 0.01f);
		assertEquals(288f, sketch.player.getX(), 0.01f);

		sketch.player.setFreefall(true);
		// A throw to the left holds LeftWall at x = 29. Then s climbs down, and after 20 frames y
		// must stop in (730, 739].
		grab(60f, 700f, -100f, 0f, "LeftWall");
		assertEquals(29f, sketch.player.getX(), 0.01f);
		press('s');
		frames(20);
		y = sketch.player.getY();
		assertTrue((730f < y) && (y <= 739f));
	}

	@Test
	public void mousePressLeapsTowardTheMouseOntoLeftWall()
	{
		grab(250f, 300f, 100f, 0f, "Wall1");
		// The mouse is set level with the player at x = 100, so the leap is expected to be 100 -
		// 288 = -188 px/s in x, within 1.
		sketch.mouseX = 100;
		sketch.mouseY = (int) sketch.player.getY();
		sketch.mousePressed();
		frames(3);
		assertTrue(sketch.player.isInFreefall);
		assertEquals(100f - 288f, Bodies.velocityX(sketch.player), 1f);
		// A second press while in freefall must not set up another impulse.
		sketch.mousePressed();
		assertFalse(sketch.player.applyImpulse);
		// The 259 px from x = 288 back to LeftWall's hold at x = 29 take about 1.4 s at 188 px/s,
		// inside the 2 s that 120 frames give.
		frames(120);
		assertEquals("LeftWall", sketch.player.climbingBody.getName());
		assertEquals(29f, sketch.player.getX(), 0.01f);
	}

	@Test
	public void aAndDTurnThePlayerInFreefallButArrowKeysDoNothing()
	{
		float omega = Bodies.angularVelocity(sketch.player);
		press('d');
		frames(10);
		assertEquals(omega + 0.5f, Bodies.angularVelocity(sketch.player), 0.05f);
		release();
		omega = Bodies.angularVelocity(sketch.player);
		// A coded LEFT is sent without press, so the keyPressed flag stays false; the spin must
		// not change.
		sketch.key = LD22_Alone.CODED;
		sketch.keyCode = LD22_Alone.LEFT;
		sketch.keyPressed();
		frames(10);
		assertEquals(omega, Bodies.angularVelocity(sketch.player), 0.02f);
		press('a');
		frames(10);
		assertEquals(omega - 0.5f, Bodies.angularVelocity(sketch.player), 0.05f);
	}

	@Test
	public void fTogglesFreefall()
	{
		frames(10);
		// The player must stay at x, static, for 30 frames. After the second f it is dynamic
		// again, yet x must still not move.
		press('f');
		assertFalse(sketch.player.isInFreefall);
		float x = sketch.player.getX();
		frames(30);
		assertEquals(x, sketch.player.getX(), 0.01f);
		assertTrue(Bodies.isStatic(sketch.player));
		press('f');
		assertTrue(sketch.player.isInFreefall);
		frames(30);
		assertEquals(x, sketch.player.getX(), 0.01f);
		assertFalse(Bodies.isStatic(sketch.player));
	}

	/**
	 * redraw asks the halted loop for a single draw on Processing's own thread; the change in
	 * frameCount shows that frame is done.
	 */
	void drawOneFrame() throws InterruptedException
	{
		int frameCount = sketch.frameCount;
		sketch.redraw();
		while (frameCount == sketch.frameCount)
			Thread.sleep(20);
	}

	@Test
	public void shiftDDrawsTheHeldWallInRed() throws Exception
	{
		frames(400);
		// Shift-d, unlike d, toggles debugDraw. The pixel at (512, 384) must be opaque red while
		// debug drawing is on and (184, 219, 250) once it is off.
		press('D');
		assertTrue(sketch.debugDraw);
		drawOneFrame();
		assertEquals(0xFFFF0000, sketch.get(512, 384));
		press('D');
		drawOneFrame();
		assertEquals(sketch.color(184, 219, 250), sketch.get(512, 384));
	}

	@Test
	public void rRebuildsTheWorld()
	{
		FWorld world = sketch.world;
		LD22_Alone.Player player = sketch.player;
		frames(60);
		// r must give a new world and a new player, with ten boxes and six walls again, the player
		// back at (40, 300) and drifting past x = 60 within 30 frames.
		press('r');
		assertNotSame(world, sketch.world);
		assertNotSame(player, sketch.player);
		assertEquals(10, Bodies.count(sketch.world, "Freebody"));
		assertEquals(6, sketch.walls.size());
		for (LD22_Alone.Wall wall : sketch.walls)
			assertTrue(Bodies.isIn(sketch.world, wall));
		assertEquals(40f, sketch.player.getX(), 0.01f);
		assertEquals(300f, sketch.player.getY(), 0.01f);
		frames(30);
		assertTrue(sketch.player.getX() > 60f);
	}

	/**
	 * Mouse fields are ints, so the coordinates are cut to whole pixels. The first frame sees the
	 * press at the start point; the next two see the mouse at the end point. The last 10 frames
	 * run after release.
	 */
	void drag(float fromX, float fromY, float toX, float toY)
	{
		sketch.mouseX = (int) fromX;
		sketch.mouseY = (int) fromY;
		sketch.mousePressed = true;
		frames(1);
		sketch.mouseX = (int) toX;
		sketch.mouseY = (int) toY;
		frames(2);
		sketch.mousePressed = false;
		frames(10);
	}

	@Test
	public void eLetsTheMouseDragBodies()
	{
		FBody box = Bodies.named(sketch.world, "Freebody0");
		// With grabbing off, the drag must leave Freebody0 at (40, 128). After e, the same drag
		// from its centre must move it to exactly (200, 600).
		drag(40f, 128f, 200f, 600f);
		assertEquals(40f, box.getX(), 0.01f);
		assertEquals(128f, box.getY(), 0.01f);
		press('e');
		drag(40f, 128f, 200f, 600f);
		assertEquals(200f, box.getX(), 0.01f);
		assertEquals(600f, box.getY(), 0.01f);
	}
}
