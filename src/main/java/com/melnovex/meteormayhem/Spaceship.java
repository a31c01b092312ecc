/*
 * The player's ship: a fixed triangle that turns at SHIP_ROTATION_SPEED, accelerates along its
 * heading while the engine fires, and launches plain and seeking missiles from pools given through
 * setMissilePools. It starts invincible and solid green. Once enabled, the first rotate, thrust or
 * fire call starts a countdown during which it flickers between green and white; after that it
 * turns white and loses invincibility. customDraw adds a red thrust triangle while the engine
 * runs. reset and initialise restore the starting state so a pooled ship can be reused.
 */
package com.melnovex.meteormayhem;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** The spaceship */
public final class Spaceship extends ScreenObject implements IResettable {
    /** default shape */
	private static int static_shapeCount = 1;
	/**
	 * Shape data shared by every ship: one shape of three points (six floats), which initialise
	 * copies into per-instance arrays.
	 */
	private static int[] static_count = { 3 };
	private static int[] static_startIndex = { 0 };
	private static final float[] static_points = {
        .025f,-.05f,
        .0f,.05f,
        -.025f,-.05f
	};
	private static final float[] static_edges = {
        -.025f,.1f,	// edge 1
        -.025f,-.1f,	// edge 2
        .05f,.0f		// edge 3
	};
	
    /**
     * Set on construction and by reset; only process clears it, once the countdown started by
     * setInvincible expires.
     */
    public boolean invincible = true;		// temporary invincibility
    /**
     * While false, setInvincible(false) has no effect, so the ship stays invincible until the game
     * enables it.
     */
    private boolean _enabled = false;		// enabled by game
	/**
	 * Zero means no countdown is running; otherwise it holds the wall-clock time when
	 * invincibility ends.
	 */
	private long _invincibleFinishTime =0;
	/**
	 * Wall-clock time of the next colour toggle during the countdown.
	 */
	private long _shieldFlickerTime = 0;

    // Thrust indicator
    private boolean _enginefiring = false;
    /**
     * Thrust triangle in ship-local coordinates behind the nose; customDraw translates and rotates
     * it to the ship.
     */
    private static final float[] _initialThrust = {
        -.05f,-.015f,
        -.05f,.015f,
        -.1f,0f};
    private final float[] _thrust = new float[_initialThrust.length];
	private boolean _drawThrust = false;
	private final FloatBuffer _thrustBuffer;

    // weapon
    private Pool<Missile> _missilePool;
    private Pool<SeekingMissile> _seekingMissilePool;
    /**
     * reset restores it to SEEKING_MISSILE_COUNT.
     */
    public int seekingMissileCount; // # seeking missiles left (3 per game)
    

