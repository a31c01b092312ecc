/*
 * Pooled enemy ship that builds its outline and texture mapping at construction. Each frame,
 * process spins it and starts its fire timer on the first call. At random intervals it turns the
 * heading by -45, 0 or +45 degrees, then runs the shared ScreenObject step. process only marks a
 * missile as ready; the game calls fireMissile to take the missile from the pool set through
 * setMissilePool. reset readies a pooled ship but keeps its type, colour and spin direction.
 * getExplosion colours the burst to match the ship.
 */
package com.melnovex.meteormayhem;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class AlienShip extends ScreenObject implements IResettable, IExplodable {

    private float speed = 0;
    private float rotationSpeed = 0;
    /**
     * Set by process once the fire delay has passed and cleared by fireMissile, so at most one
     * shot waits at a time.
     */
    private boolean missileReady = false;
    /**
     * Wall-clock milliseconds after which a shot may be readied; zero means process has not run
     * since construction or reset.
     */
    private long nextFireTime = 0;
    /**
     * Wall-clock milliseconds of the next random heading change.
     */
    private long nextDirectionChange = 0;
    public Constants.ALIEN_TYPE alienType;
    private Pool<Missile> _missilePool;
    private final Random rand = new Random();
    private enum AlienColourTypeEnum { NONE, GREEN, ORANGE, BOTH }
    /**
     * Large aliens are BOTH and small aliens get GREEN or ORANGE at random in buildTextureBuffers;
     * getExplosion picks its colours from this.
     */
    private AlienColourTypeEnum alienColourType = AlienColourTypeEnum.NONE;
    /**
     * Heading in degrees, changed in steps of 45 and never wrapped, so it can pass 360 or go below
     * zero; cos and sin take it as it is.
     */
    public int pathAngle = 0;

    /**
     * Lets a Pool create ships of a fixed type, each at the origin with no velocity.
     */
    public static Pool.PoolObjectFactory<AlienShip> SmallAlienFactory = new Pool.PoolObjectFactory<AlienShip>() {
        @Override
        public AlienShip createObject() {
            return new AlienShip(0.0f, 0.0f, Constants.ALIEN_TYPE.SMALL_ALIEN);
        }
    };

    public static Pool.PoolObjectFactory<AlienShip> LargeAlienFactory = new Pool.PoolObjectFactory<AlienShip>() {
        @Override
        public AlienShip createObject() {
            return new AlienShip(0.0f, 0.0f, Constants.ALIEN_TYPE.LARGE_ALIEN);
        }
    };

    /**
     * The shape must be built first, because buildTextureBuffers reads alienType and the points it
     * adds, and buildEdges and calcXYMinMax also work from those points.
     */
    public AlienShip(final float x, final float y, final Constants.ALIEN_TYPE type) {
        super(x, y);

        if(type == Constants.ALIEN_TYPE.SMALL_ALIEN) {
            buildSmallAlien();
        }
        else if (type == Constants.ALIEN_TYPE.LARGE_ALIEN) {
            buildLargeAlien();
        }

        buildTextureBuffers();
        screenwrap = false;
        rotating = true;
        // Spin direction is picked once here; reset does not change it.
        rotationDir = rand.nextInt(2) == 0 ? rotationEnum.CLOCKWISE : rotationEnum.ANTICLOCKWISE;

        buildEdges();
        calcXYMinMax();
    }

    public AlienShip(float x, float y, float dx, float dy, final Constants.ALIEN_TYPE type) {
        this(x, y, type);
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Must be set before fireMissile runs with a shot ready, since that call takes its missile
     * from this pool.
     */
    public void setMissilePool(final Pool<Missile> missilePool) {
        _missilePool = missilePool;
    }

    @Override
    public void customDraw(GL10 gl) { }

    /**
     * Two four-point textured squares of side 0.1 that meet at the origin, one lower left and one
     * upper right, each mapped to its own texture region.
     */
    private void buildLargeAlien() {
        alienType = Constants.ALIEN_TYPE.LARGE_ALIEN;
        shapeType = SHAPE_TYPE_ENUM.TEXTURED;
        createShapes(2);
        createPoints(new int[]{4, 4});

        addPoint(0, 0, 0.0f, 0.0f);
        addPoint(0, 1, 0.0f, -0.1f);
        addPoint(0, 2, -0.1f, -0.1f);
        addPoint(0, 3, -0.1f, 0.0f);

        addPoint(1, 0, 0.0f, 0.0f);
        addPoint(1, 1, 0.0f, 0.1f);
        addPoint(1, 2, 0.1f, 0.1f);
        addPoint(1, 3, 0.1f, 0.0f);

        speed = Constants.LARGE_ALIEN_SPEED;
        rotationSpeed = Constants.LARGE_ALIEN_ROTATION_SPEED;
        alienColourType = AlienColourTypeEnum.BOTH;
    }

    public void buildTextureBuffers() {
        // Large aliens use fixed u,v pairs, one per point, in the order addPoint added them: four
        // per square.
        if (alienType == Constants.ALIEN_TYPE.LARGE_ALIEN) {
            textureCoordBuffer.put(0.72f).put(0.53f);
            textureCoordBuffer.put(0.72f).put(0.72f);
            textureCoordBuffer.put(0.53f).put(0.72f);
            textureCoordBuffer.put(0.53f).put(0.53f);
            textureCoordBuffer.put(0.97f).put(0.53f);
            textureCoordBuffer.put(0.97f).put(0.72f);
            textureCoordBuffer.put(0.78f).put(0.72f);
            textureCoordBuffer.put(0.78f).put(0.53f);
        }
        else if (alienType == Constants.ALIEN_TYPE.SMALL_ALIEN) {
            // Small aliens scale each point's position by 2.5 around one of two texture centres
            // picked at random, and that choice also sets the explosion colour.
            alienColourType = AlienColourTypeEnum.GREEN;
            float xOffset = 0.625f;
            if(rand.nextInt(2) == 1) {
                xOffset = 0.875f;
                alienColourType = AlienColourTypeEnum.ORANGE;
            }

            // Points are read as x,y pairs; for example, the point (0.05, 0.0) maps to (0.75,
            // 0.625), or to (1.0, 0.625) with the 0.875 offset.
            for (int i = 0; i < points.length; i += 2) {
                textureCoordBuffer.put(xOffset + (points[i] * 2.5f));
                textureCoordBuffer.put(0.625f + (points[i + 1] * 2.5f));
            }
        }
        // Rewinds the buffer so drawing reads from the first coordinate.
        textureCoordBuffer.position(0);
    }

    /**
     * One hexagon of radius about 0.05, with points going anticlockwise from the upper right.
     */
    private void buildSmallAlien() {
        alienType = Constants.ALIEN_TYPE.SMALL_ALIEN;
        shapeType = SHAPE_TYPE_ENUM.TEXTURED;
        createShapes(1);
        createPoints(new int[]{6});

        // body
        addPoint(0, 0, 0.025f, 0.043f);
        addPoint(0, 1, -0.025f, 0.043f);
        addPoint(0, 2, -0.05f, 0.0f);
        addPoint(0, 3, -0.025f, -0.043f);
        addPoint(0, 4, 0.025f, -0.043f);
        addPoint(0, 5, 0.05f, 0.0f);

        speed = Constants.SMALL_ALIEN_SPEED;
        rotationSpeed = Constants.SMALL_ALIEN_ROTATION_SPEED;
    }

    @Override
    public void process(final long elapsedTime){
        final long currentTime = System.currentTimeMillis();

        // A zero fire time marks the first call after construction or reset; the first heading
        // change then falls within 0 to 5 seconds.
        if(nextFireTime == 0) {
            // fire first shot after a delay
            nextFireTime = currentTime + 750;
            nextDirectionChange = currentTime + (long) (rand.nextFloat() * 5000.0f);
        }

        // Only flags readiness; the shot is launched when fireMissile is called.
        if(currentTime > nextFireTime) {
            missileReady = true;
        }

        if(rotating) {
            // The amount is scaled by elapsed milliseconds over 1000, so the speed is per second:
            // 16 ms at 180 gives 2.88, negated for clockwise.
            rotateBy(rotationDir==rotationEnum.CLOCKWISE ? -elapsedTime * rotationSpeed/1000.0f : elapsedTime * rotationSpeed/1000.0f);
            calcXYMinMax();
        }

        if(currentTime > nextDirectionChange) {
            // randomly deviate from straight line path
            pathAngle += (rand.nextInt(3) * 45) - 45;
            // 0.0174532 converts degrees to radians; at 45 degrees a small alien with speed 0.5
            // gets dx and dy of about 0.354.
            dx = speed * (float)Math.cos(pathAngle * 0.0174532f);
            dy = speed * (float)Math.sin(pathAngle * 0.0174532f);
            // The next turn comes 0 to 4 seconds later.
            nextDirectionChange = currentTime + (long)(rand.nextFloat()*4000.0f);
        }

        // Runs the shared per-frame step after velocity and rotation are updated.
        super.process(elapsedTime);
    }

    @Override
    public int score() {
        int score = 0;
        switch(alienType) {
            case LARGE_ALIEN:
                score = Constants.LARGE_ALIEN_SCORE;
                break;
            case SMALL_ALIEN:
                score = Constants.SMALL_ALIEN_SCORE;
                break;
        }
        return score;
    }

    /**
     * Returns null unless process has flagged a shot, so callers must check the result.
     */
    public Missile fireMissile() {
        Missile missile = null;
        if(missileReady) {
            missile = _missilePool.newObject();
            missile.isAlien = true;
            int angle = rand.nextInt(360);

            // The shot goes in a random whole-degree direction at ALIEN_MISSILE_SPEED and adds the
            // ship's own velocity, so it starts relative to the moving ship.
            float dx = Constants.ALIEN_MISSILE_SPEED * (float)Math.cos(angle * 0.0174532f);
            float dy = Constants.ALIEN_MISSILE_SPEED * (float)Math.sin(angle * 0.0174532f);
            missile.setPosAndVel(x, y, this.dx + dx, this.dy + dy);
            missileReady = false;
            // Because process sets missileReady only after this time, shots come at least 750 ms
            // apart.
            nextFireTime = System.currentTimeMillis() + 750;
        }
        return missile;
    }

    @Override
    public void reset() {
        // Zeroing nextFireTime makes the next process call rearm both timers; the type, colour,
        // spin direction, shape and texture are kept.
        x = 0.0f; y = 0.0f;
        dx = 0.0f; dy = 0.0f;
        missileReady = false;
        nextFireTime = 0;
        nextDirectionChange = 0;
        pathAngle = 0;
        active = true;

        // Restores speed and rotationSpeed from the type, matching the values set when the shape
        // was built.
        if(alienType == Constants.ALIEN_TYPE.LARGE_ALIEN) {
            speed = Constants.LARGE_ALIEN_SPEED;
            rotationSpeed = Constants.LARGE_ALIEN_ROTATION_SPEED;
        }
        else if(alienType == Constants.ALIEN_TYPE.SMALL_ALIEN) {
            speed = Constants.SMALL_ALIEN_SPEED;
            rotationSpeed = Constants.SMALL_ALIEN_ROTATION_SPEED;
        }


    }

    @Override
    public Explosion getExplosion(Pool<Explosion> pool, float size) {
        // The explosion starts at the ship's position and moves with its velocity.
        Explosion explode = pool.newObject();
        explode.setPosAndVel(x, y, dx, dy);
        explode.setPointSize(size);

        // White takes the slot after the ship's colours: GREEN or ORANGE give their colour in slot
        // 0 and white in slot 1, BOTH gives green, orange and white, and NONE gives white alone in
        // slot 0.
        int whiteIndex = 1;
        switch (alienColourType) {
            case GREEN :
                explode.setMulticoloured(2);
                explode.setColour(0,0f,1f,0f);
                break;
            case ORANGE :
                explode.setMulticoloured(2);
                explode.setColour(0, 1f, 0.5f, 0.2f);
                break;
            case BOTH:
                explode.setMulticoloured(3);
                explode.setColour(0,0f,1f,0f);
                explode.setColour(1, 1f, 0.5f, 0.2f);
                whiteIndex = 2;
                break;
            default:
                explode.setMulticoloured(1);
                whiteIndex = 0;
                break;
        }
        explode.setColour(whiteIndex,1f,1f,1f);

        return explode;
    }
}
