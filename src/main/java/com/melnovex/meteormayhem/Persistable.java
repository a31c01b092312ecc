package com.melnovex.meteormayhem;

import java.io.Serializable;

/*
 * Holds the data that is serialized to the filesystem
 * and re-constituted on demand.
 */
public class Persistable implements Serializable
{
	/**
	 * Kept fixed so an existing save file still deserialises. A mismatch makes the high score read
	 * back as 0.
	 */
	private static final long serialVersionUID = 1L;
	public int highscore;
}
