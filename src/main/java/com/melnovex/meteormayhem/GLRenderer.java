/*
 * Runs the game as an OpenGL ES renderer. Each onDrawFrame call advances timed pauses, levels,
 * ship respawns and game over, moves objects by the elapsed milliseconds, tests collisions,
 * returns dead objects to their pools and redraws. Meteors, missiles, aliens and explosions are
 * taken from typed pools and kept in screenObjects for moving and drawing, and in a per-kind list
 * for collision tests; the player ship is held apart and handled after them. Key handlers steer
 * and fire the ship, and closestThreatPosition reports a target position. Score, lives and centre
 * messages reach the TextViews through a Handler, so setTextViews and setAssets must be called
 * before those posts run and the surface is created.
 */
package com.melnovex.meteormayhem;

import android.content.Context;
import android.graphics.PointF;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GLRenderer implements IRenderer, GLSurfaceView.Renderer 
{
	private final GLView view;
	private Vibrator deviceVibe;
	/**
	 * Deadline in ms of the current pause between phases; 0 means no pause is running, and
	 * onDrawFrame picks its phase branch from this value.
	 */
	private long quietFinishTime = 0;
	/**
	 * Time after which onDrawFrame turns off the screen shake started by wobble.
	 */
	private long wobbleFinishTime = 0;
	private final Random rand = new Random();
	private final Pool<PlayerShip> _playershipPool	= new Pool<PlayerShip>(PlayerShip.Factory, 1);
	private final Pool<Missile> _missilePool 		= new Pool<Missile>(Missile.Factory, 100);
	private final Pool<SeekingMissile> _seekingMissilePool	= new Pool<SeekingMissile>(SeekingMissile.Factory, 10);
	private final Pool<AlienShip> _largeAlienPool	= new Pool<AlienShip>(AlienShip.LargeAlienFactory, 5);
	private final Pool<AlienShip> _smallAlienPool	= new Pool<AlienShip>(AlienShip.SmallAlienFactory, 5);
	private final Pool<Explosion> _explosionPool 	= new Pool<Explosion>(Explosion.Factory, 10);
	private final Pool<Meteor> _largeRockPool 		= new Pool<Meteor>(Meteor.LargeMeteorFactory, 10);
	private final Pool<Meteor> _mediumRockPool 	= new Pool<Meteor>(Meteor.MediumRockFactory, 20);
	private final Pool<Meteor> _smallRockPool 	= new Pool<Meteor>(Meteor.SmallRockFactory, 20);
	private float screenDensity;
	/**
	 * Holds every moving, drawn object except the player ship; most entries also sit in one
	 * per-kind list below, and removal must clear both.
	 */
	private final ArrayList<ScreenObject> screenObjects = new ArrayList<>();
	private final ArrayList<Meteor> screenRocks = new ArrayList<>();
	private final ArrayList<ScreenObject> screenMissiles = new ArrayList<>();
	private final ArrayList<AlienShip> screenAliens = new ArrayList<>();
	private final ArrayList<Missile> screenAlienMissiles = new ArrayList<>();
	/**
	 * Objects found dead during a frame; emptied at the start of each frame and again after the
	 * deletion pass has pooled them.
	 */
	private final ArrayList<ScreenObject> toDelete = new ArrayList<>();
	private PlayerShip ship;
	private long lastFrameTime;
	GL10 gl;
	private Texture texture;
	private boolean _playSound = false;
	private SoundPool _soundPool;
	private int _soundShipGun = -1;
	private int _soundShipExplode = -1;
	private int _soundExplode = -1;
	private int _soundAlien = -1;
	private int _soundSeekingMissile = -1;
	private int _soundShipEngine = -1;
	/**
	 * Stream ids returned by SoundPool.play for the looping sounds; 0 or less means no stream is
	 * playing, which lets start and stop be called repeatedly.
	 */
	private int _streamShipEngine = -1;
	private int _streamAlienSound = -1;
	/**
	 * Spare ships not yet placed; addShip subtracts one each time it puts a ship in play.
	 */
	private int lives = Constants.LIVES;
	private int level = 1;
	private int score = 0;
	private int highscore;
	private boolean gameOver = false;
	private boolean _newHighScore = false;
	private long activityFinishTime = 0;
	private long levelStartTime = 0;
	/**
	 * Time after which aliens become due; set by startNextLevel and pushed forward by each
	 * addAlienShip call.
	 */
	private long alienAppearanceTime = 0;
	/**
	 * Set once the level's alien time has passed; only startNextLevel clears it.
	 */
	private boolean showAliens = false;
	/**
	 * Minimum ms between any two shots, plain or seeking; integer division, so 4 per second would
	 * give 250 ms.
	 */
	private final long missileGapTime = 1000 / Constants.MISSILES_PER_SEC;
	private long lastMissileFireTime;
	private final Handler handler;
	private final String getReadyText;
	private final String levelText;
	private final String livesText;
	private final String scoreText;
	private final String gameOverText;
	private final String highScoreText;
	private final String newHighScoreText;
	/**
	 * Keeps the close request from being posted more than once.
	 */
	private boolean viewClosed = false;
	
	private final int missileColour;
	private final int alienMissileColour;
	private final int seekingMissileColour;

	private TextView tvScore;
	private TextView tvHighScore;
	private TextView tvLives;
	private TextView tvCentre;
	private TextView tvSeekingMissiles;
	/**
	 * Last text sent to the centre view; onDrawFrame tests it for emptiness to post the get-ready
	 * message only once per pause.
	 */
	private String centreText = "";
	private float _screenRatio;       // aspect ratio of the screen

	/**
	 * Handler() binds to the looper of the constructing thread, so every handler.post here runs
	 * there rather than on the GL thread calling onDrawFrame.
	 */
	GLRenderer( Context pContext, GLView pView ) 
	{
		handler = new Handler();
		view = pView;
		
		if( pView.isInEditMode() == false ) 
		{
			deviceVibe = ( Vibrator ) pContext.getSystemService( Context.VIBRATOR_SERVICE );
		}
		
		getReadyText = pContext.getString( R.string.get_ready );
		levelText = pContext.getString( R.string.level );
		livesText = pContext.getString( R.string.lives );
		scoreText = pContext.getString( R.string.score );
		gameOverText = pContext.getString( R.string.game_over );
		highScoreText = pContext.getString( R.string.highscore );
		newHighScoreText = pContext.getString( R.string.new_highscore );
		missileColour = pContext.getResources().getColor( R.color.missile );
		alienMissileColour = pContext.getResources().getColor( R.color.alienMissile );
		seekingMissileColour = pContext.getResources().getColor( R.color.seekingMissile );
		lives = Constants.LIVES;
		score = 0;
		lastMissileFireTime = 0;
		// Places the first ship disabled and uses up one life; the 2.5 s pause set next shows the
		// get-ready text, after which onDrawFrame enables the ship and spawns level 1.
		addShip( false );
		quietFinishTime = System.currentTimeMillis() + 2500;
		highscore = pView.getHighScore();
		
		// Built into final locals now because the runnable runs later; it reads the text-view
		// fields only when it runs, so setTextViews must be called before then.
		final String showScore = scoreText + Integer.toString( score );
		final String showHighScore = highScoreText + Integer.toString( highscore );
		final String showLives = livesText + Integer.toString( lives );
		
		handler.post( new Runnable() 
		{
			public void run() 
			{
				tvCentre.setText( "" );
				tvScore.setText( showScore );
				tvHighScore.setText( showHighScore );
				tvLives.setText( showLives );
			}
		} );
		
		SeekingMissile.drawTargetLaser( PrefsFragActivity.getShowMissileTargetLaser( pContext ) );
	}
	
	/**
	 * Starts a 500 ms shake from pStartTime with random offsets up to 0.1 and vibrates for the
	 * same time when a vibrator was obtained; onDrawFrame re-randomises the offsets each frame and
	 * ends the shake after wobbleFinishTime.
	 */
	private void wobble( long pStartTime ) 
	{
		final int wobbleDuration = 500;
		
		ScreenObject.setWobble( true, rand.nextFloat() * 0.1f, rand.nextFloat() * 0.1f );
		wobbleFinishTime = pStartTime + wobbleDuration;
		
		if( deviceVibe != null ) 
		{
			deviceVibe.vibrate( wobbleDuration );
		}
	}
	
	/**
	 * Replaces the ship with its explosion and sets ship to null, which onDrawFrame's phase logic
	 * reads as the cue for a respawn or game-over pause. Callers leave their collision loop right
	 * after, since ship is null from here on.
	 */
	private void explodeSpaceship( long pThisTime ) 
	{
		// add openGL explosion
		screenObjects.add( ship.getExplosion( _explosionPool, screenDensity ) );
		// add the ship to the list of objects to be destroyed
		toDelete.add( ship );
		// return it to the pool
		_playershipPool.freeObject( ship );
		ship = null;
		// wobble the screen
		wobble( pThisTime );
		// play the sound
		stopShipEngineSound();
		playShipExplosionSound();
		
		// vibrate the device!!
		if( deviceVibe != null ) 
		{
			deviceVibe.vibrate( 500 );                    
		}
	}
	
	/**
	 * Spawns two fragments one size smaller at the rock's position: a large rock gives two medium,
	 * a medium gives two small. Small rocks return without spawning, which is what ends a chain of
	 * splits.
	 */
	private void splitRock( final Meteor pMeteor ) 
	{
		Meteor meteor = null;
		Constants.METEOR_TYPE fragmentType;
		
		switch( pMeteor.meteorType ) 
		{
			case MEDIUM:
				fragmentType = Constants.METEOR_TYPE.SMALL;
				break;
			case LARGE:
				fragmentType = Constants.METEOR_TYPE.MEDIUM;
				break;
			case SMALL:
			default:
				// small rocks don't split
				return;
		}
		
		// split it
		for( int i = 0; i < 2; i++ ) 
		{
			switch( fragmentType ) 
			{
				case MEDIUM:
					meteor = _mediumRockPool.newObject();
					break;
				case SMALL:
					meteor = _smallRockPool.newObject();
					break;
				case LARGE:
				default:
					// code shouldn't get this far
					break;
			}
			// place the fragment where the rock was and add the rock's velocity to it
			meteor.setPosition( pMeteor.x, pMeteor.y );
			// Adds to, rather than replaces, the velocity the fragment already has, so a parent
			// moving at dx 0.1 raises each fragment's dx by 0.1.
			meteor.dx += pMeteor.dx;
			meteor.dy += pMeteor.dy;
			// Called from the deletion pass, after this frame's move and collision tests, so
			// fragments are drawn now but first move and can be hit on the next frame.
			screenObjects.add( meteor );
			screenRocks.add( meteor );
		}
	}

	/**
	 * Keeps the running total on the calling thread and posts only the finished text, so the
	 * TextView is touched from the handler's thread.
	 */
	private void updateScore( int pScore ) 
	{
		score += pScore;
		final String currentScore = scoreText + Integer.toString( score );
		
		handler.post( new Runnable() 
		{
			public void run() 
			{
				tvScore.setText( currentScore );
			}
		} );
	}

	private void updateLivesLeft() 
	{
		final String livesRemaining = livesText + Integer.toString( lives );
		
		handler.post( new Runnable() 
		{
			public void run() 
			{
				tvLives.setText( livesRemaining );
			}
		} );
	}

	/**
	 * Does nothing without a ship, leaving the last count shown.
	 */
	private void updateMissilesLeft() 
	{
		if( ship != null ) 
		{
			final String count = Integer.toString( ship.seekingMissileCount );
			
			handler.post( new Runnable()
			{    
				public void run()
				{
					tvSeekingMissiles.setText( count );
				}
			} );
		}
	}
	
	/**
	 * Fires only when missileGapTime has passed since the last shot of either kind, then colours
	 * each missile and adds it to both the draw list and the collision list. ship must not be
	 * null; doKeyDown checks this before calling.
	 */
	private void fireMissile() 
	{
		if( ( System.currentTimeMillis() >= lastMissileFireTime + missileGapTime ) ) 
		{
			final Missile[] missiles = ship.fireMissiles();
		
			for( int i = 0; i < missiles.length; i++ ) 
			{
				missiles[ i ].setColour( missileColour );
				screenObjects.add( missiles[ i ] );
				screenMissiles.add( missiles[ i ] );
			}
			
			lastMissileFireTime = System.currentTimeMillis();
			playShipGunSound();
		}
	}
	
	/**
	 * Uses up one of the ship's seeking missiles and shares the fire gap with plain shots; each
	 * missile is handed this renderer through setGameScreen.
	 */
	private void fireSeekingMissile() 
	{
		if( ship != null ) 
		{
			if( ship.seekingMissileCount == 0 ) 
			{
				// ship has no seeking missiles!
				return;
			}
			
			if( ( System.currentTimeMillis() >= lastMissileFireTime + missileGapTime ) ) 
			{
				final SeekingMissile sm = ship.fireSeekingMissile( screenDensity );
				sm.setGameScreen( this );
				sm.setColour( seekingMissileColour );
				screenObjects.add( sm );
				screenMissiles.add( sm );

				lastMissileFireTime = System.currentTimeMillis();
				ship.seekingMissileCount--;
				updateMissilesLeft();
				playMissileSound();
			}
		}
	}

	/**
	 * Spawns one large rock for each value of level, then increments level, so the first level has
	 * 1 rock and the next has 2. Each new level also makes the ship invincible.
	 */
	private void startNextLevel() 
	{
		Meteor meteor = null;
		
		for( int i = 0; i < level; i++ ) 
		{
			meteor = _largeRockPool.newObject();
			screenObjects.add( meteor );
			screenRocks.add( meteor );
		}
		
		level += 1;
		levelStartTime = System.currentTimeMillis();
		// Uses the incremented level: going from 1 to 2 gives levelStartTime + 3000 ms, and from 5
		// to 6 gives 1000 ms before the start, so aliens are due at once.
		alienAppearanceTime = levelStartTime + 5000 - ( level * 1000 );
		showAliens = false;
		
		if( ship != null ) {
			ship.setInvincible( true );
		}
	}
	
	/**
	 * Takes the ship from the pool, centres it at rest and gives it the pools its missiles come
	 * from; pEnable false keeps it disabled until a level starts. Each call costs a life, so with
	 * LIVES of 3 the display shows 2.
	 */
	private void addShip( boolean pEnable ) 
	{
		ship = _playershipPool.newObject();
		ship.setPosAndVel( 0.0f, 0.0f, 0.0f, 0.0f );
		ship.setMissilePools( _missilePool, _seekingMissilePool );
		ship.setEnabled( pEnable );
		lives -= 1;
		updateLivesLeft();
		updateMissilesLeft();
	}
	
	/**
	 * Spawns an alien on a random screen edge, heading into the screen, and schedules the next
	 * one.
	 */
	private void addAlienShip( long pThisTime ) 
	{
		float posX;
		float posY;
		final int amax = 180;
		int angle;
		double pathAngle;
		float alienSpeed = 0.3f;
		float dx;
		float dy;
		AlienShip alien;
		
		// pick a random angle
		angle = rand.nextInt( amax );
		// angle starts at 0..179 degrees and each edge shifts it inward: left gives -90..89 (dx
		// positive), bottom 0..179 (dy positive), right 90..269 (dx negative), top 180..359 (dy
		// negative).
		int pos = rand.nextInt( 4 );
		
		// which edge of the screen are we generating on?
		switch( pos ) 
		{
			case 0:
				// left
				posX = ScreenObject.screenMinX;
				// minY plus 0..2*maxY; with the -1..1 bounds set in onSurfaceChanged this spans
				// the full height.
				posY = ( rand.nextFloat() * 2.0f * ScreenObject.screenMaxY ) + ScreenObject.screenMinY;
				angle -= 90;
				break;
			case 1:
				// bottom
				posX = ScreenObject.screenMinX + ( rand.nextFloat() * 2.0f * ScreenObject.screenMaxX );
				posY = ScreenObject.screenMinY;
				break;
			case 2:
				// right
				posX = ScreenObject.screenMaxX;
				posY = ( rand.nextFloat() * 2.0f * ScreenObject.screenMaxY ) + ScreenObject.screenMinY;
				angle += 90;
				break;
			case 3:
				// top
				posX = ScreenObject.screenMinX + ( rand.nextFloat() * 2.0f * ScreenObject.screenMaxX );
				posY = ScreenObject.screenMaxY;
				angle += 180;
				break;
			default:
				// none - won't happen
				posX = 0.0f;
				posY = 0.0f;
		}
		// degrees to radians
		pathAngle = angle * 0.0174532f;
		// Splits speed 0.3 into components, e.g. angle 0 gives dx 0.3, dy 0, and angle 90 gives dx
		// about 0, dy 0.3.
		dx = ( float ) Math.cos( pathAngle ) * alienSpeed;
		dy = ( float ) Math.sin( pathAngle ) * alienSpeed;
		
		// pick an alien
		if( rand.nextInt( 3 ) == 0 ) 
		{
			// rand.nextInt(3) == 0 makes one alien in three small.
			alien = _smallAlienPool.newObject();
		}
		else 
		{
			alien = _largeAlienPool.newObject();
		}
		
		// position it
		alien.setPosAndVel( posX, posY, dx, dy );
		alien.setMissilePool( _missilePool );
		alien.pathAngle = angle;
		// add it to the list of objects to be displayed
		screenObjects.add( alien );
		screenAliens.add( alien );
		
		// The looping alien sound starts with the first alien on screen; the deletion pass stops
		// it when the last one is removed.
		if( screenAliens.size() == 1 ) 
		{
			// start alien sound
			startAlienSound();
		}
		
		final long alienAppearanceGap = 10000;
		// Next alien is due 10 s plus a random share of 20000/level ms: on level 2 that is 10 to
		// 20 s, on level 10 at most 12 s.
		alienAppearanceTime = pThisTime + alienAppearanceGap + ( long )( ( 20000.0f / level ) * rand.nextFloat() );
	}
	
	/**
	 * Runs whenever the GL surface is created or recreated, so texture must already exist from
	 * setAssets before it is reloaded and bound here.
	 */
	@Override
	public void onSurfaceCreated( GL10 pGl, EGLConfig pConfig ) 
	{
		// used to make movements frame-rate independent
		lastFrameTime = System.currentTimeMillis();
		// assign GL element
		gl = pGl;
		// reload in the event that we have lost the context when the app was minimised
		texture.reload();
		// bind the texture sheet
		texture.bind();
	}

	/**
	 * Sets an orthographic view with y from -1 to 1 and x from -ratio to ratio, so shapes keep
	 * their proportions; e.g. 1920x1080 gives x from about -1.78 to 1.78. ScreenObject receives
	 * the same bounds, which addAlienShip uses to place spawns.
	 */
	@Override
	public void onSurfaceChanged( GL10 pGl, int pWidth, int pHeight ) 
	{
		pGl.glViewport( 0, 0, pWidth, pHeight );
		// clear screen
		pGl.glClearColor( 0.0f, 0.0f, 0.0f, 0 );
		// choose the type of matrix to apply
		pGl.glMatrixMode( GL10.GL_PROJECTION );
		// reset the matrix
		pGl.glLoadIdentity();
		// save screen aspect ratio
		_screenRatio = ( float ) pWidth / pHeight;
		// set the orthographic projection matrix!
		pGl.glOrthof( -_screenRatio, _screenRatio, -1f, 1f, -1f, 1f );
		// set the screen boundaries so we know where we are
		ScreenObject.setScreenBounds( -_screenRatio, _screenRatio, -1f, 1f );
		// choose the type of matrix to apply
		pGl.glMatrixMode( GL10.GL_MODELVIEW );
		// and reset that too
		pGl.glLoadIdentity();
		// enable alpha transparency
		pGl.glEnable( GL10.GL_BLEND );
		pGl.glEnable( GL10.GL_ALPHA_TEST );
		// enable alpha blending!
		pGl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
		// enable smooth shading
		pGl.glShadeModel( GL10.GL_SMOOTH );
		// enable the vertex array
		pGl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
	}

	/**
	 * Each frame advances the phase logic, may spawn an alien, updates the shake, moves
	 * everything, runs the collision tests, pools dead objects and draws, with the ship drawn last
	 * so it sits on top.
	 */
	@Override
	public void onDrawFrame( GL10 pGl ) 
	{
		final long thisTime = System.currentTimeMillis();
		final long intervalTime = thisTime - lastFrameTime;

		lastFrameTime = thisTime;
		
		toDelete.clear();
		
		// nothing to update while the screen is empty, just clear it
		if( ( screenObjects.size() < 1 ) && ( ship == null ) ) 
		{
			// Returning here also skips the phase logic for this frame.
			pGl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
			return;
		}
		
		/*
			We have to wait until all the existing meteors have dispersed before firing up the next level.
			During that time the user should remain protected.
		*/
		if( ( gameOver == false ) && ( quietFinishTime == 0 ) ) 
		{
			// The phase logic is keyed on quietFinishTime. At 0, play is running and this branch
			// watches for a lost ship or cleared rocks. A future time means a pause is under way,
			// and a past time ends the pause and acts on it. After game over this first branch is
			// skipped, so every later frame falls through to the last one.
			if( ship == null ) 
			{
				// ship destroyed: pause before the next ship or the end of the game
				if( lives > 0 ) 
				{
					quietFinishTime = thisTime + 1500;
				}
				else 
				{
					quietFinishTime = thisTime + 2000;
				}
			}
			
			// Tested after the ship check, so when the ship dies with no rocks left, the 2.5 s
			// level pause replaces the respawn pause.
			if( screenRocks.size() == 0 ) 
			{
				quietFinishTime = thisTime + 2500;
			}
			
			// Aliens are armed only while no pause is running.
			if( ( showAliens == false ) && ( thisTime > alienAppearanceTime ) ) 
			{
				showAliens = true;
			}
		}
		else if( System.currentTimeMillis() < quietFinishTime ) 
		{
			// During a respawn pause with rocks still present no message is shown; once the field
			// is clear, the get-ready text goes out once.
			if( ( screenRocks.size() == 0 ) && centreText.isEmpty() ) 
			{
				centreText = getReadyText + "\n" + levelText + Integer.toString( level );
				final String showLevel = centreText;

				handler.post( new Runnable() 
				{
					public void run() 
					{
						tvCentre.setText( showLevel );
					}
				} );
			}
		}
		else 
		{
			// Pause over: respawn, declare game over, or run the game-over timer, then start a
			// level if no rocks remain.
			quietFinishTime = 0;

			if( ship == null ) 
			{
				if( lives > 0 ) 
				{
					// The respawned ship is enabled at once, and addShip has already taken its
					// life.
					addShip( true );
				}
				else if( gameOver == false ) 
				{
					// game over
					centreText = gameOverText;
					
					// A new high score lengthens the game-over display from 5 s to 6 s and
					// launches fireworks.
					if( score > highscore ) 
					{
						_newHighScore = true;
						setHighScore( score );
						highscore = score;
						centreText += "\n" + newHighScoreText;
						fireworks();
						activityFinishTime = thisTime + 6000;
					}
					else 
					{
						activityFinishTime = thisTime + 5000;
					}
					
					final String postable = centreText;
					
					handler.post( new Runnable() 
					{
						public void run() 
						{
							tvCentre.setText( postable );
						}
					} );

					gameOver = true;
				}
				else if( thisTime < activityFinishTime ) 
				{
					// Until activityFinishTime, each frame after a new high score has a 1 in 5
					// chance of another burst.
					if( _newHighScore ) 
					{
						  if( rand.nextFloat() < 0.2 ) 
						  {
							  fireworks();
						  }
					}
				}
				else if( ( thisTime > activityFinishTime ) && ( viewClosed == false ) ) 
				{
					// Closing is posted to the handler's thread once; viewClosed keeps later
					// frames from posting it again.
					handler.post( new Runnable() 
					{
						public void run() 
						{
							view.releaseResources();
							view.finish();
						}
					} );

					viewClosed = true;
				}
			}

			// With a ship and an empty field, this clears the centre text so the next pause posts
			// get-ready again, enables the ship and spawns the next level. It can run in the same
			// frame as a respawn.
			if( ( ship != null ) && ( screenRocks.size() == 0 ) ) 
			{
				centreText = "";
				
				handler.post( new Runnable() 
				{
					public void run() 
					{
						tvCentre.setText( "" );
					}
				} );

				ship.setEnabled( true );
				startNextLevel();
			}
		}

		// Once armed, another alien comes each time alienAppearanceTime passes, since addAlienShip
		// pushes that time forward on every call.
		if( showAliens == true ) 
		{
			if( thisTime > alienAppearanceTime ) 
			{
				addAlienShip( thisTime );
			}
		}
		
		// wobble the screen if exploding
		if( ScreenObject.wobble == true ) 
		{
			// wobble horizontally and vertically by a random amount between 0 and 0.05
			ScreenObject.setWobble( ( rand.nextFloat() * 0.05f ), ( rand.nextFloat() * 0.05f ) );
			
			// time to stop wobble?
			if( thisTime > wobbleFinishTime ) 
			{
				ScreenObject.setWobble( false );
			}
		}
		
		// ***************************** move objects and check for collisions **************************************
		for( int i = 0; i < screenObjects.size(); i++ ) 
		{
			// Dead objects are only queued here; the lists stay unchanged until the deletion pass,
			// so the indices used in the loops below remain valid.
			final ScreenObject s = screenObjects.get( i );
			s.process( intervalTime );

			// if it is dead, ie. off screen
			if( !s.active ) 
			{
				// add to the list of objects to be removed
				toDelete.add( s );
			}
		}

		if( ship != null ) 
		{
			// The ship is not in screenObjects, so it is moved separately.
			ship.process( intervalTime );
		}

		// give the aliens a chance to fire
		for( int i = 0; i < screenAliens.size(); i++ ) 
		{
			// Alien shots are added after the move loop, so they first move on the next frame.
			final AlienShip alien = screenAliens.get( i );
			final Missile alienMissile = alien.fireMissile();
			
			if( alienMissile != null ) 
			{
				alienMissile.setColour( alienMissileColour );
				screenObjects.add( alienMissile );
				screenAlienMissiles.add( alienMissile );
			}
		}

		if( ship != null ) 
		{
			// An invincible ship skips all three hazard tests; startNextLevel sets that flag.
			if( !ship.invincible ) 
			{
				for( int i = 0; i < screenRocks.size(); i++ ) 
				{
					final Meteor meteor = screenRocks.get( i );
					
					if( PolygonCollision.CollisionTest( ship, meteor ) ) 
					{
						// ' you're dead'
						explodeSpaceship( thisTime );
						break;
					}
				}
			}
		}

		// ship is tested again because the rock test above may have destroyed it.
		if( ship != null ) 
		{
			if( !ship.invincible ) 
			{
				for( int i = 0; i < screenAliens.size(); i++ ) 
				{
					final AlienShip alien = screenAliens.get( i );
					
					if( PolygonCollision.CollisionTest( ship, alien ) ) 
					{
						// you're dead
						explodeSpaceship( thisTime );
						break;
					}
				}
			}
		}

		if( ship != null ) 
		{
			if( !ship.invincible ) 
			{
				for( int i = 0; i < screenAlienMissiles.size(); i++ ) 
				{
					final Missile missile = screenAlienMissiles.get( i );

					if( PolygonCollision.CollisionTest( ship, missile ) ) 
					{
						// ' you're dead'
						explodeSpaceship( thisTime );
						// Only the alien missile is removed with the ship; a rock or alien that
						// hits the ship stays in play.
						missile.active = false;
						toDelete.add( missile );
						break;
					}
				}
			}
		}

		// Alien missiles also destroy rocks, with the same explosion and split, but they add no
		// score.
		for( int iMissileIndex = 0; iMissileIndex < screenAlienMissiles.size(); iMissileIndex++ ) 
		{
			final Missile missile = screenAlienMissiles.get( iMissileIndex );
			if( missile.active ) 
			{
				for( int iRockIndex = 0; iRockIndex < screenRocks.size(); iRockIndex++ ) 
				{
					final Meteor meteor = screenRocks.get( iRockIndex );
					if( meteor.active ) 
					{
						if( PolygonCollision.CollisionTest( missile, meteor ) ) 
						{
							// add an explosion and make it active
							screenObjects.add( meteor.getExplosion( _explosionPool, screenDensity ) );
							// kill them both
							meteor.active = false;
							missile.active = false;
							toDelete.add( meteor );
							toDelete.add( missile );
							// play the sound
							playExplosionSound();
							break;
						}
					}
				}
			}
		}

		// see if any missiles have made contact with the rocks
		for( int iMissileIndex = 0; iMissileIndex < screenMissiles.size(); iMissileIndex++ ) 
		{
			// A missile that hits a rock is spent and skips the alien test; each hit adds the
			// target's score() value.
			final ScreenObject missile = screenMissiles.get( iMissileIndex );
			
			if( missile.active ) 
			{
				for( int iRockIndex = 0; iRockIndex < screenRocks.size(); iRockIndex++ ) 
				{
					final Meteor meteor = screenRocks.get( iRockIndex );
					if( meteor.active ) 
					{
						if( PolygonCollision.CollisionTest( missile, meteor ) ) 
						{
							// add an explosion and make it active
							screenObjects.add( meteor.getExplosion( _explosionPool, screenDensity ) );
							// kill them both
							meteor.active = false;
							missile.active = false;
							toDelete.add( meteor );
							toDelete.add( missile );
							// add to the score
							updateScore( meteor.score() );
							// play the sound
							playExplosionSound();
							break;
						}
					}
				}
				
				// has it been 'killed' by the last collision check?
				if( missile.active ) 
				{
					// check for collisions with aliens
					for( int iAlienIndex = 0; iAlienIndex < screenAliens.size(); iAlienIndex++ ) 
					{
						final AlienShip alien = screenAliens.get( iAlienIndex );
						
						if( alien.active ) 
						{
							if( PolygonCollision.CollisionTest( missile, alien ) ) 
							{
								// add an explosion and make it active
								screenObjects.add( alien.getExplosion( _explosionPool, screenDensity ) );
								// kill them both
								alien.active = false;
								missile.active = false;
								toDelete.add( alien );
								toDelete.add( missile );
								// play the sound
								playExplosionSound();
								updateScore( alien.score() );
								break;
							}
						}
					}
				}
			}
		}

		// destroy any objects that have 'died'
		if( !toDelete.isEmpty() ) 
		{
			// get rid of 'dead' objects and return them to their pools
			for( int i = 0; i < toDelete.size(); i++ ) 
			{
				// Each dead object leaves screenObjects, then its per-kind list and pool are
				// chosen by its runtime type.
				final ScreenObject s = toDelete.get( i );
				screenObjects.remove( s );
				// is it a rock? note that the object has disappeared but now we have to split it
				if( s instanceof Meteor ) 
				{
					final Meteor meteor = ( Meteor ) s;
					// split the rock if it's not too small
					splitRock( meteor );
	                // remove the rock
					screenRocks.remove( s );
					
					// Each rock goes back to the pool for its meteorType, after splitRock has read
					// its position and velocity.
					switch( meteor.meteorType ) 
					{
						case LARGE:
							_largeRockPool.freeObject( meteor );
							break;
						case MEDIUM:
							_mediumRockPool.freeObject( meteor );
							break;
						case SMALL:
							_smallRockPool.freeObject( meteor );
							break;
						default:
							break;
					}
				}
				else if( s instanceof SeekingMissile ) 
				{
					// SeekingMissile is tested before Missile; if it is also a Missile, this order
					// keeps it out of _missilePool.
					screenMissiles.remove( s );
					_seekingMissilePool.freeObject( ( SeekingMissile ) s );
				}
				else if( s instanceof Missile ) 
				{
					final Missile missile = ( Missile ) s;
					
					// Player and alien missiles share _missilePool, so isAlien picks which list to
					// clear.
					if( missile.isAlien ) 
					{
						screenAlienMissiles.remove( s );
					}
					else 
					{
						screenMissiles.remove( s );
					}
					
					_missilePool.freeObject( missile );
				}
				else if( s instanceof AlienShip ) 
				{
					screenAliens.remove( s );
					final AlienShip alien = (AlienShip) s;
					
					if( alien.alienType == Constants.ALIEN_TYPE.LARGE_ALIEN ) 
					{
						_largeAlienPool.freeObject( alien );
					}
					else if( alien.alienType == Constants.ALIEN_TYPE.SMALL_ALIEN ) 
					{
						_smallAlienPool.freeObject( alien );
					}
					
					if( screenAliens.isEmpty() ) 
					{
						// stop the alien sound
						stopAlienSound();
					}
				}
				else if( s instanceof Explosion ) 
				{
					_explosionPool.freeObject( ( Explosion )s );
				}
			}
			// Cleared so later frames start from an empty list; onDrawFrame also clears it at its
			// start.
			toDelete.clear();
		} 
		
		// ************************** now redraw the screen ******************************************
		pGl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );

		// Drawn in list order after one clear, with the ship drawn after the loop.
		for( int i = 0; i < screenObjects.size(); i++ ) 
		{
			screenObjects.get( i ).draw( pGl );
		}

		if( ship != null ) 
		{
			ship.draw( pGl );
		}
	}


	/**
	 * Ignored while there is no ship. Left and right start rotation, up starts thrust and its
	 * looping engine sound, M fires a seeking missile, and space or the centre key fires plain
	 * missiles, both subject to the shared fire gap.
	 */
	public void doKeyDown( int keyCode ) 
	{
		if( ship != null ) 
		{
			switch( keyCode ) 
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
					ship.startRotationAnticlockwise();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					ship.startRotationClockwise();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					ship.startEngine();
					startShipEngineSound();
					break;
				case KeyEvent.KEYCODE_M:
					fireSeekingMissile();
					break;
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					fireMissile();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Releasing either arrow stops all rotation, so letting go of one while holding the other
	 * leaves the ship not turning.
	 */
	public void doKeyUp( int keyCode ) 
	{
		if( ship != null ) 
		{
			switch( keyCode ) 
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					ship.stopRotation();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					ship.stopEngine();
					stopShipEngineSound();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Every posted runnable reads these fields, including the one posted by the constructor, so
	 * this must run before those posts are handled.
	 */
	public void setTextViews( TextView pScore, TextView pHighScore, TextView pLives, TextView pCentre, TextView pSeekingMissiles ) 
	{
		tvScore = pScore;
		tvHighScore = pHighScore;
		tvLives = pLives;
		tvCentre = pCentre;
		tvSeekingMissiles = pSeekingMissiles;
	}
	
	/**
	 * Finds the active target nearest (pThisX, pThisY) by squared distance, writes it to pThreat
	 * and returns true. Aliens take priority: rocks are searched only when no active alien exists.
	 * With no active target, pThreat is left at (0,0) and false is returned. A rock at (3,4) from
	 * the given point scores 25, which must be below 100000 to count.
	 */
	public boolean closestThreatPosition( float pThisX, float pThisY, PointF pThreat ) 
	{
		float closestSoFar = 100000.0f;
		AlienShip a;
		Meteor m;
		float thisDist;
		boolean found = false;
	    
		pThreat.x = 0.0f;
	    pThreat.y = 0.0f;
	    
	    for( int i = 0; i < screenAliens.size(); i++ ) 
	    {
	    	a = screenAliens.get( i );
	    	
	    	if( a.active ) 
	    	{
	    		thisDist = ( ( a.x - pThisX ) * ( a.x - pThisX ) ) + ( ( a.y - pThisY ) * ( a.y - pThisY ) );
	            
	    		if( thisDist < closestSoFar ) 
	    		{
	    			pThreat.x = a.x;
	    			pThreat.y = a.y;
	    			closestSoFar = thisDist;
	    			found = true;
	    		}
	    	}
	    }
	    
	    if( found == true ) 
	    {
	    	return found;
	    }
	    
	    for( int i = 0; i < screenRocks.size(); i++ ) 
	    {
	    	m = screenRocks.get( i );
	    	
	    	if( m.active ) 
	    	{
	    		thisDist = ( ( m.x - pThisX ) * ( m.x - pThisX ) ) + ( ( m.y - pThisY ) * ( m.y - pThisY ) );
	            
	    		if( thisDist < closestSoFar ) 
	    		{
	    			pThreat.x = m.x;
	    			pThreat.y = m.y;
	    			closestSoFar = thisDist;
	    			found = true;
	    		}
	    	}
	    }
	    
	    return found;
	}
	
	/**
	 * Saves through the view on the handler's thread; the caller updates the highscore field
	 * itself.
	 */
	private void setHighScore( final int score ) 
	{
		handler.post( new Runnable() 
		{
			public void run() 
			{
				GLRenderer.this.view.setHighScore( score );
			}
		} );
	}
	
	/**
	 * A null pool turns off all sound; every play and stop method checks both flags.
	 */
	public void setSoundPool( SoundPool pSoundPool ) 
	{
		if( pSoundPool != null ) 
		{
			_soundPool = pSoundPool;
			_playSound = true;
		}
		else 
		{
			// disable sound playing
			_soundPool = null;
			_playSound = false;
		}
	}
	
	/**
	 * Ids of sounds already loaded into the SoundPool; each play call passes one of them.
	 */
	public void setSoundIDs( int pSoundShipGun,
							 int pSoundShipExplode,
							 int pSoundExplode,
							 int pSoundAlien,
							 int pSoundSeekingMissile,
							 int pSoundShipEngine )
	{
		_soundShipGun = pSoundShipGun;
		_soundShipExplode = pSoundShipExplode;
		_soundExplode = pSoundExplode;
		_soundAlien = pSoundAlien;
		_soundSeekingMissile = pSoundSeekingMissile;
		_soundShipEngine = pSoundShipEngine;
	}
	
	/**
	 * One-shot playback at full volume on both channels, priority 0, no loop and normal rate.
	 */
	public void playShipGunSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				_soundPool.play( _soundShipGun, 1, 1, 0, 0, 1 );
			}
		}
	}
	
	public void playExplosionSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				_soundPool.play( _soundExplode, 1, 1, 0, 0, 1 );
			}
		}
	}

	public void playShipExplosionSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				_soundPool.play( _soundShipExplode, 1, 1, 0, 0, 1 );
			}
		}
	}
	
	public void playMissileSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				_soundPool.play( _soundSeekingMissile, 1, 1, 0, 0, 1 );
			}
		}
	}
	
	public void startShipEngineSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				// Loop -1 makes SoundPool repeat until stopped, and the stored id stops a second
				// loop from starting; a failed play returns 0, so the next call tries again.
				if( _streamShipEngine <= 0 ) 
				{
					_streamShipEngine = _soundPool.play( _soundShipEngine, 1, 1, 0, -1, 1 );
				}
			}
		}
	}
	
	public void stopShipEngineSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				if( _streamShipEngine > 0 ) 
				{
					_soundPool.stop( _streamShipEngine );
					_streamShipEngine = 0;    
				}
			}
		}
	}
	
	public void startAlienSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				if( _streamAlienSound <= 0 ) 
				{
					_streamAlienSound = _soundPool.play( _soundAlien, 1, 1, 0, -1, 1 );
				}
			}
		}
	}
	
	public void stopAlienSound() 
	{
		if( _playSound ) 
		{
			if( _soundPool != null ) 
			{
				if( _streamAlienSound > 0 ) 
				{
					_soundPool.stop( _streamAlienSound );
					_streamAlienSound = 0;
				}
			}
		}
	}
	
	/**
	 * Makes five explosions at random points across the view, x in -ratio..ratio and y in -1..1,
	 * each with a random colour and a point size of 0 to 4. They are built directly, not taken
	 * from _explosionPool.
	 */
	private void fireworks() 
	{
		final int NUM_FIREWORKS = 5;

		for( int i = 0; i < NUM_FIREWORKS; i++ ) 
		{
			// generate the firework on a random part of the screen
			Explosion e = new Explosion( ( 2.0f * _screenRatio * rand.nextFloat() ) - _screenRatio, rand.nextFloat() * 2.0f - 1.0f );
			// and set a random colour
			e.setColour( rand.nextFloat(), rand.nextFloat(), rand.nextFloat() );
			// and a random size
			e.setPointSize( rand.nextInt( 5 ) );
			screenObjects.add( e );
		}
	}
	
	/**
	 * Returns the handle stored by onSurfaceCreated, which is null until the surface exists.
	 */
	@Override
	public GL10 getGL() 
	{
		return gl;
	}

	/**
	 * Creates the texture sheet from the assets; this must run before onSurfaceCreated, which
	 * reloads and binds it.
	 */
	public void setAssets( Assets pAssets ) 
	{
		texture = new Texture( this, pAssets, "texture.png" );
	}
	
	/**
	 * Passed to explosions and seeking missiles as they are created.
	 */
	public final void setScreenDensity( float density ) 
	{
		this.screenDensity = density;
	}
}
