/*
 * Small square projectile with no custom drawing, handed out by a Pool through Factory. reset
 * returns a recycled missile to default values, so the caller sets its position and velocity after
 * taking it.
 */
package com.melnovex.meteormayhem;

import javax.microedition.khronos.opengles.GL10;

public class Missile extends ScreenObject implements IResettable
{
	public static Pool.PoolObjectFactory<Missile> Factory = new Pool.PoolObjectFactory<Missile>()
	{
		public Missile createObject() {
			return new Missile();
		}
	};
	public boolean isAlien;
	
	public Missile(float x, float y)
	{
		super(x,y);
		shapeType = SHAPE_TYPE_ENUM.SOLID;
		
		//hard coded - the missile is a square
		createShapes(1);
		createPoints(new int[]{4});
		
		// Half-width 0.01, so the square is 0.02 on each side around the centre.
		float size = 0.01f;
		addPoint(0, 0,  size, size);
		addPoint(0, 1, -size, size);
		addPoint(0, 2, -size,-size);
		addPoint(0, 3,  size,-size);
		buildEdges();	
		calcXYMinMax();
		
		isAlien = false;
		screenwrap = false;
	}

	public Missile()
	{
		this(0.0f, 0.0f);
	}
	
	public Missile(float x, float y, float dx, float dy)
	{
		this(x, y);
		
		this.dx = dx;
		this.dy = dy;
	}
		
	/**
	 * Puts a pooled missile back to the constructor's defaults: motionless at the origin, facing
	 * 90 degrees, not alien, active and not rotating.
	 */
	public void reset()
	{
		x = 0.0f;
		y = 0.0f;
		dx = 0.0f;
		dy = 0.0f;
		setDirection(90.0f);
		isAlien = false;
		active = true;
		rotating = false;
		rotationDir = rotationEnum.NONE;
	}

	@Override
	public void customDraw(GL10 gl) {
	}
}
