// Stand-in for the Fisica library, which no registry serves here: a contact as it started,
// copied out of JBox2D's pooled contact.
package fisica;

import org.jbox2d.collision.WorldManifold;
import org.jbox2d.dynamics.contacts.Contact;

public class FContact
{
	FBody body1;
	FBody body2;
	float x;
	float y;
	float normalX;
	float normalY;

	FContact(Contact contact)
	{
		body1 = (FBody) contact.getFixtureA().getBody().getUserData();
		body2 = (FBody) contact.getFixtureB().getBody().getUserData();
		WorldManifold manifold = new WorldManifold();
		contact.getWorldManifold(manifold);
		int points = contact.getManifold().pointCount;
		for (int i = 0; i < points; i++)
		{
			x += manifold.points[i].x * Fisica.SCALE / points;
			y += manifold.points[i].y * Fisica.SCALE / points;
		}
		// Adding 0 turns JBox2D's -0 into 0, so that atan2 of the normal stays in (-PI, PI].
		normalX = manifold.normal.x + 0f;
		normalY = manifold.normal.y + 0f;
	}

	public FBody getBody1()
	{
		return body1;
	}

	public FBody getBody2()
	{
		return body2;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	/** The normal points from body 1 to body 2. */
	public float getNormalX()
	{
		return normalX;
	}

	public float getNormalY()
	{
		return normalY;
	}
}
