/*
 * Player's ship: a textured four-part outline plus two extra meshes, a two-triangle thrust plume
 * and a sixteen-segment shield fan, which customDraw renders. Each frame process adds engine
 * thrust to the velocity, turns both the hull and the gun offsets, and runs the invincibility
 * timer that shrinks the shield, all before the base class step. setMissilePools must supply the
 * pools before fireMissiles or fireSeekingMissile is called. Every control action calls
 * setInvincible(false), so after setEnabled(true) the first move or shot starts the shield fade;
 * reset returns a pooled ship to its constructor state.
 */
package com.melnovex.meteormayhem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class PlayerShip extends ScreenObject implements IResettable, IExplodable
{
	/**
	 * The pool builds ships at the origin with the constructor's defaults.
	 */
	public static Pool.PoolObjectFactory<PlayerShip> Factory = new Pool.PoolObjectFactory<PlayerShip>()
	{
		public PlayerShip createObject() {
			return new PlayerShip(0.0f, 0.0f);
		}
	};
	
	/**
	 * Read by customDraw to draw the shield; true from construction until the fade countdown runs
	 * out in process.
	 */
	public boolean invincible;
	/**
	 * Gates the countdown: while false, setInvincible(false) does nothing, so the ship stays
	 * shielded indefinitely.
	 */
	private boolean _enabled;
	private Pool<Missile> _missilePool;
	private Pool<SeekingMissile> _seekingMissilePool;
	public int seekingMissileCount;
	/**
	 * 0 means no countdown is running; otherwise the currentTimeMillis value at which
	 * invincibility ends.
	 */
	private long _invincibleFinishTime;
	/**
	 * Shield size multiplier: 1.0 is full radius, shrinking toward 0 during the fade.
	 */
	private float _shieldScaleFactor;
	private boolean _enginefiring;
	/**
	 * Two gun offsets from the ship centre as x0, y0, x1, y1, rotated along with the hull.
	 */
	private final float[] _gunPositions = new float[4];
	
	/**
	 * Sixteen fan triangles need 17 vertices (rim plus centre) and 48 indices.
	 */
	private final static int SHIELD_POLYGONS = 16;
	
	private FloatBuffer mShieldVertexBuffer = null;
	private ShortBuffer mShieldElementIndexBuffer = null;
	private FloatBuffer mShieldColourBuffer = null;
	private FloatBuffer mThrustVertexBuffer = null;
	private ShortBuffer mThrustElementIndexBuffer = null;
	private FloatBuffer mThrustColourBuffer = null;
	/**
	 * startEngine and stopEngine set this together with _enginefiring; one drives drawing, the
	 * other drives acceleration.
	 */
	private boolean _drawThrust = false;
	
	public PlayerShip(float x, float y)
	{
		super(x,y);
		
		invincible = true;
		_enabled = false;
		_invincibleFinishTime = 0L;
		_shieldScaleFactor = 1.0f;
		_enginefiring = false;
		
		shapeType = SHAPE_TYPE_ENUM.TEXTURED;
		
		//hard coded points
		createShapes(4);
		// Shape 2, the wings, is white and the other three are blue.
		setColour(0, 0.0f, 0.0f, 1.0f);
		setColour(1, 0.0f, 0.0f, 1.0f);
		setColour(2, 1.0f, 1.0f, 1.0f);
		setColour(3, 0.0f, 0.0f, 1.0f);
		
		createPoints(new int[]{4,4,5,3});
		
		//hull
		addPoint(0,  0, -5.0f * 0.013f,  3.5f * 0.013f);
		addPoint(0,  1,  -3.0f * 0.013f,  1.5f * 0.013f);
		addPoint(0,  2,  -3.0f * 0.013f, -1.5f * 0.013f);
		addPoint(0,  3,  -5.0f * 0.013f, -3.5f * 0.013f);
		
		//turrets
		addPoint(1,  0, -1.0f * 0.013f,  6.0f * 0.013f);
		addPoint(1,  1,  1.0f * 0.013f,  6.0f * 0.013f);
		addPoint(1,  2,  1.0f * 0.013f,  -6.0f * 0.013f);
		addPoint(1,  3, -1.0f * 0.013f, -6.0f * 0.013f);
		
		//wings
		addPoint(2, 0, -5.0f * 0.013f,  1.5f * 0.013f);
		addPoint(2, 1,  3.0f * 0.013f,  1.5f * 0.013f);
		// Coordinates are design units times 0.013, so this wing tip at 5 units lies 0.065 from
		// the centre, where the plume in makeThrustPlume begins.
		addPoint(2, 2,  5.0f * 0.013f,  0.0f);
		addPoint(2, 3,  3.0f * 0.013f, -1.5f * 0.013f);
		addPoint(2, 4, -5.0f * 0.013f, -1.5f * 0.013f);
		
		//thrusters
		addPoint(3, 0, 3.0f * 0.013f, 1.0f * 0.013f);
		addPoint(3, 1, 4.5f * 0.013f, 0.0f);
		addPoint(3, 2, 3.0f * 0.013f, -1.0f * 0.013f);
		
		setDirection(90.0f);
		buildEdges();
		calcXYMinMax();
		buildTextures();
		
		setInitialGunPositions();
		// Also restored by reset.
		seekingMissileCount = Constants.SEEKING_MISSILE_COUNT;
		    
		// Both meshes are built once here and reused on every frame.
		makeThrustPlume();
		makeShield();
	}

	public PlayerShip(float x, float y, float dx, float dy)
	{
		this(x, y);
		
		this.dx = dx;
		this.dy = dy;
	}
	
	public void setMissilePools(Pool<Missile> missilePool, Pool<SeekingMissile> seekingMissilePool)
	{
		_missilePool = missilePool;
		_seekingMissilePool = seekingMissilePool;
	}
	
	/**
	 * Places the guns at x = +0.04 and -0.04 with y 0, one on each side of the centre; reset calls
	 * this again to undo the rotation that process has built up in the array.
	 */
	private void setInitialGunPositions()
	{
		//get gun start position
		_gunPositions[0] = 2.0f * 0.02f;
		_gunPositions[1] = 0.0f;
		_gunPositions[2] = -2.0f * 0.02f;
		_gunPositions[3] = 0.0f;
	}
	
	public void process(long interval)
	{
		if(_enginefiring)
		{
			// interval is divided by 1000 to get seconds, so a 20 ms frame adds 0.02 ×
			// SHIP_ACCELERATION to the velocity along the current facing.
			float accel = Constants.SHIP_ACCELERATION * interval / 1000.0f;
			dx += accel * cosDirection;
			dy += accel * sinDirection;
		}
		
		if(rotating)
		{
			float angle;
			if(rotationDir == rotationEnum.CLOCKWISE)
			{
				// Clockwise turns use a negative angle.
				angle = -Constants.SHIP_ROTATION_SPEED * interval / 1000.0f;
			}
			else
			{
				angle = Constants.SHIP_ROTATION_SPEED * interval / 1000.0f;
			}
			
			rotateBy(angle);        
			// The same turn, converted to radians (0.0174532 ≈ π/180), keeps the guns fixed on the
			// hull.
			rotateVector(_gunPositions, angle * 0.0174532f);
			// Rotation changes the outline's extents, so the bounds are recomputed.
			calcXYMinMax();
		}
		
		if(invincible)
		{
			// Three cases: a finish time of 0 means no countdown and a full shield; a past finish
			// time ends invincibility; otherwise the scale is the remaining time over
			// SHIELD_FADE_TIME, so half the fade time left draws the shield at 0.5.
			if(_invincibleFinishTime == 0L)
			{
				_shieldScaleFactor = 1.0f;
			}
			else if(System.currentTimeMillis() > _invincibleFinishTime)
			{
				_invincibleFinishTime = 0L;
				invincible = false;
			}
			else
			{
				//scale from 1.0f down to zero over the last one and a half seconds
				_shieldScaleFactor = (_invincibleFinishTime - System.currentTimeMillis()) / (float) Constants.SHIELD_FADE_TIME;
			}
		}
		
		// The base step runs after this frame's velocity and rotation changes.
		super.process(interval);
	}
	
	public void setInvincible(boolean enable)
	{
		if(enable)
		{
			//if enabling, become invincible immediately
			//with no 'finish time'
			invincible = true;
			_invincibleFinishTime = 0L;
			_shieldScaleFactor = 0.0f;
		}
		else
		{
			//if disabling, we leave invincibility on for a finite time
			//if it's already triggered, we don't need to do anything
			if(_enabled && _invincibleFinishTime == 0L)
			{
				// A countdown starts only if the ship is enabled and no countdown is already
				// running, so repeated actions do not push the end time back.
				_invincibleFinishTime = System.currentTimeMillis() + Constants.SHIELD_FADE_TIME;
			}
		}
	}
	
	public void startRotationClockwise()
	{
		// Turning, like thrusting or firing, starts the shield fade.
		setInvincible(false);
		
		rotating = true;
		rotationDir = rotationEnum.CLOCKWISE;
	}
	
	public void stopRotation()
	{
		// rotationDir is left as is; process ignores it while rotating is false.
		rotating = false;
	}
	
	public void startRotationAnticlockwise()
	{
		setInvincible(false);
		
		rotating = true;
		rotationDir = rotationEnum.ANTICLOCKWISE;
	}
	
	//Draws the thrust plume while the engine fires and the shield while the ship is invincible
	@Override
	public void customDraw(GL10 gl)
	{ 
		// Drawn in the ship's own frame: translated to its position and rotated by its angle, so
		// the plume follows the heading.
		if(_drawThrust)
		{
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			
			gl.glPushMatrix();
			// Loading identity discards the caller's transform so x and y act as absolute
			// positions; push and pop restore that transform afterwards.
			gl.glLoadIdentity();
			
			//move to objects location
			gl.glTranslatef(x, y, 0.0f);
			
			//rotate around objects position
			gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
					
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mThrustVertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, mThrustColourBuffer);
			// Six indices draw two triangles, red then yellow.
			gl.glDrawElements(GL10.GL_TRIANGLES, 3 * 2, GL10.GL_UNSIGNED_SHORT, mThrustElementIndexBuffer);
			
			gl.glPopMatrix();              
			
			// The colour array is enabled only around these draws.
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}

		// The shield is a circle around the centre, so it is scaled but not rotated.
		if(invincible)
		{
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			
			gl.glPushMatrix();
			gl.glLoadIdentity();
			
			//move to objects location
			gl.glTranslatef(x, y, 0.0f);
			
			//scale it according to how much longer we're
			//invincible for
			gl.glScalef(_shieldScaleFactor, _shieldScaleFactor, 1.0f);
					
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mShieldVertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, mShieldColourBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 3 * SHIELD_POLYGONS, GL10.GL_UNSIGNED_SHORT, mShieldElementIndexBuffer);
			
			gl.glPopMatrix();              
			
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}	
	}
	
	public void startEngine()
	{
		setInvincible(false);
		
		_enginefiring = true;
		_drawThrust = true;
	}
	
	public void stopEngine()
	{
		_enginefiring = false;
		_drawThrust = false;
	}
	
	public Missile[] fireMissiles()
	{    
		setInvincible(false);
		
		Missile[] missiles = new Missile[2];
		// Needs setMissilePools to have been called first.
		missiles[0] = _missilePool.newObject();
		missiles[1] = _missilePool.newObject();
		missiles[0].setDirection(angle);
		missiles[1].setDirection(angle);    
		    
		// Each missile starts at its gun and takes the ship's velocity plus MISSILE_SPEED along
		// the facing; at 90 degrees cos is 0 and sin is 1, so dx equals the ship's dx and dy =
		// ship dy + MISSILE_SPEED.
		missiles[0].setPosAndVel(x + _gunPositions[0], y + _gunPositions[1], dx + (Constants.MISSILE_SPEED * cosDirection), dy + (Constants.MISSILE_SPEED * sinDirection));
		missiles[1].setPosAndVel(x + _gunPositions[2], y + _gunPositions[3], dx + (Constants.MISSILE_SPEED * cosDirection), dy + (Constants.MISSILE_SPEED * sinDirection));  
		
		return missiles;
	}
	
	public SeekingMissile fireSeekingMissile(float pointSize)
	{
		setInvincible(false);
		
		SeekingMissile missile = _seekingMissilePool.newObject();
		missile.setPosition(x, y);
		missile.rotateBy(angle);    
		missile.setTrailPointSize(pointSize);
		// Same velocity rule as fireMissiles, launched from the ship centre.
		missile.dx = dx + (Constants.MISSILE_SPEED * cosDirection);
		missile.dy = dy + (Constants.MISSILE_SPEED * sinDirection);
		return missile;
	}
	
	public void setEnabled(boolean enabled)
	{
		// When true, the next setInvincible(false) can start the shield countdown.
		_enabled = enabled;
	}
	
	private void makeThrustPlume()
	{
		// 48 bytes hold 12 floats: six vertices of x and y.
		ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * 4);  //6 vertices, x & y, 4 bytes each
		// Buffers handed to GL use native byte order.
		vbb.order(ByteOrder.nativeOrder());
		mThrustVertexBuffer = vbb.asFloatBuffer();
		
		// 96 bytes hold 24 floats: six vertices of RGBA.
		ByteBuffer cbb = ByteBuffer.allocateDirect(3 * 4 * 4 * 2);  //3 vertices, rgba, 4 bytes each, 2 shapes
		cbb.order(ByteOrder.nativeOrder());
		mThrustColourBuffer = cbb.asFloatBuffer();
		
		// 12 bytes hold six short indices.
		ByteBuffer ibb = ByteBuffer.allocateDirect(3 * 2 * 2);  //3 vertices, 2 bytes each, 2 shapes
		ibb.order(ByteOrder.nativeOrder());
		mThrustElementIndexBuffer = ibb.asShortBuffer();
		
		//build a two-stage flame
		final float tipRadius = 0.065f;
		final float tipExtension = 0.065f;
		
		//red plume
		mThrustVertexBuffer.put(-tipRadius).put(-0.015f); //vertex 0
		// The red triangle has a base 0.03 wide at x = -0.065 and a tip at -0.13; the yellow one,
		// drawn second and on top, is 0.02 wide and reaches -0.1.
		mThrustVertexBuffer.put(-tipRadius).put(0.015f);  //vertex 1
		mThrustVertexBuffer.put(-tipRadius - tipExtension).put(0.0f);       //vertex 2
		//yellow plume
		mThrustVertexBuffer.put(-tipRadius).put(-0.01f); //vertex 3
		mThrustVertexBuffer.put(-tipRadius).put(0.01f);  //vertex 4
		mThrustVertexBuffer.put(-0.1f).put(0.0f);       //vertex 5

		mThrustElementIndexBuffer.put((short)0).put((short)1).put((short)2);
		mThrustElementIndexBuffer.put((short)3).put((short)4).put((short)5);
		    	
		//red plume, opaque
		mThrustColourBuffer.put(1.0f).put(0.0f).put(0.0f).put(1.0f);  //vertex 0
		mThrustColourBuffer.put(1.0f).put(0.0f).put(0.0f).put(1.0f);  //vertex 1
		mThrustColourBuffer.put(1.0f).put(0.0f).put(0.0f).put(1.0f);  //vertex 2
		//yellow plume, half transparent
		mThrustColourBuffer.put(1.0f).put(1.0f).put(0.0f).put(0.5f);  //vertex 3
		mThrustColourBuffer.put(1.0f).put(1.0f).put(0.0f).put(0.5f);  //vertex 4
		mThrustColourBuffer.put(1.0f).put(1.0f).put(0.0f).put(0.5f);  //vertex 5
		
		// Rewinds each buffer after the puts so GL reads from the first element.
		mThrustVertexBuffer.position(0);
		mThrustElementIndexBuffer.position(0);    
		mThrustColourBuffer.position(0);
	}
	
	/** This creates a group of polygons with the apex at the centre
	 * of the object. They're drawn anticlockwise, starting from
	 * the X axis. The rotation angle is
	 * calculated by 360 degrees / number of polygons 
	 */
	private void makeShield()
	{
		// 17 vertices × 2 floats × 4 bytes = 136 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(2 * 4 * (SHIELD_POLYGONS + 1));  // x & y, 4 bytes each, vertices + apex
		vbb.order(ByteOrder.nativeOrder());
		mShieldVertexBuffer = vbb.asFloatBuffer();
		
		// 17 vertices × 4 floats × 4 bytes = 272 bytes.
		ByteBuffer cbb = ByteBuffer.allocateDirect(4 * 4 * (SHIELD_POLYGONS + 1));  // rgba, 4 bytes each, vertices + apex
		cbb.order(ByteOrder.nativeOrder());
		mShieldColourBuffer = cbb.asFloatBuffer();
		
		// 16 triangles × 3 indices × 2 bytes = 96 bytes.
		ByteBuffer ibb = ByteBuffer.allocateDirect(3 * 2 * SHIELD_POLYGONS);  //3 vertices, 2 bytes each
		ibb.order(ByteOrder.nativeOrder());
		mShieldElementIndexBuffer = ibb.asShortBuffer();
		
		//set the apex of the group of polygons
		mShieldVertexBuffer.put(0.0f).put(0.0f);
		// The centre is dark green at alpha 0.1 and the rim bright green at 0.8, so the colour
		// blends into a brighter edge.
		mShieldColourBuffer.put(0.0f).put(0.5f).put(0.0f).put(0.1f);
		
		float shieldRadius = 0.1f;
		
		// 360 / 16 gives 22.5 degrees per segment.
		float rotationAngle = 360.0f / SHIELD_POLYGONS;
		float xr, yr;
		for(int i = 0; i < SHIELD_POLYGONS; i++)
		{
			double theta = i * rotationAngle * 0.0174532f;
			
			//sine/cosine functions will draw a circle of the shield radius
			xr = shieldRadius * (float)Math.cos(theta);
			yr = shieldRadius * (float)Math.sin(theta);
			
			mShieldVertexBuffer.put(xr).put(yr);
			mShieldColourBuffer.put(0.0f).put(1.0f).put(0.0f).put(0.8f);
			
			// Triangle i uses the centre, rim vertex i+1 and the next rim vertex i+2; for i = 15,
			// i+2 = 17 is past the last rim index 16, so it wraps to 1 and closes the circle.
			short first = (short)(i + 2);
			if (first == (SHIELD_POLYGONS + 1)) first = 1;
			
			mShieldElementIndexBuffer.put((short)0).put((short)(i + 1)).put(first);
		}
		
		mShieldElementIndexBuffer.position(0);    
		mShieldColourBuffer.position(0);
		mShieldVertexBuffer.position(0);
	}
	
	/** Reset back to initial state
	 * 
	 */
	public void reset()
	{
		// Restores the constructor's state, shielded with no countdown and disabled, so a reused
		// ship waits for setEnabled before its shield can fade.
		x = 0.0f;
		y = 0.0f;
		dx = 0.0f;
		dy = 0.0f;
		seekingMissileCount = Constants.SEEKING_MISSILE_COUNT;
		invincible = true;
		_enabled = false;
		_invincibleFinishTime = 0L;
		_shieldScaleFactor = 1.0f;
		_enginefiring = false;
		_drawThrust = false;
		rotating = false;
		rotationDir = rotationEnum.NONE;    
		setDirection(90.0f); 
		// The gun offsets and the outline data are rebuilt after the direction is reset, since
		// earlier turns changed them.
		setInitialGunPositions();
		buildEdges();
		calcXYMinMax();
		active = true;
	}

	private final void buildTextures()
	{
		// Reads points as x, y pairs and maps each into texture space; the hull point (-0.065,
		// 0.0455) becomes (0.1525, 0.81825).
		for(int i = 0; i < points.length; i += 2)
		{
			textureCoordBuffer.put((points[i] * 1.5f) + 0.25f);
			textureCoordBuffer.put((points[i + 1] * 1.5f) + 0.75f);
		}

		textureCoordBuffer.position(0);
	}
	
	@Override
	/** Creates an explosion at the ship's position,
	 * coloured white and red
	 */
	public Explosion getExplosion(Pool<Explosion> explosionPool, float pointSize)
	{
		Explosion explosion = explosionPool.newObject();
		// The explosion starts with the ship's velocity, so its debris carries the ship's motion.
		explosion.setPosAndVel(x, y, dx, dy);
		explosion.setPointSize(pointSize);
		explosion.setMulticoloured(2);
		explosion.setColour(0, 1.0f, 1.0f, 1.0f);
		explosion.setColour(1, 1.0f, 0.0f, 0.0f);
	    
		return explosion;
	}
}
