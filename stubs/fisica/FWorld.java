// Stand-in for the Fisica library, which no registry serves here: a JBox2D world over the
// sketch's window, stepped at 60 frames a second, that hands each contact that starts to the
// sketch's contactStarted(FContact) and, while grabbable, lets the mouse drag bodies.
package fisica;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import processing.core.PApplet;

public class FWorld
{
	static final float SCALE = Fisica.SCALE;
	static final float EDGE = 20f;

	PApplet applet = Fisica.applet;
	World world = new World(new Vec2(0f, 0f));
	ArrayList<FBody> bodies = new ArrayList<FBody>();
	ArrayList<FBody> edges = new ArrayList<FBody>();
	Method contactStarted;
	/**
	 * Mouse dragging starts off here, unlike Fisica, whose worlds are grabbable from the start.
	 */
	boolean grabbable = false;
	FBody dragged;
	float dragX;
	float dragY;

	public FWorld()
	{
		try
		{
			contactStarted = applet.getClass().getMethod("contactStarted", FContact.class);
		}
		catch (NoSuchMethodException e)
		{
			contactStarted = null;
		}
		world.setContactListener(new ContactListener()
		{
			public void beginContact(Contact contact)
			{
				if (null == contactStarted)
					return;
				try
				{
					contactStarted.invoke(applet, new FContact(contact));
				}
				catch (IllegalAccessException | InvocationTargetException e)
				{
					throw new RuntimeException(e);
				}
			}

			public void endContact(Contact contact)
			{
			}

			public void preSolve(Contact contact, Manifold oldManifold)
			{
			}

			public void postSolve(Contact contact, ContactImpulse impulse)
			{
			}
		});
	}

	/** Gravity in px/s², y down. */
	public void setGravity(float x, float y)
	{
		world.setGravity(new Vec2(x / SCALE, y / SCALE));
	}

	/** Four static boxes just outside the window's sides. */
	public void setEdges()
	{
		float w = applet.width;
		float h = applet.height;
		addEdge(-EDGE / 2, h / 2, EDGE, h + 2 * EDGE);
		addEdge(w + EDGE / 2, h / 2, EDGE, h + 2 * EDGE);
		addEdge(w / 2, -EDGE / 2, w, EDGE);
		addEdge(w / 2, h + EDGE / 2, w, EDGE);
	}

	void addEdge(float x, float y, float w, float h)
	{
		FBox edge = new FBox(w, h);
		edge.setName("edge");
		edge.setPosition(x, y);
		edge.setStatic(true);
		add(edge);
		edges.add(edge);
	}

	public void setEdgesFriction(float friction)
	{
		for (FBody edge : edges)
			edge.setFriction(friction);
	}

	public void setGrabbable(boolean grabbable)
	{
		this.grabbable = grabbable;
	}

	public void add(FBody body)
	{
		body.body = world.createBody(body.def);
		body.body.setUserData(body);
		body.body.createFixture(body.fixtureDef);
		bodies.add(body);
	}

	public void step()
	{
		if (grabbable && applet.mousePressed)
		{
			if (null == dragged)
			{
				Vec2 mouse = new Vec2(applet.mouseX / SCALE, applet.mouseY / SCALE);
				for (FBody body : bodies)
				{
					if (body.body.getFixtureList().testPoint(mouse))
						dragged = body; // the last one, drawn on top
				}
				if (null != dragged)
				{
					dragX = dragged.getX() - applet.mouseX;
					dragY = dragged.getY() - applet.mouseY;
				}
			}
			if (null != dragged)
			{
				dragged.setPosition(applet.mouseX + dragX, applet.mouseY + dragY);
				dragged.setVelocity(0f, 0f);
			}
		}
		else
		{
			dragged = null;
		}
		world.step(1f / 60f, 8, 3);
	}

	/** Draws each body, leaving the sketch's drawing style as it was found. */
	public void draw()
	{
		applet.pushStyle();
		for (FBody body : bodies)
			body.draw();
		applet.popStyle();
	}
}
