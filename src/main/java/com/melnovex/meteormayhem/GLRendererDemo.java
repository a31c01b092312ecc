/*
 * Runs a self-playing demo of the meteor game as a GL renderer. Each frame it advances pooled
 * rocks, alien ships, alien missiles and explosions, lets alien missiles destroy rocks, and draws
 * what is left. Objects sit in screenObjects and also in a per-type list; anything inactive or hit
 * is queued in toDelete, unlinked, split if it is a rock, and handed back to its pool. When
 * screenObjects is empty, a new level of large rocks starts. setAssets must run before the surface
 * is created, and onSurfaceChanged sets the shared screen bounds that alien spawning reads.
 */
package com.melnovex.meteormayhem;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GLRendererDemo implements GLSurfaceView.Renderer, IRenderer
{
	// Member variables ===============================================================================================

	// Display
	private Texture texture;
	/**
	 * Passed to every new explosion as its point size; stays 0 until setScreenDensity is called.
	 */
	private float screenDensity;
	/**
	 * Timestamp of the previous frame, so each frame can derive its elapsed milliseconds.
	 */
	private long lastFrameTime;
	
	/**
	 * Captured in onSurfaceCreated and handed out by getGL.
	 */
	private GL10 gl;
	
	// Object pools
    private final Pool<Missile> _missilePool = new Pool<Missile>(Missile.Factory, 20);
    /**
     * Each spawned object is freed back to the pool of its own kind in onDrawFrame, so a rock must
     * go to the pool that matches its meteorType.
     */
    private final Pool<AlienShip> _largeAlienPool = new Pool<AlienShip>(AlienShip.LargeAlienFactory, 5);
    private final Pool<AlienShip> _smallAlienPool = new Pool<AlienShip>(AlienShip.SmallAlienFactory, 5);
    private final Pool<Explosion> _explosionPool = new Pool<Explosion>(Explosion.Factory, 5);
    private final Pool<Meteor> _largeRockPool = new Pool<Meteor>(Meteor.LargeMeteorFactory, 5);
    private final Pool<Meteor> _mediumRockPool = new Pool<Meteor>(Meteor.MediumRockFactory, 10);
    private final Pool<Meteor> _smallRockPool = new Pool<Meteor>(Meteor.SmallRockFactory, 10);

    // List of objects on screen
    private final ArrayList<ScreenObject> screenObjects = new ArrayList<ScreenObject>();
    /**
     * Each entry here is also in screenObjects; these lists let the firing and collision loops
     * skip other object kinds.
     */
    private final ArrayList<Meteor> screenRocks = new ArrayList<Meteor>();
    private final ArrayList<AlienShip> screenAliens = new ArrayList<AlienShip>();
    private final ArrayList<Missile> screenAlienMissiles = new ArrayList<Missile>();
    /**
     * Cleared at the start of every frame and again after the removal pass.
     */
    private final ArrayList<ScreenObject> toDelete = new ArrayList<ScreenObject>();

    // Level start timings
	private final int level = 2;
	private long levelStartTime = 0;
	/**
	 * Stays 0 until the first frame, which finds screenObjects empty and calls startLevel to set
	 * it.
	 */
	private long alienAppearanceTime = 0;
	
	// Utils
	private final Random rand = new Random();
	/**
	 * Read once from resources and applied to every alien missile.
	 */
	private final int alienMissileColour;

	
	// Member methods =================================================================================================

	GLRendererDemo(Context context)
	{
		// Use resources
		final Resources resources = context.getResources();
		
		// Get colours
        alienMissileColour = resources.getColor(R.color.alienMissile);
	}
	
	@Override
    public void onSurfaceCreated(GL10 inView, EGLConfig cfg) {
		
		// Resetting the timestamp keeps the first frame on a new surface from seeing a large
		// elapsed gap.
		lastFrameTime = System.currentTimeMillis();

		// Reset the gl ref
		gl = inView;

		// Reload and bind Graphics
		texture.reload();
		// texture is null until setAssets runs, so that call must come before the surface is
		// created.
		texture.bind();
	}
	
	public void onSurfaceChanged(GL10 inView, int aWidth, int aHeight) {
		
		// Map the viewport to the whole surface
		inView.glViewport(0, 0, aWidth, aHeight);
		inView.glClearColor(0f, 0f, 0f, 0f);

		// Define the area of 3d space you can 'see'
		inView.glMatrixMode(GL10.GL_PROJECTION);
		inView.glLoadIdentity();

		// Orientation of screen is portrait
		if (aWidth < aHeight)
		{
			// The shorter axis always spans -1 to 1; for 480x800 the ratio is about 1.667, so y
			// spans -1.667 to 1.667.
			float ratio = (float) aHeight / aWidth;
			float min = -ratio;
			float max = ratio;
			inView.glOrthof(-1.0f, 1.0f, min, max, -1.0f, 1.0f);
			// Static bounds shared through ScreenObject; addAlienShip reads them to place new
			// aliens on an edge.
			ScreenObject.setScreenBounds(-1.0f, 1.0f, min, max);
		}
		// Orientation of screen is landscape
		else
		{
			float ratio = (float) aWidth / aHeight;
			float min = -ratio;
			float max = ratio;
			inView.glOrthof(min, max, -1.0f, 1.0f, -1.0f, 1.0f);
			ScreenObject.setScreenBounds(min, max, -1.0f, 1.0f);
		}
		
		// Switches back to the modelview matrix so later transforms in draw do not alter the
		// projection.
		inView.glMatrixMode(GL10.GL_MODELVIEW);
		inView.glLoadIdentity();

		// Enable blending
		inView.glEnable(GL10.GL_BLEND);

		inView.glEnable(GL10.GL_ALPHA_TEST);

		// Set alpha blend factors
		inView.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Enable generic vertex array
		inView.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	@Override
	public void onDrawFrame(GL10 inView)
    {
		final long currentTime= System.currentTimeMillis();
		// Milliseconds since the last frame; process scales movement by this value.
		final long elapsedTime = currentTime - lastFrameTime;
		lastFrameTime = currentTime;

		// Clear the objects to be deleted
        toDelete.clear();

		// All objects destroyed - restart
		if (screenObjects.size() < 1)
            startLevel();
		else
		{
			// If enough time has elapsed, spawn alien
			if (currentTime > alienAppearanceTime)
	            addAlienShip(currentTime);

			// Update all objects
			for (int i = 0; i < screenObjects.size(); i++)
	        {
				ScreenObject object = screenObjects.get(i);

				// Objects that become inactive while updating are queued, not removed, so the
				// index loop stays valid.
				object.process(elapsedTime);
				if (!object.active)
	                toDelete.add(object);
			}

			// Fire weapons for all alien ships
			for (int i = 0; i< screenAliens.size(); i++)
	        {
				AlienShip alien = screenAliens.get(i);
				// Returns null when the alien does not fire this frame.
				Missile missile = alien.fireMissile();

				if (missile == null)
	                continue;

				missile.setColour(alienMissileColour);			

				// Add it to the collection of screen objects
				screenObjects.add(missile);
				// Only alien missiles are listed here, so only they are tested against rocks.
				screenAlienMissiles.add(missile);
			}
			
			// Loop alien missiles versus rocks only
			for (int m = 0; m < screenAlienMissiles.size(); m++)
	        {
				Missile missile = screenAlienMissiles.get(m);

				// Skips missiles already spent this frame or earlier.
				if (missile.active == false)
	                continue;

				for (int r=0; r<screenRocks.size(); r++)
	            {
					Meteor rock = screenRocks.get(r);
					
					// An inactive rock was already hit or expired, which stops two missiles from
					// destroying it twice.
					if (rock.active != true)
						continue;

					if (PolygonCollision.CollisionTest(missile, rock))
	                {					
						// Create an explosion
						final Explosion explosion = _explosionPool.newObject();
						// The explosion starts at the rock's position and keeps drifting with its
						// velocity.
						explosion.setPosAndVel(rock.x, rock.y, rock.dx, rock.dy);
						explosion.setPointSize(screenDensity);
						screenObjects.add(explosion);
						
						// mark rock and missile as destroyed
						rock.active = false;
						missile.active = false;

						toDelete.add(rock);
						toDelete.add(missile);
						// The missile is spent, so no other rock is tested against it.
						break;
					}
				}
			}

			// Remove any objects that can be deleted
			if (!toDelete.isEmpty())
	        {
				for (int i=0; i<toDelete.size(); i++)
	            {
					ScreenObject object = toDelete.get(i);

					// Removal is by equality, so it searches the whole list each time.
					screenObjects.remove(object);

					if (object instanceof Meteor)
	                {
	                    final Meteor meteor = (Meteor) object;

	                    // Split and remove the rock
						splitRock(meteor);
						// Splitting first uses the dying rock's position and velocity for its two
						// children.
						screenRocks.remove(object);
						
						// Reuse from the correct pool
						switch (meteor.meteorType)
	                    {
							// Small rocks are freed as well, but splitRock gives them no children.
							case LARGE:
	                            _largeRockPool.freeObject(meteor);
								break;
							case MEDIUM:
	                            _mediumRockPool.freeObject(meteor);
								break;
							case SMALL:
	                            _smallRockPool.freeObject(meteor);
								break;
						}
					}
					else if (object instanceof Missile)
	                {
	                    final Missile missile = (Missile) object;

	                    // Remove and reuse object
						if (missile.isAlien)
							screenAlienMissiles.remove(object);
						
						// Every missile goes back to the shared pool, whether or not it was listed
						// as an alien missile.
						_missilePool.freeObject(missile);
					}
					else if (object instanceof AlienShip)
	                {
						screenAliens.remove(object);

						AlienShip alien = (AlienShip) object;
						// An alien whose type is neither value is dropped from the lists but not
						// freed to any pool.
						if (alien.alienType == Constants.ALIEN_TYPE.LARGE_ALIEN)
	                        _largeAlienPool.freeObject(alien);
						else if (alien.alienType == Constants.ALIEN_TYPE.SMALL_ALIEN)
	                        _smallAlienPool.freeObject(alien);
					}
					else if (object instanceof Explosion)
	                {
						_explosionPool.freeObject((Explosion) object);
					}
				}

				toDelete.clear();
			}
		}

		// Clear screen
		inView.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Finally draw objects
		for (int i = 0; i < screenObjects.size(); i++)
			screenObjects.get(i).draw(inView);
	}

	// Start a level
	private void startLevel()
    {
        // Add indicated number of large rocks
        for(int a=0; a<level; a++)
        {
			// One large rock per level unit, so two with level 2.
			Meteor meteor = _largeRockPool.newObject();
			screenObjects.add(meteor);
			screenRocks.add(meteor);
		}
		
		levelStartTime = System.currentTimeMillis();
		// The first alien appears 3000 ms after the level starts (5000 - level * 1000, with level 2).
		alienAppearanceTime = levelStartTime + 5000 - (level * 1000);
	}
	
	// Add Alien ships at random
	private void addAlienShip(long currentTime)
    {
		// Range 0 to 179 degrees; the edge chosen below rotates it so the ship heads into the
		// screen.
		final int pathAngle = rand.nextInt(180);
			
		float x = 0f;
		float y = 0f;
		int moveAngle = pathAngle;
		
		// Alien appears on one of the four screen edges and travels until reaching another
		switch(rand.nextInt(4))
        {
			case 0: // Left side
				x = ScreenObject.screenMinX;
				// Spans minY to maxY only because the bounds are symmetric; with y from -1 to 1, a
				// draw of 0.25 gives -0.5.
				y = ScreenObject.screenMinY + (rand.nextFloat() * 2 * ScreenObject.screenMaxY);
				// Headings from -90 to 89 degrees have a cosine of zero or more, so the ship does
				// not move left.
				moveAngle = pathAngle - 90;
				break;
			case 1: // Bottom
				x = ScreenObject.screenMinX+(rand.nextFloat()*2*ScreenObject.screenMaxX);
				y=ScreenObject.screenMinY;
				break;
			case 2: // Right side
				x=ScreenObject.screenMaxX;
				y=ScreenObject.screenMinY + (rand.nextFloat()*2*ScreenObject.screenMaxY);
				// Headings from 90 to 269 degrees point left or straight up or down.
				moveAngle = pathAngle + 90;
				break;
			case 3: // Top
				x = ScreenObject.screenMinX+(rand.nextFloat()*2*ScreenObject.screenMaxX);
				y = ScreenObject.screenMaxY;
				// Headings from 180 to 359 degrees have a sine of zero or less, so the ship does
				// not move up.
				moveAngle = pathAngle + 180;
				break;
        }		
		
		final float speed = 0.3f;
		// Converts degrees to radians; a heading of 90 gives about 1.5708, so dx is about 0 and dy
		// is 0.3.
		final float rad = 0.0174532f * moveAngle;
		final float dx = speed * (float) Math.cos(rad);
		final float dy = speed * (float) Math.sin(rad);

		// One draw in three gives a small alien.
		final Constants.ALIEN_TYPE alienType = rand.nextInt(3) == 0 ? Constants.ALIEN_TYPE.SMALL_ALIEN : Constants.ALIEN_TYPE.LARGE_ALIEN;

		final AlienShip alien;
        if (alienType == Constants.ALIEN_TYPE.SMALL_ALIEN)
            alien = _smallAlienPool.newObject();
        else alien = _largeAlienPool.newObject();

        alien.setPosAndVel(x, y, dx, dy);
        // Missiles the alien fires come from the same pool that onDrawFrame frees them to.
        alien.setMissilePool(_missilePool);
        alien.pathAngle = moveAngle;

		screenObjects.add(alien);
		screenAliens.add(alien);
		
		// The next alien is due 5 to 15 seconds later.
		alienAppearanceTime = currentTime + 5000 + ((long) (rand.nextFloat() * 10000));		
	}
	
	// Split rock into 2 smaller objects
	private void splitRock(final Meteor meteor)
    {
		Constants.METEOR_TYPE type;
		// Large gives medium and medium gives small; small rocks return with no children.
		switch (meteor.meteorType)
        {
		case LARGE:
			type = Constants.METEOR_TYPE.MEDIUM;
			break;
		case MEDIUM:
			type = Constants.METEOR_TYPE.SMALL;
			break;
		default:
			return;
		}
		
		Meteor rock = null;
		// Each split yields exactly two rocks of the next size down.
		for (int i=0; i < 2; i++)
        {
			// Reuse from the correct pool
			switch (type)
            {
				case MEDIUM:
					rock = _mediumRockPool.newObject();
					break;
				case SMALL:
					rock = _smallRockPool.newObject();
					break;
			}
			
			rock.setPosition(meteor.x, meteor.y);
			// Children add the parent's velocity to their own, so the fragments carry on in its
			// direction.
			rock.dx += meteor.dx;
			rock.dy += meteor.dy;
			
			screenObjects.add(rock);
			screenRocks.add(rock);
		}
	}
	
	public void setAssets(final Assets assets) {
		// Must be called before onSurfaceCreated, which reloads and binds this texture.
		texture = new Texture(this, assets, "texture.png");
	}
	
	public GL10 getGL() {
		return gl;
	}

    /**
     * Stored for the explosions created in later frames.
     */
    public final void setScreenDensity( final float screenDensity ) {
        this.screenDensity=screenDensity;
    }
}
