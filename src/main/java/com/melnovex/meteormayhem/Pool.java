package com.melnovex.meteormayhem;

import java.util.ArrayList;

/**
 * Reuses objects to spare the garbage collector. Freed objects are kept, up to maxSize, and handed
 * out again before new ones are made. An IResettable object is reset as it is freed.
 */
public class Pool<T> {
    public interface PoolObjectFactory<T> {
        T createObject();
    }

    private final ArrayList<T> freeObjects;
    private final PoolObjectFactory<T> factory;
    private final int maxSize;

    public Pool(PoolObjectFactory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
        this.freeObjects = new ArrayList<T>(maxSize);
    }

    public T newObject() {
        if (freeObjects.isEmpty())
            return factory.createObject();
        return freeObjects.remove(freeObjects.size() - 1);
    }

    public void freeObject(T object) {
        if (object instanceof IResettable)
            ((IResettable) object).reset();
        if (freeObjects.size() < maxSize)
            freeObjects.add(object);
    }
}
