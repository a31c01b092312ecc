package com.melnovex.meteormayhem;

/**
 * An RGB colour, each component from 0 to 1.
 */
public class Colour {
    public float red;
    public float green;
    public float blue;

    public Colour(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
