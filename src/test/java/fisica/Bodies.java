/*
 * Sits in the fisica package to read its package-private state: the world's body list and each
 * FBody's JBox2D body. Velocity is scaled back to pixels, while angle and spin stay in JBox2D's
 * radians.
 */
package fisica;

/** Lets the tests read what the sketch itself never reads back from the physics. */
public class Bodies
{
	public static int count(FWorld world, String namePrefix)
	{
		int count = 0;
		for (FBody body : world.bodies)
		{
			if (body.getName().startsWith(namePrefix))
				count++;
		}
		return count;
	}

	public static FBody named(FWorld world, String name)
	{
		for (FBody body : world.bodies)
		{
			if (name.equals(body.getName()))
				return body;
		}
		return null;
	}

	public static boolean isIn(FWorld world, FBody body)
	{
		// A body counts only if it is both listed and inside this world's JBox2D world.
		return world.bodies.contains(body) && (world.world == body.body.getWorld());
	}

	public static boolean isStatic(FBody body)
	{
		return !body.isDynamic();
	}

	public static float velocityX(FBody body)
	{
		return body.body.getLinearVelocity().x * Fisica.SCALE;
	}

	public static float angularVelocity(FBody body)
	{
		return body.body.getAngularVelocity();
	}

	public static float rotation(FBody body)
	{
		return body.body.getAngle();
	}
}
