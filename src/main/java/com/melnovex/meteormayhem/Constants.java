/*
 * Tuning values shared across the game: speeds, sizes, rotation rates, timings, limits and point
 * scores, plus the enums naming the kinds of alien and meteor. AlienShip multiplies its rotation
 * speeds by elapsed milliseconds over 1000, so they are per second. Explosion compares
 * EXPLOSION_PERSIST_TIME with wall-clock milliseconds.
 */
package com.melnovex.meteormayhem;

public final class Constants {
    public static final float SHIP_ROTATION_SPEED = 270.0f;
    public static final float SHIP_ACCELERATION = 1.0f;
    public static final float MISSILE_SPEED = 0.75f;
    public static final float ALIEN_MISSILE_SPEED = 0.6f;
    public static final long SHIELD_FLICKER_TIME = 100L;
    public static final int LIVES = 3;
    public static final long SHIELD_FADE_TIME = 1500L;
    public static final int MISSILES_PER_SEC = 5;
    /**
     * Milliseconds an explosion fades over before it deactivates.
     */
    public static final long EXPLOSION_PERSIST_TIME = 4000L;
    public static final float LARGE_ALIEN_SPEED = 0.3f;
    public static final float SMALL_ALIEN_SPEED = 0.5f;
    public static final float LARGE_ALIEN_ROTATION_SPEED = 100.0f;
    public static final float SMALL_ALIEN_ROTATION_SPEED = 180.0f;
    public static final float LARGE_METEOR_SPEED = 0.5f;
    public static final float MEDIUM_METEOR_SPEED = 0.75f;
    public static final float SMALL_METEOR_SPEED = 1.0f;
    public static final float LARGE_METEOR_SIZE = 0.3f;
    public static final float MEDIUM_METEOR_SIZE = 0.15f;
    public static final float SMALL_METEOR_SIZE = 0.075f;
    public static final float LARGE_METEOR_ROTATION_SPEED = 20.0f;
    public static final float MEDIUM_METEOR_ROTATION_SPEED = 40.0f;
    public static final float SMALL_METEOR_ROTATION_SPEED = 60.0f;
    public static final int SEEKING_MISSILE_COUNT = 3;
    public static final int LARGE_METEOR_SCORE = 10;
    public static final int MEDIUM_METEOR_SCORE = 20;
    public static final int SMALL_METEOR_SCORE = 50;
    /**
     * AlienShip.score returns these; the smaller, faster alien is worth more.
     */
    public static final int LARGE_ALIEN_SCORE = 40;
    public static final int SMALL_ALIEN_SCORE = 100;

    /**
     * AlienShip builds its shape, speed and texture from this type.
     */
    public enum ALIEN_TYPE {LARGE_ALIEN, SMALL_ALIEN }
    public enum METEOR_TYPE { LARGE, MEDIUM, SMALL }
}
