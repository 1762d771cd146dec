/*
 * Provides the base for objects in a World, giving them a position, a bounding box, a type code
 * and fixed-point motion. Positions are held twice: as whole pixels in x and y, and as FixedMath
 * values in fixedX and fixedY, and setPosition and update keep the two in step. init must run
 * before velocities are set, because it sets the speed cap that every velocity setter clamps
 * against. Each update turns elapsed milliseconds into 50 ms steps and moves the node one axis at
 * a time, asking the world whether the new box is blocked. It can also report the direction of
 * movement back to the world. Subclasses supply paint, and the type ranges sort nodes into heroes,
 * monsters, items, obstacles and effects.
 */
package ranger;

import javax.microedition.lcdui.Graphics;
import engine.math.fixed.util.FixedMath;

public abstract class Node {
	/**
	 * these two constants are computed once in the static block, and toRadians depends on
	 * DEGREES_PER_RADIAN being set before gravitySin and gravityCos are computed
	 */
	private static final int TWO_PI;
	private static final int DEGREES_PER_RADIAN;
	private static int gravitySin;
	private static int gravityCos;
	public int type;
	public int screenX;
	public int screenY;
	public int frame;
	public int state;
	public int fixedX;
	public int fixedY;
	public int previousFixedX;
	public int previousFixedY;
	/**
	 * velocities are fixed-point pixels per 50 ms step, stored as one tenth of the value given to
	 * the setters
	 */
	private int velocityX;
	private int velocityY;
	private int accelerationX;
	private int accelerationY;
	private int gravity;
	/**
	 * stays 0 until init runs, so any velocity set before init is clamped to 0
	 */
	private int maxSpeed;
	/**
	 * milliseconds not yet used by a whole 50 ms step, carried into the next update
	 */
	private long leftoverTime;
	/**
	 * next and previous are plain links for a list kept outside this class; each setter changes
	 * only this node, so the neighbour's back link must be set separately
	 */
	private Node next;
	private Node previous;
	public World scene;
	public boolean alive;
	public boolean visible;
	public int width;
	public int halfWidth;
	public int halfHeight;
	/**
	 * the height used by intersectsHitArea, which lets a node's hit box be shorter or taller than
	 * its body box
	 */
	public int footHeight;
	/**
	 * when true, update tells the world after every step whether the node moved and in which
	 * directions
	 */
	public boolean reportsMovement;
	
	static {
		TWO_PI=FixedMath.multiply(FixedMath.PI,FixedMath.toFixed(2));
		DEGREES_PER_RADIAN=FixedMath.divide(FixedMath.toFixed(360),TWO_PI);
		// gravity acts along the 270 degree direction
		gravitySin=FixedMath.sin(toRadians(270));
		gravityCos=FixedMath.cos(toRadians(270));
	}
	
	public Node(World scene){
		leftoverTime=0;
		this.scene=scene;
	}
	
	/**
	 * only the first position is used; the node is placed at (x1, y1), given zero velocity and
	 * gravity, made active and visible, and its speed cap is set
	 */
	public final void init(Node nb,int x1,int y1,int x2,int y2,int x3,int y3,int direction){
		setPosition(x1, y1);
		int initialGravity=0;
		gravity=FixedMath.divide(initialGravity, FixedMath.toFixed(10));
		setVelocity(0,0);
		// 1000 / 10 gives a cap of 100 fixed units per step, so setter inputs are effectively
		// limited to the range -1000 to 1000
		maxSpeed=FixedMath.divide(FixedMath.toFixed(1000), FixedMath.toFixed(10));
		alive=true;
		visible=true;
	}
	
    public final Node getNext() {
        return next;
    }

    public final void setNext(final Node node) {
        this.next = node;
    }

    public final Node getPrevious() {
        return previous;
    }

    public final void setPrevious(final Node node) {
        this.previous = node;
    }

    /**
     * clears both flags together, so a deactivated node neither updates nor draws for code that
     * checks them
     */
    public final void deactivate() {
        alive = false;
        visible = false;
     }
	
