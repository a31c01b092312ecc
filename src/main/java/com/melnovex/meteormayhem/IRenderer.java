package com.melnovex.meteormayhem;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer that hands its current GL context to the objects it draws, such as Texture.
 */
public interface IRenderer {
    GL10 getGL();
}
