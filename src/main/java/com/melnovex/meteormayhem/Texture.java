/*
 * Wraps one OpenGL texture decoded from an asset file. reload generates an id, decodes and uploads
 * the bitmap, then binds it to set linear filtering and wrapping and unbinds again. bind makes it
 * current for drawing, and dispose deletes it. The constructor uploads nothing, so textureId stays
 * 0 until reload runs.
 */
package com.melnovex.meteormayhem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**************************************************************************
 * Handles texture loading, which includes loading of a bitmap from asset 
 * storage, converting it to the correct format (resource in GPU memory) and 
 * storing it. It provides a {@link #bind()} method for binding the texture in
 * order to render some geometry.
 *************************************************************************/
public class Texture {
	IRenderer renderer;
	Assets assets;
	String fileName;
	int minFilter;
	int magFilter;
	int textureId;
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public Texture(IRenderer renderer, Assets assets, String fileName) {
		this.renderer = renderer;
		this.assets = assets;
		this.fileName = fileName;
	}

	/**
	 * Private, so it runs only through reload; each call generates a new texture id.
	 */
	private void load() {
		GL10 gl = this.renderer.getGL();
		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];

		InputStream in = null;
		try {
			in = assets.readAsset(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			// Uploads the bitmap to mip level 0 of the bound texture; OpenGL keeps its own copy,
			// so the Bitmap can be recycled right after.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			bitmap.recycle();
		} catch (IOException e) {
			// A missing or unreadable asset becomes an unchecked exception that names the file.
			throw new RuntimeException("Couldn't load texture '" + fileName
					+ "'", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void reload() {
		load();
		// Filter and wrap parameters apply to whichever texture is bound, so bind must come before
		// setFilters.
		bind();
		setFilters(GL10.GL_LINEAR, GL10.GL_LINEAR);
		this.renderer.getGL().glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}
	
	public void setFilters(int minFilter, int magFilter) {
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		GL10 gl = renderer.getGL();
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				minFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				magFilter);
		// S is clamped at the edges while T repeats.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
	}

	public void bind() {
		this.renderer.getGL().glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	}

	public void dispose() {
		GL10 gl = renderer.getGL();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		int[] textureIds = { textureId };
		gl.glDeleteTextures(1, textureIds, 0);
	}
}
