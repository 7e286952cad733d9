/*
 * A Processing sketch runs a zero-gravity Fisica scene in which a player body drifts and spins
 * until it touches a grabbable wall, then clings to and slides along that wall's face. setup
 * initialises Fisica and the shared Input, then setupWorld builds the boxes, walls and player.
 * Each frame, draw copies the mouse into Input, lets Player.update move the player, steps and
 * draws the world, then draws the player overlay. contactStarted routes player-wall contacts to
 * Player.grab, which stores the climbed wall plus a pending rotation and normal that the next
 * update applies; key handlers fill Input.velocity, and a mouse press queues a jump.
 */
import fisica.FBody;
import fisica.FBox;
import fisica.FContact;
import fisica.FWorld;
import fisica.Fisica;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class LD22_Alone extends PApplet
{
	// attributes

	FWorld world;
	int boxCount = 10;
	/**
	 * Pixels per frame written into Input.velocity by the WASD keys; while climbing it is added
	 * straight onto the position each frame.
	 */
	float playerSpeed = 5f;
	/**
	 * Scales horizontal input into spin during freefall: holding 'd' adds 5 * 0.01 = 0.05 to the
	 * angular velocity every frame.
	 */
	float playerTurnSpeed = 0.01f;
	float playerFallOffSpeed = 10f;
	Player player;
	Input input;
	/**
	 * Group indices given to bodies; contactStarted reads WALL back to recognise walls.
	 */
	final int WALL = 1;
	final int FREEBODY = 2;
	final int PLAYER = 3;
	/**
	 * Codes for the wall face the player stands on; hasFallenOff picks its test axis from them.
	 */
	final int o_UP = 0;
	final int o_DOWN = 1;
	final int o_LEFT = 2;
	final int o_RIGHT = 3;
	/**
	 * Kept alongside the world so that Player.update can run its own overlap test against every
	 * wall.
	 */
	ArrayList<Wall> walls;
	/**
	 * Reference direction from which grab measures the player's new rotation.
	 */
	PVector up;
	boolean debugDraw = false;
	
	public void setup()
	{
		size(1024, 768);
		smooth();
			
		Fisica.init(this);	

		input = new Input(new PVector(0f, 0f), new PVector(mouseX, mouseY));
		up = new PVector(0f, 1f);
		walls = new ArrayList<Wall>();
		
		setupWorld();
	}
	
	/**
	 * Builds a fresh world on each call, so the 'r' key replaces every body; walls is cleared
	 * first so that update never tests against walls of a discarded world.
	 */
	public void setupWorld()
	{
		//Set up Fisica World
		walls.clear();
		{
			world = new FWorld(); // The world the physics engine will use stuff in
			// With no gravity and zero damping, bodies keep drifting at their current speed.
			world.setGravity(0.0f, 0.0f);	
			world.setEdges();
			world.setGrabbable(false);
			world.setEdgesFriction(0f);
		}
		
		for (int i = 0; i < boxCount; i++)
		{
			FBox box = new FBox(25f, 25f);
			box.setGroupIndex(FREEBODY);
			box.setName("Freebody" + i);
			// Boxes are spread evenly across the screen from x=40 to width-40. This relies on
			// boxCount being greater than 1, because otherwise the map range has a zero span.
			box.setPosition(map(i, 0f, boxCount - 1, 40f, width - 40), height / 6);
			box.setRestitution(0.8f);
			box.setDamping(0f);
			box.setNoStroke();
			// The red channel ramps across the row: with 10 boxes, box 0 gets 60 and box 9 gets
			// 255.
			box.setFill(map(i, 0f, boxCount - 1, 60f, 255f), 80f, 120f);
			world.add(box);
		}
		
		//Set up world
		{
			Wall wall;
			{
				// Walls set non-grabbable here get gray fill 66; grab ignores contacts with them,
				// so the player just bounces off.
				wall = new Wall(new PVector(200f, 200f));
				wall.setName("Wall2");
				wall.isGrabbable = false;
				wall.setFill(66f);
				wall.setPosition(800f, height / 2);
				wall.setDensity(200f);
				wall.setRestitution(0.8f);
				wall.setDamping(0f);
				wall.setAngularDamping(0f);
				wall.setNoStroke();
				world.add(wall);
				walls.add(wall);
			}
			
			{
				wall = new Wall(new PVector(400f, 400f));
				wall.setName("Wall1");
				wall.setPosition(width / 2, height / 2);
				wall.setDensity(200f);
				wall.setRestitution(0.8f);
				wall.setDamping(0f);
				wall.setAngularDamping(0f);
				wall.setNoStroke();
				wall.setFill(184f, 219f, 250f);
				world.add(wall);
				walls.add(wall);
			}
		
			// A strip 10 wide and full height centred on x=0, so half of it lies off-screen.
			wall = new Wall(new PVector(10, height));
			wall.setName("LeftWall");
			wall.setFill(184f, 219f, 250f);
			wall.setPosition(0, height / 2);
			wall.setDensity(200f);
			wall.setRestitution(0.8f);
			wall.setDamping(0f);
			wall.setAngularDamping(0f);
			wall.setNoStroke();
			world.add(wall);
			walls.add(wall);
			
			{
				wall = new Wall(new PVector(10, height));
				wall.setName("RightWall");
				wall.isGrabbable = false;
				wall.setFill(66f);
				wall.setPosition(width, height / 2);
				wall.setDensity(200f);
				wall.setRestitution(0.8f);
				wall.setDamping(0f);
				wall.setAngularDamping(0f);
				wall.setNoStroke();
				world.add(wall);
				walls.add(wall);	
			}
			
			wall = new Wall(new PVector(width, 10));
			wall.setName("TopWall");
			wall.isGrabbable = true;
			wall.setFill(184f, 219f, 250f);
			wall.setPosition(width / 2, 0);
			wall.setDensity(200f);
			wall.setRestitution(0.8f);
			wall.setDamping(0f);
			wall.setAngularDamping(0f);
			wall.setNoStroke();
			world.add(wall);		
			walls.add(wall);
			
			{
				wall = new Wall(new PVector(width, 10));
				wall.setName("BottomWall");
				wall.isGrabbable = false;
				wall.setFill(66f);
				wall.setPosition(width / 2, height);
				wall.setDensity(200f);
				wall.setRestitution(0.8f);
				wall.setDamping(0f);
				wall.setAngularDamping(0f);
				wall.setNoStroke();
				world.add(wall);
				walls.add(wall);
			}
		}
		
		// The player's box takes its size from the image's pixel dimensions.
		player = new Player(loadImage("Astronaut2.png"));
		{
			player.setPosition(40, 300);
			player.setDensity(1f);
			player.setRestitution(0.8f);
			player.setDamping(0f);
			player.setAngularDamping(0.1f);
			// The player starts drifting right at 50 and spinning at 20 degrees per second.
			player.setVelocity(50f, 0f);
			player.setAngularVelocity(radians(20f));
			world.add(player);
		}
	}
	
	public void draw()
	{
		background(0x21);		
		input.aimPoint.x = mouseX;
		input.aimPoint.y = mouseY;
				
		// Runs before world.step so that the static flag and any pending rotation take effect
		// before physics moves bodies.
		player.update();

		world.step();
		world.draw();
		
		// Drawn after the world so that the aim line and debug marks sit on top.
		player.draw();
	}
	
	/**
	 * Fisica calls this for each new contact; the player may be either body, so the other one is
	 * found first.
	 */
	public void contactStarted(FContact contact)
	{
		FBody body1 = contact.getBody1();
		FBody body2 = contact.getBody2();
		Player player = null;
		FBody body = null;
		
		if (this.player == body1)
		{
			player = this.player;
			body = body2;
		}
		else if (this.player == body2)
		{
			player = this.player;
			body = body1;
		}
		
		// instanceof is false on null, so contacts without the player skip this; in the shown code
		// only Wall's constructor sets group WALL.
		if (player instanceof Player && body instanceof FBody && WALL == body.getGroupIndex())
		{
			println("player collision with a WALL (" + body.getName() + ")");
			player.grab((Wall)body, contact);
		}
	}

	public void mousePressed()
	{
		player.mousePressed();
	}
	
	public void keyPressed()
	{
		
	    // Coded keys such as arrows are ignored.
	    if (CODED != key)
	    {
	    	if ('w' == key)
	    	{
	    		// Each key sets one axis only; freefall reads x, and climbing reads x on top and
	    		// bottom faces and y on side faces.
	    		input.velocity.y = -playerSpeed;
	    	}
	    	else if ('s' == key)
	    	{
	    		input.velocity.y = playerSpeed;
	    	}
	    	else if ('a' == key)
	    	{
	    		input.velocity.x = -playerSpeed;
	    	}
	    	else if ('d' == key)
	    	{
	    		input.velocity.x = playerSpeed;
	    	}
	    	else if ('f' == key)
	    	{
	    		player.toggleFreefall();
	    	}
	    	else if ('D' == key)
	    	{
	    		debugDraw = !debugDraw;
	    		println("DebugDraw is " + ((debugDraw) ? "on" : "off"));
	    	}
	    	else if ('r' == key)
	    	{
	    		println("Player committed suicide");
	    		// Rebuilding also discards the world that 'e' made grabbable.
	    		setupWorld();
	    	}
	    	else if ('e' == key)
	    	{
	    		world.setGrabbable(true);
	    		println("Edit mode");
	    	}
	    }
	}

	public void keyReleased()
	{
		// Both axes are zeroed unless keyPressed still reports a key down and key is one of w, s,
		// a or d.
		boolean noMovementKey = true;
	    if (keyPressed)
	    {
	        if (('w' == key) || ('s' == key) || ('a' == key) || ('d' == key))
	        {
	        	noMovementKey = false;
	        }
	    }
	    if (noMovementKey)
	    {
	    	input.velocity.x = 0;
	    	input.velocity.y = 0;
	    }
	}	
	
	/**
	 * An FBox that remembers its own size, since the climbing and overlap math needs half-extents.
	 */
	class Actor extends FBox
	{
		PVector size;
		Actor(PVector size)
		{
			super(size.x, size.y);
			this.size = size;
		}
		
	}
	
	/**
	 * Shared between the key handlers, which write it, and Player.update, which reads it.
	 */
	class Input
	{
		PVector velocity;
		PVector aimPoint;
		
		Input(PVector velocity, PVector aimPoint)
		{
			this.velocity = velocity;
			this.aimPoint = aimPoint;
		}
		
	}
	
	class Player extends SpriteActor
	{
		boolean isInFreefall = true;
		boolean applyImpulse = false;
		Wall climbingBody;
		FContact debuggingContact;
		PVector oldPosition;
		PVector lookVector;
		/**
		 * Set by grab inside the contact callback and applied by update, which runs outside
		 * world.step.
		 */
		Float newRotation; //nullable
		/**
		 * Not cleared after use; it keeps choosing the face every frame until the next grab.
		 */
		PVector newNormal; //nullable
		int orientation = o_UP;
		
		Player(PImage image)
		{
			super(image);
			setGroupIndex(PLAYER);
			setName("Player");
			setBullet(true);
			oldPosition = new PVector(0f, 0f);
			lookVector = new PVector(0f, 0f);
		}
		
		public void update() //movement function
		{
			// While climbing the body is static, so physics cannot push it and the position is set
			// directly.
			setStatic(!isInFreefall);

			if (null != newRotation)
			{
				setRotation(newRotation);
				newRotation = null;
			}
			
			if (isInFreefall)
			{
				if (0f != input.velocity.x)
					adjustAngularVelocity(input.velocity.x * playerTurnSpeed);
			}
			else
			{
				//Calculate new position (Transient location)
				//Account for the size of the image
				//Apply to location to objects size
				if ((null != newNormal) && (null != climbingBody))
				{
					oldPosition.x = getX();
					oldPosition.y = getY();
						
					// The face is chosen by the normal's dominant axis: for (0.2, -0.9), y is
					// negative and larger, so the player is placed on top, e.g. on Wall1 at y 384
					// with height 400 its centre y is 384 - 200 - size.y/2.
					if ((newNormal.y < 0) && (abs(newNormal.y) >= abs(newNormal.x))) //looks like wall's north side
					{
						orientation = o_UP;
						setPosition(getX() + input.velocity.x, climbingBody.getY() - (climbingBody.size.y / 2) - (size.y / 2));
					}
					else if ((newNormal.y >= 0) && (abs(newNormal.y) >= abs(newNormal.x))) //looks like wall's south side
					{
						orientation = o_DOWN;
						setPosition(getX() + input.velocity.x, climbingBody.getY() + (climbingBody.size.y / 2) + (size.y / 2));
					}
					else if ((newNormal.x >= 0) && (abs(newNormal.y) <= abs(newNormal.x))) //looks like wall's east side
					{
						orientation = o_RIGHT;
						// Side faces offset by size.y, because the sprite is turned a quarter turn
						// there and its height lies along x.
						setPosition(climbingBody.getX() + (climbingBody.size.x / 2) + (size.y / 2), getY() + input.velocity.y);
					}
					else if ((newNormal.x < 0) && (abs(newNormal.y) <= abs(newNormal.x))) //looks like wall's west side
					{
						orientation = o_LEFT;
						setPosition(climbingBody.getX() - (climbingBody.size.x / 2) - (size.y / 2), getY() + input.velocity.y);
					}
					
					//Test for collision in new location
					//If collision, cancel user input
					for (Wall wall:walls)
					{
						// Reverts this frame's move on overlap with any other wall; the climbed
						// wall is excluded because placement keeps the player touching it.
						if (wall.collidesWith(this) && !wall.equals(climbingBody))
						{
							println("Touching non-climbing wall " + wall.getName());
							setPosition(oldPosition.x, oldPosition.y);
						}
					}
					
					// Stops the player from sliding past the end of the face.
					if (climbingBody.hasFallenOff(this))
					{
						setPosition(oldPosition.x, oldPosition.y);
					}
	
					// setFreefall zeroes velocity first, then the mouse offset becomes the launch
					// velocity, e.g. a mouse 100 px to the right gives vx 100.
					if (applyImpulse) //transition to freefall
					{
						setFreefall(true);
						adjustVelocity(lookVector.x, lookVector.y);
						adjustAngularVelocity(radians(45f));
						applyImpulse = false;
						lookVector.x = 0f;
						lookVector.y = 0f;
					}
				}
			}
		}
		
		public void draw()
		{			
			// While climbing, an aim line is drawn from the player to the mouse.
			if (!isInFreefall)
				line(getX(), getY(), mouseX, mouseY);
			
			if (debugDraw)
			{
				if (null != climbingBody)
				{
					fill(0xFFFF0000);
					rectMode(CENTER);
					rect(climbingBody.getX(), climbingBody.getY(), climbingBody.size.x, climbingBody.size.y);
				}
				if (null != debuggingContact)
				{
					ellipse(debuggingContact.getX(), debuggingContact.getY(), 10, 10);
					line(debuggingContact.getX(), debuggingContact.getY(), debuggingContact.getX() + debuggingContact.getNormalX(), debuggingContact.getY() + debuggingContact.getNormalY());
				}
			}
		}
		
		public void toggleFreefall() //Debugging function
		{
			setFreefall(!isInFreefall);
		}
		
		/**
		 * Resets motion and the climbing link, and clears applyImpulse so that a queued jump
		 * cannot fire later.
		 */
		public void setFreefall(boolean isInFreefall)
		{
			this.isInFreefall = isInFreefall;
			setAngularVelocity(0f);
			setVelocity(0f, 0f);
			climbingBody = null;
			debuggingContact = null;
			applyImpulse = false;
			println("player.isInFreefall = " + this.isInFreefall);
		}
		
		//when player is grabbing something, calling this method will preform that transition
		public void grab(Wall climbingBody, FContact debuggingContact)
		{
			println("climbingBody.isGrabbable = " + climbingBody.isGrabbable);
			// Contacts with non-grabbable walls change nothing.
			if (climbingBody.isGrabbable)
			{
				println("grabbing " + climbingBody.getName() + " at contact " + debuggingContact.getX() + ", " + debuggingContact.getY());
				// Must run before climbingBody is assigned, because setFreefall clears it.
				setFreefall(false);
				this.climbingBody = climbingBody;
				newNormal = new PVector(debuggingContact.getNormalX(), debuggingContact.getNormalY());
				// The normal points from body 1 to body 2; turned, it points out of the wall. It is
				// taken from 0 rather than negated, so that no -0 moves atan2 below by a full turn.
				if (this == debuggingContact.getBody1())
					newNormal = PVector.sub(new PVector(), newNormal);
				newNormal.normalize();
				// The outward normal's angle minus the up angle of π/2: a top-face normal (0, -1)
				// gives -π/2 - π/2 = -π.
				newRotation = atan2(newNormal.y, newNormal.x) - atan2(up.y, up.x);
				println("New rotation angle: " + newRotation);
				this.debuggingContact = debuggingContact;		
			}
		}
		
		public void mousePressed()
		{
			// Only queues the jump; update launches it on the next frame, with lookVector holding
			// the offset from the player to the mouse.
			if (!isInFreefall)
			{
				applyImpulse = true;
				lookVector.x = mouseX - getX();
				lookVector.y = mouseY - getY();
			}
		}
	}
	
	/**
	 * Sizes the box from the image, then attaches the image for drawing.
	 */
	class SpriteActor extends Actor
	{
		SpriteActor(PImage image)
		{
			super(new PVector(image.width, image.height));
			super.attachImage(image);
		}		
	}
	
	class Wall extends Actor
	{
		boolean isGrabbable = true;
		
		Wall(PVector size)
		{
			super(size);
			setGroupIndex(WALL);
			// Static, so walls stay put when hit despite their density.
			setStatic(true);
		}
		
		/**
		 * Axis-aligned overlap test using unrotated half-extents; the comparisons are strict, so
		 * edges that exactly touch count as overlapping.
		 */
		public boolean collidesWith(Actor actor)
		{
			float left = actor.getX() - (actor.size.x / 2);
			float right = actor.getX() + (actor.size.x / 2);
			float top = actor.getY() - (actor.size.y / 2);
			float bottom = actor.getY() + (actor.size.y / 2);
			return !((getMinX() > right) || (getMaxX() < left) || (getMinY() > bottom) || (getMaxY() < top));
		}
		
		public float getMinX()
		{
			return getX() - (size.x / 2);
		}
		
		public float getMaxX()
		{
			return getX() + (size.x / 2);
		}
		
		public float getMinY()
		{
			return getY() - (size.y / 2);
		}
		
		public float getMaxY()
		{
			return getY() + (size.y / 2);
		}
		
		/**
		 * Only the player's centre is tested: on top or bottom faces of Wall1 (x 512, width 400)
		 * the player has fallen off once x leaves 312 to 712; side faces test y instead.
		 */
		public boolean hasFallenOff(Player player)
		{
			if ((o_UP == player.orientation) || (o_DOWN == player.orientation))
			{
				if ((getMinX() > player.getX()) || (getMaxX() < player.getX()))
					return true;
			}
			else if ((o_LEFT == player.orientation) || (o_RIGHT == player.orientation))
			{
				if ((getMinY() > player.getY()) || (getMaxY() < player.getY()))
					return true;
			}
			return false;
		}
	}
		
	static public void main(String args[]) {
		// Launches the sketch by class name; bgcolor sets the window colour around the sketch.
		String[] processingArgs = {"--bgcolor=#FFFFFF", "LD22_Alone"};
		PApplet.main(processingArgs);
	}
}
