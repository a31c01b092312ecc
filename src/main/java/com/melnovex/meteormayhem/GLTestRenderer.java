package com.melnovex.meteormayhem;

import android.content.Context;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Test renderer holding one player ship and one seeking missile. It has no pools, collisions or
 * sound.
 */
public final class GLTestRenderer implements GLSurfaceView.Renderer, IRenderer {
	
	// Member variables ===============================================================================================
	
		// Display
	private Texture texture;
	private long lastFrameTime;
	private GL10 gl;

		// List of objects on screen
	private final ArrayList<ScreenObject> screenObjects = new ArrayList<ScreenObject>();
	private final ArrayList<ScreenObject> toDelete = new ArrayList<ScreenObject>();
	private PlayerShip ship = null;


	// Member methods =================================================================================================

	public GLTestRenderer(final Context context, final GLView view) {
	}

	
	@Override
	public void onSurfaceCreated(final GL10 inView, final EGLConfig cfg) {
		
		this.gl = inView;
		// Resetting here keeps the first frame's elapsed time from covering setup.
		this.lastFrameTime = System.currentTimeMillis();

		// Reload and bind Graphics
		this.texture.reload();
		// setAssets must have run before this or texture is null. The texture is reloaded because
		// a new GL context does not keep earlier textures.
		this.texture.bind();

		// Objects are added once, after the texture is bound; ship is the one key events drive. A
		// surface made again after a pause keeps them.
		if (this.ship == null) {
			addDisplayObjects();
		}
	}
	
	@Override
	public void onSurfaceChanged(final GL10 inView, final int width, final int height) {
		
		// Map the viewport to the whole surface
		inView.glViewport(0, 0, width, height);
		inView.glClearColor(0f, 0f, 0f, 0f);

		// Define the area of 3d space you can 'see'
		inView.glMatrixMode(GL10.GL_PROJECTION);
		inView.glLoadIdentity();

		// Orientation of screen is portrait
		if (width < height) {
			// Portrait keeps x in -1..1. For 480x800, y spans -1.667..1.667.
			final float ratio = (float) height / width;
			final float min = -ratio;
			final float max = ratio;
			inView.glOrthof(-1.0f, 1.0f, min, max, -1.0f, 1.0f);
			// The bounds must match the projection so objects use the visible area.
			ScreenObject.setScreenBounds(-1.0f, 1.0f, min, max);
		}
		// Orientation of screen is landscape
		else {
			final float ratio = (float) width / height;
			final float min = -ratio;
			final float max = ratio;
			inView.glOrthof(min, max, -1.0f, 1.0f, -1.0f, 1.0f);
			ScreenObject.setScreenBounds(min, max, -1.0f, 1.0f);
		}
		
		// Switching back to modelview keeps per-object transforms from changing the projection.
		inView.glMatrixMode(GL10.GL_MODELVIEW);
		inView.glLoadIdentity();

		// Enable blending
		inView.glEnable(GL10.GL_BLEND);

		inView.glEnable(GL10.GL_ALPHA_TEST);

		// Set alpha blend factors
		inView.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		inView.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	@Override
	public void onDrawFrame(final GL10 inView) {

		final long currentTime= System.currentTimeMillis();
		final long elapsedTime = currentTime - this.lastFrameTime;
		this.lastFrameTime = currentTime;

		// Clear the objects to be deleted
		this.toDelete.clear();

		// Collect inactive objects
		for (int i = 0; i < this.screenObjects.size(); i++) {
			final ScreenObject object = this.screenObjects.get(i);
			// Only objects already inactive at the start of the frame are removed.
			if (!object.active) {
				this.toDelete.add(object);
			}
		}

		// Remove any objects that can be deleted
		if (!this.toDelete.isEmpty()) {
			for (int i=0; i<this.toDelete.size(); i++) {
				final ScreenObject object = this.toDelete.get(i);

				this.screenObjects.remove(object);
			}
			this.toDelete.clear();
		}

		// Clear screen
		inView.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Finally draw objects
		for (int i = 0; i < this.screenObjects.size(); i++) {
			this.screenObjects.get(i).draw(inView);
		}
	}

	public void setAssets(final Assets assets) {
		this.texture = new Texture(this, assets, "texture.png");
	}
	
	@Override
	public GL10 getGL() {
		return this.gl;
	}

	public void doKeyDown(final int inKeyCode) {
		// Keys do nothing until addDisplayObjects has created the ship.
		if (this.ship != null) {
			switch (inKeyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					this.ship.startEngine();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					this.ship.startRotationAnticlockwise();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					this.ship.startRotationClockwise();
					break;
			}
		}
	}

	public void doKeyUp(final int inKeyCode) {
		if (this.ship != null) {
			switch (inKeyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					this.ship.stopEngine();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				// Releasing either direction stops rotation, even if the other key is still held.
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					this.ship.stopRotation();
					break;
			}
		}
	}
	
	public void setTextViews(final TextView level, final TextView asteroids, final TextView aliens, final TextView lives, final TextView score) {
		// Blanks the lives display; the other views are left unchanged.
		lives.setText("");
	}



	private void addDisplayObjects() {

		this.ship = new PlayerShip(0.0f, 0.0f);
		ship.setEnabled( true );
		this.screenObjects.add(ship);

		final SeekingMissile missile = new SeekingMissile( 0.5f, 0.5f );

		missile.setColour( 0xFFFFFF00 );
		this.screenObjects.add(missile);
	}
	
	/**
	 * Sound IDs are accepted and ignored.
	 */
	public void setSoundIDs(int soundShipGun, int soundShipExplode, int soundExplode, int soundAlien, int soundSeekingMissile, int soundShipEngine) {
		// No sound processing here
	}
	
	public void setSoundPool(final SoundPool pool) {
		// No sound processing here
	}


    /**
     * Density is accepted and ignored.
     */
    public final void setScreenDensity( final float screenDensity ) {
    }


}
