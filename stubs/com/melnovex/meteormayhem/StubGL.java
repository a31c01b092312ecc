/*
 * Gives a GL10 whose calls draw nothing, so objects' draw code can run off the device; a test
 * reads draws to see how many shapes were drawn.
 */
package com.melnovex.meteormayhem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which cannot run here: a plain GL10 that draws nothing. It counts the
 * shapes that it is asked to draw (glDrawArrays and glDrawElements calls) and hands out texture
 * names; every other call is accepted and ignored.
 */
public final class StubGL implements InvocationHandler {
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
    /** Draw calls since the count was last cleared. */
    public int draws;
    private int nextTexture = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Counts every glDraw call whatever its arguments, where a real GL10 would render.
        if (name.startsWith("glDraw")) {
            draws++;
        } else if (name.equals("glGenTextures")) {
            // Fills the given count of names from the offset with 1, 2, 3…; glDeleteTextures is
            // ignored, so names are never reused.
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = nextTexture++;
            }
        }
        Class<?> type = method.getReturnType();
        // Every boolean call gives false, every int call 0 and every other call null, whatever a
        // real GL10 would report.
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        return null;
    }
}
