package com.melnovex.meteormayhem;

/**
 * An object that bursts into an explosion taken from the given pool.
 */
public interface IExplodable {
    Explosion getExplosion(Pool<Explosion> pool, float pointSize);
}
