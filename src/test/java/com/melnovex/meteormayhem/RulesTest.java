/*
 * Checks game-object rules with no screen attached: ship turning, thrust, drawing, shield expiry
 * and firing; missile and alien collision; pool reuse; meteor scores, shapes and edge respawn; and
 * the alien gun delay. Each test builds its own objects, and some draw them from a Pool and must
 * hand the ship or alien its missile pools before firing. The only shared state is the static
 * screen bounds set before every test. Shield and gun timers follow wall-clock time, so two tests
 * sleep in real time and depend on it.
 */
package com.melnovex.meteormayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the game objects follow, apart from the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setScreen() {
        // Static bounds shared by every object; the meteor test expects respawns exactly on x =
        // ±1.5 or y = ±1.0.
        ScreenObject.setScreenBounds(-1.5f, 1.5f, -1.0f, 1.0f);
    }

    @Test
    public void aSpaceshipFromAPoolTurnsThrustsLosesItsShieldAndFires() throws Exception {
        // Size 1 bounds only how many freed ships the pool keeps, not how many it can create.
        Spaceship ship = new Pool<Spaceship>(Spaceship.Factory, 1).newObject();
        // Firing takes missiles from these pools, so they must be set before fireMissile or
        // fireSeekingMissile.
        ship.setMissilePools(new Pool<Missile>(Missile.Factory, 5), new Pool<SeekingMissile>(SeekingMissile.Factory, 5));
        ship.setEnabled(true);
        ship.startRotationClockwise();
        ship.process(100);
        ship.stopRotation();
        // Fixes the angle reached after 100 ms of clockwise turning.
        assertEquals(63.0f, ship.angle, 0.01f);

        ship.startEngine();
        ship.process(100);
        assertTrue(ship.dx > 0.0f && ship.dy > 0.0f);
        StubGL gl = new StubGL();
        ship.draw(gl.gl);
        // The stub counts every glDraw call, so this fixes the shielded ship's draw at two calls.
        assertEquals(2, gl.draws);

        assertTrue(ship.invincible);
        // The 16 ms passed to process is not enough to drop the shield; only the real 1.6 s sleep
        // before it does.
        Thread.sleep(1600);
        ship.process(16);
        assertFalse(ship.invincible);

        assertNotNull(ship.fireMissile());
        // A seeking missile leaves on the ship's heading.
        assertEquals(ship.angle, ship.fireSeekingMissile().angle, 0.01f);
    }

    @Test
    public void shapesCollideOnlyWhenNoAxisSeparatesThem() {
        Missile missile = new Missile(0.0f, 0.0f);
        // 0.01 apart on both axes still overlap, while 0.02 on x alone already separates them.
        assertTrue(PolygonCollision.CollisionTest(missile, new Missile(0.01f, 0.01f)));
        assertFalse(PolygonCollision.CollisionTest(missile, new Missile(0.02f, 0.0f)));
        assertFalse(PolygonCollision.CollisionTest(missile, new Missile(0.5f, 0.0f)));

        // The large alien's box holds its empty quarters too.
        AlienShip alien = new AlienShip(0.0f, 0.0f, Constants.ALIEN_TYPE.LARGE_ALIEN);
        // A missile below the centre misses, while the same offset above it hits.
        assertFalse(PolygonCollision.CollisionTest(new Missile(0.05f, -0.05f), alien));
        assertTrue(PolygonCollision.CollisionTest(new Missile(0.05f, 0.05f), alien));
    }

    @Test
    public void aPoolHandsBackFreedObjectsResetAndKeepsNoMoreThanItsSize() {
        // Size 1: the second newObject creates a fresh ship even though one is already out.
        Pool<PlayerShip> pool = new Pool<PlayerShip>(PlayerShip.Factory, 1);
        PlayerShip first = pool.newObject();
        PlayerShip second = pool.newObject();
        assertNotSame(first, second);
        first.seekingMissileCount = 0;
        first.invincible = false;
        pool.freeObject(first);
        // The pool is full after the first free, so the second ship is not kept.
        pool.freeObject(second);

        assertSame(first, pool.newObject());
        // Reuse resets the ship: three seeking missiles and the shield again.
        assertEquals(3, first.seekingMissileCount);
        assertTrue(first.invincible);
        PlayerShip third = pool.newObject();
        assertNotSame(first, third);
        assertNotSame(second, third);
    }

    @Test
    public void rocksScoreAndMeasureByTypeAndResetOntoTheScreenEdge() {
        // Indexed by ordinal, so these follow the declared order of METEOR_TYPE.
        int[] scores = { 10, 20, 50 };
        float[] sizes = { 0.3f, 0.15f, 0.075f };
        float[] speeds = { 0.5f, 0.75f, 1.0f };
        for (Constants.METEOR_TYPE type : Constants.METEOR_TYPE.values()) {
            int i = type.ordinal();
            Meteor rock = new Meteor(type);
            assertEquals(scores[i], rock.score());
            // Starts at 1 and reads x,y pairs; every outline point lies between 0.75 and 1 times
            // the type's size.
            for (int p = 1; p < rock.count[0]; p++) {
                float radius = (float) Math.hypot(rock.points[p * 2], rock.points[p * 2 + 1]);
                assertTrue(radius <= sizes[i] + 0.0001f && radius >= 0.75f * sizes[i] - 0.0001f);
            }

            rock.setPosAndVel(0.0f, 0.0f, 0.0f, 0.0f);
            // Reset moves the rock onto an edge and gives it the type's fixed speed.
            rock.reset();
            assertTrue(Math.abs(rock.x) == 1.5f || Math.abs(rock.y) == 1.0f);
            assertEquals(speeds[i], Math.hypot(rock.dx, rock.dy), 0.0001);
        }
    }

    @Test
    public void anAlienArmsItsGunAfterADelayAndScoresByType() throws Exception {
        AlienShip alien = new AlienShip(0.0f, 0.0f, Constants.ALIEN_TYPE.SMALL_ALIEN);
        alien.setMissilePool(new Pool<Missile>(Missile.Factory, 5));
        alien.process(16);
        // The gun is not armed yet, so firing yields null.
        assertNull(alien.fireMissile());
        Thread.sleep(800);
        alien.process(16);
        assertTrue(alien.fireMissile().isAlien);
        // A shot disarms the gun until the next delay.
        assertNull(alien.fireMissile());

        assertEquals(100, alien.score());
        assertEquals(40, new AlienShip(0.0f, 0.0f, Constants.ALIEN_TYPE.LARGE_ALIEN).score());
    }
}