	public abstract void paint(Graphics g,int cameraX,int cameraY);
	
	/**
	 * sets the whole-pixel and fixed-point coordinates together, so that update starts from the
	 * same point the caller set
	 */
	public final void setPosition(int x,int y){
		fixedX=FixedMath.toFixed(x);
		this.screenX=x;
		fixedY=FixedMath.toFixed(y);
		this.screenY=y;
	}
	
	/**
	 * both inputs are divided by 10 before clamping; for example, setVelocity(25, -2000) stores
	 * 2.5 and -100 after init
	 */
	public final void setVelocity(int x,int y){
		velocityX = FixedMath.divide(FixedMath.toFixed(x), FixedMath.toFixed(10));
		velocityY = FixedMath.divide(FixedMath.toFixed(y), FixedMath.toFixed(10));
		if (velocityX > maxSpeed) {
			velocityX=maxSpeed;
		} else if (velocityX < -maxSpeed) {
			velocityX=-maxSpeed;
		}
		if (velocityY > maxSpeed) {
			velocityY=maxSpeed;
		} else if (velocityY < -maxSpeed) {
			velocityY=-maxSpeed;
		}
	}
	
	public final void setVelocityX(int x){
		velocityX=FixedMath.divide(FixedMath.toFixed(x),FixedMath.toFixed(10));
    	if(velocityX>maxSpeed){
    		velocityX=maxSpeed;
    	}else if(velocityX<-maxSpeed){
    		velocityX=-maxSpeed;
    	}
	}
	
	public final void setVelocityY(int y){
		velocityY=FixedMath.divide(FixedMath.toFixed(y),FixedMath.toFixed(10));
    	if(velocityY>maxSpeed){
    		velocityY=maxSpeed;
    	}else if(velocityY<-maxSpeed){
    		velocityY=-maxSpeed;
    	}
	}

	/**
	 * converts back by multiplying the integer part by 10, so the result is always a multiple of
	 * 10 and may not equal the value passed to the setter
	 */
	public final int getSpeedX() {
		return FixedMath.toInt(velocityX)*10;
	}
	
	   public final int getSpeedY() {
	        return FixedMath.toInt(velocityY)*10;
	    }
	   
	   /**
	    * the node's box spans x - halfWidth to x + halfWidth horizontally and y - footHeight to y
	    * vertically, with y as its bottom edge; edges count as touching, and a rectangle with zero
	    * width or height never intersects
	    */
	   public final boolean intersectsHitArea(final int x, final int y, final int width, final int height) {
	        return width != 0 && height != 0 && screenX + halfWidth >= x && screenX - halfWidth <= x + width && screenY >= y && screenY - footHeight <= y + height;
	    }
	   
	   public final boolean intersects(final int x, final int y, final int width, final int height) {
	        return width != 0 && height != 0 && screenX + halfWidth >= x && screenX - halfWidth <= x + width && screenY >= y && screenY - halfHeight <= y + height;
	    }
	   
	   public void prepare() {
	    }
	   
