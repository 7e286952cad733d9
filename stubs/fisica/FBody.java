// Stand-in for the Fisica library, which no registry serves here: a body in pixels (y down, as
// on screen), kept in a JBox2D body once it is added to a world. What is set before that is kept
// in the body and fixture definitions.
package fisica;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Filter;
import org.jbox2d.dynamics.FixtureDef;

import processing.core.PApplet;
import processing.core.PImage;

public abstract class FBody
{
	static final float SCALE = Fisica.SCALE;

	BodyDef def = new BodyDef();
	FixtureDef fixtureDef = new FixtureDef();
	Body body; // null until added to a world
	String name;
	PImage image;
	int fillColor = 0xFFFFFFFF;
	boolean stroke = true;

	FBody()
	{
		def.type = BodyType.DYNAMIC;
	}

	abstract void drawShape();

	void draw()
	{
		PApplet applet = Fisica.applet;
		applet.pushMatrix();
		applet.translate(getX(), getY());
		applet.rotate(body.getAngle());
		if (null != image)
		{
			applet.imageMode(PApplet.CENTER);
			applet.image(image, 0, 0);
		}
		else
		{
			applet.fill(fillColor);
			if (stroke)
				applet.stroke(0);
			else
				applet.noStroke();
			applet.rectMode(PApplet.CENTER);
			drawShape();
		}
		applet.popMatrix();
	}

	public void setPosition(float x, float y)
	{
		def.position.set(x / SCALE, y / SCALE);
		if (null != body)
			body.setTransform(def.position, body.getAngle());
	}

	public float getX()
	{
		return ((null != body) ? body.getPosition().x : def.position.x) * SCALE;
	}

	public float getY()
	{
		return ((null != body) ? body.getPosition().y : def.position.y) * SCALE;
	}

	public void setRotation(float angle)
	{
		def.angle = angle;
		if (null != body)
			body.setTransform(body.getPosition(), angle);
	}

	boolean isDynamic()
	{
		return (null != body) && (BodyType.DYNAMIC == body.getType());
	}

	public void setVelocity(float vx, float vy)
	{
		def.linearVelocity.set(vx / SCALE, vy / SCALE);
		if (null != body)
			body.setLinearVelocity(def.linearVelocity);
	}

	public void adjustVelocity(float dx, float dy)
	{
		Vec2 velocity = isDynamic() ? body.getLinearVelocity() : def.linearVelocity;
		setVelocity(velocity.x * SCALE + dx, velocity.y * SCALE + dy);
	}

	public void setAngularVelocity(float omega)
	{
		def.angularVelocity = omega;
		if (null != body)
			body.setAngularVelocity(omega);
	}

	public void adjustAngularVelocity(float domega)
	{
		setAngularVelocity((isDynamic() ? body.getAngularVelocity() : def.angularVelocity) + domega);
	}

	public void setStatic(boolean isStatic)
	{
		BodyType type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
		if (type == def.type)
			return;
		def.type = type;
		if (null != body)
		{
			// JBox2D drops a velocity set on a static body, so one set while static is kept in
			// def and handed on here, once the body is dynamic again.
			body.setType(type);
			body.setLinearVelocity(def.linearVelocity);
			body.setAngularVelocity(def.angularVelocity);
		}
		if (isStatic)
		{
			def.linearVelocity.setZero();
			def.angularVelocity = 0f;
		}
	}

	public void setDensity(float density)
	{
		fixtureDef.density = density;
		if (null != body)
		{
			body.getFixtureList().setDensity(density);
			body.resetMassData();
		}
	}

	public void setRestitution(float restitution)
	{
		fixtureDef.restitution = restitution;
		if (null != body)
			body.getFixtureList().setRestitution(restitution);
	}

	/**
	 * Package-private in this stub, so only code in the fisica package can call it, unlike
	 * Fisica's FBody, whose setFriction is public.
	 */
	void setFriction(float friction)
	{
		fixtureDef.friction = friction;
		if (null != body)
			body.getFixtureList().setFriction(friction);
	}

	public void setDamping(float damping)
	{
		def.linearDamping = damping;
		if (null != body)
			body.setLinearDamping(damping);
	}

	public void setAngularDamping(float damping)
	{
		def.angularDamping = damping;
		if (null != body)
			body.setAngularDamping(damping);
	}

	public void setBullet(boolean bullet)
	{
		def.bullet = bullet;
		if (null != body)
			body.setBullet(bullet);
	}

	public void setGroupIndex(int groupIndex)
	{
		fixtureDef.filter.groupIndex = groupIndex;
		if (null != body)
		{
			Filter filter = body.getFixtureList().getFilterData();
			filter.groupIndex = groupIndex;
			body.getFixtureList().setFilterData(filter);
		}
	}

	public int getGroupIndex()
	{
		return fixtureDef.filter.groupIndex;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setFill(float gray)
	{
		fillColor = Fisica.applet.color(gray);
	}

	public void setFill(float r, float g, float b)
	{
		fillColor = Fisica.applet.color(r, g, b);
	}

	public void setNoStroke()
	{
		stroke = false;
	}

	public void attachImage(PImage image)
	{
		this.image = image;
	}
}