    public Spaceship(float fx, float fy) {
        super(fx,fy);

		// vertexBuffer must exist before initialise fills it; six floats fit the three ship
		// points.
		ByteBuffer bb = ByteBuffer.allocateDirect(_thrust.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		
		this.shapeCount = static_shapeCount;
		this.colours = new Colour[]{ new Colour(1f, 1f, 1f) };
		this.count = static_count;
		this.startIndex = static_startIndex;
		this.points = new float[this.count[0] * 2];
		this.edges = new float[this.count[0] * 2];
		
		// initialise also copies _initialThrust into _thrust, so _thrustBuffer below must be
		// filled after this call.
		this.initialise();
        this.calcXYMinMax();
        this.seekingMissileCount = Constants.SEEKING_MISSILE_COUNT;
		
		// Thrust buffer
		ByteBuffer bb2 = ByteBuffer.allocateDirect(_thrust.length * 4);
		bb2.order(ByteOrder.nativeOrder());
		_thrustBuffer = bb2.asFloatBuffer();
		_thrustBuffer.put(_thrust);
		((Buffer) _thrustBuffer).position(0);
    }

    public Spaceship(float fx, float fy, float fdx, float fdy) {
    	this(fx,fy);
    	this.dx = fdx;
    	this.dy = fdy;
    }

    /** Assign the missile pools */
    public void setMissilePools( Pool<Missile> missile, Pool<SeekingMissile> seekingMissile) {
        _missilePool = missile;
        _seekingMissilePool = seekingMissile;
    }
    
    @Override
	public void process(long ms) {
        // if accelerating, increase dx/dy
        if (_enginefiring) {
            // Speed grows by SHIP_ACCELERATION per second along the heading. For example, 20 ms
            // adds 0.02 × SHIP_ACCELERATION, split between dx and dy by cos and sin.
            float accel = ms * Constants.SHIP_ACCELERATION / 1000f; // acceleration rate = 1 unit/sec/sec
            this.dx += (accel * cosDirection);
            this.dy += (accel * sinDirection);
        }

        // if rotating, rotate (270 degrees per second)
        if (this.rotating) {
            float adjustment;
            if (this.rotationDir == ScreenObject.rotationEnum.CLOCKWISE) {
                // Clockwise is a negative angle change.
                adjustment = -1f * ((ms * Constants.SHIP_ROTATION_SPEED) / 1000f);
            } else {
                adjustment = (ms * Constants.SHIP_ROTATION_SPEED) / 1000f;
            }
            rotateBy(adjustment);
            // Turns the thrust vertices by the same amount as the ship.
            rotateVector(_thrust, adjustment);
            
            this.calcXYMinMax();
        }
        
        // Flicker when invincible
        if (invincible) {
	        // While no countdown is running, the ship is held solid green every frame.
	        if (_invincibleFinishTime == 0) {
	        	setColour(0f, 1f, 0f);
	        }
	        else if (System.currentTimeMillis() > _invincibleFinishTime) {
	    		_invincibleFinishTime = 0;
	    		_shieldFlickerTime = 0;
	    		invincible = false;
	    		setColour(1f, 1f, 1f);
	        }
	        else if (System.currentTimeMillis() > _shieldFlickerTime) {
	    		// Toggles by testing red: green has red 0 and white has red 1.
	    		if (colours[0].red == 0) {
	    			setColour(1f,1f,1f);
	    		}
	    		else {
	    			setColour(0f,1f,0f);
	    		}
	    		// Advances from the previous toggle time rather than from now, which keeps the
	    		// flicker on a fixed schedule.
	    		_shieldFlickerTime += Constants.SHIELD_FLICKER_TIME;
	        }
        }
        
        super.process(ms);
    }
    
	/**
    * Turn invincibility on, or (if enabled) start the countdown that turns it off
    */
	public void setInvincible(boolean on) {
		if (on) {
			// Turn straight to invincible.
			invincible = true;
			_invincibleFinishTime = 0;
			_shieldFlickerTime = 0;
		}
		else {
			// Starts the countdown only once; further calls while it runs do not push the end time
			// back.
			if (_enabled && _invincibleFinishTime == 0) {
				_invincibleFinishTime = System.currentTimeMillis() + Constants.SHIELD_FADE_TIME; // Stay invincible for 1.5 seconds
				_shieldFlickerTime = System.currentTimeMillis() + Constants.SHIELD_FLICKER_TIME;
			}
		}
	}

	public void startRotationClockwise() {
		// Every control input (turning, thrust, firing) calls setInvincible(false) to begin
		// dropping the shield.
		setInvincible(false);
		this.rotating = true;
		this.rotationDir = ScreenObject.rotationEnum.CLOCKWISE;
	}

	public void stopRotation() {
		this.rotating = false;
	}

	public void startRotationAnticlockwise() {
		setInvincible(false);
		this.rotating = true;
		this.rotationDir = ScreenObject.rotationEnum.ANTICLOCKWISE;
	}
    
	/**************************************************************************
	 * Spaceship-specific drawing to show thrust
	 *************************************************************************/
	@Override
	public void customDraw(GL10 gl) {
		if (_drawThrust) {
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _thrustBuffer);
			gl.glPushMatrix();
			// The thrust shape is local to the ship, so it is moved to x,y and turned by angle
			// inside a pushed matrix.
			gl.glTranslatef(x,y,0f);
			gl.glRotatef(angle, 0.0f,0.0f,1.0f);
			gl.glColor4f(1f, 0f, 0f, 1f);
			gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 3);
			gl.glPopMatrix();
		}
	}
	/**************************************************************************
     * Start the engine
	 *************************************************************************/
    public void startEngine() {
		setInvincible(false);
        _enginefiring = true;
        _drawThrust = true;
    }
	
    /**************************************************************************
     * Stop the engine
	 *************************************************************************/
    public void stopEngine() {
        _enginefiring = false;
        _drawThrust = false;
    }

    public Missile fireMissile() {
    	setInvincible(false);

        Missile missile = _missilePool.newObject();
        // Missile velocity is the ship's velocity plus MISSILE_SPEED along the heading, so a
        // moving ship adds its own speed.
        missile.setPosAndVel(x, y, this.dx + (Constants.MISSILE_SPEED * cosDirection), this.dy + (Constants.MISSILE_SPEED * sinDirection));
        
        return missile;
    }

    /**************************************************************************
     * Launch a seeking missile
     *************************************************************************/
    public SeekingMissile fireSeekingMissile() {
		setInvincible(false);

		SeekingMissile missile = _seekingMissilePool.newObject();
		missile.setPosition(x, y);
		// rotateBy turns relative to the missile's current heading; reset sets that heading with
		// setDirection(0f).
		missile.rotateBy(this.angle);
		missile.dx = this.dx + (Constants.MISSILE_SPEED * cosDirection);
		missile.dy = this.dy + (Constants.MISSILE_SPEED * sinDirection);
		
		return missile;
    }
    
    public void setEnabled(boolean enable) {
    	_enabled = enable;
    }
    
    private void initialise() {
        int size = static_count[0] * 2;
        // Copies the six floats of the shared shape so each ship rotates its own points; edges and
        // thrust reuse the same size.
        System.arraycopy( static_points, 0, points, 0, size );
        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(points);
		((Buffer) vertexBuffer).position(0);

        System.arraycopy(static_edges, 0, edges, 0, size);
        System.arraycopy(_initialThrust, 0, _thrust, 0, size);

        // The angle and the direction values must agree: 90° gives cos 0 and sin 1.
        this.angle = 90.0f; // Start draw pointing up
        this.cosDirection = 0.0f;
        this.sinDirection = 1.0f;
        this.rotating = false;
        this.rotationDir = ScreenObject.rotationEnum.NONE;

        this.calcXYMinMax();
        
    }
    
    @Override
    public void reset() {
        this.x = 0f;
        this.y = 0f;
        this.dx = 0.0f;
        this.dy = 0.0f;
        this.seekingMissileCount = Constants.SEEKING_MISSILE_COUNT;
        // Returns to invincible and not enabled, so the shield holds until setEnabled(true) and a
        // later control input.
        this.invincible = true;
        _enabled = false;
        _invincibleFinishTime = 0;
        _shieldFlickerTime = 0;
        _enginefiring = false;
        _drawThrust = false;
        initialise();
        this.active = true;
    }
	/**
	 * Pool factory; the ship starts at the origin.
	 */
	public static Pool.PoolObjectFactory<Spaceship> Factory = new Pool.PoolObjectFactory<Spaceship>() {
		@Override
		public Spaceship createObject() {
			return new Spaceship(0f,0f);
		}
	};
}