	   /**
	    * elapsed is the time in milliseconds; the node moves only when at least one full 50 ms
	    * step has built up
	    */
	   public void update(final long elapsed) {
	        // movement advances in steps of 50 ms, the remainder is carried over
	        final int steps = (int)(elapsed + leftoverTime) / 50;
	        // for example, with nothing left over and elapsed = 120, there are 2 steps and 20 ms remain;
	        // a following elapsed = 40 gives (40 + 20) / 50 = 1 step and leaves 10 ms
	        leftoverTime += elapsed - steps * 50;
	        if (steps > 0) {
	            final int fixedSteps = FixedMath.toFixed(steps);
	            if (gravity != 0) {
	                accelerationX = FixedMath.multiply(gravity, gravityCos);
	                accelerationY = FixedMath.multiply(gravity, -gravitySin);
	                velocityX = FixedMath.add(velocityX, accelerationX);
	                velocityY = FixedMath.add(velocityY, accelerationY);
	            }
	            if (velocityX > maxSpeed) {
	                velocityX = maxSpeed;
	            }
	            else if (velocityX < -maxSpeed) {
	                velocityX = -maxSpeed;
	            }
	            if (velocityY > maxSpeed) {
	                velocityY = maxSpeed;
	            }
	            else if (velocityY < -maxSpeed) {
	                velocityY = -maxSpeed;
	            }
	            previousFixedX = fixedX;
	            previousFixedY = fixedY;
	            // X is moved and tested first and Y second, so a node blocked on one axis can
	            // still slide along the other; a blocked axis only reverts the position and keeps
	            // its velocity
	            fixedX = FixedMath.add(fixedX, FixedMath.multiply(velocityX, fixedSteps));
	            screenX = FixedMath.toInt(fixedX);
	            if (scene.isBlocked(this, screenX - halfWidth, screenY - halfHeight, halfWidth << 1, halfHeight)) {
	                fixedX = previousFixedX;
	                screenX = FixedMath.toInt(fixedX);
	            }
	            fixedY = FixedMath.add(fixedY, FixedMath.multiply(velocityY, fixedSteps));
	            screenY = FixedMath.toInt(fixedY);
	            if (scene.isBlocked(this, screenX - halfWidth, screenY - halfHeight, halfWidth << 1, halfHeight)) {
	                fixedY = previousFixedY;
	                screenY = FixedMath.toInt(fixedY);
	            }
	            // directions come from velocity, not from the actual displacement, so a node
	            // pushing against a wall is still reported as moving; codes 1 and 2 mean positive
	            // and negative x, and 3 and 4 mean positive and negative y
	            if (reportsMovement) {
	                int dirX = 0;
	                int dirY = 0;
	                if (velocityX > 0) {
	                    dirX = 1;
	                }
	                else if (velocityX < 0) {
	                    dirX = 2;
	                }
	                if (velocityY > 0) {
	                    dirY = 3;
	                }
	                else if (velocityY < 0) {
	                    dirY = 4;
	                }
	                if (dirX == 0 && dirY == 0) {
	                    scene.nodeStopped(this);
	                }
	                else {
	                    scene.nodeMoved(screenX, screenY, dirX, dirY);
	                }
	            }
	        }
	    }
	   
	   public final boolean isHero() {
	        return type > 0 && type < 101;
	    }
	   
	   public final boolean isMonster() {
	        return type > 100 && type < 10001;
	    }
	 
	   /**
	    * tiers use the last two digits of the type: 0 to 50 is low, 51 to 80 is mid, and 81 to 99
	    * is high; for example, 185 has 85 and is high, while 200 has 0 and is low
	    */
	   public final boolean isLowTier() {
	        return type > 100 && type < 10001 && type % 100 < 51;
	    }
	   
	   public final boolean isMidTier() {
	        return type > 100 && type < 10001 && type % 100 > 50 && type % 100 < 81;
	    }
	   
	   public final boolean isHighTier() {
	        return type > 100 && type < 10001 && type % 100 > 80;
	    }
	   
	   /**
	    * item, obstacle and effect codes take the ranges 22001 to 23000, 23001 to 25000 and 25001
	    * to 26000, and none of them overlaps the hero or monster ranges
	    */
	   public final boolean isItem() {
	        return type > 22000 && type < 23001;
	    }
	   
	   public final boolean isObstacle() {
	        return type > 23000 && type < 25001;
	    }
	  
	   public final boolean isEffect() {
	        return type > 25000 && type < 26001;
	    }
	  
	   /**
	    * converts whole degrees to fixed-point radians by dividing by DEGREES_PER_RADIAN (360 /
	    * 2π)
	    */
	   private static int toRadians(int degrees) {
	        return FixedMath.divide(FixedMath.toFixed(degrees), DEGREES_PER_RADIAN);
	    }
	   
}
