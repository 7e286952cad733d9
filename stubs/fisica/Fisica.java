// Stand-in for the Fisica library, which no registry serves here: only what LD22_Alone calls,
// with the physics handed on to JBox2D.
package fisica;

import processing.core.PApplet;

public class Fisica
{
	/** Pixels in one JBox2D metre. */
	static final float SCALE = 20f;
	static PApplet applet;

	/** Keeps the sketch, for the world's size, drawing and the contact callback. */
	public static void init(PApplet applet)
	{
		Fisica.applet = applet;
	}
}
