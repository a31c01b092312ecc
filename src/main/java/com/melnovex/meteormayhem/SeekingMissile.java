/*
 * A pooled homing missile: each process call asks the renderer for the nearest threat, turns
 * toward it at up to 270 degrees per second, re-aims its velocity along the new heading, then
 * moves through the base class. It also samples its position into a 20-point ring buffer at most
 * every 40 ms and fades the trail's alpha from newest to oldest. It keeps a line segment from
 * itself to the threat. customDraw renders the trail as points and, when the static laser switch
 * is on, the target line. setGameScreen must be called before process, and setColour supplies both
 * the trail colour and the alpha ramp.
 */
package com.melnovex.meteormayhem;

import android.graphics.PointF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SeekingMissile extends ScreenObject implements IResettable {
	// When true, draw a line from the missile to its target
	private static boolean _drawTargetLaser = false;
	private GLRenderer _screen;
	
	// Missile trail
	private static final int TRAIL_LENGTH = 20;
	/**
	 * Ring buffer of x,y pairs; _trailIndex is the next slot to write and _trailLength counts the
	 * valid points, up to 20.
	 */
	private final float[] _trail = new float[TRAIL_LENGTH * 2];
	/**
	 * Alpha per point by age, where index 0 is the newest point; setColour fills it.
	 */
	private final float[] _trailColour = new float[TRAIL_LENGTH];
	private final FloatBuffer _trailBuffer;
	/**
	 * RGBA per trail point, four floats each, in the same slot order as _trail.
	 */
	private final FloatBuffer _trailColourBuffer;
	private int _trailIndex = 0;
	private int _trailLength = 0;
	/**
	 * Wall-clock time of the last sample, so trail spacing does not depend on frame rate.
	 */
	private long _lastTrailTime = 0L;
	private float trailPointSize = 1f;

	// Target line
	private final PointF _nearestThreat = new PointF(0,0);
	private final FloatBuffer _lineBuffer;
	private boolean _drawLine = false;
	private final float[] _line = new float[4];
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public SeekingMissile(float x, float y) {
        super(x, y);

        this.shapeType = ScreenObject.SHAPE_TYPE_ENUM.SOLID;
        this.createShapes(3);
        this.createPoints(new int[]{4,4,5});

        this.addPoint(0, 0, -0.02f, 0.018f);
        this.addPoint(0, 1, -0.012f, 0.01f);
        this.addPoint(0, 2, -0.012f, -0.01f);
        this.addPoint(0, 3, -0.02f, -0.018f);
        this.addPoint(1, 0, 0f, 0.018f);
        this.addPoint(1, 1, 0.008f, 0.01f);
        this.addPoint(1, 2, 0.008f, -0.01f);
        this.addPoint(1, 3, 0f, -0.018f);
        this.addPoint(2, 0, 0.02f, 0.01f);
        this.addPoint(2, 1, -0.02f, 0.01f);
        this.addPoint(2, 2, -0.02f, -0.01f);
        this.addPoint(2, 3, 0.02f, -0.01f);
        this.addPoint(2, 4, 0.03f, 0f);
        
        // reset zeroes the position, so the requested x and y are applied after it.
        reset();
		this.x = x;
		this.y = y;
        this.screenwrap = true;

		// Missile trail
		ByteBuffer tbb = ByteBuffer.allocateDirect(_trail.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		_trailBuffer = tbb.asFloatBuffer();
		
		// Target line
		ByteBuffer bb2 = ByteBuffer.allocateDirect(_line.length * 4);
		bb2.order(ByteOrder.nativeOrder());
		_lineBuffer = bb2.asFloatBuffer();
		
		// Trail colours
		ByteBuffer bb3 = ByteBuffer.allocateDirect(_trailColour.length * 4 * 4);
		bb3.order(ByteOrder.nativeOrder());
		_trailColourBuffer = bb3.asFloatBuffer();
		
		// Start all missiles with white trails
		for (int i = 0; i < TRAIL_LENGTH; i++) {
			_trailColourBuffer.put(1f).put(1f).put(1f).put(1f);
		}
		((Buffer) _trailColourBuffer).position(0);
	}

	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public SeekingMissile(float x, float y, float dx, float dy) {
		this(x,y);
		this.dx = dx;
		this.dy = dy;
	}
	
	/**************************************************************************
	 * Toggle whether to draw the laser
	 *************************************************************************/
	public static void drawTargetLaser(boolean drawLaser) {
		_drawTargetLaser = drawLaser;
	}

	/**************************************************************************
	 * Process position / rotation
	 *************************************************************************/
	@Override
	public void process(long ms) {
		// Work out whether to rotate towards the nearest threat. If the distance between the
		// missile's rotation and the nearest threat is <= 1 degree, stop rotating, otherwise
		// rotate towards it.
		if (_screen.closestThreatPosition(x, y, _nearestThreat)) {
			float dx = _nearestThreat.x - x;
			// atan2 returns radians in -π..π, and 57.29578 converts them to degrees; the next step
			// maps negative results into 0..360 to match angle.
			float angle_to_threat = (float)Math.atan2(_nearestThreat.y - y, dx) * 57.29578f;
			if (angle_to_threat < 0) {
				angle_to_threat += 360f;
			}
			float requiredRotation = angle_to_threat - this.angle;
			
			if (Math.abs(requiredRotation) > 1f) {
				this.rotating = true;
				// Work out whether it's quicker to rotate clockwise or anticlockwise.
				if (requiredRotation >= 180f) {
					requiredRotation -= 360f;
				} else if (requiredRotation <= -180f) {
					requiredRotation += 360f;
				}
			} else {
				this.rotating = false;
				requiredRotation = -1f;
			}
			
			// Apply the rotation
			if (this.rotating) {
				// Turn step for this frame, e.g. 16 ms gives 4.32°. It is clamped to the remaining
				// angle so the missile does not overshoot.
				float roamount = ms * 270f / 1000f;
				if (requiredRotation >= 0f) {
					if (roamount > requiredRotation) {
						roamount = requiredRotation; // Just go to the correct rotation
					}
				} else {
					roamount *= -1f; // Rotating anticlockwise
					if (roamount < requiredRotation) {
						roamount = requiredRotation; // Just go to the correct rotation
					}
				}
				this.rotateBy(roamount);
				// Speed stays at MISSILE_SPEED and only the direction changes, taken from
				// cosDirection and sinDirection after rotateBy.
				this.dx = Constants.MISSILE_SPEED * cosDirection;
				this.dy = Constants.MISSILE_SPEED * sinDirection;
				
				// Bounds are recomputed because rotation moves the shape's points.
				this.calcXYMinMax();
			}
		}
		
		super.process(ms);
		
		// Trail colour
		((Buffer) _trailColourBuffer).position(0);
		long newTime = System.currentTimeMillis();
		long timediff = newTime - _lastTrailTime; // ms
		final long trailUpdatePeriod = 40;
		// Samples at most once per 40 ms; frames in between only refresh the target line.
		if (timediff >= trailUpdatePeriod) {
			_trail[_trailIndex * 2] = x;
			_trail[_trailIndex * 2 + 1] = y;
			// Wraps round, so the oldest point is overwritten once 20 are stored.
			_trailIndex = (_trailIndex + 1) % TRAIL_LENGTH;
			_lastTrailTime = System.currentTimeMillis();
			if (_trailLength < TRAIL_LENGTH) {
				_trailLength++;
			}
	
			((Buffer) _trailBuffer).clear();
			// The whole array is copied each time in slot order; the loop below assigns alpha by
			// age, not by slot.
			_trailBuffer.put(_trail);
			((Buffer) _trailBuffer).position(0);
	
			// Colour the trail from most recent to oldest
			((Buffer) _trailColourBuffer).position(0);
			// Walks backward from the newest slot, wrapping from 0 to 19. Age 0 gets alpha 1.0 and
			// each older point 0.05 less. Only the alpha at offset 3 is written; the RGB comes
			// from setColour.
			int trailColourPointIndex = (_trailIndex > 0) ? (_trailIndex - 1) : (TRAIL_LENGTH - 1); // The newest vertex
			int newColourIndex = 0;
			for (int n = 0; n < _trailLength; n++) {
				((Buffer) _trailColourBuffer).position(trailColourPointIndex * 4 + 3);
				_trailColourBuffer.put(_trailColour[newColourIndex++]);
				trailColourPointIndex--;
				if (trailColourPointIndex < 0) {
					trailColourPointIndex = (TRAIL_LENGTH - 1);
				}
			}
			((Buffer) _trailColourBuffer).position(0);
		}
		
		// Draw a line to the nearest threat
		if (_nearestThreat.x != 0f && _nearestThreat.y != 0f) {
			_drawLine = true;
			_line[0] = this.x;
			_line[1] = this.y;
			_line[2] = _nearestThreat.x;
			_line[3] = _nearestThreat.y;
	
			((Buffer) _lineBuffer).clear();
			_lineBuffer.put(_line);
			((Buffer) _lineBuffer).position(0);
		} else {
			_drawLine = false;
		}
	}
	
	@Override
	public void customDraw(GL10 gl) {
		if (!this.active) return;
		
		gl.glPushMatrix();
		// Identity is loaded because the trail and the line hold world coordinates, not offsets
		// from the missile; the push and pop restore the caller's matrix.
		gl.glLoadIdentity();

		// Missile trail
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _trailBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, _trailColourBuffer);
		gl.glPointSize(trailPointSize);
		// Draws the first _trailLength slots, which before the ring fills are exactly the written
		// ones because writing starts at slot 0.
		gl.glDrawArrays(GL10.GL_POINTS, 0, _trailLength);
		// Switched off again so later single-colour draws are not fed this array.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		// Target line
		if (_drawTargetLaser && _drawLine) {
			// The line uses flat red because the colour array is now disabled.
			gl.glColor4f(1f, 0f, 0f, 1f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _lineBuffer);
			gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		}
		
		gl.glPopMatrix();
	}
	
	@Override
	public void setColour(int index) {
		// Complete the standard behaviour
		super.setColour(index);
		
		// And then complete the fade effect
		fillVertexColourBuffer();
		((Buffer) _trailColourBuffer).clear();
		// Rewrites every point's RGB from the first colour with full alpha and rebuilds the age
		// ramp 1.0, 0.95 … 0.05; the fade shows from the next trail sample. The buffer is left at
		// position 80, and process rewinds it.
		for (int i = 0; i < TRAIL_LENGTH; i++) {
			_trailColour[i] = 1f - (i * 0.05f); // Alpha
			_trailColourBuffer.put(colours[0].red).put(colours[0].green).put(colours[0].blue).put(1f);
		}
	}
	
	/**
	 * process calls closestThreatPosition on this renderer, so it must be set first.
	 */
	public void setGameScreen( GLRenderer screen) {
		_screen = screen;
	}

	@Override
	public void reset() {
		this.x = 0f;
		this.y = 0f;
        this.dx = 0f;
        this.dy = 0f;
        setDirection(0f);

        this.active = true;
        this.rotating = false;
		this.rotationDir = ScreenObject.rotationEnum.NONE;
		
		// Trail
		_trailIndex = 0;
		_trailLength = 0;
		
        buildEdges();
        calcXYMinMax();
	}
	
	public final void setTrailPointSize(float trailPointSize) {
		this.trailPointSize = trailPointSize;
	}

	/**
	 * Pool factory; missiles start at the origin and are placed by whoever takes them from the
	 * pool.
	 */
	public static final Pool.PoolObjectFactory<SeekingMissile> Factory = new Pool.PoolObjectFactory<SeekingMissile>() {
		@Override
		public SeekingMissile createObject() {
			return new SeekingMissile(0f,0f);
		}
	};
}
