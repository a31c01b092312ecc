/*
 * Particle burst drawn as OpenGL points. The constructor fixes a random set of particle
 * velocities. Each process call moves the particles out from the centre and fades alpha to zero
 * over EXPLOSION_PERSIST_TIME, then deactivates the object. Colour comes from one value or, after
 * setMulticoloured and a setColour for each slot, from a per-particle RGBA buffer rebuilt each
 * frame. customDraw sends the particle buffer to OpenGL at x, y, and reset readies a pooled
 * instance while keeping its particle count.
 */
package com.melnovex.meteormayhem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Explosion extends ScreenObject implements IResettable {

    private static Random rand = new Random();
    /**
     * Room for up to 200 particles as x,y velocity pairs.
     */
    private final float[] _velocities = new float[400];
    private boolean multicoloured = false;
    /**
     * For each particle, the colours slot it uses; filled by setMulticoloured.
     */
    private int[] colourIndex;
    private float _pointSize = 1.0f;
    private boolean _customPointSize = false;
    private final int _size;
    /**
     * Particle offsets from x, y as x,y pairs, _size pairs in all.
     */
    private final float[] _particles;
    /**
     * Zero means the fade timer starts on the next process call, as happens after reset.
     */
    private long _startTime;
    private float _alpha;

    public static final Pool.PoolObjectFactory<Explosion> Factory = new Pool.PoolObjectFactory<Explosion>() {
        @Override
        public Explosion createObject() {
            return new Explosion(0, 0);
        }
    };

    public Explosion(float x, float y) {
        super(x, y);

        // Build velocity vectors for each particle and get count
        int n = 0;
        // Walks round the circle in random steps below π/24 and gives each step a particle moving
        // that way at a random speed below 0.5. Steps average π/48, so about 96 particles result,
        // capped at 200.
        double a = 0;
        while (a < Math.PI * 2) {
            double s = (rand.nextDouble() * 0.5f); // speed
            _velocities[n * 2] = (float) (s * Math.cos(a));
            _velocities[n * 2 + 1] = (float) (s * Math.sin(a));
            a += rand.nextDouble() * (Math.PI / 24);
            if (++n == _velocities.length / 2) {
                break;
            }
        }

        // The particle count is fixed here for the object's lifetime, including after reset.
        _size = n;
        _particles = new float[_size * 2];

        for(int i = 0; i < _particles.length; i++) {
            _particles[i] = 0.0f;
        }

        _startTime = System.currentTimeMillis();
        active = true;
        colours = new Colour[1];
        setColour(1.0f, 1.0f, 1.0f);

        screenwrap = false;
        drift = true;

        // Direct, native-order buffer with 4 bytes per float, so OpenGL can read the particle
        // positions.
        ByteBuffer vbb = ByteBuffer.allocateDirect(_particles.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        vertexBuffer.put(_particles);
        // flip sets the limit to the floats written and rewinds for drawing.
        vertexBuffer.flip();
    }

    public Explosion(float x, float y, float dx, float dy) {
        this(x, y);
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Replaces colours with an empty array of this size, so each slot must get a colour through
     * setColour before process reads it for a particle; a count of 1 allocates no per-particle
     * data.
     */
    public void setMulticoloured(final int colourCount) {
        colours = new Colour[colourCount];

        // if colours has been set to more than one colour, then we
        // need to setup the colour indices to randomly distribute then
        // to the available colour array
        if(colours.length > 1) {
            colourIndex = new int[_size];
            for(int i = 0; i < _size; i++) {
                // Each particle gets a random slot, so the colours mix roughly evenly.
                colourIndex[i] = rand.nextInt(colours.length);
            }

            // Four floats (RGBA) of 4 bytes each per particle.
            ByteBuffer cb = ByteBuffer.allocateDirect(_size * 4 * 4);
            cb.order(ByteOrder.nativeOrder());
            colourBuffer = cb.asFloatBuffer();

            multicoloured = true;
        }
    }

    public void setPointSize(float pointSize) {
        _pointSize = pointSize;
        _customPointSize = true;
    }

    @Override
    public void process(final long elapsedTime) {
        super.process(elapsedTime);

        // A reset instance restarts its timer on its first frame, not at reset time.
        if(_startTime == 0) {
            _startTime = System.currentTimeMillis();
        }
        final long runTime = System.currentTimeMillis() - _startTime;

        // calculate transparency
        if(runTime >= Constants.EXPLOSION_PERSIST_TIME) {
            active = false;
            return;
        }

        // Alpha falls linearly: after 1000 ms of 4000 it is 0.75.
        _alpha = 1.0f - ((float)runTime / Constants.EXPLOSION_PERSIST_TIME);

        // update colours array with updated alpha value
        if(multicoloured) {
            // Rebuilt every frame because alpha is stored in each particle's colour.
            colourBuffer.clear();
            for(int i = 0; i < _size; i++) {
                Colour c = colours[colourIndex[i]];
                colourBuffer.put(c.red).put(c.green).put(c.blue).put(_alpha);
            }
            colourBuffer.position(0);
        }

        // Speed based on time as we don't get a regular poll time.
        final float speed = elapsedTime / 1000f;

        // Velocities are per second: in 16 ms a particle with x velocity 0.4 moves 0.0064.
        for(int i = 0; i < _size; i ++) {
            _particles[i * 2] += _velocities[i * 2] * speed;
            _particles[i * 2 + 1] += _velocities[i * 2 + 1] * speed;
        }

        // Update the buffer.
        vertexBuffer.clear();
        vertexBuffer.put(_particles);
        vertexBuffer.flip();
    }


    @Override
    public void customDraw(GL10 gl) {
        if (!active) { return; }

        gl.glPushMatrix();
        // Identity plus translate places the burst at x, y whatever the current matrix is; push
        // and pop keep the caller's matrix.
        gl.glLoadIdentity();
        // Point to our vertex buffer.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        // Translate to current position.
        gl.glTranslatef(x, y, 0);

        if(_customPointSize) {
            gl.glPointSize(_pointSize);
        }

        if(multicoloured) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colourBuffer);
        } else {
            // The single-colour path applies the fading alpha through one global colour.
            gl.glColor4f(colours[0].red, colours[0].green, colours[0].blue, _alpha);
        }

        gl.glDrawArrays(GL10.GL_POINTS, 0, _size);

        // Point size and the colour array state are put back so later draws are not affected.
        if(_customPointSize) {
            gl.glPointSize(1.0f);
        }

        if(multicoloured) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }

        gl.glPopMatrix();
    }

    @Override
    public void reset() {
        x = 0.0f; y = 0.0f;
        dx = 0.0f; dy = 0.0f;
        // Back to one white colour; colourIndex and colourBuffer stay allocated but unused until
        // setMulticoloured runs again.
        colours = new Colour[1];
        setColour(1.0f, 1.0f, 1.0f);
        multicoloured = false;
        _startTime = 0;
        // Passes the velocity table and a random angle from 0 to 359 to rotateVector, so a reused
        // burst need not repeat its last pattern.
        int angle = rand.nextInt(360);
        rotateVector(_velocities,angle);
        // Particles return to the centre, and their count stays the same.
        Arrays.fill(_particles, 0.0f);

        active = true;
    }
}
