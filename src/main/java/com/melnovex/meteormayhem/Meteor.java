package com.melnovex.meteormayhem;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Pooled rock of one of three sizes: a jagged solid outline that spins as it drifts and wraps at
 * the screen edge. reset() sends it off again from a random point on the edge.
 */
public class Meteor extends ScreenObject implements IResettable, IExplodable {

    private static final int RIM_POINTS = 10;
    public Constants.METEOR_TYPE meteorType;
    private float speed;
    private float rotationSpeed;
    private final Random rand = new Random();

    public static Pool.PoolObjectFactory<Meteor> LargeMeteorFactory = new Pool.PoolObjectFactory<Meteor>() {
        @Override
        public Meteor createObject() {
            return new Meteor(Constants.METEOR_TYPE.LARGE);
        }
    };

    public static Pool.PoolObjectFactory<Meteor> MediumRockFactory = new Pool.PoolObjectFactory<Meteor>() {
        @Override
        public Meteor createObject() {
            return new Meteor(Constants.METEOR_TYPE.MEDIUM);
        }
    };

    public static Pool.PoolObjectFactory<Meteor> SmallRockFactory = new Pool.PoolObjectFactory<Meteor>() {
        @Override
        public Meteor createObject() {
            return new Meteor(Constants.METEOR_TYPE.SMALL);
        }
    };

    public Meteor(final Constants.METEOR_TYPE type) {
        super(0.0f, 0.0f);
        meteorType = type;

        float size;
        switch (type) {
            case LARGE:
                size = Constants.LARGE_METEOR_SIZE;
                speed = Constants.LARGE_METEOR_SPEED;
                rotationSpeed = Constants.LARGE_METEOR_ROTATION_SPEED;
                break;
            case MEDIUM:
                size = Constants.MEDIUM_METEOR_SIZE;
                speed = Constants.MEDIUM_METEOR_SPEED;
                rotationSpeed = Constants.MEDIUM_METEOR_ROTATION_SPEED;
                break;
            default:
                size = Constants.SMALL_METEOR_SIZE;
                speed = Constants.SMALL_METEOR_SPEED;
                rotationSpeed = Constants.SMALL_METEOR_ROTATION_SPEED;
                break;
        }

        // A fan around the hub at the origin (point 0), with the rim at random radii near size.
        shapeType = SHAPE_TYPE_ENUM.SOLID;
        concaveWithCentralOrigin = true;
        createShapes(1);
        setColour(0, 0.6f, 0.5f, 0.4f);
        createPoints(new int[]{RIM_POINTS + 1});

        addPoint(0, 0, 0.0f, 0.0f);
        for (int p = 1; p <= RIM_POINTS; p++) {
            double theta = p * Math.PI * 2 / RIM_POINTS;
            float radius = size * (0.75f + 0.25f * rand.nextFloat());
            addPoint(0, p, radius * (float) Math.cos(theta), radius * (float) Math.sin(theta));
        }

        buildEdges();
        calcXYMinMax();
        reset();
    }

    @Override
    public void customDraw(GL10 gl) { }

    @Override
    public void process(final long elapsedTime) {
        // Spins like AlienShip: clockwise steps are negative.
        rotateBy(rotationDir == rotationEnum.CLOCKWISE ? -elapsedTime * rotationSpeed / 1000.0f : elapsedTime * rotationSpeed / 1000.0f);
        calcXYMinMax();

        super.process(elapsedTime);
    }

    @Override
    public int score() {
        switch (meteorType) {
            case LARGE:
                return Constants.LARGE_METEOR_SCORE;
            case MEDIUM:
                return Constants.MEDIUM_METEOR_SCORE;
            default:
                return Constants.SMALL_METEOR_SCORE;
        }
    }

    /**
     * A new random heading and spin, starting from a random point on the screen's edge.
     */
    @Override
    public void reset() {
        final double heading = rand.nextFloat() * Math.PI * 2;
        dx = speed * (float) Math.cos(heading);
        dy = speed * (float) Math.sin(heading);
        rotationDir = rand.nextInt(2) == 0 ? rotationEnum.CLOCKWISE : rotationEnum.ANTICLOCKWISE;

        final float along = rand.nextFloat();
        switch (rand.nextInt(4)) {
            case 0: // left
                setPosition(screenMinX, screenMinY + along * (screenMaxY - screenMinY));
                break;
            case 1: // bottom
                setPosition(screenMinX + along * (screenMaxX - screenMinX), screenMinY);
                break;
            case 2: // right
                setPosition(screenMaxX, screenMinY + along * (screenMaxY - screenMinY));
                break;
            default: // top
                setPosition(screenMinX + along * (screenMaxX - screenMinX), screenMaxY);
                break;
        }
        active = true;
    }

    @Override
    public Explosion getExplosion(Pool<Explosion> pool, float pointSize) {
        Explosion explode = pool.newObject();
        explode.setPosAndVel(x, y, dx, dy);
        explode.setPointSize(pointSize);
        explode.setColour(colours[0].red, colours[0].green, colours[0].blue);
        return explode;
    }
}
