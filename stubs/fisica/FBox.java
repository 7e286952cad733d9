// Stand-in for the Fisica library, which no registry serves here: a box body.
package fisica;

import org.jbox2d.collision.shapes.PolygonShape;

public class FBox extends FBody
{
	final float width;
	final float height;

	public FBox(float width, float height)
	{
		this.width = width;
		this.height = height;
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(width / 2 / Fisica.SCALE, height / 2 / Fisica.SCALE);
		fixtureDef.shape = shape;
	}

	@Override
	void drawShape()
	{
		Fisica.applet.rect(0, 0, width, height);
	}
}
